/*
 * Offers info, debug and warn entry points keyed by class or string tag; callers still evaluate
 * their arguments, including concatenated messages.
 */
package com.zalveno.ddb.utils;

/**
 * Logging facade; all calls are no-ops.
 */
public class AppLog {

    public static void logInfo(Class<?> classz, String msg) {
    }

    public static void logDebug(Class<?> classz, String msg) {
    }

    public static void logDebug(String tag, String msg) {
    }
    

    public static void logWarn(Class<?> classz, String msg) {
    }

    public static void logWarn(String tag, String msg) {
    }
    
}
