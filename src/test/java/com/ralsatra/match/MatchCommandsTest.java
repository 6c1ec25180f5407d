/*
 * Sends each pool and match command through POST /match to an Elasticsearch server started on a
 * free port, with delete.after.days set to 0. The helpers build request JSON by string
 * concatenation: vector makes repeatable feature arrays, person wraps one 512-value face feature
 * and one body feature, and personCount checks the count that QueryPersonPool reports. Each test
 * makes its own pools first, and its later sends check the state that its earlier sends left
 * behind.
 */
package com.ralsatra.match;

import elasticsearch.ElasticsearchServer;

import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.lessThan;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/** Each command through POST /match, against the Elasticsearch stand-in on a free port. */
@SpringBootTest(properties = "delete.after.days=0")
@AutoConfigureMockMvc
class MatchCommandsTest {

    /**
     * Static because the static DynamicPropertySource method creates it before the application
     * context exists; the URI supplier registered there reads its port.
     */
    private static ElasticsearchServer elasticsearch;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private RestHighLevelClient client;

    @DynamicPropertySource
    static void elasticsearch(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 asks for any free port, and the port actually taken is read back through getPort.
        elasticsearch = new ElasticsearchServer(0);
        registry.add("spring.elasticsearch.rest.uris", () -> "http://localhost:" + elasticsearch.getPort());
    }

    /**
     * The fields text is spliced in raw after the rid member, so it must be well-formed JSON
     * members with no leading or trailing comma and with quotes already escaped; every request
     * uses rid r1.
     */
    private ResultActions send(String command, String fields) throws Exception {
        return mockMvc.perform(post("/match").contentType(MediaType.APPLICATION_JSON)
                .content("{\"command\":\"" + command + "\",\"rid\":\"r1\"," + fields + "}"));
    }

    /**
     * Queries a single pool (listAll 0) and checks the first entry. The expected counts are one
     * per stored feature, not per person: two persons with one face and one body each give 4.
     */
    private ResultActions personCount(String poolId, int count) throws Exception {
        return send("QueryPersonPool", "\"listAll\":0,\"poolId\":\"" + poolId + "\"")
                .andExpect(jsonPath("$.poolIds[0].personCount").value(count));
    }

    /**
     * Each value is sin(i*seed + seed), so seed 1 with dims 3 gives sin(1), sin(2), sin(3). The
     * same seed always gives the same array, and a longer vector starts with exactly the values of
     * a shorter one with the same seed.
     */
    private static String vector(int dims, int seed) {
        return IntStream.range(0, dims).mapToObj(i -> String.valueOf(Math.sin(i * seed + seed)))
                .collect(Collectors.joining(",", "[", "]"));
    }

    /** A person with one face feature of 512 values and one body feature of bodyDims values. */
    private static String person(String personId, int seed, int bodyDims, String fields) {
        // The fields text goes in before faceFeatures, so any non-empty value must end with a
        // comma; fid and bid are f and b followed by the seed.
        return "{\"personId\":\"" + personId + "\"," + fields + "\"faceFeatures\":[{\"fid\":\"f" + seed + "\",\"feature\":"
                + vector(512, seed) + "}],\"bodyFeatures\":[{\"bid\":\"b" + seed + "\",\"feature\":" + vector(bodyDims, seed) + "}]}";
    }

    private ResultActions addPool(String poolId, String... persons) throws Exception {
        // With no persons this sends an empty personPool, which the tests use to create an empty
        // pool.
        return send("AddPersonPool", "\"poolId\":\"" + poolId + "\",\"personPool\":[" + String.join(",", persons) + "]");
    }

    @Test
    void addPersonPool() throws Exception {
        addPool("PoolAdd", person("p1", 1, 2048, ""), person("p2", 2, 2110, "")).andExpect(jsonPath("$.success").value(1));
        // The pool is added as PoolAdd but queried as pooladd. The expected 4 is two persons times
        // one face plus one body feature, even though the body lengths differ (2048 and 2110).
        personCount("pooladd", 4);
        // Adding a pool that already exists is expected to fail with errCode 20.
        addPool("pooladd").andExpect(jsonPath("$.errCode").value(20));
    }

    @Test
    void modifyPersonPool() throws Exception {
        addPool("poolmodify");
        send("ModifyPersonPool", "\"poolId\":\"poolmodify\",\"personPool\":[" + person("p1", 1, 2048, "") + "]")
                .andExpect(jsonPath("$.success").value(1));
        // The empty pool gains p1's face and body, giving 2; modifying a pool that was never
        // created gives errCode 4.
        personCount("poolmodify", 2);
        send("ModifyPersonPool", "\"poolId\":\"poolmissing\",\"personPool\":[]").andExpect(jsonPath("$.errCode").value(4));
    }

