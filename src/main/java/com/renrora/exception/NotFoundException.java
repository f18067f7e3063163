/*
 * Unchecked exception carrying only a message, with no wrapped cause.
 */
package com.renrora.exception;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
