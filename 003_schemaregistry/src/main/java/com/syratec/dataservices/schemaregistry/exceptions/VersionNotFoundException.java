package com.syratec.dataservices.schemaregistry.exceptions;

import static com.syratec.dataservices.schemaregistry.exceptions.ExceptionMessage.VERSION_NOT_FOUND;

import com.syratec.dataservices.schemaregistry.api.ClientErrorCodes;
import com.syratec.dataservices.tools.http.exceptions.DetailedException;
import com.syratec.dataservices.tools.http.exceptions.client.NotFoundException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;

import java.util.Collections;
import java.util.List;

import lombok.Generated;

@Generated
public class VersionNotFoundException extends NotFoundException implements DetailedException {
    
    public VersionNotFoundException(String subject, String version) {
        super(String.format(VERSION_NOT_FOUND, subject, version));
    }
    
    @Override
    public List<HttpErrorDetail> getDetails() {
        return Collections.singletonList(new HttpErrorDetail(ClientErrorCodes.VERSION_NOT_FOUND, getMessage()));
    }
}
