/*
 * Unchecked exception wrapping a failure's message with its underlying cause.
 */
package com.renrora.exception;

public class DataAccessException extends RuntimeException {
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
