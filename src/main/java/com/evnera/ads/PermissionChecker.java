/*
 * One eagerly built instance holds a single boolean in memory only. Callers set it from the
 * server's answer and read it anywhere in the process.
 */
package com.evnera.ads;

/**
 * Holds whether this user is on call standby, as last accepted by the server, for the whole
 * process. A new process starts off standby.
 */
public class PermissionChecker {
    private static PermissionChecker instance = new PermissionChecker();

    private boolean permitted;

    private PermissionChecker() {
    }

    public static PermissionChecker getInstance() {
        return instance;
    }

    public boolean isPermitted() {
        return permitted;
    }

    public void setPermitted(boolean permitted) {
        this.permitted = permitted;
    }
}
