/*
 * Supplies one image per language to a Gallery and repeats the languages endlessly. getView wraps
 * the position into the Languages range, looks up a drawable named after the lowercased language
 * name, and sizes the view by screen orientation.
 */
package com.nornetra.classic.catalog;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.Locale;

public class GalleryAdapter extends BaseAdapter {
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private static final UnusedFull m_unusedFull = null;
	
	int GalItemBg;
	Context m_context;
	Languages languages;

	public GalleryAdapter(Context context,Languages langs) {
		m_context=context;
		languages=langs;
	}

	public int getCount() {
		// A near-unbounded count lets the gallery scroll as if endless; getView wraps positions
		// back into the language range.
		return Integer.MAX_VALUE;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View view, ViewGroup group) {

	    // Wraps the position: with 4 languages, position 9 becomes 1. With no languages the modulo
	    // divides by zero.
	    if (position>=languages.getCount())position=position%languages.getCount();
	    
	    ImageView i = (ImageView)view;
		if (i == null) {
            i = new ImageView(m_context);
        }

		String name=languages.getLangName(position);
		// Lowercased with the English locale and spaces replaced, so a name such as Brazilian
		// Portuguese looks up the prefix plus brazilian_portuguese in this app's drawables;
		// getIdentifier returns 0 when none exists.
		name=name.toLowerCase(Locale.ENGLISH).replace(' ', '_');
		String resName=m_context.getPackageName()+":drawable/"+Catalog.RESOURCE_PREFIX+name;
		int imageResource = i.getResources().getIdentifier(resName, null, null);
		i.setImageResource(imageResource);
		boolean isPortrait=false;
		// If reading the orientation fails, the landscape size is used.
		try {
			isPortrait=(m_context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}
		// Portrait items are 80 by 100 dp and others 50 by 34 dp, converted with the display
		// density and truncated; at density 2.0 portrait gives 160 by 200 pixels.
		int widthPixels=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isPortrait?80:50, m_context.getResources().getDisplayMetrics());
		int heightPixels=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isPortrait?100:34, m_context.getResources().getDisplayMetrics());

		
		i.setLayoutParams(new Gallery.LayoutParams(widthPixels, heightPixels));
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setBackgroundResource(R.drawable.zebra_list_item_1);
		return i;
	}

}
