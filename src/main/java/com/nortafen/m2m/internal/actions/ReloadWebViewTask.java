/*
 * Adapts a ConfigActionHandler to Runnable: run() calls the handler's reloadWebView(), so the
 * reload can be passed wherever a task is expected, and each create() call gives a new task.
 */
package com.nortafen.m2m.internal.actions;

// Runnable that forwards to the handler's deferred handle logic.
final class ReloadWebViewTask implements Runnable {
    private final ConfigActionHandler handler;
    private ReloadWebViewTask(ConfigActionHandler handler) { this.handler = handler; }
    private static Runnable get(ConfigActionHandler handler) { return new ReloadWebViewTask(handler); }
    public static Runnable create(ConfigActionHandler handler) { return new ReloadWebViewTask(handler); }
    @Override
    public void run() { handler.reloadWebView(); }
}
