package com.dalrovan.androidscreenshot;

public final class Manifest { 
    public static final class permission { 
        /**
         * The permission string carries the th.co.daldero.ag.android prefix, not this package's.
         */
        public static final String C2D_MESSAGE="th.co.daldero.ag.android.permission.C2D_MESSAGE"; 
    } 
}
