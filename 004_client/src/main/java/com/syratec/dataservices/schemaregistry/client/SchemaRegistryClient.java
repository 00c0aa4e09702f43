/*
 * Wraps the schema registry's REST controllers behind blocking Java methods that return plain
 * values and turn error responses into domain exceptions. The constructor builds one HTTP client
 * per controller interface through createClient, plus one RetrofitCallProxyFactory that holds the
 * shared Caffeine cache, the ObjectMapper and the tolerance flag. Every public method uses the
 * same chain: a controller client creates the call and the factory proxies it. An optional error
 * consumer maps the status and first error detail to an exception, optional caching is switched
 * on, and execute returns the body. Instances come from newBuilder, whose Builder collects cache
 * limits, HTTP timeouts and optional OAuth credentials before build.
 */
package com.syratec.dataservices.schemaregistry.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.dataservices.schemaregistry.api.ApiPathVariables;
import com.syratec.dataservices.schemaregistry.api.ClientErrorCodes;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityCheckResponse;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityConfig;
import com.syratec.dataservices.schemaregistry.api.model.EventGroupResponse;
import com.syratec.dataservices.schemaregistry.api.model.MetadataShortResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRegisterResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaShortResponse;
import com.syratec.dataservices.schemaregistry.api.model.SubjectResponse;
import com.syratec.dataservices.schemaregistry.client.api.CompatibilityControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.ConfigControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.EventGroupControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.MetadataControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.SchemaControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.SubjectControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.util.AdditionalStringUtils;
import com.syratec.dataservices.schemaregistry.client.util.RetrofitCallProxyFactory;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidCompatibilityLevelException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.ReferenceNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SchemaNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.VersionNotFoundException;
import com.syratec.dataservices.schemaregistry.utils.HashUtils;
import com.syratec.dataservices.tools.http.exceptions.HttpException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpError;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.ser2cloudser.ServiceToCloudServiceAuthTokenProviderFactory;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.HttpUrl;

@Slf4j
public class SchemaRegistryClient {

    /**
     * Used by createClient whenever the supplied base URL has text but does not parse as an HTTP
     * URL, so a malformed address produces clients aimed at the local host rather than a
     * construction failure.
     */
    private static final String DEFAULT_BASE_URL = "http://localhost";

    /**
     * Shared by every public method; it alone holds the response cache given to the constructor,
     * so cached results from different methods live in one cache.
     */
    private final RetrofitCallProxyFactory callProxyFactory;
    /**
     * Each controller client comes from createClient and is null when the base URL has no text.
     */
    private final CompatibilityControllerClientApi compatibilityClient;
    private final ConfigControllerClientApi configClient;
    private final EventGroupControllerClientApi eventGroupClient;
    private final SchemaControllerClientApi schemaClient;
    private final MetadataControllerClientApi metadataClient;
    private final SubjectControllerClientApi subjectClient;

    protected SchemaRegistryClient(String baseUrl,
                                AuthTokenProvider authTokenProvider,
                                Cache<String, Object> responseCache,
                                ObjectMapper mapper,
                                HttpClientConfig clientConfig,
                                boolean tolerateRegistryAbsence) {
        // The cache, mapper and tolerance flag go only to the factory; the controller clients
        // receive just the URL, token provider and HTTP settings.
        this.callProxyFactory = new RetrofitCallProxyFactory(mapper, responseCache, tolerateRegistryAbsence);
        this.compatibilityClient = createClient(baseUrl, authTokenProvider, clientConfig, CompatibilityControllerClientApi.class);

        this.configClient = createClient(baseUrl, authTokenProvider, clientConfig, ConfigControllerClientApi.class);
        this.eventGroupClient = createClient(baseUrl, authTokenProvider, clientConfig, EventGroupControllerClientApi.class);
        this.schemaClient = createClient(baseUrl, authTokenProvider, clientConfig, SchemaControllerClientApi.class);
        this.subjectClient = createClient(baseUrl, authTokenProvider, clientConfig, SubjectControllerClientApi.class);
        this.metadataClient = createClient(baseUrl, authTokenProvider, clientConfig, MetadataControllerClientApi.class);
    }