    @Test
    void queryPersonPool() throws Exception {
        addPool("poolquery1");
        addPool("poolquery2");
        send("QueryPersonPool", "\"listAll\":1").andExpect(jsonPath("$.poolIds[*].poolId", hasItems("poolquery1", "poolquery2")));
        send("QueryPersonPool", "\"listAll\":0,\"poolId\":\"poolquery1\"").andExpect(jsonPath("$.poolIds", hasSize(1)));
        send("QueryPersonPool", "\"listAll\":0,\"poolId\":\"poolmissing\"").andExpect(jsonPath("$.errCode").value(4));
    }

    @Test
    void delPersonPool() throws Exception {
        addPool("pooldel", person("p1", 1, 2048, ""), person("p2", 2, 2048, ""));
        // Removing p1 from the 4 stored features leaves p2's 2. flushPool 1 then drops the whole
        // pool, so a second flush finds no pool and returns errCode 4.
        send("DelPersonPool", "\"poolId\":\"pooldel\",\"flushPool\":0,\"personIds\":[{\"personId\":\"p1\"}]")
                .andExpect(jsonPath("$.success").value(1));
        personCount("pooldel", 2);
        send("DelPersonPool", "\"poolId\":\"pooldel\",\"flushPool\":1").andExpect(jsonPath("$.success").value(1));
        send("DelPersonPool", "\"poolId\":\"pooldel\",\"flushPool\":1").andExpect(jsonPath("$.errCode").value(4));
    }

    @Test
    void updatePerson() throws Exception {
        addPool("poolupdate", person("p1", 1, 2048, ""), person("p2", 2, 2048, ""));
        // p1 is sent with only a new face feature f3 and no body. The pool is then expected to
        // hold p2's 2 plus this 1, so p1's earlier face and body are replaced, not added to.
        String faceOnly = "\"person\":{\"personId\":\"p1\",\"faceFeatures\":[{\"fid\":\"f3\",\"feature\":" + vector(512, 3) + "}]}";
        send("UpdatePerson", "\"poolId\":\"poolupdate\"," + faceOnly).andExpect(jsonPath("$.success").value(1));
        personCount("poolupdate", 3);
        // Updating into a pool that does not exist is expected to create it, holding only the one
        // face feature.
        send("UpdatePerson", "\"poolId\":\"poolcreated\"," + faceOnly).andExpect(jsonPath("$.success").value(1));
        personCount("poolcreated", 1);
    }

    @Test
    void lifecyclePolicyDeletesPool() throws Exception {
        // With useILMPolicy set and delete.after.days=0 from the class properties, this pool is
        // expected to be gone when queried. The pool added without the policy stays, with nothing
        // in it.
        send("AddPersonPool", "\"poolId\":\"poolilm\",\"useILMPolicy\":true").andExpect(jsonPath("$.success").value(1));
        addPool("poolkept");
        send("QueryPersonPool", "\"listAll\":0,\"poolId\":\"poolilm\"").andExpect(jsonPath("$.errCode").value(4));
        personCount("poolkept", 0);
    }

    private static String probe(String fields, String faceFeature, String bodyFeature) {
        // The probe's features carry no fid or bid. Any fields given must end with a comma, and
        // passing [] as bodyFeature sends an empty body vector.
        return "\"person\":{" + fields + "\"faceFeatures\":[{\"feature\":" + faceFeature + "}],\"bodyFeatures\":[{\"feature\":"
                + bodyFeature + "}]}";
    }

    @Test
    void matchPerson() throws Exception {
        addPool("poolmatch1", person("p1", 1, 2048, ""), person("p2", 2, 2048, ""));
        addPool("poolmatch2", person("p3", 3, 2048, ""), person("p3", 4, 2048, ""), person("p4", 5, 2048, ""));
        // The probe face equals p1's (seed 1), so p1 scores 100. The probe body has 2110 values,
        // but its first 2048 equal p2's seed-2 body, so p2 is expected first at 100 and p1 below
        // it. The missing union pool is listed first in personPoolStatus with status 1, and the
        // next entry has status 0.
        send("MatchPerson", "\"personPoolId\":\"poolmatch1\",\"unionPersonPoolId\":[\"poolmissing\"],"
                + probe("", vector(512, 1), vector(2110, 2)))
                .andExpect(jsonPath("$.matchPersons[0].personId").value("p1"))
                .andExpect(jsonPath("$.matchPersons[0].score").value(100.0))
                .andExpect(jsonPath("$.matchBodies[*].personId", contains("p2", "p1")))
                .andExpect(jsonPath("$.matchBodies[0].score").value(100.0))
                .andExpect(jsonPath("$.matchBodies[1].score", lessThan(100.0)))
                .andExpect(jsonPath("$.personPoolStatus[0].personPoolId").value("poolmissing"))
                .andExpect(jsonPath("$.personPoolStatus[0].status").value(1))
                .andExpect(jsonPath("$.personPoolStatus[1].status").value(0));
        // p3 is stored twice, with seeds 3 and 4, and the probe equals the second. With agg true
        // each person is expected once: p3 first at 100, then p4.
        send("MatchPerson", "\"personPoolId\":\"poolmatch2\",\"agg\":true,"
                + "\"person\":{\"faceFeatures\":[{\"feature\":" + vector(512, 4) + "}]}")
                .andExpect(jsonPath("$.matchPersons[*].personId", contains("p3", "p4")))
                .andExpect(jsonPath("$.matchPersons[0].score").value(100.0));
    }

