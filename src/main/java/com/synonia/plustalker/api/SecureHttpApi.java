/*
 * Declares a callback for a JSON request: success receives the response body, failure the status,
 * cause and error body.
 */
package com.synonia.plustalker.api;

import org.json.JSONObject;

public class SecureHttpApi {

    public interface ResponseHandler {
        void OnSuccess(JSONObject response);

        void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse);

    }
}