    /**
     * The only public way to get an instance, since the constructor is protected and the Builder
     * constructor is package-private; the URL is not checked here but later in createClient.
     */
    public static Builder newBuilder(String baseUrl) {
        return new Builder(baseUrl);
    }

    /**
     * Returns the first detail of an error. When the list is null or empty it returns a synthetic
     * detail whose code is the numeric status as a string, for example "404", and whose message is
     * its reason phrase. Callers switch on the detail code, so a detail-less response normally
     * reaches their default branch and becomes a plain HttpException with the status.
     */
    private HttpErrorDetail getDetail(HttpError error) {
        if (error.getDetails() == null || error.getDetails().isEmpty()) {
            final HttpErrorDetail dummyDetail = new HttpErrorDetail();
            dummyDetail.setCode(String.valueOf(error.getCode()));
            dummyDetail.setMessage(HttpException.reasonPhrase(error.getCode()));
            return dummyDetail;
        }

        // Only the first detail is read; any further details on the same error play no part in
        // choosing an exception.
        return error.getDetails().get(0);
    }

    /**
     * Check whether {@code schema} is compatible with {@code subject}:{@code versionId} tuple.
     *
     *
     * @param subject the subject name
     * @param versionId schema version or 'latest'
     * @param schema the schema to check
     * @return {@code true} if status compatible
     */
    public boolean isCompatible(String subject, String versionId, SchemaRequest schema) {
        // The body is a CompatibilityCheckResponse and only its isCompatible flag is returned; no
        // cached step is requested here.
        return callProxyFactory
                .proxy(compatibilityClient.putCheckCompatibility(subject, versionId, schema))
                .errorConsumer((responseCode, response) -> {
                    // INVALID_VERSION is reported as a missing reference carrying the schema text
                    // from the request, unlike the subject-and-version lookups below, which pass
                    // an empty string.
                    switch (getDetail(response).getCode()) {
                        case ClientErrorCodes.SUBJECT_NOT_FOUND:
                            return new SubjectNotFoundException(subject);
                        case ClientErrorCodes.VERSION_NOT_FOUND:
                            return new VersionNotFoundException(subject, versionId);
                        case ClientErrorCodes.INVALID_AVRO_SCHEMA:
                            return new InvalidSchemaException();
                        case ClientErrorCodes.INVALID_VERSION:
                            return new ReferenceNotFoundException(subject, schema.getSchema());
                        default:
                            return HttpException.with(responseCode);
                    }
                })
                .execute()
                .isCompatible();
    }

    /**
     * Set global compatibility level.
     *
     * @param level New compatibility level to set
     * @return Applied compatibility level
     */
    public CompatibilityLevel setGlobalCompatibilityLevel(CompatibilityLevel level) {
        // The level is sent as its toString form. An INVALID_COMPATIBILITY_LEVEL detail becomes
        // InvalidCompatibilityLevelException naming that same string, and any other failure
        // becomes a status-only HttpException.
        return callProxyFactory
                .proxy(configClient.putConfig(new CompatibilityConfig(level.toString())))
                .errorConsumer((responseCode, response) -> {
                    if (ClientErrorCodes.INVALID_COMPATIBILITY_LEVEL.equals(getDetail(response).getCode())) {
                        return new InvalidCompatibilityLevelException(level.toString());
                    }

                    return HttpException.with(responseCode);
                })
                .execute()
                .getCompatibilityLevel();
    }

    /**
     * Get global compatibility level.
     *
     * @return Compatibility level
     */
    public CompatibilityLevel getGlobalCompatibilityLevel() {
        // No error consumer or cached step is attached here, so failures get the proxy's own
        // default handling.
        return callProxyFactory.proxy(configClient.getConfig())
                .execute()
                .getCompatibilityLevel();
    }

