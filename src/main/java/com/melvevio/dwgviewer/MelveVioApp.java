package com.melvevio.dwgviewer;

import android.app.Application;

public class MelveVioApp extends Application {
	// the drawing being shown, set by DWGActivity and read by DWGViewer
	public String mFileName;
}
