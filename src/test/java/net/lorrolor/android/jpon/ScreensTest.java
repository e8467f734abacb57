/*
 * Checks the screens reached from JPonActivity. ConfigActivity saves choices at once and restarts
 * on a theme change, HistoryActivity lists and replays past searches, and DetailActivity dials,
 * copies, shares and maps. ResultActivity finds rows in its list, copies and shares them, and
 * accepts a search-box query while running. setUp starts the local directory server and a fresh
 * main activity for each test. Each next screen is built by hand from the intent the previous one
 * queued, because Robolectric records started activities without launching them.
 */
package net.lorrolor.android.jpon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private JPonActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		this.main = Robolectric.buildActivity(JPonActivity.class).setup().get();
	}

	/**
	 * Types the keyword, presses simple search and returns the ResultActivity built from the
	 * queued intent after its search has finished.
	 */
	private ResultActivity simpleSearch(final String keyword) {
		((EditText) this.main.findViewById(R.id.keyword)).setText(keyword);
		this.main.findViewById(R.id.simple_search).performClick();
		return TestSupport.openResult(this.main);
	}

	/**
	 * Reads an integer column of the first setting row straight from the database, so a test can
	 * see a value saved while the screen is still open. The column name is spliced into the SQL,
	 * so only fixed names are passed.
	 */
	private static int setting(final String column) {
		final SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery("SELECT " + column + " FROM setting", null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			db.close();
		}
	}

	private static String clipboard() {
		final ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns the text of the first item of the primary clip; if nothing was copied,
		// getPrimaryClip gives no clip and the call throws.
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void settingsSaveStyleAndServerAtOnce() {
		this.main.findViewById(R.id.config).performClick();
		final Intent open = shadowOf(this.main).getNextStartedActivity();
		final ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, open).setup().get();
		((RadioGroup) config.findViewById(R.id.servers)).check(R.id.serverSub);
		assertEquals(2, setting("server"));

		((RadioGroup) config.findViewById(R.id.styles)).check(R.id.styleWhite);
		assertEquals(1, setting("style"));
		assertTrue(config.isFinishing());
		final Intent again = shadowOf(config).getNextStartedActivity();
		final ConfigActivity white = Robolectric.buildActivity(ConfigActivity.class, again).setup().get();
		assertEquals(R.style.WhiteTheme, white.getThemeResId());
		assertTrue(((RadioGroup) white.findViewById(R.id.styles)).getCheckedRadioButtonId() == R.id.styleWhite);
	}

	@Test
	public void historyListsSearchesNewestFirstAndRepeatsThem() {
		((EditText) this.main.findViewById(R.id.keyword)).setText("山田");
		this.main.findViewById(R.id.simple_search).performClick();
		((EditText) this.main.findViewById(R.id.family)).setText("佐藤");
		((Spinner) this.main.findViewById(R.id.myojiPrefs)).setSelection(13);
		final RadioGroup by = this.main.findViewById(R.id.myojiBy);
		by.check(by.getChildAt(1).getId());
		this.main.findViewById(R.id.pon).performClick();
		// The two searches queue their intents ahead of the history screen's, so the queue is
		// drained until the HistoryActivity intent comes up.
		this.main.findViewById(R.id.history).performClick();
		Intent open;
		while (!(open = shadowOf(this.main).getNextStartedActivity()).getComponent().getClassName()
				.equals(HistoryActivity.class.getName())) {
			// Skips the searches started above.
		}
		final ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, open).setup();
		final HistoryActivity history = controller.get();
		final ListView list = history.findViewById(R.id.history);
		// Two searches give two rows, newest first. The surname search by city in the prefecture
		// comes before the simple search, and both are labelled with all three versions.
		assertEquals(2, list.getAdapter().getCount());
		final String labels = "2000年版,2007年版(2),2012年版";
		final android.view.View newest = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) newest.findViewById(R.id.mode)).getText().toString()
				.endsWith(" " + labels + " 苗字検索 市区町村別 東京都"));
		assertEquals("佐藤", ((TextView) newest.findViewById(R.id.keywords)).getText().toString());
		final android.view.View oldest = list.getAdapter().getView(1, null, list);
		assertTrue(((TextView) oldest.findViewById(R.id.mode)).getText().toString().endsWith(" " + labels + " 簡易検索"));

		// Tapping a row replays its search with the saved search type, keyword, scope, method and
		// version codes.
		list.performItemClick(null, 0, 0);
		Intent repeat = shadowOf(history).getNextStartedActivity();
		assertEquals("Myoji_G4", repeat.getStringExtra("SearchType"));
		assertEquals("佐藤", repeat.getStringExtra(SearchManager.QUERY));
		assertEquals("東京都", repeat.getStringExtra("Scope"));
		assertEquals("city", repeat.getStringExtra("By"));
		assertEquals(Arrays.asList("2000", "22007", "2012"), Arrays.asList(repeat.getStringArrayExtra("Versions")));
		list.performItemClick(null, 1, 1);
		repeat = shadowOf(history).getNextStartedActivity();
		assertEquals("Entries_G3", repeat.getStringExtra("SearchType"));
		assertEquals("山田", repeat.getStringExtra(SearchManager.QUERY));
		// Taking the screen through pause, stop, restart and resume still leaves exactly one ad
		// view in its container.
		controller.pause().stop().restart().resume();
		assertEquals(1, ((ViewGroup) history.findViewById(R.id.adContainer)).getChildCount());
	}

	@Test
	public void detailShowsTheEntryAndDialsCopiesSharesAndMaps() {
		// A single match is found; tapping row 0 opens a detail screen. It shows the name, the
		// phone, the address parts joined by spaces and the version codes in brackets.
		final ResultActivity result = simpleSearch("山田花子");
		TestSupport.tap(result, 0);
		final Intent open = shadowOf(result).getNextStartedActivity();
		final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
		assertEquals("山田 花子", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals("03-1037-2053", ((TextView) detail.findViewById(R.id.phone)).getText().toString());
		final String address = "東京都 新宿区 西新宿 1-2-3";
		assertEquals(address, ((TextView) detail.findViewById(R.id.address)).getText().toString());
		assertEquals("(2000/22007/2012)", ((TextView) detail.findViewById(R.id.source)).getText().toString());

		detail.findViewById(R.id.call).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:03-1037-2053", intent.getDataString());
		// Copy and share both use name, phone and address on separate lines. Map sends a geo URI
		// whose query is the URI-encoded address.
		final String text = "山田 花子\n03-1037-2053\n" + address;
		detail.findViewById(R.id.copy).performClick();
		assertEquals(text, clipboard());
		detail.findViewById(R.id.send).performClick();
		intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
		detail.findViewById(R.id.map).performClick();
		assertEquals("geo:0,0?q=" + Uri.encode(address), shadowOf(detail).getNextStartedActivity().getData().toString());
	}

	@Test
	public void findInListStepsAndWrapsAndCopyAndShareCarryTheResults() {
		final ResultActivity result = simpleSearch("西新宿");
		final ListView list = result.findViewById(R.id.result);
		final EditText word = result.findViewById(R.id.searchInListWord);
		word.setText("山田");
		// Each press of the find button moves the list selection to a row with the word; across
		// four presses the positions run 0, 1, 1, 0, ending back at the first row.
		final int[] expected = { 0, 1, 1, 0 };
		for (final int position : expected) {
			result.findViewById(R.id.searchInList).performClick();
			assertEquals(position, list.getSelectedItemPosition());
		}

		// Copy puts the results on the clipboard with each row as name, phone, then address
		// followed by the versions in brackets. Share sends exactly the copied text.
		final String text = "山田 太郎\n03-1000-2000\n東京都 新宿区 西新宿 1-1-1 (2000/22007/2012)\n";
		result.findViewById(R.id.copy).performClick();
		assertTrue(clipboard().startsWith(text));
		result.findViewById(R.id.send).performClick();
		final Intent intent = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(clipboard(), intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void searchBoxQueryComesBackToTheSameScreen() {
		// The screen first starts with no query. A later ACTION_SEARCH intent, delivered through
		// newIntent, runs the search on the same instance and lists the three entries with that
		// surname.
		final Intent plain = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
		final ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, plain).setup();
		final Intent query = new Intent(Intent.ACTION_SEARCH);
		query.putExtra(SearchManager.QUERY, "鈴木");
		controller.newIntent(query);
		TestSupport.awaitSearch(controller.get());
		assertEquals(Arrays.asList("鈴木 次郎", "鈴木 明", "鈴木 陽子"), TestSupport.names(controller.get()));
	}
}
