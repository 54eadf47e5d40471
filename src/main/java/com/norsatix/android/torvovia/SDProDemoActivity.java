/*
 * Demo screen for the barcode scan engine. It lets the user pick symbologies, a scanner mode and
 * an OCR toggle, scans with the shared scanner, and shows the decoded text, symbology, decode
 * time, total time and result image. quickScan either starts activation in the background or, once
 * the engine is activated and the camera is permitted, configures the shared session through
 * initScanner and opens the decoder view. onResults then stops the view and fills the labels. The
 * scan mode, chosen symbologies, framing rectangle, screen-awake flag and start time are static,
 * so they outlive this screen and are reused when it opens again. Back closes the screen only when
 * no decoder view is showing, since finish() is overridden to do nothing.
 */
package com.norsatix.android.torvovia;

import app.scan.BatchSettings;
import app.scan.FramingModeHandler;
import app.scan.OcrPreviewMode;
import app.scan.ResultCallback;
import app.scan.BarcodeResult;
import app.scan.ScanEngineManager;
import app.scan.ScannerMode;
import app.scan.StateListener;
import app.scan.TriggerScanningType;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.torvovia.libs.scanengine.SEDecodeComponent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SDProDemoActivity extends BaseActivity implements ResultCallback, StateListener {

    public TextView symbologyText;
    public TextView decodedText;
    public TextView decodeTimeText;
    public TextView totalTimeText;

    public Bitmap lastBitmap;

    /**
     * Static, so the chosen mode survives leaving and reopening the screen; setScanMode changes
     * it.
     */
    public static ScannerMode scanMode = ScannerMode.FRAMING;
    public String lastResult;
    public ScanEngineManager scannerSession;
    public SEDecodeComponent decodeComponent;
    public ImageView resultImage;
    public RelativeLayout ocrToggleLayout;
    public Switch ocrSwitch;
    /**
     * Copied from the engine's screen-awake setting on each state change and applied again through
     * setKeepScreenOn on the next initScanner.
     */
    public static boolean keepScanning;
    /**
     * Set when a scan is requested; the total time in onResults is measured from here.
     */
    public static long startDecoding;
    /**
     * Null until the first onCreate fills it with the extended type list; results from the
     * symbology screen replace it.
     */
    public static String selectedSymbologies = null;
    /**
     * Last framing window read from the engine, applied again on the next scan in framing mode.
     */
    public static Rect frameRect = null;

    public void configSym(View view) {
        TorvoVia.logEventWithMap("view_opened_sd_pro_barcode_formats", null);
        Intent i = new Intent(this, SymbologyActivity.class);
        i.putExtra("SYMBOLOGY_ENGINE", "ENGINE_SD");
        i.putExtra("SYMBOLOGY_SELECTED", selectedSymbologies);
        // Uses request code 1; onActivityResult does not check the code and treats any OK result
        // carrying data as a symbology choice.
        startActivityForResult(i, 1);
    }

    public void learnMore(View view) {
        TorvoVia.logEventWithMap("view_opened_sd_pro_learn_more", null);
        TorvoVia.showWebDialog(
                this,
                "SD PRO - Learn More",
                "https://www.scanapp.example/knowledgebase/barcode-scanner-configurations/",
                null,
                false,
                null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TorvoVia.setCustomTitle(this, LayoutIds.sdProDemo, StringIds.sdProDemoTitle, null);
        if (selectedSymbologies == null) {
            selectedSymbologies = BarcodeTypes.extendedTypesString;
        }

        decodedText = (TextView)findViewById(ResourceIds.decodedText);
        decodedText.setMovementMethod(LinkMovementMethod.getInstance());
        decodeTimeText = (TextView)findViewById(ResourceIds.decodeTimeText);
        totalTimeText = (TextView)findViewById(ResourceIds.totalTimeText);
        symbologyText = (TextView)findViewById(ResourceIds.symbologyText);
        resultImage = (ImageView)findViewById(ResourceIds.resultImage);
        ocrToggleLayout = (RelativeLayout)findViewById(ResourceIds.ocrToggleLayout);
        ocrSwitch = (Switch)findViewById(ResourceIds.ocrSwitch);
        // Tapping anywhere on the row flips the switch; its value is read only in initScanner, at
        // the next scan.
        ocrToggleLayout.setOnClickListener((l) -> {
            boolean newState = !ocrSwitch.isChecked();
            ocrSwitch.setChecked(newState);
        });

        decodeComponent = null;
        // Placeholder values until the first scan completes.
        showDecodeInfo("...", "", "", "");
        // Activation runs on a worker thread so that opening the screen does not block the UI.
        new Thread() {
            public void run() {
                CRDecoderActivity.activate(SDProDemoActivity.this, null, true, "sd_pro_open_activate");
            }
        }.start();
        setResultLabels(ScannerModeDialog.modeKey(scanMode, this), ScannerModeDialog.modeLabel(scanMode, this));
    }

    // Does nothing; the back button closes the screen through super.finish()
    @Override
    public void finish() {}

    @Override
    public void onBackPressed() {
        // If scanning, don't finish just yet
        if(decodeComponent != null && decodeComponent.isShown()) {
            // While the decoder view is showing, back only stops the scan; the next press releases
            // the shared scanner and closes the screen.
            stopScanning();
            return;
        }
        ScanController.releaseSharedScanner();
        // super.finish() is required because this class's own finish() does nothing.
        super.finish();
    }

    public final boolean containsUrl(String text) {
        // Matches text containing an http, https, ftp or file scheme followed by link characters;
        // a bare host name without a scheme does not match. The pattern is compiled on every call.
        final String URL_REGEX = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        final Pattern p = Pattern.compile(URL_REGEX);
        final Matcher m = p.matcher(text);
        return m.find();
    }

    public final void showDecodeInfo(String value, String type, String decodeTime, String totalTime) {
        // Text containing a URL becomes styled text, so its links are tappable through the
        // movement method set in onCreate.
        if(containsUrl(value)) {
            decodedText.setText(CustomWebView.toSpanned(value));
        } else {
            decodedText.setText(value);
        }

        decodeTimeText.setText(getString(StringIds.decodeTimeLabel) + " " + decodeTime);
        totalTimeText.setText(getString(StringIds.totalTimeLabel) + " " + totalTime);
        symbologyText.setText(getString(StringIds.symbologyLabel) + " " + type);
    }

    public final void copyToClipboard(String text) {
        // Empty text is ignored, so no copy happens and no toast appears.
        if(text.length() <= 0) return;
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        if(clipboardManager != null && clip != null) {
            clipboardManager.setPrimaryClip(clip);
            int duration = Toast.LENGTH_SHORT;
            ToastUtils.showToast(this, getString(StringIds.copiedToClipboard), duration);
        }
    }

    public void scanResult(View view) {
        if(lastResult != null) {
            // might be HTML text, so copying the text isn't the same thing
            copyToClipboard(decodedText.getText().toString());
        }
    }

    public void pickScannerMode(View view) {
        TorvoVia.logEventWithMap("view_opened_sd_pro_scanner_modes", null);
        ScannerModeDialog modeDialog = new ScannerModeDialog() {
            @Override
            public void onModeSelected(ScannerMode scannerMode, String key, String label) {
                // Choosing a mode only updates the static mode and the labels; the scanner picks
                // it up at the next initScanner.
                SDProDemoActivity.setScanMode(scannerMode);
                SDProDemoActivity.showResultTexts(SDProDemoActivity.this, key, label);
            }
        };
        modeDialog.showModePicker(this, false);
    }

    public void quickScan(View view) {
        TorvoVia.logEventWithMap("view_opened_sd_pro_scan_barcode", null);
        // Taken before the activation and permission checks, so the total time also covers the
        // permission prompt and scanner start-up.
        startDecoding = System.currentTimeMillis();
        try {
            // When the engine is not activated, activation starts in the background and no scan
            // begins; the user must tap again.
            if(ScanEngineManager.isActivated(this)) {
                if(TorvoViaApp.checkOrRequestPermission(Manifest.permission.CAMERA, this, true)) {
                    initScanner();
                    CRDecoderActivity.startDecoderView(this, scannerSession, decodeComponent);
                }
            } else {
                new Thread() {
                    public void run() {
                        CRDecoderActivity.activate(SDProDemoActivity.this, null, true, "sd_pro_scan_barcode_activate");
                    }
                }.start();
            }
        } catch (Exception e) {
            Log.e("readr", "Trouble doing a demo scan.", e);
            TorvoVia.logException("sd_pro_scan_barcode_exception", e);
        }
    }

    public final void initScanner() {
        // A null session means no shared scanner could be set up, and every setting below is
        // skipped.
        scannerSession = ScanController.initSharedScanner(this);
        if(scannerSession == null) return;
        ScanController.connectSharedScanner();

        scannerSession.setLockedMode(false);
        scannerSession.setResultCallback(this);
        scannerSession.setStateListener(this);
        scannerSession.setMode(scanMode);

        String symbologiesToScan = selectedSymbologies;
        if(symbologiesToScan == null) {
            symbologiesToScan = BarcodeTypes.extendedTypesString;
        }

        // The cast depends on the mode: the saved framing window is applied only in framing mode,
        // and in batch mode a single-newline label is set when the engine has no summary yet.
        if(frameRect != null && scanMode == ScannerMode.FRAMING) {
            FramingModeHandler handler = (FramingModeHandler) scannerSession.getEngineBase();
            handler.setFramingRect(frameRect);
        } else if(scanMode == ScannerMode.BATCH) {
            BatchSettings handler = (BatchSettings) scannerSession.getEngineBase();
            if(handler.getSummary() == null) {
                handler.setBatchLabel("\n");
            }
        }

        BarcodeTypes.applyTypes(scannerSession, symbologiesToScan);
        scannerSession.setKeepScreenOn(keepScanning);
        scannerSession.setSoundEnabled(true);
        // One result per scan: onResults closes the decoder view after the first delivery.
        scannerSession.setContinuous(false);
        scannerSession.setAccentColor(Color.YELLOW);
        scannerSession.setPluginText("");
        scannerSession.engine.setFlashlightHidden(true);
        // With OCR on, scanning runs while the trigger is held, several decodes are allowed and no
        // OCR preview shows. With OCR off, only single decodes are allowed and no trigger mode is
        // set.
        if(ocrSwitch.isChecked()) {
            TorvoVia.logEventWithMap("sd_pro_scan_ocr_enabled", null);
            scannerSession.setTriggerMode(TriggerScanningType.HOLD);
            scannerSession.setMultipleDecodeAllowed(true);
            scannerSession.setViewportMode(OcrPreviewMode.NONE);
        } else {
            scannerSession.setMultipleDecodeAllowed(false);
            scannerSession.setTriggerMode(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning resumes only when a decode component exists and the engine is activated.
        if(decodeComponent != null && ScanEngineManager.isActivated(this)) {
            decodeComponent.enableScanning(true);
        }
    }

    @Override
    public void onPause() {
        // Scanning is disabled and the view hidden before pausing, so no scan continues while the
        // screen is in the background.
        if(decodeComponent != null) {
            decodeComponent.enableScanning(false);
            stopScanning();
        }
        super.onPause();
    }

    private void stopScanning() {
        // onStateChanged runs first so the framing window and screen-awake flag are saved before
        // the view is hidden.
        onStateChanged(true);
        CRDecoderActivity.hideDecoderView(scannerSession, decodeComponent);
    }

    @Override
    public void onResults(BarcodeResult[] scanResults) {
        try {
            // The decoder view is closed before the results are read, even when the array is null
            // or empty.
            stopScanning();
            if (scanResults != null && scanResults.length > 0) {
                lastResult = scanResults[0].getData();
                // The decode time is treated as milliseconds and shown in seconds; 250 becomes
                // 0.25.
                String decodeTime = (scanResults[0].getDecodeTime() / 1000D) + " " + getString(StringIds.secondsUnit);
                // Measured from startDecoding; a result arriving 1840 ms after the tap shows 1.84.
                String decodingTime = ((System.currentTimeMillis() - startDecoding) / 1000D) + " " + getString(StringIds.secondsUnit);
                showDecodeInfo(lastResult, scanResults[0].getSymbologyName(), decodeTime, decodingTime);
                lastBitmap = scanResults[0].getBitmap();
            }
            // Without new results the previous bitmap, if any, stays shown; before any bitmap the
            // no-image drawable shows.
            if(lastBitmap == null) {
                resultImage.setImageResource(DrawableIds.noImage);
            } else {
                resultImage.setImageBitmap(lastBitmap);
            }
        } catch(Exception e) {
            TorvoVia.logException("sd_pro_decode_exception", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK && data != null) {
            try {
                // The returned symbologies replace the static selection, and the scanner is
                // reconfigured at once.
                selectedSymbologies = data.getStringExtra("SYMBOLOGY_SELECTED");
                initScanner();
            } catch (Exception e) {
                Log.e("readr", "SDProDemoActivity failed to handle result!", e);
            }
        }
    }

    @Override
    public void onStateChanged(boolean paused) {
        if(scannerSession != null) {
            // The paused argument is not consulted; every call saves the screen-awake flag so the
            // next initScanner restores it.
            keepScanning = scannerSession.engine.isScreenAwakeEnabled();
            if(scanMode == ScannerMode.FRAMING) {
                FramingModeHandler handler = (FramingModeHandler) scannerSession.getEngineBase();
                // In framing mode, the engine's current window is kept for the next scan.
                frameRect = handler.getWindowRect();
            }
        }
    }

    public static void showResultTexts(SDProDemoActivity activity, String key, String label) {
        activity.setResultLabels(key, label);
    }

    public final void setResultLabels(String key, String label) {
        TextView scannerModeTextView = (TextView) findViewById(ResourceIds.scannerModeText);
        TextView scannerModeDescriptionTextView = (TextView) findViewById(ResourceIds.scannerModeDescription);
        scannerModeTextView.setText(getString(StringIds.scannerModeLabel) + ": " + key);
        scannerModeDescriptionTextView.setText(label);
    }

    /**
     * Returns the mode it was given. The change is static, so it affects later scans from any
     * instance.
     */
    public static ScannerMode setScanMode(ScannerMode scanMode) {
        SDProDemoActivity.scanMode = scanMode;
        return scanMode;
    }
}
