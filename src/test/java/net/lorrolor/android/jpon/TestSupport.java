package net.lorrolor.android.jpon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import directory.DirectoryServer;

/** Starts the directory server stand-in and drives screens the way a user does. */
final class TestSupport {
	static DirectoryServer server;

	static void startServer() throws IOException {
		try {
			server = new DirectoryServer("stubs/directory.tsv", DirectoryServer.PORT);
		} catch (final BindException e) {
			// Already running, in this run or by hand.
		}
	}

	/** Opens ResultActivity on the intent that the activity started last, and waits for its search. */
	static ResultActivity openResult(final Activity from) {
		final Intent intent = shadowOf(from).getNextStartedActivity();
		final ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		awaitSearch(result);
		return result;
	}

	static void awaitSearch(final ResultActivity result) {
		final TextView status = result.findViewById(R.id.status);
		final long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (status.getText().toString().endsWith(result.getString(R.string.finish))) {
				return;
			}
			Thread.yield();
		} while (System.currentTimeMillis() < end);
		fail("search did not finish");
	}

	static List<Contact> rows(final ResultActivity result) {
		final ListView list = result.findViewById(R.id.result);
		final List<Contact> rows = new ArrayList<Contact>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((Contact) list.getAdapter().getItem(i));
		}
		return rows;
	}

	static List<String> names(final ResultActivity result) {
		final List<String> names = new ArrayList<String>();
		for (final Contact contact : rows(result)) {
			names.add(contact.name);
		}
		return names;
	}

	/** Taps row i of the result list. */
	static void tap(final ResultActivity result, final int i) {
		final ListView list = result.findViewById(R.id.result);
		list.performItemClick(null, i, i);
	}
}
