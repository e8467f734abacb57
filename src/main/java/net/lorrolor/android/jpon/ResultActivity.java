/*
 * Shows the results of a phone-directory style search and lets the user drill down, copy, share or
 * search within them. onCreate reads the theme and server from the settings table, wires the list
 * and buttons, then passes the launch intent to onNewIntent. onNewIntent stores the intent extras
 * and connects to billing so the subscription state is known. It then posts setup, which chooses
 * ads and the version list, followed by search, which queries each version on a background thread
 * through Pon.omanko. Found rows arrive through addResult, which posts them to the main thread,
 * merges duplicates and fills the adapter; tapping a row records history and opens the next search
 * or the detail screen.
 */
package net.lorrolor.android.jpon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * 検索結果を表示するアクティビティ
 *
 */
public class ResultActivity extends Activity implements Constants, PurchasesUpdatedListener {
	private ListView resultView;

	private ResultItemAdapter result;

	/**
	 * Index used by addResult to merge duplicates: keyed by the name string in MYOJI searches and
	 * by the Contact object itself otherwise; search clears it before each run.
	 */
	private Map<Object, Contact> resultMap;

	private TextView status;

	/**
	 * One of ENTRIES, MYOJI or JUSHO; onNewIntent defaults it to ENTRIES when the intent has none.
	 */
	private String searchType;

	/**
	 * Main-thread handler through which the search thread, addResult and abortResult reach the
	 * views.
	 */
	final private Handler handler = new Handler();

	private ProgressDialog progressDialog;

	private String query;

	/**
	 * Versions to query. Taken from the intent, then rewritten by setup before search reads it, so
	 * it is never null once a search starts.
	 */
	private String[] versions;

	/**
	 * Prefix from the intent; rows whose name starts with it are inserted at the top, in arrival
	 * order, at position myojiIx.
	 */
	private String myoji;

	private String scope;

	/**
	 * Drill-down level for MYOJI searches, defaulting to "area"; sent to the server together with
	 * scope.
	 */
	private String by;

	public static final int MODE_NORMAL = 0;

	public static final int MODE_NOTICE = 1;

	private int mode = MODE_NORMAL;

	private EditText searchWord;

	/**
	 * Row index where the next in-list search resumes.
	 */
	private int searchStart;

	private int myojiIx = 0;

	/**
	 * volatile because the progress dialog's cancel listener sets it on the main thread while the
	 * search thread polls it between versions.
	 */
	private volatile boolean abort = false;

	/**
	 * Settings value: 1 selects the first host in search, any other value selects the second.
	 */
	private int server;

	private AdView adView;

	InterstitialAd interstitial;

	BillingClient billingClient;

	/**
	 * Set by onPurchasesUpdated; isExtreme also requires the PURCHASED state before ads are
	 * dropped.
	 */
	Purchase extreme = null;

	Random rnd = new Random();

