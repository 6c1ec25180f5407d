/*
 * Starts the full application with a mock servlet layer and posts one JSON command to /match,
 * checking that an unrecognised command name produces a failure reply.
 */
package com.ralsatra.match;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest
@AutoConfigureMockMvc
class MatchAppTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void unknownCommandIsNotFound() throws Exception {
        // Only the JSON body is checked, not the HTTP status: success 0 marks the failure, and the
        // request's rid r1 must come back unchanged next to the description.
        mockMvc.perform(post("/match").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"command\":\"NoSuchCommand\",\"rid\":\"r1\"}"))
                .andExpect(jsonPath("$.success").value(0))
                .andExpect(jsonPath("$.rid").value("r1"))
                .andExpect(jsonPath("$.description").value("command not found"));
    }
}
