/*
 * Unchecked exception carrying a message only; callers need not declare it.
 */
package com.renrora.exception;

public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
