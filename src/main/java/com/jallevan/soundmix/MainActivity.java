/*
 * Records a few seconds from the microphone, splices pieces of that recording into a chosen
 * backing track at preset positions, and lets the user play, save, share or set the mix as a
 * ringtone, alongside ads and analytics. Clicking a catalog row runs openMusic, which loads the
 * track into music1 and sizes music2 and output to match. Start runs mixSound, whose recording
 * thread fills music2. After recLength, recordRun stops recording and builds output on a worker
 * thread, using the current track's Interval list. setRecordState moves through the RecordState
 * values and enables the buttons to match; the play button streams output through an AudioTrack.
 */
package com.jallevan.soundmix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Its fields are shared across threads: the UI thread, the recording thread that fills music2, the
 * mixing thread that writes output, and the player thread that feeds audioTrack.
 */
public class MainActivity extends Activity 
{
	private static final String TAG = "SndMix";
	/**
	 * recLength is the recording window in milliseconds; rnbVis's 80 ticks of 50 ms add up to the
	 * same 4000. LENSEC is the divisor s2b uses to turn milliseconds into byte offsets.
	 */
	private static final int recLength = 4000, LENSEC = 13053;
	
	/**
	 * The usual flow is INIT, RECORDING, PROCESSING, READY, then PLAYING and back to READY.
	 * Cancelling or pausing during RECORDING or PROCESSING goes back to INIT.
	 */
	private class RecordState
	{
		public static final int INIT = 0;
		public static final int RECORDING = 1;
		public static final int PROCESSING = 2;
		public static final int READY = 3;
		public static final int PLAYING = 4;
	}
	
