/*
 * Checked exception that carries only a message, which callers must catch or declare.
 */
package com.galvovik.advantage;

/**
 * The plugin that asks for a licence has no unique id.
 */
public class NoPluginUniqueIdException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoPluginUniqueIdException(String message) {
        super(message);
    }
}
