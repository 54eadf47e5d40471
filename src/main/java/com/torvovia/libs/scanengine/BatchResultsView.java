/*
 * Collects barcodes decoded over many camera frames into one list with no duplicates (matched on
 * data and symbology), draws a tinted, numbered quad over each barcode from the latest frame, and
 * hands the batch to listeners once it is complete. onDecode filters and adds results through
 * isOverLimit, findMatch and addResult. onDraw paints the quads and decides whether to submit
 * through dispatchPanoramic or dispatchBatch, and the submitted flag keeps this to one submission
 * until resetState. uniqueResults and bitmaps are parallel lists, and excludedResults holds the
 * results the user turned off. resetState creates those lists and relies on the views built by
 * setupViews.
 */
package com.torvovia.libs.scanengine;

import app.scan.ConfigurablePlugin;
import app.scan.BarcodeResult;
import app.scan.BarcodeScanner;
import app.scan.DecodeListener;
import app.scan.DimenRes;
import app.scan.DrawableRes;
import app.scan.Gs1Decoder;
import app.scan.IdRes;
import app.scan.LayoutRes;
import app.scan.ResultListAdapter;
import app.scan.SmartScanConfig;
import app.scan.StringRes;
import app.scan.Symbology2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.ar.ARFrame;
import com.honeywell.plugins.decode.PanoramicDecodeResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchResultsView extends ConfigurablePlugin {
    /**
     * Static, so it is shared across instances: getExtras stores the current bitmaps list here and
     * onExtraData reuses that same list object.
     */
    public static List previousBitmaps;
    /**
     * Floor for getEffectiveRequiredCount, so at least this many distinct results fit before
     * isOverLimit starts refusing new ones.
     */
    public final int defaultRequiredCount = 200;
    /**
     * Results the user turned off, matched on symbology and data; getAcceptedCount subtracts their
     * count from uniqueResults.
     */
    public List excludedResults;
    public Context context2;
    public Paint excludedPaint;
    public Paint fillPaint;
    /**
     * ARFrame quads from the most recent decode only; onDecode replaces the list, onDraw paints it
     * and onTouchEvent hit-tests it.
     */
    public List highlights;
    public Paint linePaint;
    /**
     * Parallel to uniqueResults: entry i is the bitmap for result i, so both lists must grow and
     * be cleared together.
     */
    public List bitmaps;
    public int failedDecodeCount;
    public boolean autoExclude;
    public BarcodeScanner decoder;
    public TextView summaryText;
    /**
     * Distinct results in first-seen order; an ARFrame's number is its index here plus one.
     */
    public List uniqueResults;
    public SmartScanConfig batchListener;
    public Paint textPaint;
    /**
     * Set once a submission has been dispatched from onDraw; together with submitRequested it
     * blocks further decodes and toggles.
     */
    public boolean submitted;
    public boolean submitRequested;
    /**
     * When set and non-empty, dispatchPanoramic joins several results into one concatenated result
     * using this string.
     */
    public String batchGlue;
    public boolean manualRequired;
    public boolean earlySubmitAllowed;
    /**
     * Count the batch aims for; setScanTotal makes it 200 when no positive total is given.
     */
    public int requiredScanCount;
    public int viewWidth, viewHeight;
    public RelativeLayout panel;
    public ListView resultList;
    public ResultListAdapter resultAdapter;
    /**
     * Total as passed in, kept apart from requiredScanCount so getLabel and buildSummaryText can
     * tell whether a real total was set.
     */
    public int scanTotal = 0;
    public ImageView expandIcon, acceptButton, clearButton;
    public boolean expanded;
    public Gs1Decoder resultFilter;

    /**
     * Builds the four paints, starts with auto-exclude on and manual and early submit off, and
     * inflates the views. The lists stay unset until resetState or onExtraData runs.
     */
    public BatchResultsView(Context context, int scanTotal) {
        super(context);
        context2 = context;
        decoder = BarcodeScanner.getInstance(context);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(4f);
        // A SOLID blur adds a glow outside the outline strokes.
        linePaint.setMaskFilter(new BlurMaskFilter(6f, BlurMaskFilter.Blur.SOLID));
        excludedPaint = new Paint();
        excludedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        excludedPaint.setColor(Color.YELLOW);
        // Alpha 0 hides the fill of excluded quads, so only their outline and label are drawn;
        // included quads get the translucent fillPaint.
        excludedPaint.setAlpha(0);
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.YELLOW);
        textPaint.setStrokeWidth(4f);
        textPaint.setTextSize(60);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(Color.YELLOW);
        fillPaint.setStrokeWidth(1f);
        fillPaint.setAlpha(50);
        setAutoExclude(true);
        setManualRequired(false);
        setEarlySubmitAllowed(false);
        setScanTotal(scanTotal);
        setupViews(context2);
    }

    /**
     * A trigger reset also empties the whole batch and rebuilds the panel.
     */
    @Override
    public void resetTrigger() {
        super.resetTrigger();
        resetState();
    }

    public void setAutoExclude(boolean auto) {
        autoExclude = auto;
    }

    /**
     * Bitmaps are not in the JSON. They come from the static previousBitmaps set by getExtras; if
     * getExtras has not run in this process, each bitmap entry is null. Highlights are not restored.
     */
    @Override
    public void onExtraData(JSONObject data) {
        super.onExtraData(data);
        try {
            // Of the keys getExtras writes, this method reads only the expanded flag and the two
            // result arrays.
            expanded = data.getBoolean("mIsExpanded");
            uniqueResults = parseResults(data.getJSONArray("mUniqueResults"));
            excludedResults = parseResults(data.getJSONArray("mExcludeResults"));
            // When no earlier bitmaps exist, a list of nulls the same size as uniqueResults keeps
            // the two lists parallel.
            updateAdapter(uniqueResults, excludedResults, (bitmaps = previousBitmaps != null ? previousBitmaps
                    : new ArrayList<Bitmap>(Collections.nCopies(uniqueResults.size(), (Bitmap) null))));
            setPanelVisible(hasResults());
            updateSummary();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setResultFilter(Gs1Decoder resultFilter) {
        this.resultFilter = resultFilter;
    }

    /**
     * Expanded shows the whole panel at the bottom, collapsed shows only the summary strip.
     * Example: view height 1000, panel 500, summary 80 gives 500 when expanded and 920 when
     * collapsed.
     */
    public final void updateInputPanelPosition() {
        if (expanded) {
            panel.setTranslationY((float) this.getHeight() - panel.getHeight());
        } else {
            panel.setTranslationY((float) this.getHeight() - summaryText.getHeight());
        }
    }

    public void setEarlySubmitAllowed(boolean earlySubmit) {
        this.earlySubmitAllowed = earlySubmit;
    }

    /**
     * Once a submit is requested or done, new frames are ignored so the batch cannot change under
     * the listeners.
     */
    @Override
    public boolean shouldIgnoreDecode() {
        return super.shouldIgnoreDecode() || submitRequested || submitted;
    }

    public final boolean isAcceptingScans() {
        return !submitRequested && !submitted;
    }

    public final void setPanelVisible(boolean visible) {
        if (visible) {
            panel.setVisibility(VISIBLE);
        } else {
            panel.setVisibility(INVISIBLE);
        }
    }

    /**
     * A single-result batch, which also makes the adapter dim duplicates and drops the
     * "n/required" label form.
     */
    public final boolean isSingleScanMode() {
        return !manualRequired && requiredScanCount == 1;
    }

    public final void updateAdapter(List uniqueResults, List excludedResults, List bitmaps) {
        resultAdapter.setResults(uniqueResults, excludedResults, bitmaps);
        resultAdapter.setDimDuplicates(isSingleScanMode());
    }

    public void setBatchListener(SmartScanConfig batchListener) {
        this.batchListener = batchListener;
    }

    /**
     * Places the accept button at the right edge, just above the panel's top, with half the button
     * margin as padding.
     */
    public final void updateAcceptButton(boolean visible) {
        if (visible) {
            float padding = (float) getResources().getDimensionPixelSize(DimenRes.buttonMargin) / 2;
            acceptButton.setTranslationX(getWidth() - acceptButton.getWidth() - padding);
            acceptButton.setY(panel.getY() - acceptButton.getHeight() - padding);
            acceptButton.setVisibility(VISIBLE);
        } else {
            acceptButton.setVisibility(GONE);
        }
    }

    public final boolean canClear() {
        return uniqueResults.size() > 0 && scanSettings.getSettings().isClearEnabled();
    }

    /**
     * The trigger hint is hidden while the panel is expanded. Otherwise it is pushed up when it
     * would overlap the panel. Example: panel y 900 and padding 10 give 890; a hint at y 850 with
     * height 60 ends at 910, so it moves to 830.
     */
    public final void updateHintVisibility(boolean visible) {
        if (!visible || isExpanded()) {
            triggerButton.setVisibility(GONE);
        } else {
            float triggerPaddingSize = (float) getResources().getDimensionPixelSize(DimenRes.buttonMargin) / 2;
            float newHintY = panel.getY() - triggerPaddingSize;
            if (newHintY < triggerButton.getY() + triggerButton.getHeight()) {
                triggerButton.setY(newHintY - triggerButton.getHeight());
            }
            triggerButton.setVisibility(VISIBLE);
        }
    }

    public final void updateClearButton(boolean visible) {
        if (visible) {
            float padding = (float) getResources().getDimensionPixelSize(DimenRes.buttonMargin) / 2;
            clearButton.setTranslationX(padding);
            clearButton.setY(panel.getY() - clearButton.getHeight() - padding);
            clearButton.setVisibility(VISIBLE);
        } else {
            clearButton.setVisibility(GONE);
        }
    }

    /**
     * Two ways to be complete. With early submit, any accepted count from 1 up to the required
     * count. Manual without early submit needs exactly the required count. Example: early submit,
     * required 5, accepted 3 gives true; with neither flag set it is always false.
     */
    public final boolean isBatchComplete() {
        int count = getAcceptedCount();
        return (earlySubmitAllowed && count > 0 && count <= requiredScanCount) ||
                (manualRequired && !earlySubmitAllowed && count == requiredScanCount);
    }

    /**
     * New results are refused once the list reaches the effective count, but a result already
     * present still passes so its quad keeps updating.
     */
    public final boolean isOverLimit(HSMDecodeResult result) {
        int requiredCount = getEffectiveRequiredCount();
        return uniqueResults.size() >= requiredCount && !containsResult(result);
    }

    /**
     * Expanding also starts scanning, while collapsePanel stops the trigger.
     */
    public final void expandPanel() {
        expanded = true;
        updateInputPanelPosition();
        startScanning();
        expandIcon.setImageResource(DrawableRes.panelExpandedIcon);
    }

    public boolean shouldDrawOverlay() {
        return true;
    }

    public final void updateSummary() {
        String summary = buildSummaryText();
        summaryText.setText(summary);
    }

    /**
     * Copies the accepted results in order, with their bitmaps at matching positions. Outside
     * manual mode it stops at the required count. Example: required 2, results A, B, C with B
     * excluded gives A and C; with required 1 it gives only A.
     */
    public final void collectResults(List resultsList, List bitmapList) {
        boolean manual = manualRequired;
        for (int i = 0; i < uniqueResults.size(); i++) {
            if (!isExcluded((HSMDecodeResult) uniqueResults.get(i))) {
                resultsList.add(uniqueResults.get(i));
                bitmapList.add(bitmaps.get(i));
                if (!manual && resultsList.size() >= requiredScanCount) {
                    return;
                }
            }
        }
    }

    /**
     * A new result is appended with its bitmap and numbered by the list size after the append, so
     * numbering is 1-based. A known result gets a fresh frame with the new corners but keeps its
     * original number.
     */
    public final ARFrame addResult(
            final HSMDecodeResult result,
            final Point topLeft,
            final Point topRight,
            final Point bottomLeft,
            final Point bottomRight
    ) {
        ARFrame foundResult = findMatch(result, topLeft, topRight, bottomLeft, bottomRight);
        if (foundResult == null) {
            uniqueResults.add(result);
            bitmaps.add(decoder.getLastBarcodeBitmap(result));
            if (scanSettings.getSettings().isBatchSound()) {
                SwiftPluginHelper.beep(context2);
            }
            ARFrame resultHighlight = new ARFrame(result, topLeft, topRight, bottomLeft, bottomRight, uniqueResults.size());
            // With auto-exclude off, each new result starts excluded until the user taps it in.
            if (!autoExclude) {
                toggleExclude(result);
            }
            return resultHighlight;
        }
        return foundResult;
    }

    /**
     * Empties every list and counter, then detaches and re-attaches the panel with new layout
     * params.
     */
    public final void resetState() {
        highlights = new ArrayList<>();
        uniqueResults = new ArrayList<>();
        bitmaps = new ArrayList<>();
        submitted = false;
        failedDecodeCount = 0;
        excludedResults = new ArrayList<>();
        submitRequested = false;
        expanded = false;
        // An adapter with no data, so the list shows nothing until updateAdapter passes the new
        // lists.
        resultAdapter = new ResultListAdapter(getContext(), null, null, null);
        resultList.setAdapter(resultAdapter);
        removeView(panel);
        panel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Half the view height; before the first layout getHeight is 0, and onDraw sets it again
        // on every frame.
        panel.getLayoutParams().height = getHeight() / 2;

        panel.setTranslationX(getWidth() - panel.getWidth());
        updateInputPanelPosition();

        addView(panel);
        updateSummary();
        // expanded was set false above, so this takes the collapse path, which also calls
        // stopTrigger.
        if (expanded) {
            expandPanel();
        } else {
            collapsePanel();
        }
        // The panel stays hidden until a decode arrives, when onDecode shows it.
        panel.setVisibility(INVISIBLE);
        // Removing and adding the buttons again puts them after the panel in child order, so they
        // draw on top of it.
        removeView(acceptButton);
        acceptButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(acceptButton);
        removeView(clearButton);
        clearButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(clearButton);
    }

    public final HSMDecodeResult getResultAt(int pos) {
        return resultAdapter.getItem(pos);
    }

    public String getBatchGlue() {
        return batchGlue;
    }

    /**
     * Matches on exact data and symbology. The returned frame carries the stored position plus one
     * as its number.
     */
    public final ARFrame findMatch(HSMDecodeResult result, Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        for (int i = 0; i < uniqueResults.size(); i++) {
            HSMDecodeResult listItem = (HSMDecodeResult) uniqueResults.get(i);
            if (listItem.getBarcodeData().equals(result.getBarcodeData()) && listItem.getSymbology().equals(result.getSymbology())) {
                return new ARFrame(result, topLeft, topRight, bottomLeft, bottomRight, i + 1);
            }
        }
        return null;
    }

    /**
     * Shows only the number when no total was set, the total is 10 or more, or in single scan
     * mode; otherwise shows "number/required", e.g. "2/5".
     */
    public String getLabel(ARFrame res) {
        if (scanTotal <= 0 || scanTotal >= 10 || isSingleScanMode()) {
            return "" + res.number;
        }
        return res.number + "/" + requiredScanCount;
    }

    /**
     * Reverses serializeResults. The stored barcodeIndex is not read, and each result is rebuilt
     * with a null argument and a new zero-filled array for the fields that are not kept in JSON.
     */
    public final List parseResults(JSONArray serializedResults) throws JSONException {
        ArrayList results = new ArrayList();
        for (int i = 0; i < serializedResults.length(); i++) {
            JSONObject item = serializedResults.getJSONObject(i);
            byte[] byteData = Base64.decode(item.getString("barcodeByteData"), Base64.DEFAULT);
            String barcodeData = item.getString("barcodeData");
            int dataLength = item.getInt("length");
            String symbology = item.getString("symbology");
            double decodeTime = item.getDouble("decodeTime");
            long[] symbologyNum = new long[7];
            results.add(new HSMDecodeResult(byteData, barcodeData, dataLength, symbology, decodeTime, null, symbologyNum));
        }
        return results;
    }

    /**
     * Stores the view size that onDecode uses to map image corners into view coordinates; it is
     * refreshed on each draw and size change.
     */
    public final void adjustGUIScalars(int x, int y) {
        viewWidth = x;
        viewHeight = y;
    }

    /**
     * Single scan mode shows only the scanned count. Otherwise it shows scanned and accepted
     * counts, plus the required count when a real total was set. Example: 3 scanned, 1 excluded,
     * total 5 gives the three labels followed by 3, 2 and 5.
     */
    public String buildSummaryText() {
        if (isSingleScanMode()) {
            return context2.getString(StringRes.scannedLabel) + uniqueResults.size();
        }
        String text = context2.getString(StringRes.scannedLabel) + uniqueResults.size() + ", " +
                context2.getString(StringRes.acceptedLabel) + getAcceptedCount();
        if (scanTotal > 0) {
            text += ", " + context2.getString(StringRes.requiredLabel) + requiredScanCount;
        }
        return text;
    }

    /**
     * Position in excludedResults matched on symbology and data, or -1 when absent; toggleExclude
     * uses it to remove the entry.
     */
    public final int indexOfExcluded(HSMDecodeResult result) {
        int i = 0;
        for (HSMDecodeResult excluded : (List<HSMDecodeResult>) excludedResults) {
            if (excluded.getSymbology().equals(result.getSymbology()) &&
                    excluded.getBarcodeData().equals(result.getBarcodeData())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Writes each result's position as barcodeIndex, which parseResults does not read back.
     */
    public final JSONArray serializeResults(List decoded) throws JSONException {
        JSONArray resultArray = new JSONArray();
        for (int i = 0; i < decoded.size(); i++) {
            HSMDecodeResult item = (HSMDecodeResult) decoded.get(i);
            JSONObject json = new JSONObject();
            json.put("barcodeByteData", Base64.encodeToString(item.getBarcodeDataBytes(), Base64.DEFAULT));
            json.put("barcodeData", item.getBarcodeData());
            json.put("length", item.getBarcodeDataLength());
            json.put("symbology", item.getSymbology());
            json.put("decodeTime", item.getDecodeTime());
            json.put("barcodeIndex", i);
            resultArray.put(json);
        }
        return resultArray;
    }

    /**
     * Example: required 5 gives 200, required 300 gives 300.
     */
    public final int getEffectiveRequiredCount() {
        return Math.max(requiredScanCount, defaultRequiredCount);
    }

    /**
     * Subtracts every excluded entry, so the result depends on excludedResults holding only
     * entries of uniqueResults.
     */
    public final int getAcceptedCount() {
        return uniqueResults.size() - excludedResults.size();
    }

    /**
     * After a submit is requested or done the exclusion set is frozen, but the adapter and summary
     * are still refreshed.
     */
    public final void toggleExclude(HSMDecodeResult result) {
        if (isAcceptingScans()) {
            int index = indexOfExcluded(result);
            if (index != -1) {
                excludedResults.remove(index);
            } else {
                excludedResults.add(result);
            }
        }
        updateAdapter(uniqueResults, excludedResults, bitmaps);
        updateSummary();
    }

    public final void collapsePanel() {
        expanded = false;
        updateInputPanelPosition();
        stopTrigger();
        expandIcon.setImageResource(DrawableRes.panelCollapsedIcon);
    }

    /**
     * Outside manual mode, submits once the accepted count reaches the required count. With a
     * batchListener set, it does not fire when accepted equals the effective count. Example: no
     * total and a listener, so required is 200; at 200 accepted this is false and onDraw tries
     * dispatchBatch instead.
     */
    public final boolean shouldAutoSubmit() {
        return !manualRequired && getAcceptedCount() >= requiredScanCount
                && (batchListener == null || getAcceptedCount() != getEffectiveRequiredCount());
    }

    public final boolean isExcluded(HSMDecodeResult result) {
        for (HSMDecodeResult excluded : (List<HSMDecodeResult>) excludedResults) {
            if (excluded.getSymbology().equals(result.getSymbology())
                    && excluded.getBarcodeData().equals(result.getBarcodeData())) {
                return true;
            }
        }
        return false;
    }

    public final boolean containsResult(HSMDecodeResult result) {
        String barcodeData = result.getBarcodeData();
        String symbology = result.getSymbology();
        for (HSMDecodeResult listItem : (List<HSMDecodeResult>) uniqueResults) {
            if (listItem.getSymbology().equals(symbology) && listItem.getBarcodeData().equals(barcodeData)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final boolean hasResults() {
        return uniqueResults.size() > 0;
    }

    /**
     * Each frame's results go through the optional filter first, so deduplication compares the
     * rebuilt data. Results over the limit get no quad, and the quads of earlier frames are
     * replaced.
     */
    @Override
    public void onDecode(HSMDecodeResult[] results) {
        try {
            if (shouldIgnoreDecode()) {
                return;
            }
            List highlightResults = new ArrayList();
            // Passed to the coordinate mapping so front-camera previews are mapped with that
            // setting.
            boolean useFrontCamera = CameraManager.getInstance(context2).usingFrontCamera();
            for (HSMDecodeResult result : results) {
                if (resultFilter != null) {
                    result = resultFilter.rebuildResult(result);
                }
                if (!isOverLimit(result)) {
                    BarcodeBounds r = result.getBarcodeBounds();
                    int origWidth = r.getOriginalImageWidth();
                    int origHeight = r.getOriginalImageHeight();
                    int rotation = SwiftPluginHelper.getScreenRotation(context2);
                    highlightResults.add(addResult(
                            result,
                            SwiftPluginHelper.imgCoordToViewCoord(r.getTopLeft(), viewWidth, viewHeight, origWidth, origHeight, rotation, useFrontCamera),
                            SwiftPluginHelper.imgCoordToViewCoord(r.getTopRight(), viewWidth, viewHeight, origWidth, origHeight, rotation, useFrontCamera),
                            SwiftPluginHelper.imgCoordToViewCoord(r.getBottomLeft(), viewWidth, viewHeight, origWidth, origHeight, rotation, useFrontCamera),
                            SwiftPluginHelper.imgCoordToViewCoord(r.getBottomRight(), viewWidth, viewHeight, origWidth, origHeight, rotation, useFrontCamera)
                            )
                    );
                }
            }
            highlights = highlightResults;
            // Any decode breaks the run of failures that onDecodeFailed counts toward clearing the
            // quads.
            failedDecodeCount = 0;
            updateAdapter(uniqueResults, excludedResults, bitmaps);
            // The panel is shown after every decode call, even when all results were refused.
            setPanelVisible(true);
            updateSummary();
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * The counter is reset here, on a successful decode and in resetState. On the sixth increment,
     * highlights are cleared.
     */
    @Override
    public void onDecodeFailed() {
        super.onDecodeFailed();
        // Clear the highlights after several failed decodes in a row
        failedDecodeCount++;
        if (failedDecodeCount > 5) {
            highlights = new ArrayList<>();
            failedDecodeCount = 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs every frame. It paints the quads, then makes the submit decision, then lays out the
     * panel and buttons.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            adjustGUIScalars(getWidth(), getHeight());
            if (shouldDrawOverlay()) {
                // While quads are on screen the aimer and overlay text are hidden.
                setHideAimer(highlights.size() != 0);
                hideOverlayText = highlights.size() != 0;
                for (ARFrame result : (List<ARFrame>) highlights) {
                    // Closed quad path for the tinted fill; the outline is drawn afterwards as
                    // four separate lines.
                    Path linePath = new Path();
                    linePath.moveTo(result.tl.x, result.tl.y);
                    linePath.lineTo(result.tr.x, result.tr.y);
                    linePath.lineTo(result.br.x, result.br.y);
                    linePath.lineTo(result.bl.x, result.bl.y);
                    linePath.lineTo(result.tl.x, result.tl.y);
                    if (isExcluded(result.result)) {
                        canvas.drawPath(linePath, excludedPaint);
                    } else {
                        canvas.drawPath(linePath, fillPaint);
                    }
                    canvas.drawLine(result.tl.x, result.tl.y, result.tr.x, result.tr.y, linePaint);
                    canvas.drawLine(result.tr.x, result.tr.y, result.br.x, result.br.y, linePaint);
                    canvas.drawLine(result.br.x, result.br.y, result.bl.x, result.bl.y, linePaint);
                    canvas.drawLine(result.bl.x, result.bl.y, result.tl.x, result.tl.y, linePaint);
                    Point centerPoint = result.GetCentroid();
                    String text = getLabel(result);
                    float textWidth = textPaint.measureText(text);
                    // Centres the label horizontally on the quad's centroid; the y value is the
                    // text baseline.
                    canvas.drawText(text, centerPoint.x - (textWidth / 2f), centerPoint.y, textPaint);
                }
            }
            // A panoramic submit (automatic, or requested and complete) takes priority. Otherwise
            // dispatchBatch is tried, and completion is sent only if the batch listener accepted
            // the matches.
            if (!submitted && (shouldAutoSubmit() || (submitRequested && isBatchComplete()))) {
                submitted = true;
                dispatchPanoramic();
            } else if (!submitted && dispatchBatch()) {
                submitted = true;
                dispatchCompletion();
            }
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) panel.getLayoutParams());
            params.height = getHeight() / 2;
            panel.setLayoutParams(params);
            updateInputPanelPosition();
            updateAcceptButton(isBatchComplete());
            updateClearButton(canClear());
            BarcodeScanner scanner = BarcodeScanner.getInstance(context2);
            updateHintVisibility(scanner.isTriggerActive());
        } catch (Exception e) {
            HSMLog.e(e);
        }
        // Outside the try so a new frame is always scheduled, even after an exception, which keeps
        // drawing continuous.
        invalidate();
    }

    @Override
    public void onImage(byte[] data, int len, int width) {
        super.onImage(data, len, width);
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        adjustGUIScalars(w, h);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Raw screen coordinates become view-local by subtracting the view's window position. Only the
     * first quad that holds the point is toggled, and any touch collapses an expanded panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        boolean handled = false;
        if (shouldDrawOverlay()) {
            for (ARFrame result : (List<ARFrame>) highlights) {
                int[] window = new int[2];
                getLocationInWindow(window);
                if (result.IsPointWithin((int) event.getRawX() - window[0], (int) event.getRawY() - window[1])) {
                    toggleExclude(result.result);
                    handled = true;
                    break;
                }
            }
        }
        if (isExpanded()) {
            collapsePanel();
        }
        return handled;
    }

    /**
     * Returns true only when a batchListener exists, there are results and applyMatches accepts
     * them. The bitmap array is sized by the full bitmaps list, so slots past the collected count
     * stay null.
     */
    public final boolean dispatchBatch() {
        if (batchListener != null && uniqueResults.size() > 0) {
            List matchedResults = new ArrayList();
            List bitmapMatches = new ArrayList();
            collectResults(matchedResults, bitmapMatches);
            HSMDecodeResult[] allResults = new HSMDecodeResult[matchedResults.size()];
            Bitmap[] allBitmaps = new Bitmap[bitmaps.size()];
            for (int i = 0; i < bitmapMatches.size(); i++) {
                allResults[i] = (HSMDecodeResult) matchedResults.get(i);
                allBitmaps[i] = (Bitmap) bitmapMatches.get(i);
            }
            BarcodeResult[] resultsArray = decoder.buildResults(allResults, allBitmaps, false);
            return batchListener.applyMatches(resultsArray);
        }
        return false;
    }

    /**
     * Example: glue "," with results A and B gives "A,B".
     */
    public final String joinBarcodes(String glue, List results) {
        List barcodeData = new ArrayList();
        for (HSMDecodeResult result : (List<HSMDecodeResult>) results) {
            barcodeData.add(result.getBarcodeData());
        }
        return TextUtils.join(glue, barcodeData);
    }

    /**
     * Every registered listener is cast to PanoramicDecodeResultListener and gets the collected
     * arrays.
     */
    public final void dispatchPanoramic() {
        List matchedResults = new ArrayList();
        List bitmapMatches = new ArrayList();
        collectResults(matchedResults, bitmapMatches);
        int numResults = matchedResults.size();
        HSMDecodeResult[] allResults = new HSMDecodeResult[numResults];
        Bitmap[] allBitmaps = new Bitmap[numResults];
        for (int i = 0; i < bitmapMatches.size(); i++) {
            allResults[i] = (HSMDecodeResult) matchedResults.get(i);
            allBitmaps[i] = (Bitmap) bitmapMatches.get(i);
        }
        // With a glue string, several results are sent as one concatenated result
        if (!TextUtils.isEmpty(batchGlue) && numResults > 1) {
            String barcodeData = joinBarcodes(batchGlue, Arrays.asList(allResults));
            long[] symbologyNum = new long[7];
            HSMDecodeResult result = new HSMDecodeResult(
                    barcodeData.getBytes(),
                    barcodeData,
                    barcodeData.length(),
                    Symbology2.SESYM_CONCAT_SCAN.getSymbologyString(),
                    0.0,
                    null,
                    symbologyNum
            );
            allResults = new HSMDecodeResult[]{result};
            allBitmaps = new Bitmap[]{allBitmaps[0]};
        }
        for (PluginResultListener resultListener : getResultListeners()) {
            ((PanoramicDecodeResultListener) resultListener).onPanoramicDecodeResult(allResults, allBitmaps);
        }
        signalResultFound(20);
    }

    /**
     * setColor replaces the alpha with the colour's own, so the fill and excluded alphas are set
     * again afterwards.
     */
    @Override
    public void setAccentColor(int accentColor) {
        super.setAccentColor(accentColor);
        linePaint.setColor(accentColor);
        textPaint.setColor(accentColor);
        fillPaint.setColor(accentColor);
        fillPaint.setAlpha(50);
        excludedPaint.setColor(accentColor);
        excludedPaint.setAlpha(0);
    }

    /**
     * Only reached after dispatchBatch returned true, which needs a non-null batchListener, and
     * sends the matches that listener kept.
     */
    public final void dispatchCompletion() {
        for (PluginResultListener resultListener : getResultListeners()) {
            ((DecodeListener) resultListener).onResultsDecoded(batchListener.matchedResults);
        }
        signalResultFound(20);
    }

    /**
     * Besides the state that onExtraData restores, this also records the glue, the flags, the
     * required count and the scanner mode.
     */
    @Override
    public JSONObject getExtras() {
        JSONObject json = new JSONObject();
        try {
            json.put("mUniqueResults", serializeResults(uniqueResults));
            json.put("mExcludeResults", serializeResults(excludedResults));
            // Bitmaps are not serialized; they are handed over through a static field
            previousBitmaps = bitmaps;
            json.put("mIsExpanded", isExpanded());
            json.put("mBatchGlue", batchGlue);
            json.put("mIsEarlySubmitAllowed", earlySubmitAllowed);
            json.put("mIsManualRequired", manualRequired);
            json.put("mRequiredScanCount", requiredScanCount);
            BarcodeScanner scanner = BarcodeScanner.getInstance(context2);
            json.put("scanner_mode", scanner.getScanMode().getScannerModeString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public final void toggleResultAt(int pos) {
        toggleExclude(getResultAt(pos));
    }

    /**
     * Only marks the request; the next onDraw submits if the batch is still complete at that
     * point.
     */
    public final void requestSubmit() {
        if (isBatchComplete() && !submitRequested) {
            submitRequested = true;
        }
    }

    /**
     * Example: 3 sets both fields to 3; 0 leaves scanTotal 0 and makes required 200.
     */
    public void setScanTotal(int count) {
        scanTotal = count;
        requiredScanCount = count;
        if (count <= 0) {
            requiredScanCount = 200;
        }
    }

    /**
     * The panel is inflated without a parent and is attached by resetState. Accept requests a
     * submit, clear resets the batch, a tap on the summary toggles the panel, and list taps toggle
     * a result only while expanded.
     */
    public final void setupViews(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        panel = (RelativeLayout) inflater.inflate(LayoutRes.batchPanel, null, false);
        acceptButton = new ImageView(context);
        acceptButton.setImageResource(DrawableRes.acceptIcon);
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestSubmit();
            }
        });
        clearButton = new ImageView(context);
        clearButton.setImageResource(DrawableRes.clearIcon);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetState();
            }
        });
        expandIcon = (ImageView) panel.findViewById(IdRes.expandIcon);
        summaryText = (TextView) panel.findViewById(IdRes.summaryText);
        summaryText.setTextColor(Color.BLACK);
        summaryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isExpanded()) {
                    collapsePanel();
                } else {
                    expandPanel();
                }
            }
        });
        resultList = (ListView) panel.findViewById(IdRes.resultList);
        resultList.setNestedScrollingEnabled(true);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView a, View v, int position, long id) {
                if (isExpanded()) {
                    toggleResultAt(position);
                }
            }
        });
    }

    public void setBatchGlue(String glue) {
        batchGlue = glue;
    }

    public void setManualRequired(boolean manualScan) {
        this.manualRequired = manualScan;
    }
}
