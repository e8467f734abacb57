/*
 * Shows one listing passed in the intent's "Contact" extra, themed from the stored style. Its
 * buttons dial the number, copy or share the listing as text, and look up the address in a map
 * app. Every button does nothing when the listing has no phone number, and a launch that finds no
 * handling app is only logged. onStart shows a banner ad and locks portrait only when the intent
 * carries showAd=true.
 */
package net.lorrolor.android.jpon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class DetailActivity extends Activity {
	private TextView name;
	private TextView phone;
	private TextView address;
	private TextView source;
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle icicle) {
		int theme;
		// Only the style column is read; the database is closed before setTheme, which must
		// precede super.onCreate to take effect.
		final DatabaseHelper dbh = new DatabaseHelper(this);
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
		} finally {
			db.close();
		}
		this.setTheme(theme);
		super.onCreate(icicle);
		this.setContentView(R.layout.detail);

		final Intent intent = this.getIntent();
		this.name = this.findViewById(R.id.name);
		this.phone = this.findViewById(R.id.phone);
		this.address = this.findViewById(R.id.address);
		this.source = this.findViewById(R.id.source);

		// The extra must be a Contact; it is final so the click listeners below can use it.
		final Contact contact = (Contact) intent.getExtras().get("Contact");
		this.name.setText(contact.name);
		this.phone.setText(contact.phone);

		// Null address parts are skipped and the rest joined by spaces; for pref "Tokyo", city
		// "Chiyoda", address1 null and address2 "1-1" the text is "Tokyo Chiyoda 1-1". Without
		// address2 a trailing space is left.
		final StringBuffer addr = new StringBuffer();
		if (contact.pref != null) {
			addr.append(contact.pref).append(' ');
		}
		if (contact.city != null) {
			addr.append(contact.city).append(' ');
		}
		if (contact.address1 != null) {
			addr.append(contact.address1).append(' ');
		}
		if (contact.address2 != null) {
			addr.append(contact.address2);
		}
		final String address = addr.toString();
		this.address.setText(address);
		this.source.setText("(" + contact.version + ")");

		final Button call = this.findViewById(R.id.call);
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (contact.phone != null) {
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call itself.
					final Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.phone));
					try {
						DetailActivity.this.startActivity(i);
					} catch (ActivityNotFoundException e) {
						Log.w("hellopage", e);
					}
				}
			}
		});

		final Button copy = this.findViewById(R.id.copy);
		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (contact.phone != null) {
					final ClipboardManager cm = (ClipboardManager) DetailActivity.this.getSystemService(CLIPBOARD_SERVICE);
					// Name, number and address go on three lines, the same text the share button
					// sends.
					cm.setText(contact.name + "\n" + contact.phone + "\n" + address);
				}
			}
		});

		final Button sendAddress = this.findViewById(R.id.send);
		sendAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (contact.phone != null) {
					try {
						final Intent i = new Intent();
						i.setAction(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, contact.name + "\n" + contact.phone + "\n" + address);
						DetailActivity.this.startActivity(i);
					} catch (ActivityNotFoundException e) {
						Log.w("hellopage", e);
					}
				}
			}
		});

		final Button map = this.findViewById(R.id.map);
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (contact.phone != null) {
					try {
						final Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						// A geo URI centred on 0,0 with the URL-encoded address as its query asks
						// the map app to search for that address.
						i.setData(Uri.parse("geo:0,0?q=" + Uri.encode(address)));
						DetailActivity.this.startActivity(i);
					} catch (ActivityNotFoundException e) {
						Log.w("hellopage", e);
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

			// Portrait is forced while the medium rectangle ad is shown and released again when
			// there is no ad.
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
