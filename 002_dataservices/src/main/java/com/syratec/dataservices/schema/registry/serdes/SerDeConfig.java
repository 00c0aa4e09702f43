/*
 * Declares and parses the schema registry settings on top of Kafka's AbstractConfig. The
 * one-argument constructor validates a raw property map against defaultConfigDef, filling in
 * defaults and converting types. The two-argument form lets callers supply their own ConfigDef.
 * Typed getters read the parsed values back. getImplClass turns a class-name setting into a new
 * instance of a required type, which is how the registry client implementation is selected.
 */
package com.syratec.dataservices.schema.registry.serdes;

import com.syratec.dataservices.schema.registry.serdes.avro.RecordNameStrategy;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

@Slf4j
public class SerDeConfig extends AbstractConfig {

    /**
     * Has no default, so constructing through defaultConfigDef fails with ConfigException when
     * this key is missing.
     */
    public static final String SCHEMA_REGISTRY_URL_CONFIG = "schema.registry.url";
    public static final String SCHEMA_REGISTRY_URL_DOC = "Comma-separated list of URLs for schema registry instances that can be used to register or look up schemas. ";

    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_CONFIG = "schema.registry.client.impl";
    /**
     * Must name a class with a public no-argument constructor that implements the registry client
     * interface, because getImplClass creates it reflectively and checks its type.
     */
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_DEFAULT = "com.syratec.dataservices.schema.registry.client.avro.Five9SchemaRegistryAvroClientImpl";
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_DOC = "The implementation of the schema registry client ";

    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_TIMEOUT_CONFIG = "schema.registry.client.timeout.millis";
    /**
     * 15 * 1000L = 15000 ms, used as the HTTP connect timeout; the L suffix keeps the arithmetic
     * in long.
     */
    public static final long FIVE9_SCHEMA_REGISTRY_CLIENT_TIMEOUT_DEFAULT = 15 * 1000L;
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_TIMEOUT_DOC = "The time in milli seconds for the Five9 schema registry client to time out ";

    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_WRITE_CONFIG = "schema.registry.client.cache.expiry.after.write";
    /**
     * 60 * 60 * 1000L = 3600000 ms, one hour.
     */
    public static final long FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_WRITE_DEFAULT = 60 * 60 * 1000L;
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_WRITE_DOC = "The time in milli seconds for the Five9 schema registry client to expire cache after writing";

    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_READ_CONFIG = "schema.registry.client.cache.expiry.after.read";
    /**
     * Also one hour; the read and write expiries are set independently on the client builder.
     */
    public static final long FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_READ_DEFAULT = 60 * 60 * 1000L;
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_READ_DOC = "The time in milli seconds for the Five9 schema registry client to expire cache after accessing";

    public static final String KEY_SUBJECT_NAME_STRATEGY_CONFIG = "key.subject.name.strategy";
    /**
     * Both the key and value strategies default to RecordNameStrategy's class name, stored as a
     * plain string and not resolved by this class.
     */
    public static final String KEY_SUBJECT_NAME_STRATEGY_DEFAULT = RecordNameStrategy.class.getName();
    public static final String KEY_SUBJECT_NAME_STRATEGY_DOC = "Determines how to construct the subject name under which the key schema is registered with the schema registry. By default, schema full name is used as subject.";

    public static final String VALUE_SUBJECT_NAME_STRATEGY_CONFIG = "value.subject.name.strategy";
    public static final String VALUE_SUBJECT_NAME_STRATEGY_DEFAULT = RecordNameStrategy.class.getName();
    public static final String VALUE_SUBJECT_NAME_STRATEGY_DOC = "Determines how to construct the subject name under which the value schema is registered with the schema registry. By default, schema full name is used as subject.";

