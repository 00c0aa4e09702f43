/*
 * Plain stand-in for the sign-in service's token provider factory. The sign-in service is not
 * rebuilt: no credentials are checked and no token is fetched; each provider hands out one random
 * opaque token so that the client's calls carry an Authorization header.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.auth.AuthTokenProvider;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public class ServiceToCloudServiceAuthTokenProviderFactory {

    public ServiceToCloudServiceAuthTokenProviderFactory(String serviceName,
                                                         Supplier<String> clientId,
                                                         Supplier<String> clientSecret) {
    }

    public AuthTokenProvider create(Map<String, String> params) {
        String token = UUID.randomUUID().toString();
        return () -> token;
    }
}
