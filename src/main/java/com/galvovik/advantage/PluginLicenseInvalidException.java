/*
 * Checked exception with only a message, which callers must catch or declare.
 */
package com.galvovik.advantage;

/**
 * The license server refused the licence for a plugin.
 */
public class PluginLicenseInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginLicenseInvalidException(String message) {
        super(message);
    }
}