    /**
     * Set compatibility level for the particular subject.
     *
     * @param subject Subject name
     * @param level New compatibility level to set
     * @return Applied compatibility level
     */
    public CompatibilityLevel setSubjectCompatibilityLevel(String subject, CompatibilityLevel level) {
        // Subject-level counterpart of setGlobalCompatibilityLevel; besides an invalid level, a
        // SUBJECT_NOT_FOUND detail becomes SubjectNotFoundException.
        return callProxyFactory
                .proxy(configClient.putSubjectConfig(subject, new CompatibilityConfig(level.toString())))
                .errorConsumer((responseCode, response) -> {
                    switch (getDetail(response).getCode()) {
                        case ClientErrorCodes.INVALID_COMPATIBILITY_LEVEL:
                            return new InvalidCompatibilityLevelException(level.toString());
                        case ClientErrorCodes.SUBJECT_NOT_FOUND:
                            return new SubjectNotFoundException(subject);
                        default:
                            return HttpException.with(responseCode);
                    }
                })
                .execute()
                .getCompatibilityLevel();
    }

    /**
     * Get subject compatibility level
     *
     * @param subject Subject name
     * @return Compatibility level
     */
    public CompatibilityLevel getSubjectCompatibilityLevel(String subject) {
        return callProxyFactory
                .proxy(configClient.getSubjectConfig(subject))
                .errorConsumer((responseCode, response) -> {
                    if (ClientErrorCodes.SUBJECT_NOT_FOUND.equals(getDetail(response).getCode())) {
                        return new SubjectNotFoundException(subject);
                    }

                    return HttpException.with(responseCode);
                })
                .execute()
                .getCompatibilityLevel();
    }

    /**
     * Retrieve schema by id.
     *
     * @param schemaId Schema id to search for
     * @return the requested schema
     */
    public String getSchemaById(String schemaId) {
        // Cached with no condition, unlike the version lookups below that skip caching for the
        // latest alias; only the schema text of the response is returned.
        return callProxyFactory
                .proxy(schemaClient.getSchemaById(schemaId))
                .errorConsumer((responseCode, response) -> {
                    if (ClientErrorCodes.SCHEMA_NOT_FOUND.equals(getDetail(response).getCode())) {
                        return new SchemaNotFoundException(schemaId);
                    }

                    return HttpException.with(responseCode);
                })
                .cached()
                .execute()
                .getSchema();
    }

    /**
     * Get all registered event groups.
     *
     * @return Event groups
     */
    public Collection<String> getEventGroups() {
        // Arrays.asList wraps the returned array in a fixed-size list backed by it, so callers
        // cannot add or remove elements. No error consumer is set, so failures get the proxy's
        // default handling.
        return Arrays.asList(callProxyFactory
                .proxy(eventGroupClient.getEventGroups())
                .execute());
    }

    /**
     * Get subject which is bound to the event group.
     *
     * @param eventGroup event group name
     * @return Subject name
     */
    public String getSubject(String eventGroup) {
        return callProxyFactory
                .proxy(eventGroupClient.getSubject(eventGroup))
                .errorConsumer((responseCode, response) -> {
                    // A missing event group is reported as SubjectNotFoundException carrying the
                    // event group name, so callers catching that exception see the group name
                    // where a subject name would be.
                    if (ClientErrorCodes.EVENT_GROUP_NOT_FOUND.equals(getDetail(response).getCode())) {
                        return new SubjectNotFoundException(eventGroup);
                    }

                    return HttpException.with(responseCode);
                })
                .execute()
                .getSubject();
    }

    /**
     * Get registered subjects.
     *
     * @return Subjects
     */
    public Collection<String> getSubjects() {
        // Same fixed-size list wrapping and default failure handling as getEventGroups.
        return Arrays.asList(callProxyFactory
                .proxy(subjectClient.getSubjects())
                .execute());
    }

    /**
     * Get event group which is bound to the subject.
     *
     * @param subject Subject name
     * @return Event group name
     */
    public String getEventGroup(String subject) {
        // Reverse lookup of getSubject; only SUBJECT_NOT_FOUND gets a domain exception.
        return callProxyFactory
                .proxy(subjectClient.getEventGroup(subject))
                .errorConsumer((responseCode, response) -> {
                    if (ClientErrorCodes.SUBJECT_NOT_FOUND.equals(getDetail(response).getCode())) {
                        return new SubjectNotFoundException(subject);
                    }

                    return HttpException.with(responseCode);
                })
                .execute()
                .getEventGroup();
    }

