/*
 * Every helper funnels into getIdentifier, which asks the embedding app's Resources for a name of
 * one resource type under the app's own package. The get*Id methods are aliases of the short ones.
 */
package com.brarofen.util;

import com.brarofen.paysdkimpl.Config;

/**
 * Looks the SDK's resources up by name in the package of the app that embeds it, so the SDK
 * needs no R class of its own. Config.init must have run first.
 */
public class RR {

	public static int getIdentifier(String name, String type) {
		android.content.Context context = Config.getApplicationContext();
		// Resources.getIdentifier returns 0 when no resource has this name and type, so callers
		// get 0 rather than an exception.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int id(String name) {
		return getIdentifier(name, "id");
	}

	public static int getItemId(String name) {
		return id(name);
	}

	public static int layout(String name) {
		return getIdentifier(name, "layout");
	}

	public static int getLayoutId(String name) {
		return layout(name);
	}

	public static int string(String name) {
		return getIdentifier(name, "string");
	}

	public static int drawable(String name) {
		return getIdentifier(name, "drawable");
	}

	public static int getDrawableId(String name) {
		return drawable(name);
	}

	public static int array(String name) {
		return getIdentifier(name, "array");
	}
}
