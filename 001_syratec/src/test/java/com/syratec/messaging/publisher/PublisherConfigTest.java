/*
 * Checks how PublisherConfig reads a flat Properties set. Only keys under the given outer prefix
 * followed by PREFIX are read, and their values are trimmed. Provider keys move to the provider
 * config without their kafka. part. An unknown provider name falls back to the logger, while an
 * unknown format is rejected.
 */
package com.syratec.messaging.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class PublisherConfigTest {

    @Test
    void prefixesAreFilteredAndStripped() {
        Properties props = new Properties();
        props.setProperty("app." + PublisherConfig.PREFIX + "provider", " Kafka ");
        props.setProperty("app." + PublisherConfig.PREFIX + "topic.name", " orders ");
        props.setProperty("app." + PublisherConfig.PREFIX + "kafka.bootstrap.servers", "localhost:9092");
        props.setProperty("other." + PublisherConfig.PREFIX + "topic.name", "ignored");

        // Only keys starting with app. followed by PREFIX count; the other. entry is ignored.
        PublisherConfig cfg = new PublisherConfig(props, "app.");

        // Provider names are matched after trimming and regardless of case, so " Kafka " selects
        // KAFKA.
        assertEquals(PublisherConfig.PROVIDER.KAFKA, cfg.getProvider());
        assertEquals("orders", cfg.getPublisherConfig().getProperty("topic.name"));
        assertEquals("localhost:9092", cfg.getProviderConfig().getProperty("bootstrap.servers"));
        // The topic name stays in the publisher config and is not copied to the provider config.
        assertNull(cfg.getProviderConfig().getProperty("topic.name"));
        // Without the app. prefix, or with a blank one, none of these keys match, so both configs
        // are empty.
        assertEquals(0, new PublisherConfig(props).getPublisherConfig().size());
        assertEquals(0, new PublisherConfig(props, " ").getPublisherConfig().size());
    }

    @Test
    void providerAndFormatDefaultsAndJsonSerializers() {
        Properties props = new Properties();
        props.setProperty(PublisherConfig.PREFIX + "provider", "carrier-pigeon");
        // An unrecognized provider falls back to LOGGER, and the format defaults to PROVIDER.
        assertEquals(PublisherConfig.PROVIDER.LOGGER, new PublisherConfig(props).getProvider());
        assertEquals(PublisherConfig.VALUE_FORMAT.PROVIDER, new PublisherConfig(props).getFormat());

        props.setProperty(PublisherConfig.PREFIX + "provider", "kafka");
        props.setProperty(PublisherConfig.PREFIX + "format", "json");
        props.setProperty(PublisherConfig.PREFIX + "kafka.value.serializer", "com.example.AvroSerializer");
        // The json format sets both serializers to StringSerializer, replacing even the explicitly
        // set value serializer.
        Properties provider = new PublisherConfig(props).getProviderConfig();
        assertEquals("org.apache.kafka.common.serialization.StringSerializer", provider.getProperty("key.serializer"));
        assertEquals("org.apache.kafka.common.serialization.StringSerializer", provider.getProperty("value.serializer"));

        props.setProperty(PublisherConfig.PREFIX + "format", "xml");
        // Unlike an unknown provider, an unknown format throws.
        assertThrows(IllegalArgumentException.class, () -> new PublisherConfig(props));
    }
}
