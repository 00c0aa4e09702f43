/*
 * Adapts Avro schemas to the registry client interface by forwarding every call to a
 * SchemaRegistryClient built from SerDeConfig settings. The delegate is created in configure,
 * reached either from the SerDeConfig constructor or from Kafka's Configurable hook with a raw
 * map. The no-argument constructor leaves the delegate null, so configure must run before any
 * other call. Calls that carry a schema send the Avro schema's JSON text wrapped in a
 * SchemaRequest. All other calls pass their arguments and results through unchanged.
 */
package com.syratec.dataservices.schema.registry.client.avro;

import com.syratec.dataservices.schema.registry.serdes.SerDeConfig;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.client.SchemaRegistryClient;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.kafka.common.Configurable;

public class Five9SchemaRegistryAvroClientImpl implements Five9SchemaRegistryAvroClient, Configurable {
    /**
     * Built once per configure call; a second configure replaces it with a freshly built client.
     */
    private SchemaRegistryClient schemaRegistryClient;

    /**
     * Needed by SerDeConfig.getImplClass, which creates the instance through its public
     * no-argument constructor; the object is unusable until configure supplies settings.
     */
    public Five9SchemaRegistryAvroClientImpl() {}

    public Five9SchemaRegistryAvroClientImpl(SerDeConfig config) {
        configure(config);
    }

    @Override
    public void configure(Map<String, ?> map) {
        // Parsing the map into a SerDeConfig applies defaults and throws ConfigException if
        // schema.registry.url is absent, since that key has no default.
        configure(new SerDeConfig(map));
    }

    private void configure(SerDeConfig config) {
        String schemaRegistryUrl = config.getSchemaRegistryUrl();

        // All durations are milliseconds. With defaults, the connect timeout is 15000 ms, both
        // cache expiries are 3600000 ms (one hour) and token retrieval waits 1000 ms. Tolerance of
        // registry absence defaults to true.
        schemaRegistryClient =
                SchemaRegistryClient.newBuilder(schemaRegistryUrl)
                        .accessTokenRetrievalTimeoutMs(config.getCatTokenRetrievalTimeout())
                        .httpConnectTimeout(config.getFive9SchemaRegistryClientTimeout(), TimeUnit.MILLISECONDS)
                        .cacheExpireAfterAccessMs(config.getFive9SchemaRegistryClientCacheExpiryAfterRead())
                        .cacheExpireAfterWriteMs(config.getFive9SchemaRegistryClientCacheExpiryAfterWrite())
                        .tolerateRegistryAbsence(config.isAbsenceToleranceEnabled())
                        .oAuth(config.getAuthServiceUrl(), config.getAuthClientId(), config.getAuthClientSecret())
                        .build();
    }

    @Override
    public boolean isCompatible(String subject, String versionId, Schema schema) {
        return schemaRegistryClient.isCompatible(subject, versionId, new SchemaRequest(schema.toString()));
    }

    @Override
    public CompatibilityLevel getGlobalCompatibilityLevel() {
        return schemaRegistryClient.getGlobalCompatibilityLevel();
    }

    @Override
    public CompatibilityLevel setSubjectCompatibilityLevel(String subject, CompatibilityLevel compatibility) {
        return schemaRegistryClient.setSubjectCompatibilityLevel(subject, compatibility);
    }

    @Override
    public CompatibilityLevel getSubjectCompatibilityLevel(String subject) {
        return schemaRegistryClient.getSubjectCompatibilityLevel(subject);
    }

    @Override
    public String getSchemaById(String id) {
        return schemaRegistryClient.getSchemaById(id);
    }

    @Override
    public Collection<String> getSubjects() {
        return schemaRegistryClient.getSubjects();
    }

    @Override
    public Collection<Integer> getSubjectVersions(String subject) {
        return schemaRegistryClient.getSubjectVersions(subject);
    }

    @Override
    public SchemaResponse getSchemaInfoBySubjectAndVersion(String subject, String version) {
        return schemaRegistryClient.getSchemaInfoBySubjectAndVersion(subject, version);
    }

    @Override
    public String getSchemaBySubjectAndVersion(String subject, String version) {
        return schemaRegistryClient.getSchemaBySubjectAndVersion(subject, version);
    }

    @Override
    public String registerNewSchemaForSubject(String subject, Schema schema) {
        return schemaRegistryClient.registerNewSchemaForSubject(subject, new SchemaRequest(schema.toString()));
    }

    @Override
    public int deleteSubject(String subject) {
        return schemaRegistryClient.deleteSubject(subject);
    }

    @Override
    public int deleteSchemaBySubjectAndVersion(String subject, String version) {
        return schemaRegistryClient.deleteSchemaBySubjectAndVersion(subject, version);
    }
}