	/*
			* (非 Javadoc)
			*
			* @see android.app.Activity#onCreate(android.os.Bundle)
			*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme and server are read before super.onCreate because setTheme has to come before the
		// content view is built; the first row of setting supplies both.
		final DatabaseHelper dbh = new DatabaseHelper(this);
		int theme;
		SQLiteDatabase db = dbh.getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery("SELECT style, server FROM setting", new String[] {});
			try {
				cursor.moveToFirst();
				theme = cursor.getInt(0);
				server = cursor.getInt(1);
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}

		// A style value of 1 gives the white theme; any other value gives the black one.
		this.setTheme(theme == 1 ? R.style.WhiteTheme : R.style.BlackTheme);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.result);

		resultView = findViewById(R.id.result);
		result = new ResultItemAdapter(this, R.layout.result_item);
		resultMap = new HashMap<Object, Contact>();
		resultView.setAdapter(result);
		searchStart = 0;

		resultView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
									final long id) {
				final Contact item = result.getItem(position);
				// Rows whose name starts with this prefix are skipped on click.
				if (item.name.startsWith("該当するデータ")) {
					return;
				}
				SQLiteDatabase db = dbh.getWritableDatabase();
				try {
					// Each history row gets a timestamp and the searched versions joined with
					// commas, e.g. {"2000","2012"} becomes "2000,2012".
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
					Date date = new Date();
					ContentValues contentValues = new ContentValues();
					contentValues.put("added", formatter.format(date));
					String verlist = "";
					if (versions.length > 0) {
						StringBuilder buff = new StringBuilder();
						buff.append(versions[0]);
						for (int index = 1; index < ResultActivity.this.versions.length; ++index) {
							buff.append(",");
							buff.append(ResultActivity.this.versions[index]);
						}
						verlist = buff.toString();
					}
					contentValues.put("year", verlist);

					// An entries result opens the detail screen and writes no history; the
					// prepared values are unused here.
					if (searchType.equals(ENTRIES)) {
						final Intent intent = new Intent(ResultActivity.this, DetailActivity.class);
						intent.putExtra("Contact", item);
						intent.putExtra("showAd", !isExtreme());
						startActivity(intent);
					} else if (searchType.equals(MYOJI)) {
						Intent intent = new Intent(ResultActivity.this, ResultActivity.class);
						intent.setAction(Intent.ACTION_SEARCH);
						// Surname drill-down: a pref-level row reopens this activity scoped to
						// that name by city, and a city-level row does the same by area. Any other
						// level runs an entries search for the row's name and passes the surname
						// as Myoji, so matching rows sort first.
						if (by.equals("pref")) {
							contentValues.put("mode", MODE_MYOJI);
							contentValues.put("keyword1", query.trim());
							contentValues.put("myojiBy", 1);
							contentValues.put("myojiScope", item.name);
							db.insert("history", "", contentValues);

							intent.setAction(Intent.ACTION_SEARCH);
							intent.putExtra(SearchManager.QUERY, query.trim());
							intent.putExtra("Scope", item.name);
							intent.putExtra("By", "city");
							intent.putExtra("Versions", versions);
							intent.putExtra("SearchType", MYOJI);
							startActivity(intent);
						} else if (by.equals("city")) {
							contentValues.put("mode", MODE_MYOJI);
							contentValues.put("keyword1", query.trim());
							contentValues.put("myojiBy", 2);
							contentValues.put("myojiScope", item.name);
							db.insert("history", "", contentValues);

							intent.setAction(Intent.ACTION_SEARCH);
							intent.putExtra(SearchManager.QUERY, query.trim());
							intent.putExtra("Scope", item.name);
							intent.putExtra("By", "area");
							intent.putExtra("Versions", versions);
							intent.putExtra("SearchType", MYOJI);
							startActivity(intent);
						} else {
							contentValues.put("mode", MODE_SIMPLE);
							contentValues.put("keyword1", item.name);
							db.insert("history", "", contentValues);

							intent.putExtra(SearchManager.QUERY, item.name);
							intent.putExtra("Versions", versions);
							intent.putExtra("SearchType", ENTRIES);
							intent.putExtra("Myoji", query.trim());
							startActivity(intent);
						}
					} else if (searchType.equals(JUSHO)) {
						contentValues.put("mode", MODE_SIMPLE);
						contentValues.put("keyword1", item.name);
						db.insert("history", "", contentValues);

						Intent intent = new Intent(ResultActivity.this, ResultActivity.class);
						intent.setAction(Intent.ACTION_SEARCH);
						intent.putExtra(SearchManager.QUERY, item.name);
						intent.putExtra("Versions", versions);
						intent.putExtra("SearchType", ENTRIES);
						startActivity(intent);
					}
				} finally {
					// The database is opened and closed on every click.
					db.close();
				}
			}
		});

		{
			final Button copyButton = findViewById(R.id.copy);
			copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					// Copies the same text that the send button shares.
					cm.setText(getResultText());
				}
			});
		}

		{
			final Button sendButton = findViewById(R.id.send);
			sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, getResultText());
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app can take the share intent; the failure is only logged.
						Log.w("hellopage", e);
					}
				}
			});
		}

		{
			searchWord = findViewById(R.id.searchInListWord);
			searchWord.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
					// Only key-down is handled, so one Enter press runs searchList once, not
					// twice.
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						return false;
					}
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						searchList();
						return true;
					}
					return false;
				}
			});
		}

		{
			final Button searchInListButton = findViewById(R.id.searchInList);
			searchInListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					searchList();
				}
			});
		}

		status = findViewById(R.id.status);

		// The launch intent goes through the same path as later intents: billing state first, then
		// setup, then the search.
		this.onNewIntent(getIntent());
	}

	/**
	 * Finds the next row, starting at searchStart, whose toString contains the typed text, and
	 * scrolls to it. With 5 rows and a match at 2, selection becomes 2 and searchStart 3. A match
	 * on the last row, or no match up to the end, sets searchStart to 0 so the next press starts
	 * from the top. If searchStart is already past the end, nothing happens.
	 */
	private void searchList() {
		String str = searchWord.getText().toString().trim();
		int i;
		if (str.length() == 0) {
			return;
		}
		for (i = searchStart; i < result.getCount(); ++i) {
			Contact item = result.getItem(i);
			int ix = item.toString().indexOf(str);
			if (ix == -1) {
				if (i < result.getCount() - 1) {
					continue;
				}
				searchStart = 0;
				return;
			} else {
				resultView.setSelection(i);
				searchStart = i + 1;
				if (i >= result.getCount() - 1) {
					searchStart = 0;
				}
				return;
			}
		}
	}

