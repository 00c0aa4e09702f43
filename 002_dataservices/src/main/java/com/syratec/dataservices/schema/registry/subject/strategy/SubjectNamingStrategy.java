/*
 * Pluggable, configurable rule turning a topic, key-or-value flag and schema into a subject name.
 */
package com.syratec.dataservices.schema.registry.subject.strategy;

import org.apache.kafka.common.Configurable;

public interface SubjectNamingStrategy<T> extends Configurable {

    public String subjectName(String topic, boolean isKey, T schema);
}
