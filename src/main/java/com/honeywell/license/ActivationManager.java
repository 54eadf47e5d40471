package com.honeywell.license;

import android.content.Context;

import com.honeywell.barcode.DecodeManager;

import java.util.Arrays;

/**
 * This class provides the different APIs to perform the activation.
 * Supported modes:
 * <ul>
 * <li>Using the cloud licensing service.
 * <li>Using a local activation file.
 * <li>Using a locally installed license server.
 * </ul>
 */
public class ActivationManager {

    /**
     * Activate the license. This method does a synchronous activation and should
     * be called from a background thread.
     * @param context Context of the barcode scanning process
     * @see com.honeywell.barcode.DecodeManager
     * @param activationKey Provided code to activate the system.
     * @return ActivationResult Result of the activation
     */
    public static ActivationResult activate(final Context context, final String activationKey)
    {
        // Blocks the calling thread until DecodeManager returns, then maps its integer code
        // through ActivationResult.fromInt.
        return ActivationResult.fromInt(DecodeManager.getInstance(context).activate(activationKey));
    }

    /**
     * Activate the license. This method does a asynchronous activation and will notify 
     * completion using the ActivationResponseListener
     * @param context Context of the barcode scanning process
     * @see com.honeywell.barcode.DecodeManager
     * @param activationKey Provided code to activate the system.
     * @see com.honeywell.license.ActivationResponseListener
     */
    public static void activateAsync(final Context context, final String activationKey, final ActivationResponseListener listener)
    {
        // This catch covers only creating and starting the worker thread. An exception thrown
        // inside run() ends that thread, and the listener is never called.
        try {
            new Thread(new Runnable() {
                public void run() {
                    ActivationResult result = activate(context, activationKey);
                    // The listener is optional; with null the result is dropped. When present, it
                    // is called on the worker thread, not on the caller's thread.
                    if (listener != null) {
                        listener.onActivationComplete(result);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();

            // Reached only if the thread could not be started. The listener is then called
            // synchronously on the caller's thread.
            if (listener != null) {
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
            }
        }
    }

    /**
     * Part of the flow to generate a local license file. It will get the binary array for the activation request. 
     * It is up to the caller to use this data with the locally installed license server. 
     * @param context Context of the barcode scanning process
     * @see com.honeywell.barcode.DecodeManager
     * @param activationKey Provided code to activate the system.
     * @return byte[] to send to the local license server
     */
    public static byte[] getLicenseRequest(final Context context, final String activationKey)
    {
        // The request bytes are printed in full to standard output before being returned.
        byte[] request = DecodeManager.getInstance(context).getLicenseRequest(context, activationKey);
        System.out.println("request = " + Arrays.toString(request));
        return request;
    }

    /**
     * Part of the flow to generate a local license file. It passes the binary response
     * of the license server to the DecodeManager.
     * @param context Context of the barcode scanning process
     * @see com.honeywell.barcode.DecodeManager
     * @param activationKey Provided code to activate the system.
     * @param response binary data to send to DecodeManager
     * @return int  error code or result code.
     */
    public static int consumeLicenseResponse(final Context context, final String activationKey, final byte[] response)
    {
        // The raw integer is returned without mapping through ActivationResult, so callers must
        // interpret DecodeManager's codes themselves.
        int result = DecodeManager.getInstance(context).consumeLicenseResponse(context, activationKey, response);
        // Prints the result code to standard output.
        System.out.println("request = " + result);
        return result;
    }

    /**
     * Part of the flow to generate a local license file. This function will return a string
     * with error information in the event of a failure.
     * @param context Context of the barcode scanning process
     * @see com.honeywell.barcode.DecodeManager
     * @return String   Last error information.
     */
    public static String getLastErrorString(final Context context) {
        // Holds information after a failed local-file step, such as consumeLicenseResponse.
        return DecodeManager.getInstance(context).GetLastLMErrorString();
    }
    
    /**
     * Check to see if there is a valid license.
     * @param context Context of the barcode scanning process
     * @return boolean  - true if the activation was successful.
     **/
    public static boolean isActivated(Context context) {
        // Only queries the current license state; it never triggers an activation.
        return DecodeManager.getInstance(context).isActivated();
    }

    /**
     * Activate the license using a previously generated activation file.
     * @param context Context of the barcode scanning process
     * @see com.honeywell.barcode.DecodeManager
     * @param activationKey Provided code to activate the system.
     * @param activationData activation file
     * @return ActivationResult Result of the activation
     */
    public static ActivationResult activate(final Context context, final String activationKey, final byte[] activationData) {
        // The activation file bytes are passed to DecodeManager as given.
        return ActivationResult.fromInt(DecodeManager.getInstance(context).activateWithLocalFile(activationKey, activationData));
    }

    /**
     * Activate using a locally installed activation server.
     * @param context - calling context
     * @see com.honeywell.barcode.DecodeManager
     * @param activationKey - Provided code to activate the system.
     * @param localLicenseServerURL - local license server link
     * @return ActivationResult - Failure or Success
     */
    public static ActivationResult activate(final Context context, final String activationKey, final String localLicenseServerURL, final byte[] identitiyClient) {
        // identitiyClient is forwarded unchanged alongside the server URL.
        return ActivationResult.fromInt(DecodeManager.getInstance(context).activateWithLocalServer(activationKey, localLicenseServerURL, identitiyClient));
    }
    

    /**
     * Activate the license using an offline file. This method does asynchronous
     * activation and will notify completion using the ActivationResponseListener
     *
     * @param context          Context of the barcode scanning process
     * @param activationKey    Provided code to activate the system.
     * @param activationData   activation file
     * @param listener active response listener
     * @see com.honeywell.barcode.DecodeManager see com.honeywell.license.ActivationResponseListener
     */
    public static void activateAsync(final Context context, final String activationKey, final byte[] activationData, final ActivationResponseListener listener) {
        // Same threading contract as the online activateAsync: the listener runs on the worker
        // thread, or on the caller's thread if starting fails.
        try {
            new Thread(new Runnable() {
                public void run() {
                    ActivationResult result = activate(context, activationKey, activationData);
                    if (listener != null) {
                        listener.onActivationComplete(result);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
            }
        }
    }

    /**
     * Activate using a locally installed activation server. This method does
     * asynchronous activation and will notify completion using the
     * ActivationResponseListener
     * <p>
     *
     * @param context                Context of the barcode scanning process
     * @param activationKey          Provided code to activate the system.
     * @param licenseServerURL       Local license server link
     * @param listener     active response listener
     * @see com.honeywell.barcode.DecodeManager see com.honeywell.license.ActivationResponseListener
     */
    public static void activateAsync(final Context context, final String activationKey, final String licenseServerURL,
            final byte[] identitiyClient, final ActivationResponseListener listener) {
        // Same threading contract as the other activateAsync overloads.
        try {
            new Thread(new Runnable() {
                public void run() {
                    ActivationResult result = activate(context, activationKey, licenseServerURL, identitiyClient);
                    if (listener != null) {
                        listener.onActivationComplete(result);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
            }
        }
    }
}
