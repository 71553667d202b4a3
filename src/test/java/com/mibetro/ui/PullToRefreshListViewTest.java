/*
 * A Robolectric test that puts the pull-to-refresh list into an activity with a three-item
 * adapter, checks that it adds one header holding the arrow image and passes scroll callbacks on
 * to the listener set by the caller, then drives its scroll methods to show and hide the arrow.
 */
package com.mibetro.ui;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.mibetro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The pull-to-refresh list in a layout with an adapter. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	@Test
	public void headerArrowFollowsTheScrollAndScrollsAreHandedOn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView list = new PullToRefreshListView(activity, null);
		final int[] handedOn = new int[1];
		// Counts the scroll callbacks the list hands on to the caller's listener.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int state) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				handedOn[0]++;
			}
		});
		list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1,
				new String[] { "Lobby", "Gate", "Yard" }));
		activity.setContentView(list);
		// Runs pending layout so the list builds its rows and reports scrolls.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getHeaderViewsCount());
		assertNotNull(list.getChildAt(0).findViewById(R.id.pull_to_refresh_image));
		assertTrue("scrolls handed on: " + handedOn[0], handedOn[0] > 0);

		View arrow = list.findViewById(R.id.pull_to_refresh_image);
		assertEquals(View.GONE, arrow.getVisibility());
		// A touch scroll with the header as the first visible row must show the arrow and start an
		// animation on it.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScroll(list, 0, 4, 4);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		assertNotNull(arrow.getAnimation());
		// Once the first visible row is past the header, the arrow is hidden again.
		list.onScroll(list, 1, 3, 4);
		assertEquals(View.GONE, arrow.getVisibility());
	}
}
