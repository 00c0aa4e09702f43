package com.syratec.examples;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

/**
 * The caller's own Avro record class, written by hand as a code generator would, for the specific
 * deserializer: Avro finds it by the schema's full name.
 */
public class Customer extends SpecificRecordBase {

    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Customer\","
            + "\"namespace\":\"com.syratec.examples\",\"fields\":[{\"name\":\"name\",\"type\":\"string\"},"
            + "{\"name\":\"age\",\"type\":\"int\"}]}");

    private CharSequence name;
    private int age;

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        return field == 0 ? name : age;
    }

    @Override
    public void put(int field, Object value) {
        if (field == 0) {
            name = (CharSequence) value;
        } else {
            age = (Integer) value;
        }
    }
}
