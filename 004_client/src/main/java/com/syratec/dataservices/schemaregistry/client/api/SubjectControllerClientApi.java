/*
 * Declares Retrofit calls for subjects and their schema versions: listing, lookup, registration
 * and deletion, all on paths from the server controller's constants. The POST is the only call
 * with a body, so it is the only one with the vendor content-type header. Version ids travel as
 * path text.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import static com.syratec.dataservices.schemaregistry.configuration.constants.SchemaRegistryMediaType.APPLICATION_VND_SCHEMA_REGISTRY_V1_JSON_VALUE;

import com.syratec.dataservices.schemaregistry.api.SubjectControllerApi;
import com.syratec.dataservices.schemaregistry.api.model.EventGroupResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRegisterResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit form of {@link SubjectControllerApi}.
 */
public interface SubjectControllerClientApi {

    /**
     * Subject names arrive as a JSON array.
     */
    @GET(SubjectControllerApi.GET_SUBJECTS_PATH)
    Call<String[]> getSubjects();

    /**
     * Returns the event group linked to the subject.
     */
    @GET(SubjectControllerApi.GET_SUBJECT_EVENT_GROUP_PATH)
    Call<EventGroupResponse> getEventGroup(@Path(SubjectControllerApi.SUBJECT) String subject);

    /**
     * Returns the subject's version numbers, decoded as an Integer array.
     */
    @GET(SubjectControllerApi.GET_SUBJECT_VERSIONS_PATH)
    Call<Integer[]> getSubjectVersions(@Path(SubjectControllerApi.SUBJECT) String subject);

    /**
     * Returns the full record for one version: subject, version number, id and schema text.
     */
    @GET(SubjectControllerApi.GET_SUBJECT_VERSION_PATH)
    Call<SchemaResponse> getSchemaInfoBySubjectAndVersion(@Path(SubjectControllerApi.SUBJECT) String subject,
                                                          @Path(SubjectControllerApi.VERSION_ID) String versionId);

    /**
     * Does the same lookup but is typed as a bare String, so the Retrofit instance needs a
     * converter that can produce a String.
     */
    @GET(SubjectControllerApi.GET_SUBJECT_VERSION_SCHEMA_PATH)
    Call<String> getSchemaBySubjectAndVersion(@Path(SubjectControllerApi.SUBJECT) String subject,
                                              @Path(SubjectControllerApi.VERSION_ID) String versionId);

    /**
     * Registers the schema under the subject, and the reply carries the schema's id.
     */
    @POST(SubjectControllerApi.POST_NEW_SCHEMA_PATH)
    @Headers("Content-Type: " + APPLICATION_VND_SCHEMA_REGISTRY_V1_JSON_VALUE)
    Call<SchemaRegisterResponse> postNewSchemaForSubject(@Path(SubjectControllerApi.SUBJECT) String subject,
                                                         @Body SchemaRequest registrationRequest);

    /**
     * Deletes a whole subject; the reply is a single integer.
     */
    @DELETE(SubjectControllerApi.DELETE_SUBJECT_PATH)
    Call<Integer> deleteSubject(@Path(SubjectControllerApi.SUBJECT) String subject);

    /**
     * Deletes one version; the reply is a single integer.
     */
    @DELETE(SubjectControllerApi.DELETE_SUBJECT_VERSION_PATH)
    Call<Integer> deleteSchemaBySubjectAndVersion(@Path(SubjectControllerApi.SUBJECT) String subject,
                                                  @Path(SubjectControllerApi.VERSION_ID) String versionId);
}
