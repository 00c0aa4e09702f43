/*
 * Stand-in for the outside service client library, which no registry serves: only the members
 * that the schema registry client calls.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit implementation of an API interface over OkHttp.
 */
public class ServiceClientBuilder {

    private final String baseUrl;
    private final Class<?> apiClass;
    private AuthTokenProvider authTokenProvider;
    private HttpClientConfig httpClientConfig = HttpClientConfig.createDefault();
    private RequestDestination requestDestination = RequestDestination.CLOUD;

    public ServiceClientBuilder(String baseUrl, Class<?> apiClass) {
        // Relative API paths resolve below the base URL only when it ends with a slash.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.apiClass = apiClass;
    }

    public ServiceClientBuilder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
        return this;
    }

    public ServiceClientBuilder setHttpClientConfiguration(HttpClientConfig httpClientConfig) {
        this.httpClientConfig = httpClientConfig;
        return this;
    }

    public ServiceClientBuilder setRequestDestination(RequestDestination requestDestination) {
        this.requestDestination = requestDestination;
        return this;
    }

    public Object build() {
        HttpClientConfig config = httpClientConfig;
        OkHttpClient.Builder http = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectionTimeOutInSeconds(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeOutInSeconds(), TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(config.getMaxConnectionsPerHost(),
                        config.getPooledConnectionTimeOutInSeconds(), TimeUnit.SECONDS))
                .addInterceptor(chain -> {
                    IOException failure = null;
                    for (int attempt = 0; attempt <= config.getMaxRetries(); attempt++) {
                        try {
                            return chain.proceed(chain.request());
                        } catch (IOException e) {
                            failure = e;
                        }
                    }
                    throw failure;
                });
        if (authTokenProvider != null) {
            http.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer " + authTokenProvider.getToken())
                    .build()));
        }
        // Scalars come first so that plain String bodies are not parsed as JSON.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(http.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(apiClass);
    }
}
