/*
 * Builds a null-terminated JSON byte array describing the device: manufacturer and model, Android
 * release, package name joined with app label, and a UUID derived from the Android ID. Each helper
 * catches its own exceptions and falls back to an empty string, so getDeviceInfo still returns a
 * complete object when a field cannot be read.
 */
package com.honeywell.misc;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class DeviceInfo
{
	/**
	 * Selects the ID source in getDevId; while false, the ID is hashed from ANDROID_ID and the MAC
	 * lookup is not called.
	 */
	private final static boolean useMacAddress = false;
    /**
     * nameUUIDFromBytes gives an MD5-based UUID, so the same address text always maps to the same
     * 36-character UUID string.
     */
    private static String formattedMacAddress(String macAddress)
    {
        return UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
    }

    private static String getAppName(Context context)
    {
        String appName = "";
        try
        {
            // Joins package name and visible label with a dot, e.g. package com.example.app
            // labelled Scanner gives com.example.app.Scanner; any failure leaves the empty
            // default.
            appName = context.getApplicationContext().getPackageName() + "." + context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        catch (Exception ex)
        {
        }
        return appName;
    }

    private static String getDevId(Context context)
    {
        String deviceId = "";
        try
        {
            if (useMacAddress) // This should only be enabled if it is a guaranteed fixed mac address on the device
            {
                deviceId = formattedMacAddress(getDeviceMacAdress());
            }
            else
            {
                // If ANDROID_ID is null, getBytes throws and the catch leaves deviceId empty;
                // otherwise the same ID string yields the same UUID on every call.
                deviceId = UUID.nameUUIDFromBytes(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes()).toString();
            }
        }
        catch (Exception ex)
        {
        }
        return deviceId;
    }

    private static byte[] nullTerminate(byte[] original)
    {
        // Copies into an array one byte longer whose last byte is zero, e.g. 5 input bytes become
        // 6 with index 5 set to 0.
        final byte[] result = new byte[original.length + 1];
        System.arraycopy(original, 0, result, 0, original.length);
        result[result.length - 1] = 0;
        return result;
    }

    public static byte[] getDeviceInfo(Context context)
    {
        // hw is manufacturer and model joined by a space, sw is Build.VERSION.RELEASE, and the
        // JSON text is encoded with the platform default charset before the zero byte is appended.
        String hwVersion = Build.MANUFACTURER + " " + Build.MODEL;
        String appName = getAppName(context);
        String deviceId = getDevId(context);

        // Example device info : {"hw":"TestManufacturer TestModel","sw":"10","app":"com.example.app","id":"TestDeviceId"}
        return nullTerminate(String.format("{\"hw\":\"%s\",\"sw\":\"%s\",\"app\":\"%s\",\"id\":\"%s\"}", hwVersion, Build.VERSION.RELEASE, appName, deviceId).getBytes());
    }
    
    private static String getDeviceMacAdress()
    {
        try
        {
            // Returns on the first interface whose name matches wlan0 ignoring case; if none
            // matches or enumeration throws, the fallback address below is returned.
            ArrayList<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all)
            {
                if (nif.getName().equalsIgnoreCase("wlan0"))
                {
                    byte[] macBytes = nif.getHardwareAddress();                    
                    // An interface with no readable hardware address yields an empty string rather
                    // than the fallback.
                    if (macBytes == null)
                    {
                        return "";
                    }

                    StringBuilder macAdress = new StringBuilder();
                    for (byte b : macBytes)
                    {
                        // Each byte becomes two uppercase hex digits and a colon, negative bytes
                        // printed unsigned, e.g. {0x0A, (byte)0xB1} gives 0A:B1: before trimming.
                        macAdress.append(String.format("%02X:", b));
                    }

                    // Drops the trailing colon; a zero-length address skips this and returns an
                    // empty string.
                    if (macAdress.length() > 0)
                    {
                        macAdress.deleteCharAt(macAdress.length() - 1);
                    }

                    return macAdress.toString();                    
                }
            }
        }
        catch (Exception ex)
        {
        }
        
        // Placeholder MAC address used when the real one is not available
        return "02:00:00:00:00:00"; 
    }
}
