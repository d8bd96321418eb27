/*
 * Runs the app's main screen: a toolbar with a rotating market-index ticker and the selected
 * watchlist as subtitle, a navigation drawer that either swaps in the market list or opens other
 * screens, consent-gated ad setup, and a dialog for picking a watchlist. onCreate applies the
 * stored night-mode setting, starts the consent check, wires the toolbar and drawer, and builds
 * the fade animations. The nested market fragment fetches quotes for the selected watchlist, moves
 * index symbols out of the result into the activity's indexes list and calls updateIndexValue. The
 * activity and the dialog share the selected watchlist through static fields on MyApplication.
 * onResume consumes pending flags set elsewhere to reload the subtitle and list, or recreates the
 * screen after a night-mode change.
 */
package com.telderix.mobile.hke;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.adapter.SummaryAdapter;
import app.common.DividerItemDecoration;
import app.common.FormatUtils;
import app.common.RequestQueueManager;
import app.ui.attrs.AdManager;
import app.ui.attrs.DataCallback;

import model.ApiResponse;
import model.Quote;
import model.WatchlistStore;

import storage.PortfolioManager;

import task.FetchTask;

/**
 * The activity's own DataCallback methods are empty; quote data is handled by the nested
 * MarketFragment, which pushes index quotes back into this activity's fields.
 */
public class MainActivity extends AppCompatActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, DataCallback {

	private final static String TAG = MainActivity.class.getName();
	private NavigationDrawerFragment navigationDrawer;
	private Toolbar toolbar;
	private FloatingActionButton addButton;
	private LinearLayout keyDataLayout;
	private TextView indexText;
	private TextView indexLastText;
	private TextView indexChangeText;
	private View indexIndicator;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private LayoutAnimationController fadeInLayoutAnimation;
	private LayoutAnimationController fadeOutLayoutAnimation;
	/**
	 * These three texts are static so the static nested fragment can read them without an activity
	 * reference; onCreate fills them from resources before any fetch runs.
	 */
	static String quoteDelayText;
	static String marketStatusText;
	static String dataNotAvailableText;
	/**
	 * True for two seconds after a first back press; a second press in that window exits.
	 */
	private boolean exitPending = false;
	/**
	 * Position in indexes of the quote the next updateIndexValue call shows; it wraps back to 0
	 * after the last one.
	 */
	private int indexPosition = 0;
	/**
	 * Package-visible so MarketFragment can replace it with the index quotes from each load.
	 */
	List<Quote> indexes = new ArrayList<>();
	private ConsentInformation consentInformation;
	/**
	 * Guards MobileAds.initialize so it runs at most once, although both the immediate check in
	 * requestConsentInfo and the consent callback can reach initializeAds.
	 */
	private final AtomicBoolean adsInitialized = new AtomicBoolean(false);

	private void initializeAds() {
		// getAndSet returns the old value: the first caller sees false and continues, every later
		// caller sees true and returns.
		if (adsInitialized.getAndSet(true)) {
			return;
		}

		MobileAds.initialize(this);
	}

	/**
	 * Runs once the consent form has been shown or was not needed. A form error is only logged,
	 * and ads still start whenever the consent state allows them, so an error does not block ads
	 * that are already permitted.
	 */
	private void handleConsentUpdate(FormError formError) {
		if (formError != null) {
			Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
		}

		if (consentInformation.canRequestAds()) {
			initializeAds();
		}
	}

	/**
	 * The form is shown only when the consent SDK reports it is required; either way the callback
	 * goes to handleConsentUpdate.
	 */
	private void requestConsentForm() {
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(
				this,
				formError -> handleConsentUpdate(formError)
		);
	}

	private static void logConsentError(FormError formError) {
		Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
	}

	/**
	 * Requests a consent status update. On success, it moves on to the form step; on failure, it
	 * only logs the error.
	 */
	private void requestConsentInfo() {
		ConsentRequestParameters params = new ConsentRequestParameters
				.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		consentInformation.requestConsentInfoUpdate(
				this,
				params,
				this::requestConsentForm,
				MainActivity::logConsentError
		);

		// Checked right away so ads can start from consent state kept from an earlier session
		// while the update is still pending; if the callback later calls initializeAds too, the
		// flag turns that into a no-op.
		if (consentInformation.canRequestAds()) {
			initializeAds();
		}
	}

