/*
 * Hosts the app's main screen: a single fragment container, a left navigation drawer, a custom
 * action bar with back, home and menu buttons, and a promotion banner. replaceFragment and
 * addFragment use each fragment's class name as both tag and back-stack name, so each class
 * appears on the stack at most once and asking for it again returns to the existing entry. A
 * notification extra, a splash page opened for result, and promotion actions all end in the
 * openMenu or showFragmentByEnum mappings. Promotion and splash data come from ServicesManager on
 * AsyncTasks. The static instance lets other classes reach the live activity.
 */
package it.bridavel.android.bridavel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.maps.SupportMapFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import im.delight.apprater.AppRater;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.manager.SurveyManager;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.BannerPromotion;
import it.bridavel.android.bridavel.dto.Constants;
import it.bridavel.android.bridavel.dto.Promo;
import it.bridavel.android.bridavel.dto.SplashPage;
import it.bridavel.android.bridavel.notification.GeoPosService;
import it.bridavel.android.bridavel.util.GuiUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class HomeActivity extends FragmentActivity implements Constants {

	public static final String TAG = "HomeActivity";
	/**
	 * Request code passed to startActivityForResult for the splash page; onActivityResult only
	 * reacts to results carrying this code.
	 */
	private static final int RESULT_CODE_SPLASH = 454;

	/**
	 * Set in onCreate and cleared in onDestroy only when it still points to this object, so a
	 * newer activity that replaced it is not cleared by the old one's teardown.
	 */
	private static HomeActivity instance;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private View actionbar, backButton, homeButton, menuButton;
	private View promo;

	private OnBackPressedListener onBackPressedListener;
	private BannerPromotion bannerPromotion = null;
	private Promo promoObj;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimatePromoBannerDisplayListener();
	public static SupportMapFragment mapFragment = null;

	/**
	 * Filled from string resources by initApplicationData in onCreate; they stay empty strings
	 * until an activity has been created.
	 */
	public static String GENERIC_ERROR_MESSAGE = "", LOGIN_ERROR_MESSAGE = "";

	private LoadPromoTask loadPromoTask;

	/**
	 * Intent extra read in onCreate and passed to showFragmentByEnum; the default 0 leaves only
	 * the home fragment showing.
	 */
	public static final String START_FROM_NOTIFICATION = "START_FROM_NOTOFICATION";
	public static final String NEXT_FRAGMENT_CLASS = "NEXT-FRAGMENT-CLASS";

	/**
	 * When set, it takes over back handling completely; a listener that wants the default
	 * behaviour can call activityBack.
	 */
	public interface OnBackPressedListener {
		public void onBackPressed();
	}

	public OnBackPressedListener getOnBackPressedListener() {
		return onBackPressedListener;
	}

	public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
		this.onBackPressedListener = onBackPressedListener;
	}

	public void removeOnBackPressedListener() {
		this.onBackPressedListener = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Order matters: the layout must be set before any findViewById, and HomeFragment is pushed
	 * first so it is the bottom back-stack entry that back() treats as the last screen. The
	 * notification fragment is pushed on top of it afterwards.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.home_activity);

		initApplicationData();
		options = GuiUtil.initDisplayImageOptions();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer toggle is only built when the layout contains a DrawerLayout;
		// onOptionsItemSelected and onPostCreate check it for null for the same reason.
		if (mDrawerLayout != null) {
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
					R.string.drawer_close) {
				@Override
				public void onDrawerClosed(View view) {
				}

				@Override
				public void onDrawerOpened(View drawerView) {
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}
		findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
		findViewById(R.id.logoImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if (f != null) {
					updateTitleAndDrawer(f);
				}
			}
		});

		actionbar = findViewById(R.id.actionbar);
		backButton = actionbar.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// ACTION HOME
		homeButton = actionbar.findViewById(R.id.homeButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				home();
			}
		});
		menuButton = actionbar.findViewById(R.id.menuButton);

		promo = findViewById(R.id.promo);
		promo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPromoDetail();
			}
		});

		replaceFragment(new HomeFragment());
		// Its return value is ignored here; when offline it only shows a dialog whose button
		// finishes the activity.
		onConnectionError();

		showFragmentByEnum(getIntent().getIntExtra(START_FROM_NOTIFICATION, 0));
		
		// show the splash page, if the server has one to display
		new LoadSplashTask().execute();
		
		// Start the push notification geo pos service
		Intent startServiceIntent = new Intent(getApplicationContext(), GeoPosService.class);
		// The same category is set on the intent in onDestroy so stopService addresses the same
		// service started here.
		startServiceIntent.addCategory("GeoPosService");
		startService(startServiceIntent);
	}

	@Override
	public void onStart() {
		super.onStart();

		GAService.trackStartActivity(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this, getString(R.string.facebook_ads_app_id));

		AppRater appRater = new AppRater(this);
		appRater.setPhrases(R.string.rate_this_app_title, R.string.rate_this_app_text, R.string.rate_this_app_rate_now,
				R.string.rate_this_app_rate_later, R.string.rate_this_app_rate_never);
		appRater.show();
	}

	@Override
	public void onStop() {
		super.onStop();

		GAService.trackEndActivity(this);
	}

	@Override
	public void onDestroy() {
		// Only clears the static reference if no newer HomeActivity has already replaced it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
		Intent serviceIntent = new Intent(getApplicationContext(), GeoPosService.class);
		serviceIntent.addCategory("GeoPosService");
		stopService(serviceIntent);
	}

	public static HomeActivity getInstance() {
		return instance;
	}

	/**
	 * Clears the whole back stack, resets survey state, then leaves for LoginActivity and finishes
	 * this activity, so the user cannot return here with back.
	 */
	public void loginLogout() {
		getSupportFragmentManager()
				.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		SurveyManager.getInstance().resetOnLogout();
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Expects the fragment in left_drawer to be a HomeMenuFragment and refreshes it so the menu
	 * reflects the new login state.
	 */
	public void loginLogout(Class<?> nextFragmentClass) {
		((HomeMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer)).refreshAfterLoginAction();

		// nella backstack carico solo:
		// home
		// e il fragment successivo (che può essere null)

		getSupportFragmentManager()
				.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// popBackStack is asynchronous, so the old HomeFragment can still be found by tag here;
		// replaceFragment would then add nothing, which is why this branch commits the replace
		// directly.
		Fragment f = fragmentManager.findFragmentByTag(HomeFragment.class.getName());
		if (f != null) {

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fragment_conteiner, new HomeFragment(), HomeFragment.class.getName());
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(HomeFragment.class.getName());
			ft.commit();
		} else {
			replaceFragment(new HomeFragment());
		}

		if (nextFragmentClass != null) {
			try {
				// The next screen is created through its no-argument constructor; any failure to
				// instantiate or cast is caught and ignored, leaving home on screen.
				replaceFragment((Fragment) nextFragmentClass.newInstance());
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Only a RESULT_OK from the splash request is handled; the returned action string (for example
	 * "promo") goes through openMenu(String).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_CODE_SPLASH) {
			if (resultCode == RESULT_OK) {
				String url = null;
				if (data != null && data.getExtras() != null) {
					url = data.getExtras().getString("BRIDAVEL_PROTOCOL_ACTION_KEY");
				}
				if (url != null) {
					// Makes the next replaceFragment skip popBackStackImmediate; this runs before
					// the activity resumes, while the fragment manager may still count its state
					// as saved.
					escludePoperFragmentForBug_WORKAROUND_FOR_BUG_19917_KEY = true;
					openMenu(url);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Adds a fixed entry to the saved state before the superclass saves its own.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * One-shot flag: replaceFragment and addFragment read it and then always reset it to false.
	 */
	private boolean escludePoperFragmentForBug_WORKAROUND_FOR_BUG_19917_KEY = false;

	/**
	 * Returns false and shows a blocking dialog when there is no connection, true otherwise; the
	 * only dialog button finishes the activity.
	 */
	public boolean onConnectionError() {
		// viene ritornato false se non c'e la connessione
		if (!BridavelApplication.isConnectingToInternet(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alert_no_connection).setPositiveButton(R.string.close_application,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			return false;
		}
		return true;
	}

	private void updateTitleAndDrawer(Fragment f) {
	}

	public void showBackButton() {
		menuButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		// Locks the drawer closed so it cannot be swiped open while the back button replaces the
		// menu button.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void hideBackButton() {
		showMenuButton();
	}

	public void showMenuButton() {
		backButton.setVisibility(View.GONE);
		menuButton.setVisibility(View.VISIBLE);
		// Unlocks the drawer again so swiping works alongside the menu button.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void showHomeButton() {
		homeButton.setVisibility(View.VISIBLE);
	}

	public void hideHomeButton() {
		homeButton.setVisibility(View.GONE);
	}

	public void showPromoBanner() {
		loadPromo();
	}

	/**
	 * Cancels an in-flight banner request so its result cannot re-show the banner after it has
	 * been hidden.
	 */
	public void hidePromoBanner() {
		if (loadPromoTask != null) {
			loadPromoTask.cancel(true);
		}
		GuiUtil.crossfadeView(promo, false);
	}

	/**
	 * If an entry with this class name is already on the stack, popBackStackImmediate(name, 0)
	 * pops down to it and shows the existing instance, and the new fragment and its arguments are
	 * dropped. Example: stack Home, Profile, Diary plus a new ProfileFragment pops Diary and shows
	 * the old Profile. Otherwise the container is replaced and the class name is pushed.
	 */
	public void replaceFragment(Fragment fragment) {
		String backStateName = fragment.getClass().getName();
		String fragmentTag = backStateName;

		FragmentManager manager = getSupportFragmentManager();
		boolean fragmentPopped = false;
		if (!escludePoperFragmentForBug_WORKAROUND_FOR_BUG_19917_KEY) {
			fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
		}
		escludePoperFragmentForBug_WORKAROUND_FOR_BUG_19917_KEY = false;
		if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null) {
			FragmentTransaction ft = manager.beginTransaction();
			ft.replace(R.id.fragment_conteiner, fragment, fragmentTag);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(backStateName);
			// commitAllowingStateLoss lets navigation run even after state has been saved, for
			// example from onActivityResult.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Same duplicate rules as replaceFragment, but the new fragment is added on top and the
	 * fragment tagged currentFragmentTag is only hidden, so it keeps its views and state
	 * underneath.
	 */
	public void addFragment(Fragment fragment, String currentFragmentTag) {
		String backStateName = fragment.getClass().getName();
		String fragmentTag = backStateName;

		FragmentManager manager = getSupportFragmentManager();

		boolean fragmentPopped = false;
		if (!escludePoperFragmentForBug_WORKAROUND_FOR_BUG_19917_KEY) {
			fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
		}
		escludePoperFragmentForBug_WORKAROUND_FOR_BUG_19917_KEY = false;
		if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null) {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(R.id.fragment_conteiner, fragment, fragmentTag);
			Fragment currentFragment = manager.findFragmentByTag(currentFragmentTag);
			if (currentFragment != null)
				ft.hide(currentFragment);

			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(backStateName);
			// Unlike replaceFragment, this uses plain commit, so it must not be called after state
			// has been saved.
			ft.commit();
		}
	}

	/**
	 * Each call only queues a pop, so the stack changes after this returns; zero or negative
	 * levels do nothing.
	 */
	public void back(int backLevel) {
		for (int i = 0; i < backLevel; i++) {
			getSupportFragmentManager().popBackStack();
		}
	}

	public void back() {
		if (onBackPressedListener != null) {
			onBackPressedListener.onBackPressed();
		} else {
			// With a single entry left (the HomeFragment pushed in onCreate) the activity finishes
			// instead of popping to an empty container.
			if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				finish();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * The inclusive pop with null clears every entry; the popBackStackImmediate inside
	 * replaceFragment runs that queued pop first, then a fresh HomeFragment is pushed.
	 */
	private void home() {
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		replaceFragment(new HomeFragment());
	}

	/**
	 * Same as back() without consulting onBackPressedListener, so a registered listener can fall
	 * back to the default behaviour.
	 */
	public void activityBack() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	public void closeDrawer() {
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance at the item; only unhandled items reach the
		// switch.
		if (mDrawerToggle != null) {
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Syncs the drawer indicator with the drawer's restored open or closed state; any exception is
	 * caught and ignored.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			if (mDrawerToggle != null) {
				mDrawerToggle.syncState();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the active banner and its promotion details off the UI thread; the banner view is only
	 * made visible later, by AnimatePromoBannerDisplayListener, once its image has loaded.
	 */
	private class LoadPromoTask extends AsyncTask<Void, Void, BannerPromotion> {

		@Override
		protected void onPreExecute() {
			// Clearing the cached banner makes loadPromo start a new request if called before this
			// one finishes.
			bannerPromotion = null;
			super.onPreExecute();
		}

		@Override
		protected BannerPromotion doInBackground(Void... params) {
			BannerPromotion banner = ServicesManager.getInstance().getBannerPromotionActive(HomeActivity.this);
			if (banner != null) {
				// promoObj is written on the background thread and is preferred over the banner by
				// showPromoDetail; it is only updated when a banner exists.
				promoObj = ServicesManager.getInstance().getPromoDetails(HomeActivity.this, banner.getPromotionId());
			}
			return banner;
		}

		@Override
		protected void onPostExecute(BannerPromotion bannerPromotion) {
			// A banner without an image is stored but never displayed, because only a completed
			// image load shows the view; a null banner hides it.
			if (bannerPromotion != null) {
				HomeActivity.this.bannerPromotion = bannerPromotion;
				if (bannerPromotion.getBannerImage() != null) {
					imageLoader.displayImage(bannerPromotion.getBannerImage(),
							(ImageView) promo.findViewById(R.id.promoBanner), options, animateFirstListener);
				}
			} else {
				GuiUtil.crossfadeView(promo, false);
			}
		}
	}

	/**
	 * Fades an image in for 500 ms only the first time each URI is shown; later loads of the same
	 * URI appear without the animation.
	 */
	private class AnimatePromoBannerDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Synchronized because image loading callbacks may come from threads other than the one
		 * that created the list.
		 */
		private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				// Runs on every successful load, not just the first, so the banner view becomes
				// visible whenever its image arrives.
				GuiUtil.crossfadeView(promo, true);
			}
		}
	}

	private void initApplicationData() {

		GENERIC_ERROR_MESSAGE = getString(R.string.generic_server_error_message);
		LOGIN_ERROR_MESSAGE = getString(R.string.login_server_error_message);
	}

	private void loadPromo() {

		// Without a cached banner, any running request is cancelled and a new one started; with a
		// cached banner the view is only revealed if hidden.
		if (bannerPromotion == null) {
			if (loadPromoTask != null) {
				loadPromoTask.cancel(true);
			}
			loadPromoTask = new LoadPromoTask();
			loadPromoTask.execute();

		} else if (promo.getVisibility() != View.VISIBLE) {
			GuiUtil.crossfadeView(promo, true);
		}
	}

	/**
	 * Detailed promotion data wins over the bare banner: "link" opens the browser with version
	 * parameters, "controller" treats the value as a numeric server command, and any other action
	 * opens PromoDetailFragment. The banner fallback handles only "link" and "controller".
	 */
	private void showPromoDetail() {

		if (promoObj != null) {
			if ("link".equalsIgnoreCase(promoObj.getAction()) && promoObj.getValue() != null
					&& promoObj.getValue().trim().length() > 0) {
				Intent intentBrowser = new Intent(Intent.ACTION_VIEW); // create new browser action
				intentBrowser.setData(Uri.parse(getAppVersionUrl(promoObj.getValue().trim()))); // set the link
				startActivity(intentBrowser); // start browser
			} else if ("controller".equalsIgnoreCase(promoObj.getAction()) && promoObj.getValue() != null
					&& promoObj.getValue().trim().length() > 0) {
				try {
					// A non-numeric value throws NumberFormatException, which is caught and
					// ignored, so the click does nothing.
					int command = Integer.parseInt(promoObj.getValue().trim());
					openMenuParseCommand(command);
				} catch (Exception e) {
				}
			} else {
				PromoDetailFragment promoDetailFragment = new PromoDetailFragment();
				Bundle args = new Bundle();
				args.putSerializable(PromoDetailFragment.PROMO_KEY, promoObj);
				promoDetailFragment.setArguments(args);
				HomeActivity.getInstance().replaceFragment(promoDetailFragment);
			}

		} else if (bannerPromotion != null) {
			if ("link".equalsIgnoreCase(bannerPromotion.getAction()) && bannerPromotion.getValue() != null
					&& bannerPromotion.getValue().trim().length() > 0) {
				Intent intentBrowser = new Intent(Intent.ACTION_VIEW); // create new browser action
				intentBrowser.setData(Uri.parse(getAppVersionUrl(bannerPromotion.getValue().trim()))); // set the link
				startActivity(intentBrowser); // start browser
			} else if ("controller".equalsIgnoreCase(bannerPromotion.getAction()) && bannerPromotion.getValue() != null
					&& bannerPromotion.getValue().trim().length() > 0) {
				try {
					int command = Integer.parseInt(bannerPromotion.getValue().trim());
					openMenuParseCommand(command);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Uses "&" when the URL already has a "?" after its first character, "?" otherwise. Example:
	 * "shop/page?id=3" with version 1.2 becomes "shop/page?id=3&os=android&appVersion=1.2". A null
	 * URL is returned unchanged.
	 */
	public String getAppVersionUrl(String url) {
		if (url != null) {
			int index = url.indexOf("?");
			if (index > 0) {
				url = url + "&";
			} else {
				url = url + "?";
			}
			url = url + "os=android&appVersion=" + getAppVersionNumber();
		}
		return url;
	}

	private String getAppVersionNumber() {
		// Returned when the package lookup fails.
		String versionName = "no_version";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return versionName;
	}

	// ========================================================================
	// ========================================================================
	// ====================START FRAGMENTSPLASH LOGIC
	// ==================================
	// ========================================================================
	// ========================================================================

	private class LoadSplashTask extends AsyncTask<Void, Void, SplashPage> {

		/**
		 * Asks the server for a splash page; only a non-blank URL starts SplashActivity, whose
		 * result comes back in onActivityResult.
		 */
		@Override
		protected SplashPage doInBackground(Void... params) {
			return ServicesManager.getInstance().getSplashPageToDisplay();
		}

		@Override
		protected void onPostExecute(SplashPage splash) {
			if (splash != null && splash.getUrlDetail() != null && splash.getUrlDetail().trim().length() > 0) {
				Intent intent = new Intent(HomeActivity.this, SplashActivity.class);

				Bundle b = new Bundle();
				b.putString(SplashActivity.SPLASH_URL, splash.getUrlDetail());
				intent.putExtras(b);
				startActivityForResult(intent, RESULT_CODE_SPLASH);
			}
		}
	}

	// ========================================================================
	// ========================================================================
	// ====================END FRAGMENTSPLASH LOGIC
	// ===================================
	// ========================================================================
	// ========================================================================

	private void showFragmentByEnum(int i) {
		// Notification codes differ from openMenu codes: 1 profile, 2 treatments, 3 beauty tests,
		// 4 diary, 5 promo list, 6 pharmacy map showing the user location, 7 login. Unlike
		// openMenu, these skip the login check. Any other value keeps the home screen.
		switch (i) {
		case 1:
			getInstance().replaceFragment(new ProfileFragment()); // Profilo
			break;
		case 2:
			getInstance().replaceFragment(new TreatmentsCategoriesListFragment()); // Trattamenti
			break;
		case 3:
			getInstance().replaceFragment(new BeautyTestListFragment());
			break;
		case 4:
			getInstance().replaceFragment(new DiaryListFragment());// Diario dermatologico
			break;
		case 5:
			getInstance().replaceFragment(new PromoListFragment());// Dermo-promo
			break;
		case 6:
			PharmacyMapFragment pharmacyMapFragment = new PharmacyMapFragment(); // Farmacie
			Bundle args = new Bundle();
			args.putBoolean(PharmacyMapFragment.SHOW_USER_LOCATION_KEY, true);
			pharmacyMapFragment.setArguments(args);
			replaceFragment(pharmacyMapFragment);
			break;
		case 7:
			getInstance().replaceFragment(new LoginFragment()); // Login
			break;
		default:
			// home

			break;

		}
	}

	// ========================================================================
	// ========================================================================
	// ====================START MENU COMAND
	// =========================================
	// ========================================================================
	// ========================================================================

	public void openMenu(String url) {
		// Case-insensitive names map to openMenu command numbers; "login" and unknown names stay
		// at -1, so nothing opens. Example: "diary" gives 1, which opens the diary or the login
		// screen first.
		int command = -1;
		if ("user".equalsIgnoreCase(url)) {
			command = 0;
		} else if ("treatments".equalsIgnoreCase(url)) {
			command = 3;
		} else if ("survey".equalsIgnoreCase(url)) {
			command = 2;
		} else if ("diary".equalsIgnoreCase(url)) {
			command = 1;
		} else if ("promo".equalsIgnoreCase(url)) {
			command = 4;
		} else if ("beautyplaces".equalsIgnoreCase(url)) {
			command = 6;
		} else if ("beautytips".equalsIgnoreCase(url)) {
			command = 5;
		} else if ("login".equalsIgnoreCase(url)) {
			command = -1;
		}
		if(command>=0){
			openMenu(command);
		}
	}

	// maps the command codes received from the server to the menu commands
	private void openMenuParseCommand(int sourceCommand){
		// Server codes 1 to 7 shift down by one to commands 0 to 6; 0, 8 and any other value give
		// -1 and open nothing. Example: 2 becomes 1, the diary.
		int command = -1;
		switch (sourceCommand) {
		case 0:
			command = -1;
			break;
		case 1:
			command = 0;
			break;
		case 2:
			command = 1;
			break;
		case 3:
			command = 2;
			break;
		case 4:
			command = 3;
			break;
		case 5:
			command = 4;
			break;
		case 6:
			command = 5;
			break;
		case 7:
			command = 6;
			break;
		case 8:
			command = -1;
			break;
		}
		if(command>=0){
			openMenu(command);
		}
	}
	
	/**
	 * Commands 0 to 2 (profile, diary, beauty tests) need a logged-in user; otherwise
	 * LoginFragment opens with NEXT_FRAGMENT_CLASS naming the intended screen. Commands 3 to 6
	 * open directly, and any other value does nothing.
	 */
	public void openMenu(int command) {
		switch (command) {
		case 0:
			if (!LoginManager.getInstance().isLogged(this)) {
				LoginFragment loginFragment = new LoginFragment();
				Bundle args = new Bundle();
				args.putSerializable(NEXT_FRAGMENT_CLASS, ProfileFragment.class);
				loginFragment.setArguments(args);
				getInstance().replaceFragment(loginFragment);
			} else {
				getInstance().replaceFragment(new ProfileFragment());
			}
			break;
		case 1:
			if (!LoginManager.getInstance().isLogged(this)) {
				LoginFragment loginFragment = new LoginFragment();
				Bundle args = new Bundle();
				args.putSerializable(NEXT_FRAGMENT_CLASS, DiaryListFragment.class);
				loginFragment.setArguments(args);
				getInstance().replaceFragment(loginFragment);
			} else {
				getInstance().replaceFragment(new DiaryListFragment());
			}
			break;
		case 2:
			if (!LoginManager.getInstance().isLogged(this)) {
				LoginFragment loginFragment = new LoginFragment();
				Bundle args = new Bundle();
				args.putSerializable(NEXT_FRAGMENT_CLASS, BeautyTestListFragment.class);
				loginFragment.setArguments(args);
				getInstance().replaceFragment(loginFragment);
			} else {
				getInstance().replaceFragment(new BeautyTestListFragment());
			}
			break;
		case 3:
			getInstance().replaceFragment(new TreatmentsCategoriesListFragment());
			break;
		case 4:
			getInstance().replaceFragment(new PromoListFragment());
			break;
		case 5:
			getInstance().replaceFragment(new BeautyTipsFragment());
			break;
		case 6:
			getInstance().replaceFragment(new BeautyPlacesListFragment());
			break;
		}
	}
}