	/**
	 * 検索結果を文字列で取得する。
	 *
	 * @return フォーマットされた検索結果
	 */
	protected String getResultText() {
		// Each row becomes its name and phone on separate lines, then the non-null address parts
		// separated by spaces, then the version in parentheses.
		final StringBuffer buff = new StringBuffer();
		for (int i = 0; i < result.getCount(); ++i) {
			final Contact item = result.getItem(i);
			buff.append(item.name + "\n" + item.phone + "\n");
			if (item.pref != null) {
				buff.append(item.pref).append(' ');
			}
			if (item.city != null) {
				buff.append(item.city).append(' ');
			}
			if (item.address1 != null) {
				buff.append(item.address1).append(' ');
			}
			if (item.address2 != null) {
				buff.append(item.address2);
			}
			buff.append(" (" + item.version + ")" + "\n");
		}
		return buff.toString();
	}

	/*
			* (非 Javadoc)
			*
			* @see android.app.Activity#onNewIntent(android.content.Intent)
			*/
	@Override
	protected void onNewIntent(final Intent intent) {
		// Created on the main thread so billing callbacks can post setup and search back to it.
		final Handler handler = new Handler();
		this.versions = intent.getStringArrayExtra("Versions");
		this.searchType = intent.getStringExtra("SearchType");
		if (this.searchType == null) {
			this.searchType = ENTRIES;
		}
		this.query = intent.getStringExtra(SearchManager.QUERY);
		this.myoji = intent.getStringExtra("Myoji");
		// MODE_NOTICE makes noticeOnRing show the finished results as a toast.
		this.mode = intent.getIntExtra("Mode", MODE_NORMAL);
		this.scope = intent.getStringExtra("Scope");
		if (this.scope == null) {
			this.scope = "";
		}
		this.by = intent.getStringExtra("By");
		if (this.by == null) {
			this.by = "area";
		}

		// A new billing client is built for every intent, and setup and search run only from
		// onBillingSetupFinished. On OK, the subscription query result goes through
		// onPurchasesUpdated first, so isExtreme is current when setup runs. On any other
		// response, they run with the purchase state already held.
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
							onPurchasesUpdated(result, purchases);
							handler.post(new Runnable() {
								@Override
								public void run() {
									setup();
									search(intent);
								}
							});
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							setup();
							search(intent);
						}
					});
				}
			}

			// Nothing is done on disconnect.
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	/**
	 * Without a subscription, this loads an interstitial and a banner, shows the ad area, locks
	 * portrait, and drops the listed versions from the requested ones. Example: {"2000","2019"}
	 * becomes {"2000"}, while {"2019"} becomes empty and falls back to the three defaults; null
	 * also gets those defaults. With a subscription, the ad area is removed, orientation is free,
	 * and only a null or empty list is replaced by the full set.
	 */
	private void setup() {
		ViewGroup adLayout = findViewById(R.id.ad);
		ViewGroup adContainer = this.findViewById(R.id.adContainer);
		if (!isExtreme()) {
			try {
				interstitial=new InterstitialAd(ResultActivity.this);
				interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
				AdRequest interstitialRequest=new AdRequest.Builder().build();
				interstitial.loadAd(interstitialRequest);

				adView = new AdView(this);
				adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
				adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
				//リクエストを生成
				AdRequest adRequest = new AdRequest.Builder().build();
				//AdView の読み込み開始
				adView.loadAd(adRequest);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				//追加
				adContainer.addView(adView, params);
			} catch (Throwable th) {
			}
			adLayout.setVisibility(View.VISIBLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			List<String> targets = new ArrayList<String>();
			if (this.versions != null) {
				targets.addAll(Arrays.asList(this.versions));
				targets.removeAll(Arrays.asList(new String[]{"1993",
						"1997", "1999", "22001", "2002", "2003", "22004", "2005",
						"2006", "2008", "2009", "2010", "2011", "2013",
						"2014", "2015", "2016", "2017", "2018", "2019",
						"2001", "2004", "2007"}));
			} else {
				targets.addAll(Arrays.asList(new String[]{
						"2000",
						"22007", "2012"
				}));
			}
			this.versions = targets.toArray(new String[targets.size()]);
			Log.d("TEXT", targets.toString());
			if (this.versions.length == 0) {
				this.versions = new String[]{
						"2000",
						"22007", "2012"
				};
			}
		} else {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (this.versions == null || this.versions.length == 0) {
				this.versions = new String[]{"1993",
						"1997", "1999", "2000", "22001", "2002", "2003", "22004", "2005",
						"2006", "22007", "2008", "2009", "2010", "2011", "2012",
						"2013", "2014", "2015", "2016", "2017", "2018", "2019",
						"2001", "2004", "2007"
				};
			}
		}
	}

	private boolean isExtreme() {
		return extreme != null && extreme.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// Keeps the first purchase holding either SKU; a null list, or one without a match, leaves
		// the earlier value in place.
		if (purchases == null) return;
		for (Purchase purchase: purchases) {
			List<String> skus = purchase.getSkus();
			if (skus.contains("extreme") || skus.contains("extreme480")) {
				extreme = purchase;
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(!isExtreme()) {
			if (rnd.nextInt(2) <= 1) {
				// Any failure, including an interstitial that setup did not create, is ignored and
				// the back action still happens.
				try {
					if (interstitial.isLoaded()) {
						interstitial.show();
					}
				} catch (Throwable th) {
				}
			}
		}
		super.onBackPressed();
	}

	/*
			* (非 Javadoc)
			*
			* @see android.app.Activity#onSearchRequested()
			*/
	@Override
	public boolean onSearchRequested() {
		// Opens the system search box with no initial text and no app data.
		this.startSearch(null, false, null, false);
		return true;
	}

	private void search(final Intent intent) {
		// Intents that are not searches open the search box instead of querying.
		if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
			this.onSearchRequested();
			return;
		}
		final String queryStr = intent.getStringExtra(SearchManager.QUERY);
		// Adapter and merge map are cleared so results from a previous search are not merged with
		// new ones.
		this.result.clear();
		try {
			abort = false;
			resultMap.clear();
			progressDialog = new ProgressDialog(this);
			// Network work runs on a new thread, and every view change is posted to the handler.
			new Thread() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							progressDialog.setMessage(queryStr);
							progressDialog.setTitle(R.string.searching);
							// Several versions get a cancelable horizontal bar whose maximum is
							// the version count. A single version gets an indeterminate spinner,
							// which addResult dismisses when the first new row arrives.
							if (versions.length > 1) {
								progressDialog.setMax(versions.length);
								progressDialog.setIndeterminate(false);
								progressDialog.setCancelable(true);
								progressDialog.setCanceledOnTouchOutside(true);
								progressDialog.setButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int which) {
												dialog.cancel();
											}
										});
								progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							} else {
								progressDialog.setIndeterminate(true);
							}
							progressDialog.show();
							status.setText(queryStr + " / " + getString(R.string.searching));
							progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(final DialogInterface dialog) {
									abort = true;
								}
							});
						}
					});
					try {
						String host;
						// The host is resolved once per search, before any version is queried.
						if (server == 1) {
						host = InetAddress.getByName("host-a.example").getHostAddress();
						} else {
						host = InetAddress.getByName("host-b.example").getHostAddress();
						}
						if (versions.length > 1) {
							int index = 0;
							// Versions are queried in order, and progress shows how many finished
							// before the current one: 0, 1, 2 for three versions. abort is checked
							// only between versions, so a running query is not interrupted.
							for (String version : versions) {
								if (abort) {
									break;
								}
								progressDialog.setProgress(index++);
								String[] params;
								// MYOJI searches also send scope and by; other types send only
								// version and query.
								if (searchType.equals(MYOJI)) {
									params = new String[]{version, query,
											scope, by};
								} else {
									params = new String[]{version,
											query};
								}
								// A return of -1 becomes an exception, so the catch below shows
								// the database error dialog and no later versions are queried.
								if (Pon.omanko(host,
									10721, searchType, params, ResultActivity.this,
										getContentResolver()) == -1) {
									throw new Exception();
								}
							}
						} else {
							String[] params;
							if (searchType.equals(MYOJI)) {
								params = new String[]{versions[0], query,
										scope, by};
							} else {
								params = new String[]{versions[0], query};
							}
							if (Pon.omanko(host,
								10721, searchType, params, ResultActivity.this,
									getContentResolver()) == -1) {
								throw new Exception();
							}
						}
					} catch (final Throwable th) {
						try {
							Log.w("hellopage", th);
							handler.post(new Runnable() {
								public void run() {
									Builder builder = new AlertDialog.Builder(ResultActivity.this);
									builder.setTitle(R.string.abort);
									builder.setMessage(R.string.dberror);
									builder.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, final int which) {
													setResult(RESULT_OK);
												}
											});
									builder.create().show();
								}
							});
						} finally {
							handler.post(new Runnable() {
								public void run() {
									if (searchType.equals(MYOJI)) {
										// Surname rows sort by count, largest first, with null
										// counts ahead of all others: e.g. null, 8, 3.
										result.sort(new Comparator<Contact>() {
											@Override
											public int compare(final Contact lhs, final Contact rhs) {
												if (lhs.phone == null) {
													return rhs.phone == null ? 0 : -1;
												}
												if (rhs.phone == null) {
													return 1;
												}
												return -Integer.valueOf(lhs.phone).compareTo(
														Integer.valueOf(rhs.phone));
											}
										});
									}
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									status.setText(queryStr + " / " + getString(R.string.finish));
									noticeOnRing();
								}
							});
						}
						// Returns so the success posting below does not run a second time.
						return;
					}
					// Success path: the same sort, dismiss and status update as after a failure.
					handler.post(new Runnable() {
						public void run() {
							if (searchType.equals(MYOJI)) {
								result.sort(new Comparator<Contact>() {
									@Override
									public int compare(final Contact lhs, final Contact rhs) {
										if (lhs.phone == null) {
											return rhs.phone == null ? 0 : -1;
										}
										if (rhs.phone == null) {
											return 1;
										}
										return -Integer.valueOf(lhs.phone).compareTo(
												Integer.valueOf(rhs.phone));
									}
								});
							}
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							status.setText(queryStr + " / " + getString(R.string.finish));
							noticeOnRing();
						}
					});
				}
			}.start();
		} catch (final Throwable e) {
			Log.w("hellopage", e);
			// Reached only if preparing the dialog or starting the thread fails; errors inside the
			// thread are handled there.
			Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.abort);
			builder.setMessage(R.string.dberror);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					setResult(RESULT_OK);
				}
			});
			builder.create().show();
		}
	}

	/**
	 * 通知モードの時、検索結果をトーストで表示する。
	 */
	private void noticeOnRing() {
		// Only notice mode shows results as a toast.
		if (mode != MODE_NOTICE) {
			return;
		}
		final Toast toast = Toast.makeText(this, getResultText(), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Posts an abort notice to the main thread, so it can be called from any thread.
	 */
	public void abortResult() {
		handler.post(new Runnable() {
			public void run() {
				Builder builder = new AlertDialog.Builder(ResultActivity.this);
				builder.setTitle(R.string.abort);
				builder.setMessage(R.string.abort_message);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						setResult(RESULT_OK);
					}
				});
				builder.create().show();
			}
		});
	}

	/**
	 * Each found row is posted to the main thread, so resultMap and the adapter are changed only
	 * there, in arrival order.
	 */
	public void addResult(final Contact contact) {
		handler.post(new Runnable() {
					@Override
					public void run() {
						if (searchType.equals(MYOJI)) {
							// Surname rows with the same name from different versions merge:
							// versions join with "/" and counts add, e.g. "3" and "5" give "8".
							// A null count takes the other count as it is.
							Contact old = resultMap.get(contact.name);
							if (old != null) {
								old.version += "/" + contact.version;
								if (contact.phone != null) {
									old.phone = old.phone == null ? contact.phone : String.valueOf(Integer.parseInt(old.phone)
											+ Integer.parseInt(contact.phone));
								}
								result.notifyDataSetChanged();
								return;
							} else {
								resultMap.put(contact.name, contact);
							}
						} else {
							// Other search types match on the Contact itself, so Contact's
							// equality decides what counts as a duplicate. A match appends the
							// version and takes the new row's name.
							Contact old = resultMap.get(contact);
							if (old != null) {
								old.version += "/" + contact.version;
								old.name = contact.name;
								result.notifyDataSetChanged();
								return;
							} else {
								resultMap.put(contact, contact);
							}
						}
						// Prefix matches go to the top in arrival order; all other rows are
						// appended.
						if (myoji != null && contact.name.startsWith(myoji)) {
							result.insert(contact, myojiIx++);
						} else {
							result.add(contact);
						}
						// A single-version search closes its spinner on the first new row; merged
						// duplicates return earlier and do not close it.
						if (versions.length == 1 && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
	}
}
