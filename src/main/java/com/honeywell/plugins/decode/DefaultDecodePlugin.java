package com.honeywell.plugins.decode;

import android.content.Context;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;

/**
 * <h1>DefaultDecodePlugin Class</h1>
 * 
 * Class that implements a unique plug-in for the capture-decode mechanism.
 * 
 */

public class DefaultDecodePlugin extends DecodeBasePlugin
{
   /////////////////////////////////////////////////////////////////////////////
   // public methods ///////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////
   
   public DefaultDecodePlugin(Context appCtx)
   {
      super(appCtx);

   }
   
   @Override
   public void onStart()
   {
      super.onStart();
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
   
   /**
    * Each successful decode batch ends the scan: it beeps if sound is enabled, then finishes the
    * plugin and hands the same results array to listeners.
    */
   @Override
   public void onDecode(HSMDecodeResult[] decodeResults)
   {
      // Exceptions from the base handler, the beep or the listeners are logged here and not passed
      // back to the caller.
      try
      {
         super.onDecode(decodeResults);
         // Beep if sound is enabled
         beepIfSoundEnabled();
         // Send decode results to result listeners
         notifyListeners(decodeResults);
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
   }
   
   @Override
   public void onImage(byte[] grayScaleBuffer, int width, int height)
   {
      super.onImage(grayScaleBuffer, width, height);
   }

   
   /////////////////////////////////////////////////////////////////////////////
   // private methods //////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////   
 
   private void notifyListeners(HSMDecodeResult[] decodeResults)
   {
      try
      {
         // Finish scanning, so the current plugin doesn't get invoked by SDK
         finish();
         
         // Pass the scan results to the result listeners
         for (PluginResultListener l : getResultListeners())
            ((DecodeResultListener)l).onHSMDecodeResult(decodeResults);
      }
      catch (Exception ex)
      {
         HSMLog.e(ex);
      }
   }
}
