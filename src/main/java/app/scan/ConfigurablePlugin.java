/*
 * Overlays scanner controls on a decode plugin: a flash toggle, an on-screen trigger, a zoom seek
 * bar, and a slide-up panel that shows an OCR result for review or editing. The constructor builds
 * the views, and onStart calls refreshUi, which re-reads the shared BarcodeScanner settings and
 * reapplies control visibility, flash, trigger listeners, the input panel layout and the OCR
 * decoder. onDraw repositions the controls on every draw. When the trigger feature is active,
 * decodes reach listeners only while the trigger is pressed. An OCR result shown by showResults
 * pauses decoding until the panel is submitted or dismissed, and both of those paths go through
 * stopTrigger.
 */
package app.scan;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.decode.DecodeResultListener;

import org.json.JSONObject;

public class ConfigurablePlugin extends DecodeBasePlugin {

    /**
     * Scanner object from BarcodeScanner.getInstance. Settings reads, decoding pause and resume,
     * flash and zoom all go through it.
     */
    public BarcodeScanner scanSettings;
    public Context context;

    /**
     * OcrDecoder that updateOverlay creates and installs as the custom decoder while OCR scanning
     * is on, and null otherwise. It is compared by identity to decide whether the installed
     * decoder should be removed.
     */
    public OcrDecoder overlayPlugin;
    /**
     * OCR result shown in the input panel. showResults sets it, submitInputText may replace it
     * with an edited copy, and hideInputPanel clears it.
     */
    public BarcodeResult currentResult;
    public ImageView flashButton;
    public ImageView triggerButton;
    public View progressPanel;
    public EditText textField;
    public SeekBar progressSeekBar;
    public TextView progressLabel;
    public RelativeLayout inputPanel;
    /**
     * When the trigger feature is active and this is false, isAutoScanning is true and decodes are
     * dropped. Clicks set it in toggle mode, touch down and up set it in hold mode, and
     * resetTrigger clears it.
     */
    public boolean triggerPressed;

    /**
     * The panel is moved by translation rather than by layout. When visible it is bottom-aligned:
     * for a 1000 px view and a 500 px panel, translationY is 500. Otherwise translationY equals
     * the view height, which places it just below the view.
     */
    private void updateInputPanelPosition() {

        if (inputPanel.getVisibility() == View.VISIBLE) {
            inputPanel.setTranslationY(getHeight() - inputPanel.getHeight());
        } else {
            inputPanel.setTranslationY(getHeight());
        }
    }

    public ConfigurablePlugin(Context context) {
        super(context);
        this.context = context;
        scanSettings = BarcodeScanner.getInstance(this.context);

        // flashButton and progressPanel are added to this view during setup. inputPanel and
        // triggerButton are only added later, by layoutInputPanel and updateTriggerButton through
        // refreshUi.
        setupViews(this.context);
    }

