/*
 * Plays one travel item's audio file from app-private storage in a popup, with a play/pause
 * button, a seek bar and elapsed and total time labels. onCreate reads the TravelItem and mode
 * flags from the intent. initViews then prepares a MediaPlayer from "<content code>/<audiotour
 * name>" under the files directory and wires up the views. buttonPlayClick starts playback, the
 * one-second progress loop and an ongoing notification. onDestroy sets isStopped to end that loop,
 * releases the player and cancels the notification under the same id 111 used to post it.
 */
package com.wellatix.android.guide.audio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class AudioTourDialog extends Activity implements MediaPlayer.OnCompletionListener {

	private MediaPlayer mediaPlayer;
	private ImageButton buttonPlay;
	private SeekBar seekBar;
	private TextView currentPositionTextView, fullLengthTextView;
	/**
	 * Created with the activity, so it runs posted callbacks on the UI thread;
	 * startPlayProgressUpdater reposts itself through it.
	 */
	private final Handler handler = new Handler();

	private String audioTourXMLFile;
	private String filePrefix;
	private String audioObjektNummer;
	private String currentPic;
	/**
	 * Total length in minutes, rounded up to two decimals in initViews; for example 125000 ms
	 * gives 2.0833… and so 2.09.
	 */
	double fullDuration;

	/**
	 * Total length in milliseconds, written to the full-length label on every progress tick.
	 */
	int fullDurationMilis;

	/**
	 * Set in onDestroy so that a progress callback already posted to the handler returns without
	 * touching the released player.
	 */
	private boolean isStopped = false;
	/**
	 * Set when the intent carries an "audio.finishmode" extra with any non-null value.
	 */
	private boolean onlyFinish = false;
	/**
	 * Set by any non-null "audio.forceplay" extra; it makes onResume start playback through a
	 * simulated button click.
	 */
	private boolean forcePlay = false;

	private TravelItem mTravelItem;

	/**
	 * Holds the most recent progress callback; each tick replaces it with a new Runnable.
	 */
	Runnable notification;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.audio_player_popup);
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras and a "tlc.travelitem" entry, because both are dereferenced
		// without a check.
		mTravelItem = (TravelItem) extras.get("tlc.travelitem");
		if(extras.get("audio.finishmode") != null) onlyFinish = true;
		if(extras.get("audio.forceplay") != null) forcePlay = true;
		Log.d("AudioTour", "AudioTourPlayer: mTravelItem " + mTravelItem );
		audioObjektNummer = mTravelItem.getContent();
		// A TravelItem without content gets the object number "00".
		String tmpCont = audioObjektNummer;
		if (tmpCont == null)
			audioObjektNummer = "00";
		filePrefix = mTravelItem.getType();
		audioTourXMLFile = mTravelItem.getCat();
		// init() itself calls initViews(), so the views and the MediaPlayer are set up twice here;
		// the first player created is released when it is replaced.
		init();
		initViews();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// performClick runs the same toggle as a tap, so resuming with forcePlay while the button
		// shows its play state restarts playback, including after a pause.
		if(mediaPlayer != null && !mediaPlayer.isPlaying() && forcePlay) buttonPlay.performClick();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("Audiotour", "AudioTourActivity: onDestroy");

		// Set before release so any pending progress tick stops instead of querying the player.
		isStopped = true;
		if (mediaPlayer != null)
			mediaPlayer.release();

		//removeNotification
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null)
			mNotificationManager.cancel(111);		
	}    

	/* Initialisiere AudioTour */
	public void init() {
		initViews();
		return;
	}

	/* 
	 * Setzt alle Views, die in audio_player_popup.xml angegeben sind, und legt fest was beim entsprechenden Klick passiert
	 * 
	 * */
	private void initViews() {
		setTitle(mTravelItem.getHeadline());
		String audioFileName = mTravelItem.getAudiotour();

		String contentcode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
		// For example, content code "abc" and audiotour "t1.mp3" give the relative path
		// "abc/t1.mp3", which is resolved against getFilesDir below.
		audioFileName = contentcode+"/"+ audioFileName;

		/* PLAY PAUSE - Button mit Symbol - Ereignis */
		buttonPlay = (ImageButton) findViewById(R.id.button_play);
		if (buttonPlay != null) {
			buttonPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonPlayClick();
				}
			});
		}

		/* Schließe MediaPlayerActivity */
		ImageView bclose = (ImageView) findViewById(R.id.buttonclose);
		bclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		/* Handle für Audiodatei erstellen */
		FileInputStream fileInputStream = null;
		File directory = this.getFilesDir();
		File file;
		try {
			// Releases the player from an earlier call, since init() and onCreate both run this
			// method.
			if (mediaPlayer != null)
				mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			String url = "";
			file = new File(directory, audioFileName);
			url = file.getPath();
			//URL der .mp3 Datei
			fileInputStream = new FileInputStream(url);
			mediaPlayer.setDataSource(fileInputStream.getFD());
			// prepare is synchronous, so getDuration is valid for the seek bar and the labels
			// below.
			mediaPlayer.prepare();
		}catch (IllegalStateException e) {
			e.printStackTrace();
			finish();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			finish();
			return;
		}
		finally {
			// Closing right after prepare is allowed: with setDataSource(FileDescriptor) the
			// caller owns the descriptor and may close it once the call returns.
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		}

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("Audioplayer", "Audioplayer: Error " + what + " - " + extra);
				// Returning false makes the MediaPlayer call the completion listener next, and
				// that listener only logs.
				return false;
			}
		});
		mediaPlayer.setOnCompletionListener(this);

		/* SeekBar - Ereignis */
		seekBar = (SeekBar) findViewById(R.id.SeekBar01);
		// The range is the duration in milliseconds, so bar progress and seekTo use the same unit.
		seekBar.setMax(mediaPlayer.getDuration());
		seekBar.setOnTouchListener(new View.OnTouchListener() {					
			public boolean onTouch(View v, MotionEvent event) {
				seekChange(v);
				// Returning false lets the SeekBar handle the touch as well; seekChange reads
				// whatever progress the bar holds at that event.
				return false;
			}
		});

		/* Audiodauer, wenn gestartet, auslesen */
		currentPositionTextView = (TextView) findViewById(R.id.currentPosition);				//start position der textview
		fullLengthTextView = (TextView) findViewById(R.id.fullLength);

		double millis = (double) mediaPlayer.getDuration();
		String format = Double.toString((millis / 1000) / 60);
		BigDecimal bd_format = new BigDecimal(format).setScale(2,BigDecimal.ROUND_UP);
		fullDuration = bd_format.doubleValue();
		fullDurationMilis = mediaPlayer.getDuration();

		fullLengthTextView.setText(getTimeFormated(fullDurationMilis));						//TextView setzt Ladezeit		
		currentPositionTextView.setText( "0:00"+" / ");										//mm:ss setzt Wiedergabezeit

		TextView tr = (TextView) findViewById(R.id.track_info);
		tr.setText(mTravelItem.getHeadline());												//setzt Titel der Audiodatei
	}

	/* Aktualisiert SeekBar und Zeitanzeige jede Sekunde während der Wiedergabe */
	public void startPlayProgressUpdater() {
		if(isStopped) return;

		// While playing, it updates the bar and the labels, then posts itself again 1000 ms later.
		// Once the player stops, whether paused or finished, the next tick resets the button to
		// play and the bar to 0 and posts nothing, which ends the loop.
		if(mediaPlayer.isPlaying()){
			seekBar.setProgress(mediaPlayer.getCurrentPosition());
			setDuration(mediaPlayer.getCurrentPosition());
			notification = new Runnable() {
				public void run() {
					startPlayProgressUpdater();
				}
			};
			handler.postDelayed(notification, 1000);
		}else{
			mediaPlayer.pause();
			buttonPlay.setImageResource(R.drawable.sub_play);
			buttonPlay.setContentDescription(getString(R.string.play_str));
			seekBar.setProgress(0);
		}
	}

	/* Ermöglicht den SeekBar zu beweagn */
	private void seekChange(View v) {
		// Seeks only while playing; dragging while paused moves the bar but leaves the playback
		// position unchanged.
		if (mediaPlayer.isPlaying()) {
			SeekBar sb = (SeekBar) v;
			mediaPlayer.seekTo(sb.getProgress());
		}
	}

	/* TextView mit aktuell wiedergegebener Zeit und Ladezeit der Audiodatei */
	private void setDuration(int currentMilis) {
		currentPositionTextView.setText(getTimeFormated(currentMilis)+" / ");
		fullLengthTextView.setText(getTimeFormated(fullDurationMilis));
	}

	/* Startet Wiedergabe oder pausiert diese beim ersten Klick des Buttons */ 
	private void buttonPlayClick() {	

		// The contentDescription doubles as the play/pause state; the text of both sides is
		// compared.
		if (TextUtils.equals(buttonPlay.getContentDescription(), getString(R.string.play_str))) {		
			// The icon and description switch to pause first; then playback, the progress loop and
			// the notification start in that order. If start throws, the player is paused and the
			// loop and notification are skipped.
			buttonPlay.setImageResource(R.drawable.sub_pause);
			buttonPlay.setContentDescription(getString(R.string.pause_str));
			try {
				mediaPlayer.start();
				startPlayProgressUpdater();
				startForegroundService();
			}catch (IllegalStateException e) {
				mediaPlayer.pause();
			}
		} else {
			buttonPlay.setImageResource(R.drawable.sub_play);
			buttonPlay.setContentDescription(getString(R.string.play_str));
			// A progress loop that is still running sees the paused player on its next tick and
			// resets the seek bar to 0.
			mediaPlayer.pause();
		}
	}

	/**
	 * Only posts an ongoing notification whose tap opens AudioTourDialog through a PendingIntent;
	 * no Service is involved.
	 */
	@SuppressWarnings("deprecation")
	public void startForegroundService() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent notificationIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), AudioTourDialog.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification.Builder builder = new Notification.Builder(this)
			.setAutoCancel(false)
			.setTicker("AudioPlayer")
			.setContentTitle("Go Vista Audio-Player:")
			.setContentText(mTravelItem.getHeadline())
			.setSmallIcon(R.drawable.launcher)
			.setContentIntent(notificationIntent).setOngoing(true).setNumber(100);
		builder.build();

		// Id 111 is the one cancelled in onDestroy, and posting again under it replaces the
		// existing notification instead of adding a second one.
		notificationManager.notify(111, builder.getNotification());
	}


	/**
	 * The UI reset after the end of playback happens in startPlayProgressUpdater, once it sees the
	 * player is no longer playing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("audioTour", "AudioTour: finish");
	}

	/**
	 * Minutes are not zero-padded; seconds are. For example, 125000 ms gives "2:05", and 3725000
	 * ms gives 1 hour with 125000 ms left over, so "1:2:05".
	 */
	private String getTimeFormated(int timeMilis) {
		int hours = timeMilis/(1000*60*60);
		timeMilis = timeMilis % (1000*60*60);
		int minutes = timeMilis / (1000*60);
		timeMilis = timeMilis % (1000*60);
		int secons = timeMilis / 1000;
		return (hours > 0 ? hours + ":" : "") + minutes  + ":" + (secons < 10 ? "0" + secons : "" + secons);
	}
}
