/*
 * A smoke run that starts the activity and prints its playlist rows without asserting anything.
 */
package com.cyderel.liwhdi;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: launches Audio264970, plays the system's part
 * for the services it starts, and prints the rows the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Audio264970 screen = Robolectric.buildActivity(Audio264970.class).setup().get();
		// Host.run handles the services the activity started and idles the main looper, so the
		// list is filled before it is read.
		new Host().run();
		ListView list = screen.findViewById(R.id.playlist);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(list.getItemAtPosition(i));
		}
	}
}
