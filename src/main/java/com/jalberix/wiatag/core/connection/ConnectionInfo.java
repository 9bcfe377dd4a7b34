/*
 * Immutable connection parameters: every field is final and set once by the constructor. Being
 * Serializable, the whole object goes into an Intent as one extra. Every field here is a primitive
 * or a String, and a field of any other type would also have to be serializable.
 */
package com.jalberix.wiatag.core.connection;

import java.io.Serializable;

/**
 * Where and as which unit to connect; travels between components as an intent extra.
 */
public class ConnectionInfo implements Serializable {
    public final String host;
    public final int port;
    public final String unitId;
    public final String password;
    public final boolean roamingAllowed;
    public final boolean loginData;
    public final long configCrc;

    public ConnectionInfo(String host, int port, String unitId, String password, boolean roamingAllowed,
                          boolean loginData, long configCrc) {
        this.host = host;
        this.port = port;
        this.unitId = unitId;
        this.password = password;
        this.roamingAllowed = roamingAllowed;
        this.loginData = loginData;
        this.configCrc = configCrc;
    }
}
