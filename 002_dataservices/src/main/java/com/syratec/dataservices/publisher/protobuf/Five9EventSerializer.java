/*
 * Turns a protobuf message into Kafka record bytes by returning its standard binary encoding. The
 * topic name is ignored, and configure and close keep no state.
 */
package com.syratec.dataservices.publisher.protobuf;

import com.google.protobuf.MessageLite;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

public class Five9EventSerializer<T extends MessageLite> implements Serializer<T> {

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {

  }

  @Override
  public byte[] serialize(String topicName, T event) {
    return event.toByteArray();
  }

  @Override
  public void close() {

  }
}
