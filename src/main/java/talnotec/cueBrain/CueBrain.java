/*
 * Gathers stateless static helpers the activities call directly: version and locale readers,
 * window-title building, and launchers for intents that leave the app. The URL launchers all go
 * through gotoUrl, while the feedback mail builds its own chooser, and both add
 * FLAG_ACTIVITY_NEW_TASK when handed a context that is not an activity. Settings are read from the
 * SharedPreferences the caller passes, and build-dependent choices come from BuildConfig flags.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrainLite.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Locale;

/**
 * Static helpers shared by the activities: versions, locale, window titles, and the intents that
 * leave the app (web pages, market pages, feedback mail).
 */
public class CueBrain {

	/**
	 * Preference written by the settings screen: "0" multiple choice, "1" type the answer.
	 */
	private static final String PREF_QUIZ_TYPE = "quiz_type";

	/**
	 * Shows an indeterminate spinner in a working dialog, under its message.
	 */
	public static void addSpinner(AlertDialog.Builder builder, Context context) {
		// The builder takes the spinner as its whole custom view, so it replaces any view set
		// earlier on that builder.
		ProgressBar spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		builder.setView(spinner);
	}

	/**
	 * Null never matches.
	 */
	public static boolean isLanguageCurrent(String languageCode) {
		boolean current = false;
		// Locale.getDefault() is read on every call, so a locale change while the app runs is seen
		// at once.
		if ((languageCode != null) && languageCode.equals(getCurrentLanguageCode())) {
			current = true;
		}
		return current;
	}