    /**
     * Get all versions of particular subject.
     *
     * @param subjectId Subject name
     * @return Versions
     */
    public Collection<Integer> getSubjectVersions(String subjectId) {
        // The body is an Integer array, wrapped as a fixed-size list in the order the server
        // returned it.
        return Arrays.asList(callProxyFactory
                .proxy(subjectClient.getSubjectVersions(subjectId))
                .errorConsumer((responseCode, response) -> {
                    if (ClientErrorCodes.SUBJECT_NOT_FOUND.equals(getDetail(response).getCode())) {
                        return new SubjectNotFoundException(subjectId);
                    }

                    return HttpException.with(responseCode);
                })
                .execute());
    }

    /**
     * Get schema info by particular subject and version.
     *
     * @param subjectId Subject name
     * @param versionId schema version or 'latest'
     * @return Schema information
     */
    public SchemaResponse getSchemaInfoBySubjectAndVersion(String subjectId, String versionId) {
        // Caching is conditional: the predicate is false when versionId equals the latest alias,
        // which can resolve to a newer version after a registration, while a numbered version
        // names one fixed entry. For example, versionId "3" is cached and a repeat call can be
        // served from the cache, but the latest alias is fetched every time.
        return callProxyFactory
                .proxy(subjectClient.getSchemaInfoBySubjectAndVersion(subjectId, versionId))
                .errorConsumer((responseCode, response) -> {
                    // INVALID_VERSION is reported as ReferenceNotFoundException with an empty
                    // schema string, since this request carries no schema.
                    switch (getDetail(response).getCode()) {
                        case ClientErrorCodes.SUBJECT_NOT_FOUND:
                            return new SubjectNotFoundException(subjectId);
                        case ClientErrorCodes.VERSION_NOT_FOUND:
                            return new VersionNotFoundException(subjectId, versionId);
                        case ClientErrorCodes.INVALID_VERSION:
                            return new ReferenceNotFoundException(subjectId, "");
                        default:
                            return HttpException.with(responseCode);
                    }
                })
                .cached(() -> !ApiPathVariables.LATEST_VERSION_ID.equals(versionId))
                .execute();
    }

    /**
     * Get schema by particular subject and version id.
     *
     * @param subjectId Subject name
     * @param versionId schema version or 'latest'
     * @return Schema
     */
    public String getSchemaBySubjectAndVersion(String subjectId, String versionId) {
        // Same error mapping and latest-alias caching rule as getSchemaInfoBySubjectAndVersion;
        // the body is turned into a String with toString, so the result is that object's text
        // form.
        return callProxyFactory
                .proxy(subjectClient.getSchemaBySubjectAndVersion(subjectId, versionId))
                .errorConsumer((responseCode, response) -> {
                    switch (getDetail(response).getCode()) {
                        case ClientErrorCodes.SUBJECT_NOT_FOUND:
                            return new SubjectNotFoundException(subjectId);
                        case ClientErrorCodes.VERSION_NOT_FOUND:
                            return new VersionNotFoundException(subjectId, versionId);
                        case ClientErrorCodes.INVALID_VERSION:
                            return new ReferenceNotFoundException(subjectId, "");
                        default:
                            return HttpException.with(responseCode);
                    }
                })
                .cached(() -> !ApiPathVariables.LATEST_VERSION_ID.equals(versionId))
                .execute()
                .toString();
    }

