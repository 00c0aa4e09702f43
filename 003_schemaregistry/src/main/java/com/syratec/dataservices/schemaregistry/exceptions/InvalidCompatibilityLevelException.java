package com.syratec.dataservices.schemaregistry.exceptions;

import static com.syratec.dataservices.schemaregistry.exceptions.ExceptionMessage.INVALID_COMPATIBILITY_LEVEL;

import com.syratec.dataservices.schemaregistry.api.ClientErrorCodes;
import com.syratec.dataservices.tools.http.exceptions.DetailedException;
import com.syratec.dataservices.tools.http.exceptions.client.UnprocessableEntityException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;

import java.util.Collections;
import java.util.List;

import lombok.Generated;

@Generated
public class InvalidCompatibilityLevelException extends UnprocessableEntityException implements DetailedException {
    
    public InvalidCompatibilityLevelException(String compatibilityLevel) {
        super(String.format(INVALID_COMPATIBILITY_LEVEL, compatibilityLevel));
    }
    
    @Override
    public List<HttpErrorDetail> getDetails() {
        return Collections.singletonList(new HttpErrorDetail(ClientErrorCodes.INVALID_COMPATIBILITY_LEVEL, getMessage()));
    }
}
