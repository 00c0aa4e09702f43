package com.syratec.dataservices.schemaregistry.exceptions;

import static com.syratec.dataservices.schemaregistry.exceptions.ExceptionMessage.SCHEMA_NOT_FOUND;

import com.syratec.dataservices.schemaregistry.api.ClientErrorCodes;
import com.syratec.dataservices.tools.http.exceptions.DetailedException;
import com.syratec.dataservices.tools.http.exceptions.client.NotFoundException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;

import java.util.Collections;
import java.util.List;

import lombok.Generated;

@Generated
public class SchemaNotFoundException extends NotFoundException implements DetailedException {
    
    public SchemaNotFoundException(Number schemaId) {
        super(String.format(SCHEMA_NOT_FOUND, schemaId));
    }
    
    public SchemaNotFoundException(String schema) {
        super(String.format(SCHEMA_NOT_FOUND, schema));
    }
    
    @Override
    public List<HttpErrorDetail> getDetails() {
        return Collections.singletonList(new HttpErrorDetail(ClientErrorCodes.SCHEMA_NOT_FOUND, getMessage()));
    }
}
