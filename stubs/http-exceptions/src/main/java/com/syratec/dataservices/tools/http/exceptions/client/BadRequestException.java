/*
 * Stand-in for the outside HTTP exceptions library, which no registry serves: only the members
 * that the schema registry API and client call.
 */
package com.syratec.dataservices.tools.http.exceptions.client;

import com.syratec.dataservices.tools.http.exceptions.HttpException;

public class BadRequestException extends HttpException {

    public BadRequestException(String message) {
        super(400, message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }
}
