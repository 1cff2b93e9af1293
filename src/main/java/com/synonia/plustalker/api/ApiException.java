/*
 * Checked exception carrying only a message; only code in the api package can construct it.
 */
package com.synonia.plustalker.api;

public class ApiException extends Exception {
    ApiException(String message) {
        super(message);
    }
}
