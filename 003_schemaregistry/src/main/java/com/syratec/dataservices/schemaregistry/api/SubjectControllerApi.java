/*
 * Declares subject operations and their path templates: listing subjects, finding a subject's
 * event group, listing its version numbers, reading one version as metadata or as raw schema text,
 * registering a new schema, and deleting a subject or one version. Each template is built from
 * API_VERSION and the brace-wrapped names in ApiPathVariables, for example
 * v1/subjects/{subject}/versions/{versionId}/schema.
 */
package com.syratec.dataservices.schemaregistry.api;

import com.syratec.dataservices.schemaregistry.api.model.EventGroupResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRegisterResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;

import java.util.Collection;

public interface SubjectControllerApi extends ApiPathVariables {

  String GET_SUBJECTS_PATH = API_VERSION + "/subjects";
  String GET_SUBJECT_EVENT_GROUP_PATH = API_VERSION + "/subjects/{" + SUBJECT + "}/event-group";
  String GET_SUBJECT_VERSIONS_PATH = API_VERSION + "/subjects/{" + SUBJECT + "}/versions";
  String GET_SUBJECT_VERSION_PATH =
      API_VERSION + "/subjects/{" + SUBJECT + "}/versions/{" + VERSION_ID + "}";
  String GET_SUBJECT_VERSION_SCHEMA_PATH =
      API_VERSION + "/subjects/{" + SUBJECT + "}/versions/{" + VERSION_ID + "}/schema";
  /**
   * Same template as DELETE_SUBJECT_PATH, so the path alone can't tell registration and deletion
   * apart.
   */
  String POST_NEW_SCHEMA_PATH = API_VERSION + "/subjects/{" + SUBJECT + "}";
  String DELETE_SUBJECT_PATH = API_VERSION + "/subjects/{" + SUBJECT + "}";
  /**
   * Identical to GET_SUBJECT_VERSION_PATH.
   */
  String DELETE_SUBJECT_VERSION_PATH =
      API_VERSION + "/subjects/{" + SUBJECT + "}/versions/{" + VERSION_ID + "}";

  Collection<String> getSubjects();

  EventGroupResponse getEventGroup(String subject);

  Collection<Integer> getSubjectVersions(String subject);

  SchemaResponse getSchemaInfoBySubjectAndVersion(String subject, String versionId);

  String getSchemaBySubjectAndVersion(String subject, String versionId);

  SchemaRegisterResponse postNewSchemaForSubject(String subject, SchemaRequest registrationRequest);

  Integer deleteSubject(String subject);

  Integer deleteSchemaBySubjectAndVersion(String subject, String versionId);

}
