/*
 * Settings screen for the display style and server choice kept in the single row of the setting
 * table. onCreate reads both values, applies the matching theme and checks the radio buttons. A
 * style change saves and restarts the screen so the new theme takes effect, while a server change
 * only saves. onStart shows a banner ad and locks portrait only when the launching intent carries
 * showAd=true.
 */
package net.lorrolor.android.jpon;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ConfigActivity extends Activity {
	private RadioGroup styleRadios;
	private RadioGroup serverRadios;
	private DatabaseHelper dbh;
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		this.dbh = new DatabaseHelper(this);
		int theme;
		int style;
		int serverMode;
		final SQLiteDatabase db = this.dbh.getWritableDatabase();
		try {
			final Cursor cur = db.rawQuery("SELECT style,server FROM setting", new String[] {});
			try {
				cur.moveToFirst();
				style = cur.getInt(0);
				serverMode = cur.getInt(1);
			} finally {
				cur.close();
			}
		} finally {
			db.close();
		}
		final int targetStyle;
		// Style 1 selects the white theme; every other value, including the default 0, selects the
		// black one.
		if (style == 1) {
			theme = R.style.WhiteTheme;
			targetStyle = R.id.styleWhite;
		} else {
			theme = R.style.BlackTheme;
			targetStyle = R.id.styleBlack;
		}
		// The theme must be set before super.onCreate and setContentView, or the layout would be
		// inflated with the old theme.
		this.setTheme(theme);
		super.onCreate(icicle);
		this.setContentView(R.layout.config);

		this.styleRadios = this.findViewById(R.id.styles);
		// The stored choice is checked before the listener is attached, so this initial check does
		// not trigger a save and restart.
		this.styleRadios.check(targetStyle);
		this.styleRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				ConfigActivity.this.saveSetting();
				ConfigActivity.this.finish();
				// The relaunch lets onCreate read the saved style and apply its theme; the new
				// intent has no showAd extra, so the restarted screen hides the ad.
				final Intent intent = new Intent(ConfigActivity.this, ConfigActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ConfigActivity.this.startActivity(intent);
			}
		});

		serverRadios = this.findViewById(R.id.servers);
		if (serverMode == 1) {
			this.serverRadios.check(R.id.serverMain);
			
		} else {
			this.serverRadios.check(R.id.serverSub);
		}
		this.serverRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				ConfigActivity.this.saveSetting();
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
				// onStart runs each time the screen becomes visible, so any earlier AdView is
				// detached and destroyed before a new one is created.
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

			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private void saveSetting() {
		int style = 0;
		for (int i = 0; i < this.styleRadios.getChildCount(); i++) {
			final RadioButton radioButton = (RadioButton) this.styleRadios.getChildAt(i);
			if (radioButton.isChecked()) {
				// The saved style is the index of the checked child, or 0 if none is checked;
				// onCreate maps 1 to styleWhite, so the white button must be the second child to
				// read back as the same choice.
				style = i;
				break;
			}
		}
		final SQLiteDatabase db = this.dbh.getWritableDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put("style", style);
			// The first child maps to 1 and anything else to 2; onCreate checks serverMain for 1,
			// so serverMain must be the first child.
			final int server = ((RadioButton) this.serverRadios.getChildAt(0)).isChecked() ? 1 : 2;
			values.put("server", server);
			// An empty where clause updates every row, which here is the single settings row.
			db.update("setting", values, "", new String[] {});
		} finally {
			db.close();
		}
	}
}
