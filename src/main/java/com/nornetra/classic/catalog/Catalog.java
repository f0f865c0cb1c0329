/*
 * Shows the supported voices as a gallery of languages above a list of that language's voices.
 * onCreate loads the voice list, drops duplicates and ignored voices, and hands the result to
 * Languages and CatalogList. Selecting a gallery item then sets the language name, moves
 * CatalogList to that language and schedules a delayed list redraw on mHandler. The options menu
 * opens help pages in a browser, onPause stops any playback, and reloadOnNextResume makes the next
 * onResume restart the activity.
 */
package com.nornetra.classic.catalog;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/*
 * <p>
 * Main activity class for the voice catalog
 * </p>
 */
public class Catalog extends BetterActivity {
	public static final String RESOURCE_PREFIX = "svox_";

	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private static final UnusedFull m_unusedFull = null;
	
	protected static final String BASE_CLASS_NAME = "com.nornetra.classic.langpack.";
	protected static final String MARKET_LINK = "market://details?id=";

	/**
	 * Possibly previous selected gallery item.
	 */
	private View prevSelected = null;

	/**
	 * The catalog scrollbox with the already loaded lists of languages and
	 * voices.
	 */
	private Languages languages;

	/**
	 * Voice list and gallery alignment
	 */
	private CatalogList catalogList;

	/**
	 * Initialize on item selected listener
	 */
	private OnItemSelectedListener listener = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if (view != null) {
				final TextView textLang = (TextView) findViewById(R.id.TextLanguageName); // instead
																							// of
																							// 'this.findViewById'
				int position = pos;
				// Gallery positions can exceed the language count because onCreate selects count *
				// 100 + index, and the modulo maps them back: with 12 languages and the USA entry
				// at 3, the start position 1203 gives 1203 % 12 = 3.
				if (position >= Catalog.this.languages.getCount()) {
					position %= Catalog.this.languages.getCount();
				}
				textLang.setText(Catalog.this.languages.getLangName(position));
				Catalog.this.catalogList.setLanguagePos(position);
				// Removing the pending refresh before posting means a quick run of selections
				// redraws the list only once, 40 ms after the last one.
				Catalog.this.mHandler.removeCallbacks(mRefreshVoiceListTask);
				Catalog.this.mHandler.postDelayed(mRefreshVoiceListTask, 40);
				// Zoom the selected gallery item and clear the zoom of the previous one.
				Animation zoom = AnimationUtils.loadAnimation(Catalog.this,
						R.anim.svox_zoom);
				view.startAnimation(zoom);

				if (prevSelected != null) {
					prevSelected.clearAnimation();
				}
				prevSelected = view;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private Handler mHandler = new Handler();

	/**
	 * Refreshes the voice list views.
	 */
	private Runnable mRefreshVoiceListTask = new Runnable() {
		public void run() {
			final ListView catalogListView = (ListView) findViewById(R.id.CatalogListView);
			catalogListView.invalidateViews();
		}
	};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.svox_gallery);

		SupportedVoicesList supported = null;
		try {
			supported = new SupportedVoicesList(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setupInfoText();

		ArrayList<Voice> suppVoices = supported.getList();
		// The deduplicated list is reassigned, while removeIgnored's result is not kept, so it
		// works on the list passed in.
		suppVoices = Voices.removeDuplicates(suppVoices);
		Voices.removeIgnored(suppVoices, this);

		final Gallery gallery = (Gallery) findViewById(R.id.Gallery01);

		gallery.setUnselectedAlpha(0.5f);
		gallery.setSpacing(3);

		languages = new Languages(suppVoices);

		final GalleryAdapter adapter = new GalleryAdapter(this, languages);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(listener);

		scaleGallery(gallery);

		final ListView catalogListView = (ListView) findViewById(R.id.CatalogListView);
		catalogList = new CatalogList(this, languages, suppVoices, this);
		catalogListView.setAdapter(catalogList);
		catalogListView.setFocusable(false);

		// Set the initial language to US English
		gallery.setSelection(languages.getCount() * 100
				+ languages.findLanguage("USA", languages));
	}

	private void scaleGallery(Gallery gallery) {
		boolean portrait=false;
		try {
			int orientation = getResources().getConfiguration().orientation; 
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				portrait = true;
			}
		} catch (Exception e) {
			DialogUtility.showExceptionDialogIfDebug(this, e);
		}
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		// Gallery height is 100 dp in portrait and 60 dp otherwise, converted to pixels for the
		// screen density, e.g. 100 dp at density 2.0 is 200 px; if the orientation lookup fails
		// the 60 dp height is used.
		int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, portrait ? 100 : 60, displaymetrics);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gallery.getLayoutParams();
		params.height = heightPixels;
		gallery.setLayoutParams(params);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.svox_helpmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than the two help entries go to the base class, whose result is returned.
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.menu_how:
			startBrowserIntent("http://svoxmobilevoices.wordpress.com/how-to-use/");
			break;
		case R.id.menu_faq:
			startBrowserIntent("http://svoxmobilevoices.wordpress.com/faq/");
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	private void startBrowserIntent(String url) {
		Uri uri = Uri.parse(url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browserIntent);
	}

	private boolean m_reloadOnNextResume = false;
	
	public void reloadOnNextResume() {
		// Only sets a flag; the restart itself happens in the next onResume.
		m_reloadOnNextResume = true;
	}

	private void reloadActivity() {
		// finish comes before starting the new Catalog so the old instance leaves the back stack,
		// and the new instance begins with the flag false.
		finish();
		Intent intent = new Intent(this, Catalog.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( m_reloadOnNextResume ) {
			reloadActivity();
		}
		else {
			updateWindowTitle();
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any playback started from the list is stopped when the activity leaves the foreground.
		if (catalogList != null) {
			catalogList.stopPlaying();
		}
	}

	private void setupInfoText() {
		// The info text comes from CatalogIntegrator, which reads it from string resources.
		String text = CatalogIntegrator.getStringInfo(this);
		TextView view = (TextView) findViewById(R.id.Info);
		view.setText(text);
	}

	@Override
	protected void updateWindowTitle() {
		// Called from onResume when no reload is pending; it passes the localized title text and
		// the language name view to setWindowTitle.
		setWindowTitle(getString(R.string.IDST_MENUITEM_OPTION_GET_SVOX_SPEECH_DATA), findViewById(R.id.TextLanguageName));
	}

}
