/*
 * Stand-in for the outside HTTP exceptions library, which no registry serves: only the members
 * that the schema registry API and client call.
 */
package com.syratec.dataservices.tools.http.exceptions.client;

import com.syratec.dataservices.tools.http.exceptions.HttpException;

public class NotFoundException extends HttpException {

    public NotFoundException(String message) {
        super(404, message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(404, message, cause);
    }
}
