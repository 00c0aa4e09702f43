/*
 * Checks that the event serializer writes plain protobuf wire format: the bytes parse back with
 * StringValue.parseFrom to the original text.
 */
package com.syratec.dataservices.publisher.protobuf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.StringValue;

import org.junit.jupiter.api.Test;

class Five9EventSerializerTest {

    @Test
    void serializesProtobufWireFormat() throws Exception {
        byte[] bytes = new Five9EventSerializer<StringValue>().serialize("events", StringValue.of("order shipped"));

        assertEquals("order shipped", StringValue.parseFrom(bytes).getValue());
    }
}