    /**
     * Register new schema for particular subject.
     *
     * @param subjectId Subject name
     * @param schema New schema to register
     * @return New schema id
     */
    public String registerNewSchemaForSubject(String subjectId, SchemaRequest schema) {
            // The cache key comes from the hash of the schema text alone, so registering the same
            // text again, even under another subject, maps to the same cache entry while it lives.
            // The tolerance behaviour builds a SchemaRegisterResponse whose id is that same hash.
            // When the factory falls back to it, the caller gets the hash as the schema id.
            return callProxyFactory
                    .proxy(subjectClient.postNewSchemaForSubject(subjectId, schema))
                    .errorConsumer((responseCode, response) -> {
                        // Any 409 is taken as an incompatibility whatever its detail code; a 422
                        // maps to InvalidSchemaException only with detail INVALID_AVRO_SCHEMA, and
                        // every other 422 becomes a plain HttpException.
                        if (409 == responseCode) {
                            return new IncompatibleSchemaException();
                        } else if (422 == responseCode &&
                                ClientErrorCodes.INVALID_AVRO_SCHEMA.equals(getDetail(response).getCode())) {
                            return new InvalidSchemaException();
                        }

                        return HttpException.with(responseCode);
                    })
                    .cached()
                    .requestBasedCacheKeyMapper(request ->
                            HashUtils.getSchemaHash(schema.getSchema()))
                    .toleranceBehavior(request ->
                            new SchemaRegisterResponse(HashUtils.getSchemaHash(schema.getSchema())))
                    .execute().getId();
    }

    /**
     * Delete specified subject.
     *
     * @param subjectId Subject to delete
     * @return Deleted version
     */
    public int deleteSubject(String subjectId) {
        // The body is unboxed to int, as the declared return type requires; only SUBJECT_NOT_FOUND
        // gets a domain exception.
        return callProxyFactory
                .proxy(subjectClient.deleteSubject(subjectId))
                .errorConsumer((responseCode, response) -> {
                    if (ClientErrorCodes.SUBJECT_NOT_FOUND.equals(getDetail(response).getCode())) {
                        return new SubjectNotFoundException(subjectId);
                    }

                    return HttpException.with(responseCode);
                })
                .execute();
    }

    /**
     * Delete a specific version of the schema registered under this subject.
     *
     * @param subjectId Subject of the schema
     * @param versionId Deleted schema version or 'latest'
     * @return Deleted version
     */
    public int deleteSchemaBySubjectAndVersion(String subjectId, String versionId) {
        // Uses the same error mapping as the version lookups. This method does not touch the
        // response cache, so entries cached by earlier lookups for the same subject and version
        // stay until they expire or are evicted.
        return callProxyFactory
                .proxy(subjectClient.deleteSchemaBySubjectAndVersion(subjectId, versionId))
                .errorConsumer((responseCode, response) -> {
                    switch (getDetail(response).getCode()) {
                        case ClientErrorCodes.SUBJECT_NOT_FOUND:
                            return new SubjectNotFoundException(subjectId);
                        case ClientErrorCodes.VERSION_NOT_FOUND:
                            return new VersionNotFoundException(subjectId, versionId);
                        case ClientErrorCodes.INVALID_VERSION:
                            return new ReferenceNotFoundException(subjectId, "");
                        default:
                            return HttpException.with(responseCode);
                    }
                })
                .execute();
    }

    /**
     * Get metadata of the event group.
     *
     * @param eventGroup event group name
     * @return metadata information
     */
    public String getEventGroupMetadata(String eventGroup) {
        // Cached with no condition; only the metadata field of the response is returned.
        return callProxyFactory
                .proxy(metadataClient.getEventGroupMetadata(eventGroup))
                .errorConsumer((responseCode, response) -> {
                    // Unlike the other methods, this mapping checks only the HTTP status: any 404
                    // becomes SchemaNotFoundException with the event group name, whatever the
                    // detail code.
                    if (404 == responseCode) {
                        return new SchemaNotFoundException(eventGroup);
                    }

                    return HttpException.with(responseCode);
                })
                .cached()
                .execute()
                .getMetadata();
    }