	/**
	 * Shows the bundled privacy-policy HTML asset in a WebView inside a dialog with a single Close
	 * button.
	 */
	private void showPrivacyPolicy() {
		// Create AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Privacy Policy");

		// Load the HTML file from assets
		WebView webview = new WebView(this);
		webview.loadUrl("file:///android_asset/privacy_policy.html");
		// Returning true after loading the URL keeps link taps inside this WebView instead of
		// handing them to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Allow links to open within the WebView dialog
				view.loadUrl(url);
				return true;
			}
		});

		builder.setView(webview);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Position 0 replaces the container with a MarketFragment; positions 1 to 12 open other
	 * screens, the privacy dialog, a mail composer or the store page. Any other position does
	 * nothing.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();
		switch (position) {
		case 0:
			// The "MY_FRAGMENT" tag must match the tag refreshSubtitle uses to find this fragment
			// later.
			fragmentManager.beginTransaction()
					.replace(R.id.container, MarketFragment.newInstance(position), "MY_FRAGMENT").commit();
			break;
		case 1:
			Intent intent = new Intent(this, HoldingActivity.class);
			startActivity(intent);
			break;
		case 2:
			Intent summaryIntent = new Intent(this, SummaryActivity.class);
			startActivity(summaryIntent);
			break;
		case 3:
			Intent intentHl = new Intent(this, HeadlineActivity.class);
			intentHl.putExtra("stock", "");
			intentHl.putExtra("name", "");
			intentHl.putExtra("type", "19");
			intentHl.putExtra("source", "google");
			startActivity(intentHl);
			break;
		case 4:
			Intent intent4 = new Intent(this, CurrencyActivity.class);
			startActivity(intent4);
			break;
		case 5:
			Intent intent5 = new Intent(this, IndexActivity.class);
			startActivity(intent5);
			break;
		case 6:
			Intent intent6 = new Intent(this, ImportExportActivity.class);
			startActivity(intent6);
			break;
		case 7:
			Intent intent7 = new Intent(this, MyPreferenceActivity.class);
			startActivity(intent7);
			break;
		case 8:
			// Show Privacy Policy
			showPrivacyPolicy();
			break;
		case 9:
			Intent intent9 = new Intent(this, HelpActivity.class);
			startActivity(intent9);
			break;
		case 10:
			// startActivity throws when no installed app handles the intent; the catch swallows
			// that, so the tap simply has no effect.
			try {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[]{"feedback@example.com"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Comments(HK)");
				emailIntent.setType("plain/text");
				startActivity(emailIntent);
			} catch (Exception e) {
				// ignored
			}
			break;
		case 11:
			try {
				// The market: scheme opens this package's store listing; without a store app the
				// failure is swallowed.
				Uri uri = Uri.parse("market://details?id=com.telderix.mobile.hke");
				Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(rateIntent);
			} catch (Exception e) {
				// ignored
			}
			break;
		case 12:
			Intent intent12 = new Intent(this, FollowTweetsActivity.class);
			startActivity(intent12);
			break;
		default:
		}
	}

	@Override
	public void onDataReceived(ApiResponse response) {
	}

	/**
	 * Two-press exit. The first press sets exitPending and shows a toast, and a runnable clears
	 * the flag after 2000 ms. Example: presses at 0 s and 1.5 s exit the screen, but presses at 0
	 * s and 2.5 s only show the toast twice.
	 */
	@Override
	public void onBackPressed() {
		if (exitPending) {
			super.onBackPressed();
		} else {
			this.exitPending = true;
			Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
			// A Handler created here binds to the main thread's looper, so the reset runs on the
			// UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.exitPending = false;
				}
			}, 2000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Night mode is set before super.onCreate so the first inflation already uses the chosen
		// mode; onResume calls recreate when the setting changes.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.getAppContext());
		boolean currentNightMode = prefs.getBoolean("night_mode", false);
		AppCompatDelegate
				.setDefaultNightMode(
						currentNightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The consent check starts as soon as the layout exists; ads are not initialized until it
		// allows them.
		requestConsentInfo();

		toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		// The store is reloaded before the subtitle is read from MyApplication.
		WatchlistStore.refresh();
		// selectedWatchlistName holds field 1 of the selected watchlist item, the same text the dialog lists.
		toolbar.setSubtitle(MyApplication.selectedWatchlistName);

		keyDataLayout = findViewById(R.id.toolbar_keydata);
		indexText = findViewById(R.id.toolbar_index);
		indexLastText = findViewById(R.id.toolbar_index_last);
		indexChangeText = findViewById(R.id.toolbar_index_change);
		indexIndicator = findViewById(R.id.main_index_indi);

		// Tapping the index strip advances the ticker by one index; the view argument of
		// updateIndexValue is not used.
		keyDataLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateIndexValue(null);
			}
		});

		// Set up the drawer.
		navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		// The drawer needs both the DrawerLayout and the toolbar to bind its toggle, which
		// onPostCreate then syncs.
		navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout),
				toolbar);

		// Add stock companies
		addButton = findViewById(R.id.main_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});

		// marketStatusText starts as the quote-delay text and stays that way until a market-state
		// response replaces it.
		quoteDelayText = getResources().getString(R.string.quote_delay);
		dataNotAvailableText = getResources().getString(R.string.data_not_available);
		marketStatusText = MainActivity.quoteDelayText;

		// Fades alpha from 0 to 1 over 1000 ms, and fillAfter keeps the final alpha. The 0.25
		// delay is a fraction of the duration, so each child of the layout starts 250 ms after the
		// one before.
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(1000);
		fadeInAnimation.setFillAfter(true);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(fadeInAnimation);
		fadeInLayoutAnimation = new LayoutAnimationController(set, 0.25f);

		// The matching fade-out, with a 0.18 delay fraction: 0.18 × 1000 ms gives 180 ms between
		// children.
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(1000);
		fadeOutAnimation.setFillAfter(true);
		set = new AnimationSet(true);
		set.addAnimation(fadeOutAnimation);
		fadeOutLayoutAnimation = new LayoutAnimationController(set, 0.18f);
	}

	/**
	 * The menu and the add button appear only while the drawer is closed. INVISIBLE hides the
	 * button but keeps its layout space.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!navigationDrawer.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			addButton.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.INVISIBLE);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// The watchlist item opens the picker dialog. The settings item is reported as handled
		// without any further action.
		if (id == R.id.action_watchlist) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			WatchlistDialogFragment watchlistDialog = new WatchlistDialogFragment();
			watchlistDialog.show(fragmentManager, "watchlist");
		} else if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		navigationDrawer.getDrawerToggle().syncState();
	}

	/**
	 * Lists watchlist names for selection. Each store entry is a '|'-separated string whose field
	 * 0 is the watchlist id and field 1 its name. Picking a name writes both fields to
	 * MyApplication and asks the host activity to refresh, and the manage button opens
	 * WatchlistActivity.
	 */
	public static class WatchlistDialogFragment extends DialogFragment {
		public final String fragmentName = WatchlistDialogFragment.class.getName();
		private ListView listView;
		private Button manageButton;
		/**
		 * Kept alongside the adapter's names so a clicked position can be mapped back to the full
		 * entry, including its id.
		 */
		private List<String> watchlistItems;
		private MainActivity mainActivity;

		/**
		 * Splitting with limit -1 keeps trailing empty fields, so "7|Tech|" gives ["7","Tech",""]
		 * and "3|Banks" yields the name "Banks". Each entry needs at least one '|', because an
		 * entry without one has no field 1 and the index access throws.
		 */
		private List<String> extractNames(List<String> watchlistItems) {
			List<String> names = new ArrayList<>();
			for (String item : watchlistItems) {
				String[] parts = item.split("\\|", -1);
				names.add(parts[1]);
			}
			return names;
		}

		/**
		 * Re-reads the store and rebuilds the adapter, resetting watchlistItems in step with it.
		 * Running it again in onResume picks up changes made in WatchlistActivity.
		 */
		private void loadWatchlist() {
			watchlistItems = WatchlistStore.getWatchlists();
			List<String> names = extractNames(watchlistItems);
			ArrayAdapter<String> adapter =
					new ArrayAdapter<>(getActivity(), R.layout.watchlist_select_item, names);
			listView.setAdapter(adapter);
		}

		/**
		 * Stores the host as a MainActivity, which is where this dialog is created and shown; any
		 * other host would make the cast throw.
		 */
		@Override
		public void onAttach(@NonNull Activity activity) {
			super.onAttach(activity);
			mainActivity = (MainActivity) activity;
		}

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_watchlist, container, false);
			listView = view.findViewById(R.id.watchlist_dialog_listview);
			manageButton = view.findViewById(R.id.watchlist_dialog_manage);

			// Removes the dialog's title bar. The feature is requested here, before the dialog
			// window is shown.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			loadWatchlist();
		}

		@Override
		public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			loadWatchlist();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// watchlistItems and the adapter's names share positions, so the click
					// position indexes both lists. Field 0 becomes selectedWatchlistId and field 1 becomes
					// selectedWatchlistName.
					String selectedItem = watchlistItems.get(position);
					String[] fields = selectedItem.split("\\|", -1);
					MyApplication.selectedWatchlistId = fields[0];
					MyApplication.selectedWatchlistName = fields[1];
					// mainActivity is set in onAttach; the check skips the refresh if it was never
					// set.
					if (mainActivity != null) {
						mainActivity.refreshSubtitle();
					}
					// Dismisses the dialog only after the selection is stored and the subtitle and
					// list refresh has been started.
					dismiss();
				}
			});

			manageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), WatchlistActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Updates the subtitle, then reloads the market list. findFragmentByTag returns null until
	 * drawer position 0 has added the fragment, and isAdded skips a fragment that is no longer
	 * attached.
	 */
	private void refreshSubtitle() {
		toolbar.setSubtitle(MyApplication.selectedWatchlistName);

		// Refresh main fragment data so list matches the selected watchlist
		MarketFragment mf =
				(MarketFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
		if (mf != null && mf.isAdded()) {
			mf.refreshData();
		}
	}

	/**
	 * Shows indexes[indexPosition], then advances. With three indexes, calls show items 0, 1 and
	 * 2, then wrap to 0. The indicator is green when change parses above 0, red below 0, and
	 * orange for 0 or text that is not a number. The ad call runs on every invocation, even when
	 * indexes is empty.
	 */
	public void updateIndexValue(View view) {
		if (indexes != null && indexes.size() > 0) {
			// The fade-out controller is set before the texts change and the fade-in controller
			// after them.
			keyDataLayout.setLayoutAnimation(fadeOutLayoutAnimation);

			Quote q = indexes.get(indexPosition++);
			indexText.setText(q.name);
			indexLastText.setText(q.price);
			// The percentage loses its signs, so change "-12.5" with changePercent "-0.45%" shows
			// as "-12.5(0.45%)"; direction comes from the change text and the indicator color.
			indexChangeText.setText(q.change + "(" + removeSigns(q.changePercent) + ")");
			int color = ContextCompat.getColor(this, R.color.price_orange);
			try {
				double d = Double.parseDouble(q.change);
				if (d > 0) {
					color = ContextCompat.getColor(this, R.color.price_green);
				} else if (d < 0) {
					color = ContextCompat.getColor(this, R.color.price_red);
				}
			} catch (Exception e) {
				// no change
			}
			indexIndicator.setBackgroundColor(color);

			// Wrapping right after the increment keeps indexPosition inside [0, size) for the next
			// call. The fragment also resets it to 0 whenever it replaces the list, so a shorter
			// list is never indexed past its end.
			if (indexPosition >= indexes.size()) {
				indexPosition = 0;
			}
			keyDataLayout.setLayoutAnimation(fadeInLayoutAnimation);
		}

		AdManager.showAd(this);
	}

	/**
	 * Removes every '+' and '-', wherever they appear, not only a leading sign.
	 */
	private String removeSigns(String text) {
		return text.replace("+", "").replace("-", "");
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		// not used
	}

	@Override
	public void onResume() {
		super.onResume();

		// Any of these flags reloads the subtitle and the market list for the current watchlist;
		// refresh picks up a renamed watchlist's name.
		if (MyApplication.pendingSync || MyApplication.pendingRefresh || MyApplication.pendingUpdate
				|| MyApplication.languageChanged) {
			MyApplication.pendingSync = false;
			MyApplication.pendingUpdate = false;
			MyApplication.languageChanged = false;
			WatchlistStore.refresh();

			refreshSubtitle();
		}

		// The static flag is cleared before recreate so the new instance does not recreate again.
		// The rebuilt activity re-reads night mode in onCreate.
		if (MyApplication.nightModeChanged) {
			MyApplication.nightModeChanged = false;
			recreate();
		}


	}

	/**
	 * Shows the selected watchlist's quotes with pull-to-refresh, swipe-right deletion with a
	 * snackbar undo, and an adaptive banner ad. refreshData starts the market-status request and a
	 * FetchTask, whose result comes back through onDataReceived. The fragment is also the undo
	 * button's click listener.
	 */
	public static class MarketFragment extends Fragment
			implements SwipeRefreshLayout.OnRefreshListener, DataCallback, View.OnClickListener {
		private static final String TAG = MarketFragment.class.getName();
		private ApiResponse response;
		private List<Quote> quotes;
		private SummaryAdapter quoteAdapter;
		private RecyclerView recyclerView;
		private RecyclerView.LayoutManager layoutManager;
		private MainActivity mainActivity;
		private SwipeRefreshLayout swipeRefresh;
		private TextView delayedTextView;

		/**
		 * Holds the most recently swiped quote and its position for the undo action, so only the
		 * last deletion can be undone.
		 */
		private Quote selectedQuote;
		private int selectedPosition;
		/**
		 * A single Paint is reused by every onChildDraw call.
		 */
		private Paint paint = new Paint();

		/**
		 * Each call builds a new PortfolioManager on the application context and changes stored
		 * portfolio entries, not just the list on screen.
		 */
		private void saveQuote(String code, String name) {
			PortfolioManager pm = new PortfolioManager(MyApplication.getAppContext());
			pm.add(code, name);
		}

		private void removeQuote(String code) {
			PortfolioManager pm = new PortfolioManager(MyApplication.getAppContext());
			pm.remove(code);
		}

		/**
		 * In non-Chinese locales, the listed symbols get English display names. The quote is
		 * changed in place and the same object is returned, and other symbols keep their names.
		 */
		private Quote localizeIndexName(Quote quote) {
			if (FormatUtils.isChineseLocale()) return quote;

			if ("399001.HK".equals(quote.symbol)) {
				quote.name = "Shenzhen";
			} else if ("00001.HK".equals(quote.symbol)) {
				quote.name = "Shanghai";
			} else if ("^GSPC".equals(quote.symbol)) {
				quote.name = "S&P 500";
			} else if (".IXIC.HK".equals(quote.symbol) || "^IXIC".equals(quote.symbol)) {
				quote.name = "NASDAQ";
			}
			return quote;
		}

		/**
		 * Removes every index quote from the list it is given, using Iterator.remove to avoid a
		 * ConcurrentModificationException, and returns them as a new list with HSI.HK first.
		 * Example: [A, .DJI.HK, HSI.HK, B] returns [HSI.HK, .DJI.HK] and leaves the input as [A,
		 * B].
		 */
		private List<Quote> moveIndexesToTop(List<Quote> quotes) {
			List<Quote> indexes = new ArrayList<>();
			Iterator<Quote> it = quotes.iterator();
			while (it.hasNext()) {
				Quote q = it.next();
				if (isIndexSymbol(q.symbol)) {
					if ("HSI.HK".equals(q.symbol)) {
						indexes.add(0, localizeIndexName(q));
					} else {
						indexes.add(localizeIndexName(q));
					}
					it.remove();
				}
			}
			return indexes;
		}

		/**
		 * Exact, case-sensitive match against five fixed symbols.
		 */
		private boolean isIndexSymbol(String symbol) {
			if ("399001.HK".equals(symbol)) return true;
			if ("00001.HK".equals(symbol)) return true;
			if (".DJI.HK".equals(symbol)) return true;
			if ("HSI.HK".equals(symbol)) return true;
			if (".IXIC.HK".equals(symbol)) return true;
			return false;
		}

		/**
		 * The section number goes into the fragment arguments, which are kept when the fragment is
		 * recreated.
		 */
		public static MarketFragment newInstance(int sectionNumber) {
			MarketFragment fragment = new MarketFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Fetches the market status. When the status is YFT_MARKET_WILL_CLOSE, the delay text is
		 * shown; otherwise the response's message is. Volley delivers the listener on the main
		 * thread, so the TextView can be set directly.
		 */
		private void fetchMarketState() {
			String url =
					"https://hk.finance.yahoo.com/_finance_doubledown/api/resource/finance.market-time?bkt=finance-HK-en-HK-def&device=desktop&feature=canvassOffnet%2CnewContentAttribution%2CrelatedVideoFeatureOff%2CvideoNativePlaylist&intl=hk&lang=en-HK&partner=none&region=HK&site=finance&ver=0.102.134&returnMeta=true";

			final JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET, url,
					null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								String state = response.getJSONObject("data").getString("status");
								MainActivity.marketStatusText =
										"YFT_MARKET_WILL_CLOSE".equals(state)
												? MainActivity.quoteDelayText
												: response.getJSONObject("data").getString("message");
								delayedTextView.setText(MainActivity.marketStatusText);
							} catch (Throwable t) {
								Log.e(TAG, "Mrkt Er:" + t.getMessage());
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "Market state err:" + error.getMessage());
						}
					});

			// Adding request to request queue
			RequestQueueManager.getInstance(getActivity().getApplicationContext())
					.addToRequestQueue(jsonObjectReq);
		}

		/**
		 * Converts the screen width from pixels to dp for the adaptive banner: 1080 px at density
		 * 2.625 gives 411.43, cast down to 411.
		 */
		private AdSize buildAdSize() {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			float widthPixels = outMetrics.widthPixels;
			float density = outMetrics.density;
			int adWidth = (int) (widthPixels / density);

			// Get adaptive AdSize for the current orientation.
			return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
		}

		/**
		 * Rethrows a failed cast with the host's description in the message.
		 */
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			try {
				mainActivity = (MainActivity) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must implement onViewSelected");
			}
		}

		@Override
		public void onRefresh() {
			refreshData();
		}

		/**
		 * moveIndexesToTop changes response.quotes, which is the same list as quotes, so the list
		 * rows and the data stored through setAppData no longer contain index quotes. The banner
		 * gets one text and color when quotes are present and another when none are. finishLoading
		 * runs 1500 ms after the spinner stops.
		 */
		@Override
		public void onDataReceived(ApiResponse response) {
			this.response = response;
			quotes = response.quotes;

			if (quotes.size() > 0) {
				delayedTextView.setText(MainActivity.marketStatusText);
				delayedTextView.setBackgroundColor(Color.parseColor("#2196F3"));
				// The activity gets a fresh index list and starts its ticker again from position
				// 0.
				mainActivity.indexes = moveIndexesToTop(this.response.quotes);
				mainActivity.indexPosition = 0;
				mainActivity.updateIndexValue(null);
				this.quotes = this.response.quotes;
			} else {
				delayedTextView.setText(MainActivity.dataNotAvailableText);
				delayedTextView.setBackgroundColor(Color.parseColor("#F44336"));
			}

			MyApplication.setAppData(response);

			quoteAdapter.setItems(quotes);
			swipeRefresh.setRefreshing(false);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					quoteAdapter.finishLoading();
				}
			}, 1500);
		}

		/**
		 * Builds the list, swipe handling and refresh layout first, calls refreshData only after
		 * swipeRefresh is assigned because refreshData uses it, and then adds the ad banner.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			quotes = new ArrayList<Quote>();
			quoteAdapter = new SummaryAdapter(quotes);

			View rootView = inflater.inflate(R.layout.fragment_main, container, false);

			delayedTextView = rootView.findViewById(R.id.main_quote_delayed);

			recyclerView = rootView.findViewById(R.id.main_list_view);
			recyclerView.setHasFixedSize(true);

			layoutManager = new LinearLayoutManager(getActivity());
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(quoteAdapter);
			DividerItemDecoration div = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
			recyclerView.addItemDecoration(div);

			// Implement swipe to delete
			ItemTouchHelper itemTouchHelper =
					new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
						@Override
						public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
								RecyclerView.ViewHolder target) {
							return false;
						}

						// Removes the swiped quote from portfolio storage and from the shown list,
						// notifies the adapter of that one position, and offers an undo that runs
						// this fragment's onClick.
						@Override
						public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
							int position = viewHolder.getAdapterPosition();
							selectedQuote = quoteAdapter.getItem(position);
							selectedPosition = position;

							removeQuote(selectedQuote.symbol);
							quotes.remove(position);

							// Notify the adapter
							recyclerView.getAdapter().notifyItemRemoved(position);

							Snackbar
									.make(rootView.findViewById(R.id.swipe_container), R.string.undo_delete,
											Snackbar.LENGTH_LONG)
									.setAction(R.string.undo_action, MarketFragment.this).show();
						}

						@Override
						public void onChildDraw(Canvas c, RecyclerView recyclerView,
								RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
								boolean isCurrentlyActive) {

							// During a rightward swipe, draws a background from the row's left
							// edge to dX and a delete icon in a square one-third of the row
							// height, inset by one third. Example: a 90 px row gives a 30 px
							// square from left+30 to left+60, top+30 to bottom-30.
							if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
								View itemView = viewHolder.itemView;
								float height = (float) itemView.getBottom() - (float) itemView.getTop();
								float width = height / 3;
								if (dX > 0) {
									paint.setColor(Color.parseColor("#A9A9A9"));
									RectF background = new RectF((float) itemView.getLeft(),
											(float) itemView.getTop(), dX, (float) itemView.getBottom());
									c.drawRect(background, paint);

									Bitmap icon = BitmapFactory.decodeResource(getResources(),
											android.R.drawable.ic_delete);
									RectF icon_dest =
											new RectF((float) itemView.getLeft() + width,
													(float) itemView.getTop() + width, (float) itemView.getLeft() + 2 * width,
													(float) itemView.getBottom() - width);
									c.drawBitmap(icon, null, icon_dest, paint);
								}
							}

							// The base implementation moves the row by dX after the background is
							// drawn.
							super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
									isCurrentlyActive);
						}

					});
			// attaching the touch helper to recycler view
			itemTouchHelper.attachToRecyclerView(recyclerView);

			swipeRefresh = rootView.findViewById(R.id.swipe_container);
			// Configure the refreshing colors
			swipeRefresh.setColorSchemeResources(android.R.color.holo_green_dark,
					android.R.color.holo_orange_dark, android.R.color.holo_blue_dark,
					android.R.color.holo_red_dark);
			swipeRefresh.setOnRefreshListener(this);
			// In pixels: the spinner starts 200 above the top and settles 16 below it.
			swipeRefresh.setProgressViewOffset(false, -200, 16);

			refreshData();

			// Setup ad banner view
			FrameLayout adContainerView = rootView.findViewById(R.id.ad_view_container);
			// The banner is created in code. Its unit id and size are set before loadAd is called.
			AdView adView = new com.google.android.gms.ads.AdView(getActivity());
			adView.setAdUnitId(getString(R.string.admob_id));
			adContainerView.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdSize(buildAdSize());
			adView.loadAd(adRequest);

			return rootView;
		}

		/**
		 * Undo stores the quote again with its symbol as both code and name, then puts it back in
		 * the list at its old position.
		 */
		@Override
		public void onClick(View buttonView) {
			saveQuote(selectedQuote.symbol, selectedQuote.symbol);
			quoteAdapter.restoreItem(selectedQuote, selectedPosition);
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap) {
			// not used
		}

		/**
		 * Shows the spinner, then starts the market-status request and a FetchTask on the shared
		 * thread pool. The task gets "1" and the selected watchlist id, and the fragment passes
		 * itself as the callback target.
		 */
		public void refreshData() {
			swipeRefresh.setRefreshing(true);

			fetchMarketState();

			FetchTask task = new FetchTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1", MyApplication.selectedWatchlistId);
		}
	}

}
