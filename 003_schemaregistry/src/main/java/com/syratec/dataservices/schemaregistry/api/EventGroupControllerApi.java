/*
 * Declares listing event group names at v1/event-groups and looking up the subject for one group
 * at v1/event-groups/{eventGroup}.
 */
package com.syratec.dataservices.schemaregistry.api;

import com.syratec.dataservices.schemaregistry.api.model.SubjectResponse;

import java.util.Collection;

public interface EventGroupControllerApi extends ApiPathVariables {

  String GET_EVENT_GROUPS_PATH = API_VERSION + "/event-groups";
  String GET_EVENT_GROUP_SUBJECT_PATH = API_VERSION + "/event-groups/{" + EVENT_GROUP + "}";

  Collection<String> getEventGroups();

  SubjectResponse getSubject(String eventGroup);

}
