/*
 * Declares fetching short subscription metadata for one event group at
 * v1/event-groups/{eventGroup}/subscription-metadata.
 */
package com.syratec.dataservices.schemaregistry.api;

import com.syratec.dataservices.schemaregistry.api.model.MetadataShortResponse;

public interface MetadataControllerApi extends ApiPathVariables {

  String GET_EVENT_GROUP_METADATA_PATH =
      API_VERSION + "/event-groups/{" + EVENT_GROUP + "}/subscription-metadata";

  MetadataShortResponse getEventGroupMetadata(String eventGroup);

}
