/*
 * Holds one constant: the full name of the app's C2D_MESSAGE permission, kept as a string.
 */
package th.co.daldero.ag.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="th.co.daldero.ag.android.permission.C2D_MESSAGE";
    }
}
