/*
 * Caches typefaces by name in a static map, loading each from assets on its first request, and
 * applies a font to a single text view or recursively through a whole view tree.
 */
package net.zalsalio.trafficmeter.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from assets/fonts/&lt;name&gt;.ttf, each loaded once.
 */
public class Fonts {
	private static final Map<String, Typeface> fonts = new HashMap<>();

	public static Typeface getFont(Context context, String name) {
		Typeface font = fonts.get(name);
		// Only a miss reads the assets; later calls with the same name return the cached instance.
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
			fonts.put(name, font);
		}
		return font;
	}

	/**
	 * Sets the font on a TextView, or on every TextView inside a ViewGroup.
	 */
	public static void setFont(View view, String name) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(getFont(view.getContext(), name));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Nested groups recurse, so passing a layout root reaches every TextView inside it.
			for (int i = 0; i < group.getChildCount(); i++) {
				setFont(group.getChildAt(i), name);
			}
		}
	}
}
