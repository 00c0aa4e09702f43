/*
 * Stand-in for the outside service client library, which no registry serves: only the members
 * that the schema registry client calls.
 */
package com.syratec.service.client.config;

public enum RequestDestination {
    CLOUD
}
