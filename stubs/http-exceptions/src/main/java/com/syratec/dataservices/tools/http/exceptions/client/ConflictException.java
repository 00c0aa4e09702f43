/*
 * Stand-in for the outside HTTP exceptions library, which no registry serves: only the members
 * that the schema registry API and client call.
 */
package com.syratec.dataservices.tools.http.exceptions.client;

import com.syratec.dataservices.tools.http.exceptions.HttpException;

public class ConflictException extends HttpException {

    public ConflictException(String message) {
        super(409, message);
    }

}
