/*
 * Tagged logger gated by a per-instance enabled flag that starts false. Each of the five level
 * methods walks the message in 1000-character slices, and the four short names forward to them.
 * logObject appends the object's class and toString.
 */
package com.dalvovo.sr.utils;

@SuppressWarnings("SameParameterValue")
public final class Logger {
    public final String tag;
    /**
     * Public and mutable, so callers switch output per Logger instance; nothing in the constructor
     * turns it on.
     */
    public boolean enabled;

    public Logger(String tag){
        this.tag = tag;
        enabled = false;
    }

    /**
     * The slice bounds are computed only when enabled. A 2500-character message gives i = 0..2, so
     * the slices are [0,1000), [1000,2000) and [2000,2500). A length that is an exact multiple of
     * 1000 adds a final empty slice. A null msg throws on length() even when disabled.
     */
    public final void logVerbose(String msg){for(int i = 0; i <= msg.length() / 1000; i++){
        final int k = i * 1000; int n = ((i + 1) * 1000); if(n >= msg.length()) n = msg.length(); if(enabled) msg.substring(k, n);
    }}

    public final void logDebug(String msg){for(int i = 0; i <= msg.length() / 1000; i ++){
        final int k = i * 1000; int n = ((i+1) * 1000); if(n >= msg.length()) n = msg.length(); if(enabled) msg.substring(k, n);
    }}

    public final void logInfo(String msg){for(int i = 0; i <= msg.length() / 1000; i++){
        final int k = i * 1000; int n = ((i + 1) * 1000); if(n >= msg.length()) n = msg.length(); if(enabled) msg.substring(k, n);
    }}

    public final void logWarning(String msg){for(int i = 0; i <= msg.length() / 1000; i++){
        final int k = i * 1000; int n = ((i + 1) * 1000); if(n >= msg.length()) n = msg.length(); if(enabled) msg.substring(k, n);
    }}

    public final void logError(String msg){for(int i = 0; i <= msg.length() / 1000; i++){
        final int k = i * 1000; int n = ((i + 1) * 1000); if(n >= msg.length()) n = msg.length(); if(enabled) msg.substring(k, n);
    }}

    /**
     * Short aliases that forward to the matching level method without adding anything.
     */
    public final void debug(String msg){logDebug(msg);}

    public final void info(String msg){logInfo(msg);}

    public final void warn(String msg){logWarning(msg);}

    public final void error(String msg){logError(msg);}

    /**
     * The string is built only when enabled, so a null o throws NullPointerException only in that
     * case.
     */
    public final void logObject(String msg, Object o){
        if(enabled) {
            String s = msg + "[" + o.getClass() + "] " + o.toString();
        }
    }
}
