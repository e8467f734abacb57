package net.lorrolor.android.jpon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPonActivityTest {
	@Test
	public void startsFreeWithTabsSavedFieldsVersionsAdAndPurchase() {
		final SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		final ContentValues values = new ContentValues();
		values.put("simple", "山田");
		values.put("keyword2", "新宿");
		values.put("address2", "1-2%");
		values.put("pon", "佐藤");
		db.update("setting", values, null, null);
		db.close();

		final JPonActivity activity = Robolectric.buildActivity(JPonActivity.class).setup().get();

		final TabHost tabs = activity.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(3);
		assertEquals("tab4", tabs.getCurrentTabTag());
		assertEquals("山田", ((EditText) activity.findViewById(R.id.keyword)).getText().toString());
		assertEquals("新宿", ((EditText) activity.findViewById(R.id.keyword2)).getText().toString());
		assertEquals("1-2", ((EditText) activity.findViewById(R.id.address2)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.address2Prefix)).isChecked());
		assertEquals("佐藤", ((EditText) activity.findViewById(R.id.family)).getText().toString());

		final Spinner versions = activity.findViewById(R.id.versions);
		final String[] expected = { "すべて", "2000年版", "2007年版(2)", "2012年版", "選択…", "もっと…" };
		assertEquals(expected.length, versions.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], versions.getItemAtPosition(i));
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase).getVisibility());
	}
}
