package com.syratec.dataservices.schema.registry.client.avro;

import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;

import java.util.Collection;

import org.apache.avro.Schema;

/**
 * Avro-facing registry operations. SerDeConfig picks the implementation by class name, so every
 * implementation needs a public no-arg constructor.
 */
public interface Five9SchemaRegistryAvroClient {
    /**
     * Checks the compatibility of a schema
     *
     * @param subject   Name of a subject
     * @param versionId Version to check against
     * @param schema    Schema
     * @return Returns true if compatible
     */
    boolean isCompatible(String subject, String versionId, Schema schema);

    /**
     * Gets the global compatibility level
     *
     * @return Returns the global compatibility level
     */
    CompatibilityLevel getGlobalCompatibilityLevel();

    /**
     * Sets the subject compatibility level
     *
     * @param subject       Name of the subject
     * @param compatibility Compatibility to set
     * @return Compatibility level
     */
    CompatibilityLevel setSubjectCompatibilityLevel(String subject, CompatibilityLevel compatibility);

    /**
     * Gets the subject compatibility level
     *
     * @param subject Name of the subject
     * @return Compatibility level
     */
    CompatibilityLevel getSubjectCompatibilityLevel(String subject);

    /**
     * Returns the stored schema text for a registry id, as the registry returns it.
     */
    String getSchemaById(String id);

    /**
     * Lists the subject names known to the registry.
     */
    Collection<String> getSubjects();

    /**
     * Returns the version numbers held under a subject.
     */
    Collection<Integer> getSubjectVersions(String subject);

    /**
     * Returns the full registry record for a subject and version, not just the schema text.
     */
    SchemaResponse getSchemaInfoBySubjectAndVersion(String subject, String version);

    /**
     * Returns only the schema text for a subject and version.
     */
    String getSchemaBySubjectAndVersion(String subject, String version);

    /**
     * Registers the schema under the subject and returns the registry's answer as text.
     */
    String registerNewSchemaForSubject(String subject, Schema schema);

    /**
     * Deletes a subject
     *
     * @param subject Name of the subject
     * @return Result returned by the registry
     */
    int deleteSubject(String subject);

    /**
     * Deletes a subject and version
     *
     * @param subject Name of the subject
     * @param version Version to delete
     * @return Result returned by the registry
     */
    int deleteSchemaBySubjectAndVersion(String subject, String version);
}
