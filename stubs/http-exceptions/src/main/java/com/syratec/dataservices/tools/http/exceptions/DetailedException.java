/*
 * Stand-in for the outside HTTP exceptions library, which no registry serves: only the members
 * that the schema registry API and client call.
 */
package com.syratec.dataservices.tools.http.exceptions;

import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;

import java.util.List;

/**
 * An exception that tells the error details to put in the HTTP error body.
 */
public interface DetailedException {

    List<HttpErrorDetail> getDetails();
}
