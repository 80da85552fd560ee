/*
 * Holds the custom permission name string the app defines for C2D messaging.
 */
package it.galnetia.android.appning;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.galnetia.android.appning.permission.C2D_MESSAGE";
    }
}
