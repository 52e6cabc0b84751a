// Small replacement for the Biscuit image compression library (com.seek.biscuit), written from the app's callers.
package com.seek.biscuit;

public class CompressException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompressException(String message) {
        super(message);
    }

    public CompressException(String message, Throwable cause) {
        super(message, cause);
    }
}
