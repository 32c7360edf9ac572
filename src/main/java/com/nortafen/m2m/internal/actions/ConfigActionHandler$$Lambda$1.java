package com.nortafen.m2m.internal.actions;

// Runnable that forwards to the handler's deferred handle logic.
final class ConfigActionHandler$$Lambda$1 implements Runnable {
    private final ConfigActionHandler handler;
    private ConfigActionHandler$$Lambda$1(ConfigActionHandler handler) { this.handler = handler; }
    private static Runnable get(ConfigActionHandler handler) { return new ConfigActionHandler$$Lambda$1(handler); }
    /**
     * Every call builds a new instance bound to the given handler; none is cached.
     */
    public static Runnable lambdaFactory$(ConfigActionHandler handler) { return new ConfigActionHandler$$Lambda$1(handler); }
    /**
     * Runs on whichever thread executes this Runnable.
     */
    @Override
    public void run() { handler._lambda$handle$0(); }
}
