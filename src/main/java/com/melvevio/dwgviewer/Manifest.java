/*
 * Holds the app's custom permission name as a string constant.
 */
package com.melvevio.dwgviewer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melvevio.dwgviewer.permission.C2D_MESSAGE";
    }
}
