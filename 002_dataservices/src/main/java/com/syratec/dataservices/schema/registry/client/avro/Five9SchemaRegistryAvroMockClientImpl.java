/*
 * Stands in for the real registry client by forwarding each interface call to an in-memory
 * MockSchemaRegistryClient. It converts Avro schemas to their JSON text exactly as the real
 * adapter does. It is selected by setting schema.registry.client.impl to this class's name.
 * Because it needs no URL or credentials, its configure ignores the supplied map.
 */
package com.syratec.dataservices.schema.registry.client.avro;

import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.client.test.MockSchemaRegistryClient;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;

import java.util.Collection;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.kafka.common.Configurable;

public class Five9SchemaRegistryAvroMockClientImpl implements Five9SchemaRegistryAvroClient, Configurable {

    /**
     * Static, so every instance loaded by the same class loader shares one registry: a schema
     * registered through one instance is visible through all others for the life of the class.
     */
    private static final MockSchemaRegistryClient mockClient = new MockSchemaRegistryClient();

    /**
     * Left empty because no settings apply; the shared mock is ready from class initialisation, so
     * calls need no prior configure.
     */
    @Override
    public void configure(Map<String, ?> map) {

    }

    @Override
    public boolean isCompatible(String subject, String versionId, Schema schema) {
        return mockClient.isCompatible(subject, versionId, new SchemaRequest(schema.toString()));
    }

    @Override
    public CompatibilityLevel getGlobalCompatibilityLevel() {
        return mockClient.getGlobalCompatibilityLevel();
    }

    @Override
    public CompatibilityLevel setSubjectCompatibilityLevel(String subject, CompatibilityLevel compatibility) {
        return mockClient.setSubjectCompatibilityLevel(subject, compatibility);
    }

    @Override
    public CompatibilityLevel getSubjectCompatibilityLevel(String subject) {
        return mockClient.getSubjectCompatibilityLevel(subject);
    }

    @Override
    public String getSchemaById(String id) {
        return mockClient.getSchemaById(id);
    }

    @Override
    public Collection<String> getSubjects() {
        return mockClient.getSubjects();
    }

    @Override
    public Collection<Integer> getSubjectVersions(String subject) {
        return mockClient.getSubjectVersions(subject);
    }

    @Override
    public SchemaResponse getSchemaInfoBySubjectAndVersion(String subject, String version) {
        return mockClient.getSchemaInfoBySubjectAndVersion(subject, version);
    }

    @Override
    public String getSchemaBySubjectAndVersion(String subject, String version) {
        return mockClient.getSchemaBySubjectAndVersion(subject, version);
    }

    @Override
    public String registerNewSchemaForSubject(String subject, Schema schema) {
        return mockClient.registerNewSchemaForSubject(subject, new SchemaRequest(schema.toString()));
    }

    @Override
    public int deleteSubject(String subject) {
        return mockClient.deleteSubject(subject);
    }

    @Override
    public int deleteSchemaBySubjectAndVersion(String subject, String version) {
        return mockClient.deleteSchemaBySubjectAndVersion(subject, version);
    }
}
