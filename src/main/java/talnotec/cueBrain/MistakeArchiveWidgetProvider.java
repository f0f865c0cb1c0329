/*
 * Fills each placed mistake-archive home-screen widget with one cue and answer from the saved
 * mistake archive, and a tap on either opens QuizActivity. On each update the archive is restored;
 * only when that succeeds is a rotating index read from the default shared preferences and stored
 * again plus one, so later updates step on through the mistakes. Widget i shows the mistake at
 * index plus i, so several widgets show different entries.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Teacher.CueLine;
import talnotec.cueBrain.Teacher.MistakeArchive;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

public class MistakeArchiveWidgetProvider extends AppWidgetProvider {
	private static final UnusedDebug m_unusedDebug = null;
	private static final Unused m_unused = null;
	@Override
	public void onUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Stays 0 when the archive cannot be restored, and then the stored counter is not
		// advanced.
		int activeMistakeArchiveHashIndex = 0;
		MistakeArchive archive = new MistakeArchive();
		if (archive.restoreState(context)) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			activeMistakeArchiveHashIndex = prefs.getInt(
					"active_mistake_archive_hash_index", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor
					.putInt("active_mistake_archive_hash_index",
							activeMistakeArchiveHashIndex + 1);
			editor.commit();			
		}
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Get the layout for the App Widget and attach on-click listeners
			// to the cue and answer
			int appWidgetId = appWidgetIds[i];
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.mistake_archive_widget);
			Intent intent = new Intent(context, QuizActivity.class);
			// Request code 0 and no flags, so every widget uses the same PendingIntent to
			// QuizActivity.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			views.setOnClickPendingIntent(R.id.STATIC_CUE, pendingIntent);
			views.setOnClickPendingIntent(R.id.STATIC_ANSWER, pendingIntent);
			// Example: a stored index of 7 gives widget 0 mistake 7 and widget 1 mistake 8, and
			// the next update starts from 8.
			CueLine cueLine = archive.getMistake(activeMistakeArchiveHashIndex+i);
			// An empty archive gives an empty line, and the layout keeps its default text.
			if (!cueLine.IsEmpty())
			{
				String cue = cueLine.GetCue();
				String answer = cueLine.GetAnswer();
				views.setTextViewText(R.id.STATIC_CUE, cue);
				views.setViewVisibility(R.id.STATIC_CUE, View.VISIBLE);
				views.setTextViewText(R.id.STATIC_ANSWER, answer);
			}
			// Tell the AppWidgetManager to perform an update on the current
			// app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
