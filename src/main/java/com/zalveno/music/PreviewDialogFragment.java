/*
 * Shows a dialog that previews one song, passed in as a serialized argument, and offers to
 * download it. On start the host activity, which must implement PreviewDialogListener, is asked to
 * resolve the song to a stream URL, and the download button stays disabled until that succeeds.
 * Play builds a MediaPlayer that prepares asynchronously. The prepared listener starts playback
 * and a handler-driven runnable that refreshes the position label every 500 ms, and completion or
 * onStop releases the player and stops the updates. Cancelling or downloading may show an
 * interstitial ad, which onAttach prepares only when enough time has passed since the last one.
 */
package com.zalveno.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalveno.ddb.ads.AdWaterfall;
import com.zalveno.ddb.utils.AppLog;

import java.util.Locale;

public class PreviewDialogFragment extends DialogFragment {
	private AlertDialog dialog = null;
	/**
	 * Stays empty until the stream is resolved. resolvePreviewUrl checks for the empty value, so a
	 * restart after a successful resolution does not resolve again.
	 */
	private String previewUrl = new String();
	private MediaPlayer mediaPlayer = null;
	private TextView errorLabel;
	private ProgressBar progressBar;
	private TextView positionLabel;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Created along with the fragment, so posted runnables run on that thread's looper, normally
	 * the main thread, where positionUpdater may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Tells playClickListener whether to resume the existing player or build a new one.
	 */
	private boolean paused = false;
	private AdWaterfall interstitialAds = null;
	private ConfigPreferences prefs;
	
	@Override
	public void onStart() {
		super.onStart();
		
		// DialogFragment shows its dialog in super.onStart(), so the AlertDialog's buttons exist
		// by the time resolvePreviewUrl reaches them here.
		resolvePreviewUrl();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		handler.removeCallbacks(positionUpdater);
		// Stops the repeating position updates and frees the player the way completion does, so
		// play builds a new one.
		if (mediaPlayer != null)
			completionListener.onCompletion(mediaPlayer);
	}
	
