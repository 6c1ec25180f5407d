/*
 * Manages Elasticsearch indices that act as feature pools of person records. It creates each index
 * with a fixed mapping and the configured shard and replica counts, deletes either listed persons
 * or the whole index, adds persons to an existing index, and reports per-index document counts.
 * Each public operation reads the request's rid, echoes it in the ResponseVo, and turns
 * Elasticsearch status errors into error responses; createPool rethrows status errors other than a
 * duplicate pool. Person writes and deletes go through PersonService. Index administration uses
 * the high-level client, while stats use the low-level REST client parsed with the shared
 * ObjectMapper.
 */
package com.ralsatra.match.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralsatra.keliu.model.Person;
import com.ralsatra.match.config.Constant;
import com.ralsatra.match.entity.PoolInfo;
import com.ralsatra.match.entity.vo.RequestVo;
import com.ralsatra.match.entity.vo.ResponseVo;
import com.ralsatra.match.runner.ILM;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.HttpEntity;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.rest.RestStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PoolService {

    private static final Logger log = LoggerFactory.getLogger(PoolService.class);

    @Resource
    private PersonService personService;

    @Resource
    private RestHighLevelClient client;

    @Resource
    private ObjectMapper objectMapper;

    /**
     * Defaults to 1 shard and 0 replicas when the properties are absent; createPool applies these
     * to every index it creates.
     */
    @Value("${vion.index.number_of_shards:1}")
    private Integer shards;

    @Value("${vion.index.number_of_replicas:0}")
    private Integer replicas;

    /**
     * 创建特征池
     */
    public ResponseVo createPool(RequestVo requestVo) throws Exception {
        // Always inserts the request's persons after the index is created.
        return createPool(requestVo, true);
    }

    /**
     * With addPerson false, only the empty index is created and any personPool in the request is
     * ignored. The index is created before persons are added, so if the bulk insert fails, the
     * index still exists and only an error response is returned.
     */
    public ResponseVo createPool(RequestVo requestVo, boolean addPerson) throws Exception {
        String rid = requestVo.getRid();
        String poolId = requestVo.getPoolId();

        log.info("特征池创建操作开始:[{}},IML:{}", poolId, requestVo.isUseILMPolicy());
        try {
            //1. 创建特征池
            CreateIndexRequest createIndexRequest = new CreateIndexRequest(poolId);
            XContentBuilder builder = getCreateIndexContentBuilder();
            createIndexRequest.mapping(builder);

            Settings.Builder setting = Settings.builder();
            setting.put("index.number_of_shards", shards);
            setting.put("index.number_of_replicas", replicas);
            // Attaches the index to the lifecycle policy named by ILM.LIFECYCLE_NAME; the policy
            // itself is not created here.
            if (requestVo.isUseILMPolicy())
                setting.put("index.lifecycle.name", ILM.LIFECYCLE_NAME);
            createIndexRequest.settings(setting);
            client.indices().create(createIndexRequest, RequestOptions.DEFAULT);

            if (addPerson) {
                //2. 加入人员
                List<Person> personPool = requestVo.getPersonPool();
                // A null or empty personPool skips the bulk call, so a pool can be created empty.
                if (CollectionUtils.isNotEmpty(personPool)) {
                    BulkResponse bulkItemResponses = personService.addPerson(poolId, personPool);
                    // A null bulk response counts as success; only reported item failures produce
                    // an error.
                    if (null != bulkItemResponses && bulkItemResponses.hasFailures()) {
                        log.info(bulkItemResponses.buildFailureMessage());
                        return ResponseVo.error(rid, bulkItemResponses.buildFailureMessage());
                    }
                }
            }
            log.info("特征池创建操作完成:[{}],ILM:{}", poolId, requestVo.isUseILMPolicy());
            return ResponseVo.success(rid);
        } catch (ElasticsearchStatusException e) {
            // A duplicate index comes back as 400 with a message containing
            // Constant.STR_POOL_ID_ALREADY_EXISTS and is mapped to error code 20. Any other status
            // exception propagates to the caller.
            if (e.status() == RestStatus.BAD_REQUEST && e.getMessage().contains(Constant.STR_POOL_ID_ALREADY_EXISTS))
                return ResponseVo.error(rid, 20, "already exit poolId");
            else
                throw e;
        }
    }


    /**
     * 删除特征池
     */
    public ResponseVo deletePool(RequestVo requestVo) throws Exception {
        String rid = requestVo.getRid();
        // flushPool must be non-null, because the comparisons below unbox it.
        Integer flushPool = requestVo.getFlushPool();
        String poolId = requestVo.getPoolId();

        log.info("特征池删除操作开始:[{}],FlushPool:[{}]", poolId, flushPool);
        try {
            // 0 deletes the listed persons one by one and keeps the index; 1 drops the whole
            // index. Any other value changes nothing, yet the method still reports success.
            if (0 == flushPool) {
                //1.人员清空
                List<HashMap<String, String>> personIds = requestVo.getPersonIds();
                // personIds must be non-null when flushPool is 0. Entries without a personId key
                // are skipped, so [{personId:"a"},{name:"x"}] deletes only "a".
                for (HashMap<String, String> item : personIds) {
                    String personId = item.get("personId");
                    if (personId != null)
                        personService.deletePerson(poolId, personId);
                }
            } else if (flushPool == 1) {
                //2.删除特征池
                client.indices().delete(new DeleteIndexRequest(poolId), RequestOptions.DEFAULT);
            }
            log.info("特征池删除操作完成:[{}],FlushPool:[{}]", poolId, flushPool);
            return ResponseVo.success(rid);
        } catch (ElasticsearchStatusException e) {
            // A 404 status maps to the pool-not-found response. Any other status becomes a generic
            // error carrying the detailed message instead of being thrown.
            if (e.status() == RestStatus.NOT_FOUND)
                return ResponseVo.poolIdNotExists(rid);
            else
                return ResponseVo.error(rid, e.getDetailedMessage());
        }
    }

    /**
     * 修改特征池
     */
    public ResponseVo modifyPool(RequestVo requestVo) throws Exception {
        String rid = requestVo.getRid();
        String poolId = requestVo.getPoolId();
        List<Person> personPool = requestVo.getPersonPool();
        // updateType is only logged; every call adds the given persons whatever its value.
        Integer updateType = requestVo.getUpdateType();

        log.info("特征池修改操作开始:[{}],updateType:[{}]", poolId, updateType);

        // Existence is checked up front, so a missing pool returns poolIdNotExists before any
        // write is attempted.
        boolean exists = client.indices().exists(new GetIndexRequest(poolId), RequestOptions.DEFAULT);

        if (!exists) {
            return ResponseVo.poolIdNotExists(rid);
        }
        try {
            // Unlike createPool, there is no emptiness check here; personPool is passed on as
            // received.
            BulkResponse bulkItemResponses = personService.addPerson(poolId, personPool);

            if (null != bulkItemResponses && bulkItemResponses.hasFailures()) {
                log.info(bulkItemResponses.buildFailureMessage());
                return ResponseVo.error(rid, bulkItemResponses.buildFailureMessage());
            } else {
                log.info("特征池修改操作完成:[{}],updateType:[{}]", poolId, updateType);
                return ResponseVo.success(rid, "success");
            }
        } catch (ElasticsearchStatusException e) {
            log.error("modifyPool", e);
            return ResponseVo.error(rid, e.getDetailedMessage());
        }
    }

    /**
     * 查询特征池信息
     */
    public ResponseVo queryPool(RequestVo requestVo) throws Exception {
        String rid = requestVo.getRid();
        Integer listAll = requestVo.getListAll();
        String poolId = requestVo.getPoolId();
        List<PoolInfo> poolInfos;

        try {
            log.info("查询特征池操作开始:[{}],rid:[{}]", poolId, rid);
            // listAll must be non-null. Any nonzero value lists stats for every index the stats
            // endpoint returns, not only those created by this service.
            if (0 != listAll) {
                poolInfos = queryPoolInfo(null);
            } else {
                // Checking first makes a missing pool return poolIdNotExists instead of a status
                // error from the stats request.
                if (!existPool(poolId))
                    return ResponseVo.poolIdNotExists(rid);
                poolInfos = queryPoolInfo(poolId);
            }

            ResponseVo success = ResponseVo.success(rid, "success");
            success.setPoolIds(poolInfos);
            log.info("查询特征池操作完成:[{}],rid:[{}]", poolId, rid);
            return success;
        } catch (ElasticsearchStatusException e) {
            log.error("queryPool", e);
            return ResponseVo.error(rid, e.getDetailedMessage());
        }
    }

    /**
     * Refreshing makes recently written documents visible to search. Failed shards are only
     * logged, not raised.
     */
    public void refreshPool(String... poolIds) throws IOException {
        RefreshRequest refreshRequest = new RefreshRequest(poolIds);
        RefreshResponse refresh = client.indices().refresh(refreshRequest, RequestOptions.DEFAULT);
        log.info("刷新索引:{},成功:{},失败:{}", poolIds, refresh.getSuccessfulShards(), refresh.getFailedShards());
    }

    /**
     * Builds the index mapping as {"properties":{...}}. Fields with index and doc_values both
     * false are kept only in _source, so they cannot be searched, sorted or aggregated.
     */
    public XContentBuilder getCreateIndexContentBuilder() throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();

        builder.startObject();
        {
            builder.startObject("properties");
            {
                // data holds face vectors of Constant.FACE_FEATURE_DIMS and body holds body
                // vectors of Constant.BODY_FEATURE_DIMS_2048. A document whose vector length
                // differs from the declared dims is rejected when indexed.
                builder.startObject("data");
                {
                    builder.field("type", "dense_vector");
                    builder.field("dims", Constant.FACE_FEATURE_DIMS);
                }
                builder.endObject();

                builder.startObject("body");
                {
                    builder.field("type", "dense_vector");
                    builder.field("dims", Constant.BODY_FEATURE_DIMS_2048);
                }
                builder.endObject();

                builder.startObject("personId");
                {
                    builder.field("type", "keyword");
                }
                builder.endObject();

                builder.startObject("unid");
                {
                    builder.field("type", "keyword");
                }
                builder.endObject();

                // fid is analyzed text rather than keyword, so it matches on tokens, not on the
                // exact whole value.
                builder.startObject("fid");
                {
                    builder.field("type", "text");
                }
                builder.endObject();

                builder.startObject("age");
                {
                    builder.field("type", "integer");
                    builder.field("doc_values", false);
                    builder.field("index", false);
                }
                builder.endObject();

                builder.startObject("gender");
                {
                    builder.field("type", "keyword");
                    builder.field("doc_values", false);
                    builder.field("index", false);
                }
                builder.endObject();

                builder.startObject("counttime");
                {
                    // counttime values must follow this exact pattern; a value in any other format
                    // fails to index.
                    builder.field("type", "date");
                    builder.field("format", "yyyy-MM-dd HH:mm:ss");
                }
                builder.endObject();
                /* 抓拍的人形的 cameraId */
                builder.startObject("channelSerialNum");
                {
                    builder.field("type", "keyword");
                }
                builder.endObject();
                builder.startObject("body_type");
                {
                    builder.field("type", "integer");
                    builder.field("doc_values", false);
                    builder.field("index", false);
                }
                builder.endObject();
                builder.startObject("gateId");
                {
                    builder.field("type", "long");
                }
                builder.endObject();
                builder.startObject("direction");
                {
                    builder.field("type", "keyword");
                }
                builder.endObject();
            }
            builder.endObject();
        }
        builder.endObject();

        return builder;
    }


    public boolean existPool(String poolId) throws IOException {
        return client.indices().exists(new GetIndexRequest(poolId), RequestOptions.DEFAULT);
    }

    public List<PoolInfo> queryPoolInfo(String poolId) throws IOException {
        // A null poolId queries "/_stats" across all indices, while "p1" queries "/p1/_stats" for
        // that index alone.
        String endPoint = poolId == null ? "/_stats" : "/" + poolId + "/_stats";
        LinkedList<PoolInfo> poolInfos = new LinkedList<>();
        RestClient lowLevelClient = client.getLowLevelClient();
        Request request = new Request("GET", endPoint);
        Response response = lowLevelClient.performRequest(request);
        HttpEntity entity = response.getEntity();
        InputStream content = entity.getContent();
        // The response is parsed as untyped maps and walked along indices → index name → primaries
        // → docs → count.
        HashMap responseMap = objectMapper.readValue(content, HashMap.class);
        HashMap<String, HashMap> indices = (HashMap<String, HashMap>) responseMap.get("indices");
        // Counts come from primaries only, so replicas do not inflate them: 10 documents with one
        // replica report 10, not 20.
        for (Map.Entry<String, HashMap> entry : indices.entrySet()) {
            String id = entry.getKey();
            HashMap value = entry.getValue();
            HashMap<String, HashMap> primaries = (HashMap<String, HashMap>) value.get("primaries");
            HashMap docs = primaries.get("docs");
            // Jackson yields an Integer here, which is widened to long for PoolInfo.
            Integer count = (Integer) docs.get("count");
            PoolInfo poolInfo = new PoolInfo();
            poolInfo.setPersonCount(count.longValue());
            poolInfo.setPoolId(id);
            poolInfos.add(poolInfo);
        }
        // The list follows the HashMap's iteration order and is not sorted by pool id.
        return poolInfos;
    }

}
