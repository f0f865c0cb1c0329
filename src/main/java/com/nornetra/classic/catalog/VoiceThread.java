/*
 * Plays one voice preview on a background thread and prefers the bundled raw clip over the URL.
 * After starting playback it reports the start message through the base class, then blocks on its
 * own monitor until an interrupt, which the completion listener sends, ends the wait. It then
 * releases the player, and if the run was canceled it sends the base class's default message.
 */
package com.nornetra.classic.catalog;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterThread;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class VoiceThread extends BetterThread {
	private static String TAG = "VoiceThread";
	private Voice m_voice;
	private Context m_context;
	private MediaPlayer m_player;
	private int m_startingToPlayMessageToReturn = 0;
	
	public VoiceThread(Context context,Handler messageHandler,Voice voice,int startingToPlayMessageToReturn,int playingCompleteMessageToReturn){
		// The completion message id goes to the base class together with the handler; only the
		// start id is kept here.
		super(messageHandler,playingCompleteMessageToReturn);
		m_startingToPlayMessageToReturn = startingToPlayMessageToReturn;
		m_context = context.getApplicationContext();
		m_voice = voice;
	}
	
	@Override
	protected void runInternal()throws Exception {
		try{
			try{
				Uri path = null;
				int resID = m_voice.getIntroResourceId();
				// A positive id means Voice found the raw resource; 0 falls through to the URL.
				if(resID > 0){
					System.out.println(5);
					m_player = MediaPlayer.create(m_context, resID);
					m_player.setOnCompletionListener(m_playFinishedListener);
					m_player.start();
					notifyMessage(m_startingToPlayMessageToReturn);
					// wait requires this monitor to be held; the interrupt that ends it is caught
					// as InterruptedException below.
					synchronized (this) {
						wait();
					}
				}else if(m_voice.getIntroResourceUrl()!=null){
					System.out.println(6);
					path = Uri.parse(m_voice.getIntroResourceUrl());
					m_player = MediaPlayer.create(m_context, path);
					// MediaPlayer.create returns null when the stream cannot be prepared; then
					// nothing plays and the thread goes straight to cleanup.
					if(m_player!=null){
						m_player.setOnCompletionListener(m_playFinishedListener);
						m_player.start();
						// The start message is skipped if a cancel came in while the player was
						// being created.
						if(!wasCanceled()){
							notifyMessage(m_startingToPlayMessageToReturn);
						}
						synchronized (this) {
							wait();
						}
					}
				}
			}catch(InterruptedException e){
				//Just a normal part of the process.
			}
		}catch(Exception e){
			// Other failures are logged when logging is on and rethrown, which skips the release
			// below.
			if(BuildConfig.i_log){Log.e(TAG, e.getMessage());}
			throw e;
		}
		// Runs after a normal end and after an interrupt, so the native player is freed in both
		// cases.
		if(m_player!=null){
			m_player.release();
			m_player = null;
		}
		if(wasCanceled()){
			notifyDefaultMessage();
		}
	}
	
	// Playback end interrupts the waiting thread.
	private MediaPlayer.OnCompletionListener m_playFinishedListener  = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			interrupt();
		}
	};
}
