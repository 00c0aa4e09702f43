/*
 * Keeps subjects, versions, ids and compatibility levels in maps inside the object and answers the
 * registry client's calls from them. Every overridden method is synchronized on the instance, so
 * all reads and changes of the maps happen under one lock. Registration hashes the schema text to
 * get its id, parses it with Avro, and runs the Avro validator for the subject's level against the
 * stored versions before adding the next version number. Lookups resolve a version id through
 * versionOf, which also accepts the latest keyword. Missing subjects, versions and ids surface as
 * the registry's not-found exceptions.
 */
package com.syratec.dataservices.schemaregistry.client.test;

import com.syratec.dataservices.schemaregistry.api.ApiPathVariables;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.client.SchemaRegistryClient;
import com.syratec.dataservices.schemaregistry.compatibility.CompatibilityValidators;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.SchemaNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.VersionNotFoundException;
import com.syratec.dataservices.schemaregistry.utils.HashUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;

/**
 * In-memory schema registry client for Avro schemas; it makes no HTTP connection. Schema ids are
 * the schema hashes, and ids stay resolvable after their versions are deleted.
 */
public class MockSchemaRegistryClient extends SchemaRegistryClient {

    /**
     * Maps each subject name to its history. The outer TreeMap keeps getSubjects sorted by name,
     * and each inner TreeMap orders versions by number, so lastKey is the latest version.
     */
    private final Map<String, TreeMap<Integer, String>> subjects = new TreeMap<>();
    /**
     * Maps hash ids to schema text. Deletions never touch this map, which is why an id still
     * resolves after its versions are gone.
     */
    private final Map<String, String> schemasById = new HashMap<>();
    /**
     * Holds per-subject overrides; a subject without one uses globalLevel, which starts as
     * BACKWARD.
     */
    private final Map<String, CompatibilityLevel> subjectLevels = new HashMap<>();
    private CompatibilityLevel globalLevel = CompatibilityLevel.BACKWARD;

    public MockSchemaRegistryClient() {
        // The superclass receives only nulls and false, and every method used here is overridden
        // to work on the maps alone.
        super(null, null, null, null, null, false);
    }

    @Override
    public synchronized boolean isCompatible(String subject, String versionId, SchemaRequest schema) {
        // Resolves the stored version first, so an unknown subject or version throws before any
        // parsing happens.
        String stored = getSchemaBySubjectAndVersion(subject, versionId);
        try {
            // Checks the candidate against that one version only, keyed by its resolved number.
            // With a single entry, transitive and non-transitive levels give the same answer.
            return validate(subject, schema.getSchema(), Map.of(versionOf(subject, versionId), stored));
        } catch (IncompatibleSchemaException e) {
            // Incompatibility becomes false, while an unparsable schema still throws
            // InvalidSchemaException from validate.
            return false;
        }
    }

    @Override
    public synchronized CompatibilityLevel setGlobalCompatibilityLevel(CompatibilityLevel level) {
        globalLevel = level;
        return globalLevel;
    }

    @Override
    public synchronized CompatibilityLevel getGlobalCompatibilityLevel() {
        return globalLevel;
    }

    @Override
    public synchronized CompatibilityLevel setSubjectCompatibilityLevel(String subject, CompatibilityLevel level) {
        // Called only for its check: setting a level on a subject with no versions throws
        // SubjectNotFoundException.
        versions(subject);
        subjectLevels.put(subject, level);
        return level;
    }

    @Override
    public synchronized CompatibilityLevel getSubjectCompatibilityLevel(String subject) {
        // Makes the same existence check, then falls back to the global level when there is no
        // override.
        versions(subject);
        return subjectLevels.getOrDefault(subject, globalLevel);
    }

    @Override
    public synchronized String getSchemaById(String schemaId) {
        String schema = schemasById.get(schemaId);
        if (schema == null) {
            throw new SchemaNotFoundException(schemaId);
        }
        return schema;
    }

    @Override
    public synchronized Collection<String> getSubjects() {
        // Returns a copy, so callers can change the list without touching the registry.
        return new ArrayList<>(subjects.keySet());
    }

    @Override
    public synchronized Collection<Integer> getSubjectVersions(String subjectId) {
        return new ArrayList<>(versions(subjectId).keySet());
    }