    private void setupViews(Context context) {

        setupFlashButton(context);
        setupTriggerButton(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The panel is inflated with no parent, so layoutInputPanel gives it layout params and
        // adds it to this view.
        inputPanel = (RelativeLayout) inflater.inflate(LayoutRes.layoutDialog, null, false);

        final Button completeButton = inputPanel.findViewById(IdRes.idRoot);
        final Button cancelButton = inputPanel.findViewById(IdRes.idProgress);
        textField = inputPanel.findViewById(IdRes.idPreview);

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInputText();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputPanel();
            }
        });

        setupProgressPanel(context);
    }

    /**
     * refreshUi touches views. When this is called off the main thread, that work is posted to
     * this view's queue instead of running here; the flag itself is cleared at once.
     */
    public void resetTrigger() {

        triggerPressed = false;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            refreshUi();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    //update UI for trigger
                    refreshUi();
                }
            });
        }
    }

    public JSONObject getExtras() {
        return null;
    }

    public void onExtraData(JSONObject extraData) {
        return;
    }

    /**
     * A decode is ignored exactly when isAutoScanning is true, so onDecode and showResults both
     * skip results while the trigger is active but released.
     */
    public boolean shouldIgnoreDecode() {
        return isAutoScanning();
    }

    /**
     * Only OCR results are taken, and only when the preview mode is not NONE. The first result
     * fills the panel, decoding is paused, and the method returns true. It returns false for null
     * or empty arrays, for non-OCR results, and for OCR results that arrive while
     * shouldIgnoreDecode is true.
     */
    public boolean showResults(final BarcodeResult[] results) {

        if (scanSettings.getViewportMode() != OcrPreviewMode.NONE && results != null && results.length != 0 && results[0].getSymbology() == Symbology2.SESYM_OCR) {
            if (shouldIgnoreDecode()) {
                return false;
            }
            currentResult = results[0];
            inputPanel.setVisibility(View.VISIBLE);
            textField.setText(currentResult.getData());

            // The caret move is posted so it runs on a later pass of the view's queue, after
            // setText, and lands at the end of the text.
            textField.post(new Runnable() {
                @Override
                public void run() {
                    textField.setSelection(textField.getText().length());
                }
            });

            // EDITABLE allows multi-line text entry. Every other preview mode sets TYPE_NULL,
            // which gives the field no text input type.
            if (scanSettings.getViewportMode() == OcrPreviewMode.EDITABLE) {
                textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                textField.setInputType(InputType.TYPE_NULL);
            }

            // startScanning pauses decoding here, so no further results arrive while the panel is
            // open. hideInputPanel resumes decoding through stopTrigger.
            startScanning();
            return true;
        }
        return false;
    }

    /**
     * Pauses decoding on the shared scanner. It is called when a result panel opens and when the
     * trigger is released.
     */
    public void startScanning() {
        scanSettings.pauseDecoding();
    }

    /**
     * Resumes decoding unless the trigger feature is active and not pressed. A released trigger
     * therefore keeps decoding paused after the panel closes.
     */
    public void stopTrigger() {

        if (scanSettings.isTriggerActive()) {
            if (triggerPressed) {
                scanSettings.resumeDecoding();
            }
        } else {
            scanSettings.resumeDecoding();
        }
    }

    /**
     * Re-adds the panel at half this view's height and shifts it right by the view width minus the
     * panel width, then hides it. The panel is removed first because addView throws for a child
     * that already has a parent. Sizes come from getWidth and getHeight, which are 0 before the
     * first layout; onDraw later resets the height. The touch listener consumes every touch on the
     * panel, so those touches never reach onTouchEvent, which would close it.
     */
    public final void layoutInputPanel() {

        removeView(inputPanel);

        inputPanel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputPanel.getLayoutParams().height = getHeight() / 2;
        inputPanel.setTranslationX(getWidth() - inputPanel.getWidth());

        updateInputPanelPosition();

        addView(inputPanel);
        inputPanel.setVisibility(View.INVISIBLE);
        inputPanel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * With false, it only syncs the icon and torch to the stored flash setting. With true, it
     * flips the setting first: stored off becomes on, the icon shows drawableFlashOn, and
     * toggleFlash(true) is called. Any exception is logged, and the steps after it are skipped.
     */
    public final void setFlash(boolean shouldToggle) {
        try {

            boolean currentlyEnabled = scanSettings.getSettings().isFlash();

            if (shouldToggle) {
                currentlyEnabled = !currentlyEnabled;
                scanSettings.setFlashEnabled(currentlyEnabled);
            }

            flashButton.setImageResource(currentlyEnabled ? DrawableRes.drawableFlashOn : DrawableRes.drawableFlashOff);
            scanSettings.toggleFlash(currentlyEnabled);
        } catch (Exception ex) {
            Log.e("ScanEngine", "Trouble updating flash!", ex);
        }
    }

    /**
     * Each call made while OCR scanning is on installs a new OcrDecoder, replacing the previous
     * one. With OCR off, the custom decoder is cleared only if it is this view's decoder or any
     * OcrDecoder, so other custom decoders stay installed.
     */
    public final void updateOverlay() {
        if (scanSettings.isOcrScanning()) {
            OcrDecoder ocrPlugin = new OcrDecoder(context);
            overlayPlugin = ocrPlugin;
            scanSettings.setCustomDecoder(overlayPlugin);
        } else {
            Decoder imageDecoder = scanSettings.getCustomDecoder();
            if (imageDecoder == overlayPlugin || imageDecoder instanceof OcrDecoder) {
                scanSettings.setCustomDecoder(null);
            }
            overlayPlugin = null;
        }
    }

    /**
     * A pressed trigger shows the held icon, and stopTrigger resumes decoding. A released trigger
     * shows the released icon and pauses decoding.
     */
    public final void updateTriggerImage() {
        if (triggerPressed) {
            triggerButton.setImageResource(DrawableRes.drawableTriggerHeld);
            stopTrigger();
        } else {
            triggerButton.setImageResource(DrawableRes.drawableTriggerReleased);
            startScanning();
        }
    }

    /**
     * When the trigger feature is active, the button is re-added (removed first so addView does
     * not fail) and given the listener for the configured mode. Each mode clears the other mode's
     * listener, so switching between toggle and hold leaves only one active. When the feature is
     * inactive, the button is removed.
     */
    public final void updateTriggerButton() {

        if (scanSettings.isTriggerActive()) {

            removeView(triggerButton);
            addView(triggerButton);

            updateTriggerImage();

            if (scanSettings.isToggleTrigger()) {
                triggerButton.setOnTouchListener(null);

                triggerButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        triggerPressed = !triggerPressed;
                        updateTriggerImage();
                    }
                });
            } else if (scanSettings.isHoldTrigger()) {
                triggerButton.setOnClickListener(null);
                triggerButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Hold mode: down presses, and up or cancel releases. Other actions are not consumed.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            triggerPressed = true;
                            updateTriggerImage();
                            return true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            triggerPressed = false;
                            updateTriggerImage();
                            return true;
                        }
                        return false;
                    }
                });
            }
        } else {
            removeView(triggerButton);
        }
    }

    public final void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(textField.getWindowToken(), 0);
    }

    /**
     * Settings are reapplied in a fixed order. Because layoutInputPanel runs here, an open input
     * panel is hidden without currentResult being cleared.
     */
    public final void refreshUi() {

        //auto focus
        boolean shouldAutoFocus = scanSettings.isTriggerActive() || scanSettings.getCustomDecoder() != null;
        // getCustomDecoder is read before updateOverlay runs at the end of this method, so the
        // result reflects the decoder installed by the previous call.
        scanSettings.setAutoFocusWhileNotDecoding(shouldAutoFocus);

        //zoom
        progressPanel.setVisibility(scanSettings.isZoomSupported() && scanSettings.isFlashlightHidden() ? VISIBLE : GONE);
        // This runs after the visibility change because updateZoomLabel only touches the bar and
        // label while the panel is visible.
        updateZoomLabel();

        //flash
        flashButton.setVisibility(!scanSettings.isFlashSupported() || scanSettings.isOrientationLocked() ? GONE : VISIBLE);
        // Passing false re-syncs the icon and torch with the stored setting without flipping it.
        setFlash(false);

        updateTriggerButton();

        layoutInputPanel();

        updateOverlay();
    }

    /**
     * Resumes decoding through stopTrigger, except when the trigger feature is active and
     * released.
     */
    public final void hideInputPanel() {
        currentResult = null;
        inputPanel.setVisibility(View.INVISIBLE);
        hideKeyboard();

        stopTrigger();
    }

    /**
     * Reads the current zoom, mirrors it into the seek bar and label while the panel is visible,
     * and always writes it back with setZoomPercent. A zoom of 40 shows "40%"; a zoom of 0 or
     * below hides the label.
     */
    public final void updateZoomLabel() {

        int zoomLevel = scanSettings.getCurrentZoom();

        if (progressPanel.getVisibility() == View.VISIBLE) {
            progressSeekBar.setProgress(zoomLevel);

            if (zoomLevel > 0) {
                progressLabel.setVisibility(View.VISIBLE);
                progressLabel.setText(zoomLevel + "%");
            } else {
                progressLabel.setVisibility(View.INVISIBLE);
            }
        }

        scanSettings.setZoomPercent(zoomLevel);
    }

    /**
     * True while the trigger feature is on and the button is not pressed. In that state decodes
     * and OCR results are ignored.
     */
    public boolean isAutoScanning() {
        return scanSettings.isTriggerActive() && !triggerPressed;
    }

    @Override
    public void beepIfSoundEnabled() {
        super.beepIfSoundEnabled();
    }

    /**
     * finish() is called before results are delivered. Any exception is logged and stops delivery
     * to the remaining listeners, including the ClassCastException from a listener that is not a
     * DecodeResultListener.
     */
    public final void notifyListeners(HSMDecodeResult[] results) {
        try {

            finish();

            for (PluginResultListener listener : getResultListeners()) {
                DecodeResultListener resultListener = (DecodeResultListener) listener;
                resultListener.onHSMDecodeResult(results);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * While isAutoScanning is true, results are dropped. Otherwise the base class handles them
     * first, and then the listeners are notified.
     */
    @Override
    public void onDecode(HSMDecodeResult[] results) {
        if (!shouldIgnoreDecode()) {
            try {
                super.onDecode(results);
                notifyListeners(results);
            } catch (Exception e) {
                HSMLog.e(e);
            }
        }
    }

    @Override
    public void onDecodeFailed() {
        super.onDecodeFailed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Controls are placed from current sizes on every draw. The flash button goes top-right, inset
     * by the margin. The zoom panel is centred at the top and vertically centred against the flash
     * button. The trigger is centred at the bottom. The input panel is kept at half the view
     * height.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float margin = getResources().getDimensionPixelSize(ColorRes.inputPanelMargin);

        flashButton.setX(getWidth() - flashButton.getWidth() - margin);
        flashButton.setY(getY() + margin);

        int percentage = getResources().getInteger(ButtonRes.progressPanelWidthPercent);
        // Dividing by 100d avoids integer division, which would give 0 for any percentage below
        // 100. For example, 1080 px at 60% gives 648 px.
        int width = (int) (getWidth() * (percentage / 100d));
        if (progressPanel.getWidth() != width) {
            progressPanel.getLayoutParams().width = width;
        }
        progressPanel.setX((getWidth() / 2f) - (progressPanel.getWidth() / 2f));
        int heightOffset = (flashButton.getHeight() - progressSeekBar.getHeight()) / 2;
        progressPanel.setY(getY() + margin + heightOffset);

        float triggerMargin = getResources().getDimensionPixelSize(ColorRes.triggerMargin);

        triggerButton.setX((getWidth() / 2f) - (triggerButton.getWidth() / 2f));
        triggerButton.setY(getY() + getHeight() - (triggerButton.getHeight() + triggerMargin));

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inputPanel.getLayoutParams();
        params.height = getHeight() / 2;
        inputPanel.setLayoutParams(params);

        updateInputPanelPosition();
    }

    @Override
    public void onImage(byte[] data, int width, int height) {
        super.onImage(data, width, height);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshUi();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A touch on this view while the panel is visible closes the panel and consumes the event,
     * acting as cancel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (inputPanel != null && inputPanel.getVisibility() == View.VISIBLE) {
            hideInputPanel();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Clicks flip the stored flash setting through setFlash(true).
     */
    public final void setupFlashButton(Context context) {

        flashButton = new ImageView(context);

        flashButton.setImageResource(DrawableRes.drawableFlashOff);
        flashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFlash(true);
            }
        });
        addView(flashButton);
        flashButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The button is square at the triggerButtonSize dimension but is not added to this view here.
     * updateTriggerButton adds it only when the trigger feature is active.
     */
    public final void setupTriggerButton(Context context) {

        triggerButton = new ImageView(context);
        triggerButton.setImageResource(DrawableRes.drawableTriggerReleased);
        triggerButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        int triggerButtonSize = getResources().getDimensionPixelSize(ColorRes.triggerButtonSize);

        triggerButton.setLayoutParams(new LinearLayout.LayoutParams(triggerButtonSize, triggerButtonSize));
    }

    public final void setupProgressPanel(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root but attachToRoot false gives the panel layout params
        // generated by this view; addView at the end attaches it.
        progressPanel = inflater.inflate(LayoutRes.layoutHelp, this, false);
        progressSeekBar = progressPanel.findViewById(IdRes.idIcon);
        progressLabel = progressPanel.findViewById(IdRes.idCounter);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                scanSettings.setZoomPercent(progress);
                updateZoomLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        addView(progressPanel);
    }

    @Override
    public void setAccentColor(int accentColor) {
        super.setAccentColor(accentColor);

        // API 29 and later tint through BlendMode filters after ThemeHelper.prepareBlendMode.
        // Older versions use the PorterDuff setColorFilter overload. Either way, the seek bar
        // track and thumb get the accent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ThemeHelper.prepareBlendMode();
            progressSeekBar.getProgressDrawable().setColorFilter(BlendModeFilters.createFilter(accentColor, BlendMode.SRC_IN));
            ThemeHelper.prepareBlendMode();
            progressSeekBar.getThumb().setColorFilter(BlendModeFilters.createFilter(accentColor, BlendMode.SRC_IN));
        } else {
            progressSeekBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            progressSeekBar.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        progressLabel.setTextColor(accentColor);
    }

    /**
     * Only non-empty text with a result on hand is submitted. If the text was changed, a copy
     * carrying the new data is sent; otherwise the original is sent. The panel is hidden in every
     * case.
     */
    public final void submitInputText() {
        String submittedText = textField.getText().toString();
        if (!TextUtils.isEmpty(submittedText) && currentResult != null) {
            if (!submittedText.equals(currentResult.getData())) {
                currentResult = currentResult.copyWithData(submittedText);
            }
            scanSettings.handleResults(new BarcodeResult[]{currentResult});
        }
        hideInputPanel();
    }
}
