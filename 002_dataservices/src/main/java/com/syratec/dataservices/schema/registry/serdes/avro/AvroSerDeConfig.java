package com.syratec.dataservices.schema.registry.serdes.avro;

import com.syratec.dataservices.schema.registry.serdes.SerDeConfig;

import java.util.Map;

/**
 * Settings of the Avro serializers and deserializers: the registry client settings of
 * {@link SerDeConfig}.
 */
public class AvroSerDeConfig extends SerDeConfig {

    public AvroSerDeConfig(Map<?, ?> props) {
        super(props);
    }
}
