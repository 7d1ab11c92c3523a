/*
 * Exposes the C2D_MESSAGE permission name, which uses the th.co.daldero.ag.android prefix rather
 * than this package's.
 */
package jp.co.cyberagent.base;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="th.co.daldero.ag.android.permission.C2D_MESSAGE"; 
    } 
}
