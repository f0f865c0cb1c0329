/*
 * Supplies the texts used by the voice catalog screens: a referrer query suffix and the buy,
 * installed, no-connection and info strings. Each method is static and looks its text up afresh
 * from the given Context's resources or from CueBrain, so a locale change shows on the next call.
 * Catalog reads getStringInfo for its info area.
 */
package com.nornetra.classic.catalog;

import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

/**
* String utility class for SVOX voice catalog
* <p>
* This class is meant to be a one-stop-param point
* for customizing the default voice catalog out of the box.
* </p>
*
*/

public class CatalogIntegrator {

    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;
	
	public static String getStringReferrer(Context context) {
		String refId = "CueBrain";
		// The result starts with '&', so it goes after an existing query parameter; %3D and %26
		// are encoded '=' and '&', so all utm fields form one referrer value:
		// &referrer=utm_source%3DCueBrain%26utm_medium%3Dandroid%26utm_campaign%3DCueBrain.
		return "&referrer=utm_source%3D" + refId + "%26utm_medium%3Dandroid%26utm_campaign%3D" + refId;
	}
	
	/**
	 * Change "Buy pack" string
	 * <p>
	 * Info about specific language pack can be 
	 * placed in the string parameter returned
	 * by this class. You can format the returned
	 * string as you wish, you can add special
	 * characters like \n or \t. You can use any
	 * format that can be placed inside a HTML 
	 * widget.
	 * </p>
	 * <p>
	 * This string is displayed in the outgoing 
	 * group. 
	 * </p>
	 * 
	 * @param context
	 * 
	 * @return char sequence
	 */
	public static CharSequence getStringBuy(Context context) {
		// Reads the purchase string resource each time, so it follows the current locale.
		return context.getString(R.string.IDST_MENUITEM_PURCHASE);
	}
    
	/**
	 * Change "Installed" string
	 * 
	 * <p>
	 * Info about specific language pack can be 
	 * placed in the string parameter returned
	 * by this class. You can format the returned
	 * string as you wish, you can add special
	 * characters like \n or \t. You can use any
	 * format that can be placed inside a HTML 
	 * widget.
	 * </p>
	 * <p>
	 * This string is displayed in the installed 
	 * group. 
	 * </p>
	 * 
	 * @param context
	 * 
	 * @return char sequence
	 */
	public static CharSequence getStringInstalled(Context context) {
		// Reads the ready-prompt string resource.
		return context.getString(R.string.IDST_READY_PROMPT);
	}
    
	/**
	 * Change "Non network connection" warning string
	 * 
	 * <p>
	 * Info about specific language pack can be 
	 * placed in the string parameter returned
	 * by this class. You can format the returned
	 * string as you wish, you can add special
	 * characters like \n or \t. You can use any
	 * format that can be placed inside a HTML 
	 * widget.
	 * </p>
	 * 
	 * @param context
	 * 
	 * @return char sequence
	 */
	public static CharSequence getStringNoNetworkConnection(Context context) {
		// Delegates to CueBrain's shared connection message instead of a resource of its own.
		return  CueBrain.getCantConnectPleaseCheckInternetConnectionMessage(context);
	}
	
	/**
	 * Change "info" string
	 * 
	 * <p>
	 * Info about specific language pack can be 
	 * placed in the string parameter returned
	 * by this class. You can format the returned
	 * string as you wish, you can add special
	 * characters like \n or \t. You can use any
	 * format that can be placed inside a HTML 
	 * widget.
	 * </p>
	 * <p>
	 * This string is displayed in the master
	 * text area of the gallery.
	 * </p>
	 * 
	 * @param context
	 * 
	 * @return char sequence
	 */
	public static String getStringInfo(Context context) {
		// Returns String rather than CharSequence because Catalog.setupInfoText stores it in a
		// String before setting the TextView.
		return context.getString(R.string.IDST_TAP_A_SMILEY_FACE_CHARACTER_TO_LISTEN);
	}

}
