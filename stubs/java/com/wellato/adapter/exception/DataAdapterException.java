// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.exception;

public class DataAdapterException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAdapterException(String message) {
        super(message);
    }

    public DataAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
