/*
 * Runs each kind of search from the main screen against the local directory server and checks the
 * rows ResultActivity lists. It covers simple, pair and address searches, the address-to-surname
 * list, and the surname drill-down by prefecture, city and area. It also covers blank input and
 * server failures. Each step builds the next ResultActivity from the intent the previous screen
 * queued and waits until its status line ends with the finish text. The drill-down test also reads
 * the history table to see what each level stored.
 */
package net.lorrolor.android.jpon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private JPonActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		this.main = Robolectric.buildActivity(JPonActivity.class).setup().get();
	}

	private void type(final int id, final String text) {
		((EditText) this.main.findViewById(id)).setText(text);
	}

	private void click(final int id) {
		this.main.findViewById(id).performClick();
	}

	private static String message(final AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void simpleSearchListsEntriesAndJoinsVersionsOfOnePerson() {
		// Entries for one person with the same phone merge into one row whose version field joins
		// the codes with slashes, 2000/22007/2012. The second row, at another address, keeps the
		// single code 22007.
		type(R.id.keyword, "山田 太郎");
		click(R.id.simple_search);
		final ResultActivity result = TestSupport.openResult(this.main);
		final List<Contact> rows = TestSupport.rows(result);
		assertEquals(2, rows.size());
		assertEquals("山田 太郎", rows.get(0).name);
		assertEquals("03-1000-2000", rows.get(0).phone);
		assertEquals("2000/22007/2012", rows.get(0).version);
		assertEquals("三軒茶屋", rows.get(1).address1);
		assertEquals("22007", rows.get(1).version);
	}

	@Test
	public void emptyKeywordsStartNoSearch() {
		// Whitespace, including a full-width space, counts as empty, and pair search needs both
		// keywords, so none of the three buttons starts a screen.
		type(R.id.keyword, " 　");
		click(R.id.simple_search);
		type(R.id.keyword1, "山田");
		type(R.id.keyword2, "");
		click(R.id.pair_search);
		type(R.id.address1, "");
		click(R.id.address_search);
		assertNull(shadowOf(this.main).getNextStartedActivity());
	}

	@Test
	public void pairSearchNeedsBothKeywords() {
		type(R.id.keyword1, "山田");
		type(R.id.keyword2, "大阪");
		click(R.id.pair_search);
		final ResultActivity result = TestSupport.openResult(this.main);
		assertEquals(Arrays.asList("山田 一"), TestSupport.names(result));
	}

	@Test
	public void addressSearchMatchesAddress2ExactlyOrAsPrefix() {
		type(R.id.address1, "西新宿");
		type(R.id.address2, "1-2-3");
		click(R.id.address_search);
		assertEquals(Arrays.asList("山田 花子"), TestSupport.names(TestSupport.openResult(this.main)));

		// Without the prefix box, address2 must match exactly and one row comes back. With it
		// ticked, 1- matches every address2 starting with it, giving two rows.
		type(R.id.address2, "1-");
		((CheckBox) this.main.findViewById(R.id.address2Prefix)).setChecked(true);
		click(R.id.address_search);
		assertEquals(Arrays.asList("山田 太郎", "山田 花子"), TestSupport.names(TestSupport.openResult(this.main)));
	}

	@Test
	public void addressToSurnamesThenTapRunsSimpleSearch() {
		type(R.id.jusho, "八王子");
		click(R.id.jusho_pon);
		final ResultActivity surnames = TestSupport.openResult(this.main);
		// The address search lists surnames as rows; tapping the third one runs a simple search
		// for it and lists its entries.
		assertEquals(Arrays.asList("鈴木", "山田", "田中"), TestSupport.names(surnames));

		TestSupport.tap(surnames, 2);
		final ResultActivity entries = TestSupport.openResult(surnames);
		assertEquals(Arrays.asList("田中 三郎", "田中 恵", "田中 翔"), TestSupport.names(entries));
	}

	@Test
	public void surnameSearchDrillsDownPrefCityAreaThenEntries() {
		type(R.id.family, "山田");
		final RadioGroup by = this.main.findViewById(R.id.myojiBy);
		by.check(R.id.myojiByPref);
		click(R.id.pon);
		final ResultActivity prefs = TestSupport.openResult(this.main);
		final List<Contact> rows = TestSupport.rows(prefs);
		// At prefecture level, the name field holds the prefecture and the phone field a count, 9
		// for the first row.
		assertEquals("東京都", rows.get(0).name);
		assertEquals("9", rows.get(0).phone);
		assertEquals("北海道", rows.get(rows.size() - 1).name);
		// Two results for one prefecture are added directly, the first with no count and the
		// second with 2. After idling, the first row past the old end carries the count 2.
		final Contact uncounted = new Contact();
		uncounted.name = "沖縄県";
		uncounted.version = "2000";
		prefs.addResult(uncounted);
		final Contact counted = new Contact();
		counted.name = "沖縄県";
		counted.phone = "2";
		counted.version = "2012";
		prefs.addResult(counted);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", TestSupport.rows(prefs).get(rows.size()).phone);

		TestSupport.tap(prefs, 0);
		final ResultActivity cities = TestSupport.openResult(prefs);
		assertEquals(Arrays.asList("新宿区", "世田谷区", "八王子市"), TestSupport.names(cities));

		TestSupport.tap(cities, 0);
		final ResultActivity areas = TestSupport.openResult(cities);
		assertEquals(Arrays.asList("西新宿"), TestSupport.names(areas));

		TestSupport.tap(areas, 0);
		final List<String> entries = TestSupport.names(TestSupport.openResult(areas));
		// At area level, the list starts with the two entries with that surname, and every row
		// after them has another surname.
		assertEquals(Arrays.asList("山田 太郎", "山田 花子"), entries.subList(0, 2));
		assertTrue(entries.size() > 2);
		assertTrue(entries.subList(2, entries.size()).stream().noneMatch(n -> n.startsWith("山田")));

		// History keeps one row per search in order, and each drill-down row stores the scope
		// tapped one level up. The final entry search is stored under another mode, with the area
		// as keyword and a null scope.
		final SQLiteDatabase db = new DatabaseHelper(this.main).getReadableDatabase();
		try (Cursor history = db.rawQuery("SELECT mode, keyword1, myojiBy, myojiScope FROM history ORDER BY id", null)) {
			final List<String> steps = new ArrayList<String>();
			while (history.moveToNext()) {
				steps.add(history.getInt(0) + " " + history.getString(1) + " " + history.getInt(2) + " " + history.getString(3));
			}
			assertEquals(Arrays.asList("4 山田 0 ", "4 山田 1 東京都", "4 山田 2 新宿区", "1 西新宿 0 null"), steps);
		} finally {
			db.close();
		}
	}

	@Test
	public void serverErrorsShowDialogs() throws Exception {
		// A search for this keyword ends with the abort message. Once the server is closed, a
		// search shows the database error message instead.
		type(R.id.keyword, "東京都");
		click(R.id.simple_search);
		TestSupport.openResult(this.main);
		assertEquals(this.main.getString(R.string.abort_message), message(ShadowAlertDialog.getLatestAlertDialog()));

		TestSupport.server.close();
		try {
			type(R.id.keyword, "山田");
			click(R.id.simple_search);
			TestSupport.openResult(this.main);
			assertEquals(this.main.getString(R.string.dberror), message(ShadowAlertDialog.getLatestAlertDialog()));
		} finally {
			// The field is cleared first so startServer builds a new server, leaving it running
			// for later tests.
			TestSupport.server = null;
			TestSupport.startServer();
		}
	}
}
