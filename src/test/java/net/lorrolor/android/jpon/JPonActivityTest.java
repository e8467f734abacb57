/*
 * Drives JPonActivity through Robolectric to check its startup state, the purchase flow, the
 * version spinner and the buttons that hand work to other apps or screens. It also covers the
 * surname-search choices, incoming-call handling and the restart after a style change. Purchases
 * are set through BillingClient's static setPurchases and getLaunchedSkus, so state set in one
 * test would carry into the next unless reset. Settings are written straight into the setting
 * table before an activity is built, because the activity shows them on startup.
 */
package net.lorrolor.android.jpon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class JPonActivityTest {
	/**
	 * Runs after every test, so the next one starts as a user with no purchases.
	 */
	@After
	public void unpaid() {
		BillingClient.setPurchases(Collections.<Purchase>emptyList());
	}

	/**
	 * setup takes the activity through create, start and resume and makes it visible, so its views
	 * and listeners are ready when the test touches them.
	 */
	private static JPonActivity start() {
		return Robolectric.buildActivity(JPonActivity.class).setup().get();
	}

	/**
	 * Spinner selection callbacks come through the main looper, so it is idled before the caller
	 * checks what the selection did.
	 */
	private static void select(final Spinner spinner, final int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types a keyword, presses simple search and returns the Versions extra of the intent it
	 * starts. getNextStartedActivity also removes that intent from the queue, so each call sees
	 * only its own search.
	 */
	private static String[] simpleSearchVersions(final JPonActivity main) {
		((EditText) main.findViewById(R.id.keyword)).setText("山田");
		main.findViewById(R.id.simple_search).performClick();
		return shadowOf(main).getNextStartedActivity().getStringArrayExtra("Versions");
	}

	@Test
	public void startsFreeWithTabsSavedFieldsVersionsAdAndPurchase() {
		// An update with no WHERE clause changes every row of setting, which is what the activity
		// reads its saved fields from.
		final SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		final ContentValues values = new ContentValues();
		values.put("simple", "山田");
		values.put("keyword2", "新宿");
		// The stored value ends in a percent sign; the screen shows 1-2 and ticks the prefix box,
		// so the trailing percent sign carries the prefix choice.
		values.put("address2", "1-2%");
		values.put("pon", "佐藤");
		db.update("setting", values, null, null);
		db.close();

		final JPonActivity activity = start();

		final TabHost tabs = activity.findViewById(android.R.id.tabhost);
		// Tab index 3 has the tag tab4, so the tags count from one.
		tabs.setCurrentTab(3);
		assertEquals("tab4", tabs.getCurrentTabTag());
		assertEquals("山田", ((EditText) activity.findViewById(R.id.keyword)).getText().toString());
		assertEquals("新宿", ((EditText) activity.findViewById(R.id.keyword2)).getText().toString());
		assertEquals("1-2", ((EditText) activity.findViewById(R.id.address2)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.address2Prefix)).isChecked());
		assertEquals("佐藤", ((EditText) activity.findViewById(R.id.family)).getText().toString());

		final Spinner versions = activity.findViewById(R.id.versions);
		// A free user gets the three labelled versions, then the select entry, then a last entry
		// for more.
		final String[] expected = { "すべて", "2000年版", "2007年版(2)", "2012年版", "選択…", "もっと…" };
		assertEquals(expected.length, versions.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], versions.getItemAtPosition(i));
		}
		// With no purchase recorded, both the ad and the purchase button stay visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase).getVisibility());
	}

	@Test
	public void purchaseDialogAsksForExtreme480AndStaysFree() {
		final JPonActivity main = start();
		main.findViewById(R.id.purchase).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.purchase), shadowOf(dialog).getTitle().toString());
		// The positive button launches billing for the single SKU extreme480. Launching alone
		// records no purchase, so the purchase button stays visible.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("extreme480"), BillingClient.getLaunchedSkus());
		assertEquals(View.VISIBLE, main.findViewById(R.id.purchase).getVisibility());

		final Spinner versions = main.findViewById(R.id.versions);
		dialog.dismiss();
		// Picking the last spinner entry shows the purchase dialog again and puts the spinner back
		// on position 0, so that entry is not left selected.
		select(versions, versions.getCount() - 1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.purchase), shadowOf(dialog).getTitle().toString());
		assertEquals(0, versions.getSelectedItemPosition());
	}

	@Test
	public void purchasedSubscriptionGivesFullVersionButPendingDoesNot() {
		// A pending purchase does not count: the purchase button is still shown.
		BillingClient.setPurchases(Arrays.asList(new Purchase(Arrays.asList("extreme480"),
				Purchase.PurchaseState.PENDING, 0L)));
		JPonActivity main = start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.purchase).getVisibility());

		BillingClient.setPurchases(Arrays.asList(new Purchase(Arrays.asList("extreme480"),
				Purchase.PurchaseState.PURCHASED, 0L)));
		// A new activity is started so it sees the purchased state. With that state, the purchase
		// button and the ad are both gone.
		main = start();
		assertEquals(View.GONE, main.findViewById(R.id.purchase).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ad).getVisibility());
		final Spinner versions = main.findViewById(R.id.versions);
		// A paid user gets every entry of the versionsX array plus the select entry at index all,
		// with no entry after it, and a simple search then sends 26 versions.
		final int all = main.getResources().getStringArray(R.array.versionsX).length;
		assertEquals(all + 1, versions.getCount());
		assertEquals(main.getString(R.string.select), versions.getItemAtPosition(all));
		assertEquals(26, simpleSearchVersions(main).length);
	}

	@Test
	public void versionChoiceGivesVersionsAndSelectionIsSavedAndRestored() {
		JPonActivity main = start();
		final Spinner versions = main.findViewById(R.id.versions);
		// Position 2, labelled 2007年版(2), sends only 22007. Position 0, labelled すべて, sends all
		// three codes in spinner order.
		select(versions, 2);
		assertArrayEquals(new String[] { "22007" }, simpleSearchVersions(main));
		select(versions, 0);
		assertArrayEquals(new String[] { "2000", "22007", "2012" }, simpleSearchVersions(main));

		// Position 4 is the select entry, which shows one checkbox per version; unticking the
		// middle one drops 22007 from the search.
		select(versions, 4);
		ViewGroup checks = main.findViewById(R.id.versionChecks);
		assertEquals(3, checks.getChildCount());
		((CheckBox) checks.getChildAt(1)).setChecked(false);
		assertArrayEquals(new String[] { "2000", "2012" }, simpleSearchVersions(main));

		// A fresh activity comes back on position 4 with each box as it was left, so both the
		// position and the box states were saved.
		main = start();
		checks = main.findViewById(R.id.versionChecks);
		assertEquals(4, ((Spinner) main.findViewById(R.id.versions)).getSelectedItemPosition());
		assertEquals(3, checks.getChildCount());
		assertTrue(((CheckBox) checks.getChildAt(0)).isChecked());
		assertFalse(((CheckBox) checks.getChildAt(1)).isChecked());
		assertTrue(((CheckBox) checks.getChildAt(2)).isChecked());
	}

	@Test
	public void webSearchHelpAndJcedSendTheirIntents() {
		final JPonActivity main = start();
		((EditText) main.findViewById(R.id.keyword)).setText("山田");
		// The web search button sends ACTION_WEB_SEARCH to a fixed package, with the keyword
		// prefixed by a site filter and a space.
		main.findViewById(R.id.google_search).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, intent.getAction());
		assertEquals("com.google.android.googlequicksearchbox", intent.getComponent().getPackageName());
		assertEquals("site:directory.example 山田", intent.getStringExtra(SearchManager.QUERY));

		// Help opens a fixed page through ACTION_VIEW.
		main.findViewById(R.id.help).performClick();
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://directory.example/pages/about.php", intent.getDataString());

		((EditText) main.findViewById(R.id.family)).setText("山田");
		final RadioGroup by = main.findViewById(R.id.myojiBy);
		by.check(by.getChildAt(3).getId());
		main.findViewById(R.id.pon).performClick();
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals("info.jigensha.jcedfree", intent.getPackage());
		assertEquals("山田", intent.getStringExtra(SearchManager.QUERY));

		// With checkActivities on, an intent that no installed activity handles fails to start.
		// The pon button then falls back to a dialog asking to install the app.
		shadowOf(main.getApplication()).checkActivities(true);
		main.findViewById(R.id.pon).performClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.install_jced), shadowOf(dialog).getMessage().toString());
		// Checking is turned off again before the positive button is pressed. The store intent
		// that button sends is then recorded even though nothing resolves it.
		shadowOf(main.getApplication()).checkActivities(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=info.jigensha.jcedfree",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void choosingAPrefectureMovesTheHiddenByPrefChoiceToByArea() {
		final JPonActivity main = start();
		final RadioGroup by = main.findViewById(R.id.myojiBy);
		by.check(R.id.myojiByPref);
		// Position 13 is the prefecture later sent as 東京都. Choosing it hides the by-prefecture
		// option and moves the check to child 2, so the search goes out with By set to area and
		// the prefecture as Scope.
		select((Spinner) main.findViewById(R.id.myojiPrefs), 13);
		assertEquals(View.GONE, main.findViewById(R.id.myojiByPref).getVisibility());
		assertEquals(by.getChildAt(2).getId(), by.getCheckedRadioButtonId());
		((EditText) main.findViewById(R.id.family)).setText("山田");
		main.findViewById(R.id.pon).performClick();
		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("area", intent.getStringExtra("By"));
		assertEquals("東京都", intent.getStringExtra("Scope"));
	}

	@Test
	public void ringingPhoneSearchesTheCallerFromMainScreenAndService() throws Exception {
		// startServer ignores a BindException, so a server left running by an earlier test is
		// reused.
		TestSupport.startServer();
		final Application app = RuntimeEnvironment.getApplication();
		final ActivityController<JPonActivity> controller = Robolectric.buildActivity(JPonActivity.class).setup();
		final JPonActivity main = controller.get();
		// Building the activity starts JPonService, and the test builds the service from that same
		// intent. It is sent two start commands, yet one ringing call later yields just one intent
		// from the service.
		final Intent serviceIntent = shadowOf(app).getNextStartedService();
		assertEquals(JPonService.class.getName(), serviceIntent.getComponent().getClassName());
		final ServiceController<JPonService> service = Robolectric.buildService(JPonService.class, serviceIntent)
				.create().startCommand(0, 1).startCommand(0, 2);

		final TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		// After idling, both the activity and the service start a search for the ringing number
		// with Mode 1.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0310002000");
		shadowOf(Looper.getMainLooper()).idle();
		final Intent fromMain = shadowOf(main).getNextStartedActivity();
		assertEquals("0310002000", fromMain.getStringExtra(SearchManager.QUERY));
		assertEquals(1, fromMain.getIntExtra("Mode", 0));
		final Intent fromService = shadowOf(app).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), fromService.getComponent().getClassName());
		assertEquals("0310002000", fromService.getStringExtra(SearchManager.QUERY));
		assertEquals(1, fromService.getIntExtra("Mode", 0));
		assertNull(shadowOf(app).getNextStartedActivity());

		// The service's intent opens ResultActivity. Once its search finishes, it shows the
		// caller's entry, name then number, in a toast.
		final ResultActivity result = Robolectric.buildActivity(ResultActivity.class, fromService).setup().get();
		TestSupport.awaitSearch(result);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("山田 太郎\n03-1000-2000\n"));

		// Once both are destroyed, a new ringing call starts nothing, so neither is still reacting
		// to call state.
		controller.destroy();
		service.destroy();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0310002000");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void changedStyleRestartsTheMainScreenOnResume() {
		final ActivityController<JPonActivity> controller = Robolectric.buildActivity(JPonActivity.class).setup();
		// The style is changed while the activity is paused. On resume the activity finds a style
		// different from the one it was built with, so it finishes and starts a new JPonActivity.
		controller.pause();
		final SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		final ContentValues values = new ContentValues();
		values.put("style", 1);
		db.update("setting", values, null, null);
		db.close();
		controller.resume();
		assertTrue(controller.get().isFinishing());
		assertEquals(JPonActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
