/*
 * Checked exception for JSON text that cannot be read as expected.
 */
package com.evvera.common.json;

public class JsonParseException extends Exception {
    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
