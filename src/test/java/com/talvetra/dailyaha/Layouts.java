/*
 * Layout test helpers: inflate builds a view tree from the application context, find asserts one
 * looked-up view and returns it already cast, and findAll runs find over alternating id and class
 * arguments.
 */
package com.talvetra.dailyaha;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

/** Inflates a layout the way the code does (null parent) and checks the views the code looks up. */
public final class Layouts
{
	public static View inflate(int layout)
	{
		return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
	}

	/** The view with this id, which must exist and be of the type the code casts it to. */
	public static <T extends View> T find(View root, int id, Class<T> type)
	{
		// The id's entry name makes failures readable, e.g. "oobe_img is missing" or "btn_link is
		// a android.view.View".
		String name = root.getResources().getResourceEntryName(id);
		View v = root.findViewById(id);
		assertNotNull(name + " is missing", v);
		assertTrue(name + " is a " + v.getClass().getName(), type.isInstance(v));
		return type.cast(v);
	}

	/** Checks pairs of (id, type). */
	@SuppressWarnings("unchecked")
	public static void findAll(View root, Object... idsAndTypes)
	{
		// Needs an even number of arguments, each id followed by its class.
		for (int i = 0; i < idsAndTypes.length; i += 2)
			find(root, (Integer) idsAndTypes[i], (Class<? extends View>) idsAndTypes[i + 1]);
	}
}
