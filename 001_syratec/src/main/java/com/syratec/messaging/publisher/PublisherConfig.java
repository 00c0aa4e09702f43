package com.syratec.messaging.publisher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the configuration for a message publisher.  All configuration parameters are expected to be prefixed by
 * default with the value of {@link #PREFIX}; prefix values may be overwritten when loading configuration based on the
 * application's needs but must be consistent throughout a worker.
 *
 */
public final class PublisherConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(PublisherConfig.class);
    private static final String DEFAULT_SERIALIZER = "org.apache.kafka.common.serialization.StringSerializer";

    public static final String PREFIX = "com.syratec.messaging.MessagePublisher.";

    /**
     * Providers for this library.  These are values intended to be used in configuration.
     */
    public static enum PROVIDER { KAFKA, LOGGER }

    /**
     * Format of the value passed as part of publications.  Allowed formats are JSON or the provider's own serialization.
     */
    public static enum VALUE_FORMAT { JSON, PROVIDER }

    /**
     * Holds the prefix-filtered configuration; keys keep the PREFIX unless a custom app prefix
     * stripped it.
     */
    Properties config;

    /**
     * Cached properties for the message publisher
     */
    Properties cachedMsgPubConfig;

    /**
     * Cached properties for the provider
     */
    Properties cachedProviderConfig;

    /**
     * Default constructor that loads all configuration from the property set contained in
     * System.getProperties().  Properties with the {@link #PREFIX} will be considered.
     */
    public PublisherConfig() {
        // The prefix is kept so getPublisherConfig and getProviderConfig can filter by PREFIX
        // later.
        this.config = findProps(System.getProperties(), PREFIX, false, false); // FYI prefix must NOT be omitted when loading configuration

        this.cachedMsgPubConfig = null;
        this.cachedProviderConfig = null;

        validateConfig();
    }

    /**
     * Constructor takes the name of the {@link Properties} object containing the configuration values.  This method
     * doesn't strip out the identifying configuration prefix in configuration mapping; however, the
     * {@code MessagePublisherFactory} will only consider values that were prefixed with {@link #PREFIX} in managing
     * instances.
     * @param cfg   effective configuration properties
     */
    public PublisherConfig(final Properties cfg) {
        this.config = findProps(cfg, PREFIX, false, false);

        this.cachedMsgPubConfig = null;
        this.cachedProviderConfig = null;

        validateConfig();
    }

    /**
     * Constructor takes the name of the {@link Properties} object containing the configuration values along with a
     * prefix for the configuration.  Configuration parameters prefixed with the prefix will be stripped.
     * @param   cfg config loaded from a source (not necessarily the default properties object); use {@link #loadProps(String)}
     *              to load props from other than {@code System.getProperties()}
     * @param   appPrefix  configuration prefix that is used in all configuration parameters
     */
    public PublisherConfig(final Properties cfg, final String appPrefix) {
        // Stripping appPrefix keeps the PREFIX-based lookups working only when keys beneath
        // appPrefix themselves start with PREFIX.
        this.config = findProps(cfg, appPrefix, true, false);

        this.cachedMsgPubConfig = null;
        this.cachedProviderConfig = null;

        validateConfig();
    }

    /**
     * Constructor using a properties file as the configuration source and the prefix for the configuration values.
     * @param   configPath path to properties file cfg source
     * @param   appPrefix  configuration prefix that is used in all configuration parameters
     */
    public PublisherConfig(final String configPath, final String appPrefix) {
        Properties props = loadProps(configPath);

        props = findProps(props, appPrefix, true, false);

        this.config = props;
        this.cachedMsgPubConfig = null;
        this.cachedProviderConfig = null;

        validateConfig();
    }

    /**
     * Copy constructor
     * @param   cfg base configuration object to clone
     */
    public PublisherConfig(final PublisherConfig cfg){
        // The copy is a separate object, so it gets its own factory publisher.
        this.config = (Properties)cfg.config.clone();
        this.cachedMsgPubConfig = null;
        this.cachedProviderConfig = null;

        validateConfig();
    }

    /**
     * Get the MessagePublisher configuration parameters
     * @return  properties containing only the MessagePublisher configuration
     */
    public Properties getPublisherConfig() {
        if (this.cachedMsgPubConfig != null)
            return this.cachedMsgPubConfig;

        // filter the properties to just those applicable to the message publisher cfg, with the prefix stripped
        this.cachedMsgPubConfig = findProps(this.config, PREFIX, true, true);

        return this.cachedMsgPubConfig;
    }

    /**
     * Get the properties in the config for the provider based on the current provider set in the root config {@link #PROVIDER}
     * See {@link MessagePublisherFactory#getProvider(PublisherConfig)} for a list of supported providers and their configuration prefixes
     * @return  properties containing only the provider configuration
     */
    public Properties getProviderConfig() {
        if (this.cachedProviderConfig != null)
            return this.cachedProviderConfig;

        // filter the properties to just those applicable to the configured provider, with the provider prefix stripped
        this.cachedProviderConfig = findProps(this.config, PREFIX + getProvider().toString().toLowerCase() + ".", true, true);

        return this.cachedProviderConfig;
    }

    protected PROVIDER getProvider() {
        String provider = config.getProperty(PREFIX + "provider");

        // default to logger
        if (provider == null)
            return PROVIDER.LOGGER;

        try {
            // Case and surrounding whitespace are ignored, so " kafka " selects KAFKA.
            return PROVIDER.valueOf(provider.trim().toUpperCase());
        } catch(IllegalArgumentException e) {
            LOGGER.warn("MessagePublisher configuration:  provider is not supported, defaulting to logger implementation; configured provider: " + provider, e);

            // default to logger
            return PROVIDER.LOGGER;
        }
    }

    public VALUE_FORMAT getFormat() {
        String format = config.getProperty(PREFIX + "format");

        // default to the provider's format
        if (format == null)
            return VALUE_FORMAT.PROVIDER;

        // rather than return indeterminate, just throw an IllegalArgumentException if the format is unknown
        return VALUE_FORMAT.valueOf(format.trim().toUpperCase());
    }

    /*
        Utility method to get configuration parameters and remove the prefix
     */
    static Properties findProps(final Properties props, final String prefix, final boolean bStripPrefix, final boolean bQuiet) {
        Properties p = new Properties();

        // A null or blank prefix returns an empty set instead of matching every property.
        if (prefix == null || prefix.trim().isEmpty())
            return p;

        if (!bQuiet)
            LOGGER.info("MessagePublisher configuration:");

        for (String propName : props.stringPropertyNames()) {
            if (propName.startsWith(prefix)) {
                // Values are trimmed; a stripped name is trimmed too, and duplicates after
                // trimming overwrite each other.
                String propVal = props.getProperty(propName).trim();

                propName = bStripPrefix ? propName.substring(prefix.length()).trim() : propName;
                p.setProperty(propName, propVal);

                if (!bQuiet)
                    LOGGER.info(propName + ": " + propVal);
            }
        }

        return p;
    }

    static Properties loadProps(final String configPath) {
        Properties props = new Properties();

        // A missing path yields empty properties, which leaves the logger provider as the default.
        if (configPath == null || configPath.isEmpty())
            return props;

        try (InputStream input = new FileInputStream(configPath)) {
            LOGGER.info("Loading configuration from " + configPath);

            props.load(input);
        } catch (IOException e) {
            LOGGER.error("Error loading configuration", e);

            // Rethrown unchecked so the constructors need no throws clause.
            throw new UncheckedIOException(e);
        }

        return props;
    }

    private void validateConfig() {
        VALUE_FORMAT format = getFormat();

        // set serialized value format so min. configuration parameters are needed to support JSON format for Kafka;
        // json-formatted message is serialized to a JSON string, or data passed in is already a JSON string
        if (PROVIDER.KAFKA.equals(getProvider()) && VALUE_FORMAT.JSON.equals(format)) {
            // if not set, set the key serializer to string
            if (config.getProperty(PREFIX + "kafka.key.serializer") == null) {
                LOGGER.info("MessagePublisher configuration:  no key serializer set, defaulting to " + DEFAULT_SERIALIZER);
                config.setProperty(PREFIX + "kafka.key.serializer", DEFAULT_SERIALIZER);
            }

            String valueSer = config.getProperty(PREFIX + "kafka.value.serializer");

            // The JSON string must be sent with the string serializer, so any other configured
            // value serializer is replaced.
            if (valueSer == null || !valueSer.equals(DEFAULT_SERIALIZER)) {
                // JSON messages are sent as strings, so the value serializer must be the string serializer
                if (valueSer != null) {
                    LOGGER.info("MessagePublisher configuration:  JSON format specified, overwriting configured value serializer to " + DEFAULT_SERIALIZER);
                }
                
                config.setProperty(PREFIX + "kafka.value.serializer", DEFAULT_SERIALIZER);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PublisherConfig) {
            // Equality compares the filtered properties, but the factory maps by identity and does
            // not use it.
            return config.equals(((PublisherConfig) obj).config);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return config.hashCode();
    }
}
