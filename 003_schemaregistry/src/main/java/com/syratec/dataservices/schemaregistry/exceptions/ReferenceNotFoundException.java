package com.syratec.dataservices.schemaregistry.exceptions;

import static com.syratec.dataservices.schemaregistry.exceptions.ExceptionMessage.SCHEMA_NOT_REGISTERED;

import com.syratec.dataservices.schemaregistry.api.ClientErrorCodes;
import com.syratec.dataservices.tools.http.exceptions.DetailedException;
import com.syratec.dataservices.tools.http.exceptions.client.NotFoundException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;

import java.util.Collections;
import java.util.List;

import lombok.Generated;

@Generated
public class ReferenceNotFoundException extends NotFoundException implements DetailedException {
    
    public ReferenceNotFoundException(String subject, String schema) {
        super(String.format(SCHEMA_NOT_REGISTERED, subject, schema));
    }
    
    @Override
    public List<HttpErrorDetail> getDetails() {
        return Collections.singletonList(new HttpErrorDetail(ClientErrorCodes.INVALID_VERSION, getMessage()));
    }
}
