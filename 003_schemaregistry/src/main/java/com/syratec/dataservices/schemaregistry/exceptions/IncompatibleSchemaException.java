package com.syratec.dataservices.schemaregistry.exceptions;

import static com.syratec.dataservices.schemaregistry.exceptions.ExceptionMessage.INCOMPATIBLE_SCHEMA;

import com.syratec.dataservices.schemaregistry.api.ClientErrorCodes;
import com.syratec.dataservices.tools.http.exceptions.DetailedException;
import com.syratec.dataservices.tools.http.exceptions.client.ConflictException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;

import java.util.Collections;
import java.util.List;

import lombok.Generated;

@Generated
public class IncompatibleSchemaException extends ConflictException implements DetailedException {
    
    public IncompatibleSchemaException() {
        super(INCOMPATIBLE_SCHEMA);
    }
    
    @Override
    public List<HttpErrorDetail> getDetails() {
        return Collections.singletonList(new HttpErrorDetail(ClientErrorCodes.INVALID_AVRO_SCHEMA, getMessage()));
    }
}
