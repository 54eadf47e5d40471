package com.honeywell.barcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.honeywell.camera.CameraManager;
import com.honeywell.camera.CameraTypes;
import com.honeywell.camera.FullResolutionDecode;
import com.honeywell.camera.HSMCameraPreview;
import com.honeywell.misc.APIVersion;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.plugins.decode.DefaultDecodePlugin;

import java.util.HashMap;

/**
 *   Honeywell HSMDecoder SDK
 */
public class HSMDecoder {
	
	/**
	 * Holds at most one decoder per process until disposeInstance clears it.
	 */
	private static HSMDecoder instance = null;
	/**
	 * This is the context from the first getInstance call. It is kept for the life of the instance
	 * and used for the preview intent, toasts and the version check.
	 */
	private Context context = null;
	
	private CameraManager cameraMgr = null;
	private DecodeManager decodeMgr = null;
	/**
	 * Holds the System.currentTimeMillis() value of the last accepted scan launch, shared by both
	 * scan methods. It starts at 0, so the first scan is never locked out.
	 */
	private Long scanLockoutTimer = 0L;

	/**
	 * Built once from the first context and reused for every scanBarcode call.
	 */
	private Intent previewIntent = null;
    /**
     * Registered with PluginManager only while it has at least one result listener.
     */
    private DefaultDecodePlugin decodePlugin = null;
	
