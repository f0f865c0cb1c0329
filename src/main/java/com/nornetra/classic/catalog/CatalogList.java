/*
 * Adapts the voices of one chosen language into list rows of three item views each, with a name, a
 * speaker image, a preview control and a store or installer button per voice. setLanguagePos
 * filters the full voice list into currentVoices, which getCount and getView read; until it runs,
 * currentVoices is empty and getCount returns 0. Button clicks open the store page or the voice
 * package's preview activity and ask the parent Catalog to reload on its next resume. Preview taps
 * run one tracked VoiceThread at a time, and its handler messages switch the tapped holder's image
 * between idle, loading and animated states.
 */
package com.nornetra.classic.catalog;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CatalogList extends BaseAdapter {
	

	protected static final String TAG = "SVOX Catalog";
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private static final UnusedFull m_unusedFull = null;
	
	private LayoutInflater mInflater;
	private Context m_context;
	private Languages languages;
	private ArrayList<Voice> suppVoices;
	private Catalog parent;
	/**
	 * Voices of the selected language only; setLanguagePos replaces it with a new list and no
	 * other code assigns it.
	 */
	private ArrayList<Voice> currentVoices=new ArrayList<Voice>();
	
	/**
	 * Button states returned by getButtonConfig and matched in configItem; the values only need to
	 * be distinct.
	 */
	private  static final int BUY=1;
	private  static final int UPDATE=3;
	private  static final int INSTALLED=2;
	private  static final int PURCHASE=41;
	private  static final int TO_INSTALL=42;
	
	
	public CatalogList(Context context,Languages theLanguages,ArrayList<Voice> theVoices,Catalog parentViewer) {
		mInflater = LayoutInflater.from(context);
		languages=theLanguages;
		suppVoices=theVoices;
		m_context=context;
		this.parent=parentViewer;

	}
	
	/**
	 * Rebuilds currentVoices from every supported voice whose language name matches, ignoring
	 * case, the name at this index of the sorted Languages list. Playback stops because the
	 * preview may belong to a voice that is no longer shown.
	 */
	public void setLanguagePos(int position){
		currentVoices=new ArrayList<Voice>();
		String currentLang=languages.getLangName(position);
		for(int i=0;i<suppVoices.size();i++){
			if((suppVoices.get(i)).langname().equalsIgnoreCase(currentLang)){
				currentVoices.add(suppVoices.get(i));

			}
		}
		stopPlaying();
	}



	
	/**
	 * One LayoutParams object shared by every item view; initHolder sets weight 1 on it, so the
	 * three views of a row split its width equally.
	 */
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Opens the store page of the language pack "com.nornetra.classic.langpack." plus the package
	 * name, with the referrer appended, and asks the parent to reload on resume so install state
	 * is read again.
	 */
	private OnClickListener buyButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			
			ViewHolder holder =(ViewHolder)v.getTag(); 
			String pkgName=holder.voice.packagename();
			
//			Get the referrer string.
			String referrerString = CatalogIntegrator.getStringReferrer(m_context);

			final String marketLink = Catalog.MARKET_LINK + Catalog.BASE_CLASS_NAME + pkgName + referrerString;
			Uri marketUri = Uri.parse(marketLink);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			m_context.startActivity(marketIntent);
			if(BuildConfig.i_log) 
				Log.d(TAG, "Buy button pressed:" + marketLink);
			parent.reloadOnNextResume();
			stopPlaying();
			
		}
	};
	
	/**
	 * Same store launch as the buy listener, but logged as a purchase; configItem attaches it for
	 * the PURCHASE state.
	 */
	private OnClickListener illegalBuyButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			
			ViewHolder holder =(ViewHolder)v.getTag(); 
			String pkgName=holder.voice.packagename();
			
			//	Get the referrer string.
			String referrerString = CatalogIntegrator.getStringReferrer(m_context);

			final String marketLink = Catalog.MARKET_LINK + Catalog.BASE_CLASS_NAME + pkgName + referrerString;
			Uri marketUri = Uri.parse(marketLink);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			m_context.startActivity(marketIntent);
			if(BuildConfig.i_log) 
				Log.d(TAG, "Purchase button pressed:" + marketLink);
			parent.reloadOnNextResume();
			stopPlaying();
			
		}
	};
	
	/**
	 * Starts the activity SvoxPreview inside the voice's own package by explicit package and class
	 * name; startActivity throws ActivityNotFoundException if that package or activity is absent.
	 */
	private OnClickListener startInstallerClickListener = new OnClickListener() {
		public void onClick(View v) {
			
			ViewHolder holder =(ViewHolder)v.getTag(); 
			String pkgName=holder.voice.packagename();
			Intent intent=new Intent();
			intent.setClassName(Catalog.BASE_CLASS_NAME+pkgName, Catalog.BASE_CLASS_NAME+pkgName+".SvoxPreview");
			m_context.startActivity(intent);
			
			if(BuildConfig.i_log) 
				Log.d(TAG, "Open installer");
			parent.reloadOnNextResume();
			stopPlaying();
			
		}
	};
	
	private OnClickListener listenButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			ViewHolder holder =(ViewHolder)v.getTag();
			// Tapping the holder that is already playing only stops it; tapping any other holder
			// stops the current preview and starts a new one.
			boolean justStop = false;
			// Holder identity is that of a recycled view slot, so it stands for whatever voice
			// that slot currently shows.
			if(holder==m_playingHolder){
				justStop = true;
			}
			stopPlaying();
			if(!justStop){
				m_playingHolder = holder;
				Voice voice = holder.voice;
				updateImagesDownloading(holder);
				// Cancels and drops any previous thread so at most one preview thread is tracked.
				if(m_thread!=null){
					m_thread.cancel();
					m_thread = null;
				}
				// Created inside onClick on the UI thread, so it binds to the main looper and
				// handleMessage may touch views.
				Handler threadHandler = new Handler(){
			        public void handleMessage(Message msg) {
			        	// Messages that arrive after the parent is gone or while it is
			        	// transitioning are dropped.
			        	if(parent == null || parent.isTransitioning()){
			        		return;
			        	}
			        	switch(msg.what){
			        	case MESSAGE_STARTING_TO_PLAY:{
			        		updateImagesPlayingStarted(holder);
			        		break;
			        	}
			        	case MESSAGE_DONE_PLAYING:{
			        		// A newer tap may have replaced m_playingHolder; it is cleared only if
			        		// this message belongs to the current holder.
			        		if(holder==m_playingHolder){
			        			m_playingHolder = null;
			        		}
			        		updateImagesPlayingStopped(holder);
			        		break;
			        	}
			        	default:{
			        		break;
			        	}
			        	};
			        }
				};
			    m_thread = new VoiceThread(m_context, threadHandler, voice,MESSAGE_STARTING_TO_PLAY,MESSAGE_DONE_PLAYING);
			    m_thread.start();
			}
		}
	};
	
	/**
	 * Preview thread currently tracked; stopPlaying cancels it but keeps the reference until the
	 * next listen tap replaces it.
	 */
	private VoiceThread m_thread;
	private static final int MESSAGE_STARTING_TO_PLAY = 100;
	private static final int MESSAGE_DONE_PLAYING = 101;
	/**
	 * Holder whose preview is loading or playing, or null; compared by identity in the listen
	 * listener.
	 */
	private ViewHolder m_playingHolder;
	
	private OnClickListener imageClickListener = new OnClickListener(){
		public void onClick(View v) {

			ViewHolder holder =(ViewHolder)v.getTag();
			// Forwards to the listen listener with the listen view, whose tag holds the same
			// holder set in configItem.
			listenButtonClickListener.onClick(holder.listen);
		}
	};
	
	private void updateImagesPlayingStopped(ViewHolder holder){
		if(holder!=null){

			try {
				// The cast fails if the image is not an AnimationDrawable; that exception is
				// swallowed and the idle image is still set below.
				AnimationDrawable anim = (AnimationDrawable)holder.image.getDrawable();
				anim.stop();
			} catch (Exception e) {
				//Don't do anything.
			}
			holder.image.setImageResource(holder.isFemale ? R.drawable.speecher_female_idle : R.drawable.speecher_male_idle);
		}
	}
	
	private void updateImagesDownloading(ViewHolder holder){
		if(holder!=null){

			// updateImagesPlayingStarted later tries to start this drawable as an animation once
			// playback begins.
			holder.image.setImageResource(holder.isFemale ? R.drawable.speecher_female_blah : R.drawable.speecher_male_blah);
		}
	}
	
	private void updateImagesPlayingStarted(ViewHolder holder){
		if(holder!=null){

			try {
				AnimationDrawable anim = (AnimationDrawable)holder.image.getDrawable();
				if(!anim.isRunning()){
					anim.start();
				}
			} catch (Exception e) {
				//Don't do anything.
			}
		}
	}

	/**
	 * Called by every button listener and by setLanguagePos so a preview does not keep running
	 * once the user moves on.
	 */
	public void stopPlaying() {
		if(m_thread!=null){
			m_thread.cancel();
		}
		m_playingHolder = null;
	}


	/***
	 * shows a toast telling the internet is not connected and it cannot show a voice
	 */
	public void showToastForError() {
		// show a toast and telling them that the connection is not avialable
		Toast.makeText(m_context.getApplicationContext(), CatalogIntegrator.getStringNoNetworkConnection(m_context), Toast.LENGTH_LONG).show();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		// Three voices per row, rounded up: 7 voices give ceil(7/3.0) = 3 rows, the last holding
		// one voice; no voices give 0 rows. Dividing by 3. forces floating-point division.
		return (int)Math.ceil(currentVoices.size()/3.);
	}

	/**
	 * Items are rows, identified only by their position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	
	// method to initialize all the holders
    private void initHolder(ViewHolder holder, View convertView){
    	holder.text = (TextView) convertView.findViewById(R.id.TextView01);
		holder.image = (ImageView) convertView.findViewById(R.id.ImageView01);
		holder.listen = (ImageView)convertView.findViewById(R.id.play);
		holder.text.setTypeface(null,Typeface.BOLD);
		holder.buyB=(Button) convertView.findViewById(R.id.Button02);
		holder.buyB.setOnClickListener(buyButtonClickListener);
		holder.buyB.setTextSize(12);
		holder.listen.setOnClickListener(listenButtonClickListener);
		holder.image.setOnClickListener(imageClickListener);
		// The item root is kept so configItem can hide it when a row has fewer than three voices.
		holder.thisView = convertView;
		params.weight = 1f;
		holder.thisView.setLayoutParams(params);
    }
    
    /**
     * Binds one voice into a holder, or hides the slot with GONE when voice is null, so the last
     * row can show one or two items.
     */
    private void configItem(ViewHolder holder, Voice voice){
    	if(voice!=null){
    		//	Set the voice into the holder.
			holder.voice = voice;
			
			//	Configure the buy button.
			//	---------------------------------
			if(voice.isInstalled()){
				
				// For an installed voice the label, background and listener follow
				// getButtonConfig; each state sets the listener again because holders are reused
				// across voices.
				int buttonConfig=getButtonConfig(voice);
				if(buttonConfig==BUY){
			    	holder.buyB.setText(CatalogIntegrator.getStringBuy(m_context));
			    	holder.buyB.setBackgroundResource(R.drawable.purchase_me_button);
			    	holder.buyB.setEnabled(true);
					holder.buyB.setOnClickListener(buyButtonClickListener);
				}
				if(buttonConfig==TO_INSTALL){
			    	holder.buyB.setText("Activate");
			    	holder.buyB.setBackgroundResource(R.drawable.purchase_me_button);
			    	holder.buyB.setEnabled(true);
					holder.buyB.setOnClickListener(startInstallerClickListener);
				}

				if(buttonConfig==INSTALLED){
			    	holder.buyB.setText(CatalogIntegrator.getStringInstalled(m_context));
			    	holder.buyB.setBackgroundResource(R.drawable.purchase_me_later_button);
			    	holder.buyB.setEnabled(true);
					holder.buyB.setOnClickListener(startInstallerClickListener);
				}
				
				if(buttonConfig==PURCHASE){
			    	holder.buyB.setText("Update");
			    	holder.buyB.setBackgroundResource(R.drawable.purchase_me_button);
			    	holder.buyB.setEnabled(true);
					holder.buyB.setOnClickListener(illegalBuyButtonClickListener);
				}
				
				if(buttonConfig==UPDATE){
			    	holder.buyB.setText("Update");
			    	holder.buyB.setBackgroundResource(R.drawable.purchase_me_button);
			    	holder.buyB.setEnabled(true);
					holder.buyB.setOnClickListener(buyButtonClickListener);
				}				
			}else{
		    	holder.buyB.setBackgroundResource(R.drawable.purchase_me_button);
				holder.buyB.setText(CatalogIntegrator.getStringBuy(m_context));
				holder.buyB.setEnabled(true);
				holder.buyB.setOnClickListener(buyButtonClickListener);
			}
			
			// Tags are set again on every bind so each listener's getTag finds the holder, and
			// through it the voice now shown.
			holder.buyB.setTag(holder);
	    	holder.listen.setTag(holder);
			holder.image.setTag(holder);
			
			holder.text.setText(voice.publicname());

			int resID = R.drawable.speecher_male_idle;
			
			String g = voice.gender();
			// Only the exact string female picks the female images; null or any other gender falls
			// back to male.
			if(g!= null && g.equals("female")){
				resID = R.drawable.speecher_female_idle;
				holder.isFemale = true;
			}else{
				holder.isFemale = false;
			}
			
			holder.image.setImageResource(resID);
			holder.thisView.setVisibility(View.VISIBLE);
    	}else{
    		holder.thisView.setVisibility(View.GONE);
    	}

		
    }
	
    private class ViewHolder{
    	ImageView image;
    	ImageView listen;
    	TextView text;
    	Button buyB;
		boolean isFemale;
		View thisView;
		Voice voice;
    }

    // method to create (and initialise all the listeners)
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row p maps to voice indices 3p, 3p+1 and 3p+2; for row 2 of 7 voices only index 6
		// exists, so v2 and v3 stay null and their slots are hidden.
		Voice v1 = currentVoices.get(position*3);
		Voice v2 = null;
		Voice v3 = null;
		
		if(currentVoices.size()>(position*3)+1){
			v2 = currentVoices.get((position*3)+1);
		}		
		if(currentVoices.size()>(position*3)+2){
			v3 = currentVoices.get((position*3)+2);
		}

		ViewHolder holder1;
		ViewHolder holder2;
		ViewHolder holder3;

		// A new row is a horizontal LinearLayout holding three inflated items, with their holders
		// stored under three tag keys for reuse when the row is recycled.
		if (convertView == null) {
			LinearLayout row = new LinearLayout(m_context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			// Creates the three item views and a ViewHolder for each of them,
			// storing references to the children views we want to bind data to.
			convertView = row;
			
			View view1 = mInflater.inflate(R.layout.svox_catalog_item, null);
	        row.addView(view1);
			View view2 = mInflater.inflate(R.layout.svox_catalog_item, null);
	        row.addView(view2);
			View view3 = mInflater.inflate(R.layout.svox_catalog_item, null);
			row.addView(view3);

			holder1 = new ViewHolder();
			holder2 = new ViewHolder();
			holder3 = new ViewHolder();

			
			initHolder(holder1,view1);
			initHolder(holder2,view2);
			initHolder(holder3,view3);
			
			
			convertView.setTag(R.id.id1, holder1);
			convertView.setTag(R.id.id2, holder2);
			convertView.setTag(R.id.id3, holder3);

		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView.
			holder1 = (ViewHolder) convertView.getTag(R.id.id1);
			holder2 = (ViewHolder) convertView.getTag(R.id.id2);
			holder3 = (ViewHolder) convertView.getTag(R.id.id3);
		}
		
		configItem(holder1,v1);
		configItem(holder2,v2);
		configItem(holder3,v3);

		return convertView;
	}


	/***
	 * method that specifies the configuration of the buy button.
	 * @param v Voice object
	 * @return INSTALLED if the language package is installed, BUY otherwise
	 */
	private int getButtonConfig(Voice v){
		if (v.isInstalled()) return INSTALLED;
		return BUY;
	}
	
	
}
