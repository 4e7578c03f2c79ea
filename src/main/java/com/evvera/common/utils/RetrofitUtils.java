package com.evvera.common.utils;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import retrofit2.Response;

public class RetrofitUtils {

    /**
     * A failed Retrofit call: either the exception that stopped it, or the error response with
     * its body parsed into the given RestError class.
     */
    public static class RestException extends RuntimeException {
        public interface RestError {
            String getUserMessage();
        }

        private final Response<?> response;
        private String jsonError;
        private RestError restError;

        /**
         * For a call that failed before any response arrived: getResponse returns null and there
         * is no error text.
         */
        public RestException(Exception e) {
            super(e);
            response = null;
        }

        /**
         * Reads the error body once. If reading fails, jsonError and restError stay null. If the
         * text is not valid JSON for errorClass, jsonError keeps the text and restError stays
         * null.
         */
        public RestException(Response<?> response, Class<? extends RestError> errorClass) {
            super(String.format("HTTP %d: %s", response.code(), response.message()));
            this.response = response;
            try {
                // An OkHttp response body can be read only once, so getJsonError keeps the text
                // read here.
                jsonError = response.errorBody() == null ? null : response.errorBody().string();
                if (jsonError != null) {
                    restError = new Gson().fromJson(jsonError, errorClass);
                }
            } catch (IOException | JsonSyntaxException ignored) {
            }
        }

        public Response<?> getResponse() {
            return response;
        }

        public String getJsonError() {
            return jsonError;
        }

        // null when the call failed without an error body that parses
        public RestError getRestError() {
            return restError;
        }
    }
}
