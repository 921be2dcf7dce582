/*
 * Resolves configuration settings by asking the application's database first and falling back to
 * bundled string resources. Every lookup method casts the application context to AppStatics and
 * reads one integer from getDb(). A value of -1 means "not set", and the method then parses the
 * matching string resource as an integer. Boolean settings map a positive value to true and zero
 * or any other negative value to false, while numeric settings return the stored value unchanged.
 * Nothing is cached, so each call queries getDb() again; the screen density is read once in the
 * constructor and reused by getPathWidth.
 */
package com.pritedex.locator.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;

import java.util.Locale;

public class ConfigWrapper {

	/**
	 * Used both to reach the application object, which must be an AppStatics or every lookup fails
	 * with ClassCastException, and to read resources.
	 */
	private Context context;
	/**
	 * Density bucket in dots per inch, captured once at construction; a later configuration change
	 * is not reflected.
	 */
	private int density;
	
	public ConfigWrapper(Context context) {
		super();
		this.context = context;
	    density = context.getResources().getDisplayMetrics().densityDpi;
	}

	public int getDensity(){
		return this.density;
	}
	
	/**
	 * Returns the stored width, or the path_width resource when the stored value is -1, scaled by
	 * density. High density multiplies by 1.5 (4 becomes 6), low density multiplies by 0.75 with a
	 * floor of 1, and every other density, medium included, leaves the width unchanged.
	 */
	public int getPathWidth(){
		int pathWidth = ((AppStatics)context.getApplicationContext()).getDb().getPathWidth();
		if (pathWidth == -1){
			// Integer.parseInt throws NumberFormatException if the resource text is not a plain
			// integer.
			pathWidth = Integer.parseInt(context.getString(R.string.path_width));
		}
		switch(this.density) {
		case DisplayMetrics.DENSITY_HIGH:
			// Math.round returns a long, which is cast back to int. An odd width such as 3 becomes
			// 4.5 and rounds to 5, and there is no floor here, so 0 stays 0.
			pathWidth = (int) Math.round(pathWidth * 1.5);
			break;
		case DisplayMetrics.DENSITY_LOW:
			// Low density can round down to zero or below, so the result is clamped to 1. For
			// example, 0 gives 0 and -2 gives round(-1.5) = -1, and both become 1, while a width
			// of 1 gives round(0.75) = 1 directly.
			int lPixels = 0;
			lPixels = (int) Math.round(pathWidth * 0.75);
			if (lPixels > 0 ) {
				pathWidth = lPixels;
			}
			else {
				pathWidth = 1;
			}
			break;
		}
		return pathWidth;
	}
	
	/**
	 * Returns the language code of the JVM default locale, such as "en"; the database is not
	 * consulted.
	 */
	public String getPhoneLanguage(){
		return Locale.getDefault().getLanguage();
	}
	
	public boolean includeYoutubeChannel(){
		int useYouTube = ((AppStatics)context.getApplicationContext()).getDb().getUseYouTube();
		// This sentinel check is shared by every flag. A stored 2 yields true, 0 or -5 yields
		// false, and only exactly -1 falls through to the include_youtube resource.
		if(useYouTube == -1){
			return stringToBoolean(context.getString(R.string.include_youtube));
		}
		else{
			if(useYouTube > 0){
				return true;
			}
			else{
				return false;
			}	
		}		
	}
	
	public boolean includeDirections(){
		int useDirections = ((AppStatics)context.getApplicationContext()).getDb().getUseDirections();
		if(useDirections == -1){
			return stringToBoolean(context.getString(R.string.include_directions));
		}
		else{
			if(useDirections > 0){
				return true;
			}
			else{
				return false;
			}	
		}		
	}	

	public boolean includeDirectionsMaps(){
		int useDirectionsMaps = ((AppStatics)context.getApplicationContext()).getDb().getUseDirectionsMaps();
		if(useDirectionsMaps == -1){
			return stringToBoolean(context.getString(R.string.include_directions_maps));
		}
		else{
			if(useDirectionsMaps > 0){
				return true;
			}
			else{
				return false;
			}	
		}		
	}	
	
