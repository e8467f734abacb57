/*
 * Runs the main search screen. onCreate reads the single row of the setting table to pick the
 * theme and refill the inputs of four tabs, then connects to Play Billing. The subscription state
 * it finds (the extreme field, read through isExtreme) decides what setup builds: the version
 * list, the ad, the orientation and the entries of the version spinner. Each search method calls
 * saveSetting to store the inputs and append a history row, collects versions through getYears,
 * and starts ResultActivity with an ACTION_SEARCH intent. A phone-state listener also runs a
 * search on the caller's number while the phone rings.
 */
package net.lorrolor.android.jpon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * JPONのトップ画面。
 */
public class JPonActivity extends Activity implements Constants,
        PurchasesUpdatedListener {
    public static final int RC_REQUEST = 10001;

    /**
     * Built in onCreate with this activity as the purchases listener; onDestroy ends the
     * connection and clears the field.
     */
    private BillingClient billingClient;
    /**
     * Holds the first non-pending purchase whose SKUs contain "extreme" or "extreme480". Only
     * onPurchasesUpdated assigns it, and nothing shown resets it to null. isExtreme reads it to
     * choose between the free and full layouts.
     */
    private Purchase extreme = null;
    /**
     * Created on the main thread in onCreate. Billing callbacks post all UI work through it, so
     * that work runs on the main looper in the order it was posted.
     */
    private Handler handler;
    private DatabaseHelper dbh;
    private EditText simpleSearchText;
    private EditText keyword1Text;
    private EditText keyword2Text;
    private EditText address1Text;
    private EditText address2Text;
    private CheckBox address2PrefixCheckbox;
    private EditText jushoSearchText;
    private EditText ponSearchText;
    private Spinner myojiPrefs;
    private RadioGroup myojiBy;
    private RadioButton myojiByPref;

    /**
     * Version codes from a string-array resource, swapped by setup between the free and full
     * lists. getYears treats an empty code as "every code from index 1 on", and multipleSelect
     * builds check boxes only for indexes from 1 up.
     */
    private String[] versions;

    private AdView adView;

    private PhoneStateListener phoneStateListener;

    private Button purchaseButton;
    private Spinner versionsSpinner;
    /**
     * Maps version codes to display names, used for both the spinner labels and the check box
     * texts.
     */
    private Map<String, String> versionToName;

    /**
     * The theme applied in onCreate; onResume compares it with the saved style to decide whether
     * to relaunch.
     */
    private int themeId;

    /**
     * onCreate()。
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        this.dbh = new DatabaseHelper(this);
        final int theme;
        final String year;
        final String simple;
        final String keyword1;
        final String keyword2;
        final String address1;
        final String address2;
        final String jusho;
        final String pon;
        final int myojiPref;
        final int myojiBy;
        // Only the first row is read and moveToFirst is not checked, so the setting table must
        // already hold a row. Every later read and the update in saveSetting also treat that table
        // as one row.
        try (final SQLiteDatabase db = this.dbh.getWritableDatabase();
             final Cursor cursor = db.rawQuery(
                     "SELECT style, year, simple, keyword1, keyword2, "
                             + "address1, address2, jusho, pon, myojiPref, "
                             + "myojiBy FROM setting", new String[]{})) {
            cursor.moveToFirst();
            theme = cursor.getInt(0);
            year = cursor.getString(1);
            simple = cursor.getString(2);
            keyword1 = cursor.getString(3);
            keyword2 = cursor.getString(4);
            address1 = cursor.getString(5);
            address2 = cursor.getString(6);
            jusho = cursor.getString(7);
            pon = cursor.getString(8);
            myojiPref = cursor.getInt(9);
            myojiBy = cursor.getInt(10);
        }
        // Style 1 selects the white theme; any other stored value, including 0, gives the black
        // theme.
        if (theme != 1) {
            this.themeId = R.style.BlackTheme;
        } else {
            this.themeId = R.style.WhiteTheme;
        }
        // The theme is set before super.onCreate and setContentView so that the layout inflates
        // with it.
        this.setTheme(this.themeId);

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        MobileAds.initialize(this);
        // UIをセットアップ。
        final TabHost tabs = this.findViewById(android.R.id.tabhost);
        // A TabHost found by id, outside a TabActivity, needs setup() before tabs can be added.
        tabs.setup();

        TabHost.TabSpec spec;
        spec = tabs.newTabSpec("tab1");
        spec.setIndicator(this.getString(R.string.simple_search));
        spec.setContent(R.id.tab1);
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tab2");
        spec.setIndicator(this.getString(R.string.pair_search));
        spec.setContent(R.id.tab2);
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tab3");
        spec.setIndicator(this.getString(R.string.jusho_search));
        spec.setContent(R.id.tab3);
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tab4");
        spec.setIndicator(this.getString(R.string.pon_search));
        spec.setContent(R.id.tab4);
        tabs.addTab(spec);

        tabs.setCurrentTab(0);

        // The free list is assumed at first; setup replaces it with the full list once a
        // subscription is known.
        this.versions = this.getResources().getStringArray(R.array.versionsFree);

        this.handler = new Handler();
        // The listener passed here is this activity, so a finished purchase flow from upgrade
        // arrives in onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

        this.billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PURCHASE", "DISCONNECT");
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d("PURCHASE", "response:" + result.getResponseCode());
                // If billing cannot connect, the free UI is built at once. setup and updateYears
                // share one Runnable, so the spinner has its adapter before the saved selection is
                // restored.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    JPonActivity.this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            JPonActivity.this.setup();
                            JPonActivity.this.updateYears(year);
                        }
                    });
                } else {
                    // On success, subscription purchases are queried. onPurchasesUpdated posts
                    // setup first and the updateYears Runnable is posted after it, so the handler
                    // builds the adapter before updateYears sets the spinner position.
                    JPonActivity.this.billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            JPonActivity.this.onPurchasesUpdated(billingResult, list);
                            JPonActivity.this.handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    JPonActivity.this.updateYears(year);
                                }
                            });
                        }
                    });
                }

            }
        });

        final Button configButton = this
                .findViewById(R.id.config);
        configButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(JPonActivity.this,
                        ConfigActivity.class);
                // The next screen is told to show ads only while no subscription is held.
                intent.putExtra("showAd", !JPonActivity.this.isExtreme());
                JPonActivity.this.startActivity(intent);
            }
        });

        final Button historyButton = this
                .findViewById(R.id.history);
        historyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(JPonActivity.this,
                        HistoryActivity.class);
                intent.putExtra("showAd", !JPonActivity.this.isExtreme());
                JPonActivity.this.startActivity(intent);
            }
        });

        final Button helpButton = this
                .findViewById(R.id.help);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Uri uri = Uri.parse("https://directory.example/pages/about.php");
                // Opens the help page in whatever app handles ACTION_VIEW for the URI.
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                JPonActivity.this.startActivity(intent);
            }
        });

        // setup reads this map, versionsSpinner and purchaseButton. It only runs from Runnables
        // posted to the main-thread handler, which cannot run before onCreate returns, so these
        // fields are assigned by then.
        this.versionToName = Utils.getVersionToName(this);

        this.versionsSpinner = this.findViewById(R.id.versions);
        this.purchaseButton = this.findViewById(R.id.purchase);

        this.simpleSearchText = this.findViewById(R.id.keyword);
        this.simpleSearchText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View view, final int keyCode,
                                 final KeyEvent event) {
                // Acts only on the key-down of Enter: it hides the soft keyboard and runs the
                // search. Returning true consumes that event, so no newline reaches the field.
                // Other keys and the key-up pass through to the view.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    final InputMethodManager imm = (InputMethodManager) JPonActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    JPonActivity.this.simpleSearch();
                    return true;
                }
                return false;
            }
        });

        final Button simpleSearchButton = this
                .findViewById(R.id.simple_search);
        simpleSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                JPonActivity.this.simpleSearch();
            }
        });

        final Button googleSearchButton = this
                .findViewById(R.id.google_search);
        googleSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final String keyword = JPonActivity.this.simpleSearchText
                        .getText().toString().trim();
                // An empty or blank keyword starts nothing.
                if (keyword.length() == 0)
                    return;
                // The web query limits results to one site by prefixing a site: operator to the
                // user's keyword.
                final String query = "site:directory.example " + keyword;

                final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                // The Google search app's activity is named explicitly instead of letting the
                // system choose a handler.
                intent.setClassName("com.google.android.googlequicksearchbox",
                        "com.google.android.googlequicksearchbox.SearchActivity");
                intent.putExtra(SearchManager.QUERY, query);
                JPonActivity.this.startActivity(intent);
            }
        });
        // Restores the text saved by the last saveSetting call.
        this.simpleSearchText.setText(simple);

        this.keyword1Text = findViewById(R.id.keyword1);

        this.keyword2Text = findViewById(R.id.keyword2);
        // Enter runs the pair search only from the second field; the first field has no key
        // listener.
        this.keyword2Text.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View view, final int keyCode,
                                 final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    final InputMethodManager imm = (InputMethodManager) JPonActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    JPonActivity.this.pairSearch();
                    return true;
                }
                return false;
            }
        });
        this.keyword1Text.setText(keyword1);
        this.keyword2Text.setText(keyword2);

        final Button pairSearchButton = this
                .findViewById(R.id.pair_search);
        pairSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                JPonActivity.this.pairSearch();
            }
        });

        this.address1Text = findViewById(R.id.address1);
        this.address2Text = findViewById(R.id.address2);
        this.address2Text.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View view, final int keyCode,
                                 final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    final InputMethodManager imm = (InputMethodManager) JPonActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    JPonActivity.this.addressSearch();
                    return true;
                }
                return false;
            }
        });

        this.address2PrefixCheckbox = findViewById(R.id.address2Prefix);

        this.address1Text.setText(address1);

        // saveSetting stores the prefix check box as a trailing "%" on address2. Here it is split
        // back out: a saved "中央%" checks the box and shows "中央"; "中央" leaves the box unchecked.
        if (address2.endsWith("%")) {
            this.address2PrefixCheckbox.setChecked(true);
            this.address2Text.setText(address2.substring(0,
                    address2.length() - 1));
        } else {
            this.address2Text.setText(address2);
        }

        final Button addressSearchButton = this
                .findViewById(R.id.address_search);
        addressSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                JPonActivity.this.addressSearch();
            }
        });

        this.jushoSearchText = this.findViewById(R.id.jusho);
        this.jushoSearchText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View view, final int keyCode,
                                 final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    final InputMethodManager imm = (InputMethodManager) JPonActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    JPonActivity.this.jushodepon();
                    return true;
                }
                return false;
            }
        });

        final Button jushoSearchButton = this
                .findViewById(R.id.jusho_pon);
        jushoSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                JPonActivity.this.jushodepon();
            }
        });
        this.jushoSearchText.setText(jusho);

        this.ponSearchText = this.findViewById(R.id.family);
        this.ponSearchText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View view, final int keyCode,
                                 final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    final InputMethodManager imm = (InputMethodManager) JPonActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    JPonActivity.this.myojidepon();
                    return true;
                }
                return false;
            }
        });

        final Button ponSearchButton = this
                .findViewById(R.id.pon);
        ponSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                JPonActivity.this.myojidepon();
            }
        });
        this.ponSearchText.setText(pon);

        this.myojiPrefs = this.findViewById(R.id.myojiPrefs);
        this.myojiBy = this.findViewById(R.id.myojiBy);
        this.myojiByPref = this.findViewById(R.id.myojiByPref);

        this.myojiPrefs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 of the prefecture spinner means no scope. Only then is the
                // by-prefecture radio shown; when it is hidden while checked, the by-area radio
                // is checked instead.
                boolean noScope = position == 0;
                JPonActivity.this.myojiByPref
                        .setVisibility(noScope ? View.VISIBLE : View.GONE);
                if (!noScope && JPonActivity.this.myojiByPref.isChecked()) {
                    JPonActivity.this.myojiBy.check(JPonActivity.this.myojiBy.getChildAt(2).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Radio index 0 is the by-prefecture choice. It is swapped for index 2 when the saved
        // spinner position is not 0.
        int myBy = myojiBy == 0
                && myojiPref != 0 ? 2
                : myojiBy;
        // The saved index must be a valid child index of the radio group, otherwise getChildAt
        // returns null.
        this.myojiBy.check(this.myojiBy.getChildAt(myBy).getId());
        // Selecting the saved prefecture lets the spinner listener hide the by-prefecture radio
        // when a scope is chosen. The swap above has already moved a saved index 0 to 2 in that
        // case. Example: saved myojiBy 0 and myojiPref 5 give radio 2 checked.
        this.myojiPrefs.setSelection(myojiPref);

        // The service searches the caller's number too, while this screen is not open.
        this.startService(new Intent(this, JPonService.class));

        // 着信時に発信者番号で検索する。
        final TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // While the phone rings, the caller's number is searched in the currently selected
        // versions with Mode 1. onDestroy removes the listener.
        tm.listen(this.phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(final int state,
                                           final String incomingNumber) {
                // Only CALL_STATE_RINGING starts a search; idle and off-hook changes are ignored.
                // getYears reads the spinner as it is at ring time.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    final Intent intent = new Intent(JPonActivity.this,
                            ResultActivity.class);
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra(SearchManager.QUERY, incomingNumber);
                    intent.putExtra("Versions", JPonActivity.this.getYears());
                    intent.putExtra("SearchType", ENTRIES);
                    intent.putExtra("Mode", ResultActivity.MODE_NOTICE);
                    JPonActivity.this.startActivity(intent);
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * onPurchasesUpdated skips pending purchases and is the only method that sets extreme, so a
     * stored purchase always has a state other than pending. This check then only excludes the
     * unspecified state.
     */
    private boolean isExtreme() {
        return this.extreme != null
                && this.extreme.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    /**
     * Called by the billing library after a purchase flow, and by onCreate with the result of the
     * subscription query. A null list returns before setup is posted, so the UI stays as it was.
     */
    @Override
    public void onPurchasesUpdated(final BillingResult result,
                                   final List<Purchase> purchases) {
        Log.d("PURCHASE", "updated:" + (purchases == null ? null : purchases.size()));
        if (purchases == null)
            return;
        // The loop stops at the first non-pending purchase carrying either SKU. Pending purchases
        // are skipped, so a subscription that is still awaiting payment does not unlock the full
        // mode.
        for (final Purchase purchase : purchases) {
            Log.d("PURCHASE", "state:" + purchase.getPurchaseState());
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                continue;
            }
            Log.d("PURCHASE", "skus:" + purchase.getSkus());
            // List.contains compares whole strings, so "extreme480" does not match "extreme"; each
            // purchase is tested for "extreme" first, and only a hit on "extreme" shows the notice
            // dialog.
            if (purchase.getSkus()
                    .contains("extreme")) {
                this.extreme = purchase;
                // The dialog is posted to the handler because billing callbacks are not required
                // to run on the main thread.
                this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(JPonActivity.this);
                        builder.setTitle("価格の改定");
                        builder.setMessage("2015年8月1日からフル版を月額800円から480円に値下げしました。月額800円で購読中の方は、Playストアのアカウント設定で購読をキャンセルし、現在の購読期間が終了後購読しなおしてください。");
                        builder.setNeutralButton("了解", null);
                        builder.create();
                        builder.show();
                    }
                });
                break;
            } else if (purchase.getSkus().contains("extreme480")) {
                this.extreme = purchase;
                break;
            }
        }
        Log.d("PURCHASE", "extreme:" + (this.extreme != null));
        if (this.extreme != null) {
            Log.d("PURCHASE",
                    "time:" + DateFormat.getInstance().format(this.extreme.getPurchaseTime()));
        }
        // setup is posted whether or not a subscription was found, so the screen is rebuilt for
        // the current state after every update.
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                JPonActivity.this.setup();
            }
        });
    }

    /**
     * Rebuilds everything that depends on isExtreme. Free: the free version list, a new ad, a
     * portrait lock and a visible purchase button. Full: no ad, no button, the full version list
     * and an unlocked orientation. In both cases the version spinner gets a new adapter.
     */
    private void setup() {
        ViewGroup ad = findViewById(R.id.ad);
        ViewGroup adContainer = findViewById(R.id.adContainer);
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (!this.isExtreme()) {
            this.versions = this.getResources().getStringArray(R.array.versionsFree);
            try {
                // setup can run more than once (on a billing failure and on every purchases
                // update), so any earlier AdView is removed from its container and destroyed
                // before a new one is made.
                if (this.adView != null) {
                    adContainer.removeView(this.adView);
                    this.adView.destroy();
                }
                this.adView = new AdView(this);
                adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
                adContainer.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            } catch (Throwable t) {
                Log.e("BILLING-TEST", "ADERR", t);
            }
            ad.setVisibility(View.VISIBLE);
            purchaseButton.setVisibility(View.VISIBLE);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JPonActivity.this.upgrade();
                    } catch (Exception ex) {
                        // If the purchase dialog cannot be opened, the activity is relaunched
                        // through restart.
                        JPonActivity.this.restart();
                    }
                }
            });

        } else {
            ad.removeAllViews();
            ad.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.GONE);
            this.versions = this.getResources().getStringArray(R.array.versionsX);
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        this.setRequestedOrientation(orientation);
        List<String> versionNames = new ArrayList<>();
        for (String version : this.versions) {
            // A code with no entry in versionToName gives a null label.
            versionNames.add(this.versionToName.get(version));
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, versionNames);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        // Two entries follow the version labels: "select", which opens the multi-version check
        // boxes, and in the free mode "more", which opens the purchase dialog. Example: free with
        // 4 codes gives a count of 6, "select" at 4 and "more" at 5; full with 4 codes gives a
        // count of 5 and "select" at 4. "select" therefore always sits at versions.length, which
        // getYears relies on.
        adapter.add(this.getString(R.string.select));
        if (!this.isExtreme()) {
            adapter.add(this.getString(R.string.more));
        }

        final ViewGroup versionChecks = this
                .findViewById(R.id.versionChecks);
        this.versionsSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent,
                                               final View view, final int pos, final long id) {
                        // Position of the "select" entry, counted back from the end: one entry
                        // follows it in the free mode ("more"), none in the full mode.
                        final int select = adapter.getCount()
                                - (JPonActivity.this.isExtreme() ? 1
                                : 2);
                        // Choosing "select" builds the check boxes; any other entry clears them,
                        // so getYears falls back to that single entry.
                        if (pos == select) {
                            JPonActivity.this.multipleSelect(versionChecks);
                        } else {
                            versionChecks.removeAllViews();
                        }
                        if (!JPonActivity.this.isExtreme()) {
                            // Choosing "more" puts the spinner back on entry 0 before opening the
                            // purchase dialog, so "more" never stays selected as a version choice.
                            if (pos == adapter.getCount() - 1) {
                                JPonActivity.this.versionsSpinner.setSelection(0);
                                try {
                                    JPonActivity.this.upgrade();
                                } catch (Exception ex) {
                                    JPonActivity.this.restart();
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {
                    }
                });
        this.versionsSpinner.setAdapter(adapter);
        // Defaults to the last version entry; updateYears, when it runs after setup, replaces this
        // with the saved choice.
        this.versionsSpinner.setSelection(this.versions.length - 1);
    }

    /**
     * Turns the saved comma-separated codes into a spinner position. An empty value, "0", or at
     * least versions.length - 1 codes select entry 0. One code selects its matching index, or
     * leaves the selection as it is when no code matches. Several codes select the "select" entry.
     * Example with 5 codes: "" splits to [""] and gives 0; "a,b" gives "select"; "a,b,c,d" gives
     * 0.
     */
    private void updateYears(final String year) {
        String[] years = year.split(",");
        if (years.length == 0 || years.length >= this.versions.length - 1
                || years[0].length() == 0 || years[0].equals("0")) {
            this.versionsSpinner.setSelection(0);
        } else {
            if (years.length == 1) {
                for (int i = 0; i < this.versions.length; ++i) {
                    if (this.versions[i].equals(years[0])) {
                        this.versionsSpinner.setSelection(i);
                        break;
                    }
                }
            } else {
                // The "select" entry, at count - 2 in the free mode and count - 1 in the full
                // mode. Selecting it fires the spinner listener, which calls multipleSelect to
                // tick the saved codes.
                this.versionsSpinner.setSelection(this.versionsSpinner
                        .getCount()
                        - (!this.isExtreme() ? 2 : 1));
            }
        }
    }

    /**
     * Adds one check box per code from index 1 on, in list order, so child i stands for versions[i
     * + 1], the mapping getYears uses. A box is ticked when its code is in the saved year list, or
     * every box is ticked when year is null.
     */
    private void multipleSelect(final ViewGroup versionChecks) {
        final SQLiteDatabase db = this.dbh.getWritableDatabase();
        String year;
        try (final Cursor cursor = db.rawQuery("SELECT year FROM setting", new String[]{})) {
            cursor.moveToFirst();
            year = cursor.getString(0);
        } finally {
            db.close();
        }
        final List<String> selected = year == null ? null : Arrays
                .asList(year.split(","));
        for (int i = 1; i < this.versions.length; ++i) {
            final String version = this.versions[i];
            final CheckBox cb = new CheckBox(this);
            cb.setText(this.versionToName.get(version));
            cb.setChecked(selected == null || selected.contains(version));
            versionChecks.addView(cb);
        }
    }

    /**
     * Shows the purchase dialog. Pressing next asks billing for the details of the "extreme480"
     * subscription and launches a purchase flow for each result. A null details list ends
     * silently, and the outcome of a flow arrives in onPurchasesUpdated.
     */
    private void upgrade() throws Exception {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.purchase));
        builder.setMessage(this.getString(R.string.purchase_description));
        builder.setPositiveButton(this.getString(R.string.next),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {

                        final SkuDetailsParams.Builder paramsBuilder =
                                SkuDetailsParams.newBuilder();
                        List<String> skuList = new ArrayList<String>();
                        skuList.add("extreme480");
                        paramsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

                        JPonActivity.this.billingClient.querySkuDetailsAsync(paramsBuilder.build(),
                                new SkuDetailsResponseListener() {

                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {

                                        if (skuDetailsList == null)
                                            return;
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetails)
                                                    .build();
                                            JPonActivity.this.billingClient
                                                    .launchBillingFlow(JPonActivity.this,
                                                            flowParams)
                                                    .getResponseCode();
                                        }
                                    }
                                });
                    }
                });
        builder.create();
        builder.show();
    }

    private void restart() {
        // アプリを再起動します。
        final Intent mainIntent = new Intent(JPonActivity.this,
                JPonActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, a standard-mode activity that is already running is
        // finished and a fresh instance is created, so onCreate runs again.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JPonActivity.this.startActivity(mainIntent);
    }

    /**
     * onPause()。
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        if (this.adView != null) {
            // The ad is paused while the screen is hidden and resumed in onResume.
            this.adView.pause();
        }
        super.onPause();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }

        // Re-reads the style on each resume, so a theme changed on the configuration screen takes
        // effect when the user returns here.
        final SQLiteDatabase db = this.dbh.getWritableDatabase();
        int result;
        try (final Cursor cursor = db.rawQuery("SELECT style FROM setting",
                new String[]{})) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        } finally {
            db.close();
        }
        int themeId;
        if (result != 1) {
            themeId = R.style.BlackTheme;
        } else {
            themeId = R.style.WhiteTheme;
        }
        // The theme can only be applied before setContentView, so a changed style finishes this
        // instance and starts a new one. Example: black was applied, style is now 1, so white
        // differs and the activity relaunches. On the first resume after onCreate the ids match
        // and nothing happens.
        if (this.themeId != themeId) {
            this.finish();
            final Intent intent = new Intent(this, JPonActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
    }

    /**
     * onDestroy()。
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    /**
     * 設定を保存します。
     *
     * @param mode モード
     */
    private void saveSetting(final int mode) {
        // Joins the chosen codes with commas: ["a","b","c"] becomes "a,b,c", and an empty array
        // becomes "". updateYears parses this format back.
        final String[] versions = this.getYears();
        String year = "";
        if (versions.length > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append(versions[0]);
            for (int i = 1; i < versions.length; ++i) {
                sb.append(",").append(versions[i]);
            }
            year = sb.toString();
        }
        String simple = this.simpleSearchText.getText().toString();
        String keyword1 = this.keyword1Text.getText().toString();
        String keyword2 = this.keyword2Text.getText().toString();
        String address1 = this.address1Text.getText().toString();
        String address2 = this.address2Text.getText().toString();
        // The prefix check box is stored as a trailing "%", which onCreate strips back out.
        if (this.address2PrefixCheckbox.isChecked()) {
            address2 = address2 + "%";
        }
        String jusho = this.jushoSearchText.getText().toString();
        String pon = this.ponSearchText.getText().toString();
        int myojiPref = this.myojiPrefs.getSelectedItemPosition();
        // The radio choice is stored as the checked button's child index, the same index onCreate
        // and myojidepon use.
        int myojiBy = this.myojiBy.indexOfChild(this.myojiBy
                .findViewById(this.myojiBy.getCheckedRadioButtonId()));
        {
            final SQLiteDatabase db = this.dbh.getWritableDatabase();
            try {
                final ContentValues values = new ContentValues();
                values.put("year", year);
                values.put("simple", simple);
                values.put("keyword1", keyword1);
                values.put("keyword2", keyword2);
                values.put("address1", address1);
                values.put("address2", address2);
                values.put("jusho", jusho);
                values.put("pon", pon);
                values.put("myojiPref", myojiPref);
                values.put("myojiBy", myojiBy);
                // An empty where clause updates every row of the one-row settings table.
                db.update("setting", values, "", new String[]{});
                int lastId = 0;
                // Finds the id of the 101st newest history row (descending order, OFFSET 100).
                // Rows with smaller ids are deleted, which leaves 101 rows before the insert and
                // 102 after. With fewer rows the query is empty, lastId stays 0, and only ids
                // below 0 would be deleted.
                try (final Cursor cursor = db
                        .rawQuery(
                                "SELECT id FROM history ORDER BY id DESC LIMIT 1 OFFSET 100",
                                new String[]{})) {
                    if (cursor.moveToFirst()) {
                        lastId = cursor.getInt(0);
                    }
                }
                db.execSQL("DELETE FROM history WHERE id < " + lastId);

                // 履歴の更新
                final SimpleDateFormat isoDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
                final Date now = new Date();
                final ContentValues values2 = new ContentValues();
                values2.put("added", isoDateFormat.format(now));
                values2.put("year", year);
                values2.put("mode", mode);
                // Each mode stores its own inputs in keyword1 and keyword2; an unknown mode stores
                // only the time, the versions and the mode. The surname mode also stores the
                // scope: "" for spinner position 0, otherwise the selected prefecture text.
                switch (mode) {
                    default:
                        break;
                    case MODE_SIMPLE:
                        values2.put("keyword1", simple);
                        break;
                    case MODE_PAIR:
                        values2.put("keyword1", keyword1);
                        values2.put("keyword2", keyword2);
                        break;
                    case MODE_JUSHO:
                        values2.put("keyword1", jusho);
                        break;
                    case MODE_MYOJI:
                        values2.put("keyword1", pon);
                        if (myojiPref == 0) {
                            values2.put("myojiScope", "");
                        } else {
                            values2.put("myojiScope",
                                    (String) this.myojiPrefs.getSelectedItem());
                        }
                        values2.put("myojiBy", myojiBy);
                        break;
                    case MODE_ADDRESS:
                        values2.put("keyword1", address1);
                        values2.put("keyword2", address2);
                        break;
                }
                db.insert("history", "", values2);
            } finally {
                db.close();
            }
        }
    }

    /**
     * 選択された年度一覧を返します。
     *
     * @return 選択された年度一覧
     */
    private String[] getYears() {
        // Returns the codes to search. The "select" entry, at versions.length or beyond, gives the
        // ticked codes, or entry 0 when none are ticked. No selection (-1) also gives entry 0. An
        // entry with an empty code expands to every code from index 1. Example with ["", "a", "b",
        // "c"]: boxes 0 and 2 ticked give ["a","c"]; position 0 gives ["a","b","c"]; position 2
        // gives ["b"].
        int pos = this.versionsSpinner.getSelectedItemPosition();
        if (pos >= this.versions.length) {
            final List<String> versions = new ArrayList<String>();
            final ViewGroup versionChecks = this
                    .findViewById(R.id.versionChecks);
            for (int i = 0; i < versionChecks.getChildCount(); ++i) {
                // Assumes every child of versionChecks is a CheckBox, as multipleSelect builds
                // them.
                if (((CheckBox) versionChecks.getChildAt(i)).isChecked()) {
                    versions.add(this.versions[i + 1]);
                }
            }
            if (versions.isEmpty()) {
                pos = 0;
            } else {
                return versions.toArray(new String[versions.size()]);
            }
        }
        if (pos < 0) {
            pos = 0;
        }
        final String version = this.versions[pos];

        if (version.length() == 0) {
            String[] args = new String[this.versions.length - 1];
            System.arraycopy(this.versions, 1, args, 0, args.length);
            return args;
        }
        String[] args = new String[1];
        args[0] = version;
        return args;

    }

    /**
     * 簡易検索を行います。
     */
    private void simpleSearch() {
        // The settings and a history row are saved before the empty check, so even an empty search
        // is recorded.
        this.saveSetting(MODE_SIMPLE);
        final Intent intent = new Intent(this, ResultActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        String keyword = this.simpleSearchText.getText().toString();
        // All spaces are removed, not just trimmed: "山 田" becomes "山田".
        keyword = normalize(keyword);
        if (keyword.length() == 0) {
            return;
        }
        intent.putExtra(SearchManager.QUERY, keyword);
        intent.putExtra("Versions", this.getYears());
        intent.putExtra("SearchType", ENTRIES);
        this.startActivity(intent);
    }

    /**
     * ペア検索を行います。
     */
    private void pairSearch() {
        this.saveSetting(MODE_PAIR);

        final Intent intent = new Intent(this, ResultActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        String keyword1 = this.keyword1Text.getText().toString();
        keyword1 = normalize(keyword1);
        String keyword2 = this.keyword2Text.getText().toString();
        keyword2 = normalize(keyword2);
        // Only the second keyword is required. An empty first keyword gives a query that starts
        // with a space, and since normalize removed every other space, that single space is the
        // only separator.
        if (keyword2.length() == 0) {
            return;
        }
        intent.putExtra(SearchManager.QUERY, keyword1 + " " + keyword2);
        intent.putExtra("Versions", this.getYears());
        intent.putExtra("SearchType", ENTRIES);
        this.startActivity(intent);
    }

    /**
     * 住所から苗字を求めます。
     */
    private void jushodepon() {
        // Unlike the other searches, the intent is built only after the empty check.
        this.saveSetting(MODE_JUSHO);

        String keyword = this.jushoSearchText.getText().toString();
        keyword = normalize(keyword);
        if (keyword.length() == 0) {
            return;
        }
        final Intent intent = new Intent(this, ResultActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, keyword);
        intent.putExtra("Versions", this.getYears());
        intent.putExtra("SearchType", JUSHO);
        this.startActivity(intent);
    }

    /**
     * 住所で苗字を検索して表示します。
     */
    private void addressSearch() {
        this.saveSetting(MODE_ADDRESS);

        final Intent intent = new Intent(this, ResultActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        String address1 = this.address1Text.getText().toString();
        address1 = normalize(address1);
        String address2 = this.address2Text.getText().toString();
        address2 = normalize(address2);

        // Only the first address is required; address2 may be empty.
        if (address1.length() == 0) {
            return;
        }

        boolean isPrefix = this.address2PrefixCheckbox.isChecked();
        if (isPrefix) {
            // The "%" is appended after normalize, so it survives. Example: "東京都" with "中央" and
            // the box checked gives the query "東京都 中央%"; an empty address2 with the box checked
            // gives "東京都 %".
            address2 = address2 + "%";
        }

        intent.putExtra(SearchManager.QUERY, address1 + " " + address2);
        intent.putExtra("Versions", this.getYears());
        intent.putExtra("SearchType", BY_ADDRESS);
        this.startActivity(intent);
    }

    /**
     * 苗字辞典を検索します。
     */
    private void myojidepon() {
        this.saveSetting(MODE_MYOJI);

        String keyword = this.ponSearchText.getText().toString();
        keyword = normalize(keyword);
        if (keyword.length() == 0) {
            return;
        }
        // The index of the checked radio child selects how surnames are grouped: 0 gives "pref", 1
        // "city" and 2 "area". Any other value, including -1 when no radio is checked, hands the
        // keyword to an external dictionary app instead.
        final int by = this.myojiBy.indexOfChild(this.myojiBy
                .findViewById(this.myojiBy.getCheckedRadioButtonId()));
        String ext = "";
        switch (by) {
            default:
                // JCEDに送信。JCEDがなければインストールさせる
                final Intent intent = new Intent(
                        "android.intent.action.SEARCH");
                intent.setPackage("info.jigensha.jcedfree");
                intent.putExtra(SearchManager.QUERY, keyword);
                try {
                    // When no app handles the intent, ActivityNotFoundException is caught and a
                    // dialog offers to open the app's store page.
                    this.startActivity(intent);
                } catch (final ActivityNotFoundException ex) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            this);
                    builder.setTitle(this.getString(R.string.jced));
                    builder.setMessage(this.getString(R.string.install_jced));
                    builder.setPositiveButton(this.getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                    final Uri uri = Uri
                                            .parse("market://details?id=info.jigensha.jcedfree");
                                    final Intent intent = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    JPonActivity.this.startActivity(intent);
                                }
                            });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
                // The external handoff returns here, so ResultActivity is not started for it.
                return;
            case 1: // 市区町村で検索
                ext = "city";
                break;
            case 2: // 市区町村エリアで検索
                ext = "area";
                break;
            case 0: // 都道府県で検索
                ext = "pref";
                break;
        }
        final Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("By", ext);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, keyword);
        // The scope follows the same rule as the history row: "" for spinner position 0, otherwise
        // the selected prefecture text.
        if (this.myojiPrefs.getSelectedItemPosition() != 0) {
            intent.putExtra("Scope", (String) this.myojiPrefs.getSelectedItem());
        } else {
            intent.putExtra("Scope", "");
        }
        intent.putExtra("Versions", this.getYears());
        intent.putExtra("SearchType", MYOJI);
        this.startActivity(intent);
    }

    /**
     * 文字列の空白を除去します。
     */
    private static String normalize(final String str) {
        // Java's \s matches only ASCII whitespace by default, so the full-width ideographic space
        // is listed explicitly in the character class.
        return str.replaceAll("[　\\s]", "");
    }

    public void onProviderDisabled(final String provider) {

    }

    public void onProviderEnabled(final String provider) {

    }

    public void onStatusChanged(final String provider, final int status,
                                final Bundle extras) {

    }
}