	private void resolvePreviewUrl() {
		if (previewUrl.length() == 0) {
			// Download stays disabled while resolving. If the host never calls back, the button
			// stays disabled and the progress bar keeps showing.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			SongListItem song = (SongListItem) getArguments().getSerializable("song");
			((PreviewDialogListener) getActivity()).resolveSong(song, new TagProvider.StreamCallback() {
				@Override
				public void onStreamReady(SongListItem song, String url) {
					previewUrl = url;
					// Once resolved, the progress bar gives way to the play button, and download
					// becomes possible with the now non-empty previewUrl.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					progressBar.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.VISIBLE);
					AppLog.logInfo(PreviewDialogFragment.class, "Yay! Song resolved: " + previewUrl);
				}

				@Override
				public void onError(SongListItem song) {
					// A failed resolution leaves the play button hidden and download disabled, so
					// the only way out is to cancel.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					errorLabel.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * The song is stored in the arguments bundle so that it survives fragment recreation. Every
	 * later reader fetches it from there rather than from a field.
	 */
	public static PreviewDialogFragment newInstance(SongListItem song) {
		PreviewDialogFragment self = new PreviewDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("song", song);
		self.setArguments(args);
		return self;
	}
 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    
		// Fails at attach time rather than later, because onCreateDialog and resolvePreviewUrl
		// cast the activity to PreviewDialogListener.
		if (!(activity instanceof PreviewDialogListener))
			throw new ClassCastException("Calling activity must implement PreviewDialogListener!");
		
		// Load ads
		prefs = ConfigPreferences.getInstance(activity);
		// An ad is prepared only once the interval has passed since the last one shown. With the
		// default of 120000 ms, an ad shown 100000 ms ago leaves interstitialAds null, and
		// showInterstitial then does nothing.
		long timestamp = System.currentTimeMillis();
		long interval = prefs.getFullScreenInterval(120000L);
		if (timestamp - prefs.getLastInterstitialTimestamp() > interval)
			interstitialAds = new AdWaterfall(prefs.getFullScreenPriorities(AdWaterfall.join(MainActivity.FULLSCREEN_NETWORKS)), activity, null);
	}
	
	/**
	 * Keeps the player controls in fields, since the resolve callbacks and the MediaPlayer
	 * listeners change their visibility later.
	 */
	private void bindViews(View rootView) {
		SongListItem song = (SongListItem) getArguments().getSerializable("song");
		TextView nameLabel = (TextView) rootView.findViewById(R.id.lbl_name);
		TextView artistLabel = (TextView) rootView.findViewById(R.id.lbl_artist);
		playButton = (ImageButton) rootView.findViewById(R.id.btn_play);
		pauseButton = (ImageButton) rootView.findViewById(R.id.btn_pause);
		progressBar = (ProgressBar) rootView.findViewById(R.id.prg_preview);
		positionLabel = (TextView) rootView.findViewById(R.id.lbl_player_position);
		errorLabel = (TextView) rootView.findViewById(R.id.lbl_error_msg);
		
		playButton.setOnClickListener(playClickListener);
		pauseButton.setOnClickListener(pauseClickListener);
		nameLabel.setText(song.getName());
		artistLabel.setText(song.getArtist());
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Show ad if positive button wasn't clicked
		// and the user hasn't seen any ads for a while.
		showInterstitial();
		super.onCancel(dialog);
	}
	
	private void showInterstitial() {
		// The timestamp moves only when showAd returns non-zero, so a show that fails does not
		// restart the interval.
		if (interstitialAds != null && interstitialAds.showAd() != 0)
			prefs.setLastInterstitialTimestamp(System.currentTimeMillis());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.preview_dialog, null);
		final PreviewDialogListener listener = (PreviewDialogListener) getActivity();
		
		builder.setView(view);
		builder.setCancelable(true);
		// Hands the current previewUrl to the host. The button is enabled only after resolution,
		// so this normally receives the resolved URL.
		builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				SongListItem song = (SongListItem) getArguments().getSerializable("song");
				listener.downloadSong(song, previewUrl);
				showInterstitial();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// cancel() rather than dismiss() triggers onCancel, which may show the
				// interstitial.
				dialog.cancel();
			}
		});
		setCancelable(true);
		dialog = builder.create();
		
		// Binding happens here so the view fields exist before onStart runs the resolve callbacks
		// that use them.
		bindViews(view);
		
		return dialog;
	}
	
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer != null && positionLabel != null) {
				// Worked example: a duration of 185000 ms becomes 185 s, shown as "03:05", and a
				// position of 62500 ms becomes 62 s, shown as "01:02". The label reads "01:02 /
				// 03:05", with the first part in blue and the " / 03:05" part in white.
				int durationSec = mediaPlayer.getDuration() / 1000;
				int positionSec = mediaPlayer.getCurrentPosition() / 1000;
				String position = String.format(Locale.US, "%02d:%02d", positionSec / 60, positionSec % 60);
				String duration = String.format(Locale.US, "%02d:%02d", durationSec / 60, durationSec % 60);
				SpannableString time = new SpannableString(position + " / " + duration);
				time.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.clr_holo_blue_dark)), 0, position.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				time.setSpan(new ForegroundColorSpan(Color.WHITE), position.length(), time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				positionLabel.setText(time);
			}
			// Reschedules itself every 500 ms even without a player. It only stops when removed on
			// completion or in onStop().
			handler.postDelayed(this, 500);
		}
	};
	
	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Before play is pressed, or after completion, there is no player, so this does
			// nothing.
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				pauseButton.setVisibility(View.INVISIBLE);
				playButton.setVisibility(View.VISIBLE);
				paused = true;
			}
		}
	};
	
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// paused is true only after pausing a live player. Completion and onStop reset it, so the
			// next play builds a fresh player.
			if (paused) {
				// Relies on mediaPlayer being non-null: paused is set only while a player exists
				// and is cleared whenever the player is released.
				mediaPlayer.start();
				pauseButton.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.INVISIBLE);
			}
			else {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				// Listeners are attached before prepareAsync, so preparation, error and completion
				// events all reach this fragment.
				mediaPlayer.setOnPreparedListener(preparedListener);
				mediaPlayer.setOnErrorListener(errorListener);
				mediaPlayer.setOnCompletionListener(completionListener);
				try {
					mediaPlayer.setDataSource(previewUrl);
					mediaPlayer.prepareAsync();
					playButton.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				} catch (Exception err) {
					// If setDataSource fails, for example on an empty or malformed previewUrl, the
					// play button was never hidden, so the user can try again after the error
					// shows.
					mediaPlayer.release();
					mediaPlayer = null;
					errorLabel.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			progressBar.setVisibility(View.INVISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			positionLabel.setVisibility(View.VISIBLE);
			errorLabel.setVisibility(View.GONE);
			// The first position update is queued to run just before start() is called, and it
			// keeps rescheduling itself every 500 ms after that.
			handler.post(positionUpdater);
			mp.start();
		}
	};
	
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.INVISIBLE);
			// Clearing paused and nulling the player make the next play build a fresh MediaPlayer.
			// The null check matters because onStop also calls this listener.
			paused = false;
			handler.removeCallbacks(positionUpdater);
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	};
	
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			progressBar.setVisibility(View.INVISIBLE);
			errorLabel.setVisibility(View.VISIBLE);
			// Returning false makes MediaPlayer also call the completion listener, which releases
			// the player and restores the play button.
			return false;
		}
	};
	
	/**
	 * Implemented by the host activity, which onAttach checks. The dialog leaves its loading state
	 * only when resolveSong's callback is invoked.
	 */
	public interface PreviewDialogListener {
		public boolean downloadSong(final SongListItem song, String url);
		public boolean resolveSong(final SongListItem song, TagProvider.StreamCallback callback);
	}
}
