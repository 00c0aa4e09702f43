/*
 * Stand-in for the outside HTTP exceptions library, which no registry serves: only the members
 * that the schema registry API and client call.
 */
package com.syratec.dataservices.tools.http.exceptions;

import com.syratec.dataservices.tools.http.exceptions.client.BadRequestException;
import com.syratec.dataservices.tools.http.exceptions.client.ConflictException;
import com.syratec.dataservices.tools.http.exceptions.client.NotFoundException;
import com.syratec.dataservices.tools.http.exceptions.client.UnprocessableEntityException;

/**
 * Unchecked exception that carries the HTTP status of a failed call.
 */
public class HttpException extends RuntimeException {

    private final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public HttpException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The client subclass for 400, 404, 409 and 422, a plain HttpException for any other status.
     */
    public static HttpException with(int code) {
        String message = reasonPhrase(code);
        switch (code) {
            case 400:
                return new BadRequestException(message);
            case 404:
                return new NotFoundException(message);
            case 409:
                return new ConflictException(message);
            case 422:
                return new UnprocessableEntityException(message);
            default:
                return new HttpException(code, message);
        }
    }

    public static String reasonPhrase(int code) {
        switch (code) {
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 415: return "Unsupported Media Type";
            case 422: return "Unprocessable Entity";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return "HTTP " + code;
        }
    }
}
