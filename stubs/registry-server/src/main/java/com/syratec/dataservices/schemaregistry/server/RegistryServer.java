/*
 * Stand-in for the schema registry server, which is not part of this project: a small JDK HTTP
 * server on localhost that answers the paths of the 003 *ControllerApi interfaces and keeps its
 * schemas in the project's own MockSchemaRegistryClient. Event groups are read from
 * event-groups.json at start.
 */
package com.syratec.dataservices.schemaregistry.server;

import static com.syratec.dataservices.schemaregistry.api.CompatibilityControllerApi.PUT_CHECK_COMPATIBILITY_PATH;
import static com.syratec.dataservices.schemaregistry.api.ConfigControllerApi.GLOBAL_CONFIG_PATH;
import static com.syratec.dataservices.schemaregistry.api.ConfigControllerApi.SUBJECT_CONFIG_PATH;
import static com.syratec.dataservices.schemaregistry.api.EventGroupControllerApi.GET_EVENT_GROUPS_PATH;
import static com.syratec.dataservices.schemaregistry.api.EventGroupControllerApi.GET_EVENT_GROUP_SUBJECT_PATH;
import static com.syratec.dataservices.schemaregistry.api.MetadataControllerApi.GET_EVENT_GROUP_METADATA_PATH;
import static com.syratec.dataservices.schemaregistry.api.SchemaControllerApi.GET_SCHEMA_BY_ID_PATH;
import static com.syratec.dataservices.schemaregistry.api.SubjectControllerApi.DELETE_SUBJECT_PATH;
import static com.syratec.dataservices.schemaregistry.api.SubjectControllerApi.DELETE_SUBJECT_VERSION_PATH;
import static com.syratec.dataservices.schemaregistry.api.SubjectControllerApi.GET_SUBJECTS_PATH;
import static com.syratec.dataservices.schemaregistry.api.SubjectControllerApi.GET_SUBJECT_EVENT_GROUP_PATH;
import static com.syratec.dataservices.schemaregistry.api.SubjectControllerApi.GET_SUBJECT_VERSIONS_PATH;
import static com.syratec.dataservices.schemaregistry.api.SubjectControllerApi.GET_SUBJECT_VERSION_PATH;
import static com.syratec.dataservices.schemaregistry.api.SubjectControllerApi.GET_SUBJECT_VERSION_SCHEMA_PATH;
import static com.syratec.dataservices.schemaregistry.api.SubjectControllerApi.POST_NEW_SCHEMA_PATH;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityCheckResponse;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityConfig;
import com.syratec.dataservices.schemaregistry.api.model.EventGroupResponse;
import com.syratec.dataservices.schemaregistry.api.model.MetadataShortResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRegisterResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaShortResponse;
import com.syratec.dataservices.schemaregistry.api.model.SubjectResponse;
import com.syratec.dataservices.schemaregistry.client.test.MockSchemaRegistryClient;
import com.syratec.dataservices.schemaregistry.exceptions.EventGroupNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;
import com.syratec.dataservices.tools.http.exceptions.DetailedException;
import com.syratec.dataservices.tools.http.exceptions.HttpException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpError;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RegistryServer {

    private static final Pattern PATH_VARIABLE = Pattern.compile("\\{[^}]+}");

    private final ObjectMapper mapper = new ObjectMapper();
    private final MockSchemaRegistryClient registry = new MockSchemaRegistryClient();
    private final Map<String, EventGroup> eventGroups;
    private final List<Route> routes = new ArrayList<>();

    /**
     * An event group of the data file: the subject bound to it and its subscription metadata.
     */
    public static class EventGroup {
        public String subject;
        public String metadata;
    }

    private interface Handler {
        Object handle(String[] params, byte[] body) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = toPattern(path);
            this.handler = handler;
        }
    }

    public RegistryServer() throws IOException {
        try (InputStream in = RegistryServer.class.getResourceAsStream("/event-groups.json")) {
            eventGroups = mapper.readValue(in, new TypeReference<Map<String, EventGroup>>() { });
        }
        route("PUT", PUT_CHECK_COMPATIBILITY_PATH, (p, body) -> new CompatibilityCheckResponse(
                registry.isCompatible(p[0], p[1], mapper.readValue(body, SchemaRequest.class))));
        route("PUT", GLOBAL_CONFIG_PATH, (p, body) -> new CompatibilityConfig(registry.setGlobalCompatibilityLevel(
                mapper.readValue(body, CompatibilityConfig.class).getCompatibilityLevel())));
        route("GET", GLOBAL_CONFIG_PATH, (p, body) -> new CompatibilityConfig(registry.getGlobalCompatibilityLevel()));
        route("PUT", SUBJECT_CONFIG_PATH, (p, body) -> new CompatibilityConfig(registry.setSubjectCompatibilityLevel(
                p[0], mapper.readValue(body, CompatibilityConfig.class).getCompatibilityLevel())));
        route("GET", SUBJECT_CONFIG_PATH, (p, body) -> new CompatibilityConfig(registry.getSubjectCompatibilityLevel(p[0])));
        route("GET", GET_EVENT_GROUPS_PATH, (p, body) -> eventGroups.keySet());
        route("GET", GET_EVENT_GROUP_SUBJECT_PATH, (p, body) -> new SubjectResponse(eventGroup(p[0]).subject));
        route("GET", GET_EVENT_GROUP_METADATA_PATH, (p, body) -> new MetadataShortResponse(eventGroup(p[0]).metadata));
        route("GET", GET_SCHEMA_BY_ID_PATH, (p, body) -> new SchemaShortResponse(registry.getSchemaById(p[0])));
        route("GET", GET_SUBJECTS_PATH, (p, body) -> registry.getSubjects());
        route("GET", GET_SUBJECT_EVENT_GROUP_PATH, (p, body) -> new EventGroupResponse(eventGroups.entrySet().stream()
                .filter(group -> p[0].equals(group.getValue().subject)).map(Map.Entry::getKey).findFirst()
                .orElseThrow(() -> new SubjectNotFoundException(p[0]))));
        route("GET", GET_SUBJECT_VERSIONS_PATH, (p, body) -> registry.getSubjectVersions(p[0]));
        route("GET", GET_SUBJECT_VERSION_PATH, (p, body) -> registry.getSchemaInfoBySubjectAndVersion(p[0], p[1]));
        route("GET", GET_SUBJECT_VERSION_SCHEMA_PATH, (p, body) -> registry.getSchemaBySubjectAndVersion(p[0], p[1]));
        route("POST", POST_NEW_SCHEMA_PATH, (p, body) -> new SchemaRegisterResponse(
                registry.registerNewSchemaForSubject(p[0], mapper.readValue(body, SchemaRequest.class))));
        route("DELETE", DELETE_SUBJECT_PATH, (p, body) -> registry.deleteSubject(p[0]));
        route("DELETE", DELETE_SUBJECT_VERSION_PATH, (p, body) -> registry.deleteSchemaBySubjectAndVersion(p[0], p[1]));
    }

    /**
     * Starts the server on localhost; port 0 takes a free port.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new RegistryServer()::handle);
        server.start();
        log.info("Schema registry stand-in listening on http://localhost:{}/", server.getAddress().getPort());
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private EventGroup eventGroup(String name) {
        EventGroup group = eventGroups.get(name);
        if (group == null) {
            throw new EventGroupNotFoundException(name);
        }
        return group;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(1);
        int status = 200;
        Object result;
        try {
            result = new HttpError(404, List.of());
            status = 404;
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    String[] params = new String[matcher.groupCount()];
                    for (int i = 0; i < params.length; i++) {
                        params[i] = URLDecoder.decode(matcher.group(i + 1), StandardCharsets.UTF_8);
                    }
                    result = route.handler.handle(params, exchange.getRequestBody().readAllBytes());
                    status = 200;
                    break;
                }
            }
        } catch (HttpException e) {
            status = e.getCode();
            result = new HttpError(status, e instanceof DetailedException ? ((DetailedException) e).getDetails() : List.of());
        } catch (RuntimeException | IOException e) {
            log.error("Request {} {} failed", exchange.getRequestMethod(), path, e);
            status = 500;
            result = new HttpError(status, List.of());
        }
        boolean text = result instanceof String;
        byte[] bytes = text ? ((String) result).getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(result);
        exchange.getResponseHeaders().set("Content-Type", text ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Pattern toPattern(String path) {
        StringBuilder regex = new StringBuilder();
        Matcher variable = PATH_VARIABLE.matcher(path);
        int last = 0;
        while (variable.find()) {
            regex.append(Pattern.quote(path.substring(last, variable.start()))).append("([^/:]+)");
            last = variable.end();
        }
        return Pattern.compile(regex.append(Pattern.quote(path.substring(last))).toString());
    }
}