    public static final String REGISTRY_TOLERANCE_ABSENCE_ENABLED = "schema.registry.tolerance.absence.enabled";
    /**
     * Defaults to true and is passed to the client builder's tolerateRegistryAbsence option.
     */
    public static final boolean REGISTRY_TOLERANCE_ABSENCE_DEFAULT = true;
    public static final String REGISTRY_TOLERANCE_ABSENCE_DOC = "Whether SerDe library should immediately proceed with manual calculation of schema ID if registy is not available";

    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_SERVICE_URL = "schema.registry.client.auth.url";
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_SERVICE_URL_DEFAULT = "";
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_SERVICE_URL_DOC = "OAuth service URL to authenticate for making calls to Schema Registry";

    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_ID = "schema.registry.client.auth.client.id";
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_ID_DEFAULT = "";
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_ID_DOC = "OAuth client ID";

    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_SECRET = "schema.registry.client.auth.client.secret";
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_SECRET_DEFAULT = "";
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_SECRET_DOC = "OAuth client secret";

    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_CAT_TIMEOUT = "schema.registry.client.cat.timeout";
    /**
     * A 1000 ms wait for the CAT token, handed to the builder's accessTokenRetrievalTimeoutMs.
     */
    public static final long FIVE9_SCHEMA_REGISTRY_CLIENT_CAT_TIMEOUT_DEFAULT = 1000L;
    public static final String FIVE9_SCHEMA_REGISTRY_CLIENT_CAT_TIMEOUT_DOC = "Timeout for waiting to retrieve CAT token for authentication in milliseconds";

    /**
     * Lets a caller supply its own ConfigDef. That definition must still contain every key the
     * getters read, or those getters throw ConfigException for an unknown key.
     */
    public SerDeConfig(ConfigDef config, Map<?, ?> props) {
        super(config, props);
    }

    /**
     * Parses props against the default definition: missing optional keys take their defaults and
     * values are converted to their declared types. A value of the wrong type, or a missing
     * schema.registry.url, throws ConfigException.
     */
    public SerDeConfig(Map<?, ?> props) {
        super(defaultConfigDef(), props);
    }

    /**
     * A new ConfigDef is returned on each call, so a subclass may add definitions to it and pass
     * the result to the two-argument constructor without affecting other configs.
     */
    protected static ConfigDef defaultConfigDef() {
        // Each define registers a name, type, optional default, importance and doc; entries
        // without a default are required. The auth client secret is typed PASSWORD so Kafka hides
        // its value when the config is printed or logged.
        return new ConfigDef()
                .define(FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_CONFIG, ConfigDef.Type.STRING,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_DEFAULT,
                        ConfigDef.Importance.HIGH, FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_DOC)
                .define(FIVE9_SCHEMA_REGISTRY_CLIENT_TIMEOUT_CONFIG, ConfigDef.Type.LONG,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_TIMEOUT_DEFAULT,
                        ConfigDef.Importance.MEDIUM, FIVE9_SCHEMA_REGISTRY_CLIENT_TIMEOUT_DOC)
                .define(FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_WRITE_CONFIG, ConfigDef.Type.LONG,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_WRITE_DEFAULT,
                        ConfigDef.Importance.LOW, FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_WRITE_DOC)
                .define(FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_READ_CONFIG, ConfigDef.Type.LONG,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_READ_DEFAULT,
                        ConfigDef.Importance.LOW, FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_READ_DOC)
                .define(SCHEMA_REGISTRY_URL_CONFIG, ConfigDef.Type.STRING,
                        ConfigDef.Importance.HIGH, SCHEMA_REGISTRY_URL_DOC)
                .define(KEY_SUBJECT_NAME_STRATEGY_CONFIG, ConfigDef.Type.STRING,
                        KEY_SUBJECT_NAME_STRATEGY_DEFAULT, ConfigDef.Importance.LOW,
                        KEY_SUBJECT_NAME_STRATEGY_DOC)
                .define(VALUE_SUBJECT_NAME_STRATEGY_CONFIG, ConfigDef.Type.STRING,
                        VALUE_SUBJECT_NAME_STRATEGY_DEFAULT, ConfigDef.Importance.LOW,
                        VALUE_SUBJECT_NAME_STRATEGY_DOC)
                .define(REGISTRY_TOLERANCE_ABSENCE_ENABLED, ConfigDef.Type.BOOLEAN,
                        REGISTRY_TOLERANCE_ABSENCE_DEFAULT, ConfigDef.Importance.HIGH,
                        REGISTRY_TOLERANCE_ABSENCE_DOC)
                .define(FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_SERVICE_URL, ConfigDef.Type.STRING,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_SERVICE_URL_DEFAULT, ConfigDef.Importance.HIGH,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_SERVICE_URL_DOC)
                .define(FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_ID, ConfigDef.Type.STRING,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_ID_DEFAULT, ConfigDef.Importance.HIGH,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_ID_DOC)
                .define(FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_SECRET, ConfigDef.Type.PASSWORD,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_SECRET_DEFAULT, ConfigDef.Importance.HIGH,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_SECRET_DOC)
                .define(FIVE9_SCHEMA_REGISTRY_CLIENT_CAT_TIMEOUT, ConfigDef.Type.LONG,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_CAT_TIMEOUT_DEFAULT, ConfigDef.Importance.LOW,
                        FIVE9_SCHEMA_REGISTRY_CLIENT_CAT_TIMEOUT_DOC);
    }

