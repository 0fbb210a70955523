/*
 * Holds the package's custom permission name as a static string constant.
 */
package com.dralafen.rcforb.client;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dralafen.rcforb.client.permission.C2D_MESSAGE";
    }
}
