/*
 * Exposes static native methods, implemented in the teigha_jni library, for initializing it,
 * opening and closing files, creating a renderer of a given width and height, rendering frames and
 * changing the view. The class keeps no Java state, so all work happens in native code.
 */
package com.eltalia.android;

import android.util.Log;

import com.garmevan.ue.Trace;
import com.google.firebase.crash.FirebaseCrash;

public class TeighaDWGJni {
    static
    {
    	try
    	{
    		// Runs once, when the class is first initialized and before any native method here can
    		// be called.
    		System.loadLibrary("teigha_jni");
    	}
    	catch(UnsatisfiedLinkError e)
    	{
    		// The load failure is logged to three sinks and swallowed, so class initialization
    		// still completes, but any later call to these native methods throws
    		// UnsatisfiedLinkError.
    		Log.e("JNI", "WARNING: Could not load teigha_jni.so");
            Trace.log(Trace.LogType.Error, "Error: Could not load teigha_jni.so");
            FirebaseCrash.log("WARNING: Could not load teigha_jni.so");
            FirebaseCrash.report(e);
    	}
    }

    public static native boolean init(String teighaLibraryPath);
    public static native boolean finit();

    public static native boolean open(String strPath);
    public static native boolean close();
    public static native boolean isValidFile(String strPath);

    public static native boolean createRenderer(int w, int h);
    public static native boolean destroyRenderer();

    // Rendering
    public static native boolean renderFrame();

    // View
    public static native boolean zoom(double factor);
    public static native boolean pan(int screenX, int screenY);
    public static native String[] getLayoutList();
    public static native void switchLayout(String layoutName);
    public static native boolean viewOrbit(float angleX, float angleY);
    public static native boolean viewTranslate(float x, float y);
    public static native boolean viewScale(float s);
    public static native boolean viewCanRotate();
    public static native boolean viewRotate(float angle);
    public static native boolean viewRegen();
    public static native int viewGetRenderMode();
    public static native boolean viewSetRenderMode(int renderMode);

    public static native String[] getDependentFiles();
}
