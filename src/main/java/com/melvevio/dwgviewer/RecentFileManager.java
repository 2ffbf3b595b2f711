/*
 * Keeps up to ten recently opened file names in private shared preferences, one per numbered key.
 * addToRecentFile reads the stored list, moves the name to the front, trims the list to the limit
 * and rewrites the keys from slot 0. getRecentFiles returns the names in that same order, newest
 * first.
 */
package com.melvevio.dwgviewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedList;

public class RecentFileManager {
	static final int mMaxFile = 10;
	static final String RECENT_FILE = "recent_file_2_";

	private static LinkedList<String> getRecentFileList(Context context) {
		LinkedList<String> fileList = new LinkedList<String>();
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_name),
				Context.MODE_PRIVATE);
		// Reads slots 0 to mMaxFile - 1; absent slots are skipped, so the list has no gaps
		// and is newest first.
		for (int i = 0; i < mMaxFile; i++) {
			String keyName = RECENT_FILE + i;
			String str = preferences.getString(keyName, null);
			if (str != null) {
				fileList.add(str);
			}
		}
		return fileList;
	}

	public static ArrayList<String> getRecentFiles(Context context) {
		LinkedList<String> fileList = getRecentFileList(context);
		ArrayList<String> list = new ArrayList<String>();
		for (String fileName : fileList) {
			list.add(fileName);
		}
		return list;
	}

	public static void addToRecentFile(Context context, String fileName) {
		LinkedList<String> fileList = getRecentFileList(context);
		// Removing the name before adding it keeps entries unique: adding b to [a, b, c] gives [b,
		// a, c].
		fileList.remove(fileName);
		fileList.addFirst(fileName);
		// With ten entries stored and a new name added, the list grows to eleven and the oldest
		// entry is dropped.
		if (fileList.size() > mMaxFile) {
			fileList.removeLast();
		}

		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_name),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		int i = 0;
		for (String string : fileList) {
			if (string != null) {
				String keyName = RECENT_FILE + i++;
				edit.putString(keyName, string);
			}
		}
		// commit writes synchronously, so a read straight after this sees the new order.
		edit.commit();
	}
}