    @Test
    void matchPersonFilters() throws Exception {
        addPool("poolfilter", person("p1", 1, 2048, "\"channelSerialNum\":\"c1\",\"counttime\":\"2026-12-01 10:00:00\","),
                person("p2", 2, 2048, "\"channelSerialNum\":\"c2\",\"counttime\":\"2026-12-03 10:00:00\","));
        String pool = "\"personPoolId\":\"poolfilter\",";
        // The probe face equals p1's, yet filtering on channel c2 leaves only p2.
        send("MatchPerson", pool + probe("\"channelSerialNums\":[\"c2\"],", vector(512, 1), "[]"))
                .andExpect(jsonPath("$.matchPersons[*].personId", contains("p2")));
        // Only p2's counttime lies inside this range, so p2 is the only result.
        send("MatchPerson", pool + probe("\"counttimeGTE\":\"2026-12-02 00:00:00\",\"counttimeLTE\":\"2026-12-04 00:00:00\",",
                vector(512, 1), "[]"))
                .andExpect(jsonPath("$.matchPersons[*].personId", contains("p2")));
        // A faceMinScore of 90 drops p2 and keeps the exact match p1.
        send("MatchPerson", pool + probe("\"faceMinScore\":90,", vector(512, 1), "[]"))
                .andExpect(jsonPath("$.matchPersons[*].personId", contains("p1")));
    }

    @Test
    void matchPersonDeletesPoolWithoutDenseVectorMapping() throws Exception {
        // The index is created directly through the client with no mapping of its own, and
        // ModifyPersonPool still succeeds on it.
        client.indices().create(new CreateIndexRequest("poolbare"), RequestOptions.DEFAULT);
        send("ModifyPersonPool", "\"poolId\":\"poolbare\",\"personPool\":[" + person("p1", 1, 2048, "") + "]")
                .andExpect(jsonPath("$.success").value(1));
        // Matching against this index fails, and the next query expects the pool to have been
        // deleted (errCode 4).
        send("MatchPerson", "\"personPoolId\":\"poolbare\"," + probe("", vector(512, 1), "[]"))
                .andExpect(jsonPath("$.success").value(0));
        send("QueryPersonPool", "\"listAll\":0,\"poolId\":\"poolbare\"").andExpect(jsonPath("$.errCode").value(4));
    }

    @Test
    void countMatchPerson() throws Exception {
        addPool("poolcount1", person("p1", 1, 2048, ""), person("p2", 2, 2048, ""));
        addPool("poolcount2", person("p3", 1, 2048, ""));
        String pools = "\"personPoolId\":\"poolcount1\",\"unionPersonPoolId\":[\"poolcount2\",\"poolmissing\"],";
        // The body probe equals the seed-1 bodies of p1 in poolcount1 and p3 in poolcount2, so
        // with bodyMinScore 90 the count across the union is 2. poolmissing adds nothing.
        send("CountMatchPerson", pools + "\"person\":{\"bodyMinScore\":90,\"bodyFeatures\":[{\"feature\":" + vector(2048, 1) + "}]}")
                .andExpect(jsonPath("$.count").value(2));
        // An empty person counts every stored feature in both pools: 4 plus 2 gives 6.
        send("CountMatchPerson", pools + "\"person\":{}").andExpect(jsonPath("$.count").value(6));
        // A body feature with only 2 values makes the request fail, and count is still returned,
        // as 0.
        send("CountMatchPerson", pools + "\"person\":{\"bodyFeatures\":[{\"feature\":[1,2]}]}")
                .andExpect(jsonPath("$.success").value(0))
                .andExpect(jsonPath("$.count").value(0));
    }
}
