/*
 * Wraps the legacy android.hardware.Camera API in a lazily created singleton that opens a camera,
 * configures it, runs preview into one reusable buffer and passes each frame to barcode decoding.
 * Opening picks the front or rear camera from indices found by scanning camera info. It then
 * applies either the parameters saved when that facing was last closed, or a fresh set built by
 * the apply helpers from the device's supported values and any DefaultCameraSettings. After
 * startPreview queues the buffer, each frame goes through the preview callback, optionally hopping
 * to a lazily started handler thread. The frame is trimmed to its first width*height bytes,
 * decoded by the custom decoder, the DecodeManager or both, and the outcome is reported to
 * PluginManager, while a counter of failed decodes triggers autofocus passes. closeCamera saves
 * parameters before release, and destroyInstance closes the camera, quits the thread and drops the
 * singleton.
 */
package com.honeywell.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.honeywell.barcode.CapturedImage;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class Camera_1_Manager
{
  /**
   * Fallback sizes reported by getCameraWidthSize and getCameraHeightSize while no camera or
   * preview size is available; note that the width is 480 and the height is 640.
   */
  private static final int              DEFAULT_WIDTH                = 480, DEFAULT_HEIGHT = 640;
  /**
   * Autofocus cycle length used whenever decodeAttemptsPerAFCycle is zero or negative.
   */
  private static final int              DECODES_PER_AF               = 8;

  /* Object References */
  private static Camera_1_Manager       instance                     = null;
  private final Context                 appContext;
  private Camera                        camera                       = null;
  private DefaultCameraSettings         defaultCameraSettings        = null;
  private CustomDecoder                 customDecoder                = null;

  /* Camera Settings and Parameters */
  private Camera.Parameters             savedRearCameraSettings      = null, savedFrontCameraSettings = null;
  /**
   * Preferred facing for openCamera. When both facings exist it keeps its current value, and it
   * also picks which saved parameter set applySavedCameraParameters reapplies.
   */
  private Boolean                       useFrontFacingCamera         = false;
  /**
   * Set only after a camera object is obtained and cleared by closeCamera; the preview callback
   * ignores frames while it is false.
   */
  private Boolean                       isCameraOpen                 = false;
  /**
   * Records whether flash was last turned on; fallbackFlashMode reads it to decide whether to fall
   * back to torch or on.
   */
  private Boolean                       isFlashEnabled               = false;
  /**
   * All three stay -1 until found; exploreCameraOptions records the last front camera and the
   * first back camera, and openCameraIndex records the one actually opened.
   */
  private int                           openCameraIndex              = -1, rearFacingCameraIndex = -1, frontFacingCameraIndex = -1;
  /**
   * Counts decode attempts since the last autofocus. It starts at 1, so the first cycle triggers
   * one failure earlier than later cycles, which start from 0.
   */
  private int                           iDecAttempt                  = 1;

  /* Manager and other exposed API references */
  private DecodeManager                 decodeMgr                    = null;

  /* Misc */
  public boolean                        keepCameraInitialized        = true;
  /**
   * Set true only when freshly built parameters select macro or auto focus; focusIfRequired does
   * nothing while it is false.
   */
  public boolean                        isAutoFocusSupported         = false;
  /**
   * The only buffer handed to the camera, queued before preview starts and again after each frame.
   */
  public byte[]                         previewBuffer                = new byte[3110400];   // Fits
                                                                                            // one
                                                                                            // 1920x1080
                                                                                            // NV21
                                                                                            // frame
  private boolean                       isPreviewing                 = false;
  /**
   * Zero or less means DECODES_PER_AF is used.
   */
  private int                           decodeAttemptsPerAFCycle     = 0;
  /**
   * When true, failed frames keep counting toward autofocus even while the DecodeManager reports
   * decoding disabled.
   */
  private boolean                       autoFocusWhileNotDecoding    = false;
  /**
   * Updated by setAutofocus from whether the mode string contains continuous.
   */
  public boolean                        isFocusModeContinuous        = false;

  /* Threading */
  private Handler                       handler;
  /**
   * Started lazily by handlerPost and quit by destroyInstance; handler posts onto its looper.
   */
  private HandlerThread                 handlerThread;

  /**
   * Static, so it applies to every instance. When true, the preview callback decodes on the thread
   * that delivered the frame; otherwise the work is posted to the handler thread.
   */
  private static boolean                shouldDecodeOnUIThread       = true;

  /**
   * Overwritten by setLastImage for every decoded frame, so a caller holding the object from
   * getLastImage sees it change.
   */
  private CapturedImage                 lastImage                    = new CapturedImage();
  private CapturedImage                 lastDecodedImage             = new CapturedImage();

  public static void setDecodeOnUIThread(boolean onUIThread)
  {
    shouldDecodeOnUIThread = onUIThread;
  }

  public static boolean isDecodeOnUIThreadEnabled()
  {
    return shouldDecodeOnUIThread;
  }

  /**
   * This method sets flash parameters
   */
  private void applyFlash(Camera.Parameters cameraParameters)
  {
    if (cameraParameters != null)
    {
      //
      // Flash
      //
      String flashMode = fallbackFlashMode(cameraParameters);
      // A null or empty mode leaves the parameters untouched.
      if ((flashMode != null) && !flashMode.isEmpty())
      {
        // Any mode other than off, such as torch or on, counts as flash enabled.
        isFlashEnabled = !"off".equals(flashMode);
        cameraParameters.setFlashMode(flashMode);
      }
    }
  }

  /**
   * This method sets focus mode parameters
   */
  private void applyFocusMode(Camera.Parameters cameraParameters)
  {
    if (cameraParameters != null)
    {
      //
      // Focus Mode
      //
      String sFocusMode = fallbackFocusMode(cameraParameters);
      if ((sFocusMode != null) && !sFocusMode.isEmpty())
      {
        cameraParameters.setFocusMode(sFocusMode);
        // Only these two modes enable decode-driven autofocus in focusIfRequired; continuous or
        // fixed modes leave the flag as it was.
        if (sFocusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO) || sFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
        {
          isAutoFocusSupported = true;
        }
      }
    }
  }

  /**
   * This method sets ISO parameters
   */
  private void applyISOValues(Camera.Parameters cameraParameters)
  {
    if (cameraParameters != null)
    {
      //
      // ISO
      //
      String isoValues = cameraParameters.get("iso-values");
      // iso-values is a vendor key that may be absent, in which case ISO is left alone.
      if ((isoValues != null) && !isoValues.isEmpty() && (isoValues != null))
      {
        String[] arrSupportedISOValues = isoValues.split(",");
        if ((arrSupportedISOValues != null) && (arrSupportedISOValues.length > 0))
        {
          for (String iso : arrSupportedISOValues)
          {
            if (iso != null)
            {
              // The first entry matching 800 in either spelling wins; if none matches, the camera
              // keeps its current ISO.
              if (iso.equals("800") || iso.equalsIgnoreCase("ISO800"))
              {
                cameraParameters.set("iso", iso);
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * This method sets picture size parameters
   */
  private void applyPictureSize(Camera.Parameters cameraParameters)
  {
    if (cameraParameters != null)
    {
      //
      // Picture Size
      //
      List<Camera.Size> listSupportedSizes = cameraParameters.getSupportedPictureSizes();
      if ((listSupportedSizes != null) && !listSupportedSizes.isEmpty())
      {
        // The first size in the supported list is used as the picture size.
        Camera.Size maxSize = cameraParameters.getSupportedPictureSizes().get(0);
        cameraParameters.setPictureSize(maxSize.width, maxSize.height);
      }
    }
  }

  /**
   * This method sets preview format parameters
   */
  private void applyPreviewFormat(Camera.Parameters cameraParameters)
  {
    if (cameraParameters != null)
    {
      //
      // Preview Format
      //
      List<Integer> supportedFormats = cameraParameters.getSupportedPreviewFormats();
      if ((supportedFormats != null) && !supportedFormats.isEmpty())
      {
        // NV21 puts the full-resolution luminance plane first, which is what doPreviewCallback
        // copies as width*height bytes; if NV21 is not offered, the format stays as the camera had
        // it.
        if (supportedFormats.contains(ImageFormat.NV21))
        {
          cameraParameters.setPreviewFormat(ImageFormat.NV21);
        }
      }
    }
  }

  /**
   * This method sets preview fps range parameters
   */
  private void applyPreviewFpsRange(Camera.Parameters cameraParameters)
  {
    if (cameraParameters != null)
    {
      //
      // Preview FPS
      //
      int[] fpsRange = getPreviewFpsRange(cameraParameters);
      if (fpsRange != null)
      {
        // A null range, from an empty list or a caught exception, leaves the current range.
        cameraParameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
      }
    }
  }

  /**
   * This method sets preview parameters
   */
  private void applyPreviewSize(Camera.Parameters cameraParameters)
  {
    if (cameraParameters != null)
    {
      // A failure while choosing a size is logged here so the caller goes on to the remaining
      // settings.
      try
      {
        //
        // Preview Size
        //
        Camera.Size previewSize = getPreviewSize(cameraParameters);
        if (previewSize != null)
        {
          cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        }
      }
      catch (Exception e)
      {
        HSMLog.e(e);
      }
    }
  }

  /**
   * Applies the saved parameters of the selected camera, or builds them from the defaults when none were saved yet.
   */
  private void applySavedCameraParameters()
  {
    try
    {
      if (camera == null)
      {
        return;
      }

      Camera.Parameters tempCameraParameters = null;
      // The saved set is chosen by the preferred facing, while saveCameraParameters files it under
      // the facing of the camera actually opened.
      if (useFrontFacingCamera)
      {
        tempCameraParameters = savedFrontCameraSettings;
      }
      else
      {
        tempCameraParameters = savedRearCameraSettings;
      }

      // Fresh parameters are built only when no set is saved for this facing. After that, the set
      // captured at close time is reapplied as is, so DefaultCameraSettings given later have no
      // effect for that facing within this instance.
      if (tempCameraParameters == null)
      {
        tempCameraParameters = camera.getParameters();
        applyPreviewSize(tempCameraParameters);
        applyPreviewFpsRange(tempCameraParameters);
        applyISOValues(tempCameraParameters);
        // Each helper only edits this one Parameters object; nothing reaches the camera until the
        // single setParameters call below.
        setFocusArea(tempCameraParameters);
        applyFocusMode(tempCameraParameters);
        applyPreviewFormat(tempCameraParameters);
        applyZoom(tempCameraParameters);
        applyFlash(tempCameraParameters);
        applyPictureSize(tempCameraParameters);
        // 100 is the top of the JPEG quality range.
        tempCameraParameters.setJpegQuality(100);
      }
      camera.setParameters(tempCameraParameters);
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  private void applyZoom(Camera.Parameters cameraParameters)
  {
    try
    {
      if ((cameraParameters != null) && cameraParameters.isZoomSupported())
      {
        //
        // Zoom
        //
        int zoomValue = fallbackZoom(cameraParameters);
        // fallbackZoom already limits the value to 0..max, so this check only repeats that bound.
        if (zoomValue >= 0)
        {
          int maxZoomLevel = cameraParameters.getMaxZoom();
          if (zoomValue <= maxZoomLevel)
          {
            cameraParameters.setZoom(zoomValue);
          }
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * A dead media server triggers a full close and reopen, and eviction by another client only
   * closes; any other error code is only logged.
   */
  Camera.ErrorCallback errorCallback = (error, camera) -> {
      HSMLog.e("ERROR: " + error);
      if (error == Camera.CAMERA_ERROR_SERVER_DIED)
      {
        reopenCamera();
      }
      else if (error == Camera.CAMERA_ERROR_EVICTED)
      {
        closeCamera();
      }
  };

  /**
   * With setPreviewCallbackWithBuffer, data is the queued previewBuffer, so the camera has no
   * buffer to fill until doPreviewCallback queues it again, whichever thread runs it.
   */
  Camera.PreviewCallback previewCallback = (data, camera) -> {
      if (isDecodeOnUIThreadEnabled())
      {
        doPreviewCallback(data);
      }
      else
      {
        // The same array goes to the handler thread; since only one buffer exists and it is not
        // yet queued again, no new frame writes into it meanwhile.
        handlerPost(() -> doPreviewCallback(data));
      }
  };

  /**
   * Private, so instances come only from getInstance; construction opens the camera at once, so
   * the first getInstance call waits through any open retries.
   */
  private Camera_1_Manager(Context context)
  {
    HSMLog.trace();

    this.appContext = context;
    decodeMgr = DecodeManager.getInstance(appContext);

    openCamera();
  }

  /**
   * Synchronized because it can run on the camera's callback thread or on the handler thread, and
   * it writes lastImage and the autofocus counter.
   */
  private synchronized void decode(byte[] data, int imageWidth, int imageHeight)
  {
    try
    {
      // lastImage keeps a reference to data, which is the per-frame copy made in
      // doPreviewCallback.
      setLastImage(data, imageWidth, imageHeight); // Saves the current image
      HSMDecodeResult[] dataResults = null;
      if (customDecoder != null)
      {
        // A non-exclusive custom decoder runs alongside the DecodeManager, and its results come
        // first. Example: one custom result and two manager results give an array of three with
        // the custom result at index 0.
        if (!customDecoder.isExclusiveDecoder())
        {
          HSMDecodeResult[] customDecodeResults = customDecoder.customDecode(data, imageWidth, imageHeight);
          if (decodeMgr != null)
          {
            dataResults = decodeMgr.decode(data, imageWidth, imageHeight);
          }
          if (customDecodeResults != null)
          {
            if (dataResults == null)
            {
              dataResults = customDecodeResults;
            }
            else
            {
              // Combine the results of each decoder
              HSMDecodeResult[] combinedResults = new HSMDecodeResult[customDecodeResults.length + dataResults.length];
              System.arraycopy(customDecodeResults, 0, combinedResults, 0, customDecodeResults.length);
              System.arraycopy(dataResults, 0, combinedResults, customDecodeResults.length, dataResults.length);
              dataResults = combinedResults;
            }
          }
        }
        else
        {
          // An exclusive decoder replaces the DecodeManager for this frame.
          dataResults = customDecoder.customDecode(data, imageWidth, imageHeight);
        }
      }
      else if (decodeMgr != null)
      {
        dataResults = decodeMgr.decode(data, imageWidth, imageHeight);
      }

      // A null or empty array counts as a failed decode and advances the autofocus counter.
      if ((dataResults != null) && (dataResults.length > 0))
      {
        // Callback the user with the decoded data
        PluginManager.onDecode(dataResults);
        // A successful decode never starts autofocus.
        focusIfRequired(true);
      }
      else
      {
        PluginManager.onDecodeFailed();
        focusIfRequired(false);
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * Closing saves parameters into the instance, but dropping the instance discards them, so the
   * next getInstance starts from freshly built parameters.
   */
  public static void destroyInstance()
  {
    HSMLog.trace();

    if (instance != null)
    {
      instance.closeCamera();
      if (instance.handlerThread != null)
      {
        // Quitting the looper discards decode work still queued on the thread.
        instance.handlerThread.quit();
      }
      instance = null;
    }
  }

  /**
   * Any facing other than front, including back, maps to the rear type.
   */
  private CameraTypes determineCameraType(Camera.CameraInfo cameraInfo)
  {
    CameraTypes returnValue = null;
    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
    {
      returnValue = CameraTypes.FRONT_CAMERA;
    }
    else
    {
      returnValue = CameraTypes.REAR_CAMERA;
    }
    return returnValue;
  }

  private void doPreviewCallback(byte[] data)
  {
    try
    {
      // Frames arriving while the open flag is false are dropped without queueing the buffer
      // again.
      if ((camera != null) && isCameraOpen)
      {
        if (data != null)
        {
          // The preview size is read from the live parameters each frame, so the copy follows any
          // size change.
          Camera.Parameters cameraParameters = camera.getParameters();
          if (cameraParameters == null)
          {
            return;
          }

          Camera.Size previewSize = cameraParameters.getPreviewSize();
          if (previewSize == null)
          {
            return;
          }

          int heightSize = previewSize.height;
          int widthSize = previewSize.width;

          // Example: at 1280x720 the first 921600 bytes of a 1382400-byte NV21 frame form the
          // luminance plane, and only that part is decoded.
          int minimumSize = (heightSize * widthSize);
          // Only a buffer longer than width*height is decoded; any other buffer is logged and
          // queued again so preview keeps running.
          if (data.length > minimumSize)
          {
            // Get a copy of the data since we will be passing it along to the decoder and then
            // back to a callback function
            byte[] finalData = new byte[minimumSize];
            System.arraycopy(data, 0, finalData, 0, minimumSize);
            // decode runs before onImage, so plugins get the decode outcome before the raw frame.
            decode(finalData, widthSize, heightSize);

            // onImage receives the whole buffer including chroma, and the camera is given that
            // same buffer to refill right after this.
            PluginManager.onImage(data, widthSize, heightSize);
          }
          else
          {
            HSMLog.e("Preview Size Is Not Valid!\r\nThe set preview size is " + widthSize + "x" + heightSize + "\r\nThe image returned is " + data.length
                + "bytes but should be at least " + minimumSize);

            if (isCameraOpen)
            {
              camera.addCallbackBuffer(previewBuffer);
            }

            return;
          }
        }

        // The buffer is queued again after decoding. With setPreviewCallbackWithBuffer the
        // camera delivers no further frames until a buffer is queued.
        if (isCameraOpen)
        {
          camera.addCallbackBuffer(previewBuffer);
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * Scans every camera. A later front camera overwrites an earlier one, while the rear index keeps
   * the first back camera found. Neither index is reset, so a repeat scan only adds to what was
   * found before.
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private void exploreCameraOptions()
  {
    try
    {
      for (int i = 0; i < Camera.getNumberOfCameras(); i++)
      {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(i, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
          frontFacingCameraIndex = i;
        }
        else if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) && (rearFacingCameraIndex == -1))
        {
          rearFacingCameraIndex = i;
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * Returns off when no flash modes are listed, or when the defaults turn flash off. A supported
   * default mode is used as is. Otherwise, or with no defaults, torch and then on are tried, but
   * only if isFlashEnabled was already true. Example: the defaults ask for a mode the camera
   * lacks, flash was on and torch is listed, so torch is returned.
   */
  private String fallbackFlashMode(Camera.Parameters cameraParameters)
  {
    String returnValue = "off";
    if (cameraParameters != null)
    {
      List<String> listFlashModes = cameraParameters.getSupportedFlashModes();
      if (listFlashModes != null)
      {
        if (defaultCameraSettings != null)
        {
          if (!defaultCameraSettings.getFlash())
          {
            returnValue = "off";
          }
          else
          {
            returnValue = defaultCameraSettings.getFlashMode();
            if (!listFlashModes.contains(returnValue))
            {
              if (isFlashEnabled)
              {
                if (listFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                {
                  returnValue = Camera.Parameters.FLASH_MODE_TORCH;
                }
                else
                {
                  if (listFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                  {
                    returnValue = Camera.Parameters.FLASH_MODE_ON;
                  }
                  else
                  {
                    returnValue = "off";
                  }
                }
              }
              else
              {
                returnValue = "off";
              }
            }
          }
        }
        else
        {
          if (isFlashEnabled)
          {
            if (listFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
            {
              returnValue = Camera.Parameters.FLASH_MODE_TORCH;
            }
            else if (listFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
            {
              returnValue = Camera.Parameters.FLASH_MODE_ON;
            }
            else
            {
              returnValue = "off";
            }
          }
          else
          {
            returnValue = "off";
          }
        }
      }
    }
    return returnValue;
  }

  /**
   * Preference order is the defaults' mode when listed, then macro, then auto; auto is also the
   * result when the camera reports no modes.
   */
  private String fallbackFocusMode(Camera.Parameters cameraParameters)
  {
    String returnValue = Camera.Parameters.FOCUS_MODE_AUTO;
    if (cameraParameters != null)
    {
      List<String> arrFocusModes = cameraParameters.getSupportedFocusModes();
      if ((arrFocusModes != null) && !arrFocusModes.isEmpty())
      {
        if ((defaultCameraSettings != null) && arrFocusModes.contains(defaultCameraSettings.getFocusMode()))
        {
          returnValue = defaultCameraSettings.getFocusMode();
        }
        else if (arrFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
        {
          returnValue = Camera.Parameters.FOCUS_MODE_MACRO;
        }
        else if (arrFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
        {
          returnValue = Camera.Parameters.FOCUS_MODE_AUTO;
        }
      }
    }
    return returnValue;
  }

  /**
   * Returns the defaults' zoom when it lies within 0..getMaxZoom, otherwise 0, and 0 when there
   * are no defaults. Example: a default of 5 on a camera whose maximum is 3 gives 0.
   */
  private int fallbackZoom(Camera.Parameters cameraParameters)
  {
    int returnValue = 0;
    if (cameraParameters != null)
    {
      try
      {
        if (defaultCameraSettings != null)
        {
          returnValue = defaultCameraSettings.getZoom();
          int maxZoomLevel = cameraParameters.getMaxZoom();
          if ((returnValue < 0) || (returnValue > maxZoomLevel))
          {
            returnValue = 0;
          }
        }
      }
      catch (Exception e)
      {
        HSMLog.e(e);
      }
    }
    return returnValue;
  }

  /**
   * Example with the default cycle of 8 and decoding enabled: the counter starts at 1, so the
   * seventh straight failure reaches 8, resets it to 0 and calls autoFocus, and after that every
   * eighth failure does.
   */
  private void focusIfRequired(boolean isDecodeSuccessful)
  {
    try
    {
      if (isCameraOpen && (isAutoFocusSupported))
      {
        // If the decoder is disabled and autofocus while not decoding is not allowed (or the decode succeeded),
        // reset the counter to keep the camera from focusing.
        if (((decodeMgr == null) || !decodeMgr.isDecodingEnabled()) && (!autoFocusWhileNotDecoding || isDecodeSuccessful))
        {
          // reset the decode attempt.
          iDecAttempt = 0;
        }

        // Determine if this is the Nth decode we are actually going to look for
        iDecAttempt = iDecAttempt + 1;

        if ((iDecAttempt >= getDecodeAttemptsPerAFCycle()) && !isDecodeSuccessful)
        {
          // reset the decode attempt.
          iDecAttempt = 0;

          // A Decode was not found. Begin focusing.
          camera.autoFocus(null);
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * API Level 9+: Returns the result needed to display correctly the preview image relative to the screen
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private int getDisplayOrientation(int cameraId, int degrees)
  {
    int returnValue = -1;
    try
    {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, cameraInfo);
      int result;

      // Compensate for the current orientation of the screen
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      {
        result = (cameraInfo.orientation + degrees) % 360;
        // Example: an intermediate 90 becomes 270.
        result = (360 - result) % 360; // mirror preview
      }
      else
      {
        result = (cameraInfo.orientation - degrees + 360) % 360;
      }

      returnValue = result;
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }

    return returnValue;
  }

  /**
   * Only the context from the call that creates the instance is kept; later contexts are ignored
   * until destroyInstance clears it.
   */
  public static Camera_1_Manager getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new Camera_1_Manager(context);
    }
    return instance;
  }

  private int[] getPreviewFpsRange(Camera.Parameters cameraParameters)
  {
    int[] returnValue = null;
    try
    {
      // Models whose name contains glass get a fixed range of 30000 to 30000, which in this API's
      // thousandths of a frame per second is 30 fps.
      if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("glass"))
      {
        returnValue = new int[]
        { 30000, 30000 };
      }
      else
      {
        if (cameraParameters != null)
        {
          List<int[]> listPreviewFpsRanges = cameraParameters.getSupportedPreviewFpsRange();
          if ((listPreviewFpsRanges != null) && !listPreviewFpsRanges.isEmpty())
          {
            int FPSRangeSize = listPreviewFpsRanges.size();
            // The last entry of the supported list is taken.
            returnValue = listPreviewFpsRanges.get(FPSRangeSize - 1);
          }
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }

    return returnValue;
  }

  private Camera.Size getPreviewSize(Camera.Parameters cameraParameters)
  {
    Camera.Size returnValue = null;

    if (cameraParameters == null)
    {
      return returnValue;
    }

    try
    {
      // On glass models the first listed size is used instead of the display-matched search.
      if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("glass"))
      {
        List<Camera.Size> listPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        if ((listPreviewSizes != null) && !listPreviewSizes.isEmpty())
        {
          returnValue = listPreviewSizes.get(0);
        }
      }
      else
      {
        returnValue = getOptimalPreviewSize(cameraParameters);
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
      return returnValue;
    }

    return returnValue;
  }

  /**
   * Opens the first front camera in index order and records its index; it returns false when none
   * exists or opening throws, so openCamera can fall back.
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private Boolean openFrontFacingCameraIfAvailable()
  {
    Boolean returnValue = false;

    try
    {
      for (int i = 0; i < Camera.getNumberOfCameras(); i++)
      {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(i, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
          camera = Camera.open(i);
          if (camera != null)
          {
            openCameraIndex = i;
            returnValue = true;
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }

    return returnValue;
  }

  /**
   * Captures the live parameters of the open camera, including zoom, flash or focus changes made
   * since opening, so reopening the same facing restores them.
   */
  private void saveCameraParameters()
  {
    try
    {
      if (camera != null)
      {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The slot is chosen from the opened camera's actual facing, not from
        // useFrontFacingCamera.
        Camera.getCameraInfo(openCameraIndex, cameraInfo);

        Camera.Parameters cp = camera.getParameters();
        if (cp != null)
        {
          if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
          {
            savedFrontCameraSettings = cp;
          }
          else
          {
            savedRearCameraSettings = cp;
          }
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * This method sets a single focus area around the center of the image, if focus areas are supported.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setFocusArea(Camera.Parameters cameraParameters)
  {
    try
    {
      if ((cameraParameters != null) && (cameraParameters.getMaxNumFocusAreas() > 0))
      {
        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        // Camera.Area coordinates run from -1000 to 1000 across the frame, so this rectangle
        // covers the middle third in each direction, at the maximum weight of 1000.
        focusAreas.add(new Camera.Area(new Rect(-333, -333, 333, 333), 1000));
        cameraParameters.setFocusAreas(focusAreas);
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * This method will handle setting the camera orientation relative to the display.
   * 
   * @param rotation
   */
  public void adjustCameraDisplayOrientation(int rotation)
  {
    HSMLog.trace();

    int degrees = 0;
    // Rotation values other than the four constants leave degrees at 0.
    switch (rotation)
    {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }

    try
    {
      // Uses openCameraIndex, so it gives a meaningful result only after openCamera has recorded
      // an index.
      int resultDegrees = getDisplayOrientation(openCameraIndex, degrees);
      // Set the camera display orientation to match the right rotation of the display
      if (camera != null)
      {
        camera.setDisplayOrientation(resultDegrees);
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * This method releases the camera for other uses.
   */
  public void closeCamera()
  {
    HSMLog.trace();

    try
    {
      // Saving comes before release because a released camera can no longer report its parameters.
      saveCameraParameters();

      if (camera != null)
      {
        camera.release();
        isCameraOpen = false;
        isPreviewing = false;
        camera = null;
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * This method handles enabling flash.
   * 
   * @param enableFlash
   */
  public void enableFlash(boolean enableFlash)
  {
    HSMLog.trace();

    try
    {
      if (camera != null)
      {
        Camera.Parameters cameraParameters = camera.getParameters();
        if (cameraParameters != null)
        {
          // When enabling, torch is preferred over on. If neither is listed, the flag is cleared
          // and the mode is left as it was; if no modes are listed at all, the flag is left
          // unchanged.
          if (enableFlash)
          {
            List<String> listFlashModes = cameraParameters.getSupportedFlashModes();
            if ((listFlashModes != null) && !listFlashModes.isEmpty())
            {
              if (listFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
              {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                isFlashEnabled = true;
              }
              else if (listFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
              {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                isFlashEnabled = true;
              }
              else
              {
                isFlashEnabled = false;
              }
            }
          }
          else
          {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            isFlashEnabled = false;
          }
          // The parameters are written back even when nothing in them changed.
          camera.setParameters(cameraParameters);
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  public Camera getCamera()
  {
    return camera;
  }

  /**
   * Falls back to 640 when no camera or preview size is available.
   */
  public int getCameraHeightSize()
  {
    int heightSize = DEFAULT_HEIGHT;
    if (camera != null)
    {
      Camera.Parameters cameraParameters = camera.getParameters();
      if (cameraParameters != null)
      {
        Camera.Size previewSize = cameraParameters.getPreviewSize();
        if (previewSize != null)
        {
          heightSize = previewSize.height;
        }
      }
    }
    return heightSize;
  }

  /**
   * Returns at most one entry per facing, for the first camera of each, and only while a camera
   * object exists; an empty result is returned as null.
   */
  public List<CameraTypes> getCameraIdAndTypeList()
  {
    List<CameraTypes> validCameras = new ArrayList<CameraTypes>();
    try
    {
      if (camera != null)
      {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
          Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
          Camera.getCameraInfo(i, cameraInfo);
          CameraTypes cameraType = determineCameraType(cameraInfo);
          if ((cameraType != null) && !validCameras.contains(cameraType))
          {
            // FRONT_CAMERA and REAR_CAMERA are shared static values, so the id set here stays on
            // them for every other user.
            cameraType.setCameraId("" + i);
            validCameras.add(cameraType);
          }
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }

    if (validCameras.isEmpty())
    {
      return null;
    }
    else
    {
      return validCameras;
    }
  }

  public int getCameraWidthSize()
  {
    int widthSize = DEFAULT_WIDTH;
    if (camera != null)
    {
      Camera.Parameters cameraParameters = camera.getParameters();
      if (cameraParameters != null)
      {
        Camera.Size previewSize = cameraParameters.getPreviewSize();
        if (previewSize != null)
        {
          widthSize = previewSize.width;
        }
      }
    }
    return widthSize;
  }

  /**
   * Returns null unless a camera is open.
   */
  public Camera.Size getCurrentPreviewSize()
  {
    HSMLog.trace();

    if ((camera != null) && isCameraOpen)
    {
      Camera.Parameters cameraParameters = camera.getParameters();
      if (cameraParameters != null)
      {
        return cameraParameters.getPreviewSize();
      }
    }

    return null;
  }

  /**
   * Example: after setDecodeAttemptsPerAFCycle(0) or any negative value, this returns 8.
   */
  public int getDecodeAttemptsPerAFCycle()
  {
    if (decodeAttemptsPerAFCycle > 0)
    {
      return decodeAttemptsPerAFCycle;
    }
    else
    {
      return DECODES_PER_AF;
    }
  }

  /**
   * Returns null when no camera is open.
   */
  public String getFocusMode()
  {
    if (isCameraOpen())
    {
      if (camera != null)
      {
        Camera.Parameters cameraParameters = camera.getParameters();
        if (cameraParameters != null)
        {
          return cameraParameters.getFocusMode();
        }
      }
    }
    return null;
  }

  /**
   * The returned object is the live one that setLastImage overwrites for each frame.
   */
  public com.honeywell.barcode.CapturedImage getLastImage()
  {
    return lastImage;
  }

  public int getLastImageHeight()
  {
    return lastImage.height;
  }

  public int getLastImageWidth()
  {
    return lastImage.width;
  }

  /**
   * Returns -1 when zoom is unsupported or the parameters cannot be read.
   */
  public int getMaxZoomLevel()
  {
    int returnValue = -1;
    if (isZoomSupported())
    {
      try
      {
        Camera.Parameters cameraParameters = camera.getParameters();
        if (cameraParameters != null)
        {
          returnValue = cameraParameters.getMaxZoom();
        }
      }
      catch (java.lang.RuntimeException re)
      {
        HSMLog.e(re);
      }
      catch (Exception e)
      {
        HSMLog.e(e);
      }
    }
    return returnValue;
  }

  /**
   * Getter for the index of the opened camera.
   * 
   * @return int Index of opened camera.
   */
  public int getOpenCameraIndex()
  {
    return openCameraIndex;
  }

  /**
   * Among sizes whose width/height ratio is within 0.4 of the display's long/short ratio and whose
   * area is at least 640x480, picks the largest area not above 921600 pixels, the one closest to
   * 1000000 from below. If none qualifies, the first listed size is returned.
   */
  public Camera.Size getOptimalPreviewSize(Camera.Parameters cameraParameters)
  {
    if (cameraParameters == null)
    {
      return null;
    }

    Camera.Size returnValue = null;
    List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();

    if ((sizes != null) && !sizes.isEmpty())
    {
      returnValue = sizes.get(0);

      try
      {
        final float ASPECT_TOLERANCE = 0.4F;
        final int MinPixels = 640 * 480;
        final int MaxPixels = 1920 * 1080;

        Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int maxDisplay = Math.max(display.getWidth(), display.getHeight());
        int minDisplay = Math.min(display.getWidth(), display.getHeight());
        Point screenResolution = new Point(maxDisplay, minDisplay);

        int minimumSize = 0;
        int defaultDifference = 1000000;
        boolean yet = false;
        // Example: a 1920x1080 display gives a target of about 1.78; 640x480 has a ratio of 1.33,
        // about 0.44 away, and is skipped.
        float targetRatio = (float) screenResolution.x / screenResolution.y;

        for (Camera.Size size : sizes)
        {
          int area = size.width * size.height;
          // Example: 1280x720 has an area of 921600 and a difference of 78400.
          int difference = defaultDifference - area;
          float ratio = (float) size.width / size.height;

          if (Math.abs(targetRatio - ratio) > ASPECT_TOLERANCE)
          {
            continue;
          }
          // A difference under 78400 means an area above 921600, so 1920x1080 is skipped while
          // 1280x720 just passes.
          if ((difference < 78400) || (area > MaxPixels))
          {
            continue;
          }
          if (area < MinPixels)
          {
            continue;
          }

          // The first passing size is always taken, then replaced only by one with a strictly
          // smaller gap, so ties keep the earlier size.
          if ((Math.abs(difference) < minimumSize) || !yet)
          {
            yet = true;
            minimumSize = Math.abs(difference);
            returnValue = size;
          }
        }
      }
      catch (Exception e)
      {
        HSMLog.e(e);
      }
    }

    return returnValue;
  }

  public String getSelectedCamera()
  {
    // Gives -1 as text while no camera has been opened.
    return String.valueOf(openCameraIndex);
  }

  public List<String> getSupportedFocusModes()
  {
    List<String> returnValue = null;
    if (isCameraOpen())
    {
      if (camera != null)
      {
        Camera.Parameters cameraParameters = camera.getParameters();
        if (cameraParameters != null)
        {
          returnValue = cameraParameters.getSupportedFocusModes();
        }
      }
    }
    return returnValue;
  }

  /**
   * Returns -1 when no camera is open or zoom is unsupported; here isZoomSupported only reads the
   * camera that is already open.
   */
  public int getZoom()
  {
    int returnValue = -1;
    if (camera != null)
    {
      Camera.Parameters cameraParameters = camera.getParameters();
      if (cameraParameters != null)
      {
        if (isZoomSupported())
        {
          returnValue = cameraParameters.getZoom();
        }
      }
    }
    return returnValue;
  }

  /**
   * The first post creates and starts the thread at display priority, and later posts reuse it;
   * runnables run one at a time in posting order on that thread.
   */
  public void handlerPost(Runnable runnable)
  {
    if (handlerThread == null)
    {
      handlerThread = new HandlerThread("HSMCameraManagerHandlerThread", android.os.Process.THREAD_PRIORITY_DISPLAY);
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
    }
    handler.post(runnable);
  }

  public boolean isAutoFocusWhileNotDecoding()
  {
    return autoFocusWhileNotDecoding;
  }

  public Boolean isCameraOpen()
  {
    return isCameraOpen;
  }

  public boolean isFlashEnabled()
  {
    HSMLog.trace();

    return isFlashEnabled;
  }

  /**
   * Only on or torch counts, so a camera listing only modes such as auto reports false.
   */
  public boolean isFlashSupported()
  {
    HSMLog.trace();

    boolean returnValue = false;
    // now look through the list to see if it has a flash, if so,
    // get the appropriate name for it.
    try
    {
      if (camera != null)
      {
        List<String> supportedFlashModes = camera.getParameters().getSupportedFlashModes();
        if ((supportedFlashModes != null) && !supportedFlashModes.isEmpty())
        {
          for (String flashMode : supportedFlashModes)
          {
            if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode) || Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode))
            {
              returnValue = true;
              break;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }

    return returnValue;
  }

  /**
   * If no camera is open, this opens the default camera just to read its parameters and releases
   * it in the finally block; a camera that was already open is left open. Returns false if that
   * open fails.
   */
  public boolean isZoomSupported()
  {
    boolean isZoomSupported = false;
    // Only a camera opened here is released again afterwards
    boolean openedCamera = false;
    try
    {
      if (camera == null)
      {
        camera = Camera.open();
        openedCamera = true;
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
      return isZoomSupported;
    }

    try
    {
      Camera.Parameters cameraParameters = camera.getParameters();
      if (cameraParameters != null)
      {
        isZoomSupported = cameraParameters.isZoomSupported();
      }
    }
    catch (java.lang.RuntimeException re)
    {
      HSMLog.e(re);
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
    finally
    {
      if (openedCamera && (camera != null))
      {
        camera.release();
        camera = null;
      }
    }

    return isZoomSupported;
  }

  /**
   * This method disables the camera autofocus when called.
   */
  public void killAutofocus()
  {
    // get the current focus mode so we can save the state of the focus mode later.
    // Possible modes are: auto, infinity, macro,
    try
    {
      if (camera != null)
      {
        // A focus pass in progress is cancelled before the mode changes.
        camera.cancelAutoFocus();
        Camera.Parameters cameraParameters = camera.getParameters();
        if (cameraParameters != null)
        {
          String previousFocusMode = cameraParameters.getFocusMode();
          List<String> listFocusModes = cameraParameters.getSupportedFocusModes();
          if ((listFocusModes != null) && !listFocusModes.isEmpty())
          {
            // setting to infinity will disabled the onboard autofocus
            if (listFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
            {
              cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            }
            else if (listFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
              cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else if (listFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
              cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            // The temporary mode is applied and then the previous mode written straight back, so
            // the camera ends in its original mode. If none of the three modes is listed, both
            // calls apply the unchanged mode.
            camera.setParameters(cameraParameters);

            // restore the previous focus mode
            cameraParameters.setFocusMode(previousFocusMode);
            camera.setParameters(cameraParameters);
          }
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  /**
   * This method executes the logic necessary to open the camera
   */
  public void openCamera()
  {
    HSMLog.trace();

    try
    {
      // Calling this while a camera is already open does nothing.
      if (!isCameraOpen)
      {
        exploreCameraOptions();

        // With both facings present the previous preference is kept; with none found, the method
        // returns and no camera is opened.
        if ((frontFacingCameraIndex >= 0) && (rearFacingCameraIndex == -1))
        {
          useFrontFacingCamera = true;
        }
        else if ((frontFacingCameraIndex == -1) && (rearFacingCameraIndex >= 0))
        {
          useFrontFacingCamera = false;
        }
        else if ((frontFacingCameraIndex == -1) && (rearFacingCameraIndex == -1))
        {
          return;
        }

        Boolean successfulOpen = false;
        if (useFrontFacingCamera)
        {
          successfulOpen = openFrontFacingCameraIfAvailable();
        }
        if (!successfulOpen)
        {
          // Up to ten attempts, sleeping one second after each exception, so this can block for
          // about ten seconds. Camera.open() with no argument opens the first back-facing camera,
          // or returns null if there is none.
          for (int openCameraAttempt = 1; openCameraAttempt <= 10; openCameraAttempt++)
          {
            try
            {
              camera = Camera.open();
              if (camera != null)
              {
                break;
              }
            }
            catch (Exception e)
            {
              HSMLog.d("HSMLog", "Camera Open Fails = " + openCameraAttempt);
              Thread.sleep(1000);
            }
          }
          // This path always records the rear index, which saveCameraParameters and
          // adjustCameraDisplayOrientation then use.
          openCameraIndex = rearFacingCameraIndex;
        }

        if (camera != null)
        {
          isCameraOpen = true;
          // The error callback is attached and parameters applied only when a camera object was
          // obtained.
          camera.setErrorCallback(errorCallback);
          applySavedCameraParameters();
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.e(e);
    }
  }

  public void reopenCamera()
  {
    HSMLog.trace();

    // Closing saves the current camera's parameters, so reopening the same facing reapplies them.
    closeCamera();
    openCamera();
  }

  public void setAutoFocusWhileNotDecoding(boolean allowAutoFocusWhileNotDecoding)
  {
    autoFocusWhileNotDecoding = allowAutoFocusWhileNotDecoding;
  }

  public void setAutofocus(String focusMode)
  {
    try
    {
      if (camera != null)
      {
        Camera.Parameters cameraParameters = camera.getParameters();
        if ((cameraParameters != null) && (focusMode != null) && !focusMode.isEmpty())
        {
          // Do not throw an exception if focus mode is unsupported because we don't want to
          // interrupt the camera.
          cameraParameters.setFocusMode(focusMode);
          camera.setParameters(cameraParameters);

          String currentFocusMode = focusMode.toLowerCase();
          // The continuous flag changes only after setParameters accepted the mode; on an
          // exception it keeps its old value.
          isFocusModeContinuous = currentFocusMode.contains("continuous");
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.trace();
      HSMLog.e(e);
    }
  }

  public void setCustomDecoder(CustomDecoder customDecoder)
  {
    this.customDecoder = customDecoder;
  }

  public void setDecodeAttemptsPerAFCycle(int decodeAttemptsPerAFCycle)
  {
    this.decodeAttemptsPerAFCycle = decodeAttemptsPerAFCycle;
  }

  public void setDefaultCameraSettings(DefaultCameraSettings defaultCameraSettings)
  {
    this.defaultCameraSettings = defaultCameraSettings;
  }

  public void setLastImage(byte[] rawData, int width, int height)
  {
    // rawData is kept by reference, and lineDelta equals width because the copied luminance plane
    // has no row padding.
    lastImage.rawData = rawData;
    lastImage.width = width;
    lastImage.height = height;
    lastImage.lineDelta = width;
  }

  public void setZoom(int zoom)
  {
    try
    {
      if (camera != null)
      {
        Camera.Parameters cameraParameters = camera.getParameters();
        if (cameraParameters != null)
        {
          cameraParameters.setZoom(zoom);
          camera.setParameters(cameraParameters);
        }
      }
    }
    catch (Exception e)
    {
      HSMLog.trace();
      HSMLog.e(e);
    }
  }

  public void startPreview()
  {
    // The isPreviewing guard keeps repeated calls from queueing the buffer again or restarting
    // preview. The buffer is queued before the callback is set, so the first frame has a buffer to
    // fill.
    if (!isPreviewing && (camera != null))
    {
      camera.addCallbackBuffer(previewBuffer);
      camera.setPreviewCallbackWithBuffer(previewCallback);
      camera.startPreview();
      isPreviewing = true;
    }
  }

  public void stopPreview()
  {
    // The flag is cleared even when no camera exists, so a later startPreview can run once a
    // camera is open.
    isPreviewing = false;
    if (camera != null)
    {
      camera.stopPreview();
    }
  }

  /**
   * This method switches between available camera types.
   * 
   * @param enableFrontCamera
   */
  public void switchToFrontFacingCamera(Boolean enableFrontCamera)
  {
    HSMLog.trace();

    // Reopens only when the request differs from the current preference; a null argument throws on
    // unboxing.
    if (enableFrontCamera && !useFrontFacingCamera)
    {
      useFrontFacingCamera = true;
      reopenCamera();
    }
    else if (!enableFrontCamera && useFrontFacingCamera)
    {
      useFrontFacingCamera = false;
      reopenCamera();
    }
  }

  public Boolean usingFrontCamera()
  {
    return useFrontFacingCamera;
  }

}
