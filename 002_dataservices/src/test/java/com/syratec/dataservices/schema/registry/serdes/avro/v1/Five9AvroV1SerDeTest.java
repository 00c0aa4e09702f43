/*
 * Round-trips Avro records through the V1 serializer and the generic and specific deserializers.
 * The registry is either a mock client chosen by a setting or a live registry server on a free
 * port. Tests also pin the wire header (two magic bytes, then the schema hash), the fallback from
 * an unknown schema id to the subject's latest schema, the refusal of an incompatible second
 * version, and the hiding of the client secret in logged settings. The schema helper varies only
 * the record name and an optional doc attribute.
 */
package com.syratec.dataservices.schema.registry.serdes.avro.v1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.dataservices.schema.registry.client.avro.Five9SchemaRegistryAvroMockClientImpl;
import com.syratec.dataservices.schema.registry.serdes.SerDeConfig;
import com.syratec.dataservices.schemaregistry.client.SchemaRegistryClient;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.server.RegistryServer;
import com.syratec.dataservices.schemaregistry.utils.HashUtils;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.errors.SerializationException;
import org.junit.jupiter.api.Test;

class Five9AvroV1SerDeTest {

    private static final String TOPIC = "orders";

    /**
     * Names the mock client class in the client implementation setting, so these tests need no
     * running registry.
     */
    private static Map<String, Object> mockConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put(SerDeConfig.SCHEMA_REGISTRY_URL_CONFIG, "http://localhost:1");
        config.put(SerDeConfig.FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_CONFIG, Five9SchemaRegistryAvroMockClientImpl.class.getName());
        return config;
    }

    /**
     * Fills the id and item fields that every schema here shares; id 7 gives item-7.
     */
    private static GenericRecord order(Schema schema, long id) {
        GenericRecord record = new GenericData.Record(schema);
        record.put("id", id);
        record.put("item", "item-" + id);
        return record;
    }

    private static Five9AvroV1Serializer<GenericRecord> serializer(Map<String, Object> config) {
        Five9AvroV1Serializer<GenericRecord> serializer = new Five9AvroV1Serializer<>();
        // false configures the serializer for record values, not keys.
        serializer.configure(config, false);
        return serializer;
    }

    private static Five9AvroV1GenericDeserializer<GenericRecord> genericDeserializer(Map<String, Object> config) {
        Five9AvroV1GenericDeserializer<GenericRecord> deserializer = new Five9AvroV1GenericDeserializer<>();
        deserializer.configure(config, false);
        return deserializer;
    }

    /**
     * The same bytes must read back as an equal GenericRecord, and through the generated Order
     * class with field 0 equal to 7L and field 1 equal to item-7.
     */
    private static void assertRoundTrip(Map<String, Object> config) {
        GenericRecord record = order(Order.SCHEMA$, 7);
        byte[] bytes = serializer(config).serialize(TOPIC, record);

        assertEquals(record, genericDeserializer(config).deserialize(TOPIC, bytes));
        Five9AvroV1SpecificDeserializer<Order> specific = new Five9AvroV1SpecificDeserializer<>();
        specific.configure(config, false);
        Order read = specific.deserialize(TOPIC, bytes);
        assertEquals(7L, read.get(0));
        assertEquals("item-7", read.get(1).toString());
    }

    @Test
    void roundTripThroughMockClientSelectedBySetting() {
        assertRoundTrip(mockConfig());
    }

    @Test
    void clientSecretIsHiddenInTheLoggedSettings() {
        Map<String, Object> props = mockConfig();
        props.put(SerDeConfig.FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_SECRET, "s3cret");
        SerDeConfig config = new SerDeConfig(props);

        // The values() text of the settings hides the secret, while the getter still returns it.
        assertFalse(config.values().toString().contains("s3cret"));
        assertEquals("s3cret", config.getAuthClientSecret());
    }

    @Test
    void roundTripThroughLiveClientAgainstRegistry() throws Exception {
        // Port 0 lets the system pick a free port, which is then read from the server address.
        HttpServer server = RegistryServer.start(0);
        try {
            String url = "http://localhost:" + server.getAddress().getPort();
            Map<String, Object> config = new HashMap<>();
            config.put(SerDeConfig.SCHEMA_REGISTRY_URL_CONFIG, url);
            config.put(SerDeConfig.REGISTRY_TOLERANCE_ABSENCE_ENABLED, false);

            assertRoundTrip(config);
            // Registration reached the live server: its subjects include the schema's full name.
            assertTrue(SchemaRegistryClient.newBuilder(url).build().getSubjects().contains(Order.SCHEMA$.getFullName()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void headerCarriesMagicBytesAndSchemaHash() {
        Schema schema = schema("Header", "");
        byte[] bytes = serializer(mockConfig()).serialize(TOPIC, order(schema, 1));

        // Bytes 0 and 1 are 0 and 1, and the next HASH_SIZE bytes are the schema hash decoded from
        // hex; the record body follows them.
        assertArrayEquals(new byte[] {0, 1}, Arrays.copyOf(bytes, 2));
        assertArrayEquals(HashUtils.hexToBytes(HashUtils.getSchemaHash(schema.toString())),
                Arrays.copyOfRange(bytes, 2, 2 + HashUtils.HASH_SIZE));
        // The non-registering serializer writes identical bytes.
        assertArrayEquals(bytes, new Five9AvroV1NonRegisteringSerializer<GenericRecord>().serialize(TOPIC, order(schema, 1)));
        // A null record serializes to null.
        assertNull(serializer(mockConfig()).serialize(TOPIC, null));

        Five9AvroV1GenericDeserializer<GenericRecord> deserializer = genericDeserializer(mockConfig());
        // Reading rejects a second magic byte other than 1, a header with no body, and null input,
        // each with SerializationException.
        byte[] badMagic = bytes.clone();
        badMagic[1] = 2;
        assertThrows(SerializationException.class, () -> deserializer.deserialize(badMagic));
        assertThrows(SerializationException.class, () -> deserializer.deserialize(Arrays.copyOf(bytes, 2 + HashUtils.HASH_SIZE)));
        assertThrows(SerializationException.class, () -> deserializer.deserialize((byte[]) null));
    }

    @Test
    void unknownIdFallsBackToLatestSchemaOfSubject() {
        Schema registered = schema("Fallback", "");
        // Registers the Fallback schema, so its subject exists in the mock registry.
        serializer(mockConfig()).serialize(TOPIC, order(registered, 1));
        // same binary layout, other schema text: its hash is an id the registry does not know
        byte[] bytes = new Five9AvroV1NonRegisteringSerializer<GenericRecord>().serialize(TOPIC, order(schema("Fallback", "\"doc\":\"v0\","), 2));
        Five9AvroV1GenericDeserializer<GenericRecord> deserializer = genericDeserializer(mockConfig());

        // Without a subject, the unknown hash fails. With the registered subject, its latest
        // schema reads the bytes as the id 2 record. An unknown subject still fails.
        assertThrows(SerializationException.class, () -> deserializer.deserialize(bytes));
        assertEquals(order(registered, 2), deserializer.deserialize(bytes, registered.getFullName()));
        assertThrows(SerializationException.class, () -> deserializer.deserialize(bytes, "com.example.Unknown"));
    }

    @Test
    void incompatibleSecondVersionIsRefused() {
        Five9AvroV1Serializer<GenericRecord> serializer = serializer(mockConfig());
        // The first version has only the id and item fields.
        serializer.serialize(TOPIC, order(schema("Versioned", ""), 1));
        // Same name and namespace plus a double price field with no default. The registry refuses
        // it, and the serializer throws SerializationException with IncompatibleSchemaException as
        // the cause.
        Schema added = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Versioned\",\"namespace\":\"com.example\","
                + "\"fields\":[{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"item\",\"type\":\"string\"},"
                + "{\"name\":\"price\",\"type\":\"double\"}]}");
        GenericRecord record = order(added, 2);
        record.put("price", 1.5);

        SerializationException e = assertThrows(SerializationException.class, () -> serializer.serialize(TOPIC, record));
        assertInstanceOf(IncompatibleSchemaException.class, e.getCause());
    }

    /**
     * doc is spliced in before the fields, so it must be empty or a full attribute ending in a
     * comma. Changing it changes the schema text and therefore its hash, but not the binary
     * layout.
     */
    private static Schema schema(String name, String doc) {
        return new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"" + name + "\",\"namespace\":\"com.example\"," + doc
                + "\"fields\":[{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"item\",\"type\":\"string\"}]}");
    }
}
