/*
 * Declares app-specific permission name constants for cloud-to-device and ADM push messages.
 */
package elvenix.apprendre.francais;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "elvenix.apprendre.francais.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "elvenix.apprendre.francais.permission.RECEIVE_ADM_MESSAGE";
    }
}
