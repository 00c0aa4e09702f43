package com.syratec.dataservices.schemaregistry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.SchemaNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.VersionNotFoundException;
import com.syratec.dataservices.schemaregistry.server.RegistryServer;
import com.syratec.dataservices.schemaregistry.utils.HashUtils;
import com.syratec.dataservices.tools.http.exceptions.HttpException;
import com.syratec.dataservices.tools.http.exceptions.client.NotFoundException;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SchemaRegistryClientTest {

    private static final String V1 = user("{\"name\":\"id\",\"type\":\"long\"}");
    private static final String V2 = user("{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"email\",\"type\":\"string\",\"default\":\"\"}");
    private static final String INCOMPATIBLE = user("{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"email\",\"type\":\"string\"}");

    private HttpServer server;
    private SchemaRegistryClient client;

    private static String user(String fields) {
        return "{\"type\":\"record\",\"name\":\"User\",\"namespace\":\"com.example\",\"fields\":[" + fields + "]}";
    }

    @BeforeEach
    void startRegistry() throws Exception {
        server = RegistryServer.start(0);
        client = SchemaRegistryClient.newBuilder(url()).tolerateRegistryAbsence(false).build();
    }

    @AfterEach
    void stopRegistry() {
        server.stop(0);
    }

    private String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Test
    void registersVersionsAndReadsThemBack() {
        String id = client.registerNewSchemaForSubject("com.example.User", new SchemaRequest(V1));

        assertEquals(HashUtils.getSchemaHash(V1), id);
        assertEquals(id, client.registerNewSchemaForSubject("com.example.User", new SchemaRequest(V1)));
        assertEquals(V1, client.getSchemaById(id));
        assertTrue(client.isCompatible("com.example.User", "latest", new SchemaRequest(V2)));
        client.registerNewSchemaForSubject("com.example.User", new SchemaRequest(V2));
        assertEquals(List.of("com.example.User"), List.copyOf(client.getSubjects()));
        assertEquals(List.of(1, 2), List.copyOf(client.getSubjectVersions("com.example.User")));
        SchemaResponse latest = client.getSchemaInfoBySubjectAndVersion("com.example.User", "latest");
        assertEquals(V2, latest.getSchema());
        assertEquals(2, latest.getVersion());
        assertEquals(V1, client.getSchemaBySubjectAndVersion("com.example.User", "1"));

        assertEquals(CompatibilityLevel.BACKWARD, client.getGlobalCompatibilityLevel());
        assertEquals(CompatibilityLevel.FORWARD, client.setGlobalCompatibilityLevel(CompatibilityLevel.FORWARD));
        assertEquals(CompatibilityLevel.FULL, client.setSubjectCompatibilityLevel("com.example.User", CompatibilityLevel.FULL));
        assertEquals(CompatibilityLevel.FULL, client.getSubjectCompatibilityLevel("com.example.User"));
        assertEquals(CompatibilityLevel.FORWARD, client.getGlobalCompatibilityLevel());

        assertEquals(1, client.deleteSchemaBySubjectAndVersion("com.example.User", "1"));
        assertEquals(2, client.deleteSubject("com.example.User"));
        assertTrue(client.getSubjects().isEmpty());
    }

    @Test
    void eventGroupsComeFromTheRegistry() {
        assertTrue(client.getEventGroups().containsAll(List.of("orders", "payments")));
        assertEquals("com.example.Order", client.getSubject("orders"));
        assertEquals("orders", client.getEventGroup("com.example.Order"));
        assertTrue(client.getEventGroupMetadata("orders").contains("\"partitions\":3"));
    }

    @Test
    void registryErrorsMapToTheirExceptions() {
        client.registerNewSchemaForSubject("com.example.User", new SchemaRequest(V1));

        assertThrows(IncompatibleSchemaException.class,
                () -> client.registerNewSchemaForSubject("com.example.User", new SchemaRequest(INCOMPATIBLE)));
        assertThrows(InvalidSchemaException.class,
                () -> client.registerNewSchemaForSubject("com.example.User", new SchemaRequest("{\"type\":\"record\"}")));
        assertFalse(client.isCompatible("com.example.User", "1", new SchemaRequest(INCOMPATIBLE)));
        assertThrows(SchemaNotFoundException.class, () -> client.getSchemaById(HashUtils.getSchemaHash("unknown")));
        assertThrows(SubjectNotFoundException.class, () -> client.getSubjectVersions("com.example.Nobody"));
        assertThrows(SubjectNotFoundException.class, () -> client.isCompatible("com.example.Nobody", "1", new SchemaRequest(V1)));
        assertThrows(VersionNotFoundException.class, () -> client.getSchemaInfoBySubjectAndVersion("com.example.User", "9"));
        assertThrows(VersionNotFoundException.class, () -> client.deleteSchemaBySubjectAndVersion("com.example.User", "x"));
        assertThrows(SubjectNotFoundException.class, () -> client.getSubject("unknown-group"));
        assertThrows(SubjectNotFoundException.class, () -> client.getEventGroup("com.example.User"));
        assertThrows(SchemaNotFoundException.class, () -> client.getEventGroupMetadata("unknown-group"));
    }

    @Test
    void cachedAnswersOutliveTheRegistryButLatestDoesNot() {
        String id = client.registerNewSchemaForSubject("com.example.User", new SchemaRequest(V1));
        client.getSchemaById(id);
        client.getSchemaInfoBySubjectAndVersion("com.example.User", "1");
        server.stop(0);

        assertEquals(V1, client.getSchemaById(id));
        assertEquals(V1, client.getSchemaInfoBySubjectAndVersion("com.example.User", "1").getSchema());
        assertThrows(HttpException.class, () -> client.getSchemaInfoBySubjectAndVersion("com.example.User", "latest"));
    }

    @Test
    void absentRegistryIsToleratedOnlyForRegistrationWhenEnabled() {
        server.stop(0);
        SchemaRegistryClient tolerant = SchemaRegistryClient.newBuilder(url()).build();

        assertEquals(HashUtils.getSchemaHash(V2), tolerant.registerNewSchemaForSubject("com.example.User", new SchemaRequest(V2)));
        assertThrows(NotFoundException.class, () -> tolerant.getSubjects());
        assertThrows(NotFoundException.class,
                () -> client.registerNewSchemaForSubject("com.example.User", new SchemaRequest(V2)));
    }
}
