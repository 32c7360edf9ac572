/*
 * Turns an action message into a handler by its "type" field and runs that handler with an
 * ActionHandlerContext. factoryObject compares the type with the jsonName of each enum constant,
 * then builds the matching class through its constructor taking a JSONObject. Subclasses read
 * their settings from config. setContext has to come before run, since run only passes on the
 * stored context.
 */
package com.nortafen.m2m.internal.actions;

import org.json.JSONObject;

/**
 * One action sent by the API host or a push. The message's "type" picks the handler, which reads
 * the rest of the message as its config. Run it on ExecutorUtil after setContext().
 */
public abstract class ActionHandler implements Runnable {

    protected JSONObject config;
    private ActionHandlerContext context;

    public ActionHandler(JSONObject jsonMessage) {
        this.config = jsonMessage;
    }

    protected abstract void handle(ActionHandlerContext actionContext);

    public void setContext(ActionHandlerContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Without an earlier setContext, handle receives null.
        handle(context);
    }

    public enum Type {
        CONFIG("config", ConfigActionHandler.class),
        QUEUE_INTERSTITIAL("queue_interstitial", QueueInterstitialActionHandler.class),
        DISPLAY_INTERSTITIAL("display_interstitial", DisplayInterstitialActionHandler.class);

        public final String jsonName;
        private final Class<? extends ActionHandler> handlerClass;

        Type(String jsonName, Class<? extends ActionHandler> handlerClass) {
            this.jsonName = jsonName;
            this.handlerClass = handlerClass;
        }

        public static ActionHandler factoryObject(JSONObject jsonMessage) throws ActionHandlerFactoryException {
            // A missing type reads as "", which matches no jsonName, so such a message ends in the
            // unknown type exception.
            String type = jsonMessage.optString("type");
            for (Type t : values()) {
                if (t.jsonName.equals(type)) {
                    try {
                        // getConstructor finds only a public constructor taking exactly a
                        // JSONObject. A handler class without one, or one whose constructor
                        // throws, is reported as a factory exception with the cause attached.
                        return t.handlerClass.getConstructor(JSONObject.class).newInstance(jsonMessage);
                    } catch (ReflectiveOperationException e) {
                        throw new ActionHandlerFactoryException("Cannot build the " + type + " handler", e);
                    }
                }
            }
            throw new ActionHandlerFactoryException("Unknown action type " + type, null);
        }
    }
}