	/**
	 * Constructor is private because this is a singleton class
	 * Constructor uses the passed in context to get the managers for the decoding engine and camera
	 * @param context The passed in context, you will probably want to use the context from your UIs activity.
	 */
	private HSMDecoder(Context context)
	{	
		HSMLog.trace();
		
		try
		{
			this.context = context;
			previewIntent = new Intent(context, HSMCameraPreview.class);
			
			cameraMgr =  CameraManager.getInstance(context);
			
			decodeMgr = DecodeManager.getInstance(context);

			// On this early return decodePlugin stays null. scanBarcode and
			// scanBarcodeFullResolution then show a toast instead of launching.
			if (decodeMgr == null)
			{
				Toast.makeText(context, "This app is no longer valid, please contact a representative.", Toast.LENGTH_LONG).show();
				return;
			}
			
			// The field starts as null, so this always creates the default plugin on a fresh
			// instance.
			if (decodePlugin == null)
			{
				decodePlugin = new DefaultDecodePlugin(context);
			}
			//To override replace decodePlugin with a custom plugin that extends SwiftPlugin
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
   	}
	
	/**
	 * Clear all listeners and unregister plugins
	 * Optional call on application exit
	 */
	private void dispose()
    {
		HSMLog.trace();
		
    	try
    	{	
    		// The default plugin is disposed before the plugin manager is stopped and cleared,
    		// then the decoder is destroyed, and the camera is released last. A failure at any
    		// step skips the steps after it.
    		if(decodePlugin != null)
    		{
    			decodePlugin.dispose();
    			decodePlugin = null;
    		}
    		
    		//Cleanup extra plugins
    		PluginManager.stopPlugins();
    		PluginManager.removeAllPlugins();
    		
    		//Keep this class clean, and dispose DecodeManager and CameraManager. 
    		DecodeManager.destroyInstance();
			cameraMgr.dispose(); // Release the camera
    	}
    	catch(Exception ex)
        {
    		HSMLog.e(ex);
		}
    }
	
	/**
	 * Cleanup current HSM Decoder Connection, completely destroying library object
	 * Same affect as dispose() but also releases object instance
	 * Optional call on application exit
	 */
	public static void disposeInstance()
	{
		try
    	{
    		if(instance != null)
    		{
				// dispose catches its own exceptions, so the instance is always cleared. The next
				// getInstance then builds a fresh object with the context passed at that time.
				instance.dispose();
				instance = null;
    		}
    	}
    	catch(Exception ex)
        {
    		HSMLog.e(ex);
		}
	}
	
	/**
	 * @return returns the current api version as MAJOR.MINOR.REVISION
	 */
	public static String getAPIVersion()
    {    	
    	return APIVersion.getVersion();	
	}
	
	/**
	 * Will return a HSMDecoder object instance, the constructor is private so you can only create one instance of this object
	 * Pass in your UIs activity context so the HSMCameraPreview can be launched in you UIs context/activity
	 *
	 * Example: Create an instance of HSMDecoder and add an HSMDecodeResultListener so the scanned data is processed.
	 * <pre>
	 * {@code
	 * HSMDecoder hsmDecoder = HSMDecoder.getInstance(MyActivity.this);
	 * hsmDecoder.addResultListener(new HSMDecodeResultListener() {
	 *    @Override
	 *    public void onDecodeComplete(HSMDecodeResult decodeResult, BarcodeBounds barcodeBounds, Bitmap barcodeImage) {
	 *      //Run on UI Thread if you need to update UI
	 *          MyActivity.this.runOnUiThread(new Runnable() {
	 *			    @Override
	 *			    public void run() {
	 *                  //Update your UI with the decodeResults here
	 *              }
	 *          }
	 *    }
	 * });
	 * }
	 * </pre>
	 *
	 * 
	 * Save this instance so this method does not need to be called on every scan or you will create multiple instances of this object
	 */
    public static HSMDecoder getInstance(Context context)
    {
    	
    	// The context is used only when no instance exists. Later calls return the existing object
    	// and ignore the context they pass.
    	if(instance == null)
    	{
			instance = new HSMDecoder(context);
    	}
    	
    	return instance;
	}
    
    /**
     * Add listener to watch for decoded results you want to listen for
     * when the decode engine detects a barcode you will be notified.
     * @param listener The callback interface you want to add.
     */
    public void addResultListener(DecodeResultListener listener)
    {
    	try
    	{
	    	HSMLog.trace();
	    	
	    	// The size is checked before the add, so the plugin is registered only when the first
	    	// listener arrives. This keeps it registered once for as long as it has listeners.
	    	if(decodePlugin.getResultListeners().size() == 0)
	    		registerPlugin(decodePlugin);
	    	
	    	decodePlugin.addResultListener(listener);
    	}
    	catch(Exception ex)
    	{
    		HSMLog.e(ex);
    	}
	}
	
    /**
     * Decodes a single image, must be a Greyscale Image in JPG format
     * @param imageData
     * @param imageWidth
     * @param imageHeight
     * @return a list of HSMDecodeResults parsed from the image
     */
	public HSMDecodeResult[] decodeImage(byte[] imageData, int imageWidth, int imageHeight)
    {
		HSMLog.trace();
		
		HSMDecodeResult[] results = null;
		 
		try
		{
			// Returns null when there is no decoder or when decoding throws, so callers must check
			// for null as well as an empty array.
			if (decodeMgr == null)
	    		return results;

			results = decodeMgr.decode(imageData, imageWidth, imageHeight);
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
    	}
		
		return results;
	}

	/**
	 * Disable list of symbologies
	 * @param symbologyIds a symbology Id list
	 * @see <a href="../../../doc-files/Key.html">Valid symbology ids</a>
	 */
	public void disableSymbology(int[] symbologyIds)
	{
		try
		{
			HSMLog.trace();
			HashMap<String,String> resultMap = new HashMap<String, String>();

			for (int i : symbologyIds)
			{
				resultMap.put("Id", String.valueOf(i));
			}

			for (int i = 0; i < symbologyIds.length; i++)
			{
				int disableVal = 0;

				// Ids 1-30 are all controlled through one shared property
				if(symbologyIds[i] >= 1 && symbologyIds[i] <= 30)
				{
					// For ids 1 to 30 the shared property is set to 0 whatever the id, so one call
					// here covers the whole range.
					decodeMgr.SetProperty(437321729, disableVal);
				}
				else
				{
					decodeMgr.SetProperty(symbologyIds[i], disableVal);
				}
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Enables aimer overlay
	 * @param enable true or false to enable or disable the overlay.
	 */
	public void enableAimer(boolean enable)
	{
		try
		{
			HSMLog.trace();
			decodePlugin.enableAimer(enable);
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Every time the camera preview is processed for a decode, the camera image gets converted to RGB 
	 * this is for the bitmap returned from the onDecoded callback or getLastBarcodeImage(), getLastImage, 
	 * this is also done to overlay the aimer bounds or any text
	 * This mode showed little to no improvement until the barcodes were very blurry
	 */
	public void enableAutoContrastText(boolean enable)
	{
		try
		{
			HSMLog.trace();
			decodePlugin.enableAutoContrastText(enable);
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * If this is set to true, the decode engine and camera preview will continue to decode without stopping.
	 * If false, the decode engine will be set to standby to prevent battery drain.
	 * @param enable
	 *
	 * <b>ex</b>.
	 * <pre>
	 * {@code
	 * HSMDecoder hsmDecoder = HSMDecoder.getInstance(HSMMainActivity.this);
	 * hsmDecoder.enableDecoding(true);
	 *
	 * When not using the HSMCameraPreview to scan barcodes you can set the decoder to standby using disableDecoding.
	 * Basic calls to enable and disable decoding
	 *
	 * hsmDecoder.enableDecoding(false);
	 * }
	 * </pre>
	 */
	public void enableDecoding(boolean enable)
	{
		try
		{
			HSMLog.trace();
			if(decodeMgr != null)
			{
				decodeMgr.enableDecoding(enable);
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Flash the flash light bar on the back of the device after a successful decode
	 * Currently only works with onboard camera
	 * @param enable true or false to enable or disabled flash on decode
	 */
	public void enableFlashOnDecode(boolean enable)
	{
		try
		{
			HSMLog.trace();
			if(decodePlugin != null)
			{
				decodePlugin.enableFlash(enable);
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Shift JIS is a character encoding for the Japanese language
	 * This will enable this encoding format which will be used to look at every barcodes data
	 * @param enable true or false to enable or disabled Guessing Shift JIS
	 *
	 * <pre>
	 * {@code
	 * HSMDecoder hsmDecoder = HSMDecoder.getInstance(HSMMainActivity.this);
	 * hsmDecoder.enableGuessingShiftJIS(true);
	 * }
	 * </pre>
	 */
	public void enableGuessingShiftJIS(boolean enable)
	{
		if(decodeMgr != null)
		{
			decodeMgr.enableGuessingShiftJIS(enable);
		}
	}
	
	/**
	 * Enable Success Beep after a successful decode
	 * @param enable true or false to enable or disabled Success beep on decode
	 */
	public void enableSound(boolean enable)
	{
		try
		{
			HSMLog.trace();
			decodePlugin.enableSound(enable);
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Enable decoder to decode list of symbologies
	 * @param symbologyIds a symbology Id list
	 * @return returns true if all symbologies were enabled successfully
	 * @see <a href="../../../doc-files/Key.html">Valid symbology ids</a>
	 */
	public boolean enableSymbology(int[] symbologyIds) 
	{
		boolean isEnabled = true;
		
		try 
		{
			HSMLog.trace();
			HashMap<String, String> resultMap = new HashMap<String, String>();

			for(int i : symbologyIds)
			{
				resultMap.put("SymbologyId", String.valueOf(i));
			}

			for (int i = 0; i < symbologyIds.length; i++)
			{
				int enableVal = 1;

				// Ids 1-30 are all controlled through one shared property
				if (symbologyIds[i] >= 1 && symbologyIds[i] <= 30)
				{
					// For ids 1 to 30 the value written to the shared property is the id itself,
					// not 1. Because &= always evaluates its right side, every id is still written
					// after an earlier failure.
					isEnabled &= (decodeMgr.SetProperty(437321729, symbologyIds[i]) == 1 ? true : false);
				}
				else
				{
					switch (symbologyIds[i])
					{
						// These ids are written with the values given below instead of 1. Any
						// other id outside 1 to 30 gets 1.
						case 436371457:
							enableVal = 127;
							break;
						case 436367361:
						case 436375553:
							enableVal = 3;
							break;
						case 436379649:
							enableVal = 15;
							break;
						default:
							enableVal = 1;
					}

					// The result stays true only if every SetProperty call returned 1. An empty
					// array writes nothing and returns true.
					isEnabled &= (decodeMgr.SetProperty(symbologyIds[i], enableVal) == 1 ? true : false);
				}
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
			// A null array or a failing call lands here. Ids before the failure may already have
			// been written even though false is returned.
			return false;
		}
		
		return isEnabled;
	}
	
	/**
	 * Enable decoder to decode a symbology
	 * @param SymbologyId the symbology id you want to enable
	 * @return returns true if successful
	 * @see <a href="../../../doc-files/Key.html">Valid symbology ids</a>
	 */
	public boolean enableSymbology(int SymbologyId) 
	{
		boolean isEnabled = false;
		
		try 
		{
			// A single id is wrapped in an array, so it follows the same rules as the array
			// overload, including the shared property for ids 1 to 30.
			int[] symbologyId = new int[] {SymbologyId};
			isEnabled = enableSymbology(symbologyId);
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}
		
		return isEnabled;
	}
	
	/**
	 * Camera types, front, back, auto or url
	 * @return
	 */
	public CameraTypes getActiveCamera()
    {
		try
		{
	    	HSMLog.trace();
	    	
	    	return cameraMgr.getActiveCamera();
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
		
		return null;
	}

	/**
	 * @return the height of the camera image in pixels
	 */
	public int getCameraHeightSize() 
	{
		int cameraHeight = -1;
		
		HSMLog.trace();

		try
		{
			if (cameraMgr == null)
	    		return cameraHeight;
			
	    	// Asking for the size opens the camera if it is closed, and it stays open after this
	    	// returns. -1 means no manager or a failure.
	    	if(cameraMgr.isCameraOpen() == false)
			{
	    		cameraMgr.openCamera();
			}
			
			cameraHeight = cameraMgr.getCameraHeightSize();
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}

		return cameraHeight;
	}
	
	/**
	 * @return the width of the camera image in pixels
	 */
	public int getCameraWidthSize()
    {
		int cameraWidth = -1;
		
		HSMLog.trace();

		try
		{
			if (cameraMgr == null)
	    		return cameraWidth;
			
	    	// As with the height, this opens the camera as a side effect, and -1 means no manager
	    	// or a failure.
	    	if(cameraMgr.isCameraOpen() == false)
			{
	    		cameraMgr.openCamera();
			}
			
			cameraWidth = cameraMgr.getCameraWidthSize();
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}

		return cameraWidth;
	}
	
	/**
	 * Use property ids and pass into this call to get a property value
	 * @param PROP_ID The property Id you want to get the value for
	 * @return the value of the Property Id passed in. returns -1 if not supported
	 */
	public int getDecoderProperty(int PROP_ID)
    {
		int value = -1;
		
		try 
		{
			HSMLog.trace();
			
			if (decodeMgr == null)
	    		return value;
			
			// -1 is returned both when there is no decoder and when the read throws.
			value = decodeMgr.GetProperty(PROP_ID);
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}
		
		return value;
	}
	
	/**
	 * @return returns the current decode engine version and supported linear models 
	 */
	public String getDecoderVersion() 
	{
		String engineVersion = "";

		try
		{
			HSMLog.trace();
			
			if (decodeMgr == null)
	    		return engineVersion;

			// Reports 0 and 1 are always added. Report 2 is added only when the decoder is active.
			engineVersion += decodeMgr.ReportDecoderVersion(0);
			engineVersion += decodeMgr.ReportDecoderVersion(1);
			
			//Don't display decoder info from Disabled Decoder
			if (DecodeManager.getInstance(context).isActivated() == false)
			{
				// If a later call throws, the catch returns whatever was appended up to that
				// point.
				engineVersion += "decoder inactive\r\n";
			}
			else 
			{
				engineVersion += decodeMgr.ReportDecoderVersion(2);
			}
			
			engineVersion += "LM Version: " + decodeMgr.GetLMRevision();

			return engineVersion;
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
		
		return engineVersion;
	}
	
	/**
	 * The HSMDecoder class utilizes auto-focus primarily, which allows it to more effectively decode stationary barcode symbols.
	 * When a camera image is captured, the HSMDecoder engine makes a defined number of decoding attempts on each of the first two color planes it analyzes. 
	 * Once these frames have been processed, the image is discarded, and focus is updated. The default number of decode attempts has been shown to be an effective 
	 * minimum value on most handheld devices, however, in situations where autofocusing is either not desired, or not possible, more decode attempts may be needed 
	 * in order to read successfully stationary symbols. Setting this value to "-1" will result in a non-autofocused mode 
	 * of operation, wherein images will be continuously decoded and then discarded until a successful read is made.
	 * 
	 * @return retrieves the current number of decodes attempts per frame, returns -1 if failure.
	 */
	public int getDecodesPerAFCycle()
    {
		int numAttempts = -1;
		
		HSMLog.trace();

		try
		{
			if (cameraMgr == null)
	    		return numAttempts;
			
			numAttempts = cameraMgr.getDecodeAttemptsPerAFCycle(); //numAttempts will remain -1 if it fails
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}

		return numAttempts;
	}

	/**
	 * Retrieve only the last barcode image that was decoded, this image is cropped and converted to
	 * A Greyscale bitmap from the raw image data
	 * @param barcodeBounds the barcode bounds of the successfully decoded barcode
	 * @return the cropped image bitmap of the decoded barcode
	 */
	public Bitmap getLastBarcodeImage(BarcodeBounds barcodeBounds)
	{
		Bitmap barcodeImage = null;
		
		try
		{
			HSMLog.trace();
			
			if (cameraMgr == null)
	    		return barcodeImage;

			byte[] image = null;
			
			image = cameraMgr.getLastImage();
			
			if (image != null)
			{
				// The last raw frame is cropped to the barcode bounds and encoded as a greyscale
				// JPEG at quality 100, then decoded back into a Bitmap.
				image = ImageUtils.CreateCroppedGreyscaleJpg(image, cameraMgr.getLastImageWidth(), cameraMgr.getLastImageHeight(), barcodeBounds, 100);
				barcodeImage = BitmapFactory.decodeByteArray(image, 0, image.length);
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
		
		return barcodeImage;
	}
	
	/**
	 * Retrieves the last image used for the decode engine
	 * This will only return the last captured image, if the decode engine detects a barcode
	 * the barcodeImage returned from the onDecode callback will be a cropped image of that barcode.
	 * @return the bitmap of the decoded image
	 */
	public Bitmap getLastImage()
    {
		Bitmap lastImage = null;
		
		try
		{
			HSMLog.trace();
			
			if (cameraMgr == null)
	    		return lastImage;

			byte[] image = null;
			
			image = cameraMgr.getLastImage(); //image will remain null if it fails
			
			if (image != null)
			{
				lastImage = ImageUtils.CreateGreyscaleBitmap(image, cameraMgr.getLastImageWidth(), cameraMgr.getLastImageHeight());
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
		
		return lastImage;
	}

	/**
	 * @return The current active decode window as left, top, right, bottom
	 */
	public int[] getWindow() 
	{
		int[] window = null;
		
		try
		{
			HSMLog.trace();
			
			// The order is left, top, right, bottom, and the property ids must match the ones
			// setWindow writes. Any entry is -1 when the decoder is unavailable.
			window = new int[] {getDecoderProperty(436211726),
			 getDecoderProperty(436211727),
			 getDecoderProperty(436211724),
			 getDecoderProperty(436211725)};
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}
		
		return window;
	}

	/**
	 * @return The current window mode
	 */
	public WindowMode getWindowMode() 
	{
		WindowMode windowMode = WindowMode.OFF;
		
		try 
		{
			HSMLog.trace();
			
			int windowModeId = getDecoderProperty(436211723);
			
			// The mapping 0, 2, 3 must match setWindowMode. Any other value, including 1 or the -1
			// returned without a decoder, reads as OFF.
			switch(windowModeId)
			{
			case 0:
				windowMode = WindowMode.OFF;
				break;
			case 2:
				windowMode = WindowMode.CENTERING;
				break;
			case 3:
				windowMode = WindowMode.WINDOWING;
				break;
			default:
				windowMode = WindowMode.OFF;
			}
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}

		return windowMode;
	}
	
	/**
	 * <b>Unsupported Feature</b>
	 * Setting this to true will open the camera connection. Camera connection will be automatically closed when not needed to save resources.
	 * At some point in your application, you will want to release the connection using releaseCameraConnection(); 
	 * This can be set false when you're done using the camera or you can leave the camera active as long as you need to.
	 * @return true if camera connection was opened successfully.
	 */
	public boolean initCameraConnection()
    {
		HSMLog.trace();

		try
		{
			// The manager is fetched again here so the connection can be reopened after
			// releaseCameraConnection has cleared cameraMgr.
			cameraMgr = CameraManager.getInstance(context);
			cameraMgr.openCamera();
			
			return true;
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}

		return false;
	}
	
	/**
	 * @return Returns true if the camera is open, false otherwise
	 */
	public boolean isCameraOpen()
    {
		boolean isCameraOpen = false;
		
		HSMLog.trace();

		if(cameraMgr != null)
			isCameraOpen = cameraMgr.isCameraOpen();
		return isCameraOpen;
	}
		
    /**
     * @return if onDecode will be called on the UI thread
     */
	public boolean isDecodeOnUIThreadEnabled()
	{
		HSMLog.trace();
		
		return CameraManager.isDecodeOnUIThreadEnabled();
	}
	
	/**
	 * Checks if the decode manager is set to decode incoming images
	 * @return returns true if decode manager is enabled
	 * @see #enableDecoding(boolean)
	 *
	 * <b>ex</b>.
	 * <pre>
	 * {@code
	 * HSMDecoder hsmDecoder = HSMDecoder.getInstance(HSMMainActivity.this);
	 * hsmDecoder.enableDecoding(true);
	 *
	 * if(hsmDecoder.isDecodingEnabled()) {
	 *        System.out.print("Decoding is enabled.");
	 * }
	 * }
	 * </pre>
	 */
	public boolean isDecodingEnabled()
    {
		boolean isEnabled = false;
		
		try
		{
			HSMLog.trace();
			
			if (decodeMgr == null)
	    		return isEnabled;

			isEnabled = decodeMgr.isDecodingEnabled();
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
		
		return isEnabled;
	}
	
	/**
	 * Checks to see if the flash will be enabled on successful decode
	 * @return returns true if decode flash is enabled
	 * @see #enableFlashOnDecode(boolean)
	 */
	public boolean isFlashOnDecodeEnabled()
    {
		boolean isEnabled = false;
		
		try
		{
			HSMLog.trace();
			isEnabled = decodePlugin.isFlashEnabled();
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
		
		return isEnabled;
	}
	
	/**
	 * @return Returns true if the flash is turned on
	 */
	public boolean isFlashToggled()
    {
		boolean isToggled = false;
		
		try
		{
			HSMLog.trace();
			if (cameraMgr == null)
	    		return isToggled;

			// This reads the camera's torch state, not the flash-on-decode setting that
			// isFlashOnDecodeEnabled reports.
			isToggled = cameraMgr.isFlashEnabled();
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
		
		return isToggled;
	}

	/**
	 * @return if decoder is decoding shift JIS characters
	 */
	public boolean isGuessingShiftJIS()
	{
		if (decodeMgr == null)
    		return false;
		
		return decodeMgr.isGuessingShiftJIS();
	}

	/**
	 * Returns false when there is no decoder instead of throwing.
	 */
	public boolean isShowNonPrintableChars() {
		if(decodeMgr != null)
		{
			return decodeMgr.isShowNonPrintableChars();
		}

		return false;
	}

	/**
	 * @param symbologyId symbology id you want to check
	 * @return returns true if the symbology is enabled
	 * @see <a href="../../../doc-files/Key.html">Valid symbology ids</a>
	 */
	public boolean isSymbologyEnabled(int symbologyId)
	{
		int value = 0;
		
		try
		{
			HSMLog.trace();
			
			value = decodeMgr.GetProperty(symbologyId);
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
			return false;
		}
		
		// Any non-zero value counts as enabled. Without a decoder the exception path returns
		// false.
		return value != 0;
	}
	
	/**
	 * If you do not want the camera to init every time you scan a barcode, you can pass in keepCameraInit true, 
	 * you will want to dispose CameraManager when you are finished using the camera.
	 * @param keepCameraInit Set to true to have the camera manager to not dispose every time you scan a barcode.
	 */
	public void keepCameraInitialized(boolean keepCameraInit) {
		try 
		{
			HSMLog.trace();
			
			// The flag is set before the camera is opened or closed, so the camera manager sees
			// the new mode when the call happens.
			cameraMgr.keepCameraInitialized = keepCameraInit;
			
			if(keepCameraInit == true && cameraMgr.isCameraOpen() == false)
			{
				cameraMgr.openCamera();
			}
			else if(keepCameraInit == false)
			{
				// Passing false closes the camera at once, even if a preview opened it.
				cameraMgr.closeCamera();
			}
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Register a plug-in to your HSMDecoder, this also allows you to replace the plug-in used by default
	 * To Override default plug-in use same IDs, don't call unRegisterPlugin
	 * @param plugin The SwiftPlugin you want to register, 
	 * <i>GuiPluginId, SoundPluginId, ImagePluginId, UtilityPluginId</i>
	 * @see
	 * <B>Possible PluginIds:</B><br>
	 * <table Summary="">
	 * <tr>
	 * <td>HMSPluginIds.OverlayPluginId</td>
	 * <td>HMSPluginIds.SoundPluginId</td>
	 * <td>HMSPluginIds.ImagePluginId</td>
	 * <td>HMSPluginIds.UtilityPluginId</td>
	 * </tr>
	 * </table>
	 * <br><br>
	 * @see android.view.SurfaceHolder.Callback
	 */
	public void registerPlugin(SwiftPlugin plugin)
	{
		try
		{
			HSMLog.trace();
			PluginManager.addPlugin(plugin);
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * @return true if camera connection was released successfully
	 */
	public boolean releaseCameraConnection()
    {
		boolean isSuccess = false;
		
		HSMLog.trace();

		try
		{
			cameraMgr.dispose();
			// Once this is null, methods that check cameraMgr return their defaults.
			// initCameraConnection fetches the manager again. A second call before that ends in
			// the catch and returns false.
			cameraMgr = null;
			isSuccess = true;
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}

		return isSuccess;
	}
	
	public void removeResultListener(DecodeResultListener listener)
    {
    	try
    	{
	    	HSMLog.trace();
	    	
	    	decodePlugin.removeResultListener(listener);
	    	
	    	// The check runs after the removal, so the plugin is unregistered only when the last
	    	// listener goes. This mirrors addResultListener.
	    	if(decodePlugin.getResultListeners().size() == 0)
	    		unRegisterPlugin(decodePlugin); //To remove the default plugin because nobody is listening
    	}
    	catch(Exception ex)
    	{
    		HSMLog.e(ex);
    	}
	}

	/**
	 * Saves last image as a JPEG to SD Card
	 * @param filename The filename of the image
	 * @param quality The jpeg quality level to compress the bit maps
	 * @return true if the image was saved successfully
	 */
	public boolean saveLastImageAsJpg(String filename, int quality)
	{
		boolean isSaved = false;
		
		try
		{
			HSMLog.trace();
			
			if (cameraMgr == null)
	    		return isSaved;

			byte[] image = null;
			image = cameraMgr.getLastImage();
			
			if (image != null)
			{				
				isSaved = ImageUtils.SaveImageAsJPG(filename, image, cameraMgr.getLastImageWidth(), cameraMgr.getLastImageHeight(), quality);
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
		
		return isSaved;
	}

	/**
	 * Saves last image as a PNG to SD Card
	 * @param filename The filename of the image
	 * @return true if the image was saved successfully
	 */
	public boolean saveLastImageAsPng(String filename)
	{
		boolean isSaved = false;
		
		try
		{
			HSMLog.trace();
			
			if (cameraMgr == null)
	    		return isSaved;

			byte[] image = null;
			image = cameraMgr.getLastImage();
			
			if (image != null)
			{				
				isSaved = ImageUtils.SaveImageAsPNG(filename, image, cameraMgr.getLastImageWidth(), cameraMgr.getLastImageHeight());
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
		
		return isSaved;
	}

	/**
	 * Saves last image as a RAW image to SD Card
	 * @param filename The filename of the image
	 * @return true if the image was saved successfully
	 */
	public boolean saveLastImageAsRaw(String filename)
	{
		boolean isSaved = false;
		
		try
		{
			HSMLog.trace();
			
			if (cameraMgr == null)
	    		return isSaved;

			byte[] image = null;
			image = cameraMgr.getLastImage();
			
			if (image != null)
			{				
				isSaved = ImageUtils.SaveRawImage(filename, image);
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
		
		return isSaved;
	}
	
	/**
	 * This will call startActivity() for HSMCameraPreview, Make sure HSMCameraPreview is registered in your AndroidManifest.xml
	 * Example
	 * <pre>
	 * {@code
	 * <activity android:name="HSMCameraPreview" android:screenOrientation="portrait"/>
	 * }
	 * </pre>
	 * onResume() and onPause() Will not be called in HSMCameraPreview from callback, go back to your activity, and it will resume
	 */
	public void scanBarcode()
    {
		try
		{
			HSMLog.trace();
			
			if (decodeMgr != null) //Check to make sure the DecodeManager was loaded.
			{
				long currentTime = System.currentTimeMillis();
				// Scans are throttled to one launch per 350 ms. With a launch at 1000 ms, a call
				// at 1200 is dropped (200 ≤ 350), and one at 1351 launches (351 > 350). Because
				// scanLockoutTimer starts at 0, the first call always passes.
				if(currentTime - scanLockoutTimer > 350)
				{
					// The timestamp moves only when a launch happens, so dropped calls do not
					// extend the lockout.
					scanLockoutTimer = currentTime;
					context.startActivity(previewIntent);
				}
				else
				{
					Log.d("HSMDecoder", "ScanLockoutOccurred!");
				}
			}
			else
			{
				Toast.makeText(context, "Your trial period has ended, this software is no longer valid!", Toast.LENGTH_LONG).show();
			}
		} 
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Starts a full resolution barcode scan
	 * onResume() and onPause() Will not be called in HSMCameraPreview from callback, go back to your activity, and it will resume
	 */
	public void scanBarcodeFullResolution()
	{
		try
		{
			HSMLog.trace();
			
			if (decodeMgr != null) //Check to make sure the DecodeManager was loaded.
			{
				long currentTime = System.currentTimeMillis();
				// This uses the same lockout and timer as scanBarcode, so a call to either one
				// within 350 ms of a launch by the other is dropped.
				if(currentTime - scanLockoutTimer > 350)
				{
					scanLockoutTimer = currentTime;
					FullResolutionDecode.scanBarcode(context);
				}
				else
				{
					Log.d("HSMDecoder", "ScanLockoutOccurred!");
				}
			}
			else
			{
				Toast.makeText(context, "Your trial period has ended, this software is no longer valid!", Toast.LENGTH_LONG).show();
			}
		} 
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Use this to switch to a camera type
	 * @param type The camera types you want to switch to
	 * Make sure you check isHardwarePresent before setting a camera type
	 * <B>AUTO,</B>
	 * <B>URL,</B>
	 * <B>FRONT,</B>
	 * <B>BACK</B>
	 */
	public void setActiveCamera(CameraTypes type)
    {
		try
		{
	    	HSMLog.trace();
	    	
	    	cameraMgr.setCamera(type);
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Set the color for the onboard Aimer
	 * @param color values range from 0xFF000000 to 0xFFFFFFFF.
	 */
	public void setAimerColor(int color)
	{
		try
		{
			HSMLog.trace();
			decodePlugin.setAimerColor(color);
		} 
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
	}

	/**
	 * Sets the autofocus settings on the camera.
	 * @param autofocusTemplate The Name of the camera parameters template from the library that will be the autofocus setting.
	 */
	public void setAutofocus(String autofocusTemplate)
	{
		cameraMgr.setAutofocus(autofocusTemplate);
	}

	/**
	 * If set to true the onDecode callback will be called on the UI thread, if set to false the onDecode callback will be called on an async thread.
	 * @param decodeOnUIThread
	 */
	public void setDecodeOnUIThread(boolean decodeOnUIThread)
	{
		HSMLog.trace();
		
		CameraManager.setDecodeOnUIThread(decodeOnUIThread);
	}
	
	/**
	 * 
	 * @param PROP_ID Property ID 
	 * @param value The property value
	 * @return the decoder's result, -1 if the decoder is unavailable
	 * @see <a href="../../../doc-files/Key.html">Valid symbology ids</a>
	 */
	public int setDecoderProperty(int PROP_ID, int value)
    {
		int isSet = -1;
		
		try
		{
			HSMLog.trace();
			
			// -1 means no decoder, or that the call threw. Any other value is the decoder's own
			// result.
			if (decodeMgr == null)
	    		return isSet;

			isSet = decodeMgr.SetProperty(PROP_ID, value);
		}
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
		
		return isSet;
	}

	/**
	 * Set the autofocus attempt decodes
	 * @param numAttempts The number of attempts you want per frame
	 */
	public void setDecodesPerAFCycle(int numAttempts)
	{
		HSMLog.trace();

		try
		{
			if (cameraMgr == null)
			{
				return;
			}
			cameraMgr.setDecodeAttemptsPerAFCycle(numAttempts);
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}

		return;
	}

	/**
	 * For devices that have the ability to switch cameras
	 * @param isFrontCamera true for front, false for back
	 */
	public void setFrontCamera(boolean isFrontCamera) 
	{
		try 
		{
			HSMLog.trace();
			cameraMgr.setFrontCamera(isFrontCamera);
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Selects the active OCR template
	 * @param ocrParameterId the template to activate
	 */
	public void setOCRActiveTemplate(int ocrParameterId)
	{
		try 
		{
			HSMLog.trace();
			decodeMgr.SetProperty(453169155, ocrParameterId);
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Sets the user defined OCR template
	 * @param ocrTemplate the template data
	 */
	public void setOCRUserTemplate(byte[] ocrTemplate)
	{
		try 
		{
			HSMLog.trace();
			decodeMgr.SetStringProperty(-1711091710, ocrTemplate);
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * The Text to overlay on the decode preview
	 * @param text to display
	 */
	public void setOverlayText(String text)
	{
		try
		{
			HSMLog.trace();
			decodePlugin.setText(text);
		} 
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
	}
	
	/**
	 * Set the color for the text that will be displayed on the camera image
	 * @param color values range from 0xFF000000 to 0xFFFFFFFF.
	 */
	public void setOverlayTextColor(int color)
	{
		try
		{
			HSMLog.trace();
			decodePlugin.setTextColor(color);
		} 
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
	}

	/**
	 * Show the non printable characters for testing, for example CR, LF, etc.
	 * @param showNonPrintable true to show non printable characters
	 */
	public void setShowNonPrintableChars(boolean showNonPrintable)
	{
		if (decodeMgr != null)
		{
			decodeMgr.setShowNonPrintableChars(showNonPrintable);
		}
	}

	/**
	 * Set the active decode window
	 * @param left From the left side of the image
	 * @param right From the right side of the image
	 * @param top From the top of the image
	 * @param bottom From the bottom of the image
	 */
	public void setWindow(int left, int right, int top, int bottom)
	{
		try
		{
			HSMLog.trace();
			
			// These property ids must stay paired with the ones getWindow reads back in the same
			// order.
			setDecoderProperty(436211726, left);
			setDecoderProperty(436211727, top);
			setDecoderProperty(436211724, right);
			setDecoderProperty(436211725, bottom);
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * @param windowMode The windowing mode you want to use
	 * <b>OFF,</b>
	 * <b>CENTERING,</b>
	 * <b>WINDOWING</b>
	 */
	public void setWindowMode(WindowMode windowMode)
	{
		try 
		{
			HSMLog.trace();
			// A null mode throws on the switch and is only logged, so no property is written.
			switch(windowMode) 
			{
			case OFF:
				setDecoderProperty(436211723, 0);
				break;
			case CENTERING:
				setDecoderProperty(436211723, 2);
				break;
			case WINDOWING:
				setDecoderProperty(436211723, 3);
				break;
			}
		}
		catch(Exception ex) 
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * This will toggle the flash while the camera preview is open
	 */
	public void toggleFlash(boolean torch)
    {
		try
		{
			HSMLog.trace();
			
			if (cameraMgr != null)
			{
				// true turns the torch on and false turns it off. Nothing happens after
				// releaseCameraConnection has cleared cameraMgr.
				cameraMgr.enableFlash(torch);
			}
		} 
		catch(Exception ex)
    	{
			HSMLog.e(ex);
		}
	}
	 
	/**
	 * Unregister a plug-in that was registered to the HSMDecoder
	 * @param plugin The SwiftPlugin you want to unregister, 
	 * <i>GuiPluginId, SoundPluginId, ImagePluginId, UtilityPluginId</i>
	 * @see
	 * <B>Possible PluginIds:</B><br>
	 * <table Summary="">
	 * <tr>
	 * <td>HMSPluginIds.OverlayPluginId</td>
	 * <td>HMSPluginIds.SoundPluginId</td>
	 * <td>HMSPluginIds.ImagePluginId</td>
	 * <td>HMSPluginIds.UtilityPluginId</td>
	 * </tr>
	 * </table>
	 * <br><br>
	 * @see android.view.SurfaceHolder.Callback
	 */
	public void unRegisterPlugin(SwiftPlugin plugin)
	{
		try
		{
			HSMLog.trace();
			PluginManager.removePlugin(plugin);
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}
    
    /**
     * Set the color for the onboard Aimer
     * @param red Text color (0-255)
     * @param blue Text color (0-255)
     * @param green Text color (0-255)
     */
    public void setAimerColor(int red, int blue, int green)
    {
    	try
    	{
			// Parameters arrive as red, blue, green, and are reordered here into the red, green,
			// blue order that Color.rgb expects. For example, (255, 0, 128) gives Color.rgb(255,
			// 128, 0), which is 0xFFFF8000 with alpha forced to 0xFF.
			setAimerColor(Color.rgb(red, green, blue));
    	}
    	catch(Exception ex)
    	{
    		HSMLog.e(ex);
    	}
	}
    
    /**
     * Set the color for the text that will be displayed on the camera image
     * @param red Text color (0-255)
     * @param blue Text color (0-255)
     * @param green Text color (0-255)
     */
    public void setOverlayTextColor(int red, int blue, int green)
    {
       try
       {
    	   // This uses the same reordering as setAimerColor(int, int, int): red, blue, green in,
    	   // and red, green, blue out to Color.rgb.
    	   setOverlayTextColor(Color.rgb(red, green, blue));
       }
       catch(Exception ex)
       {
    	   HSMLog.e(ex);
       }
	}
    
    /**
     * @param symbologyId symbology id you want to disable
     * @see <a href="../../../doc-files/Key.html">Valid symbology ids</a>
     */
    public void disableSymbology(int symbologyId)
    {
    	try 
    	{
    		// A single id is wrapped in an array, so ids 1 to 30 write 0 to the shared property.
    		disableSymbology(new int[] {symbologyId});
    	}
    	catch(Exception ex) 
    	{
			HSMLog.e(ex);
		}
    }
}
