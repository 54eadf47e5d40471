/*
 * Feeds an AdapterView with decoded barcode results, one row per result, showing an image, the
 * barcode data and a numbered symbology line. setResults replaces all three lists at once and
 * refreshes the view. A row's position indexes both results and bitmaps. previousResults holds
 * earlier results, which rows are compared with by symbology and data.
 */
package app.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.List;

public class ResultListAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;

    public List<HSMDecodeResult> results;
    public List<HSMDecodeResult> previousResults;
    /**
     * Matched to results by position; it may be shorter, and rows past its end show no image.
     */
    public List<Bitmap> bitmaps;
    public boolean dimDuplicates;

    @Override
    public HSMDecodeResult getItem(int position) {
        return results.get(position);
    }

    public ResultListAdapter(Context context, List<HSMDecodeResult> results, List<HSMDecodeResult> previousResults, List<Bitmap> bitmaps) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setResults(results, previousResults, bitmaps);
    }

    /**
     * A result counts as a duplicate when some earlier result has both equal symbology and equal
     * data.
     */
    public final boolean isDuplicate(HSMDecodeResult result) {
        // No previous results - no duplicates
        for (HSMDecodeResult prevResult : this.previousResults) {
            if (prevResult.getSymbology().equals(result.getSymbology())
                    && prevResult.getBarcodeData().equals(result.getBarcodeData()))
                return true;
        }

        return false;
    }

    public void setDimDuplicates(boolean dim) {
        dimDuplicates = dim;
    }

    public void setResults(List<HSMDecodeResult> results, List<HSMDecodeResult> previousResults, List<Bitmap> bitmaps) {
        // Null lists are replaced by empty ones, so getCount and getView never meet a null list.
        this.results = (results != null) ? results : new ArrayList<HSMDecodeResult>();
        this.previousResults = (previousResults != null) ? previousResults : new ArrayList<HSMDecodeResult>();
        this.bitmaps = (bitmaps != null) ? bitmaps : new ArrayList<Bitmap>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        // A recycled cell keeps its old content, so the image, texts and colours are set on every
        // call; a missing bitmap clears the image with null.
        if (cell == null) {
            cell = inflater.inflate(LayoutRes.layoutResultItem, parent, false);
        }

        ((ImageView)cell.findViewById(IdRes.idImage)).setImageBitmap((position < bitmaps.size()) ? bitmaps.get(position) : null);
        TextView dataLabel = (TextView)cell.findViewById(IdRes.idBarcodeData);
        dataLabel.setText(results.get(position).getBarcodeData());
        final TextView symbologyLabel = (TextView)cell.findViewById(IdRes.idSymbologyLabel);
        // The position is zero-based, so the first row is formatted with 0.
        symbologyLabel.setText(context.getString(StringRes.stringResultFormat, position, results.get(position).getSymbology()));

        // Colours are reset to black first, so a recycled row that was greyed does not stay grey.
        dataLabel.setTextColor(Color.BLACK);
        symbologyLabel.setTextColor(Color.BLACK);

        if (!dimDuplicates) {
            if (isDuplicate(results.get(position))) {
                dataLabel.setTextColor(Color.LTGRAY);
                symbologyLabel.setTextColor(Color.LTGRAY);
            }
        }

        return cell;
    }
}
