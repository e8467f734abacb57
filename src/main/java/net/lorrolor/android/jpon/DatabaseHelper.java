/*
 * Creates and upgrades the app's SQLite file at schema version 11. It holds a one-row setting
 * table of screen choices and a history table of past searches.
 */
package net.lorrolor.android.jpon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(final Context context) {
		super(context, "denwapro.db", null, 11);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db
				.execSQL("CREATE TABLE setting (style INTEGER NOT NULL,server INTEGER NOT NULL,year TEXT,simple TEXT NOT NULL, keyword1 TEXT NOT NULL, keyword2 TEXT NOT NULL, address1 TEXT NOT NULL, address2 TEXT NOT NULL, jusho TEXT NOT NULL, pon TEXT NOT NULL, myojiPref INTEGER NOT NULL, myojiBy INTEGER NOT NULL)");
		// The single default row, which every screen reads with moveToFirst and expects to exist;
		// style 0 gives the black theme.
		db.execSQL("INSERT INTO setting VALUES (0, 1, '0', '', '', '', '', '', '', '', 0, 2)");
		this.createHistory(db);
	}

	private void createHistory(final SQLiteDatabase db) {
		db
				.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT,added DATETIME NOT NULL,mode INTEGER NOT NULL,year TEXT,keyword1 TEXT, keyword2 TEXT, myojiScope Text, myojiBy INTEGER)");

	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// The steps are independent ifs, not else-ifs, so an old database runs every step newer
		// than its version; one at version 8 gets all three.
		if (oldVersion <= 8) {
			db.execSQL("ALTER TABLE setting ADD myojiPref TEXT DEFAULT 0");
			db.execSQL("ALTER TABLE setting ADD myojiBy TEXT DEFAULT 2");
			db.execSQL("UPDATE setting SET myojiPref=0,myojiBy=2");
		}
		if (oldVersion <= 9) {
			this.createHistory(db);
		}
		if (oldVersion <= 10) {
			db.execSQL("ALTER TABLE setting ADD address1 TEXT DEFAULT ''");
			db.execSQL("ALTER TABLE setting ADD address2 TEXT DEFAULT ''");
			db.execSQL("UPDATE setting SET address1='',address2=''");
		}
	}
}
