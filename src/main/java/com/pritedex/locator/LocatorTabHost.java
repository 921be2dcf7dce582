/*
 * Hosts the app's fourteen tab screens in one TabActivity and keeps two orderings of them. tabList
 * holds the specs in display order after string-resource reordering, while originalTabPositions
 * keeps creation order, and getOrderForTab turns a creation index into a display index for each
 * tab switch this class makes. A tab change swaps indicator icons between plain and selected
 * drawables, starts or stops the accelerometer listener that flips between the map and AR tabs by
 * device tilt, and updates the slide-away menu bar, whose hide timer restarts on touch. A
 * broadcast receiver and the notification intent route outside requests to the map or messages
 * tab. GalteNia message callbacks show an alert only while the app's process is in the foreground.
 */
package com.pritedex.locator;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.pritedex.locator.appinapp.AppInAppView;
import com.pritedex.locator.ar.ARView;
import com.pritedex.locator.detailview.LocationDetailView;
import com.pritedex.locator.infoview.InfoView;
import com.pritedex.locator.infoview.InfoWebView;
import com.pritedex.locator.link.LinkListView;
import com.pritedex.locator.mainmap.MainMapView;
import com.pritedex.locator.galtenia.GalteNiaEventHandler;
import com.pritedex.locator.galtenia.GalteNiaReceiver;
import com.pritedex.locator.randomview.RandomView;
import com.pritedex.locator.youtubeview.YoutubeListView;
import com.flurry.android.FlurryAgent;
import com.galtenia.GalteNiaMessageNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Logical tab numbers 0 to 13 are positions in creation order (0 start, 1 map, 2 list, 3 AR, 6
 * messages). They must go through getOrderForTab before reaching tabHost, which counts in display
 * order.
 */
public class LocatorTabHost extends TabActivity implements OnClickListener, AnimationListener, OnTouchListener, OnTabChangeListener, SensorEventListener, GalteNiaEventHandler {

	public static final String TAG = LocatorTabHost.class.getName();
	
	private TabOpen tabopen;
	public HorizontalScrollView tabs;
	private TabHost tabHost;

	/**
	 * Cleared by closeTab before its animation starts; onAnimationEnd reads it to decide whether
	 * to park the bar below the screen.
	 */
	public boolean tabisopen = true;
	/**
	 * Length of the slide animation in both directions.
	 */
	static final int MENUBAR_ANIMATION_DURATION_MS = 400;
	/**
	 * Delay before HideMenubar closes the bar; every touch or reopen restarts it.
	 */
	static final int MENUBAR_SHOW_INTERVAL_MS = 5000;
	/**
	 * Created only on phones and replaced on each reschedule, because a cancelled Timer cannot
	 * take new tasks.
	 */
	private Timer timer;
	boolean useAR; // -- check if ARView should be included
	boolean autoAR;

	private BroadcastReceiver gotoMapReceiver;
	/**
	 * Icon view of the selected tab, kept so onTabChanged can restore its unselected drawable.
	 */
	private ImageView lastimageview;
	/**
	 * Logical (creation-order) number of the selected tab, not its display position.
	 */
	private int lasttabid = 0;
	/**
	 * Logical number of the tab selected before the last change; gotoMap returns to it from
	 * logical tab 11.
	 */
	private int previoustabid;
	/**
	 * Display order: it starts in creation order and is rearranged by the taborder resources in
	 * onCreate.
	 */
	private ArrayList<TabSpec> tabList;
	/**
	 * Creation order, never rearranged, so a spec's index here is its fixed logical number.
	 */
	private ArrayList<TabSpec> originalTabPositions;
	private SensorManager sensorMan;
	/**
	 * Reused buffer for the three accelerometer axes of the latest event.
	 */
	private float[] mGData = new float[3];
	private GalteNiaReceiver galteniaReceiver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// -- load up location manager
		((AppStatics) getApplication()).getLocationManager();

		// useAR is read by setupTab to hide the AR tab; onResume, onPause and onTabChanged need
		// both flags true for tilt switching.
		useAR = ((AppStatics) getApplication()).getConfigWrapper()
				.includeAR();
		autoAR = ((AppStatics) getApplication()).getConfigWrapper()
				.includeAutoAR();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		
		tabList = new ArrayList<TabSpec>(); 
		