    @Override
    public synchronized SchemaResponse getSchemaInfoBySubjectAndVersion(String subjectId, String versionId) {
        // Resolves latest to its number, so the response reports the actual version.
        int version = versionOf(subjectId, versionId);
        String schema = versions(subjectId).get(version);
        // Recomputes the id from the text, which gives the same hash that registration stored.
        return new SchemaResponse(subjectId, version, HashUtils.getSchemaHash(schema), schema);
    }

    @Override
    public synchronized String getSchemaBySubjectAndVersion(String subjectId, String versionId) {
        return versions(subjectId).get(versionOf(subjectId, versionId));
    }

    /**
     * The same schema again gives its id and no new version; a new schema must parse and pass the
     * subject's compatibility level against the versions already held.
     */
    @Override
    public synchronized String registerNewSchemaForSubject(String subjectId, SchemaRequest schema) {
        String text = schema.getSchema();
        String id = HashUtils.getSchemaHash(text);
        // getOrDefault returns a fresh map that is not stored yet, so a rejected schema leaves no
        // empty subject behind.
        TreeMap<Integer, String> history = subjects.getOrDefault(subjectId, new TreeMap<>());
        // The match is on exact text, so the same schema with different whitespace counts as new
        // and gets a different hash. This check runs before validation, so a schema already held
        // is returned even if the level has changed since.
        if (history.containsValue(text)) {
            return id;
        }
        validate(subjectId, text, history);
        // The next version is one above the highest held, not one above the count. For example,
        // with versions 1 and 3 left the next is 4, and an empty history starts at 1.
        history.put(history.isEmpty() ? 1 : history.lastKey() + 1, text);
        // Puts the map back, whether new or existing; this is what stores a subject's first
        // registration.
        subjects.put(subjectId, history);
        schemasById.put(id, text);
        return id;
    }

    @Override
    public synchronized int deleteSubject(String subjectId) {
        // Reads the latest number before removal so it can be returned; an unknown subject throws
        // here.
        int latest = versions(subjectId).lastKey();
        subjects.remove(subjectId);
        // The subject's level override is removed with it, but its ids stay in schemasById.
        subjectLevels.remove(subjectId);
        return latest;
    }

    @Override
    public synchronized int deleteSchemaBySubjectAndVersion(String subjectId, String versionId) {
        // Resolves latest or a number first, so the returned value is always a concrete version
        // number.
        int version = versionOf(subjectId, versionId);
        TreeMap<Integer, String> history = versions(subjectId);
        history.remove(version);
        // A subject with no versions left is removed, so later calls on it throw
        // SubjectNotFoundException. Its entry in subjectLevels is left as it is.
        if (history.isEmpty()) {
            subjects.remove(subjectId);
        }
        return version;
    }

    private boolean validate(String subject, String schema, Map<Integer, String> history) {
        try {
            // Parsing first means malformed text is reported as InvalidSchemaException before
            // compatibility is considered.
            new Schema.Parser().parse(schema);
        } catch (SchemaParseException e) {
            throw new InvalidSchemaException();
        }
        CompatibilityLevel level = subjectLevels.getOrDefault(subject, globalLevel);
        // The validator signals rejection by throwing IncompatibleSchemaException.
        return CompatibilityValidators.get(level, SchemaType.AVRO).isCompatible(schema, history);
    }

    private TreeMap<Integer, String> versions(String subject) {
        // Every subject lookup in the class goes through here, so there is one place where a
        // missing subject becomes SubjectNotFoundException.
        TreeMap<Integer, String> history = subjects.get(subject);
        if (history == null) {
            throw new SubjectNotFoundException(subject);
        }
        return history;
    }

    private int versionOf(String subject, String versionId) {
        TreeMap<Integer, String> history = versions(subject);
        // The latest keyword maps to the highest version number present.
        if (ApiPathVariables.LATEST_VERSION_ID.equals(versionId)) {
            return history.lastKey();
        }
        try {
            // For example, with versions 1 and 2, "2" returns 2, while "3" and "two" both end in
            // VersionNotFoundException.
            int version = Integer.parseInt(versionId);
            if (history.containsKey(version)) {
                return version;
            }
        } catch (NumberFormatException e) {
            // not a version number: reported as a missing version below
        }
        throw new VersionNotFoundException(subject, versionId);
    }
}
