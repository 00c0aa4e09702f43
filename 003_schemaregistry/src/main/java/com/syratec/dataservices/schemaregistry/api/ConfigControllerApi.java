/*
 * Declares reading and replacing the compatibility setting, either globally at v1/config or for
 * one subject at v1/subjects/{subject}/config, with each operation returning a
 * CompatibilityConfig.
 */
package com.syratec.dataservices.schemaregistry.api;

import com.syratec.dataservices.schemaregistry.api.model.CompatibilityConfig;

public interface ConfigControllerApi extends ApiPathVariables {

  String GLOBAL_CONFIG_PATH = API_VERSION + "/config";
  String SUBJECT_CONFIG_PATH = API_VERSION + "/subjects/{" + SUBJECT + "}/config";

  CompatibilityConfig putConfig(CompatibilityConfig config);

  CompatibilityConfig getConfig();

  CompatibilityConfig putSubjectConfig(String subject, CompatibilityConfig config);

  CompatibilityConfig getSubjectConfig(String subject);

}
