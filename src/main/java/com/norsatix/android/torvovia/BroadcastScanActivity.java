/*
 * Runs a one-shot barcode scan requested by an intent and sends the first decoded value back as a
 * broadcast tagged with the caller's view id. On a Famoco device the scan goes through a
 * FamocoHandler subclass whose openScanScreen broadcasts the value and closes the screen.
 * Otherwise, after a camera permission check, it configures ScanController's active scanner and
 * registers itself as that scanner's result callback and state listener. Results, back presses and
 * a stopped state all pass through onStateChanged(true), which unregisters those callbacks and
 * finishes.
 */
package com.norsatix.android.torvovia;

import app.scan.BarcodeResult;
import app.scan.ResultCallback;
import app.scan.ScannerSettings;
import app.scan.StateListener;
import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class BroadcastScanActivity extends BaseActivity implements ResultCallback, StateListener {

	public FamocoHandler scanner = null;
	public ScannerSettings decoderProfile;

	/** View id of the original broadcast call */
	public int viewId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View decorView = getWindow().getDecorView();
		decorView.setBackgroundColor(Color.argb(200, 0, 0, 0));
		// Any touch on the dimmed background closes the screen; returning false leaves the event
		// unconsumed.
		decorView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});

		Intent intent = getIntent();

		// Defaults to 0 when the extra is absent; the value is echoed in every answer broadcast,
		// and decoder settings receive viewId != 0.
		viewId = intent.getIntExtra("ANSWER_EXTRA_VIEW_ID", 0);
		String profileJson = intent.getStringExtra("EXTRA_DECODER_PROFILE");
		if (profileJson != null) {
			// Left null without the extra, so startScanning falls back to the service's
			// decoderConfig.
			decoderProfile = ScannerSettings.fromJson(profileJson);
		}

		// ----- Start scanning ----- //
		startScanning();
	}

	private void startScanning() {
		if (FamocoHandler.isFamocoDevice()) {
			scanner = new FamocoHandler(this) {

				@Override
				public void onOpen() {
					super.onOpen();
					stopReader();
				}

				@Override
				public void onError(String errorMsg) {
					super.onError(errorMsg);
					// Any scanner error closes the screen without sending a broadcast.
					BroadcastScanActivity.this.finish();
				}

				@Override
				public void openScanScreen(String book) {
					try {
						if (book != null) {
							sendAnswerBroadcast(book, false);
						}
					} catch (Exception e) {
						Log.e("readr",
								"Failed to receive bardcode and broadcast it.",
								e);
					}
					BroadcastScanActivity.this.finish();
				}
			};
			// The Famoco path returns before the camera permission check, so that permission is
			// never requested here.
			return;
		}

		// Check Camera Permissions before beginning to scan
		if (!TorvoViaApp.checkOrRequestPermission(Manifest.permission.CAMERA, this, true)) {
			finish(); // In case permission is denied, finish(close) the activity.
			return;
		}

		try {
			if (ScanController.instance != null) {
				// Without a service, or when the service does not use the Swift decoder, the user
				// sees a message and the screen closes.
				if (MainActivities.instance.service == null || !MainActivities.instance.service.usesSwiftDecoder()) {
					TorvoVia.logEventWithMap("no_scan_engine_question_view", null);
					AppUtils.showMessage(this, getString(StringIds.alertTitle), getString(StringIds.noScanEngineMessage), false, true);
					finish();
					return;
				}

				if (ScanController.instance.activeScanner != null) {
					ScannerSettings settings = (decoderProfile != null) ? decoderProfile : MainActivities.instance.service.decoderConfig;
					CRDecoderActivity.applySettings(settings, viewId != 0, ScanController.instance.activeScanner);
					ScanController.instance.activeScanner.setResultCallback(this);
					ScanController.instance.activeScanner.setStateListener(this);
					CRDecoderActivity.startDecoder(this, ScanController.instance.activeScanner);
					// Returning keeps the activity open; the outcome arrives later through
					// onResults or onStateChanged.
					return;
				}
			}
			// Reached when ScanController has no instance or no active scanner.
			ToastUtils.showToastRes(this, StringIds.noScannerMessage, Toast.LENGTH_SHORT);
			finish();
		} catch (Exception e) {
			// A failure is only logged; the activity is not finished here.
			Log.e("readr", "Unknown Camera Scan Trouble", e);
		}
	}

	@Override
	public void onPause() {
		if (scanner != null) {
			scanner.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (scanner != null) {
			scanner.onResume();
		}

	}

	@Override
	public void onResults(BarcodeResult[] scanRes) {
		// Only the first result is used; a null or empty array still closes the screen.
		if (scanRes != null && scanRes.length > 0) {
			String barcode = scanRes[0].getData();
			if (barcode != null) {
				sendAnswerBroadcast(barcode, false);
			}
		}
		onStateChanged(true);
	}

	@Override
	public void onStateChanged(boolean stopped) {
		if (stopped) {
			if (ScanController.instance != null && ScanController.instance.activeScanner != null) {
				// Detaches this activity from the shared scanner before finishing.
				ScanController.instance.activeScanner.setResultCallback(null);
				ScanController.instance.activeScanner.setStateListener(null);
			}
			finish();
		}
	}

	/**
	 * A null barcode sends nothing; otherwise sendUpdate travels as the vibrate extra.
	 */
	public final void sendAnswerBroadcast(String barcode, boolean sendUpdate) {
		if (barcode == null) {
			return;
		}
		Intent answerIntent = new Intent("com.norsatix.android.torvovia.BROADCAST_ANSWER_ACTION");
		answerIntent.putExtra("ANSWER_EXTRA_VALUE", barcode);
		answerIntent.putExtra("ANSWER_EXTRA_VIEW_ID", viewId);
		answerIntent.putExtra("ANSWER_EXTRA_VIEW_VIBRATE", sendUpdate);
		sendBroadcast(answerIntent);
	}

	@Override
	public void onBackPressed() {
		// Back uses the same path as a stopped scanner, so callbacks are cleared before finishing.
		onStateChanged(true);
	}
}
