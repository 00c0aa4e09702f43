/*
 * Declares a single Retrofit GET that reads an event group's metadata, using the server
 * controller's path and placeholder constants.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import com.syratec.dataservices.schemaregistry.api.MetadataControllerApi;
import com.syratec.dataservices.schemaregistry.api.model.MetadataShortResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit form of {@link MetadataControllerApi}.
 */
public interface MetadataControllerClientApi {

    /**
     * The metadata comes back as one string inside MetadataShortResponse.
     */
    @GET(MetadataControllerApi.GET_EVENT_GROUP_METADATA_PATH)
    Call<MetadataShortResponse> getEventGroupMetadata(@Path(MetadataControllerApi.EVENT_GROUP) String eventGroup);
}
