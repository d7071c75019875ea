package com.lanteza.meter;

// Unchecked exception wrapping a cause.
final class AppRuntimeException extends RuntimeException {
    // Create exception.
    AppRuntimeException(String message, Throwable cause) {
        // Unchecked, so callers need not declare it. The message and cause go to RuntimeException
        // as given.
        super(message, cause);
    }
}
