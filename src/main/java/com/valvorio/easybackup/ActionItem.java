/*
 * Holds the values of one popup action. The id, title and icon are set once in the constructor and
 * are only read afterwards; the icon may be null.
 */
package com.valvorio.easybackup;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: an id reported on click, a title and an optional icon.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;
	private boolean sticky;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	// A sticky item leaves the popup open after a click.
	public boolean isSticky() {
		return sticky;
	}
}
