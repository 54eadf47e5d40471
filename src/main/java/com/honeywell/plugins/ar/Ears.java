/*
 * Wraps the platform SpeechRecognizer so it listens continuously and forwards speech start, end
 * and recognition results to one EarsEventListener. Recognition is free-form with up to five
 * alternatives per result. After every result or error it starts again while keepListening is set;
 * stopListening only clears that flag and unmutes the system stream, so the current session ends
 * and is not restarted. With the listen beep disabled, the system stream stays muted while
 * listening.
 */
package com.honeywell.plugins.ar;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.honeywell.misc.HSMLog;

class Ears
{
	private AudioManager		audioManager;
	private EarsEventListener	listener;
	private SpeechRecognizer	recognizer;
	private Intent				intent;
	/**
	 * Cleared by stopListening so the next result or error callback does not restart recognition.
	 */
	private boolean				keepListening;
	private boolean 			enableListenBeep;
	/**
	 * Tracks whether this class has muted the system stream, so mute and unmute are not repeated.
	 */
	private boolean				systemMuted;

	public Ears(Context context)
	{
		keepListening = true;
		enableListenBeep = true;

		intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

		recognizer = SpeechRecognizer.createSpeechRecognizer(context);
		recognizer.setRecognitionListener(recognitionListener);

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Requires an active network connection as well as an installed recognition service.
	 */
	public static boolean IsAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo == null)
			return false;

		return SpeechRecognizer.isRecognitionAvailable(context);
	}

	/**
	 * Stops and destroys the recognizer; the instance cannot listen again afterwards.
	 */
	public void dispose()
	{
		try
		{
			if(recognizer != null)
			{
				recognizer.stopListening();
				recognizer.destroy();
			}
		}
		catch(Exception ex)
		{ HSMLog.e(ex); }
	}

	public void enableListenBeep(boolean enable)
	{
		enableListenBeep = enable;
	}

	public void setOnEarsEventListener(EarsEventListener listener)
	{
		this.listener = listener;
	}

	public void startListening()
	{
		try
		{
			keepListening = true;
			recognizer.startListening(intent);
			// With the listen beep disabled, the system stream is muted once and stays muted across restarts.
			if(enableListenBeep == systemMuted)
			{
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, !enableListenBeep);
				systemMuted = !enableListenBeep;
			}
		}
		catch(Exception ex) { HSMLog.e(ex); }
	}

	public void stopListening()
	{
		keepListening = false;
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		systemMuted = false;
	}

	/**
	 * The start and end callbacks call the listener without a null check, so
	 * setOnEarsEventListener must be called before listening starts.
	 */
	private RecognitionListener recognitionListener = new RecognitionListener()
	{
		@Override
		public void onBeginningOfSpeech() { listener.onBeginningOfSpeech(); }

		@Override
		public void onBufferReceived(byte[] buffer) { }

		@Override
		public void onEndOfSpeech() { listener.onEndOfSpeech(); }

		@Override
		public void onError(int error)
		{
			// Any error, including no match, starts a new session while listening is wanted.
			if(keepListening)
				startListening();
		}

		@Override
		public void onEvent(int eventType, Bundle params) { }

		@Override
		public void onPartialResults(Bundle partialResults) { }

		@Override
		public void onReadyForSpeech(Bundle params) { }

		@Override
		public void onResults(Bundle results)
		{
			try
			{
				// The result list may be null; the plugin handles that.
				if(listener != null)
					listener.onSpeachRecognition(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));

				if(keepListening)
					startListening();
			}
			catch(Exception ex) { HSMLog.e(ex); }
		}

		@Override
		public void onRmsChanged(float rmsdB) { }
	};
}
