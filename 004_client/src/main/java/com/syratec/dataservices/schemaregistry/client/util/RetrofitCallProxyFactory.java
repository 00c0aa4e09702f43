/*
 * Wraps Retrofit calls so each can run with an optional read-through response cache, custom error
 * mapping and a fallback value for when the registry may be absent. The factory holds one mapper,
 * one Caffeine cache and the tolerance flag, and proxy() passes them to a new CallProxy for each
 * call. Callers chain the configuration setters before execute(), which either reads through the
 * cache or runs the request and turns failed responses and I/O errors into exceptions. When an
 * HttpException is thrown, tolerance is enabled and a behavior is set, the fallback result is
 * computed and cached under the request's key.
 */
package com.syratec.dataservices.schemaregistry.client.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.dataservices.tools.http.exceptions.HttpException;
import com.syratec.dataservices.tools.http.exceptions.client.BadRequestException;
import com.syratec.dataservices.tools.http.exceptions.client.NotFoundException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpError;
import com.github.benmanes.caffeine.cache.Cache;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;

@Slf4j
public class RetrofitCallProxyFactory {

    private final ObjectMapper mapper;
    private final Cache<String, Object> responseCache;
    private final boolean tolerateRegistryAbsence;

    public RetrofitCallProxyFactory(ObjectMapper mapper,
                                    Cache<String, Object> responseCache,
                                    boolean tolerateRegistryAbsence) {
        this.mapper = mapper;
        this.responseCache = responseCache;
        this.tolerateRegistryAbsence = tolerateRegistryAbsence;
        // This changes the mapper passed in, so every other user of that mapper also ignores
        // unknown fields from then on.
        if (mapper != null) {
            this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
    }

    public <T> CallProxy<T> proxy(Call<T> call) {
        return new CallProxy<>(call, mapper, responseCache, tolerateRegistryAbsence);
    }

    public static class CallProxy<T> {

        private final Call<T> call;
        private final ObjectMapper mapper;
        private final Cache<String, Object> responseCache;
        private final boolean tolerateRegistryAbsence;
        private ErrorConsumer errorConsumer = null;
        private Function<RequestBody, String> requestBasedCacheKeyMapper = null;
        private ToleranceBehaviorSupplier<T> toleranceBehavior = null;
        /**
         * By default the cache is bypassed and execute() runs the request directly.
         */
        private BooleanSupplier cacheCheckCriteria = () -> false;

        protected CallProxy(Call<T> call,
                            ObjectMapper mapper,
                            Cache<String, Object> responseCache,
                            boolean tolerateRegistryAbsence) {
            this.call = call;
            this.mapper = mapper;
            this.responseCache = responseCache;
            this.tolerateRegistryAbsence = tolerateRegistryAbsence;
        }

        public CallProxy<T> cached() {
            this.cacheCheckCriteria = () -> true;
            return this;
        }

        /**
         * The supplier is checked on every execute(), so whether caching applies can change from
         * one call to the next.
         */
        public CallProxy<T> cached(BooleanSupplier cacheCheckCriteria) {
            this.cacheCheckCriteria = Objects.requireNonNull(cacheCheckCriteria);
            return this;
        }

        public CallProxy<T> errorConsumer(ErrorConsumer errorConsumer) {
            this.errorConsumer = Objects.requireNonNull(errorConsumer);
            return this;
        }

        public CallProxy<T> toleranceBehavior(ToleranceBehaviorSupplier<T> toleranceBehavior) {
            this.toleranceBehavior = toleranceBehavior;
            return this;
        }

        public CallProxy<T> requestBasedCacheKeyMapper(Function<RequestBody, String> requestBasedCacheKeyMapper) {
            this.requestBasedCacheKeyMapper = Objects.requireNonNull(requestBasedCacheKeyMapper);
            return this;
        }

        @SuppressWarnings("unchecked")
        public T execute() {
            try {
                if (cacheCheckCriteria.getAsBoolean()) {
                    return retrieveFromCache();
                } else {
                    return executeRequest();
                }
            } catch (HttpException httpException) {
                // Fall back to the tolerance behavior (cached per key) when the registry is allowed to be absent
                if (tolerateRegistryAbsence && (toleranceBehavior != null)) {
                    try {
                        // This uses the same key as cached responses, so a fallback stored here is
                        // returned by later cached reads of that request until it is evicted. If
                        // building the key fails, the original HttpException is rethrown.
                        return (T) responseCache.get(getCacheKey(), requestPath -> toleranceBehavior.get(call.request()));
                    } catch (Exception e) {
                        log.error("Failed to apply tolerance behavior, " + e.getMessage(), e);
                        throw httpException;
                    }
                }
                throw httpException;
            }
        }

        @SuppressWarnings("unchecked")
        private T retrieveFromCache() {
            try {
                // On a miss Caffeine runs the request. An exception from the request leaves
                // nothing cached, and a null body is not stored. An IllegalArgumentException only
                // comes from building the key, and then the request runs uncached.
                return (T) responseCache.get(getCacheKey(), requestPath -> executeRequest());
            } catch (IllegalArgumentException e) {
                return executeRequest();
            }
        }

        private String getCacheKey() {
            try {
                // The key is the full URL string. With a body mapper, its output is appended with
                // no separator, so different bodies to one URL get separate entries.
                String cacheKey = call.request().url().toString();
                if ((call.request().body() != null) && (requestBasedCacheKeyMapper != null)) {
                    cacheKey = cacheKey + requestBasedCacheKeyMapper.apply(call.request().body());
                }
                return cacheKey;
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }

        private T executeRequest() {
            try {
                var r = call.execute();
                if (!r.isSuccessful()) {
                    // A missing error body fails with a NullPointerException, which is not mapped
                    // below. An unparsable one raises an IOException that becomes a
                    // BadRequestException.
                    var exceptionResponse = mapper.readValue(Objects.requireNonNull(r.errorBody()).bytes(), HttpError.class);
                    log.warn("Got an error during HTTP " + call.request().method() +
                            " request for path " + call.request().url().toString() + ": " + exceptionResponse);
                    if (errorConsumer == null) {
                        throw HttpException.with(r.code());
                    } else {
                        // The consumer returns the exception instead of throwing it, so it picks
                        // the type. Only an HttpException triggers the tolerance fallback in
                        // execute().
                        throw errorConsumer.accept(r.code(), exceptionResponse);
                    }
                } else {
                    return r.body();
                }
            } catch (ConnectException e) {
                log.error(e.getMessage(), e);
                throw new NotFoundException(e.getMessage(), e);
            } catch (IOException e) {
                log.error("Got an error during HTTP " + call.request().method() +
                        " request for path " + call.request().url().toString() + ": " + e.getMessage(), e);
                throw new BadRequestException(e.getMessage(), e);
            }
        }
    }

    @FunctionalInterface
    public interface ErrorConsumer {
        /**
         * Receives the HTTP status and the parsed error body and returns the exception to throw.
         */
        RuntimeException accept(Integer errorCode, HttpError errorMessage);
    }

    @FunctionalInterface
    public interface ToleranceBehaviorSupplier<T> {
        /**
         * Builds a substitute result from the failed request.
         */
        T get(Request request);
    }
}
