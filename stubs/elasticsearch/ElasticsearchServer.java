/*
 * Stand-in for Elasticsearch 7, for this service's tests and local runs; the real service is
 * Elasticsearch 7.x with dense_vector and x-pack index lifecycle management. It answers only the
 * requests that the service sends (../shared/elasticsearch-requests.md) and keeps its indices in memory.
 */
package elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ElasticsearchServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern TIME_VALUE = Pattern.compile("(\\d+)(ms|s|m|h|d)");

    private final HttpServer server;
    private final Map<String, JsonNode> policies = new HashMap<>();
    private final Map<String, Index> indices = new TreeMap<>();
    private long nextId;

    private static class Index {
        final String name;
        final JsonNode properties;
        final String lifecycle;
        final long created = System.currentTimeMillis();
        final Map<String, ObjectNode> docs = new LinkedHashMap<>();

        Index(String name, JsonNode properties, String lifecycle) {
            this.name = name;
            this.properties = properties;
            this.lifecycle = lifecycle;
        }
    }

    private static class EsError extends RuntimeException {
        final int status;
        final String type;

        EsError(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }
    }

    public ElasticsearchServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ElasticsearchServer server = new ElasticsearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in on port " + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + path);
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n"));
        int status = 200;
        JsonNode answer;
        try {
            expireIndices();
            answer = route(method, path.substring(1).split("/"), exchange.getRequestURI().getQuery(), body);
        } catch (EsError e) {
            status = e.status;
            ObjectNode error = JSON.createObjectNode();
            error.putObject("error").put("type", e.type).put("reason", e.getMessage())
                    .putArray("root_cause").addObject().put("type", e.type).put("reason", e.getMessage());
            answer = error.put("status", status);
        }
        if (answer == null || method.equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The delete phase of an index's lifecycle policy: the index goes once it is older than min_age. */
    private void expireIndices() {
        long now = System.currentTimeMillis();
        indices.values().removeIf(index -> {
            JsonNode policy = index.lifecycle == null ? null : policies.get(index.lifecycle);
            JsonNode minAge = policy == null ? MissingNode.getInstance() : policy.at("/policy/phases/delete/min_age");
            Matcher m = TIME_VALUE.matcher(minAge.asText());
            if (!m.matches()) {
                return false;
            }
            long unit = m.group(2).equals("ms") ? 1 : m.group(2).equals("s") ? 1000 : m.group(2).equals("m") ? 60_000
                    : m.group(2).equals("h") ? 3_600_000 : 86_400_000;
            return now - index.created >= Long.parseLong(m.group(1)) * unit;
        });
    }

    private JsonNode route(String method, String[] parts, String query, String body) throws IOException {
        String key = method + " " + (parts[0].startsWith("_") ? parts[0] : "{index}") + (parts.length > 1 ? "/" + parts[1] : "");
        switch (key) {
            case "PUT _ilm/policy":
                policies.put(parts[2], JSON.readTree(body));
                return acknowledged();
            case "POST _bulk":
                return bulk(body.split("\n"));
            case "GET _stats":
                return stats(indices.values());
            case "PUT {index}":
                if (indices.containsKey(parts[0])) {
                    throw new EsError(400, "resource_already_exists_exception", "index [" + parts[0] + "] already exists");
                }
                JsonNode request = body.isEmpty() ? MissingNode.getInstance() : JSON.readTree(body);
                indices.put(parts[0], new Index(parts[0], request.at("/mappings/properties"),
                        request.at("/settings/index/lifecycle/name").asText(null)));
                return acknowledged().put("shards_acknowledged", true).put("index", parts[0]);
            case "HEAD {index}":
                if (!indices.containsKey(parts[0])) {
                    throw new EsError(404, "index_not_found_exception", "no such index [" + parts[0] + "]");
                }
                return null;
            case "DELETE {index}":
                indices.remove(index(parts[0]).name);
                return acknowledged();
            case "POST {index}/_refresh":
                index(parts[0]);
                return shards(JSON.createObjectNode());
            case "GET {index}/_stats":
                return stats(Collections.singletonList(index(parts[0])));
            case "POST {index}/_delete_by_query":
                return deleteByQuery(index(parts[0]), JSON.readTree(body).get("query"));
            default:
                throw new EsError(400, "illegal_argument_exception", "not handled by the stand-in: " + key);
        }
    }

    private Index index(String name) {
        Index index = indices.get(name);
        if (index == null) {
            throw new EsError(404, "index_not_found_exception", "no such index [" + name + "]");
        }
        return index;
    }

    private static ObjectNode acknowledged() {
        return JSON.createObjectNode().put("acknowledged", true);
    }

    private static ObjectNode shards(ObjectNode answer) {
        answer.putObject("_shards").put("total", 1).put("successful", 1).put("failed", 0);
        return answer;
    }

    private JsonNode stats(Iterable<Index> of) {
        ObjectNode answer = JSON.createObjectNode();
        ObjectNode all = answer.putObject("indices");
        for (Index index : of) {
            all.putObject(index.name).putObject("primaries").putObject("docs").put("count", index.docs.size());
        }
        return answer;
    }

    /** Action lines {"index":{"_index":..}}, each followed by its source; a missing index is created. */
    private JsonNode bulk(String[] lines) throws IOException {
        ObjectNode answer = JSON.createObjectNode().put("took", 1).put("errors", false);
        for (int i = 0; i + 1 < lines.length; i += 2) {
            String name = JSON.readTree(lines[i]).at("/index/_index").asText();
            Index index = indices.computeIfAbsent(name, n -> new Index(n, MissingNode.getInstance(), null));
            String id = String.valueOf(++nextId);
            index.docs.put(id, (ObjectNode) JSON.readTree(lines[i + 1]));
            ObjectNode item = answer.withArray("items").addObject().putObject("index");
            shards(item.put("_index", name).put("_type", "_doc").put("_id", id).put("_version", 1).put("result", "created"))
                    .put("_seq_no", nextId).put("_primary_term", 1).put("status", 201);
        }
        return answer;
    }

    private JsonNode deleteByQuery(Index index, JsonNode query) {
        int deleted = 0;
        for (Iterator<ObjectNode> docs = index.docs.values().iterator(); docs.hasNext(); ) {
            if (matches(query, docs.next())) {
                docs.remove();
                deleted++;
            }
        }
        ObjectNode answer = JSON.createObjectNode().put("took", 1).put("timed_out", false).put("total", deleted)
                .put("deleted", deleted).put("batches", 1).put("version_conflicts", 0).put("noops", 0);
        answer.putObject("retries").put("bulk", 0).put("search", 0);
        answer.put("throttled_millis", 0).put("requests_per_second", -1.0).put("throttled_until_millis", 0).putArray("failures");
        return answer;
    }

    /** A term query: the document's field equals the value. */
    private static boolean matches(JsonNode query, ObjectNode doc) {
        Map.Entry<String, JsonNode> term = query.get("term").fields().next();
        return doc.path(term.getKey()).asText().equals(term.getValue().get("value").asText());
    }
}
