/*
 * Holds one custom permission name as a string constant.
 */
package com.taldario.parkapp;

public final class Manifest {
    public static final class permission {
        public static final String DEVICE_STATE = "com.ut.permission.DEVICE_STATE";
    }
}
