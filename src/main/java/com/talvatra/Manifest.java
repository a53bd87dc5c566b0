/*
 * Holds one permission name string as a code constant.
 */
package com.talvatra;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.example.googlemapspractice.permission.MAPS_RECEIVE";
    }
}
