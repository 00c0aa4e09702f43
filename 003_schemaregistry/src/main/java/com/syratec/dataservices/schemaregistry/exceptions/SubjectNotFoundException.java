package com.syratec.dataservices.schemaregistry.exceptions;

import static com.syratec.dataservices.schemaregistry.exceptions.ExceptionMessage.SUBJECT_NOT_FOUND;

import com.syratec.dataservices.schemaregistry.api.ClientErrorCodes;
import com.syratec.dataservices.tools.http.exceptions.DetailedException;
import com.syratec.dataservices.tools.http.exceptions.client.NotFoundException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;

import java.util.Collections;
import java.util.List;

import lombok.Generated;

@Generated
public class SubjectNotFoundException extends NotFoundException implements DetailedException {
    
    public SubjectNotFoundException(String subject) {
        super(String.format(SUBJECT_NOT_FOUND, subject));
    }
    
    @Override
    public List<HttpErrorDetail> getDetails() {
        return Collections.singletonList(new HttpErrorDetail(ClientErrorCodes.SUBJECT_NOT_FOUND, getMessage()));
    }
}
