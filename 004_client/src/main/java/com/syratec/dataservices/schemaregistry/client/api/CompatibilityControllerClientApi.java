/*
 * Declares the Retrofit call for the compatibility check, and Retrofit generates the
 * implementation from the annotations. The path template and its placeholder names are the server
 * controller's own constants, so if the server route changes, the client changes with it.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import static com.syratec.dataservices.schemaregistry.configuration.constants.SchemaRegistryMediaType.APPLICATION_VND_SCHEMA_REGISTRY_V1_JSON_VALUE;

import com.syratec.dataservices.schemaregistry.api.CompatibilityControllerApi;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityCheckResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Retrofit form of {@link CompatibilityControllerApi}.
 */
public interface CompatibilityControllerClientApi {

    /**
     * Sends the schema as a PUT body with the registry's vendor JSON content type. subject and
     * versionId fill the SUBJECT and VERSION_ID placeholders in the path, and the result is
     * decoded into a CompatibilityCheckResponse.
     */
    @PUT(CompatibilityControllerApi.PUT_CHECK_COMPATIBILITY_PATH)
    @Headers("Content-Type: " + APPLICATION_VND_SCHEMA_REGISTRY_V1_JSON_VALUE)
    Call<CompatibilityCheckResponse> putCheckCompatibility(@Path(CompatibilityControllerApi.SUBJECT) String subject,
                                                           @Path(CompatibilityControllerApi.VERSION_ID) String versionId,
                                                           @Body SchemaRequest schemaRequest);
}
