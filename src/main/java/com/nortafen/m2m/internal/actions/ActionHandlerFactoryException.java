package com.nortafen.m2m.internal.actions;

/**
 * An action message that names no known type, or that cannot be read.
 */
public class ActionHandlerFactoryException extends Exception {

    public ActionHandlerFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
