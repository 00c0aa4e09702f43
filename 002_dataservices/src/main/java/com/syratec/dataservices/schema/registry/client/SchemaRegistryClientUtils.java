/*
 * Builds the schema registry client named by the config's client-implementation key through
 * reflection. If the new object is Kafka Configurable, it is then handed the config's original
 * properties so it can build its own settings from them.
 */
package com.syratec.dataservices.schema.registry.client;

import com.syratec.dataservices.schema.registry.client.avro.Five9SchemaRegistryAvroClient;
import com.syratec.dataservices.schema.registry.serdes.SerDeConfig;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.Configurable;

@Slf4j
public final class SchemaRegistryClientUtils {
    private SchemaRegistryClientUtils() {
    }

    public static Five9SchemaRegistryAvroClient getSchemaRegistryClient(SerDeConfig config) {
        Five9SchemaRegistryAvroClient schemaRegistryClient = config.getImplClass(SerDeConfig.FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_CONFIG, Five9SchemaRegistryAvroClient.class);
        // originals() passes the raw user map rather than parsed values, so the client parses and
        // validates the map itself.
        if (schemaRegistryClient instanceof Configurable) {
            ((Configurable) schemaRegistryClient).configure(config.originals());
        }
        return schemaRegistryClient;
    }
}