    /**
     * Returns null instead of throwing when the base URL has no text or no API class is given, so
     * a client built with a blank URL holds null controller clients.
     */
    private <T> T createClient(String baseUrl,
                               AuthTokenProvider authTokenProvider,
                               HttpClientConfig clientConfig,
                               Class<T> apiClass) {
        if (!AdditionalStringUtils.hasText(baseUrl) || apiClass == null) {
            return null;
        }

        ServiceClientBuilder builder;
        try {
            // Called only as a check: HttpUrl.get throws IllegalArgumentException for text that is
            // not a well-formed http or https URL, and its result is discarded. For example,
            // "localhost:8080" without a scheme fails the parse, and the builder is pointed at
            // DEFAULT_BASE_URL instead.
            HttpUrl.get(baseUrl);
            builder = new ServiceClientBuilder(baseUrl, apiClass);
        } catch (IllegalArgumentException ex) {
            builder = new ServiceClientBuilder(DEFAULT_BASE_URL, apiClass);
        }

        // Without a provider or config the ServiceClientBuilder's own defaults apply; the Builder
        // always passes a non-null config, so that null check matters only to other callers of the
        // protected constructor.
        if (authTokenProvider != null) {
            builder.setAuthTokenProvider(authTokenProvider);
        }

        if (clientConfig != null) {
            builder.setHttpClientConfiguration(clientConfig);
        }

        // The cast is unchecked and relies on the builder having been given apiClass; every client
        // is marked for the cloud request destination.
        return (T) builder
                .setRequestDestination(RequestDestination.CLOUD)
                .build();
    }

    /**
     * Collects settings for one or more clients. The HttpClientConfig is created once per Builder
     * and changed in place by the http setters, so clients built from the same Builder share that
     * object, while build creates a fresh cache each time.
     */
    public static class Builder {

        private final String baseUrl;
        private final HttpClientConfig clientConfig;
        /**
         * Default cache bounds: at most 5,000 entries, each expiring 5 minutes after it was
         * written or 5 minutes after it was last read, whichever comes first.
         */
        private long maximumSize = 5_000;
        private long expireAfterWriteMs = TimeUnit.MINUTES.toMillis(5);
        private long expireAfterAccessMs = TimeUnit.MINUTES.toMillis(5);

        /**
         * Passed to the token provider as catWaitTimeoutMillis. It is read when oAuth is called,
         * so it must be set before oAuth to have any effect.
         */
        private long accessTokenRetrievalTimeoutMs = TimeUnit.SECONDS.toMillis(1);
        private ObjectMapper mapper;
        /**
         * On by default; the flag is only handed to RetrofitCallProxyFactory, which decides what
         * tolerating an absent registry means.
         */
        private boolean tolerateRegistryAbsence = true;
        /**
         * Stays null unless oAuth receives three values with text; while it is null, the clients
         * are built without an auth token provider.
         */
        private AuthTokenProvider authTokenProvider = null;

        Builder(String baseUrl) {
            this.mapper = new ObjectMapper();
            this.baseUrl = baseUrl;
            this.clientConfig = HttpClientConfig.createDefault();
        }

        public Builder objectMapper(ObjectMapper mapper) {
            // Null is rejected at once with NullPointerException rather than surfacing at build
            // time.
            this.mapper = Objects.requireNonNull(mapper);
            return this;
        }

        /**
         * Passed unchanged to Caffeine at build time, which rejects a negative size.
         */
        public Builder cacheMaximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }

        /**
         * Milliseconds, passed unchanged to Caffeine at build time, which rejects a negative
         * duration; the access-expiry setter below works the same way.
         */
        public Builder cacheExpireAfterWriteMs(long durationMs) {
            this.expireAfterWriteMs = durationMs;
            return this;
        }

        public Builder cacheExpireAfterAccessMs(long durationMs) {
            this.expireAfterAccessMs = durationMs;
            return this;
        }

        public Builder accessTokenRetrievalTimeoutMs(long accessTokenRetrievalTimeoutMs) {
            this.accessTokenRetrievalTimeoutMs = accessTokenRetrievalTimeoutMs;
            return this;
        }

        public Builder tolerateRegistryAbsence(boolean tolerate) {
            this.tolerateRegistryAbsence = tolerate;
            return this;
        }

        /**
         * The timeout is converted to whole seconds by toSeconds, so fractions are dropped and
         * anything under one second becomes 1; for example, 1500 ms gives 1 and 0 ms gives 1.
         */
        public Builder httpConnectTimeout(long timeout, TimeUnit unit) {
            this.clientConfig.setConnectionTimeOutInSeconds(toSeconds(timeout, unit));
            return this;
        }

        /**
         * Duration form of the same setting; seconds come from getSeconds, which rounds toward
         * negative infinity, so a negative duration also ends up as 1.
         */
        public Builder httpConnectTimeout(Duration duration) {
            this.clientConfig.setConnectionTimeOutInSeconds(toSeconds(duration));
            return this;
        }