    /**
     * Returns milliseconds; the client adapter passes the value with TimeUnit.MILLISECONDS as the
     * connect timeout.
     */
    public Long getFive9SchemaRegistryClientTimeout() {
        return this.getLong(FIVE9_SCHEMA_REGISTRY_CLIENT_TIMEOUT_CONFIG);
    }

    public Long getFive9SchemaRegistryClientCacheExpiryAfterWrite() {
        return this.getLong(FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_WRITE_CONFIG);
    }

    public Long getFive9SchemaRegistryClientCacheExpiryAfterRead() {
        return this.getLong(FIVE9_SCHEMA_REGISTRY_CLIENT_CACHE_EXPIRY_AFTER_READ_CONFIG);
    }

    public String getFive9SchemaRegistryClientImplConfig() {
        return this.getString(FIVE9_SCHEMA_REGISTRY_CLIENT_IMPL_CONFIG);
    }

    public String getSchemaRegistryUrl() {
        return this.getString(SCHEMA_REGISTRY_URL_CONFIG);
    }

    public String getKeySubjectNameStrategy() {
        return this.getString(KEY_SUBJECT_NAME_STRATEGY_CONFIG);
    }

    public String getValueSubjectNameStrategy() {
        return this.getString(VALUE_SUBJECT_NAME_STRATEGY_CONFIG);
    }

    public Boolean isAbsenceToleranceEnabled() {
        return this.getBoolean(REGISTRY_TOLERANCE_ABSENCE_ENABLED);
    }

    public String getAuthServiceUrl() {
        return this.getString(FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_SERVICE_URL);
    }

    public String getAuthClientId() {
        return this.getString(FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_ID);
    }

    /**
     * The secret is stored as a Kafka Password; value() unwraps the plain string for the OAuth
     * setup.
     */
    public String getAuthClientSecret() {
        return this.getPassword(FIVE9_SCHEMA_REGISTRY_CLIENT_AUTH_CLIENT_SECRET).value();
    }

    public Long getCatTokenRetrievalTimeout() {
        return this.getLong(FIVE9_SCHEMA_REGISTRY_CLIENT_CAT_TIMEOUT);
    }

    /**
     * Reads the class name stored under config, loads it with Class.forName, builds it through its
     * no-argument constructor and returns it cast to clazz. Every failure is logged and rethrown
     * as ConfigException carrying the key and value. For example, setting
     * schema.registry.client.impl to the mock adapter's class name yields a new mock instance.
     * Setting it to String's name creates a String, which then fails the isInstance check.
     */
    public <T> T getImplClass(String config, Class<T> clazz) {
        final String classImplName = this.getString(config);
        // A null value means no class name was given, so it is reported as invalid before any
        // loading is tried.
        if (classImplName == null) {
            log.error("Invalid configuration {}", config);
            throw new ConfigException(config, null);
        }
        try {
            // Class.forName resolves through the caller's class loader, so the named class must be
            // visible to this library.
            Class<?> implClass = Class.forName(classImplName);
            Object obj = implClass.newInstance();
            // Checked before returning so a wrong class surfaces here as ConfigException naming
            // the expected type, rather than as a ClassCastException later at the caller.
            if (!clazz.isInstance(obj)) {
                log.error("Configuration error config {}, value {} not of type {}", config, classImplName, clazz.getName());
                throw new ConfigException(config, classImplName, " is not of type " + clazz.getName());
            }
            return clazz.cast(obj);
        } catch (ClassNotFoundException ex) {
            log.error("The configuration " + config + " value " + classImplName + " is invalid", ex);
            ConfigException cex = new ConfigException(config, classImplName, "Exception: " + ex.getClass().getName() + " message: " + ex.getMessage());
            // The original exception is attached as suppressed, not as the cause, so it appears in
            // the stack trace under Suppressed.
            cex.addSuppressed(ex);
            throw cex;
        } catch (IllegalAccessException | InstantiationException ex) {
            log.error("Invalid config " + config + " Error creating an instance of class " + classImplName, ex);
            ConfigException cex = new ConfigException(config, classImplName, "Invalid config " + config + " Error creating an instance of class " + classImplName);
            cex.addSuppressed(ex);
            throw cex;
        }
    }
}
