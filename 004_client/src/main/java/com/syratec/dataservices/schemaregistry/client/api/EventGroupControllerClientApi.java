/*
 * Declares Retrofit GET calls for event groups, using paths and placeholder names from the server
 * controller's constants.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import com.syratec.dataservices.schemaregistry.api.EventGroupControllerApi;
import com.syratec.dataservices.schemaregistry.api.model.SubjectResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit form of {@link EventGroupControllerApi}.
 */
public interface EventGroupControllerClientApi {

    /**
     * The event group names arrive as a JSON array decoded into a String array.
     */
    @GET(EventGroupControllerApi.GET_EVENT_GROUPS_PATH)
    Call<String[]> getEventGroups();

    /**
     * eventGroup fills the EVENT_GROUP placeholder, and the reply holds one subject name.
     */
    @GET(EventGroupControllerApi.GET_EVENT_GROUP_SUBJECT_PATH)
    Call<SubjectResponse> getSubject(@Path(EventGroupControllerApi.EVENT_GROUP) String eventGroup);
}
