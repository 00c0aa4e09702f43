package com.syratec.dataservices.schema.registry.serdes.avro;

import com.syratec.dataservices.schema.registry.subject.strategy.SubjectNamingStrategy;

import java.util.Map;

import org.apache.avro.Schema;

/**
 * Names the subject after the schema's full name (namespace.name), whatever the topic.
 */
public class RecordNameStrategy implements SubjectNamingStrategy<Schema> {

    @Override
    public void configure(Map<String, ?> configs) {
        // nothing to configure
    }

    @Override
    public String subjectName(String topic, boolean isKey, Schema schema) {
        return schema.getFullName();
    }
}