		// Call order here fixes the logical numbers: start 0, map 1, list 2, AR 3, favourites 4,
		// suggestions 5, messages 6, events 7, videos 8, links 9, info 10, info2 11, theme 12,
		// app-in-app 13. Reordering these calls changes every getOrderForTab argument and both
		// icon switches in onTabChanged.
		setupTab(new Intent(this, StartPage.class),
				getResources().getString(R.string.tab_start),
				getResources().getDrawable(R.drawable.homebt));
		setupTab(
				new Intent(this, MainMapView.class),
				getResources().getString(R.string.tab_map),
				getResources().getDrawable(R.drawable.kartabt));
		// The list tab's intent carries isEvent false.
		setupTab(
				getLocationEventIntent(false),
				getResources().getString(R.string.tab_list),
				getResources().getDrawable(R.drawable.listabt));
		setupTab(
				new Intent(this, ARView.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				getResources().getString(R.string.tab_3D),
				getResources().getDrawable(R.drawable.arbt));
		setupTab(new Intent(this, FavoritesListView.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				getResources()
						.getString(R.string.tab_favourites), getResources()
						.getDrawable(R.drawable.favoritbt));
		setupTab(new Intent(this, RandomView.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), getResources()
				.getString(R.string.tab_suggestions), getResources()
				.getDrawable(R.drawable.randombt));
		setupTab(new Intent(this, MessageList.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), getResources()
				.getString(R.string.tab_messages), getResources().getDrawable(
				R.drawable.messbt));
		setupTab(
				new Intent(this, EventListView.class),
				getResources().getString(R.string.tab_events),
				getResources().getDrawable(R.drawable.kalenderbt));
		setupTab(new Intent(this, YoutubeListView.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), getResources()
				.getString(R.string.tab_videos), getResources().getDrawable(
				R.drawable.ytbt));
		setupTab(new Intent(this, LinkListView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				getResources().getString(R.string.tab_links),
				getResources().getDrawable(R.drawable.linksbt));
		setupTab(new Intent(this, InfoView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				getResources().getString(R.string.tab_info), getResources()
						.getDrawable(R.drawable.infobt));
		setupTab(new Intent(this, InfoWebView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				getResources().getString(R.string.tab_info2), getResources().getDrawable(
						R.drawable.info2bt));
		setupTab(getThemeSelectorIntent(),
				getResources().getString(R.string.tab_theme), getResources().getDrawable(
						R.drawable.temanbt));
		setupTab(new Intent(this, AppInAppView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				getResources().getString(R.string.tab_app_in_app), getResources().getDrawable(
						R.drawable.regionbt));
		
		// Snapshot of creation order taken before any reordering touches tabList.
		originalTabPositions = new ArrayList<TabSpec>();
		originalTabPositions.addAll(tabList);
		
		// Runs from the last logical tab down to 1, so tab 0 is never moved by its own taborder
		// resource. For each i, a non-empty string resource taborder_i is parsed as a target
		// display index. With taborder_5 set to 1, the suggestions spec is removed and reinserted
		// at position 1, which pushes logical tabs 1 to 4 one place right. Later iterations (lower
		// i) can shift tabs that were already moved. A non-numeric value throws
		// NumberFormatException, and an index beyond the list size throws
		// IndexOutOfBoundsException.
		for( int i = tabList.size()-1; i > 0; i-- ){
			TabSpec ts = originalTabPositions.get(i);
			int stringResource = getResources().getIdentifier("string/taborder_"+i, null, getPackageName());
			if( stringResource != 0 && !getResources().getString(stringResource).equalsIgnoreCase("") ){
				tabList.remove(ts);
				tabList.add(Integer.parseInt(getResources().getString(stringResource)), ts);
			}
		}
		
		// Specs reach the host only after reordering, so tabHost indices equal tabList indices.
		for( TabSpec ts : tabList ){
			tabHost.addTab(ts);
		}

		tabopen = (TabOpen) findViewById(R.id.tabopen);
		tabopen.setOnClickListener(this);
		HorizontalScrollView tabbar = (HorizontalScrollView) findViewById(R.id.TabScroll);
		tabbar.setOnTouchListener(this);
		this.tabs = tabbar;

		// Hands the TabOpen view a reference to this activity through its parent field.
		tabopen.parent = this;

		tabHost.setOnTabChangedListener(this);
		// Three-button start mode opens on logical 0 and shows the bar only if the config asks for
		// it. Otherwise the host opens on the map (logical 1) with the bar shown. lasttabid and
		// lastimageview are seeded here so the first onTabChanged restores the right icon.
		if (((AppStatics) getApplication()).getConfigWrapper()
				.includeThreeButtonStart()) {
			lasttabid = 0;
			final View first_tab_view = tabHost.getTabWidget().getChildTabViewAt(0);
			lastimageview = (ImageView) first_tab_view.findViewById(R.id.tab_icon); 
			if (((AppStatics) getApplication()).getConfigWrapper()
					.includeMenubarOnStart()) {
				tabopen.setVisibility(View.VISIBLE);
				tabs.setVisibility(View.VISIBLE);
			} else {
				tabopen.setVisibility(View.GONE);
				tabs.setVisibility(View.GONE);
			}
			this.setDefaultTab(getOrderForTab(0));
			this.tabHost.setCurrentTab(getOrderForTab(0));
		} else {
			lasttabid = 1;
			final View mapTabView = tabHost.getTabWidget().getChildTabViewAt(getOrderForTab(1));
			lastimageview = (ImageView) mapTabView.findViewById(R.id.tab_icon); 
			tabopen.setVisibility(View.VISIBLE);
			tabs.setVisibility(View.VISIBLE);
			this.setDefaultTab(getOrderForTab(1));
			this.tabHost.setCurrentTab(getOrderForTab(1));
		}

		// -- hide tabbar after 5 seconds
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// On tablets the toggle is invisible and neither timer nor sensorMan is created, so both
		// stay null; later methods check for that.
		if( isTablet ){
			tabopen.setVisibility( View.INVISIBLE );
		} else {
			timer = new Timer();
			timer.schedule(new HideMenubar(), MENUBAR_SHOW_INTERVAL_MS);
			sensorMan = (SensorManager) getApplicationContext().getSystemService(
					Context.SENSOR_SERVICE);
		}
		// Extras are tested in a fixed priority. latitude plus longitude wins, then location_id,
		// event_id, campaign_id and restart_map. Anything else, including no extras, falls back to
		// the no-argument gotoMap, which switches only from certain tabs. delaySplash runs first
		// on every broadcast.
		gotoMapReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				((AppStatics) getApplication()).delaySplash(LocatorTabHost.this);
				if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("longitude") && intent.getExtras().containsKey("latitude")) {
					double lat = intent.getDoubleExtra("latitude", 0d);
					double lon = intent.getDoubleExtra("longitude", 0d);
					gotoMap(lat, lon);
				} else if( intent != null && intent.getExtras() != null && intent.getExtras().containsKey("location_id") ){
					int locId = intent.getIntExtra("location_id", 0);
					gotoMap(locId);
				} else if( intent != null && intent.getExtras() != null && intent.getExtras().containsKey("event_id") ){
					int eventId = intent.getIntExtra("event_id", 0);
					gotoMapEvent(eventId);
				} else if( intent != null && intent.getExtras() != null && intent.getExtras().containsKey("campaign_id") ){
					int campaignId = intent.getIntExtra("campaign_id", 0);
					gotoMapCampaign(campaignId);
				} else if( intent != null && intent.getExtras() != null && intent.getExtras().containsKey("restart_map") ){
					gotoMapRestarted();
				} else {
					gotoMap();
				}
			}

		};
		// The action includes the galtenia_appname string, so senders must build the same name.
		registerReceiver(gotoMapReceiver, new IntentFilter("com.pritedex." + getString(R.string.galtenia_appname) + ".GotoMap"));

		
		// -- register GalteNia receivers
		galteniaReceiver = new GalteNiaReceiver(getApplicationContext(), this);
		// The receiver reports back through the GalteNiaEventHandler callbacks below; onDestroy
		// unregisters it.
		galteniaReceiver.registerReceivers();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// onNewIntent does not call setIntent, so onResume's getIntent() check still sees the
		// launch intent; the messages tab (logical 6) is selected here instead.
		if( newIntent != null && newIntent.getAction() != null && newIntent.getAction().equalsIgnoreCase("android.intent.action.NOTIFICATION") ){
			this.tabHost.setCurrentTab( getOrderForTab(6) );
		}
	}
	
	/**
	 * Content intent for LocationsListView; the event flag is passed through as the isEvent extra.
	 */
	private Intent getLocationEventIntent( boolean event ){
		Intent leIntent = new Intent(this, LocationsListView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		leIntent.putExtra("isEvent", event);
		return leIntent;
	}
	
	private Intent getThemeSelectorIntent(){
		Intent intent = new Intent(this, ThemeSelectView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("fromTab", true);
		return intent;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears every notification this app has posted, on each resume.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

		// Uses the same condition as onPause, so the listener is registered and removed in pairs
		// while the map or AR tab is showing.
		if (useAR && autoAR && (tabHost.getCurrentTab() == getOrderForTab(1) || tabHost.getCurrentTab() == getOrderForTab(3))) {
			startListeningForOrientationChanges(); // -- start sensor listener
		}
		if( getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("android.intent.action.NOTIFICATION") ){
			this.tabHost.setCurrentTab( getOrderForTab(6) );
			// Clearing the action keeps later resumes on the tab the user has chosen since.
			getIntent().setAction(null);
		}
		
		// Uses app id 4 when the preference is unset; the matching database record becomes
		// AppStatics.currentApp on every resume.
		int app_id = getApplicationContext().getSharedPreferences("CURRENTAPP", Context.MODE_PRIVATE).getInt("CURRENTAPP", 4);
		((AppStatics)getApplication()).currentApp = ((AppStatics) getApplication()).getDb().getAppWithId(app_id);
		// A locationId extra selects the list tab (logical 2) and launches the detail view on top.
		// Writing -1 back stops the next resume from opening it again.
		if (getIntent().getIntExtra("locationId", -1) != -1) {
			this.tabHost.setCurrentTab(getOrderForTab(2));
			final Intent intent = new Intent(this, LocationDetailView.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("location_id",
					getIntent().getIntExtra("locationId", -1));
			startActivity(intent);
			getIntent().putExtra("locationId", -1);
		}
	}

	private void startListeningForOrientationChanges() {
		// -- tablets have no sensor manager
		if (sensorMan == null) {
			return;
		}
		// Accelerometer readings at normal rate arrive in onSensorChanged.
		Sensor gsensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMan.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (useAR && autoAR && (tabHost.getCurrentTab() == getOrderForTab(1) || tabHost.getCurrentTab() == getOrderForTab(3))) {
			stopListeningForOrientationChanges();
		}
	}

	private void stopListeningForOrientationChanges() {
		// -- tablets have no sensor manager
		if (sensorMan != null) {
			// unregisterListener(this) removes every sensor this listener holds.
			sensorMan.unregisterListener(this);
		}
	}

	// add a tab
	private void setupTab(final Intent intent, final String tag,
			final Drawable icon) {
		// Each tab gets its own inflated tab_spec indicator showing the label and icon.
		View tabview = createTabView(tabHost.getContext(), tag, icon);
		// Disabled tabs are hidden but still added, so every logical number 0 to 13 keeps a spec
		// and getOrderForTab always finds it. Matching compares the label case-insensitively with
		// each tab's string resource.
		if (tag.equalsIgnoreCase(getResources().getString(R.string.tab_3D)) && !useAR) {
			// -- hide AR-tab if not available/wanted
			tabview.setVisibility(View.GONE);
		} else if( tag.equalsIgnoreCase(getResources().getString(R.string.tab_suggestions)) && !((AppStatics) getApplication()).getConfigWrapper()
				.includeSuggestions()){
			tabview.setVisibility(View.GONE);
		} else if( tag.equalsIgnoreCase(getResources().getString(R.string.tab_videos)) && !((AppStatics) getApplication()).getConfigWrapper()
				.includeYoutubeChannel()){
			tabview.setVisibility(View.GONE);
		} else if( tag.equalsIgnoreCase(getResources().getString(R.string.tab_start)) && !((AppStatics) getApplication()).getConfigWrapper()
				.includeStartInMenu()){
			tabview.setVisibility(View.GONE);
		} else if( tag.equalsIgnoreCase(getResources().getString(R.string.tab_messages)) && !((AppStatics) getApplication()).getConfigWrapper()
				.includePush()){
			tabview.setVisibility(View.GONE);
		} else if( tag.equalsIgnoreCase(getResources().getString(R.string.tab_info2)) && !((AppStatics) getApplication()).getConfigWrapper()
				.includeInfo2()){
			tabview.setVisibility(View.GONE);
		} else if( tag.equalsIgnoreCase(getResources().getString(R.string.tab_events)) && !((AppStatics) getApplication()).getConfigWrapper()
				.includeEventList()){
			tabview.setVisibility(View.GONE);
		} else if( tag.equalsIgnoreCase(getResources().getString(R.string.tab_links)) && !((AppStatics) getApplication()).getConfigWrapper()
				.includeLinkList()){
			tabview.setVisibility(View.GONE);
		} else if( tag.equalsIgnoreCase(getResources().getString(R.string.tab_theme)) && !((AppStatics) getApplication()).getConfigWrapper()
				.includeTheme()){
			tabview.setVisibility(View.GONE);
		} else if( tag.equalsIgnoreCase(getResources().getString(R.string.tab_app_in_app)) && !((AppStatics) getApplication()).getConfigWrapper()
				.includeAppInApp()){
			tabview.setVisibility(View.GONE);
		}
		// The label doubles as the TabSpec tag, and the spec is appended to tabList in call order.
		TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(intent);
		tabList.add(tabSpec);
	}

	// create TabView

	private static View createTabView(final Context context, final String text,
			Drawable icon) {

		View view = LayoutInflater.from(context).inflate(R.layout.tab_spec,
				null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		ImageView iv = (ImageView) view.findViewById(R.id.tab_icon);

		iv.setImageDrawable(icon);
		tv.setText(text);

		return view;
	}

	@Override
	public void onDestroy() {
		((AppStatics) getApplication()).getDb()
				.close();
		unregisterReceiver(gotoMapReceiver);
		galteniaReceiver.unregisterReceivers();
		// -- tablets have no hide timer
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();

	}

	/**
	 * Empty override, so calls routed here from a child tab's activity do nothing.
	 */
	@Override
	public void finishActivityFromChild(Activity child, int requestCode) {
	}

	@Override
	public void onClick(View v) {
		// Tapping the toggle closes an open bar. Reopening it also restarts the hide delay through
		// timer, which onCreate creates only on phones.
		if (v.getId() == R.id.tabopen) {
			if (tabisopen) {
				closeTab();
			} else {
				this.tabopen.setVisibility(View.VISIBLE);
				openTab();
				// -- set hidebar
				timer.cancel(); // kill current timer
				timer.purge(); // clean it
				timer = new Timer(); // -- start a new
				timer.schedule(new HideMenubar(), MENUBAR_SHOW_INTERVAL_MS);
			}
		}
	}

	/**
	 * Slides the bar group down by the scroll view's height. fillAfter is false, so the view snaps
	 * back when the animation ends, and onAnimationEnd then keeps it hidden with a negative bottom
	 * margin.
	 */
	private void closeTab() {
		this.tabisopen = false;

		final RelativeLayout tab_with_openbutton = (RelativeLayout) findViewById(R.id.tab_bar_viewgroup);
		final HorizontalScrollView tabs = (HorizontalScrollView) findViewById(R.id.TabScroll);

		final TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
				tabs.getHeight());
		ta.setDuration(MENUBAR_ANIMATION_DURATION_MS);
		ta.setInterpolator(AnimationUtils.loadInterpolator(this,
				android.R.anim.decelerate_interpolator));
		ta.setAnimationListener(this);
		ta.setDetachWallpaper(true);
		ta.setZAdjustment(Animation.ZORDER_TOP);
		ta.setFillEnabled(true);
		ta.setFillAfter(false);

		tab_with_openbutton.startAnimation(ta);

	}

	/**
	 * The bottom margin is reset first so the group returns to its normal place. The animation
	 * then starts one bar height lower and ends at 0, so the bar appears to slide up.
	 */
	private void openTab() {
		this.tabisopen = true;

		final HorizontalScrollView tabs = (HorizontalScrollView) findViewById(R.id.TabScroll);
		final RelativeLayout tab_with_openbutton = (RelativeLayout) findViewById(R.id.tab_bar_viewgroup);

		LayoutParams params = (LayoutParams) tab_with_openbutton
				.getLayoutParams();
		params.bottomMargin = 0;
		tab_with_openbutton.setLayoutParams(params);
		tab_with_openbutton.invalidate();

		TranslateAnimation ta = new TranslateAnimation(0, 0, tabs.getHeight(),
				0);
		ta.setDuration(MENUBAR_ANIMATION_DURATION_MS);
		ta.setInterpolator(AnimationUtils.loadInterpolator(this,
				android.R.anim.decelerate_interpolator));
		ta.setFillAfter(false);
		ta.setAnimationListener(this);

		tab_with_openbutton.startAnimation(ta);

		tabs.setVisibility(View.VISIBLE);
	}

	/**
	 * Fires after both open and close animations; only a close changes layout. With an 80 px tall
	 * tab bar, bottomMargin becomes -80, which pushes the group below its parent's bottom edge.
	 */
	@Override
	public void onAnimationEnd(final Animation animation) {
		final HorizontalScrollView tabs = (HorizontalScrollView) findViewById(R.id.TabScroll);

		if (!tabisopen) {

			final RelativeLayout tab_with_openbutton = (RelativeLayout) findViewById(R.id.tab_bar_viewgroup);

			LayoutParams params = (LayoutParams) tab_with_openbutton
					.getLayoutParams();
			params.bottomMargin = -tabs.getHeight();
			tab_with_openbutton.setLayoutParams(params);
			tab_with_openbutton.invalidate();

		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Any touch on the tab scroll view restarts the hide delay. Returning false leaves the event
	 * to the scroll view so scrolling still works.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// -- tablets have no hide timer
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = new Timer();
			timer.schedule(new HideMenubar(), MENUBAR_SHOW_INTERVAL_MS);
		}

		return false;
	}

	/**
	 * Works in order: it restores the outgoing icon by its logical number, derives the incoming
	 * logical number and applies its selected drawable, then handles AR teardown and bar
	 * visibility.
	 */
	@Override
	public void onTabChanged(String tabId) {
		this.previoustabid = lasttabid;
		// Leaving the map or AR tab stops tilt listening. The selected-state drawables used
		// further down share these names with an s suffix.
		if( lastimageview != null ){
			switch (lasttabid) {
			case 0:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.homebt));
				break;
			case 1:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.kartabt));

				if (useAR && autoAR) {
					stopListeningForOrientationChanges();
				}
				break;
			case 2:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.listabt));
				break;
			case 3:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.arbt));
				if (useAR && autoAR) {
					stopListeningForOrientationChanges();
				}
				break;
			case 4:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.favoritbt));
				break;
			case 5:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.randombt));
				break;
			case 6:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.messbt));
				break;
			case 7:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.kalenderbt));
				break;
			case 8:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.ytbt));
				break;
			case 9:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.linksbt));
				break;
			case 10:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.infobt));
				break;
			case 11:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.info2bt));
				break;
			case 12:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.temanbt));
				break;
			case 13:
				lastimageview.setImageDrawable(getResources().getDrawable(
						R.drawable.regionbt));
				break;
			}
		}
		// Goes from display index to spec to creation index. If suggestions were moved to display
		// 1, selecting display 1 gives tabList.get(1), the suggestions spec, whose creation index
		// 5 becomes lasttabid.
		this.lasttabid = originalTabPositions.indexOf(tabList.get(tabHost
				.getCurrentTab()));
		final View v = tabHost.getCurrentTabView();
		lastimageview = (ImageView) v.findViewById(R.id.tab_icon); 
		switch (lasttabid) {
		case 0:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.homebts));

			break;
		case 1:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.kartabts));
			// Entering the map or AR tab starts the listener. Going straight between the two stops
			// it above and restarts it here.
			if (useAR && autoAR) {
				startListeningForOrientationChanges();
			}
			break;
		case 2:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.listabts));
			break;
		case 3:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.arbts));
			if (useAR && autoAR) {
				startListeningForOrientationChanges();
			}
			break;
		case 4:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.favoritbts));
			break;
		case 5:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.randombts));
			break;
		case 6:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.messbts));
			break;
		case 7:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.kalenderbts));
			break;
		case 8:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.ytbts));
			break;
		case 9:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.linksbts));
			break;
		case 10:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.infobts));
			break;
		case 11:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.info2bts));
			break;
		case 12:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.temanbts));
			break;
		case 13:
			lastimageview.setImageDrawable(getResources().getDrawable(
					R.drawable.regionbts));
			break;
		}

		// Any activity the local manager holds under the id 3D is destroyed, with finishing
		// requested, on every change that lands anywhere except logical 3.
		if (lasttabid != 3) {
			getLocalActivityManager().destroyActivity("3D", true);
		}

		// The start tab follows the menubar-on-start setting; every other tab shows the toggle and
		// the bar.
		if (lasttabid == 0) {
			if (((AppStatics) getApplication()).getConfigWrapper()
					.includeMenubarOnStart()) {
				tabopen.setVisibility(View.VISIBLE);
				tabs.setVisibility(View.VISIBLE);
			} else {
				tabopen.setVisibility(View.GONE);
				tabs.setVisibility(View.GONE);
			}
		} else {
			this.tabopen.setVisibility(View.VISIBLE);
			tabs.setVisibility(View.VISIBLE);
		}
		
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// Tablets keep the toggle invisible after every switch, as onCreate set it.
		if( isTablet ){
			tabopen.setVisibility( View.INVISIBLE );
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Readings are in m/s², where gravity is about 9.81.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		final float[] data = mGData;
		for (int i = 0; i < 3; i++) {
			data[i] = event.values[i];
		}

		// y between 8.5 and 10.5, with x within ±1 and z within ±2, means the device is held
		// upright; goto3D acts only from the map. Example: (0.2, 9.7, 1.0) passes this test.
		if (data[1] > 8.5 && data[1] < 10.5 && data[0] > -1 && data[0] < 1
				&& data[2] > -2 && data[2] < 2) {
			goto3D();
		}
		// z between 8.5 and 10.5, with x and y within ±1, means the device is lying flat. Both
		// tests can never pass together, because each needs a different axis near gravity while
		// the other axes stay small.
		if (data[2] > 8.5 && data[2] < 10.5 && data[0] > -1 && data[0] < 1
				&& data[1] > -1 && data[1] < 1) {
			gotoMap();
		}
	}

	/**
	 * Only leaves logical tabs 3, 7 and 12 for the map. From tab 11 it returns to previoustabid. On
	 * any other tab it does nothing.
	 */
	public void gotoMap() {
		if (tabHost.getCurrentTab() == getOrderForTab(3) || tabHost.getCurrentTab() == getOrderForTab(7) || tabHost.getCurrentTab() == getOrderForTab(12)) {
			tabHost.setCurrentTab( getOrderForTab(1) );
		} else if (tabHost.getCurrentTab() == getOrderForTab(11)) {
			tabHost.setCurrentTab(getOrderForTab(previoustabid));
		}
	}

	/**
	 * Always selects the map, then broadcasts the coordinates as latitude and longitude extras
	 * under the RepositionMapView action.
	 */
	public void gotoMap(double lat, double lon) {
		tabHost.setCurrentTab( getOrderForTab(1) );
		
		// broadcast goto map!
		Intent intent = new Intent("com.pritedex.locator.RepositionMapView");
		intent.putExtra("latitude", lat);
		intent.putExtra("longitude", lon);
		sendBroadcast(intent);
	}
	
	/**
	 * Zeroing the other two fields leaves at most one nonzero direction id in AppStatics after the
	 * call; gotoMapEvent and gotoMapCampaign follow the same rule.
	 */
	private void gotoMap(int locationId) {
		((AppStatics) getApplication()).directionsLocationId = locationId;
		((AppStatics) getApplication()).directionsEventId = 0;
		((AppStatics) getApplication()).directionsCampaignId = 0;
		tabHost.setCurrentTab( getOrderForTab(1) );
	}
	
	private void gotoMapEvent(int eventId) {
		((AppStatics) getApplication()).directionsLocationId = 0;
		((AppStatics) getApplication()).directionsEventId = eventId;
		((AppStatics) getApplication()).directionsCampaignId = 0;
		tabHost.setCurrentTab( getOrderForTab(1) );
	}
	
	private void gotoMapCampaign(int campaignId) {
		((AppStatics) getApplication()).directionsLocationId = 0;
		((AppStatics) getApplication()).directionsEventId = 0;
		((AppStatics) getApplication()).directionsCampaignId = campaignId;
		tabHost.setCurrentTab( getOrderForTab(1) );
	}
	
	/**
	 * Sets the shared mapWantsToReset flag before selecting logical tab 1.
	 */
	private void gotoMapRestarted(){
		((AppStatics) getApplication()).mapWantsToReset = true;
		tabHost.setCurrentTab( getOrderForTab(1) );
	}

	/**
	 * Tilting upright switches to AR only from the map tab; it does nothing anywhere else.
	 */
	private void goto3D() {
		if (tabHost.getCurrentTab() == getOrderForTab(1)) {
			tabHost.setCurrentTab( getOrderForTab(3) );
		}
	}

	/**
	 * TimerTask runs on the timer's own thread, but closeTab changes views and starts animations,
	 * so it is posted to the UI thread.
	 */
	private class HideMenubar extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					closeTab();
				}
			});
		}
	}

	/**
	 * Turns a logical number into a display position by finding its creation-order spec in
	 * tabList. With taborder_5 set to 1, getOrderForTab(5) returns 1 and getOrderForTab(1) returns
	 * 2. A number outside 0 to 13 throws IndexOutOfBoundsException.
	 */
	public int getOrderForTab(int tab) {
		TabSpec ts = originalTabPositions.get(tab);
		return tabList.indexOf(ts);
	}

	@Override
	public void MBSyncStart() {
		
	}

	@Override
	public void MBSyncDone() {
		
	}

	@Override
	public void MBSyncFail() {
		
	}

	@Override
	public void MBSyncInitDone() {
		
	}

	@Override
	public void MBSyncMsgNotificationReceived() {
		// Other galtenia callbacks are empty. Only message notifications act here.
		if( isAppInForeground() ){
			// Fetches the latest stored message for this app's galtenia name; the dialog's single
			// OK button only dismisses it.
			String message = GalteNiaMessageNotification.getLatestMessage(getString(R.string.galtenia_appname));
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	 
	        alertDialog.setButton(getString(R.string.OK_button), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	        alertDialog.setTitle(getString(R.string.app_name));
	        alertDialog.setMessage( message );
	        alertDialog.show();
		}
	}

	@SuppressWarnings("deprecation")
	private boolean isAppInForeground(){
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		String pkgName = getPackageName();
		for(RunningAppProcessInfo rapi : procInfos ){
			if( rapi.processName.equalsIgnoreCase(pkgName) ){
				if( rapi.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void MBSyncUploadDone() {
		
	}

	@Override
	public void MBSyncUploadFailed() {
		
	}
  
	@Override
  protected void onStart() {
   super.onStart();
   // The analytics session opened here is paired with the end call in onStop.
   FlurryAgent.onStartSession(this);
  }
  @Override
  protected void onStop() {
   super.onStop();
   FlurryAgent.onEndSession(this);
  }
}
