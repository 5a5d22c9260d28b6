/*
 * Holds one bookmark row as a list group, together with the child rows shown beneath it.
 */
package com.norlabex.myweather;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class BookmarkGroup {

	public ContentValues data;
	public final List<ContentValues> children = new ArrayList<>();

	public BookmarkGroup(ContentValues data) {
		this.data = data;
	}

}
