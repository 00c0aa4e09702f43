package com.syratec.dataservices.schemaregistry.exceptions;

import static com.syratec.dataservices.schemaregistry.exceptions.ExceptionMessage.NO_VALIDATOR_FOR_SCHEMA_TYPE;

import com.syratec.dataservices.schemaregistry.api.ClientErrorCodes;
import com.syratec.dataservices.tools.http.exceptions.DetailedException;
import com.syratec.dataservices.tools.http.exceptions.client.UnprocessableEntityException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;

import java.util.Collections;
import java.util.List;

import lombok.Generated;

@Generated
public class NoValidatorFound extends UnprocessableEntityException implements DetailedException {
    
    public NoValidatorFound(String type) {
        super(String.format(NO_VALIDATOR_FOR_SCHEMA_TYPE, type));
    }
    
    @Override
    public List<HttpErrorDetail> getDetails() {
        return Collections.singletonList(new HttpErrorDetail(ClientErrorCodes.INVALID_AVRO_SCHEMA, getMessage()));
    }
}
