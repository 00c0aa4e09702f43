/*
 * Stand-in for the outside service client library, which no registry serves: only the members
 * that the schema registry client calls.
 */
package com.syratec.service.client.config;

import lombok.Data;

@Data
public class HttpClientConfig {

    private int connectionTimeOutInSeconds = 10;
    private int readTimeOutInSeconds = 30;
    private int pooledConnectionTimeOutInSeconds = 300;
    private int maxConnectionsPerHost = 20;
    private int maxRetries = 1;

    public static HttpClientConfig createDefault() {
        return new HttpClientConfig();
    }
}
