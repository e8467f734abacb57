package net.lorrolor.android.jpon;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * Collects a table's column names; table_info puts each name in column 1 of its row. The table
	 * name is spliced into the SQL as given, so only fixed names are passed in.
	 */
	private static List<String> columns(final SQLiteDatabase db, final String table) {
		final List<String> names = new ArrayList<String>();
		try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(1));
			}
		}
		// A null comparator sorts in natural String order, so two schemas that add the same
		// columns in a different order compare equal.
		names.sort(null);
		return names;
	}

	@Test
	public void version8DatabaseIsUpgradedToTheCreatedSchemaAndTheAppStartsOnIt() {
		final Context context = RuntimeEnvironment.getApplication();
		// The file must be the one DatabaseHelper opens, so that the helper finds this version-8
		// file instead of creating a new one.
		final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("denwapro.db"), null);
		old.execSQL("CREATE TABLE setting (style INTEGER NOT NULL,server INTEGER NOT NULL,year TEXT,simple TEXT NOT NULL,"
				+ " keyword1 TEXT NOT NULL, keyword2 TEXT NOT NULL, jusho TEXT NOT NULL, pon TEXT NOT NULL)");
		// One row in the old layout; its simple value is what the activity later shows in the
		// keyword field.
		old.execSQL("INSERT INTO setting VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 0, 1, "0", "鈴木", "", "", "", "" });
		old.setVersion(8);
		old.close();

		// A database with a null path lives only in memory, so onCreate can build the reference
		// schema without touching the file under test.
		final SQLiteDatabase fresh = SQLiteDatabase.create(null);
		new DatabaseHelper(context).onCreate(fresh);
		// Opening the file through the helper sees version 8 and runs the upgrade path, leaving
		// the version at 11.
		final SQLiteDatabase upgraded = new DatabaseHelper(context).getWritableDatabase();
		assertEquals(11, upgraded.getVersion());
		assertEquals(columns(fresh, "setting"), columns(upgraded, "setting"));
		assertEquals(columns(fresh, "history"), columns(upgraded, "history"));
		upgraded.close();
		fresh.close();

		// The activity starts only after both connections are closed, so it reads the upgraded row
		// from the file.
		final JPonActivity main = Robolectric.buildActivity(JPonActivity.class).setup().get();
		assertEquals("鈴木", ((EditText) main.findViewById(R.id.keyword)).getText().toString());
	}
}
