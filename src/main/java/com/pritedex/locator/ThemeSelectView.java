package com.pritedex.locator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritedex.locator.db.DBCampaign;
import com.pritedex.locator.db.DBLocationTheme;
import com.pritedex.locator.theme.ThemeDetails;
import com.flurry.android.FlurryAgent;
import com.galtenia.utils.GalteNiaProperties;

import java.util.ArrayList;
import java.util.Date;

/**
 * Cover-flow theme picker. Opened with fromTab it sets the theme and goes to the map; otherwise it
 * returns the chosen id as an activity result.
 */
public class ThemeSelectView extends Activity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, Animation.AnimationListener  {
	private CoverFlow gallery;
	private int theme_id = 0;
	private boolean fromTab = false;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.theme_select_view);
		
		Intent intent = getIntent();
		Bundle extras = null;
		// With no intent or extras, fromTab stays false and the result path is used.
		if(intent != null) {
			extras = intent.getExtras();
			if(extras != null) {
				fromTab = extras.getBoolean("fromTab", false);
			}
		}
		
		String bg_path = ((AppStatics)this.getApplication()).getDb().getSpinnerBackgroundImagePath();
		String base =  GalteNiaProperties.getSharedInstance(this.getApplicationContext()).getAppDataDir();
		
		View cView = this.findViewById(R.id.theme_select_view);
		
		if(bg_path != null) {
			// Decoding failures are only logged, and the default background stays.
			try {
	
			Drawable d = Drawable.createFromPath(base+bg_path);
			if(d != null) {
				cView.setBackgroundDrawable(d);
			}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		gallery = (CoverFlow) findViewById(R.id.themeselect_gallery);
		ImageAdapter imgadapter = new ImageAdapter(this);
		// Must run before setAdapter, because getView only hands out the views prebuilt into
		// mImages.
		imgadapter.createReflectedImages(); //Reflect
		gallery.setAdapter(imgadapter);
		gallery.setCallbackDuringFling(true);
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);
		
		// Shows the first caption straight away; skipped when there are no themes.
		if(imgadapter.themes.size() > 0) {
			TextView tv = (TextView) findViewById(R.id.themeselect_theme_text);
			tv.setText(((ImageAdapter)gallery.getAdapter()).getThemeCaptionForPosition(0));
		}
		
		if(((AppStatics)getApplication()).getConfigWrapper().includeThemeDetails()) {
			TextView tv = (TextView) findViewById(R.id.themeselect_read_more);
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses the theme_id of the last selected item, which is 0 before any
					// selection. Details that form a valid URL open in an external viewer;
					// anything else opens ThemeDetails.
					String details = ((AppStatics)getApplication()).getDb().getThemeDetailsForThemeWithId(theme_id);
					if(URLUtil.isValidUrl(details)) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(details));
						startActivity(i);
					} else {
						Intent in = new Intent(ThemeSelectView.this, ThemeDetails.class);
						in.putExtra("theme_id", theme_id);
						startActivity(in);
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppStatics)getApplication()).trackGoogleAnalytic("GA_TRACKER_LINK_THEME");
	}
	@Override
	public void onRestart() {
		super.onRestart();
		((AppStatics)getApplication()).showSplash(this);		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((AppStatics)getApplication()).delaySplash(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			((AppStatics)getApplication()).delaySplash(this);
		}
		return super.onKeyDown(keyCode, event);
	}
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		ArrayList<DBLocationTheme> themes;

		private ImageView[] mImages;

		/**
		 * Themes are either all themes or those of the current app. An active campaign with
		 * show_on_map adds one extra theme at the end, using the bundled campaign image.
		 */
		public ImageAdapter(Context c) {
			context = c;
			if(((AppStatics)getApplication()).currentApp == null) {				
				themes = ((AppStatics)getApplication()).getDb().getLocationThemes();
			} else {
				themes = ((AppStatics)getApplication()).getDb().getLocationThemesInApp(((AppStatics)getApplication()).currentApp.id);
			}
			if(((AppStatics)getApplication()).currentApp != null){
				DBCampaign campaign = ((AppStatics)getApplication()).getDb().getCurrentCampaign(new Date(), ((AppStatics)getApplication()).currentApp.id);
				if(campaign != null && campaign.show_on_map == true){
					DBLocationTheme lt = new DBLocationTheme(campaign);
					lt.picture = getResources().getDrawable(R.drawable.campaign_theme_image);
					 themes.add(lt);
				}
			}
			
			// Sized after the campaign theme is added, so every theme gets one view slot.
			mImages = new ImageView[themes.size()];
		}
		public int getCount() {
			return themes.size();
		}

		/**
		 * The position is used as both item and id; onAnimationEnd relies on the selected id being
		 * the position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;

		}

		/*Creates reflection images for the entire
		set. Must be called before the adapter is used.
		 */
		
		
		public boolean createReflectedImages() {
			int index = 0;
			
			/*Gap between the image and its reflection.*/
			final int reflectionGap = 4;
			
			for (DBLocationTheme t : themes) {
				Bitmap bitmapWithReflection = null;
				try {
					
				
				// A picture that is null or not a BitmapDrawable throws here. The catch below
				// still adds an ImageView without an image, so slots stay aligned with the themes.
				Bitmap originalImage  = ((BitmapDrawable)t.picture).getBitmap(); // Get the image from the theme picture.

				/*Get the image's width / height. */
				int width = originalImage.getWidth();
				int height = originalImage.getHeight();

				/* The matrix is used to create a vertical mirror image.*/
				Matrix matrix = new Matrix();

				/*Only the lower half of the original image
				is used for the reflection.*/
				matrix.preScale(1, -1);
				// Mirrors the bottom half. A 100x80 image gives a 100x40 reflection and a 100x120
				// result. An image 1 px high gives a zero-height crop, which throws and is caught.
				Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height/2, width, height/2, matrix, false);
				// Create a Bitmap with the flip matrix applied to it.
				
				//Now create a new Bitmap that will hold the original image along with 
				//its reflection. The width is the same as the original but the height
				//is extended so that it can hold the reflection
				bitmapWithReflection = Bitmap.createBitmap(width, (height + height/2), Bitmap.Config.ARGB_8888);
				
				//Create a new canvas to draw this on to
				Canvas canvas = new Canvas(bitmapWithReflection );
				
				//draw the original bitmap on the canvas and leave some space between the two (to mimic a plane), hence the extra 4
				canvas.drawBitmap(originalImage, 0, 0, null);
				
				//Draw in the gap
				Paint deafaultPaint =  new Paint();
				canvas.drawRect(0, height, width,height + reflectionGap , deafaultPaint); 
				canvas.drawBitmap(reflectionImage,0, height + reflectionGap, null);
						
				/*Now create the gradient effect. Create a Linear Gradient from
				the Shader class. The following parameters are used:
				LinearGradient(float x0, float y0, float x1, float y1,
				int color0, int color1, Shader.TileMode tile)*/
				
				Paint paint = new Paint();
				// The fade runs 40 px (10 times the gap of 4) from alpha 0x50 to 0. CLAMP keeps
				// everything below it fully transparent, and DST_IN keeps the drawn pixels only as
				// far as the shader's alpha allows.
				LinearGradient shader = new LinearGradient(0, originalImage.getHeight() + reflectionGap, 0,
				originalImage.getHeight() + reflectionGap + 10 * reflectionGap, 0x50ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP);
				/*The gradient starts just below the gap and fades the
				reflection from partly transparent to fully transparent.*/
				paint.setShader(shader);
				// Set the Transfer mode to be porter duff and destination in
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				//Draw a rectangle using the paint 
				canvas.drawRect(0, height, width, bitmapWithReflection.getHeight()+ reflectionGap, paint);
			
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				ImageView imageView = new ImageView(context);
				if(bitmapWithReflection != null) {
					imageView.setImageBitmap(bitmapWithReflection);					
				}
				// Each cell is a fixed 180 dp square, so with density 2.0 it is 360x360 px.
				float SCALE = getApplicationContext().getResources().getDisplayMetrics().density;
				imageView.setLayoutParams(
				new Gallery.LayoutParams((int) (180*SCALE), (int) (180*SCALE)));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mImages[index++] = imageView;
			}
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			// convertView is ignored, so each position always gets its own prebuilt view.
			return mImages[position];
		}
		
		public CharSequence getThemeCaptionForPosition(int i) {
			return themes.get(i).caption;
		}
		
		public int getThemeIdForPosition(int i) {
			return themes.get(i).id;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view , int position, long arg3) {
		((AppStatics)getApplication()).delaySplash(this);
		if(fromTab)
		{	
			Activity lth = this.getParent();
			// Climbs the parent chain until it reaches a LocatorTabHost, so one must be an
			// ancestor.
			while(!lth.getClass().equals(LocatorTabHost.class)) {
				lth = lth.getParent();
			}
			((AppStatics)getApplication()).themeId = ((ImageAdapter)parent.getAdapter()).getThemeIdForPosition(position);
			((LocatorTabHost) lth).gotoMap();
		}
		else{	
			Intent in = new Intent();
			in.putExtra("THEME_SELECTED", ((ImageAdapter)parent.getAdapter()).getThemeIdForPosition(position));
			// StartPage reads THEME_SELECTED when it handles request code 0.
			setResult(RESULT_OK, in);
			finish();
		}	
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view , int position,
			long id) {
		TextView tv = (TextView) findViewById(R.id.themeselect_theme_text);
		tv.setText(((ImageAdapter)parent.getAdapter()).getThemeCaptionForPosition(position));
		tv.invalidate();
		
		theme_id = ((ImageAdapter)parent.getAdapter()).getThemeIdForPosition(position);
		if(((AppStatics)getApplication()).getConfigWrapper().includeThemeDetails()) {
	
			TextView details = (TextView) findViewById(R.id.themeselect_read_more);
			// Only empty details hide the read-more link. A theme with no details row must still
			// yield a non-null string here.
			if(((AppStatics)getApplication()).getDb().getThemeDetailsForThemeWithId(theme_id).equalsIgnoreCase("")){
				details.setVisibility(View.INVISIBLE);
			}
			else{

				details.setVisibility(View.VISIBLE);
			}
		}
		
		
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		

	}
	@Override
	public void onAnimationEnd(Animation animation) {
		TextView tv = (TextView) findViewById(R.id.themeselect_theme_text);
		// The selected item id equals the position because getItemId returns the position.
		tv.setText(((ImageAdapter)gallery.getAdapter()).getThemeCaptionForPosition((int)gallery.getSelectedItemId()));
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {
			
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
