package com.syratec.examples;

import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.client.SchemaRegistryClient;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;

/**
 * 004_client: the schema registry client against the registry stand-in (-Dregistry=url, default
 * http://localhost:8081), then registration with a registry that is down.
 */
public class RegistryClientExample {

    /**
     * Equals the full name of the schemas below: namespace com.example plus record name Order.
     */
    private static final String SUBJECT = "com.example.Order";
    private static final String ORDER_V1 = "{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"com.example\","
            + "\"fields\":[{\"name\":\"id\",\"type\":\"long\"}]}";
    /**
     * Adds a string field "note" with a default, so a reader using this schema can fill "note"
     * when it reads data written with ORDER_V1.
     */
    private static final String ORDER_V2 = "{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"com.example\","
            + "\"fields\":[{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"note\",\"type\":\"string\",\"default\":\"\"}]}";
    /**
     * Avro schema resolution has no promotion between long and string in either direction, so a
     * check against the Order versions that applies those rules fails for this schema.
     */
    private static final String ORDER_STRING_ID = "{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"com.example\","
            + "\"fields\":[{\"name\":\"id\",\"type\":\"string\"}]}";

    public static void main(String[] args) {
        // With tolerance off, a registry that cannot be reached makes registration throw instead
        // of returning the schema hash.
        SchemaRegistryClient client = SchemaRegistryClient.newBuilder(System.getProperty("registry", "http://localhost:8081"))
                .tolerateRegistryAbsence(false)
                .build();

        // Ids come back as strings; registering the same schema text again gives the same id.
        String id1 = client.registerNewSchemaForSubject(SUBJECT, new SchemaRequest(ORDER_V1));
        String id2 = client.registerNewSchemaForSubject(SUBJECT, new SchemaRequest(ORDER_V2));
        System.out.println("registered ids " + id1 + " and " + id2);
        System.out.println("subjects " + client.getSubjects() + ", versions " + client.getSubjectVersions(SUBJECT));
        System.out.println("by id " + id1 + ": " + client.getSchemaById(id1));
        SchemaResponse first = client.getSchemaInfoBySubjectAndVersion(SUBJECT, "1");
        System.out.println("version 1: id " + first.getId() + ", schema " + first.getSchema());
        System.out.println("latest: " + client.getSchemaBySubjectAndVersion(SUBJECT, "latest"));
        System.out.println("string id compatible with latest: "
                + client.isCompatible(SUBJECT, "latest", new SchemaRequest(ORDER_STRING_ID)));

        CompatibilityLevel globalLevel = client.getGlobalCompatibilityLevel();
        System.out.println("global level " + globalLevel + " -> "
                + client.setGlobalCompatibilityLevel(CompatibilityLevel.FULL));
        client.setGlobalCompatibilityLevel(globalLevel);
        // Java evaluates the concatenation left to right, so the get runs before the set and the
        // line prints the old level, then the new one.
        System.out.println("subject level " + client.getSubjectCompatibilityLevel(SUBJECT) + " -> "
                + client.setSubjectCompatibilityLevel(SUBJECT, CompatibilityLevel.NONE));

        // Both lookups throw when the registry knows no group "orders" or no group bound to
        // com.example.Order.
        System.out.println("event groups " + client.getEventGroups());
        System.out.println("event group of " + SUBJECT + ": " + client.getEventGroup(SUBJECT));
        System.out.println("subject of orders: " + client.getSubject("orders")
                + ", metadata " + client.getEventGroupMetadata("orders"));

        // The delete runs before getSubjectVersions in the concatenation, so only version 2 is
        // listed. deleteSubject then returns 2, the subject's last version.
        System.out.println("deleted version " + client.deleteSchemaBySubjectAndVersion(SUBJECT, "1")
                + ", versions now " + client.getSubjectVersions(SUBJECT));
        System.out.println("deleted subject up to version " + client.deleteSubject(SUBJECT));
        try {
            client.getSubjectVersions(SUBJECT);
        } catch (SubjectNotFoundException e) {
            System.out.println("unknown subject -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // The tolerant client returns the schema's hash from registration when it cannot reach the
        // registry.
        SchemaRegistryClient absent = SchemaRegistryClient.newBuilder("http://localhost:1")
                .tolerateRegistryAbsence(true)
                .build();
        System.out.println("registry down, registered with id " + absent.registerNewSchemaForSubject(SUBJECT, new SchemaRequest(ORDER_V1))
                + " (the schema hash)");
    }
}