        public Builder httpReadTimeout(long timeout, TimeUnit unit) {
            this.clientConfig.setReadTimeOutInSeconds(toSeconds(timeout, unit));
            return this;
        }

        public Builder httpReadTimeout(Duration duration) {
            this.clientConfig.setReadTimeOutInSeconds(toSeconds(duration));
            return this;
        }

        /**
         * Passed straight to the shared config with no range check here.
         */
        public Builder httpMaxConnectionsPerHost(int maxConnectionsPerHost) {
            this.clientConfig.setMaxConnectionsPerHost(maxConnectionsPerHost);
            return this;
        }

        public Builder httpPooledConnectionTimeout(long timeout, TimeUnit unit) {
            this.clientConfig.setPooledConnectionTimeOutInSeconds(toSeconds(timeout, unit));
            return this;
        }

        public Builder httpPooledConnectionTimeout(Duration duration) {
            this.clientConfig.setPooledConnectionTimeOutInSeconds(toSeconds(duration));
            return this;
        }

        /**
         * Passed straight to the shared config with no range check here.
         */
        public Builder httpMaxRetries(int maxRetries) {
            this.clientConfig.setMaxRetries(maxRetries);
            return this;
        }

        /**
         * The baseUrl parameter is the auth host, sent as cloudAuthHostname, and it shadows the
         * registry URL field. If any of the three values is blank, only a log line is written, and
         * any provider set by an earlier oAuth call stays in place.
         */
        public Builder oAuth(String baseUrl, String clientId, String clientSecret) {
            if (!AdditionalStringUtils.hasText(baseUrl) ||
                    !AdditionalStringUtils.hasText(clientId) ||
                    !AdditionalStringUtils.hasText(clientSecret)) {
                log.info("OAuth credentials are incomplete, client will be created without them");
            } else {
                final Map<String, String> params =  new HashMap<>();
                params.put("cloudAuthHostname", baseUrl);
                params.put("catWaitTimeoutMillis", Long.toString(accessTokenRetrievalTimeoutMs));

                // The client id and secret are captured by suppliers; the factory gets the service
                // name from ApiPathVariables and the two parameters built above.
                authTokenProvider = new ServiceToCloudServiceAuthTokenProviderFactory(
                        ApiPathVariables.SERVICE_NAME,
                        () -> clientId,
                        () -> clientSecret)
                            .create(params);
            }

            return this;
        }

        /**
         * Each call builds a new Caffeine cache from the current limits, so clients from separate
         * build calls never share cached responses.
         */
        public SchemaRegistryClient build() {
            return new SchemaRegistryClient(
                    baseUrl,
                    authTokenProvider,
                    Caffeine.newBuilder()
                            .maximumSize(maximumSize)
                            .expireAfterWrite(expireAfterWriteMs, TimeUnit.MILLISECONDS)
                            .expireAfterAccess(expireAfterAccessMs, TimeUnit.MILLISECONDS)
                            .build(),
                    mapper,
                    clientConfig,
                    tolerateRegistryAbsence
            );
        }

        /**
         * Converts given {@code timeout} to seconds where non-positive results are converted to {@code 1}.
         *
         * @param timeout from
         * @param unit from
         * @return seconds
         */
        private int toSeconds(long timeout, TimeUnit unit) {
            // TimeUnit.toSeconds truncates. Math.toIntExact throws ArithmeticException when the
            // seconds do not fit in an int, for example a timeout of Long.MAX_VALUE seconds.
            final int result = Math.toIntExact(Objects.requireNonNull(unit).toSeconds(timeout));
            return (result <= 0) ? 1 : result;
        }

        private int toSeconds(Duration duration) {
            // getSeconds floors, so Duration.ofMillis(-500) gives -1 and Duration.ofMillis(999)
            // gives 0, and both become 1; a duration past int range of seconds throws
            // ArithmeticException.
            final int result = Math.toIntExact(Objects.requireNonNull(duration).getSeconds());
            return (result <= 0) ? 1 : result;
        }
    }

}
