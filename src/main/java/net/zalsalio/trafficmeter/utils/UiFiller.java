package net.zalsalio.trafficmeter.utils;

import android.support.v4.app.FragmentManager;
import android.view.View;

import java.lang.reflect.Field;

import net.zalsalio.trafficmeter.ui.UiView;

/**
 * Sets every @UiView field of a target, private ones too, to the view with that id under root.
 */
public class UiFiller {

	public static void setViews(Object target, View root, FragmentManager fm) {
		for (Field field : target.getClass().getDeclaredFields()) {
			UiView annotation = field.getAnnotation(UiView.class);
			if (annotation != null) {
				field.setAccessible(true);
				try {
					field.set(target, root.findViewById(annotation.id()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
