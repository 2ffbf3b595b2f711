package com.melvevio.dwgviewer;

import java.util.Locale;

public class FileUtil {
	private static final String[] UNITS = {"B", "KB", "MB", "GB"};

	/** The last part of a path. */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** A size in bytes as readable text, such as "1.50 KB". */
	public static String getFileSize(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0)
			return size + " " + UNITS[0];
		return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
	}
}
