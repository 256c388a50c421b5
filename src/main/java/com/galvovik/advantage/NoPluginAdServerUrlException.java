/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.galvovik.advantage;

/**
 * The plugin licence is valid, but the plugin has no valid ad server URL.
 */
public class NoPluginAdServerUrlException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoPluginAdServerUrlException(String message) {
        super(message);
    }
}
