/*
 * Stores people's face and body feature vectors as Elasticsearch documents, one index per pool id,
 * and searches, counts and replaces them. Writes go through addPerson, which indexes one document
 * per usable feature, with face vectors under "data" and body vectors under "body"; updatePerson
 * first deletes every document with the person's personId and then calls addPerson. Searches go
 * through getSearchSourceBuilder, which builds shared filters and a cosine-similarity score
 * script, and then through getSearchRequest and match0, which run the search and turn hits or
 * aggregation buckets into Person results. The public matchPerson runs a face search and a body
 * search per existing pool, and countMatchPerson counts body matches across pools in a single
 * request. Body vectors are normalised the same way on the write and the search paths, so stored
 * and query vectors keep the same length.
 */
package com.ralsatra.match.service;

import com.alibaba.fastjson.JSON;
import com.ralsatra.keliu.model.BodyFeature;
import com.ralsatra.keliu.model.FaceFeature;
import com.ralsatra.keliu.model.Person;
import com.ralsatra.keliu.model.Pool;
import com.ralsatra.match.config.Constant;
import com.ralsatra.match.entity.vo.RequestVo;
import com.ralsatra.match.entity.vo.ResponseVo;
import com.ralsatra.match.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScriptScoreQueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.Max;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ParsedValueCount;
import org.elasticsearch.search.aggregations.metrics.ValueCountAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PersonService {

    private static final Logger log = LoggerFactory.getLogger(PersonService.class);


    /**
     * Source fields copied into each Person by match0 when agg is off. The stored "data" and
     * "body" vectors are left out, so hits stay small.
     */
    private static final String[] FETCH_SOURCE = {"personId", "age", "gender", "fid", "counttime", "channelSerialNum", "body_type"};

    @Resource
    private RestHighLevelClient client;

    @Resource
    private PoolService poolService;

    /**
     * Counts matching documents across the union pools plus personPoolId in one search, using only
     * the first body feature of the person; face features are not used. The result counts
     * documents, not distinct people, because addPerson stores one document per feature.
     */
    public ResponseVo countMatchPerson(RequestVo requestVo) throws Exception {
        String rid = requestVo.getRid();
        String poolId = requestVo.getPersonPoolId();
        List<String> unionPersonPoolId = requestVo.getUnionPersonPoolId();
        Person person = requestVo.getPerson();
        List<String> poolIds = new ArrayList<>();
        if (unionPersonPoolId != null && unionPersonPoolId.size() > 0) {
            poolIds.addAll(unionPersonPoolId);
        }
        if (poolId != null) {
            poolIds.add(poolId);
        }
        log.info("人员匹配数量操作开始,PoolIds:[{}],rid:{}", poolIds, rid);
        long startTime = System.currentTimeMillis();
        try {
            String[] indices = poolIds.toArray(new String[poolIds.size()]);
            // An empty poolIds list still produces a request here, with no index names.
            SearchRequest request = new SearchRequest(indices);
            //忽略不可用(不存在)的索引库
            IndicesOptions defaultIndicesOptions = request.indicesOptions();
            // Copies the default options and adds IGNORE_UNAVAILABLE, so a pool whose index does
            // not exist is skipped instead of failing the whole count.
            EnumSet<IndicesOptions.Option> options = defaultIndicesOptions.getOptions();
            options.add(IndicesOptions.Option.IGNORE_UNAVAILABLE);
            EnumSet<IndicesOptions.WildcardStates> expandWildcards = defaultIndicesOptions.getExpandWildcards();
            IndicesOptions newIndicesOptions = new IndicesOptions(options, expandWildcards);
            request.indicesOptions(newIndicesOptions);

            long count = 0;
            List<BodyFeature> bodyFeatures = person.getBodyFeatures();
            Double[] feature = null;
            // With no body features and no body minimum score, feature stays null, and the count
            // uses filters only, with no scoring and no exists filter on "body".
            if (CollectionUtils.isEmpty(bodyFeatures) && null == person.getBodyMinScore()) {
                log.info("rid:{} CountMatchPerson人体特征为空并且最小分数为空，直接查数量,PoolIds:[{}],count:{}", rid, poolIds, count);
            } else {
                // Reached when a body minimum score is set but no body feature is given; a
                // threshold cannot be applied without a vector, so the method answers with an
                // error and count 0.
                if (!CollectionUtils.isNotEmpty(bodyFeatures)) {
                    log.info("rid:{} 参数错误", rid);
                    ResponseVo error = ResponseVo.error(rid, "参数错误");
                    error.setCount(0l);
                    return error;
                }
                feature = bodyFeatures.get(0).getFeature();

                if (feature == null || feature.length < Constant.BODY_FEATURE_DIMS_2048) {
                    log.info("rid:{} 人体特征维数小于2048,跳过比对", rid);
                    ResponseVo error = ResponseVo.error(rid, "人体特征维数小于2048,跳过比对");
                    error.setCount(0l);
                    return error;
                }
                // Normalised exactly as in addPerson, so the query vector has the same length as
                // the indexed "body" field that cosineSimilarity reads.
                if (feature.length == Constant.BODY_FEATURE_DIMS_2110) {
                    feature = Utils.transferBodyFeature(feature);
                }
                if (feature.length > Constant.BODY_FEATURE_DIMS_2048) {
                    feature = Arrays.copyOfRange(feature, 3, Constant.BODY_FEATURE_DIMS_2048 + 3);
                }
            }
            SearchSourceBuilder builder = getSearchSourceBuilder(feature, person, 1);
            // No hits are needed; only the aggregation below carries the answer.
            builder.size(0);

            // A value_count on _id counts every document that passes the filters and, when a
            // feature is given, the body minimum score.
            ValueCountAggregationBuilder countAggregationBuilder = AggregationBuilders.count("countId").field("_id");
            builder.aggregation(countAggregationBuilder);
            request.source(builder);
            log.debug("rid:{} CountMatchPerson条件{}:{}", rid, indices, builder.toString());
            SearchResponse response = client.search(request, RequestOptions.DEFAULT);
            ParsedValueCount countId = response.getAggregations().get("countId");
            count = countId.getValue();
            ResponseVo result = ResponseVo.success(rid, "success");
            result.setCount(count);
            log.info("rid:{} CountMatchPerson完成,PoolIds:[{}],count:{}，耗时：{}", rid, poolIds, count, System.currentTimeMillis() - startTime);
            return result;
        } catch (ElasticsearchStatusException e) {
            ResponseVo error = ResponseVo.error(rid, e.getDetailedMessage());
            error.setCount(0l);
            return error;
        }

    }

    /**
     * 人员匹配
     */
    public ResponseVo matchPerson(RequestVo requestVo) throws Exception {
        // Searches each requested pool in turn: the union ids first, then personPoolId. It also
        // reports a status per pool, 0 when the index exists and 1 when it is missing and was
        // skipped.
        String rid = requestVo.getRid();
        String poolId = requestVo.getPersonPoolId();
        List<String> unionPersonPoolId = requestVo.getUnionPersonPoolId();
        Integer size = requestVo.getSize();
        Boolean agg = requestVo.getAgg();

        List<String> poolIds = new ArrayList<>();
        List<Person> matchFaces = new ArrayList<>();
        List<Person> matchBodies = new ArrayList<>();
        List<Pool> poolStatus = new ArrayList<>();
        if (unionPersonPoolId != null && unionPersonPoolId.size() > 0) {
            poolIds.addAll(unionPersonPoolId);
        }
        if (poolId != null) {
            poolIds.add(poolId);
        }
        log.info("人员匹配操作开始,PoolIds:[{}]，rid:{}", poolIds, rid);
        long startTime = System.currentTimeMillis();
        try {

            for (String id : poolIds) {
                Pool pool = new Pool();
                pool.setPersonPoolId(id);
                if (poolService.existPool(id)) {
                    pool.setStatus(0);
                    // Face results (faceOrBody 0) and body results (1) are kept in separate lists.
                    // Each call is already deduplicated and limited within its pool, but results
                    // from different pools are only appended to each other.
                    List<Person> face = matchPerson(rid, id, requestVo.getPerson(), 0, size, agg);
                    matchFaces.addAll(face);
                    List<Person> body = matchPerson(rid, id, requestVo.getPerson(), 1, size, agg);
                    matchBodies.addAll(body);
                } else {

                    pool.setStatus(1);
                }
                poolStatus.add(pool);
            }
            ResponseVo success = ResponseVo.success(rid, "success");
            // The lists are set only when non-empty, so a response with no matches leaves them at
            // the ResponseVo default.
            if (matchFaces.size() > 0) {
                success.setMatchPersons(matchFaces);
            }
            if (matchBodies.size() > 0) {
                success.setMatchBodies(matchBodies);
            }
            success.setMatch(1);
            success.setPersonPoolStatus(poolStatus);
            log.info("人员匹配操作完成,PoolIds:{}, poolStatus:{}，rid:{}，耗时：{}", poolIds, JSON.toJSONString(poolStatus), rid, System.currentTimeMillis() - startTime);
            return success;
        } catch (ElasticsearchStatusException e) {
            // A bad-request error whose detail contains Constant.CLASS_CAST_EXCEPTION makes every
            // pool in this request go through poolService.deletePool with flushPool set to 1.
            // After that, the error is logged and returned with match 0.
            if (e.status() == RestStatus.BAD_REQUEST && e.getDetailedMessage().contains(Constant.CLASS_CAST_EXCEPTION)) {
                for (String id : poolIds) {
                    RequestVo deletePoolRequest = new RequestVo();
                    deletePoolRequest.setRid("1");
                    deletePoolRequest.setPoolId(id);
                    deletePoolRequest.setFlushPool(1);
                    poolService.deletePool(deletePoolRequest);
                }
            }
            log.error("matchPerson", e);
            ResponseVo error = ResponseVo.error(rid, e.getDetailedMessage());
            error.setMatch(0);
            return error;
        }
    }


    /**
     * Replaces a person by deleting all of their documents in the pool and indexing the new ones.
     * The pool is created from the request if it does not exist. Any exception, or any failed bulk
     * item, yields an "update failed" response.
     */
    public ResponseVo updatePerson(RequestVo requestVo) {
        String rid = requestVo.getRid();
        Person person = requestVo.getPerson();
        String personId = person.getPersonId();
        String poolId = requestVo.getPoolId();
        log.info("人员修改操作开始,poolId:[{}],personId:[{}]", poolId, personId);
        try {
            if (!poolService.existPool(poolId)) {

                //如果不存在，根据要求创建
                poolService.createPool(requestVo, false);
            }
            /**
             * poolId存在
             */
            deletePerson(poolId, personId);
            BulkResponse bulkItemResponses = addPerson(poolId, Collections.singletonList(person));
            // addPerson returns null when it had nothing to index, so the null check comes before
            // hasFailures.
            if (null != bulkItemResponses && bulkItemResponses.hasFailures()) {
                log.error("人员修改操作异常:{}", bulkItemResponses.buildFailureMessage());
                return ResponseVo.error(rid, "update failed");
            }
        } catch (Exception e) {
            log.error("人员修改操作异常", e);
            return ResponseVo.error(rid, "update failed");
        }
        log.info("人员修改操作完成,poolId:[{}],personId:[{}]", poolId, personId);
        return ResponseVo.success(rid);
    }

    /**
     * Builds one bulk request for the pool. It adds one document per face feature of exactly
     * FACE_FEATURE_DIMS and one per body feature of at least BODY_FEATURE_DIMS_2048; null persons
     * and other features are skipped without error. Every document repeats the person-level
     * fields, so searches can filter and return them without a join.
     */
    public BulkResponse addPerson(String poolId, List<Person> personPool) throws IOException {

        BulkRequest bulkRequest = new BulkRequest(poolId);
        for (Person person : personPool) {
            if (person == null) {
                continue;
            }
            Integer age = person.getAge();
            String gender = person.getGender();
            String personId = person.getPersonId();
            Date personCountTime = person.getCounttime();
            String direction = person.getDirection();
            Integer bodyType = person.getBodyType();
            String personChannelSerialNum = person.getChannelSerialNum();
            List<FaceFeature> faceFeatures = person.getFaceFeatures();
            if (CollectionUtils.isNotEmpty(faceFeatures)) {
                for (FaceFeature faceFeature : faceFeatures) {
                    Double[] feature = faceFeature.getFeature();
                    if (feature == null || feature.length != Constant.FACE_FEATURE_DIMS) {
                        continue;
                    } else {
                        String fid = faceFeature.getFid();
                        String unid = faceFeature.getUnid();
                        Long gateId = faceFeature.getGateId();
                        // Face documents always use the person-level counttime and
                        // channelSerialNum. counttime is written as a string in
                        // Constant.DATE_FORMAT, the same format used by the range filters and
                        // parsed back in match0.
                        IndexRequest indexRequest = new IndexRequest(poolId).source(XContentType.JSON
                                , "personId", personId, "unid", unid, "data", feature, "fid", fid
                                , "age", age, "gender", gender, "body_type", bodyType
                                , "counttime", personCountTime == null ? null : Constant.DATE_FORMAT.get().format(personCountTime)
                                , "channelSerialNum", personChannelSerialNum, "gateId", gateId, "direction", direction);
                        bulkRequest.add(indexRequest);
                    }

                }

            }
            List<BodyFeature> bodyFeatures = person.getBodyFeatures();
            if (CollectionUtils.isNotEmpty(bodyFeatures)) {
                for (BodyFeature bodyFeature : bodyFeatures) {
                    Double[] feature = bodyFeature.getFeature();
                    if (feature != null && feature.length >= Constant.BODY_FEATURE_DIMS_2048) {
                        // Features of BODY_FEATURE_DIMS_2110 length are converted by Utils first.
                        // Anything still longer is cut to BODY_FEATURE_DIMS_2048 entries starting
                        // at index 3; for a length of 2048 that is copyOfRange(feature, 3, 2051),
                        // which keeps indexes 3 to 2050.
                        if (feature.length == Constant.BODY_FEATURE_DIMS_2110) {
                            feature = Utils.transferBodyFeature(feature);
                        }
                        if (feature.length > Constant.BODY_FEATURE_DIMS_2048) {
                            feature = Arrays.copyOfRange(feature, 3, Constant.BODY_FEATURE_DIMS_2048 + 3);
                        }
                        // The body feature's bid is stored in the same "fid" field that face
                        // documents use.
                        String fid = bodyFeature.getBid();
                        String unid = bodyFeature.getUnid();
                        Long gateId = bodyFeature.getGateId();
                        // A body feature's own counttime and channelSerialNum take precedence; the
                        // person-level values are used only when the feature's own value is null.
                        Date counttime = bodyFeature.getCounttime() == null ? personCountTime : bodyFeature.getCounttime();
                        String channelSerialNum = bodyFeature.getChannelSerialNum() == null ? personChannelSerialNum : bodyFeature.getChannelSerialNum();

                        IndexRequest indexRequest = new IndexRequest(poolId).source(XContentType.JSON, "personId", personId
                                , "unid", unid, "body", feature, "fid", fid, "age", age, "gender", gender, "body_type", bodyType
                                , "counttime", counttime == null ? null : Constant.DATE_FORMAT.get().format(counttime)
                                , "channelSerialNum", channelSerialNum, "gateId", gateId, "direction", direction);
                        bulkRequest.add(indexRequest);
                    }

                }

            }
        }
        // Returns null without calling the cluster when no feature qualified; callers must handle
        // null.
        if (bulkRequest.requests().size() == 0) {
            //全部人脸特征,人体特征都为空
            return null;
        }
        // Bulk item failures are not thrown; they are reported in the returned response. The pool
        // is refreshed afterwards so that the new documents are searchable at once.
        BulkResponse bulk = client.bulk(bulkRequest, RequestOptions.DEFAULT);
        poolService.refreshPool(poolId);
        return bulk;
    }


    public BulkByScrollResponse deletePerson(String poolId, String personId) throws IOException {

        // The term query on personId removes every face and body document of that person in the
        // pool. setRefresh(true) makes the removal visible right away.
        DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(poolId).setQuery(new TermQueryBuilder("personId", personId)).setRefresh(true);
        return client.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
    }

    /**
     * Runs the face search (faceOrBody 0) or the body search (any other value) for one pool. It
     * then keeps one entry per personId, sorted by descending score and limited to size, or to the
     * face or body default when size is null.
     */
    public List<Person> matchPerson(String rid, String poolId, Person person, int faceOrBody, Integer size, Boolean agg) throws Exception {
        List<Person> matchResult = new ArrayList<>();
        int matchResultSize;
        if (faceOrBody == 0) {
            matchFace(rid, poolId, matchResult, person, size, agg);
            matchResultSize = Constant.FACE_MATCH_RESULT_SIZE;
        } else {
            matchBody(rid, poolId, matchResult, person, size, agg);
            matchResultSize = Constant.BODY_MATCH_RESULT_SIZE;
        }
        if (size != null) {
            matchResultSize = size;
        }
        // Duplicate personIds keep the higher score, and on a tie the earlier one. For example,
        // hits A 80, B 90, A 95 collapse to A 95 and B 90.
        Map<String, Person> collect = matchResult.stream().collect(Collectors.toMap(Person::getPersonId, x -> x, (a, b) -> a.getScore() >= b.getScore() ? a : b));
        // Sorting after the merge gives [A 95, B 90]; with size 1 only A 95 is returned.
        Stream<Person> stream = collect.values().stream().sorted(Comparator.comparingDouble(Person::getScore).reversed());
        // The limit is checked against the count before the merge; applying it to the shorter
        // merged stream gives the same result.
        if (matchResult.size() > matchResultSize) {
            stream = stream.limit(matchResultSize);
        }
        matchResult = stream.collect(Collectors.toList());
        return matchResult;
    }

    /**
     * Issues one search per face feature whose length is exactly FACE_FEATURE_DIMS, and appends
     * all hits to matchResult for merging by the caller. Features of any other length are skipped
     * with a log entry.
     */
    private void matchFace(String rid, String poolId, List<Person> matchResult, Person person, Integer size, Boolean agg) throws Exception {
        List<FaceFeature> faceFeatures = person.getFaceFeatures();
        if (CollectionUtils.isNotEmpty(faceFeatures)) {
            //开始比对
            for (FaceFeature faceFeature : faceFeatures) {
                Double[] feature = faceFeature.getFeature();
                if (feature == null || feature.length != Constant.FACE_FEATURE_DIMS) {
                    log.info("人脸特征维数小于512,跳过比对");
                    continue;
                }
                SearchRequest searchRequest = getSearchRequest(rid, poolId, size == null ? Constant.FACE_MATCH_RESULT_SIZE : size, feature, person, 0, agg);
                matchResult.addAll(match0(searchRequest, agg));
            }
        } else {
            log.info("no face feature");
        }
    }


    /**
     * Issues one search per body feature of at least BODY_FEATURE_DIMS_2048, normalising each one
     * as addPerson does before searching.
     */
    private void matchBody(String rid, String poolId, List<Person> matchResult, Person person, Integer size, Boolean agg) throws Exception {
        List<BodyFeature> bodyFeatures = person.getBodyFeatures();
        if (CollectionUtils.isNotEmpty(bodyFeatures)) {
            //开始比对
            for (BodyFeature bodyFeature : bodyFeatures) {
                Double[] feature = bodyFeature.getFeature();
                if (feature == null || feature.length < Constant.BODY_FEATURE_DIMS_2048) {
                    log.info("人体特征维数小于2048,跳过比对");
                    continue;
                }
                if (feature.length == Constant.BODY_FEATURE_DIMS_2110) {
                    feature = Utils.transferBodyFeature(feature);
                }
                if (feature.length > Constant.BODY_FEATURE_DIMS_2048) {
                    feature = Arrays.copyOfRange(feature, 3, Constant.BODY_FEATURE_DIMS_2048 + 3);
                }
                SearchRequest searchRequest = getSearchRequest(rid, poolId, size == null ? Constant.BODY_MATCH_RESULT_SIZE : size, feature, person, 1, agg);
                matchResult.addAll(match0(searchRequest, agg));
            }
        }
    }

    /**
     * Builds the query shared by the count and match paths. sourceId 0 scores against "data" and
     * sourceId 1 scores against "body", and a null feature gives a filter-only query. All other
     * conditions from the person are ANDed as filters, so they narrow the results without changing
     * the score.
     */
    private SearchSourceBuilder getSearchSourceBuilder(Double[] feature, Person person, int sourceId) {
        Script script = null;
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        if (null != feature && sourceId == 0) {
            // Cosine similarity in [-1, 1] is mapped to [0, 100]. For example, a cosine of 0.6
            // gives (0.6 + 1) / 2 * 100 = 80.
            script = new Script(ScriptType.INLINE,
                    "painless", "(cosineSimilarity(params.face, 'data') + 1) / 2 * 100",
                    Collections.singletonMap("face", feature));
            // Each document holds only one vector field, so the exists filter keeps face searches
            // away from body documents, and vice versa.
            boolQuery.filter(QueryBuilders.existsQuery("data"));

        } else if (null != feature && sourceId == 1) {
            script = new Script(ScriptType.INLINE,
                    "painless", "(cosineSimilarity(params.body, 'body') + 1) / 2 * 100",
                    Collections.singletonMap("body", feature));
            boolQuery.filter(QueryBuilders.existsQuery("body"));
        }


        List<String> channelSerialNums = person.getChannelSerialNums();
        if (CollectionUtils.isNotEmpty(channelSerialNums)) {
            boolQuery.filter(QueryBuilders.termsQuery("channelSerialNum", channelSerialNums));
        }

        List<Long> gateIdIn = person.getGateIdIn();
        if (CollectionUtils.isNotEmpty(gateIdIn)) {
            boolQuery.filter(QueryBuilders.termsQuery("gateId", gateIdIn));
        }

        if (StringUtils.isNotEmpty(person.getPersonUnid())) {
            // The person's personUnid value is matched against the stored personId field.
            boolQuery.filter(QueryBuilders.termQuery("personId", person.getPersonUnid()));
        }
        if (StringUtils.isNotBlank(person.getCompareDirection())) {
            boolQuery.filter(QueryBuilders.termQuery("direction", person.getCompareDirection()));
        }

        // The bounds are formatted with the same Constant.DATE_FORMAT used when indexing
        // counttime, so the range compares like strings. The filter is added only when at least
        // one bound is set.
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("counttime");
        Date counttimeGTE = person.getCounttimeGTE();
        Date counttimeLTE = person.getCounttimeLTE();
        if (counttimeGTE != null) {
            rangeQueryBuilder.gte(Constant.DATE_FORMAT.get().format(counttimeGTE));
        }
        if (counttimeLTE != null) {
            rangeQueryBuilder.lte(Constant.DATE_FORMAT.get().format(counttimeLTE));
        }
        if (counttimeGTE != null || counttimeLTE != null) {
            boolQuery.filter(rangeQueryBuilder);
        }
        SearchSourceBuilder builder;
        if (null == script) {
            builder = new SearchSourceBuilder().query(boolQuery);
        } else {
            ScriptScoreQueryBuilder queryBuilder = QueryBuilders.scriptScoreQuery(boolQuery, script);
            builder = new SearchSourceBuilder().query(queryBuilder);
            // The minimum score is on the 0–100 scale of the script. A face minimum of 80 keeps
            // only documents with a cosine of at least 0.6; without a script, no minimum is
            // applied.
            if (0 == sourceId && null != person.getFaceMinScore()) {
                builder.minScore(person.getFaceMinScore());
            } else if (1 == sourceId && null != person.getBodyMinScore()){
                builder.minScore(person.getBodyMinScore());
            }
        }
        return builder;
    }

    /**
     * Wraps the shared query for a single pool. With agg, it asks for the top matchResultSize
     * persons, ranked by their best document score; otherwise it asks for matchResultSize hits
     * ranked by score, returning only the FETCH_SOURCE fields.
     */
    private SearchRequest getSearchRequest(String rid, String poolId, Integer matchResultSize//
            , Double[] feature, Person person, int sourceId, Boolean agg) {

        SearchSourceBuilder builder = getSearchSourceBuilder(feature, person, sourceId);

        if (agg) {
            // The "_score" script inside a max aggregation takes each person's best-scoring
            // document, and the bucket order then ranks persons by that value.
            MaxAggregationBuilder maxScoreAgg = AggregationBuilders.max("max_score").script(new Script("_score"));
            TermsAggregationBuilder personIdAgg = AggregationBuilders.terms("by_personId").field("personId");
            personIdAgg.subAggregation(maxScoreAgg);
            personIdAgg.order(BucketOrder.aggregation("max_score", false));
            personIdAgg.size(matchResultSize);

            builder.aggregation(personIdAgg);
        } else {
            builder.fetchSource(FETCH_SOURCE, null).size(matchResultSize);
        }

        log.debug("rid:{} poolId:{} 匹配时参数:{}", rid, poolId, builder.toString());
        return new SearchRequest(poolId).source(builder);
    }

    /**
     * Runs the search and converts the response into Person results. With agg, each bucket yields
     * a personId, its max score and the pool id, taken from the single index set by
     * getSearchRequest. Otherwise, each hit yields the FETCH_SOURCE fields, its score and its own
     * index name.
     */
    private List<Person> match0(SearchRequest searchRequest, Boolean agg) throws Exception {

        final String poolId = searchRequest.indices()[0];
        List<Person> persons = new ArrayList<>();

        SearchResponse search = client.search(searchRequest, RequestOptions.DEFAULT);
        if (agg) {
            Aggregations aggregations = search.getAggregations();
            Terms byPersonId = aggregations.get("by_personId");
            List<? extends Terms.Bucket> buckets = byPersonId.getBuckets();
            for (Terms.Bucket bucket : buckets) {
                String personId = (String) bucket.getKey();
                Max maxScore = bucket.getAggregations().get("max_score");
                double value = maxScore.getValue();
                // The aggregation value is a double, and Person stores the score as a float.
                Person person = new Person().setPersonId(personId).setScore((float) value).setPersonPoolId(poolId);
                persons.add(person);
            }
        } else {
            SearchHits hits = search.getHits();
            SearchHit[] hitArray = hits.getHits();
            for (SearchHit item : hitArray) {
                Map<String, Object> source = item.getSourceAsMap();
                Person p = new Person();
                p.setPersonId((String) source.get("personId"));
                p.setAge((Integer) source.get("age"));
                p.setGender((String) source.get("gender"));
                p.setChannelSerialNum((String) source.get("channelSerialNum"));
                p.setBodyType((Integer) source.get("body_type"));
                // counttime is parsed back with the format used when indexing; a missing value, or
                // one that cannot be parsed, leaves counttime null instead of failing the whole
                // result.
                p.setCounttime(Optional.ofNullable((String) source.get("counttime")).map(x -> {
                    try {
                        return Constant.DATE_FORMAT.get().parse(x);
                    } catch (ParseException e) {
                        return null;
                    }
                }).orElse(null));
                p.setScore(item.getScore());
                p.setPersonPoolId(item.getIndex());
                persons.add(p);
            }
        }
        return persons;
    }

}
