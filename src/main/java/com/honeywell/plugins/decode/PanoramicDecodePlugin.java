/*
 * Collects distinct barcodes across successive camera frames until a required count is reached,
 * while drawing each seen barcode's outline, its assigned number and a list of collected data on
 * the view. onStart must run before onDecode or onDraw, because it creates the lists and table
 * they use. onDecode maps each result's corners from image to view coordinates, replaces the
 * overlay frames, and keeps results not yet seen by symbology and data, along with their images.
 * onDraw renders the overlays and, once the distinct count equals the requirement, hands results
 * and images to listeners, then restarts through onStart.
 */
package com.honeywell.plugins.decode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.ar.ARFrame;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <h1>PanoramicDecodePlugin Class</h1>
 * 
 * Class that implements a unique plug-in for the capture-decode mechanism.
 * 
 */

public class PanoramicDecodePlugin extends DecodeBasePlugin
{
   /////////////////////////////////////////////////////////////////////////////
   // private members //////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////
   private int requiredScanCount = 1;
   /**
    * Source of the barcode images stored alongside each kept result.
    */
   private HSMDecoder decoder;
   /**
    * Overlays from the most recent onDecode batch only; replaced whole on each call.
    */
   private List<ARFrame> arFrames;
   /**
    * Parallel to uniqueResults: index i holds the image captured for result i.
    */
   private List<Bitmap> barcodeImages;
   private List<HSMDecodeResult> uniqueResults;
   /**
    * View size used for coordinate mapping; refreshed on size change and on every draw.
    */
   private int viewWidth;
   private int viewHeight;
   private Context appContext;
   /**
    * Failed decodes counted since the last start or the last overlay clear.
    */
   private int iFailures;
   /**
    * Keeps the listener notification from firing more than once per collection session.
    */
   private boolean done;
   private Paint paintFrame, paintText, paintTextWhite, paintSelected;

   // Contains the list of frame numbers, based on barcode data+symbology. These are the frame #s assigned.
   private Hashtable<String, String> frameNumHashTable;
    

   /////////////////////////////////////////////////////////////////////////////
   // public methods ///////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////
   
