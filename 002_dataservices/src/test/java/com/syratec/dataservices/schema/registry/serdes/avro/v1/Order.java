package com.syratec.dataservices.schema.registry.serdes.avro.v1;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

/**
 * Record class for the specific deserializer, written as Avro's code generator would; Avro finds
 * it by the schema's full name.
 */
public class Order extends SpecificRecordBase {

    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Order\","
            + "\"namespace\":\"com.syratec.dataservices.schema.registry.serdes.avro.v1\","
            + "\"fields\":[{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"item\",\"type\":\"string\"}]}");

    private long id;
    private CharSequence item;

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        return field == 0 ? id : item;
    }

    @Override
    public void put(int field, Object value) {
        if (field == 0) {
            id = (Long) value;
        } else {
            item = (CharSequence) value;
        }
    }
}
