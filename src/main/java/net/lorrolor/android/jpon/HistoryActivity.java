/*
 * Lists past searches from the history table, newest first, and replays a tapped one by sending an
 * ACTION_SEARCH intent to ResultActivity. The stored mode picks the query text and the SearchType
 * extra, and the stored year string becomes the Versions array. onStart shows a banner ad and
 * locks portrait only when the intent carries showAd=true.
 */
package net.lorrolor.android.jpon;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class HistoryActivity extends Activity implements Constants {
	private ListView historyView;
	private HistoryItemAdapter history;
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle icicle) {
		int theme;
		final DatabaseHelper dbh = new DatabaseHelper(this);
		// One database connection serves both the theme lookup and the history query and is closed
		// only after the list is filled.
		final SQLiteDatabase db = dbh.getWritableDatabase();
		try {
			final Cursor cur = db.rawQuery("SELECT style FROM setting", new String[] {});
			try {
				cur.moveToFirst();
				final int style = cur.getInt(0);
				if (style == 1) {
					theme = R.style.WhiteTheme;
				} else {
					theme = R.style.BlackTheme;
				}
			} finally {
				cur.close();
			}
			// The theme is set before super.onCreate so the inflated layout uses it.
			this.setTheme(theme);
			super.onCreate(icicle);
			this.setContentView(R.layout.history);
			this.historyView = this.findViewById(R.id.history);
			this.history = new HistoryItemAdapter(this, R.layout.history_item);
			this.historyView.setAdapter(this.history);
			// id is an autoincrement key, so sorting it in descending order puts the latest search
			// first.
			final Cursor cur2 = db.rawQuery("SELECT added, mode, year, keyword1, keyword2, myojiScope, myojiBy FROM history ORDER BY id DESC", new String[] {});
			try {
				// moveToFirst returns false for an empty table, leaving the list empty.
				if (cur2.moveToFirst()) {
					do {
						final History his = new History();
						his.added = cur2.getString(0);
						his.mode = cur2.getInt(1);
						his.year = cur2.getString(2);
						his.keyword1 = cur2.getString(3);
						his.keyword2 = cur2.getString(4);
						his.myojiScope = cur2.getString(5);
						his.myojiBy = cur2.getInt(6);
						this.history.add(his);
					} while (cur2.moveToNext());
				}
			} finally {
				cur2.close();
			}
		} finally {
			db.close();
		}
		this.historyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final History his = HistoryActivity.this.history.getItem(position);
				final String[] years;
				// An empty year or "0" means no versions were chosen and gives an empty array;
				// otherwise "a,b" becomes {"a", "b"}.
				if (his.year.length() == 0 || his.year.equals("0")) {
					years = new String[0];
				} else {
					years = his.year.split(",");
				}
				// A mode outside the five known codes starts nothing.
				switch (his.mode) {
				case MODE_SIMPLE: {
					final Intent intent = new Intent(HistoryActivity.this, ResultActivity.class);
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra(SearchManager.QUERY, his.keyword1);
					intent.putExtra("Versions", years);
					intent.putExtra("SearchType", ENTRIES);
					HistoryActivity.this.startActivity(intent);
					break;
				}
				case MODE_PAIR: {
					final Intent intent = new Intent(HistoryActivity.this, ResultActivity.class);
					intent.setAction(Intent.ACTION_SEARCH);
					// Pair searches rebuild one query by joining both keywords with a space, so
					// "foo" and "bar" give "foo bar".
					intent.putExtra(SearchManager.QUERY, his.keyword1 + " " + his.keyword2);
					intent.putExtra("Versions", years);
					intent.putExtra("SearchType", ENTRIES);
					HistoryActivity.this.startActivity(intent);
					break;
				}
				case MODE_JUSHO: {
					final Intent intent = new Intent(HistoryActivity.this, ResultActivity.class);
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra(SearchManager.QUERY, his.keyword1);
					intent.putExtra("Versions", years);
					intent.putExtra("SearchType", JUSHO);
					HistoryActivity.this.startActivity(intent);
					break;
				}
				case MODE_MYOJI: {
					final Intent intent = new Intent(HistoryActivity.this, ResultActivity.class);
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra(SearchManager.QUERY, his.keyword1);
					intent.putExtra("Scope", his.myojiScope);
					// myojiBy 0 sends pref, 1 sends city, and any other value, including 2, sends
					// area.
					if (his.myojiBy == 0) {
						intent.putExtra("By", "pref");
					} else if (his.myojiBy == 1) {
						intent.putExtra("By", "city");
					} else {
						intent.putExtra("By", "area");
					}
					intent.putExtra("Versions", years);
					intent.putExtra("SearchType", MYOJI);
					HistoryActivity.this.startActivity(intent);
					break;
				}
				case MODE_ADDRESS: {
					final Intent intent = new Intent(HistoryActivity.this, ResultActivity.class);
					intent.setAction(Intent.ACTION_SEARCH);
					// Address searches join the keywords as pair searches do but use the
					// BY_ADDRESS search type.
					intent.putExtra(SearchManager.QUERY, his.keyword1 + " " + his.keyword2);
					intent.putExtra("Versions", years);
					intent.putExtra("SearchType", BY_ADDRESS);
					HistoryActivity.this.startActivity(intent);
					break;
				}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		final ViewGroup adLayout = this.findViewById(R.id.ad);
		final ViewGroup adContainer = this.findViewById(R.id.adContainer);
		final boolean showAd = this.getIntent().getBooleanExtra("showAd", false);
		if (showAd) {
			try {
				// onStart runs each time the screen becomes visible, so an earlier AdView is
				// detached and destroyed before a new one is made.
				if (this.adView != null) {
					adContainer.removeView(this.adView);
					this.adView.destroy();
				}
				this.adView = new AdView(this);
				this.adView.setAdUnitId(this.getString(R.string.banner_ad_unit_id));
				this.adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
				AdRequest adRequest = new AdRequest.Builder().build();
				this.adView.loadAd(adRequest);
				adContainer.addView(this.adView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} catch (Throwable t) {
				
			}

			adLayout.setVisibility(View.VISIBLE);

			// Portrait is forced while the ad is shown; without showAd the ad area is emptied and
			// hidden, and orientation is left to the system.
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