	/**
	 * The versionName with the dots after the first one dropped, so "6.04.001" gives 6.04001 and
	 * versions compare as numbers. 0 if it cannot be read.
	 */
	public static float getCurrentVersion(Context context) {
		float version = 0;
		try {
			// Any exception below, such as a name that is not a number, leaves version at 0. A
			// name with no dot, such as "6", parses as 6.0.
			String name = getCurrentHumanReadableVersion(context);
			int firstDot = name.indexOf('.');
			if (firstDot >= 0) {
				name = name.substring(0, firstDot + 1) + name.substring(firstDot + 1).replace(".", "");
			}
			version = Float.parseFloat(name);
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * The versionName as it is, for example "6.04.001". Empty if it cannot be read.
	 */
	public static String getCurrentHumanReadableVersion(Context context) {
		String version = "";
		try {
			// getPackageInfo throws if the package is not found, and versionName itself may be
			// null, hence the check after the try.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		if (version == null) {
			version = "";
		}
		return version;
	}

	/**
	 * For example "en" or "en_US".
	 */
	public static String getCurrentLocaleString() {
		return Locale.getDefault().toString();
	}

	/**
	 * For example "en". Never null.
	 */
	public static String getCurrentLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * For example "US". Never null.
	 */
	public static String getCurrentLanguageCountryCode() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * False if no installed activity can show the URL.
	 */
	public static boolean gotoUrl(Context context, String url) {
		boolean ok = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Starting an activity from a context that is not an activity, without
			// FLAG_ACTIVITY_NEW_TASK, throws on Android; the catch would turn that into false.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// ActivityNotFoundException, thrown when nothing handles the URI, lands in the catch
			// and gives false.
			context.startActivity(intent);
			ok = true;
		} catch (Exception e) {
		}
		return ok;
	}

	public static String getCantConnectPleaseCheckInternetConnectionMessage(Context context) {
		return context.getString(R.string.IDST_COULD_NOT_CONNECT_TO_WEBSITE) + "\n"
				+ context.getString(R.string.IDST_PLEASE_CHECK_INTERNET_CONNECTION);
	}

	/**
	 * No debug user is known to this build, so the debug and log flags stay as BuildConfig set
	 * them, whichever identity is active.
	 */
	public static void enterDebugModeIfDebugUserActive(SharedPreferences prefs) {
	}

	/**
	 * Shows the ad view only while ads are enabled (Lite builds outside the Orange market). Does
	 * nothing in activities without one.
	 */
	public static void updateAdViewVisibility(Activity activity) {
		View adView = activity.findViewById(R.id.VIEW_ADMOB);
		if (adView != null) {
			// GONE rather than INVISIBLE also frees the ad's space in the layout.
			adView.setVisibility(BuildConfig.shouldEnableAds() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 0 multiple choice, 1 type the answer. An unreadable value gives 0.
	 */
	public static int getCurrentQuizMode(SharedPreferences prefs) {
		int mode = 0;
		try {
			// List preferences store strings, so the value is parsed. A missing key defaults to
			// "0", and a value that is not a number throws into the catch, leaving 0.
			mode = Integer.parseInt(prefs.getString(PREF_QUIZ_TYPE, "0"));
		} catch (Exception e) {
		}
		return mode;
	}

	public static void startEmailFeedbackActivity(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.IDST_FLAG_SUPPORT_EMAIL_ADDRESS) });
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.IDST_EMAIL_FEEDBACK_TITLE) + " " + getCurrentHumanReadableVersion(context));
		// The message/rfc822 type makes the chooser offer apps that send mail.
		intent.setType("message/rfc822");
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.IDST_EMAIL_FEEDBACK_TITLE));
		// The flag goes on the chooser, because the chooser is what gets started.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/**
	 * Opens the full version's page in the market this build is for; without a market, the home
	 * page. Only the page is opened: whether the app is paid is decided by the licence check.
	 */
	public static void gotoPurchaseMe(Context context) {
		int uriId;
		// Each market type the build knows maps to its own purchase URI string. Any other value,
		// including a build with no market, falls to the no-market string.
		switch (BuildConfig.m_marketType) {
		case Google:
			uriId = R.string.IDST_PURCHASE_GOOGLE_MARKET_URI;
			break;
		case Amazon:
			uriId = R.string.IDST_PURCHASE_AMAZON_MARKET_URI;
			break;
		case Ubinuri:
			uriId = R.string.IDST_PURCHASE_UBINURI_MARKET_URI;
			break;
		default:
			uriId = R.string.IDST_PURCHASE_NO_MARKET_URI;
			break;
		}
		gotoUrl(context, context.getString(uriId));
	}

	/**
	 * Opens the market page of the Lite or the full version, whichever is running.
	 */
	public static void gotoReviewMe(Context context) {
		// BuildConfig.i_lite chooses the URI string, in the same way getAppName chooses the name.
		gotoUrl(context, context.getString(BuildConfig.i_lite ? R.string.IDST_REVIEW_ME_GOOGLE_MARKET_LITE_URI : R.string.IDST_REVIEW_ME_GOOGLE_MARKET_FULL_URI));
	}

	public static String constructWindowTitleWithIdentity(Context context, ITeacher teacher, String identityName) {
		// A null prefix is passed on unchanged to the teacher's getWindowTitleString.
		return constructWindowTitleWithPrefix(context, teacher, null, identityName);
	}

	/**
	 * The teacher's title (the app name while nothing is loaded), after the identity name if there
	 * is one: "Name - a, b".
	 */
	public static String constructWindowTitleWithPrefix(Context context, ITeacher teacher, String prefixString, String identityName) {
		String title = "";
		if (teacher != null) {
			title = teacher.getWindowTitleString(prefixString);
		}
		// Falls back to the app name when the teacher is null, or returns null or an empty title.
		if ((title == null) || (title.length() == 0)) {
			title = getAppName(context);
		}
		if ((identityName != null) && (identityName.length() > 0)) {
			title = identityName + " - " + title;
		}
		return title;
	}

	private static String getAppName(Context context) {
		// Lite builds show the Lite name, so titles and their fallbacks follow the build.
		return context.getString(BuildConfig.i_lite ? R.string.IDST_APP_NAME_LITE : R.string.IDST_APP_NAME);
	}
}