	public boolean includeDirectionsPlanner() {
		int useDirectionsPlanner = ((AppStatics)context.getApplicationContext()).getDb().getUseDirectionsPlanner();
		if(useDirectionsPlanner == -1){
			return stringToBoolean(context.getString(R.string.include_directions_planner));
		}
		else{
			if(useDirectionsPlanner > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}
	
	public boolean includeDirectionsNavigater() {
		int useDirectionsNavigater = ((AppStatics)context.getApplicationContext()).getDb().getUseDirectionsNavigater();
		if(useDirectionsNavigater == -1){
			return stringToBoolean(context.getString(R.string.include_directions_navigate));
		}
		else{
			if(useDirectionsNavigater > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}

	
	public boolean includeAR() {
		int useAR = ((AppStatics)context.getApplicationContext()).getDb().getUseAR();
		if(useAR == -1){
			return stringToBoolean(context.getString(R.string.include_ar));
		}
		else{
			if(useAR > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}

	public boolean includeAutoAR() {
		int useAutoAR = ((AppStatics)context.getApplicationContext()).getDb().getUseAutoAR();
		if(useAutoAR == -1){
			return stringToBoolean(context.getString(R.string.include_ar_auto));
		}
		else{
			if(useAutoAR > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}


	public boolean includeSuggestions() {
		int useSuggestions = ((AppStatics)context.getApplicationContext()).getDb().getUseSuggestions();
		if(useSuggestions == -1){
			return stringToBoolean(context.getString(R.string.include_suggestions));
		}
		else{
			if(useSuggestions > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}
	
	public boolean includeSublevelPlaces() {
		int useSublevelPlaces = ((AppStatics)context.getApplicationContext()).getDb().getUseSublevelPlaces();
		if(useSublevelPlaces == -1){
			return stringToBoolean(context.getString(R.string.include_sublevel_places));
		}
		else{
			if(useSublevelPlaces > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}
	
	public boolean includeThreeButtonStart() {
		int useThreeButtonStart = ((AppStatics)context.getApplicationContext()).getDb().getUseThreeButtonStart();
		if(useThreeButtonStart == -1){
			return stringToBoolean(context.getString(R.string.include_three_button_start));
		}
		else{
			if(useThreeButtonStart > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}
	
	public boolean includeMenubarOnStart() {
		int useMenubarOnStart = ((AppStatics)context.getApplicationContext()).getDb().getUseMenubarOnStart();
		if(useMenubarOnStart == -1){
			return stringToBoolean(context.getString(R.string.include_menubar_on_start));
		}
		else{
			if(useMenubarOnStart > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}
	
	public boolean includeStartInMenu() {
		int useStartInMenu = ((AppStatics)context.getApplicationContext()).getDb().getUseStartInMenu();
		if(useStartInMenu == -1){
			return stringToBoolean(context.getString(R.string.include_start_in_menu));
		}
		else{
			if(useStartInMenu > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}
	
	public boolean includePush() {
		int usePush = ((AppStatics)context.getApplicationContext()).getDb().getUsePush();
		if(usePush == -1){
			return stringToBoolean(context.getString(R.string.include_push));
		}
		else{
			if(usePush > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}
	
	public boolean includeEventList(){
		int useEventList = ((AppStatics)context.getApplicationContext()).getDb().getUseEventList();
		if(useEventList == -1){
			return stringToBoolean(context.getString(R.string.include_event_list));
		}
		else{
			if(useEventList > 0){
				return true;
			}
			else{
				return false;
			}	
		}
	}
	
	public boolean includeLandscape(){
		int useLandscape = ((AppStatics)context.getApplicationContext()).getDb().getUseLandscape();
		if (useLandscape == -1){
			return stringToBoolean(context.getString(R.string.include_landscape));
		}
		else{
			if (useLandscape > 0){
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	public boolean includeThemeDetails(){
		int includeThemeDetails = ((AppStatics)context.getApplicationContext()).getDb().getIncludeThemeDetails();
		if (includeThemeDetails == -1){
			return stringToBoolean(context.getString(R.string.include_themedetails));
		}
		else{
			if (includeThemeDetails > 0){
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	public boolean includeLocationWebView(){
		int useLocationWebView = ((AppStatics)context.getApplicationContext()).getDb().getUseLocationWebView();
		if(useLocationWebView == -1){
			return stringToBoolean(context.getString(R.string.include_location_webview));
		}
		else{
			if(useLocationWebView > 0){
				return true;
			}
			else{
				return false;
			}	
		}		
	}	
	
	public boolean includeInfo2(){
		int includeInfo2 = ((AppStatics)context.getApplicationContext()).getDb().getIncludeInfo2();
		if (includeInfo2 == -1) {
			return stringToBoolean(context.getString(R.string.include_info2));
		}
		else {
			if (includeInfo2 > 0) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	public boolean useNauticalMiles(){
		int useNauticalMiles = ((AppStatics)context.getApplicationContext()).getDb().getUseNauticalMiles();
		if (useNauticalMiles == -1) {
			return stringToBoolean(context.getString(R.string.use_nautical_miles));
		}
		else {
			if (useNauticalMiles > 0) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Unlike the flags, any value other than -1, including 0 or other negatives, is returned as
	 * stored; only -1 reads the ar_max_qty_location resource.
	 */
	public int maxLocationsAR(){
		int maxLocationsAR = ((AppStatics)context.getApplicationContext()).getDb().getMaxARLocation();
		if(maxLocationsAR == -1){
			maxLocationsAR = Integer.parseInt(context.getString(R.string.ar_max_qty_location));
		}
		return maxLocationsAR;		
	}
	
	public int maxWaypointsAR(){
		int maxWaypointsAR = ((AppStatics)context.getApplicationContext()).getDb().getMaxARWaypoint();
		if(maxWaypointsAR == -1){
			maxWaypointsAR = Integer.parseInt(context.getString(R.string.ar_max_qty_waypoint));
		}
		return maxWaypointsAR;		
	}
	
	/**
	 * The radius is returned in whatever unit the database or resource holds, and no unit
	 * conversion happens here.
	 */
	public int maxRadiusARLocation(){
		int maxRadiusARLocation = ((AppStatics)context.getApplicationContext()).getDb().getMaxRadiusARLocation();
		if(maxRadiusARLocation == -1){
			maxRadiusARLocation = Integer.parseInt(context.getString(R.string.ar_max_km_location));
		}
		return maxRadiusARLocation;		
	}
	
	public int maxRadiusARWaypoint(){
		int maxRadiusARWaypoint = ((AppStatics)context.getApplicationContext()).getDb().getMaxRadiusARWaypoint();
		if(maxRadiusARWaypoint == -1){
			maxRadiusARWaypoint = Integer.parseInt(context.getString(R.string.ar_max_km_waypoint));
		}
		return maxRadiusARWaypoint;		
	}
	
	public boolean includeLinkList(){
		int includeLinks = ((AppStatics)context.getApplicationContext()).getDb().getUseLinkList();
		if(includeLinks == -1){
			return stringToBoolean(context.getString(R.string.include_link_list));
		}
		else{
			if(includeLinks > 0){
				return true;
			}
			else{
				return false;
			}
		}
		
	}
	
	public boolean includeTheme(){
		int includeTheme = ((AppStatics)context.getApplicationContext()).getDb().getUseTheme();
		if(includeTheme == -1){
			return stringToBoolean(context.getString(R.string.include_theme));
		}
		else{
			if(includeTheme > 0){
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	
	public boolean includeDynamicSplash(){
		int includeDynamicSplash = ((AppStatics)context.getApplicationContext()).getDb().getUseDynamicSplash();
		if(includeDynamicSplash == -1){
			return stringToBoolean(context.getString(R.string.include_dynamic_splash));
		}
		else{
			if(includeDynamicSplash > 0){
				return true;
			}
			else{
				return false;
			}
		}
	}
	
		
	/**
	 * Returns a delay in milliseconds derived from a minute count, so a stored 5 gives 5 * 60 *
	 * 1000 = 300000. The stored and resource values are multiplied as int before widening to long,
	 * so they wrap past 35791 minutes.
	 */
	public long dynamicSplashDelay(){
		int dynamicSplashDelay = ((AppStatics)context.getApplicationContext()).getDb().getDynmicSplashDelay();
		if(dynamicSplashDelay == -1){
			// With no stored value, currentApp.timeout is used unless currentApp is null or the
			// timeout is 0, in which case the dynamic_splash_delay resource applies. The null
			// check must come first to avoid a NullPointerException on timeout.
			if (((AppStatics)context.getApplicationContext()).currentApp == null || ((AppStatics)context.getApplicationContext()).currentApp.timeout == 0)
				return (long) (Integer.parseInt(context.getString(R.string.dynamic_splash_delay)) * 60 * 1000); 
			else{
				//timeout from core is sent in minutes
				 return (long) (((AppStatics)context.getApplicationContext()).currentApp.timeout * 60 * 1000);
			}
		}
		else {
			return dynamicSplashDelay*60*1000;
		}
	}
	
	public boolean includeDetailSound(){
		int includeDetailSound = ((AppStatics)context.getApplicationContext()).getDb().getIncludeDetailSound();
		
		if(includeDetailSound == -1){
			return stringToBoolean(context.getString(R.string.include_detail_sound));
		}
		else{
			if(includeDetailSound > 0){
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	
	
	/**
	 * Parses the resource text as an integer, so "1" gives true and "0" gives false. Text such as
	 * "true" throws NumberFormatException instead of being read as a boolean.
	 */
	private boolean stringToBoolean(String string){
		int iString = Integer.parseInt(string);

		if (iString > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	public boolean includeAppInApp() {
		int includeAppInApp = ((AppStatics)context.getApplicationContext()).getDb().getIncludeAppInApp();
		if (includeAppInApp == -1) {
			return stringToBoolean(context.getString(R.string.include_app_in_app));
		}
		else {
			if (includeAppInApp > 0) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	public boolean includeCampaign() {
		int includeCampaign = ((AppStatics)context.getApplicationContext()).getDb().getIncludeCampaign();
		if (includeCampaign == -1) {
			return stringToBoolean(context.getString(R.string.include_campaign));
		}
		else {
			if (includeCampaign > 0) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	public boolean includeDirectionsDistance() {
		int includeDirectionsDistance = ((AppStatics)context.getApplicationContext()).getDb().getIncludeDirectionsDistance();
		if (includeDirectionsDistance == -1) {
			return stringToBoolean(context.getString(R.string.include_directions_distance));
		}
		else {
			if (includeDirectionsDistance > 0) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	
	/**
	 * Looks up a string resource by its name at run time; e.g. "path_width" returns the same text
	 * as R.string.path_width. getIdentifier returns 0 for an unknown name, which maps to null, so
	 * callers must handle null.
	 */
	public String getValue(String id){
		int resID = context.getResources().getIdentifier(id , "string", context.getPackageName());
		if (resID != 0){
			return context.getString(resID);
		}
		else{
			return null;			
		}
	}
	
}
