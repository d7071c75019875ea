package com.lanteza.meter;

/** An internal failure that the app reports and does not expect to recover from. */
final class AppException extends RuntimeException {

    AppException(String message) {
        super(message);
    }

    AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
