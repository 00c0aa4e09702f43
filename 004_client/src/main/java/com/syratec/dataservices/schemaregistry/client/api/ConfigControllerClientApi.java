/*
 * Declares Retrofit calls that read and write the compatibility configuration, both globally and
 * per subject, on paths taken from the server controller's constants. Writes are PUTs with the
 * vendor JSON content type and return a CompatibilityConfig; reads are plain GETs.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import static com.syratec.dataservices.schemaregistry.configuration.constants.SchemaRegistryMediaType.APPLICATION_VND_SCHEMA_REGISTRY_V1_JSON_VALUE;

import com.syratec.dataservices.schemaregistry.api.ConfigControllerApi;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityConfig;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Retrofit form of {@link ConfigControllerApi}.
 */
public interface ConfigControllerClientApi {

    /**
     * Only the body is sent, because the global path has no placeholders.
     */
    @PUT(ConfigControllerApi.GLOBAL_CONFIG_PATH)
    @Headers("Content-Type: " + APPLICATION_VND_SCHEMA_REGISTRY_V1_JSON_VALUE)
    Call<CompatibilityConfig> putConfig(@Body CompatibilityConfig config);

    @GET(ConfigControllerApi.GLOBAL_CONFIG_PATH)
    Call<CompatibilityConfig> getConfig();

    /**
     * subject fills the SUBJECT placeholder, and the body carries the new setting.
     */
    @PUT(ConfigControllerApi.SUBJECT_CONFIG_PATH)
    @Headers("Content-Type: " + APPLICATION_VND_SCHEMA_REGISTRY_V1_JSON_VALUE)
    Call<CompatibilityConfig> putSubjectConfig(@Path(ConfigControllerApi.SUBJECT) String subject,
                                               @Body CompatibilityConfig config);

    /**
     * Uses the same subject path as the write, read with a GET.
     */
    @GET(ConfigControllerApi.SUBJECT_CONFIG_PATH)
    Call<CompatibilityConfig> getSubjectConfig(@Path(ConfigControllerApi.SUBJECT) String subject);
}
