/*
 * Stand-in for the outside service client library, which no registry serves: only the members
 * that the schema registry client calls.
 */
package com.syratec.service.client.auth;

/**
 * Source of the token sent in the Authorization header of each call.
 */
@FunctionalInterface
public interface AuthTokenProvider {

    String getToken();
}