	/**
	 * These three are only defaults; startRecording overwrites them with the first configuration
	 * for which AudioRecord reports a usable buffer size.
	 */
	private int RECORDER_SAMPLERATE = 44100;
	private int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
	private int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	
	public Tracker t;
	public InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// The cast only works when the application object is a GoogleAnalyticsApp.
		t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName("MainActivity");
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.banner_inter));
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		String[] testers = getResources().getStringArray(R.array.testersId);
		// Every id in the testersId array is registered as a test device, on this request and
		// again on the banner request below.
		for (int i=0; i<testers.length; i++) adRequestBuilder.addTestDevice(testers[i]);
		final AdRequest adRequest = adRequestBuilder.build();
		// Reloading in onAdClosed means an interstitial is requested again after each one is
		// dismissed, so adRun can find a loaded ad next time.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {}
			public void onAdClosed() 
			{
				interstitial.loadAd(adRequest);
			}
		});
		interstitial.loadAd(adRequest);
		
		AdView adView = (AdView) findViewById(R.id.adVi);
		AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
		for (int i=0; i<testers.length; i++) adRequestBannerBuilder.addTestDevice(testers[i]);
		AdRequest adRequestBanner = adRequestBannerBuilder.build();
		adView.loadAd(adRequestBanner);
		
		// The main menu flies out and is set invisible only once the animation ends. flgShow is
		// static and shared with the list button and with playback completion. Each press shows
		// the interstitial when flgShow is true and then flips the flag, so consecutive presses
		// alternate.
		findViewById(R.id.btn_play).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				YoYo.with(Techniques.TakingOff).duration(500).withListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {}
					@Override
					public void onAnimationRepeat(Animator animation) {}
					@Override
					public void onAnimationEnd(Animator animation) {findViewById(R.id.mainMenu).setVisibility(View.INVISIBLE);}
					@Override
					public void onAnimationCancel(Animator animation) {}
				}).playOn(findViewById(R.id.mainMenu));
				if (flgShow)
				{
					Handler adHd = new Handler();
					// The ad is shown after 500 ms, which matches the menu animation's duration.
					adHd.postDelayed(adRun, 500);
				}
				flgShow = !flgShow;
			}
		});
		// Makes the main menu visible before the Landing animation plays on it.
		findViewById(R.id.btn_tomenu).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
			findViewById(R.id.mainMenu).setVisibility(View.VISIBLE);
			YoYo.with(Techniques.Landing).duration(500).playOn(findViewById(R.id.mainMenu));
		}});
		// Opening the list cancels a recording or mix still in progress, so no worker keeps
		// writing into buffers that a new track selection will replace.
		findViewById(R.id.btn_tolist).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
			findViewById(R.id.listMenu).setVisibility(View.VISIBLE);
			YoYo.with(Techniques.FadeInLeft).duration(500).playOn(findViewById(R.id.listMenu));
			if (recordState == RecordState.RECORDING || recordState == RecordState.PROCESSING) 
			{
				cancelRecording();
				setRecordState(RecordState.INIT);
			}
			if (flgShow)
			{
				Handler adHd = new Handler();
				adHd.postDelayed(adRun, 500);
			}
			flgShow = !flgShow;
		}});
		// Going back to the record screen clears the waveform and stops any playback. The state
		// returns to READY, so the existing mix can still be played.
		findViewById(R.id.btn_torec).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
			vs.clear();
			findViewById(R.id.hint).setVisibility(View.VISIBLE);
			findViewById(R.id.recMenu).setVisibility(View.VISIBLE);
			YoYo.with(Techniques.FadeInLeft).duration(500).playOn(findViewById(R.id.recMenu));
			if (playerThread != null) playerThread.interrupt();
			if (recordState == RecordState.PLAYING)
			{
				audioTrack.pause();
				setRecordState(RecordState.READY);
			}
		}});
		
		
		// The hint is hidden and the button disabled only when mixSound reports that recording
		// started, or was already running.
		findViewById(R.id.start).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
			if (mixSound()) 
			{
				findViewById(R.id.hint).setVisibility(View.INVISIBLE);
				v.setEnabled(false);
			}
		}});
	
		// Save is disabled at once so it cannot be pressed again; showError displays both the
		// failure and the success message.
		findViewById(R.id.save).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
			v.setEnabled(false);
			if (!WavSaver.saveWav(output, MainActivity.this)) showError(getString(R.string.error_save));
			else showError(getString(R.string.saved));
		}});
		
		findViewById(R.id.setRingtone).setOnClickListener(new OnClickListener() 
		{
			@Override 
			public void onClick(View v) 
			{
				// The file is written only when none exists yet, so a file saved earlier from this
				// mix is reused.
				if (WavSaver.outputSource == null)
					if (!WavSaver.saveWav(output, MainActivity.this)) 
					{
						showError(getString(R.string.error_save));
						return;
					}
				if (!WavSaver.setRingtone(MainActivity.this)) showError(getString(R.string.error_set));
				else showError(getString(R.string.setted));
			}
		});
	
		// The shared file is whatever WavSaver.outputSource points to. If it is null, the current
		// mix is written first, and a failed write ends the handler before any intent is sent.
		findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("audio/*");
			share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_title));
			if (WavSaver.outputSource == null)
			{
				if (!WavSaver.saveWav(output, MainActivity.this)) 
				{
					showError(getString(R.string.error_save));
					return;
				}
			}
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(WavSaver.outputSource));
			startActivity(Intent.createChooser(share, "Share with..."));
		}});
		
		// Logs a Rate event, then tries the store app's market URI. When no activity can handle
		// that scheme, it falls back to the web address of the same page.
		findViewById(R.id.rate).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
			t.send(new HitBuilders.EventBuilder()
			.setCategory("Progress")
			.setAction("Rate")
			.setLabel("").build());
			String appPackageName = getPackageName(); 
			try {startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));} 
			catch (ActivityNotFoundException anfe) 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		}});
		
		// Same market-then-web fallback as the rate button, opening a publisher search instead of
		// the app page.
		findViewById(R.id.more).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
			t.send(new HitBuilders.EventBuilder()
			.setCategory("Progress")
			.setAction("More")
			.setLabel("").build());
			try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio"))); } 
			catch (android.content.ActivityNotFoundException anfe) 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio")));				
			}
		}});

		// Only READY with an existing audioTrack starts playback; pressing again while PLAYING
		// pauses it. In any other state the press does nothing.
		findViewById(R.id.play).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
			if (recordState == RecordState.READY && audioTrack != null)
			{
				((ImageView) findViewById(R.id.play)).setImageResource(R.drawable.btn_ps);
				playerThread = new Thread(new Runnable() {@Override public void run() {
					// play is called before write, and write runs on this worker thread so the UI
					// thread does not wait while output is streamed out.
					audioTrack.play();
					audioTrack.write(output, 0, output.length);
					// Runs once write has returned. Starting from adCnt 0, the interstitial fires
					// on the 1st, 4th, 7th... return: 0 shows and resets, 1 and 2 only count, 3
					// shows again.
					runOnUiThread(new Runnable() {@Override public void run() {
						setRecordState(RecordState.READY);
						if (adCnt % 3 == 0)
						{
							adCnt = 0;
							Handler adHd = new Handler();
							adHd.postDelayed(adRun, 500);
							flgShow = false;
						}
						else flgShow = true;
						adCnt++;
					}});
				}});
				// PLAYING is set before the thread starts, so playRun is already redrawing the
				// visplay view when audio begins.
				setRecordState(RecordState.PLAYING);
				playerThread.start();
			}
			else if (recordState == RecordState.PLAYING)
			{
				// Pausing plus an interrupt is how playback is stopped here; the state goes back
				// to READY so play can start again.
				if (audioTrack != null) audioTrack.pause();
				playerThread.interrupt();
				setRecordState(RecordState.READY);
			}
		}});
		
		// Returning true consumes every touch on these overlay backgrounds, so taps do not fall
		// through to the views underneath.
		findViewById(R.id.mainMenuBg).setOnTouchListener(new OnTouchListener() {@Override public boolean onTouch(View v, MotionEvent event) {return true;}});
		findViewById(R.id.listMenuBg).setOnTouchListener(new OnTouchListener() {@Override public boolean onTouch(View v, MotionEvent event) {return true;}});
		findViewById(R.id.recMenuBg).setOnTouchListener(new OnTouchListener() {@Override public boolean onTouch(View v, MotionEvent event) {return true;}});
	
		// 0
		sounds.add(R.raw.music);
		// Each track adds one entry to sounds, titles, prevs and intervals, and the same index is
		// used across all four.
		titles.add("Pop");
		prevs.add(MediaPlayer.create(this, R.raw.music));
		intervals.add(new ArrayList <MainActivity.Interval>());
		// Each Interval holds mix start, record start and length, all converted from milliseconds
		// by s2b. Here 2200 ms becomes 388096 and 1000 ms becomes 176406, so recorded bytes from
		// 176406 onward go into the mix from byte 388096.
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2200), s2b((double) 1000), s2b((double)  300)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2550), s2b((double) 500), s2b((double) 500)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2585), s2b((double) 1450), s2b((double) 1093)));
		// The fourth argument sets the interval's volume; 0.5f halves the recorded sample before
		// it is averaged with any other active intervals.
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2815), s2b((double) 1450), s2b((double) 1093), 0.5f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 3100), s2b((double) 1000), s2b((double) 300)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4000), s2b((double) 1000), s2b((double) 300)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4541), s2b((double) 1450), s2b((double) 1093)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4650), s2b((double) 500), s2b((double) 500)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4770), s2b((double) 1450), s2b((double) 1093), 0.5f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4900), s2b((double) 1000), s2b((double) 300)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5800), s2b((double) 1000), s2b((double) 300)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6150), s2b((double) 1150), s2b((double) 150)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6600), s2b((double) 500), s2b((double) 500)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6700), s2b((double) 1000), s2b((double) 300)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7208), s2b((double) 1450), s2b((double) 1093)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7437), s2b((double) 1450), s2b((double) 1093), 0.5f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7600), s2b((double) 1000), s2b((double) 300)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7700), s2b((double) 500), s2b((double) 500)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7900), s2b((double) 1150), s2b((double) 150)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8150), s2b((double) 1150), s2b((double) 150)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8400), s2b((double) 1150), s2b((double) 150)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8600), s2b((double) 1150), s2b((double) 150)));
		// Each entry needs a mix start no smaller than the one before it, because the mixer stops
		// scanning at the first interval that starts after the current byte.
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9050), s2b((double) 100), s2b((double) 4000)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9150), s2b((double) 100), s2b((double) 4000), 0.4f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9250), s2b((double) 100), s2b((double) 4000), 0.2f));
		// 1
		sounds.add(R.raw.m2);
		titles.add("Electro");
		prevs.add(MediaPlayer.create(this, R.raw.m2));
		intervals.add(new ArrayList <MainActivity.Interval>());
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2030), s2b((double) 1580), s2b((double) 388)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2047), s2b((double) 2030), s2b((double) 481)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2508), s2b((double) 2500), s2b((double) 245)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2753), s2b((double) 2500), s2b((double) 245)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2998), s2b((double) 2500), s2b((double) 245)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 3471), s2b((double) 3685), s2b((double) 155)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 3684), s2b((double) 3520), s2b((double) 118)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 3826), s2b((double) 3520), s2b((double) 118))); 
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 3932), s2b((double) 3685), s2b((double) 155)));  
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4404), s2b((double) 3685), s2b((double) 155))); 
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4649), s2b((double) 3520), s2b((double) 118))); 
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4791), s2b((double) 3520), s2b((double) 118)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5362), s2b((double) 1580), s2b((double) 388)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5614), s2b((double) 3520), s2b((double) 118)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5756), s2b((double) 3520), s2b((double) 118)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5810), s2b((double) 2030), s2b((double) 481)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6282), s2b((double) 2500), s2b((double) 245)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6526), s2b((double) 2500), s2b((double) 245)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6771), s2b((double) 2500), s2b((double) 245)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7016), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7085), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7151), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7220), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7287), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7355), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7422), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7491), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7557), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7558), s2b((double) 1975), s2b((double) 91)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7626), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7648), s2b((double) 1975), s2b((double) 91)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7692), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7740), s2b((double) 1975), s2b((double) 91)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7761), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7828), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7831), s2b((double) 1975), s2b((double) 91)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7897), s2b((double) 2480), s2b((double) 135)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7922), s2b((double) 2130), s2b((double) 95)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8017), s2b((double) 2130), s2b((double) 95)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8112), s2b((double) 2130), s2b((double) 95)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8207), s2b((double) 2130), s2b((double) 95)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8302), s2b((double) 2250), s2b((double) 220)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8522), s2b((double) 2250), s2b((double) 220)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8742), s2b((double) 2250), s2b((double) 220)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8886), s2b((double) 3520), s2b((double) 118)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8962), s2b((double) 2250), s2b((double) 220)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9028), s2b((double) 3520), s2b((double) 118)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9182), s2b((double) 3260), s2b((double) 142)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9363), s2b((double) 3260), s2b((double) 142)));
		// A record start of 0 with length 4000 ms places the recording from its very beginning.
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9427), s2b((double) 0), s2b((double) 4000)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9607), s2b((double) 3260), s2b((double) 142)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9677), s2b((double) 3260), s2b((double) 142))); 
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9847), s2b((double) 3260), s2b((double) 142))); 
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9989), s2b((double) 3260), s2b((double) 142))); 
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 10130), s2b((double) 3260), s2b((double) 142))); 
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 10272), s2b((double) 3260), s2b((double) 142))); 
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 10414), s2b((double) 3260), s2b((double) 142))); 
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 10556), s2b((double) 3260), s2b((double) 142))); 
		// 2
		sounds.add(R.raw.m3);
		titles.add("Dubstep");
		prevs.add(MediaPlayer.create(this, R.raw.m3));
		intervals.add(new ArrayList <MainActivity.Interval>());
		// The Dubstep table starts at 117 ms, earlier than the other tracks.
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 117), s2b((double) 1555), s2b((double) 188)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 305), s2b((double) 2000), s2b((double) 305)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 610), s2b((double) 2210), s2b((double) 84)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 694), s2b((double) 2210), s2b((double) 84)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 778), s2b((double) 2210), s2b((double) 84)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 862), s2b((double) 2210), s2b((double) 84)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 946), s2b((double) 3255), s2b((double) 276)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 1222), s2b((double) 3255), s2b((double) 276)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 1498), s2b((double) 3255), s2b((double) 276)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 1774), s2b((double) 1260), s2b((double) 614)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2552), s2b((double) 3165), s2b((double) 908)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2604), s2b((double) 3165), s2b((double) 908)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2983), s2b((double) 1260), s2b((double) 614)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 3292), s2b((double) 1260), s2b((double) 614)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 3538), s2b((double) 1260), s2b((double) 614)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4373), s2b((double) 3165), s2b((double) 908)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4424), s2b((double) 3165), s2b((double) 908)));
		
		// Pairs such as 5220 and 5221 start one millisecond apart with different record starts.
		// While both cover a byte, the mixer averages the two recorded samples.
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5220), s2b((double) 3790), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5221), s2b((double) 2220), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5554), s2b((double) 3790), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5555), s2b((double) 2220), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5879), s2b((double) 3790), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5880), s2b((double) 2220), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6081), s2b((double) 3790), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6082), s2b((double) 2220), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6388), s2b((double) 3790), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6389), s2b((double) 2220), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6697), s2b((double) 3790), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6698), s2b((double) 2220), s2b((double) 186)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 6924), s2b((double) 2220), s2b((double) 1742)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7068), s2b((double) 2220), s2b((double) 1742)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8437), s2b((double) 2220), s2b((double) 694)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9062), s2b((double) 1555), s2b((double) 188)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9131), s2b((double) 2220), s2b((double) 694)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9250), s2b((double) 2000), s2b((double) 305)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9556), s2b((double) 2210), s2b((double) 84)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9640), s2b((double) 2210), s2b((double) 84)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9724), s2b((double) 2210), s2b((double) 84)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9808), s2b((double) 2210), s2b((double) 84)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9892), s2b((double) 3255), s2b((double) 276)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9981), s2b((double) 0), s2b((double) 4000)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 10000), s2b((double) 0), s2b((double) 4000)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 10168), s2b((double) 3255), s2b((double) 276)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 10444), s2b((double) 3255), s2b((double) 276)));
		// 3
		sounds.add(R.raw.m4);
		titles.add("Hip-hop");
		prevs.add(MediaPlayer.create(this, R.raw.m4));
		intervals.add(new ArrayList <MainActivity.Interval>());
		// The Hip-hop table; its last entry, at 11425 ms, is the latest mix start of the four
		// tables.
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 199), s2b((double) 1500), s2b((double) 40)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 450), s2b((double) 1500), s2b((double) 40)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 601), s2b((double) 2255), s2b((double) 78)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 769), s2b((double) 2255), s2b((double) 78)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 881), s2b((double) 2255), s2b((double) 78)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 1008), s2b((double) 1500), s2b((double) 40)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 1337), s2b((double) 1500), s2b((double) 1136)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 1478), s2b((double) 1500), s2b((double) 1136), 0.5f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2473), s2b((double) 1500), s2b((double) 1136)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 2614), s2b((double) 1500), s2b((double) 1136), 0.5f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 3609), s2b((double) 1500), s2b((double) 83)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 3890), s2b((double) 1500), s2b((double) 83)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4168), s2b((double) 1500), s2b((double) 83)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4468), s2b((double) 1500), s2b((double) 83)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4747), s2b((double) 1500), s2b((double) 1136)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 4885), s2b((double) 1500), s2b((double) 1136), 0.5f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 5946), s2b((double) 2550), s2b((double) 2700)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7056), s2b((double) 3675), s2b((double) 362)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7066), s2b((double) 2550), s2b((double) 2700)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7342), s2b((double) 3675), s2b((double) 362), 0.8f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7606), s2b((double) 3675), s2b((double) 362), 0.5f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 7902), s2b((double) 3675), s2b((double) 362), 0.25f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8176), s2b((double) 3675), s2b((double) 362)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8726), s2b((double) 3675), s2b((double) 362), 0.5f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8754), s2b((double) 0), s2b((double) 4000)));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 8774), s2b((double) 0), s2b((double) 4000), 0.5f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 9022), s2b((double) 3675), s2b((double) 362), 0.25f));
		intervals.get(intervals.size()-1).add(new Interval(s2b((double) 11425), s2b((double) 2500), s2b((double) 2500), 0.5f));
		// These five titles have no sound, preview or intervals. onWindowFocusChanged reads them
		// at indices sounds.size() to sounds.size()+4 for the disabled rows.
		titles.add("Trap");
		titles.add("House");
		titles.add("Drum'n'base");
		titles.add("Funky");
		titles.add("Trance");

		// The completion listener reads playBtns, which is only filled when onWindowFocusChanged
		// builds the rows, at matching indices.
		for (int i=0; i<prevs.size(); i++)
		{
			final int ii = i;
			prevs.get(i).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override public void onCompletion(MediaPlayer mp) {playBtns.get(ii).setImageResource(R.drawable.play_but_01);}
			});
		}
		
		vs = (Visualizer) findViewById(R.id.vis);

		// Sets the INIT button layout at startup: start enabled; play, save and ringtone disabled.
		setRecordState(RecordState.INIT);
	}
		

    /**
     * Uses the screen's physical horizontal dpi over the default 160 dpi. At an xdpi of 320, 80 dp
     * becomes Math.round(80 * 2.0) = 160 px.
     */
    public int dpToPx(int dp) 
    {
    	  DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    	  int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
    	  return px;
    }
    
    /**
     * Makes sure the track rows are built only once, however many times the window gains or loses
     * focus.
     */
    private boolean catalogCreated = false;
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
    	if (!catalogCreated)
    	{
    		catalogCreated = true;
    		// Rows are 80 dp tall and stacked with topMargin. With a 160 px row, row 0 sits at 0,
    		// row 1 at 160, row 2 at 320.
    		int height = dpToPx(80);
		    RelativeLayout list = (RelativeLayout) findViewById(R.id.trackList);
		    int hh = 0;
		    for (int i=0; i<sounds.size(); i++)
		    {
		    	View track = getLayoutInflater().inflate(R.layout.track, null);
		    	((TextView)track.findViewById(R.id.track_name)).setText(titles.get(i));
		    	// Each row is as wide as the list's current width, so the list has to be laid out
		    	// before this runs.
		    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(list.getWidth(), height); 
		    	lp.topMargin = hh; hh += height;
		    	track.setLayoutParams(lp);
		    	final int ii = i;
		    	// playBtns is filled in the same order as prevs, so index ii refers to the same
		    	// track in both lists.
		    	playBtns.add((ImageView)track.findViewById(R.id.track_play));
		    	track.findViewById(R.id.track_play).setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
		    		// A running preview is paused. Otherwise every other preview is paused and
		    		// every icon reset before this one starts, so at most one preview plays at a
		    		// time.
		    		if (prevs.get(ii).isPlaying())
		    		{
		    			playBtns.get(ii).setImageResource(R.drawable.play_but_01);
		    			prevs.get(ii).pause();
		    		}
		    		else 
		    		{
		    			for (int j=0; j<prevs.size(); j++) if (prevs.get(j).isPlaying()) prevs.get(j).pause();
		    			for (int j=0; j<playBtns.size(); j++) playBtns.get(j).setImageResource(R.drawable.play_but_01);
		    			playBtns.get(ii).setImageResource(R.drawable.pause_but);
		    			prevs.get(ii).start();
		    		}
		    	}});
		    	// Choosing a row stops all previews, makes it the current track and loads its
		    	// audio with openMusic. It then resets the progress bar to zero width, sets INIT
		    	// and clears the waveform.
		    	track.setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
		    		for (int j=0; j<prevs.size(); j++) if (prevs.get(j).isPlaying()) prevs.get(j).pause();
	    			for (int j=0; j<playBtns.size(); j++) playBtns.get(j).setImageResource(R.drawable.play_but_01);
		    		curTrack = ii;
		    		openMusic(sounds.get(curTrack));
		    		findViewById(R.id.hint).setVisibility(View.VISIBLE);
		    		findViewById(R.id.listMenu).setVisibility(View.VISIBLE);
		        	findViewById(R.id.recMenu).setVisibility(View.VISIBLE);
		        	// A 5 ms Flash on the record menu, while the list fades out to the left over
		        	// 500 ms.
		        	YoYo.with(Techniques.Flash).duration(5).playOn(findViewById(R.id.recMenu));
					YoYo.with(Techniques.FadeOutLeft).duration(500).withListener(new AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {}
						@Override
						public void onAnimationRepeat(Animator animation) {}
						@Override
						public void onAnimationEnd(Animator animation) {findViewById(R.id.listMenu).setVisibility(View.INVISIBLE);}
						@Override
						public void onAnimationCancel(Animator animation) {}
					}).playOn(findViewById(R.id.listMenu));
		        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.progress).getLayoutParams();
		        	lp.width = 0;
		    		findViewById(R.id.progress).setLayoutParams(lp);
		    		setRecordState(RecordState.INIT);
		    		vs.clear();
		    	}});
		    	list.addView(track);
		    }
		    // Five disabled rows follow the real tracks. They are greyed out, use the disabled
		    // play icon, and only show the "soon" message when clicked.
		    for (int i=sounds.size(); i<sounds.size()+5; i++)
		    {
		    	View track = getLayoutInflater().inflate(R.layout.track, null);
		    	((TextView)track.findViewById(R.id.track_name)).setText(titles.get(i));
		    	((TextView)track.findViewById(R.id.track_name)).setTextColor(Color.parseColor("#999999"));
		    	((ImageView)track.findViewById(R.id.track_play)).setImageResource(R.drawable.play_dis);
		    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(list.getWidth(), height); 
		    	lp.topMargin = hh; hh += height;
		    	track.setLayoutParams(lp);
		    	track.setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
		    		showError(getString(R.string.soon));
		    	}});
		    	list.addView(track);
		    }
    	}
    }
    
    /**
     * A dialog with one OK button that cancels it; it is used for success messages as well as
     * errors.
     */
    private void showError(String message)
    {
        new AlertDialog.Builder(MainActivity.this)
         		.setMessage(message).setCancelable(true)
		       	.setPositiveButton("OK",
		         	   new DialogInterface.OnClickListener() 
	         	{
	                   public void onClick(DialogInterface dialog, int id) 
	                   {
	                        dialog.cancel();
	                   }
	         	}).show();
    }
    
    private int s2b(double s)
    {
    	// Maps a position in milliseconds to a byte offset in the current track buffer, scaling by
    	// FULLEN/LENSEC. With FULLEN = 2302652 and LENSEC = 13053, 2200 ms gives
    	// (int)(2200/13053*2302652) = 388097, which is odd and drops to 388096.
    	int r = (int)(s/LENSEC*FULLEN);
    	// Offsets are kept even so every interval starts on a two-byte sample boundary, matching
    	// the mixer's step of 2.
    	if (r%2!=0) r--;
    	return r;
    }
    
    /**
     * Describes one splice: the recorded bytes starting at rS, for length bytes, are added into
     * the mix starting at mS, scaled by volume.
     */
    private class Interval
    {
    	int mS, rS, length; //микс старт // рсорд старт // длина
    	float volume;
    	
    	Interval(int ms, int rs, int l, float v)
    	{
    		init(ms, rs, l, v);
    	}

    	/**
    	 * Without a volume argument, the interval uses full volume, 1.0f.
    	 */
    	Interval(int ms, int rs, int l)
    	{
    		init(ms, rs, l, 1.0f);
    	}
    	
    	private void init(int ms, int rs, int l, float v)
    	{
    		mS = ms; rS = rs; length = l; volume = v;
    	}
    }

    /**
     * Holds one Interval list per track, indexed like sounds. The mixer relies on each list being
     * sorted by mS.
     */
    private ArrayList <ArrayList<Interval>> intervals = new ArrayList <ArrayList <Interval>> ();
    
	/**
	 * music1 is the backing track's raw bytes, music2 the recorded bytes and output the finished
	 * mix. openMusic gives all three FULLEN bytes.
	 */
	byte[] music1, music2, output;
	
	private Visualizer vs;
	private AudioRecord recorder = null;
	private Thread recordingThread = null;
	/**
	 * It is volatile so the recording thread sees stopRecording's false and leaves its read loop.
	 */
	private volatile boolean isRecording = false;
	private int bufferSize = 0;
	/**
	 * The AudioRecord buffer, and each read, is bufferX times the minimum buffer size.
	 */
	private int bufferX = 10;
	
	private AudioTrack audioTrack;
	
	// for progress
	private int recProgress = 0;
	/**
	 * Its initial value is what s2b uses while onCreate builds the interval tables. openMusic
	 * later replaces it with the loaded track's length.
	 */
	private int progWidth = 0, FULLEN = 2302652;
	private Thread playerThread = null;
	
	/**
	 * Only setRecordState changes it, apart from the fallback in setRecordState's default branch.
	 */
	private int recordState = RecordState.INIT;
	
	/**
	 * Reads the whole raw resource into music1, sets FULLEN to its length and allocates new music2
	 * and output buffers of that size. On IOException it returns false and leaves the old buffers
	 * alone.
	 */
	private boolean openMusic(int ids)
	{
		try
		{
			InputStream inputMusic = getResources().openRawResource(ids);
			music1 = convertStreamToByteArray(inputMusic);
			inputMusic.close();
		} catch (IOException e) {e.printStackTrace(); return false;}
		
		FULLEN = music1.length;
		
		music2 = new byte[FULLEN];
		output = new byte[FULLEN];
		return true;
	}
	
	/**
	 * sounds, titles, prevs and playBtns are kept index-aligned per track; titles also has the
	 * five extra disabled entries.
	 */
	private ArrayList <Integer> sounds = new ArrayList <Integer> ();
	private ArrayList <String> titles = new ArrayList <String> ();
	private int curTrack = 0;
	private ArrayList <MediaPlayer> prevs = new ArrayList <MediaPlayer> ();
	private ArrayList <ImageView> playBtns = new ArrayList <ImageView> ();
	
	private Handler playHdl = new Handler();
	/**
	 * Reposts itself every 50 ms so the visplay view keeps redrawing during playback;
	 * setRecordState removes it in every other state.
	 */
	private Runnable playRun = new Runnable() { @Override public void run() 
	{
		findViewById(R.id.visplay).invalidate(); 
		playHdl.postDelayed(playRun, 50);
	}};
	/**
	 * Set true when mixing starts; cancelRecording sets it false, which makes the mixing loop
	 * return.
	 */
	private volatile boolean isRunning = false;

	private Handler recordHdl = new Handler();
	/**
	 * Runs on the main thread recLength after recording starts. It stops the recorder, switches to
	 * PROCESSING and mixes into output on a new thread. Clearing WavSaver.outputSource makes save,
	 * share and ringtone write a new file for this mix.
	 */
	private Runnable recordRun = new Runnable() { @Override public void run() 
	{
		stopRecording();
		setRecordState(RecordState.PROCESSING);
		isRunning = true;
		WavSaver.outputSource = null;
		new Thread(new Runnable() { @Override public void run() 
		{
			// The stream is 44100 Hz stereo 16-bit, the same as the recording, with a 44100-byte
			// buffer; the play button writes the whole output array into it.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
			// lastInterval is the index where each sample's scan begins. It moves to the first
			// interval that covered a sample, so intervals before it are not checked again for
			// later samples.
			int lastInterval = 0;
			for (int i=0; i+1<output.length; i+=2)
			{
				// isRunning is checked on every sample so the mixing loop can return early; if it
				// does, READY is never posted.
				if (!isRunning) return; 
				
				float musicSample = 0, recSample = 0;
				// Decodes one little-endian 16-bit sample: the signed high byte keeps the sign and
				// the masked low byte adds the rest. Bytes 0x00, 0x40 give 16384 / 32768 = 0.5.
				if (i<music1.length) musicSample = ((music1[i+1]<<8)|(music1[i]&0xff))/32768.0f;
				int sam2cnt = 0;
				boolean intervalChosen = false;
				for (int j=lastInterval; j<intervals.get(curTrack).size(); j++)
				{
					Interval interval = intervals.get(curTrack).get(j);
					// Because the list is sorted by mS, once an interval starts after the current
					// byte, so do all the ones after it.
					if (i<interval.mS) break;
					if (i>=interval.mS && i<interval.mS+interval.length)
					{
						if (!intervalChosen)
						{
							intervalChosen = true;
							lastInterval = j;
						}
						// The recorded byte is found by the same offset into the interval. With mS
						// 388096 and rS 176406, byte i = 388196 reads music2 at 176506.
						int idx = i-interval.mS+interval.rS;
						// A recorded sample is used only when it falls inside what the recorder
						// actually wrote (music2cnt) and is not negative; otherwise that interval
						// adds nothing for this sample.
						if (idx+1<music2cnt && idx>=0)
						{
							recSample += ((music2[idx+1]<<8)|(music2[idx]&0xff))/32768.0f*interval.volume;
							sam2cnt++; 
						}
					}
				}
				// Active intervals are averaged rather than summed. Two intervals giving 0.6 and
				// 0.2 produce a recSample of 0.4.
				if (sam2cnt>0) recSample /= sam2cnt;
				// The mix weights backing music 0.35 and the recording 0.65; the clamp below keeps
				// the result inside the 16-bit range.
				float out = 0.35f*musicSample + 0.65f*recSample;
				// musicSample 0.5 and recSample 0.8 give 0.175 + 0.52 = 0.695. The sample becomes
				// (int)(32767 * 0.695) = 22773, stored as low byte 0xF5 and high byte 0x58.
				if (out>1.0f) out = 1.0f;
				if (out<-1.0f) out = -1.0f;
				// Each 16-bit sample is written back low byte first.
				int mixed = (int)(32767*out);
				output[i] = (byte)mixed;
				output[i+1] = (byte)(mixed>>8);
			}
			// READY is set on the UI thread because setRecordState changes views.
			runOnUiThread(new Runnable() { @Override public void run() 
			{
				setRecordState(RecordState.READY);
			}});
		}}).start();
	}};
	
	/**
	 * Number of bytes the recording thread has copied into music2. The mixer only reads recorded
	 * bytes below it.
	 */
	int music2cnt = 0;
	
	/**
	 * Returns true when a recording is running, including one that was already in progress. music2
	 * must already exist, so a track has to be opened with openMusic before this is called.
	 */
	private boolean mixSound()
	{
		if (recordState == RecordState.RECORDING || recordState == RecordState.PROCESSING) return true;
		music2cnt = 0;
		// Zeroing music2 clears the previous take, so bytes the new recording never reaches stay
		// silent.
		for (int i=0; i<FULLEN; i++) music2[i] = 0;

		// The old track is released here, and recordRun creates a new one when mixing starts.
		if (audioTrack != null) 
		{
			audioTrack.release();
			audioTrack = null;
		}
		if (startRecording()) 
		{
			setRecordState(RecordState.RECORDING);
			// recordRun fires recLength ms later; cancelRecording removes it if recording is
			// abandoned first.
			recordHdl.postDelayed(recordRun, recLength);
			return true;
		}
		return false;
	}
	
	/**
	 * Stops every part of the recording pipeline: it ends the mixing loop, releases the recorder,
	 * drops the pending recordRun and rnbVis callbacks and clears the waveform. Callers set the
	 * state afterwards.
	 */
	private void cancelRecording()
	{
		isRunning = false;
		stopRecording();
		recordHdl.removeCallbacks(recordRun);
		hdlVis.removeCallbacks(rnbVis);
		vs.clear();
		vs.invalidate();
	}
	
	/**
	 * Keeps the buttons consistent with the state. RECORDING and PROCESSING lock start, play, save
	 * and ringtone; READY unlocks them; INIT only allows start.
	 */
	private void setRecordState(int state)
	{
		recordState = state;
		// Any animation left on the visplay view is cleared on every state change.
		findViewById(R.id.visplay).clearAnimation();
		switch(state)
		{
		case RecordState.RECORDING:
			playHdl.removeCallbacks(playRun);
			if (playerThread != null) playerThread.interrupt();
			((ImageView) findViewById(R.id.play)).setImageResource(R.drawable.btn_play_);
			findViewById(R.id.start).setEnabled(false);
			findViewById(R.id.play).setEnabled(false);
			findViewById(R.id.setRingtone).setEnabled(false);
			findViewById(R.id.save).setEnabled(false);
			break;
		case RecordState.PROCESSING:
			playHdl.removeCallbacks(playRun);
			((ImageView) findViewById(R.id.play)).setImageResource(R.drawable.btn_play_);
			findViewById(R.id.start).setEnabled(false);
			findViewById(R.id.play).setEnabled(false);
			findViewById(R.id.setRingtone).setEnabled(false);
			findViewById(R.id.save).setEnabled(false);
			findViewById(R.id.anal).setVisibility(View.VISIBLE);
			findViewById(R.id.play).setVisibility(View.INVISIBLE);
			break;
		case RecordState.READY:
			playHdl.removeCallbacks(playRun);
			((ImageView) findViewById(R.id.play)).setImageResource(R.drawable.btn_play_);
			findViewById(R.id.start).setEnabled(true);
			findViewById(R.id.play).setVisibility(View.VISIBLE);
			findViewById(R.id.play).setEnabled(true);
			findViewById(R.id.setRingtone).setEnabled(true);
			findViewById(R.id.save).setEnabled(true);
			findViewById(R.id.anal).setVisibility(View.INVISIBLE);
			break;
		// PLAYING changes no buttons and only restarts the 50 ms redraw loop.
		case RecordState.PLAYING:
			playHdl.removeCallbacks(playRun);
			playHdl.post(playRun);
			break;
		// Any unknown value falls back to INIT, so recordState can never hold a value outside the
		// defined states.
		default:
			recordState = RecordState.INIT;
			playHdl.removeCallbacks(playRun);
			((ImageView) findViewById(R.id.play)).setImageResource(R.drawable.btn_play_);
			findViewById(R.id.start).setEnabled(true);
			findViewById(R.id.play).setEnabled(false);
			findViewById(R.id.setRingtone).setEnabled(false);
			findViewById(R.id.save).setEnabled(false);
			break;
		}
	}
	
	/**
	 * Checks each format, channel and rate combination and uses the first one whose minimum buffer
	 * size is positive. The recorder is created with ten times that size, and recording starts
	 * before the reader thread and progress ticks begin.
	 */
	private boolean startRecording() 
	{
		int[] mSampleRates = new int[] { 44100 };
		int chans[] = new int[] { AudioFormat.CHANNEL_IN_STEREO };
		int formats[] = new int[] { AudioFormat.ENCODING_PCM_16BIT };
		boolean choosed = false;
		for (int format : formats) {
			for (int cha : chans) {
				for (int sr : mSampleRates) {
					// getMinBufferSize returns ERROR or ERROR_BAD_VALUE when a combination is
					// unsupported; those and zero are rejected.
					int buffSize = AudioRecord.getMinBufferSize(sr, cha, format);
					if (buffSize != AudioRecord.ERROR &&
							buffSize != AudioRecord.ERROR_BAD_VALUE &&
							buffSize > 0) {
						RECORDER_SAMPLERATE = sr;
						RECORDER_CHANNELS = cha;
						RECORDER_AUDIO_ENCODING = format;
						Log.d(TAG, "RECORDER_SAMPLERATE=" + RECORDER_SAMPLERATE 
								+ ", RECORDER_CHANNELS=" + RECORDER_CHANNELS 
								+ ", RECORDER_AUDIO_ENCODING=" + RECORDER_AUDIO_ENCODING 
								+ ",");
						choosed = true;
						break;
					}
				}
				if (choosed)
					break;
			}
			if (choosed)
				break;
		}
		
		if (!choosed)
		{
			Log.d(TAG, "Unable to choose sound params");
			showError("You device is not supported.");
			return false;
		}
		
		bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, bufferSize * bufferX);
		try
		{
			recorder.startRecording();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
			showError("You device is not supported.");
			return false;
		}
		// isRecording is set true before the thread starts, so its while loop does not exit
		// straight away.
		isRecording = true;
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeAudioDataToFile();
			}
		});
		recordingThread.start();
		
		recProgress = 0;
		// progWidth is the waveform view's width, which rnbVis grows the progress bar towards.
		progWidth = findViewById(R.id.vis).getWidth();
		hdlVis.post(rnbVis);
		
		return true;
	}

	/**
	 * Runs on the recording thread until isRecording turns false. Each pass appends one buffer to
	 * music2 at music2cnt. At 44100 Hz, stereo, 16-bit, 4 s is about 705600 bytes, well below the
	 * default FULLEN.
	 */
	public void writeAudioDataToFile() {
		byte sData[] = new byte[bufferSize*bufferX];
		// stopRecording may clear recorder between the check and the read; this thread keeps
		// its own, whose read then just fails.
		AudioRecord rec = recorder;

		while (isRecording) {
			rec.read(sData, 0, bufferSize*bufferX);
			if (sData.length > 0)
			{
				// The copy is limited to the space left in music2. With 2652 bytes left and a
				// larger buffer, only 2652 bytes are copied; after that every pass copies 0.
				System.arraycopy(sData, 0, music2, music2cnt, Math.min(music2.length-music2cnt, sData.length));
				music2cnt+=Math.min(music2.length-music2cnt, sData.length);
			}
		}
	}

	private void stopRecording() 
	{
		try {
			if (null != recorder) 
			{
				// isRecording is cleared before stop and release so the reader loop exits. Any
				// exception from stop or release is swallowed, and recorder then keeps its old
				// reference.
				isRecording = false;
				recorder.stop();
				recorder.release();
				recorder = null;
				recordingThread = null;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Drives the recording progress bar, timer and waveform every 50 ms on the main thread.
	 */
	Handler hdlVis = new Handler(); 
	Runnable rnbVis = new Runnable() { @Override public void run() 
	{
		recProgress++;
		runOnUiThread(new Runnable() {@Override public void run() 
		{
			// The bar grows in proportion to elapsed time. With progWidth 800 at tick 40 (2000
			// ms), the width is 800 / 4000 * 40 * 50 = 400 px.
			int val = (int) ((float) progWidth / recLength * recProgress * 50);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.progress).getLayoutParams();
        	lp.width = val;
    		findViewById(R.id.progress).setLayoutParams(lp);

        	// The seconds left are rounded up. At tick 1, (4000 - 50) / 1000 + 1 = 4, shown as
        	// "0:04"; at tick 79 it shows "0:01".
        	int secs = (recLength-recProgress*50)/1000+1;
    		((TextView) findViewById(R.id.timer)).setText(String.valueOf(secs / 60) + ":" + (secs % 60 < 10 ? "0" : "") + String.valueOf((secs) % 60));
        	
		}});
		// 80 ticks of 50 ms cover recLength; after that the ticks stop and the play menu is
		// revealed.
		if (recProgress<80)
		{
			if (recProgress%3 == 0)
			{
				Random r = new Random();
				// On every third tick the waveform gets a point near the end of what has been
				// recorded, moved back by a random 0 to 499 bytes.
				vs.setPoint(music2, music2cnt-r.nextInt(500));
			}
			hdlVis.postDelayed(this, 50);
		}
		else 
		{
			findViewById(R.id.playMenu).setVisibility(View.VISIBLE);
			findViewById(R.id.recMenu).setVisibility(View.VISIBLE);
			YoYo.with(Techniques.FadeOutLeft).duration(500).withListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				@Override
				public void onAnimationRepeat(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {findViewById(R.id.recMenu).setVisibility(View.INVISIBLE);}
				@Override
				public void onAnimationCancel(Animator animation) {}
			}).playOn(findViewById(R.id.recMenu));
		}
	}};
	
	/**
	 * Reads the stream in 10 KB chunks until read returns zero or less, and returns all the bytes
	 * read as one array.
	 */
	public static byte[] convertStreamToByteArray(InputStream is) throws IOException 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[10240];
		int i = Integer.MAX_VALUE;
		while ((i = is.read(buff, 0, buff.length)) > 0) 
		{
			baos.write(buff, 0, i);
		}

		return baos.toByteArray();
	}
	
    @Override
    public void onBackPressed()
    {
    	// From the main menu, Back behaves normally. From any other screen it brings every menu
    	// back with Landing animations and stops playback or recording, as onPause does.
    	if (findViewById(R.id.mainMenu).getVisibility() == View.VISIBLE) 
    	{
    		super.onBackPressed();
    		Log.d(TAG, "onBackPressed");
    	}
    	else
    	{
    		findViewById(R.id.mainMenu).setVisibility(View.VISIBLE);
    		findViewById(R.id.listMenu).setVisibility(View.VISIBLE);
    		findViewById(R.id.recMenu).setVisibility(View.VISIBLE);
    		findViewById(R.id.playMenu).setVisibility(View.VISIBLE);
    		YoYo.with(Techniques.Landing).duration(500).playOn(findViewById(R.id.mainMenu));
    		YoYo.with(Techniques.Landing).duration(5).playOn(findViewById(R.id.listMenu));
    		YoYo.with(Techniques.Landing).duration(5).playOn(findViewById(R.id.recMenu));
    		YoYo.with(Techniques.Landing).duration(5).playOn(findViewById(R.id.playMenu));
    		if (playerThread != null) playerThread.interrupt();
    		if (recordState == RecordState.PLAYING)
    		{
    			audioTrack.pause();
				setRecordState(RecordState.READY);
    		}
    		if (recordState == RecordState.RECORDING || recordState == RecordState.PROCESSING) 
    		{
    			cancelRecording();
    			setRecordState(RecordState.INIT);
    		}
    	}
    }
    
    /**
     * Leaving the activity pauses playback back to READY, and cancels a recording or mix back to
     * INIT.
     */
    @Override
    public void onPause()
    {
    	super.onPause();
    	Log.d(TAG, "onPause");
		if (playerThread != null) playerThread.interrupt();
		if (recordState == RecordState.PLAYING)
		{
			audioTrack.pause();
			setRecordState(RecordState.READY);
		}
		if (recordState == RecordState.RECORDING || recordState == RecordState.PROCESSING) 
		{
			cancelRecording();
			setRecordState(RecordState.INIT);
		}
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	Log.d(TAG, "onResume");
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Every preview MediaPlayer and the mix AudioTrack are released.
    	for (MediaPlayer prev : prevs) prev.release();
    	if (audioTrack != null) audioTrack.release();
    }
    
    /**
     * Both are static, so their values carry over to any later instance of the activity in the
     * same process.
     */
    private static boolean flgShow = true;
    private static int adCnt = 0;
    
    /**
     * Shows the interstitial only when one has finished loading; otherwise it does nothing.
     */
    private Runnable adRun = new Runnable() { @Override public void run() 
	{
		if(interstitial != null) 
		{
		    if(interstitial.isLoaded()) 
		    {
		        interstitial.show();
		    }
		}
	}};
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) 
	{
	    // The menu key is consumed, so it has no effect on this screen.
	    if (keyCode == KeyEvent.KEYCODE_MENU) 
	    {
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