   public PanoramicDecodePlugin(Context appCtx, int numDecodesRequired)
   {
      // requiredScanCount starts at 1 but is overwritten from numDecodesRequired at the end of
      // this constructor.
      super(appCtx);

      appContext = appCtx;
      paintFrame = new Paint();
      paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
      paintFrame.setColor(Color.GREEN);
      paintFrame.setStrokeWidth(4);
      // A SOLID blur of radius 6 keeps the line and adds a glow around it.
      paintFrame.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.SOLID));   
      
      paintTextWhite = new Paint();
      paintTextWhite.setStyle(Paint.Style.FILL_AND_STROKE);
      paintTextWhite.setColor(Color.WHITE);
      paintTextWhite.setTextSize(45);
      
      paintText = new Paint();
      paintText.setStyle(Paint.Style.FILL_AND_STROKE);
      paintText.setColor(Color.GREEN);
      paintText.setStrokeWidth(4);
      paintText.setTextSize(60);
      
      paintSelected = new Paint();
      paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
      paintSelected.setColor(Color.GREEN);
      paintSelected.setStrokeWidth(1);
      // An alpha of 100 out of 255 makes the filled barcode area translucent, so the barcode stays
      // visible beneath it.
      paintSelected.setAlpha(100);
      
      decoder = HSMDecoder.getInstance(appCtx);
      
      // Number of unique decodes required.
      setDecodeResultRequirement(numDecodesRequired);
   }
   
   @SuppressLint("DrawAllocation")
   @Override
   public void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);
      
      try
      {
         // Reads the current view size before drawing, so mapping in onDecode uses up-to-date
         // dimensions.
         adjustGUIScalars(this.getWidth(), this.getHeight());
         
         // Draw AR indicators around barcodes.
         for (ARFrame frame : arFrames)
         {
            // Draw the outline of the barcode.
            Path path = new Path();
            // Traces tl, tr, br, bl and back to tl to close the quadrilateral that paintSelected
            // fills.
            path.moveTo(frame.tl.x, frame.tl.y);
            path.lineTo(frame.tr.x, frame.tr.y);
            path.lineTo(frame.br.x, frame.br.y);            
            path.lineTo(frame.bl.x, frame.bl.y);
            path.lineTo(frame.tl.x, frame.tl.y);
            canvas.drawPath(path, paintSelected); 

            // Draw the sides with a line.
            canvas.drawLine(frame.tl.x, frame.tl.y, frame.tr.x, frame.tr.y, paintFrame);
            canvas.drawLine(frame.tr.x, frame.tr.y, frame.br.x, frame.br.y, paintFrame);
            canvas.drawLine(frame.br.x, frame.br.y, frame.bl.x, frame.bl.y, paintFrame);
            canvas.drawLine(frame.bl.x, frame.bl.y, frame.tl.x, frame.tl.y, paintFrame);

            // Draw the frame #.
            Point cp = frame.GetCentroid();
            // Shows the barcode's number against the target, e.g. "2/3" for the second distinct
            // barcode of three.
            String frmStr = frame.number + "/" + requiredScanCount;
            double txtLn = paintText.measureText(frmStr);
            // Subtracting half the measured width centres the label horizontally on the centroid;
            // y is the text baseline.
            canvas.drawText(frmStr,(float)(cp.x - txtLn/2.0), (float)cp.y, paintText);
         }
         
         // Baselines start at 45 px and step by 55, so entries land at 45, 100, 155 and so on.
         int y = 45;
         for (int j = 0; j < uniqueResults.size(); j ++)
         {
            canvas.drawText((j+1) + ": " + uniqueResults.get(j).getBarcodeData(), 10, y, paintTextWhite);
            y += 55;
         }
         
         // Notify listeners when the desired # of decodes is received.
         if (!done && uniqueResults.size() == requiredScanCount)
         {
            // NotifyListeners calls onStart, which empties the lists and resets done, so the next
            // session starts clean.
            done = true;
            NotifyListeners();
         }
      }   
      catch (Exception e)
      {
         HSMLog.e(e);
      }
      // Requests another draw every time, so the overlay redraws continuously and picks up frames
      // set by onDecode.
      invalidate();
   }
   
   @Override
   public void onStart()
   {
      super.onStart();
      
      done = false;
      // Clearing the table restarts frame numbering at 1 for the new session.
      frameNumHashTable = new Hashtable<String, String>();
      arFrames = new ArrayList<ARFrame>();
      uniqueResults = new ArrayList<HSMDecodeResult>();
      barcodeImages  = new ArrayList<Bitmap>();
      iFailures = 0;   
   }

   @Override
   public void onStop()
   {
      super.onStop();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }
   
   @Override
   public void setAccentColor(int color)
   {
      super.setAccentColor(color);
      // Accent colour applies to outlines and numbers only; the translucent fill and the white
      // list text keep their own colours.
      paintFrame.setColor(color);
      paintText.setColor(color);
   }
   
   @Override
   public void onSizeChanged (int w, int h, int oldw, int oldh)
   {
      super.onSizeChanged(w, h, oldw, oldh);
      adjustGUIScalars(w, h);
   }  
   
   @Override
   public void onDecode(HSMDecodeResult[] decodeResults)
   {
      try
      {
         super.onDecode(decodeResults);
         
         // Once enough results are held, later batches are ignored entirely, so overlays stop
         // updating until the next reset.
         if (uniqueResults.size() >= requiredScanCount)
            return;
         
         ArrayList<ARFrame> newFrames = new ArrayList<ARFrame>();
         for (HSMDecodeResult decodeResult : decodeResults)
         {
            BarcodeBounds bounds = decodeResult.getBarcodeBounds();
            
            // Get current screen rotation
            int orientation = SwiftPluginHelper.getScreenRotation(appContext);
 
            // Width and height of the original image
            int origWidth = bounds.getOriginalImageWidth();
            int origHeight = bounds.getOriginalImageHeight();
            
            // Convert the image coordinates of the 4-corner points of the barcode
            // to view coordinates.
            Point q1 = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopLeft(), viewWidth, viewHeight, origWidth, origHeight, orientation);
            Point q2 = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopRight(), viewWidth, viewHeight, origWidth, origHeight, orientation);
            Point q3 = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomLeft(), viewWidth, viewHeight, origWidth, origHeight, orientation);
            Point q4 = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomRight(), viewWidth, viewHeight, origWidth, origHeight, orientation);

            // Every decoded barcode gets a number, including repeats and extras beyond the target,
            // so a barcode keeps the same label from frame to frame.
            newFrames.add(new ARFrame(decodeResult, q1, q2, q3, q4, AssignFrameNumber(decodeResult)));
            
            // Only include unique results and those we care about.
            String decData = decodeResult.getBarcodeData();
            String sym = decodeResult.getSymbology();
            // A result is a repeat only when both symbology and data match a kept result.
            Boolean bRepeat = false;
            for (HSMDecodeResult u : uniqueResults)
            {
               if (u.getSymbology().equals(sym) && u.getBarcodeData().equals(decData))
               {
                  bRepeat = true;
                  break;
               }
            }
            
            // The size check runs for each result, so one batch cannot overshoot: with 3 required,
            // 2 held and two new barcodes in a batch, only the first is kept.
            if (!bRepeat && uniqueResults.size() < requiredScanCount)
            {
               beepIfSoundEnabled();
               uniqueResults.add(decodeResult);
               // Takes the image from the decoder's latest frame, cropped by this result's bounds,
               // right after the decode.
               Bitmap bmp = decoder.getLastBarcodeImage(decodeResult.getBarcodeBounds());
               barcodeImages.add(bmp);
            }
         }
         
         // Barcodes absent from this batch lose their outline.
         arFrames = newFrames;                  
      }
      catch (Exception ex)
      {
         HSMLog.e(ex);
      }
   }
   
   @Override
   public void onDecodeFailed()
   {
      super.onDecodeFailed();
      
      // After six failures the overlays are cleared and the count restarts.
      iFailures++;
      if (iFailures > 5)
      {
         arFrames = new ArrayList<ARFrame>();
         iFailures = 0;            
      }
   }   
   
   @Override
   public void onImage(byte[] grayScaleBuffer, int width, int height)
   {
      super.onImage(grayScaleBuffer, width, height);
   }   
   
   /////////////////////////////////////////////////////////////////////////////
   // private methods //////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////
   
   private int AssignFrameNumber (HSMDecodeResult result)
   {
      // The key joins data and symbology with no separator.
      String kStr = result.getBarcodeData() + result.getSymbology();
     
      String v = frameNumHashTable.get(kStr);
      if (v != null)
         return Integer.parseInt(v);
      else
      {
         // The next number is the table size plus one, so barcodes are numbered 1, 2, 3 in
         // first-seen order.
         Integer id = (Integer)(frameNumHashTable.size() + 1);
         frameNumHashTable.put(kStr, id.toString());
         return Integer.parseInt(id.toString());
      }      
   }
   
   private void NotifyListeners()
   {
      // Copies both lists into arrays before onStart below replaces the lists.
      int n = uniqueResults.size();
      HSMDecodeResult[] decArray = new HSMDecodeResult[n];
      for (int i = 0; i < uniqueResults.size(); i ++)
         decArray[i] = uniqueResults.get(i);
         
      int m = barcodeImages.size();
      Bitmap[] barcodeImgArray = new Bitmap[m];
      for (int i = 0; i < barcodeImages.size(); i ++)
         barcodeImgArray[i] = barcodeImages.get(i);
      
      // Pass the scan results to the result listeners
      for (PluginResultListener l : getResultListeners())
         ((PanoramicDecodeResultListener)l).onPanoramicDecodeResult(decArray, barcodeImgArray);
      
      // Signal the end of the plug-in interaction.
      signalResultFound(20);
      
      // Start over and prepare for the next barcodes.
      onStart();
   }    
   
   private void adjustGUIScalars(int w, int h)
   {
      viewWidth = w;
      viewHeight = h;
   }
   
   /**
    * Changing the requirement does not trim results already held; onDraw notifies only when the
    * count equals it exactly.
    */
   public int getDecodeResultRequirement () { return requiredScanCount; }
   public void setDecodeResultRequirement (int n) { requiredScanCount = n; }
   /**
    * Returns the live list, which onStart replaces with an empty one after each notification.
    */
   public List<Bitmap> getLastBarcodeImages() { return barcodeImages; }
}
