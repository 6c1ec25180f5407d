/*
 * Stand-in for Elasticsearch 7, for this service's tests and local runs; the real service is
 * Elasticsearch 7.x with dense_vector and x-pack index lifecycle management. It answers only the
 * requests that the service sends (../shared/elasticsearch-requests.md) and keeps its indices in memory.
 */
package elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ElasticsearchServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Only ms, s, m, h and d are read here, though Elasticsearch also accepts micros and nanos. A
     * min_age in those units, or no min_age at all, leaves the index in place forever.
     */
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
            // Expiry runs at the start of every request, so an index goes at the first request
            // after min_age. Elasticsearch's ILM acts on a periodic poll instead, so deletion
            // there can lag.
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
            Matcher m = TIME_VALUE.matcher(policy == null ? "" : policy.at("/policy/phases/delete/min_age").asText());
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
                index(parts[0]);
                return null;
            case "DELETE {index}":
                indices.remove(index(parts[0]).name);
                return acknowledged();
            case "POST {index}/_refresh":
                // Refresh does nothing here, because documents are searchable as soon as _bulk
                // stores them. Elasticsearch shows them to search only after a refresh.
                index(parts[0]);
                return shards(JSON.createObjectNode());
            case "GET {index}/_stats":
                return stats(Collections.singletonList(index(parts[0])));
            case "POST {index}/_search":
                return search(parts[0].split(","), query != null && query.contains("ignore_unavailable=true"), JSON.readTree(body));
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
            // Any _id in the action line is ignored and every action is treated as index. Ids come
            // from one counter shared by all indices, whereas Elasticsearch uses a given _id or
            // generates its own.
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

    /** The filters that the service sends: term, terms, exists, range, and a bool of them (an empty bool matches all). */
    private static boolean matches(JsonNode query, ObjectNode doc) {
        Map.Entry<String, JsonNode> clause = query.fields().next();
        JsonNode spec = clause.getValue();
        if (clause.getKey().equals("bool")) {
            // Only filter clauses are read, and must, should and must_not are ignored, so a bool
            // with only those matches every document, unlike in Elasticsearch.
            for (JsonNode filter : spec.path("filter")) {
                if (!matches(filter, doc)) {
                    return false;
                }
            }
            return true;
        }
        if (clause.getKey().equals("exists")) {
            return doc.hasNonNull(spec.get("field").asText());
        }
        String field = spec.fieldNames().next();
        String value = doc.path(field).asText();
        switch (clause.getKey()) {
            case "term":
                return value.equals(spec.get(field).get("value").asText());
            case "terms":
                for (JsonNode term : spec.get(field)) {
                    if (value.equals(term.asText())) {
                        return true;
                    }
                }
                return false;
            case "range":
                JsonNode from = spec.get(field).path("from");
                JsonNode to = spec.get(field).path("to");
                boolean includeLower = spec.get(field).path("include_lower").asBoolean(true);
                boolean includeUpper = spec.get(field).path("include_upper").asBoolean(true);
                // Bounds are compared as text, so numbers of different lengths, such as 9 and 10,
                // sort unlike in Elasticsearch, which compares numeric and date fields by value. A
                // bound that is not text is ignored.
                return doc.hasNonNull(field)
                        && (!from.isTextual() || value.compareTo(from.asText()) > (includeLower ? -1 : 0))
                        && (!to.isTextual() || value.compareTo(to.asText()) < (includeUpper ? 1 : 0));
            default:
                throw new EsError(400, "parsing_exception", "unknown query [" + clause.getKey() + "]");
        }
    }

    private static class Hit {
        final Index index;
        final String id;
        final ObjectNode source;
        final double score;

        Hit(Index index, String id, ObjectNode source, double score) {
            this.index = index;
            this.id = id;
            this.source = source;
            this.score = score;
        }
    }

    private JsonNode search(String[] names, boolean ignoreUnavailable, JsonNode request) {
        List<Hit> hits = new ArrayList<>();
        for (String name : names) {
            if (ignoreUnavailable && !indices.containsKey(name)) {
                continue;
            }
            Index index = index(name);
            for (Map.Entry<String, ObjectNode> doc : index.docs.entrySet()) {
                Double score = score(request.path("query"), index, doc.getValue());
                if (score != null && (!request.has("min_score") || score >= request.get("min_score").asDouble())) {
                    hits.add(new Hit(index, doc.getKey(), doc.getValue(), score));
                }
            }
        }
        hits.sort(Comparator.comparingDouble((Hit hit) -> hit.score).reversed());
        ObjectNode answer = shards(JSON.createObjectNode().put("took", 1).put("timed_out", false));
        ObjectNode all = answer.putObject("hits");
        // The total here is always exact with relation eq. By default, Elasticsearch counts
        // exactly only up to 10000 hits and reports gte beyond that.
        all.putObject("total").put("value", hits.size()).put("relation", "eq");
        all.put("max_score", hits.isEmpty() ? null : hits.get(0).score);
        JsonNode includes = request.at("/_source/includes");
        ArrayNode list = all.putArray("hits");
        for (Hit hit : hits.subList(0, Math.min(hits.size(), request.path("size").asInt(10)))) {
            ObjectNode source = hit.source.deepCopy();
            if (includes.isArray()) {
                // Names must match exactly, whereas Elasticsearch also accepts wildcard patterns
                // in includes.
                source.retain(JSON.convertValue(includes, String[].class));
            }
            list.addObject().put("_index", hit.index.name).put("_type", "_doc").put("_id", hit.id)
                    .put("_score", hit.score).set("_source", source);
        }
        if (request.has("aggregations")) {
            answer.set("aggregations", aggregate(request.get("aggregations"), hits));
        }
        return answer;
    }

    /** A document's score, or null where the query doesn't match it; script_score scores with its script. */
    private static Double score(JsonNode query, Index index, ObjectNode doc) {
        JsonNode scriptScore = query.get("script_score");
        if (scriptScore == null) {
            // Every match scores 1.0, whereas Elasticsearch scores by relevance and gives 0 to a
            // bool of filters only; this changes any script that uses _score.
            return query.isMissingNode() || matches(query, doc) ? 1.0 : null;
        }
        Double score = score(scriptScore.get("query"), index, doc);
        return score == null ? null : new Script(scriptScore.get("script"), index, doc, score).evaluate();
    }

    /** Aggregations, named with their types (typed_keys): terms with sub-aggregations, max of a script, value_count. */
    private static ObjectNode aggregate(JsonNode aggregations, List<Hit> hits) {
        ObjectNode answer = JSON.createObjectNode();
        aggregations.fields().forEachRemaining(aggregation -> {
            JsonNode spec = aggregation.getValue();
            if (spec.has("terms")) {
                answer.set("sterms#" + aggregation.getKey(), terms(spec, hits));
            } else if (spec.has("max")) {
                // With no hits this gives negative infinity, whereas Elasticsearch reports a null
                // value.
                answer.putObject("max#" + aggregation.getKey()).put("value", hits.stream()
                        .mapToDouble(hit -> new Script(spec.get("max").get("script"), hit.index, hit.source, hit.score).evaluate())
                        .max().orElse(Double.NEGATIVE_INFINITY));
            } else if (spec.has("value_count")) {
                String field = spec.get("value_count").get("field").asText();
                answer.putObject("value_count#" + aggregation.getKey())
                        .put("value", hits.stream().filter(hit -> field.equals("_id") || hit.source.hasNonNull(field)).count());
            } else {
                throw new EsError(400, "parsing_exception", "unknown aggregation [" + aggregation.getKey() + "]");
            }
        });
        return answer;
    }

    private static ObjectNode terms(JsonNode spec, List<Hit> hits) {
        JsonNode terms = spec.get("terms");
        String field = terms.get("field").asText();
        Map<String, List<Hit>> groups = hits.stream().filter(hit -> hit.source.hasNonNull(field))
                .collect(Collectors.groupingBy(hit -> hit.source.get(field).asText()));
        List<ObjectNode> buckets = new ArrayList<>();
        groups.forEach((key, group) -> {
            ObjectNode bucket = JSON.createObjectNode().put("key", key).put("doc_count", group.size());
            buckets.add(bucket.setAll(spec.has("aggregations") ? aggregate(spec.get("aggregations"), group) : JSON.createObjectNode()));
        });
        // With no order given, buckets stay in the map's arbitrary order, unlike Elasticsearch's
        // default of doc_count descending. _count as an order key fails here, since only _key and
        // sub-aggregations are handled.
        Comparator<ObjectNode> order = (a, b) -> 0;
        for (JsonNode criterion : terms.path("order")) {
            String by = criterion.fieldNames().next();
            Comparator<ObjectNode> next = by.equals("_key") ? Comparator.comparing((ObjectNode b) -> b.get("key").asText())
                    : Comparator.comparingDouble((ObjectNode b) -> subAggregationValue(b, by));
            order = order.thenComparing(criterion.get(by).asText().equals("desc") ? next.reversed() : next);
        }
        buckets.sort(order);
        int size = terms.path("size").asInt(10);
        ObjectNode answer = JSON.createObjectNode().put("doc_count_error_upper_bound", 0)
                .put("sum_other_doc_count", buckets.stream().skip(size).mapToInt(b -> b.get("doc_count").asInt()).sum());
        answer.putArray("buckets").addAll(buckets.subList(0, Math.min(size, buckets.size())));
        return answer;
    }

    private static double subAggregationValue(ObjectNode bucket, String name) {
        for (Iterator<String> fields = bucket.fieldNames(); fields.hasNext(); ) {
            String field = fields.next();
            if (field.endsWith("#" + name)) {
                return bucket.get(field).get("value").asDouble();
            }
        }
        throw new EsError(400, "aggregation_execution_exception", "invalid aggregation order path [" + name + "]");
    }

    /** Painless as the service sends it: numbers, + - * /, parentheses, _score and cosineSimilarity(params.NAME, 'FIELD'). */
    private static class Script {
        private final String source;
        private final JsonNode params;
        private final Index index;
        private final ObjectNode doc;
        private final double score;
        private int at;

        Script(JsonNode script, Index index, ObjectNode doc, double score) {
            this.source = script.get("source").asText().replace(" ", "");
            this.params = script.path("params");
            this.index = index;
            this.doc = doc;
            this.score = score;
        }

        double evaluate() {
            double value = sum();
            return at == source.length() ? value : fail();
        }

        private double sum() {
            double value = product();
            while (source.startsWith("+", at) || source.startsWith("-", at)) {
                value = source.charAt(at++) == '+' ? value + product() : value - product();
            }
            return value;
        }

        private double product() {
            double value = factor();
            while (source.startsWith("*", at) || source.startsWith("/", at)) {
                value = source.charAt(at++) == '*' ? value * factor() : value / factor();
            }
            return value;
        }

        private double factor() {
            if (eat("(")) {
                double value = sum();
                expect(")");
                return value;
            }
            if (eat("-")) {
                return -factor();
            }
            if (eat("_score")) {
                return score;
            }
            if (eat("cosineSimilarity(params.")) {
                String name = source.substring(at, Math.max(at, source.indexOf(",'", at)));
                expect(name + ",'");
                String field = source.substring(at, Math.max(at, source.indexOf("')", at)));
                expect(field + "')");
                return cosineSimilarity(params.path(name), field);
            }
            int start = at;
            while (at < source.length() && (Character.isDigit(source.charAt(at)) || source.charAt(at) == '.')) {
                at++;
            }
            return start < at ? Double.parseDouble(source.substring(start, at)) : fail();
        }

        private double cosineSimilarity(JsonNode vector, String field) {
            if (!index.properties.path(field).path("type").asText().equals("dense_vector")) {
                throw new EsError(400, "class_cast_exception", "field [" + field + "] of [" + index.name + "] is not a dense_vector");
            }
            JsonNode other = doc.get(field);
            double dot = 0, norm = 0, otherNorm = 0;
            // Vector lengths are not compared: a shorter query vector is scored on the document's
            // leading values and a longer one fails. Elasticsearch rejects any query vector whose
            // dims differ from the field's.
            for (int i = 0; i < vector.size(); i++) {
                dot += vector.get(i).asDouble() * other.get(i).asDouble();
                norm += vector.get(i).asDouble() * vector.get(i).asDouble();
                otherNorm += other.get(i).asDouble() * other.get(i).asDouble();
            }
            return dot / Math.sqrt(norm * otherNorm);
        }

        private boolean eat(String token) {
            if (source.startsWith(token, at)) {
                at += token.length();
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!eat(token)) {
                fail();
            }
        }

        private double fail() {
            throw new EsError(400, "script_exception", "compile error at " + at + " in [" + source + "]");
        }
    }
}
