/*
 * Builds one generic Avro record from Customer's schema and round-trips it through the Avro V1
 * serializer and the generic and specific deserializers twice. The first pass uses config that
 * points at the registry URL from the system property "registry". The second uses the same config
 * with the client implementation switched to the mock client. Each pass prints the byte count, the
 * subject name and what each deserializer reads back. The non-registering serializer then runs
 * with an empty config, and the protobuf event serializer's output is parsed back as a plain
 * StringValue.
 */
package com.syratec.examples;

import com.google.protobuf.StringValue;
import com.syratec.dataservices.publisher.protobuf.Five9EventSerializer;
import com.syratec.dataservices.schema.registry.client.avro.Five9SchemaRegistryAvroMockClientImpl;
import com.syratec.dataservices.schema.registry.serdes.SerDeConfig;
import com.syratec.dataservices.schema.registry.serdes.avro.v1.Five9AvroV1GenericDeserializer;
import com.syratec.dataservices.schema.registry.serdes.avro.v1.Five9AvroV1NonRegisteringSerializer;
import com.syratec.dataservices.schema.registry.serdes.avro.v1.Five9AvroV1Serializer;
import com.syratec.dataservices.schema.registry.serdes.avro.v1.Five9AvroV1SpecificDeserializer;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * 002_dataservices: Avro V1 serializers and deserializers with the live registry client (the
 * registry stand-in, -Dregistry=url, default http://localhost:8081) and with the mock client, and
 * the protobuf event serializer.
 */
public class SerdesExample {

    public static void main(String[] args) {
        Schema schema = Customer.SCHEMA$;
        // put by name throws for a field the schema does not define, so "name" and "age" must
        // exist in Customer's schema.
        GenericRecord customer = new GenericData.Record(schema);
        customer.put("name", "Ada");
        customer.put("age", 36);

        Map<String, Object> live = new HashMap<>();
        live.put(SerDeConfig.SCHEMA_REGISTRY_URL_CONFIG, System.getProperty("registry", "http://localhost:8081"));
        live.put(SerDeConfig.REGISTRY_TOLERANCE_ABSENCE_ENABLED, false);
        roundTrip("live client", live, customer);

        // The copy keeps the URL and tolerance setting and only adds the client implementation
        // key; the live map itself stays unchanged.
        Map<String, Object> mock = new HashMap<>(live);
        mock.put(SerDeConfig.FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_CONFIG, Five9SchemaRegistryAvroMockClientImpl.class.getName());
        roundTrip("mock client", mock, customer);

        Five9AvroV1NonRegisteringSerializer<GenericRecord> nonRegistering = new Five9AvroV1NonRegisteringSerializer<>();
        // The empty config sets no registry URL and no client implementation.
        nonRegistering.configure(Map.of(), false);
        System.out.println("non-registering serializer: " + nonRegistering.serialize("customers", customer).length + " bytes");

        Five9EventSerializer<StringValue> events = new Five9EventSerializer<>();
        byte[] event = events.serialize("events", StringValue.of("order shipped"));
        System.out.println("protobuf event: " + event.length + " bytes, read back: " + parse(event));
    }

    /**
     * Each call builds a fresh serializer and two deserializers from the same config. Each
     * deserializer must resolve the schema for bytes that this serializer wrote.
     */
    private static void roundTrip(String name, Map<String, Object> config, GenericRecord record) {
        Five9AvroV1Serializer<GenericRecord> serializer = new Five9AvroV1Serializer<>();
        serializer.configure(config, false);
        byte[] bytes = serializer.serialize("customers", record);
        System.out.println(name + ": serialized " + bytes.length + " bytes under subject "
                + serializer.getSubjectName("customers", record.getSchema()));

        Five9AvroV1GenericDeserializer<GenericRecord> generic = new Five9AvroV1GenericDeserializer<>();
        generic.configure(config, false);
        System.out.println(name + ": generic read back " + generic.deserialize("customers", bytes));

        Five9AvroV1SpecificDeserializer<Customer> specific = new Five9AvroV1SpecificDeserializer<>();
        specific.configure(config, false);
        // The generic result is checked against Customer at this assignment, so a record of
        // another class throws ClassCastException here.
        Customer read = specific.deserialize("customers", bytes);
        System.out.println(name + ": specific read back " + read.getClass().getSimpleName() + " " + read);
    }

    /**
     * Treats the event bytes as a bare StringValue message and wraps the checked parse exception
     * so the call can sit inside the println expression.
     */
    private static String parse(byte[] event) {
        try {
            return StringValue.parseFrom(event).getValue();
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }
}
