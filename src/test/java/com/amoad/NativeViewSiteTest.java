/*
 * Exercises NativeViewSite in the Robolectric application context. One test checks that
 * createAdapter wraps a list adapter row for row and that each new adapter turns the previous one
 * off. The other checks that createView inflates the given layout and reports through the failure
 * listener, which the test counts as loads. It then checks that updateAd and clearAd notify the
 * adapter once and load the view again. The main looper is idled because these results arrive
 * through it rather than inline.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import net.lorrolor.android.jpon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeViewSiteTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test instance for every method, so each test starts with a site that has
	 * made no adapter yet.
	 */
	private final NativeViewSite site = new NativeViewSite(this.context, "sid", "tag");

	@Test
	public void createAdapterWrapsTheAdapterAndDisablesThePreviousOne() {
		final ArrayAdapter<String> rows = new ArrayAdapter<String>(this.context, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b"));
		// The returned BaseAdapter is cast to NativeViewAdapter. The wrapper reports the same
		// count, 2, and the same item at position 1 as the wrapped rows.
		final NativeViewAdapter first = (NativeViewAdapter) this.site.createAdapter(rows, 0, null, null);
		assertEquals(2, first.getCount());
		assertEquals("b", first.getItem(1));
		final BaseAdapter second = this.site.createAdapter(rows, 0, null, null);
		// Only the newest adapter stays enabled: making the second one switches the first off.
		assertFalse(first.enabled);
		assertTrue(((NativeViewAdapter) second).enabled);
	}

	@Test
	public void createViewLoadsIntoTheTemplateAndUpdateAndClearReloadIt() {
		final List<View> loads = new ArrayList<View>();
		final AMoAdNativeFailureListener failure = (sid, tag, view) -> loads.add(view);
		final View view = this.site.createView(R.layout.result_item, failure, null, null);
		// The load is queued on the main looper, so it must be idled before the inflated view and
		// the listener call can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.findViewById(R.id.contactName) != null);
		assertEquals(1, loads.size());
		assertSame(view, loads.get(0));

		final BaseAdapter adapter = this.site.createAdapter(new ArrayAdapter<String>(this.context,
				android.R.layout.simple_list_item_1), 0, null, null);
		// A one-element array lets the anonymous observer bump a count that the test can read,
		// since captured locals must be effectively final.
		final int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// Between them, these two calls give the adapter exactly one onChanged and load the
		// template view a second time, for two listener calls in all.
		this.site.updateAd();
		this.site.clearAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, changes[0]);
		assertEquals(2, loads.size());
	}
}
