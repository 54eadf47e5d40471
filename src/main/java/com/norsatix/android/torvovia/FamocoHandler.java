/*
 * Bridges a serial barcode reader on Famoco FX9 devices to the app: the constructor refuses other
 * hardware, SerialListener callbacks start, stop and re-enable the reader, and each scan plays a
 * tone and is broadcast as a camera-mode scan. onPause releases the reader and tone generator and
 * onResume recreates them, so the two must be called in pairs around the activity lifecycle.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import usb.serial.SerialListener;

public class FamocoHandler implements SerialListener {

	public Context context;
	public SerialReader.SerialDevice reader;
	public ToneGenerator toneGenerator;
	public boolean beepEnabled;
	/**
	 * True between onPause and the next onResume, telling onResume to build a new reader and tone
	 * generator.
	 */
	private boolean released;

	public FamocoHandler(Context c) {
		context = c;
		if (!isFamocoDevice())
			throw new RuntimeException("Cannot instantiate FamocoHandler on non-Famoco device.");

		reader = new SerialReader.SerialDevice(context, this);
		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		beepEnabled = true;
	}

	public static boolean isFx9Model() {
		String fx9Prefix = "FX9";
		String modelName = android.os.Build.MODEL;
		// Matches model names of exactly five characters whose first three are FX9 in any letter
		// case.
		if ((modelName != null) && (modelName.length() == 5) && modelName.substring(0, 3).equalsIgnoreCase(fx9Prefix)) {
			return true;
		}
		return false;
	}

	public static boolean isFamocoDevice() {
		String model = android.os.Build.MODEL;
		String brand = android.os.Build.BRAND;
		String product = android.os.Build.PRODUCT;
		String manufacturer = android.os.Build.MANUFACTURER;
		Log.d("readrfamoco", "MODEL " + model + ", BRAND " + brand + ", PROD " + product + ", MANUFACTURER " + manufacturer);
		// Both the manufacturer and the model check must pass; the build values are logged on
		// every call.
		return "FAMOCO".equalsIgnoreCase(manufacturer) && isFx9Model();
	}

	// onRead callback, called when a barcode is scanned
	@Override
	public void onReceive(byte[] data) {
		if (beepEnabled) {
			// startTone's second argument is the tone length in milliseconds.
			toneGenerator.startTone(44, 150);
		}

		String received = null;
		if (data != null) {
			try {
				// Bytes are decoded as UTF-8; the exception path only logs, leaving received null.
				received = new String(data, "UTF-8");
				Log.d("readrfamoco", "Barcode content = " + received);
			} catch (UnsupportedEncodingException e) {
				Log.e("readrfamoco", "Fail to convert data to a String");
			}
		}

		if (received == null) {
			Log.e("readrfamoco", "Barcode detected but no content");
			ToastUtils.showToastRes(context, StringIds.barcode_no_content, Toast.LENGTH_LONG);
		}

		openScanScreen(received);
	}

	// onOpen callback, called when the barcode reader is found
	@Override
	public void onOpen() {
		Log.d("readrfamoco", "onDeviceReady");
		Log.d("readrfamoco", "FW Version = " + reader.getFirmwareVersion() + "\nUDID = " + TorvoVia.getUdid(context));
		reader.configure();
		// The reader is configured before scanning starts.
		reader.startScanning();
	}

	// onClosed callback, called when a barcode model is unplugged
	@Override
	public void onClose() {
		Log.d("readrfamoco", "onDeviceDetached");
		reader.disable();
		reader.configure();
	}

	// onError callback, called when an error is detected
	@Override
	public void onError(String msg) {
		Log.d("readrfamoco", "onDeviceConnectionFail");
		ToastUtils.showToast(context, msg, Toast.LENGTH_LONG);
	}

	// called when a barcode model is attached
	@Override
	public void onStop() {
		Log.d("readrfamoco", "onDeviceAttached");
		// Re-enables the reader that onClose disabled.
		reader.enable();
	}

	public void onPause() {
		Log.d("readrfamoco", "F.onPause");
		reader.disable();
		// Disabled before release; onResume creates a new reader when needed.
		reader.release();
		toneGenerator.release();
		released = true;
	}

	public void onResume() {
		Log.d("readrfamoco", "F.onResume");
		if (released) {
			reader = new SerialReader.SerialDevice(context, this);
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
			released = false;
		}
		// enable runs on every resume, whether or not the reader was recreated.
		reader.enable();
	}

	public void openScanScreen(String scanValue) {
		// generate barcode scan intent
		LinkedHashMap<String, String> scanData = new LinkedHashMap<String, String>();
		// Sends the value with the camera-scan capture mode and an empty extra-data map.
		ScanActivity.broadcastScan(context, scanValue, ScanController.CaptureMode.CAMERA_SCAN, scanData);
	}

	public void stopReader() {
		reader.stopReading();
	}
}
