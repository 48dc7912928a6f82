/*
 * Exposes the app's cloud-to-device message permission name as one string constant.
 */
package com.belroto.partneratarikafa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belroto.partner.atarikafaofficial.permission.C2D_MESSAGE";
    }
}
