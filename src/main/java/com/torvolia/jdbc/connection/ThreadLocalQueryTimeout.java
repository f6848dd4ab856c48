/*
 * Holds a per-thread query timeout that, when set, overrides the global one in
 * ConnectionProxy.setQueryTimeout; null means no override.
 */
package com.torvolia.jdbc.connection;

public class ThreadLocalQueryTimeout {
    private static ThreadLocal<Integer> localQueryTimeout = new ThreadLocal<Integer>();

    public static void setLocalQueryTimeout(Integer localQueryTimeoutInSecs) {
        localQueryTimeout.set(localQueryTimeoutInSecs);
    }

    public static Integer getLocalQueryTimeout() {
        return localQueryTimeout.get();
    }
}
