package com.ralsatra.match;

import elasticsearch.ElasticsearchServer;

import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/** Each command through POST /match, against the Elasticsearch stand-in on a free port. */
@SpringBootTest(properties = "delete.after.days=0")
@AutoConfigureMockMvc
class MatchCommandsTest {

    private static ElasticsearchServer elasticsearch;

    @Autowired
    private MockMvc mockMvc;

    @DynamicPropertySource
    static void elasticsearch(DynamicPropertyRegistry registry) throws IOException {
        elasticsearch = new ElasticsearchServer(0);
        registry.add("spring.elasticsearch.rest.uris", () -> "http://localhost:" + elasticsearch.getPort());
    }

    private ResultActions send(String command, String fields) throws Exception {
        return mockMvc.perform(post("/match").contentType(MediaType.APPLICATION_JSON)
                .content("{\"command\":\"" + command + "\",\"rid\":\"r1\"," + fields + "}"));
    }

    private ResultActions personCount(String poolId, int count) throws Exception {
        return send("QueryPersonPool", "\"listAll\":0,\"poolId\":\"" + poolId + "\"")
                .andExpect(jsonPath("$.poolIds[0].personCount").value(count));
    }

    private static String vector(int dims, int seed) {
        return IntStream.range(0, dims).mapToObj(i -> String.valueOf(Math.sin(i * seed + seed)))
                .collect(Collectors.joining(",", "[", "]"));
    }

    /** A person with one face feature of 512 values and one body feature of bodyDims values. */
    private static String person(String personId, int seed, int bodyDims, String fields) {
        return "{\"personId\":\"" + personId + "\"," + fields + "\"faceFeatures\":[{\"fid\":\"f" + seed + "\",\"feature\":"
                + vector(512, seed) + "}],\"bodyFeatures\":[{\"bid\":\"b" + seed + "\",\"feature\":" + vector(bodyDims, seed) + "}]}";
    }

    private ResultActions addPool(String poolId, String... persons) throws Exception {
        return send("AddPersonPool", "\"poolId\":\"" + poolId + "\",\"personPool\":[" + String.join(",", persons) + "]");
    }

    @Test
    void addPersonPool() throws Exception {
        addPool("PoolAdd", person("p1", 1, 2048, ""), person("p2", 2, 2110, "")).andExpect(jsonPath("$.success").value(1));
        personCount("pooladd", 4);
        addPool("pooladd").andExpect(jsonPath("$.errCode").value(20));
    }

    @Test
    void modifyPersonPool() throws Exception {
        addPool("poolmodify");
        send("ModifyPersonPool", "\"poolId\":\"poolmodify\",\"personPool\":[" + person("p1", 1, 2048, "") + "]")
                .andExpect(jsonPath("$.success").value(1));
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
        send("DelPersonPool", "\"poolId\":\"pooldel\",\"flushPool\":0,\"personIds\":[{\"personId\":\"p1\"}]")
                .andExpect(jsonPath("$.success").value(1));
        personCount("pooldel", 2);
        send("DelPersonPool", "\"poolId\":\"pooldel\",\"flushPool\":1").andExpect(jsonPath("$.success").value(1));
        send("DelPersonPool", "\"poolId\":\"pooldel\",\"flushPool\":1").andExpect(jsonPath("$.errCode").value(4));
    }

    @Test
    void updatePerson() throws Exception {
        addPool("poolupdate", person("p1", 1, 2048, ""), person("p2", 2, 2048, ""));
        String faceOnly = "\"person\":{\"personId\":\"p1\",\"faceFeatures\":[{\"fid\":\"f3\",\"feature\":" + vector(512, 3) + "}]}";
        send("UpdatePerson", "\"poolId\":\"poolupdate\"," + faceOnly).andExpect(jsonPath("$.success").value(1));
        personCount("poolupdate", 3);
        send("UpdatePerson", "\"poolId\":\"poolcreated\"," + faceOnly).andExpect(jsonPath("$.success").value(1));
        personCount("poolcreated", 1);
    }

    @Test
    void lifecyclePolicyDeletesPool() throws Exception {
        send("AddPersonPool", "\"poolId\":\"poolilm\",\"useILMPolicy\":true").andExpect(jsonPath("$.success").value(1));
        addPool("poolkept");
        send("QueryPersonPool", "\"listAll\":0,\"poolId\":\"poolilm\"").andExpect(jsonPath("$.errCode").value(4));
        personCount("poolkept", 0);
    }
}
