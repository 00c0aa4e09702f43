/*
 * Declares a Retrofit GET that looks up a schema by its id, using the server controller's path and
 * placeholder constants.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import com.syratec.dataservices.schemaregistry.api.SchemaControllerApi;
import com.syratec.dataservices.schemaregistry.api.model.SchemaShortResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit form of {@link SchemaControllerApi}.
 */
public interface SchemaControllerClientApi {

    /**
     * id fills the ID placeholder, and the schema text comes back inside SchemaShortResponse.
     */
    @GET(SchemaControllerApi.GET_SCHEMA_BY_ID_PATH)
    Call<SchemaShortResponse> getSchemaById(@Path(SchemaControllerApi.ID) String id);
}
