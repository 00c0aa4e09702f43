package com.syratec.dataservices.schema.registry.serdes.avro;

import com.syratec.dataservices.schema.registry.client.SchemaRegistryClientUtils;
import com.syratec.dataservices.schema.registry.client.avro.Five9SchemaRegistryAvroClient;
import com.syratec.dataservices.schema.registry.serdes.SerDeConfig;
import com.syratec.dataservices.schema.registry.subject.strategy.SubjectNamingStrategy;

import org.apache.avro.Schema;

/**
 * Base of the Avro serializers and deserializers: holds the schema registry client and the subject
 * naming strategy chosen by the configuration.
 */
public abstract class Five9AvroSerDe {
    private Five9SchemaRegistryAvroClient schemaRegistryClient;
    private SubjectNamingStrategy<Schema> subjectNamingStrategy;
    private boolean isKey;

    /**
     * Builds the registry client and the key or value subject naming strategy from the config.
     *
     * @param config the serde configuration
     * @param isKey  whether this serde is used on keys
     */
    @SuppressWarnings("unchecked")
    public void configure(AvroSerDeConfig config, Boolean isKey) {
        this.isKey = Boolean.TRUE.equals(isKey);
        this.schemaRegistryClient = SchemaRegistryClientUtils.getSchemaRegistryClient(config);
        this.subjectNamingStrategy = config.getImplClass(this.isKey ? SerDeConfig.KEY_SUBJECT_NAME_STRATEGY_CONFIG
                : SerDeConfig.VALUE_SUBJECT_NAME_STRATEGY_CONFIG, SubjectNamingStrategy.class);
        this.subjectNamingStrategy.configure(config.originals());
    }

    public Five9SchemaRegistryAvroClient getSchemaRegistryClient() {
        return schemaRegistryClient;
    }

    /**
     * The subject under which the schema is registered for the topic.
     */
    public String getSubjectName(String topic, Schema schema) {
        return subjectNamingStrategy.subjectName(topic, isKey, schema);
    }
}
