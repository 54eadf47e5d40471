package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Helper class for location updates, the location status dialog and geo:// formatting.
 */

public class LocationHelper extends Thread implements LocationListener {

    /**
     * Receives this helper each time notifyListener runs: on an accepted fix, on provider events,
     * on start and stop of updates, and when the listener is set.
     */
    public interface LocationUpdateListener {

        public void onLocationUpdate(LocationHelper update);

    }

    /**
     * Key for the two-argument View.setTag on the map WebView; an application resource id is used
     * because setTag rejects keys that are not.
     */
    public static final int locationTagKey = ResourceIds.mapWebView;

    /*
    activity (the real one) for dialogs (to keep handle to)
     */
    public Activity activity;

    /*
    Handler for posted Messages in this thread
     */
    public Handler messageHandler;

    /*
    Runnable to update views from a dialog context...
    @see showDialog()
     */
    public Runnable refreshRunnable;

    /*
    Runnable to show the geocoded address in the dialog
     */
    public Runnable addressRunnable;

    /**
     * Age in milliseconds past which currentLocation and provider fixes count as stale; the
     * constructor sets 120000, which is two minutes.
     */
    public long minUpdateInterval;

    /*
    "gpsnetwork"
    "network"
    "gps"
    */

    public String provider = null;

    /**
     * Obtained in configure from the activity's LOCATION_SERVICE; the constructor's configure call
     * sets it before any other method uses it.
     */
    public LocationManager locationManager = null;

    /**
     * Best fix so far as judged by isBetterLocation; replaced only in onLocationChanged.
     */
    public Location currentLocation = null;

    /**
     * Latest GPS fix whatever its quality, used only to colour the GPS status view.
     */
    public Location gpsLocation = null;

    /**
     * Latest network fix whatever its quality, used only to colour the network status view.
     */
    public Location networkLocation = null;

    /**
     * Dialog from the latest showDialog; whether it is showing decides which message
     * notifyListener sends and whether refreshRunnable does anything.
     */
    public AlertDialog dialog = null;

    public LocationUpdateListener listener = null;

    /**
     * Set true by startUpdates only when a manager and permission are present; cleared by
     * stopUpdates.
     */
    public boolean updatesActive = false;

    /**
     * True when provider is "gpsnetwork"; only then can the status view of the provider that did
     * not give the current fix stay visible.
     */
    public boolean hybridProvider = true;

    /**
     * Cached result of the last checkPermissions call; startUpdates, getLocation and
     * getLocationText read this cache without checking again.
     */
    public boolean hasPermission;

    /**
     * Time in ms of the last dialog refresh; message 1 refreshes only 15000 ms after it, and the
     * dialog buttons reset it to 0 so the next message 1 passes.
     */
    public long lastRefreshTime = 0;

    public Geocoder geocoder;

    /**
     * Snapshot of currentLocation taken on each refresh; the dialog views and the message 3
     * geocode both read this rather than the live fix.
     */
    public Location pollLocation = null;

    /**
     * Location last loaded into the dialog map; showDialog sets it to null so the first refresh
     * counts as moved.
     */
    public Location lastShownLocation = null;

    /**
     * Address from the last message 3 geocode; it describes pollLocation, which can lag behind
     * currentLocation.
     */
    public String addressText = null;

    /**
     * These dialog views are replaced each time showDialog inflates a new layout, and stay null
     * until the first showDialog.
     */
    public WebView webView = null;

    public TextView gpsStatusView = null;

    public TextView networkStatusView = null;

    public TextView addressView = null;

    public TextView coordinatesView = null;

    public View mapContainer = null;

    /**
     * The override reads the field on every error, so the error overlay follows whichever
     * mapContainer the latest showDialog assigned, despite the null passed here.
     */
    public WebViewClient webClient = new ErrorWebViewClient(null) {
        @Override
        public View getContainer() {
            return mapContainer;
        }
    };

    /**
     * Loads the map for pollLocation and hides the tap overlay; refreshRunnable also calls it
     * directly with a null view.
     */
    public View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Without an activity instance or a polled fix the click does nothing and the overlay
            // stays visible.
            if (MainActivities.instance != null && pollLocation != null) {
                String url = buildMapUrl(pollLocation, MainActivities.instance.service, "myLocation");

                // pollLocation is non-null here, so buildMapUrl returns a URL and loadMapUrl takes
                // the loadUrl branch.
                loadMapUrl(webView, url, mapContainer);

                mapContainer.setVisibility(View.GONE);

            }

        }

    }; //end: mapClickListener

    /**
     * Built in the constructor because it starts the settings activity from the constructor's
     * activity argument.
     */
    public DialogInterface.OnClickListener settingsDialogListener;


    /**
     * A null URL, which buildMapUrl returns for a null location, shows an inline "map unavailable"
     * page instead and makes the overlay visible again.
     */
    public static void loadMapUrl(WebView webView, String url, View mapContainer) {
        if (url != null) {
            webView.loadUrl(url);
        }
        else {
            webView.loadData("<html><h4>" + webView.getContext().getString(StringIds.mapUnavailable) + "</h4></html>", "text/html", "utf-8");

            if (mapContainer != null) {
                mapContainer.setVisibility(View.VISIBLE);
            }
        }
    } //end: loadMapUrl


    public static Location parseGeoUri(String value) {
        Location result = null;
        String address = "";

        if (value != null && value.startsWith("geo://")) {
            try {
                value = value.replace("geo://", "");

                String[] parts = value.split(",");

                // At least latitude and longitude are needed. With more than four fields, the
                // fifth is an age in seconds subtracted from now, and a sixth field is the
                // provider name.
                if (parts.length >= 2) {
                    // With exactly three or four fields, altitude and accuracy are ignored,
                    // because all three extra values are read only when the age field is present.
                    boolean fullAddress = parts.length > 4;

                    result = new Location(parts.length > 5 ? parts[5] : LocationManager.GPS_PROVIDER);
                    result.setLatitude(Double.parseDouble(parts[0]));
                    result.setLongitude(Double.parseDouble(parts[1]));

                    if (fullAddress) {
                        result.setAltitude(Double.parseDouble(parts[2]));
                        result.setAccuracy((float) Double.parseDouble(parts[3]));
                        // The age is in seconds; "30" sets the time to now minus 30000 ms.
                        result.setTime((long) (System.currentTimeMillis() - (Double.parseDouble(parts[4]) * 1000)));
                    }

                    // Fields from the seventh on are rejoined with commas, the address{...}
                    // wrapper is removed, and the result becomes the geocoder address extra.
                    if (parts.length > 6) {
                        for (int i = 6; i < parts.length; i++) {
                            address += (i > 6 ? "," : "") + parts[i];
                        }

                        // For example, "address{A, B}" is split into "address{A" and " B}",
                        // rejoined as "address{A, B}", and reduced here to "A, B".
                        if (address.startsWith("address{") && address.endsWith("}")) {
                            // The 8 removes the length of "address{", and the end index drops the
                            // closing brace.
                            address = address.substring(8, address.length() - 1);
                        }

                        setGeocoderAddress(result, address);
                    }
                }
            }
            catch (Exception e) {
                Log.e("readr", "Trouble parsing location string for data collection.", e);
            }

        }

        return result;
    } //end: parseGeoUri


    /**
     * Shows "lat   lng" or "..." and hides the view when there is no fix. Both views switch to the
     * stale colours with white text once the fix is older than a fixed 120000 ms, whatever
     * minUpdateInterval is. A null location keeps the normal colours.
     */
    public static void updateStatusViews(TextView tv, Location value, TextView mapPreview) {
        tv.setText(value != null ? (value.getLatitude() + "   " + value.getLongitude()) : "...");

        tv.setVisibility(value != null ? View.VISIBLE : View.GONE);

        int colorId = ResourceIdsA.statusBackground;
        int text = ResourceIdsA.statusText;

        if (value != null && isStale(value, 120000L)) {
            colorId = ResourceIdsA.staleLocation;
            text = android.R.color.white;
        }

        Resources res = tv.getResources();

        tv.setBackgroundColor(res.getColor(colorId));
        tv.setTextColor(res.getColor(text));
        mapPreview.setBackgroundColor(res.getColor(colorId));
        mapPreview.setTextColor(res.getColor(text));
    } //end: updateStatusViews


    /**
     * Converts a location into a geo:// data collection entry.
     */
    public static String formatGeoUri(Location location) {
        String result = "Location Unavailable.";

        if (location != null) {
            // The field order must match parseGeoUri: lat, lng, altitude, accuracy, age in
            // seconds, provider, then the address. Storing an age rather than a time lets the
            // parser rebuild a timestamp relative to when it runs. Commas inside the address are
            // handled by the parser's rejoin step.
            result = "geo://" + location.getLatitude()
                    + "," + location.getLongitude()
                    + "," + location.getAltitude()
                    + "," + location.getAccuracy()
                    + "," + getLocationAgeSeconds(location)
                    + "," + location.getProvider()
                    + ",address{" + getGeocoderAddress(location) + "}";
        }

        return result;
    } //end: formatGeoUri


    /**
     * @return address formatted for display, missing parts left blank.
     */
    public static String formatAddress(Address address, String newLine) {
        // Missing parts become blanks, so spacing can be uneven. With only a locality "X" and a
        // country "Y" and a newLine of "\n", this first line is " \nX  ". trim turns that into
        // "X", and the whole result is "X\nY".
        String result = (address.getSubThoroughfare() != null ? address.getSubThoroughfare() : "")
                + " "
                + (address.getThoroughfare() != null ? address.getThoroughfare() : "")
                + newLine
                + (address.getLocality() != null ? address.getLocality() : "")
                + " "
                + (address.getAdminArea() != null ? address.getAdminArea() : "")
                + " "
                + (address.getPostalCode() != null ? address.getPostalCode() : "");

        return (result.trim()
                + newLine
                + (address.getCountryName() != null ? address.getCountryName() : ""))
                .trim();
    } //end: formatAddress


    /**
     * Gets address from Geocoder in a background thread & sets text into the TextView,
     * blank when there are no results.
     */
    public static void reverseGeocodeAsync(Location location, TextView tv) {

        // A new thread is started on every call, and each one delivers its text to tv once.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Reuses the shared helper's geocoder when one exists, otherwise builds one from
                // the text view's context.
                Geocoder g = MainActivities.locationHelper != null && MainActivities.locationHelper.geocoder != null ? MainActivities.locationHelper.geocoder : new Geocoder(tv.getContext());

                final String address = reverseGeocode(g, location, "\n");

                try {
                    // Waits half a second before publishing; an interruption is ignored and the
                    // address is still posted.
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                }

                // TextView changes must happen on the UI thread, so the text is queued through the
                // view's post.
                tv.post(new Runnable() {

                    @Override
                    public void run() {
                        tv.setText(address);
                    }
                }); // end: post

            } // end: run

        }).start();
    } //end: reverseGeocodeAsync


    /**
     * Gets address from Geocoder
     *
     * @return top result for geocoder or empty string.
     */
    public static String reverseGeocode(Geocoder g, Location location, String newLine) {
        String address = "";

        try {
            if (location != null) {
                // Only one result is requested, and only the first is used.
                List<Address> addresses = g.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if (addresses != null && !addresses.isEmpty()) {
                    address = joinAddressLines(addresses.get(0), newLine);
                }

            }

        }
        catch (Exception e) {
            Log.e("readr", "Geocoder failed to decode address!", e);
        }

        return address;
    } //end: reverseGeocode


    /**
     * Returns "" when the location, its extras or the key is missing.
     */
    public static String getGeocoderAddress(Location location) {
        String address = "";

        if (location != null && location.getExtras() != null && location.getExtras().containsKey("CR_GEOCODER_ADDRESS_EXTRA")) {
            address = location.getExtras().getString("CR_GEOCODER_ADDRESS_EXTRA");
        }

        return address;
    } //end: getGeocoderAddress


    /**
     * Changes the given Location and returns it, so callers can chain it. A null value is stored
     * as "", and a null location is returned unchanged.
     */
    public static Location setGeocoderAddress(Location location, String value) {

        if (location != null) {
            Bundle extras = location.getExtras() != null ? location.getExtras() : new Bundle();

            value = value != null ? value : "";

            extras.putString("CR_GEOCODER_ADDRESS_EXTRA", value);

            location.setExtras(extras);
        }

        return location;
    } //end: setGeocoderAddress

    public static String joinAddressLines(Address address, String newLine) {
        String text = "";

        if (address != null) {
            if (address.getMaxAddressLineIndex() == -1) {
                text = formatAddress(address, newLine);
            }
            else {
                // Stops before the max index, and the next statement appends that last line
                // without a trailing newLine.
                for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                    text += address.getAddressLine(i) + newLine;
                }

                // For the United States only, a trailing "USA" on the last line is replaced by the
                // country name: "City, ST 00000, USA" becomes "City, ST 00000, United States".
                text += ("United States".equalsIgnoreCase(address.getCountryName()) && (address.getAddressLine(address.getMaxAddressLineIndex()).endsWith("USA")) ? address.getAddressLine(address.getMaxAddressLineIndex()).substring(0, address.getAddressLine(address.getMaxAddressLineIndex()).length() - 3) + address.getCountryName() : address.getAddressLine(address.getMaxAddressLineIndex()));

            }

        }

        return text.trim();
    } //end: joinAddressLines


    /**
     * Returns null for a null location, which loadMapUrl shows as the unavailable message. With no
     * service, location 1.5, 2.5 and tag "myLocation", the result is
     * "null?&source=myLocation&mapVer=1&lat=1.5&lng=2.5&width=100%&height=275px&zoom=15".
     */
    public static String buildMapUrl(Location location, ServiceConfig service, String locationTag) {
        String url = null;

        if (location != null) {
            url = "" + (service == null ? "null" : service.mapViewUrl);

            // A base URL that already has a query keeps it, and the parameters are appended after
            // it, each starting with "&".
            if (!url.contains("?")) {
                url += "?";
            }

            if (service != null) {
                url += ("&token=" + service.getToken()
                + "&deviceId=" + service.getDeviceId()
                + "&serviceId=" + service.serviceId);
            }

            url += ("&source=" + locationTag
            + "&mapVer=1"
            + "&lat=" + location.getLatitude()
            + "&lng=" + location.getLongitude()
            + "&width=100%"
            + "&height=275px"
            + "&zoom=15");
        }

        return url;
    } //end: buildMapUrl


    /**
     * Builds a detached, large-text TextView on the message background.
     */
    public static View createMessageView(Context context, String message) {
        TextView tv = new TextView(context);

        tv.setBackgroundResource(DrawableIds.messageBackground);
        tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
        tv.setText(message);

        return tv;
    }


    /**
     * Inflates the layout holding the map web view
     */
    public static View inflateMapView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to that new LinearLayout and returns
        // the LinearLayout, so callers search it with findViewById.
        View result = inflater.inflate(LayoutIds.locationMap, new LinearLayout(context));
        WebView webView = (WebView) result.findViewById(ResourceIds.mapWebView);
        OptionsActivity.applyWindowLayer(null, webView);

        WebSettings webViewSettings = AppUtils.configureSecureWebSettings(webView.getSettings());

        webViewSettings.setBuiltInZoomControls(true);

        return result;
    } //end: inflateMapView


    /**
     * Builds a map view for a given location outside the dialog: it loads once now, and a tap on
     * the overlay reloads it. When useCurrent is set, the helper's current fix is used when the
     * view is tapped.
     */
    public static View createLocationView(Context context, Location location, final boolean useCurrent,
                                          final ServiceConfig service, final String locationTag) {
        View result = inflateMapView(context);
        final WebView webView = (WebView) result.findViewById(ResourceIds.mapWebView);

        // Lets the click handler fall back to the last shown location when no current fix is
        // taken.
        webView.setTag(locationTagKey, location);

        final TextView mapPreview = (TextView) result.findViewById(ResourceIds.locationAddress);
        final TextView statusView = (TextView) result.findViewById(ResourceIds.locationCoordinates);

        final View mapContainer = result.findViewById(ResourceIds.mapOverlay);

        mapContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (MainActivities.locationHelper != null) {

                    // A failed permission check stops the click here; without a shared helper the
                    // stored tag is used directly.
                    if (!MainActivities.locationHelper.checkPermissions()) {
                        return;
                    }
                    else if (!MainActivities.locationHelper.updatesActive) {
                        MainActivities.locationHelper.startUpdates();
                    }

                }

                Location value = (Location) webView.getTag(locationTagKey);

                if (useCurrent) {
                    // With a helper present this takes currentLocation even when it is null, and
                    // then the click does nothing.
                    value = MainActivities.locationHelper != null ? MainActivities.locationHelper.currentLocation : value;
                }

                if (value != null) {
                    // Stores the new value so later clicks can reuse it.
                    webView.setTag(locationTagKey, value);

                    mapContainer.setVisibility(View.GONE);

                    // value is non-null, so the URL is non-null and is loaded directly.
                    webView.loadUrl(buildMapUrl(value, service, locationTag));

                    reverseGeocodeAsync(value, mapPreview);

                    updateStatusViews(statusView, value, mapPreview);
                }

            }

        }); //end: onClickListener

        // This error client is bound to this view's own overlay, not to the dialog's.
        webView.setWebViewClient(new ErrorWebViewClient(mapContainer));
        loadMapUrl(webView, buildMapUrl(location, service, locationTag), mapContainer);

        reverseGeocodeAsync(location, mapPreview);

        updateStatusViews(statusView, location, mapPreview);

        return result;
    }


    /**
     * @return age of location in seconds
     */
    public static String getLocationAgeSeconds(Location location) {
        // Returned as a string for formatGeoUri; a null location gives "2147483647". Integer
        // division truncates, so a fix 90500 ms old gives "90", and abs makes a timestamp in the
        // future give a positive age.
        return "" + (location == null ? Integer.MAX_VALUE : Math.abs((int) ((System.currentTimeMillis() - location.getTime()) / 1000)));
    } //end: getLocationAgeSeconds


    /**
     * Null always counts as stale. The comparison is strict, so with 120000 a fix exactly 120000
     * ms old is still fresh and one at 120001 ms is stale.
     */
    public static boolean isStale(Location location, long minInterval) {
        return location != null ? (System.currentTimeMillis() - location.getTime()) > minInterval : true;
    }


    /**
     * A null provider counts as disabled; "gpsnetwork" counts as disabled if either GPS or network
     * is off.
     */
    public boolean isLocationDisabled() {
        return provider == null ? true : ("gpsnetwork".equalsIgnoreCase((provider)) ? (
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                : !locationManager.isProviderEnabled(provider));
    } //end: isLocationDisabled


    /**
     * The order matters: activity must be set before checkPermissions, and configure must set
     * locationManager before anything uses it. start() comes last so that run() can create
     * messageHandler; until then notifyListener posts nothing.
     */
    public LocationHelper(Activity _activity) {
        super();

        activity = _activity;

        hasPermission = checkPermissions();

        setMinUpdateInterval(120000);

        // updatesActive is still false here, so configure does not start updates.
        configure(_activity, "gpsnetwork");

        geocoder = new Geocoder(_activity);

        // Runs on the UI thread and does nothing unless the dialog is showing.
        refreshRunnable = new Runnable() {

            @Override
            public void run() {

                if (dialog != null && dialog.isShowing()) {
                    updateProviderStatus();

                    if (MainActivities.instance != null) {
                        // After showDialog, lastShownLocation is null, so the first refresh loads
                        // the map through the click path. If there is no fix yet, nothing loads
                        // and it stays null, so later refreshes try again. Once a map is shown, a
                        // move of more than 3 m only reveals the overlay, and the user taps it to
                        // reload.
                        if (isMoved(lastShownLocation, pollLocation)) {

                            if (lastShownLocation != null && mapContainer != null) {
                                mapContainer.setVisibility(View.VISIBLE);
                            }
                            else {

                                mapClickListener.onClick(null);
                            }

                            lastShownLocation = pollLocation;

                        }
                    }

                    if (coordinatesView != null) {
                        updateStatusViews(coordinatesView, pollLocation, addressView);
                    }

                }

            } //end: run

        };//end: refreshRunnable

        // Publishes addressText on the UI thread after a message 3 geocode.
        addressRunnable = new Runnable() {

            @Override
            public void run() {
                if (addressView != null) {
                    addressView.setText(addressText);
                }
            }
        };

        settingsDialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == Dialog.BUTTON_NEUTRAL) {
                    // The neutral button opens the system location settings; both buttons then
                    // zero lastRefreshTime so the next throttled refresh passes.
                    _activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }

                lastRefreshTime = 0;

            }
        }; //end: settingsDialogListener

        start();
    } //end: LocationHelper


    /**
     * No fix or a disabled provider gives the noLocation colour; otherwise the colour shows
     * whether the fix is stale against minUpdateInterval.
     */
    public int getStatusColor() {
        if (currentLocation != null && !isLocationDisabled()) {
            if (isLocationStale())
                return activity.getResources().getColor(ResourceIdsA.staleLocation);
            else
                return activity.getResources().getColor(ResourceIdsA.freshLocation);
        }
        else
            return activity.getResources().getColor(ResourceIdsA.noLocation);
    } //end: getStatusColor


    public String getStatusText() {
        if (currentLocation != null && !isLocationDisabled()) {
            if (isLocationStale())
                return activity.getString(StringIds.locationStale);
            else
                return activity.getString(StringIds.locationCurrent);
        }
        else
            return activity.getString(StringIds.locationUnavailable);
    } //end: getStatusText


    /**
     * Affects only the staleness checks; the request interval in requestUpdates stays at 15000 ms.
     */
    public void setMinUpdateInterval(long interval) {
        minUpdateInterval = interval;
    } //end: setMinUpdateInterval

    /**
     * Switches activity and provider, restarting updates if they were active.
     * @param _activity - activity used for dialogs and the location service
     * @param _provider - "gpsnetwork", "network" or "gps"
     */
    public void configure(Activity _activity, String _provider) {
        // Saved first because stopUpdates clears updatesActive.
        boolean wasActive = updatesActive;

        // Unregisters from the old manager before it is replaced, and notifies the listener.
        stopUpdates();

        activity = _activity;

        provider = _provider;

        hybridProvider = "gpsnetwork".equalsIgnoreCase(_provider);

        locationManager = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);

        if (wasActive) {
            // Registers with the new provider only if updates were running before.
            startUpdates();
        }
    } //end: configure


    public void setListener(LocationUpdateListener listener) {
        this.listener = listener;

        // A newly set listener gets the current state at once.
        notifyListener();
    }


    /**
     * Two nulls count as equal.
     */
    public final boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    } //end: equalsNullable


    /**
     * With both set, true when more than 3 m apart; otherwise true only when the first is null, so
     * (null, null) is true and (set, null) is false.
     */
    public final boolean isMoved(Location locA, Location loc) {
        boolean result = locA != null && loc != null ? (locA.distanceTo(loc)) > 3.0f : (locA == null);
        return result;
    }


    // Determine whether a location is better than the current best location fix
    public boolean isBetterLocation(Location location, Location currentLocation) {
        if (location == null) {
            return false; // No new location is never better

        }
        else if (currentLocation == null) {
            return true; // A new location is always better than no location
        }

        final long TWO_MINUTES = 1000 * 60 * 2;

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location.
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;

        }
        else if (isSignificantlyOlder) {
            return false; // If the new location is more than two minutes older, it must be worse
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 2000;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalsNullable(location.getProvider(), currentLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate ?  true : isNewer ? (!isLessAccurate ? true :
                (!isSignificantlyLessAccurate && isFromSameProvider) ? true : false) : false;
    } //end: isBetterLocation


    public boolean isLocationStale() {
        return isStale(currentLocation, minUpdateInterval);
    }


    /**
     * Needs the status views from showDialog. With no fix, both views show in hybrid mode, and
     * otherwise only the configured provider's view shows. With a fix from one provider, the other
     * provider's view can show only in hybrid mode. A fix from any other provider leaves
     * visibility unchanged.
     */
    public final void updateProviderStatus() {
        int gpsColor = getProviderColor(gpsLocation, locationManager, minUpdateInterval);
        int networkColor = getProviderColor(networkLocation, locationManager, minUpdateInterval);

        if (currentLocation == null) {
            gpsStatusView.setVisibility((!hybridProvider && !"gps".equalsIgnoreCase(provider)) ? View.GONE : View.VISIBLE);
            networkStatusView.setVisibility((!hybridProvider && !"network".equalsIgnoreCase(provider)) ? View.GONE : View.VISIBLE);
        }
        else {

            if ("network".equalsIgnoreCase(currentLocation.getProvider())) {
                gpsStatusView.setVisibility((gpsColor != DrawableIds.statusHidden && hybridProvider) ? View.VISIBLE : View.GONE);
                networkStatusView.setVisibility((networkColor != DrawableIds.statusHidden) ? View.VISIBLE : View.GONE);
            }
            else if ("gps".equalsIgnoreCase(currentLocation.getProvider())){
                networkStatusView.setVisibility((networkColor != DrawableIds.statusHidden && hybridProvider) ? View.VISIBLE : View.GONE);
                gpsStatusView.setVisibility((gpsColor != DrawableIds.statusHidden) ? View.VISIBLE : View.GONE);
            }

        }

        // The text shows only whether the provider is switched on, not whether it has a fix; the
        // colour carries the fix state.
        gpsStatusView.setText(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "GPS OFF" : "GPS SEEKING");
        gpsStatusView.setBackgroundColor(gpsColor);

        networkStatusView.setText(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "Network OFF" : "Network SEEKING");
        networkStatusView.setBackgroundColor(networkColor);
    } //end: updateProviderStatus


    public final int getProviderColor(Location location, LocationManager lm, long minInterval) {
        // A null manager skips the enabled check. A fix whose own provider is now disabled gets
        // the noLocation colour, as does a null fix; other fixes get stale or fresh by age.
        int result = (location == null || !(lm == null || lm.isProviderEnabled(location.getProvider()))) ? activity.getResources().getColor(ResourceIdsA.noLocation) :
                isStale(location, minInterval) ? activity.getResources().getColor(ResourceIdsA.staleLocation) :
                        activity.getResources().getColor(ResourceIdsA.freshLocation);

        return result;
    } //end: getProviderColor


    // Request location updates
    public final void requestUpdates(String provider) {
        try {
            // Asks for updates at most every 15000 ms and 3 m. Callbacks arrive on the calling
            // thread's Looper, and a thread without one throws, which is caught and logged here.
            locationManager.requestLocationUpdates(provider, 15000, 3, this);
        }
        catch (Exception ex) {
            Log.e("readr", "Failed to requestLocationUpdates!", ex);
        }
    } //end: requestUpdates


    public final boolean checkPermissions() {
        // Needs both fine and coarse permission; coarse is checked only if fine passes, and a null
        // activity gives false. The result is cached in hasPermission.
        hasPermission =  activity != null &&
                TorvoViaApp.checkOrRequestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, activity,  true) &&
                TorvoViaApp.checkOrRequestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, activity, true);

        return hasPermission;
    } //end: checkPermissions


    public void startUpdates() {
        /* Seed with the last known location, then request updates
        */
        if (locationManager != null && hasPermission) {
            if ("network".equalsIgnoreCase(provider)) {
                // Seeding runs through onLocationChanged, so a null last-known fix is ignored and
                // a worse one is not accepted.
                onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

                // Register the listener with the Location requestListener
                requestUpdates(LocationManager.NETWORK_PROVIDER);

            }
            else if ("gps".equalsIgnoreCase(provider)) {
                onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));

                // Register the listener with the Location requestListener
                requestUpdates(LocationManager.GPS_PROVIDER);
            }
            else {
                // In hybrid mode the network fix is offered first, and the GPS fix replaces it
                // only if isBetterLocation prefers it.
                onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));

                requestUpdates(LocationManager.GPS_PROVIDER);

                requestUpdates(LocationManager.NETWORK_PROVIDER);
            }

            updatesActive = true;

            notifyListener();
        }

    } //end: startUpdates


    public void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(LocationHelper.this);

            updatesActive = false;
        }

        // Notifies even when there is no manager.
        notifyListener();
    }


    /**
     * Each call replaces the previous dialog and all view fields with a newly inflated layout,
     * starts updates if needed, and forces an immediate refresh.
     */
    public void showDialog() {
        AppUtils.dismissDialog(activity, dialog);

        if (!checkPermissions()) {  return;  }

        View result = inflateMapView(activity);

        webView = (WebView) result.findViewById(ResourceIds.mapWebView);
        webView.setWebViewClient(webClient);

        if (!updatesActive) {
            startUpdates();
        }

        addressView = (TextView) result.findViewById(ResourceIds.locationAddress);

        coordinatesView = (TextView) result.findViewById(ResourceIds.locationCoordinates);

        mapContainer = result.findViewById(ResourceIds.mapOverlay);

        mapContainer.setOnClickListener(mapClickListener);
        // The overlay starts visible, so the user can tap before a fix arrives.
        mapContainer.setVisibility(View.VISIBLE);

        gpsStatusView = (TextView) result.findViewById(ResourceIds.gpsStatus);
        networkStatusView = (TextView) result.findViewById(ResourceIds.networkStatus);

        updateProviderStatus();

        dialog = new AlertDialog.Builder(activity)
                .setView(result)
                .setCancelable(true)
                .setIcon(DrawableIds.locationIcon)
                .setTitle(StringIds.locationDialogTitle)
                .setNeutralButton(StringIds.locationSettings, settingsDialogListener)
                .setNegativeButton(StringIds.close, settingsDialogListener)
                .create();

        dialog.show();

        // Reset after showing so refreshRunnable loads the map on the first refresh.
        lastShownLocation = null;

        // Message 2 skips the 15-second throttle.
        messageHandler.sendEmptyMessage(2);

    }


    public Location getLocation() {
        if (hasPermission && currentLocation != null) {
            // Works on a new Location built from currentLocation rather than on the live fix; the
            // attached address belongs to the last polled fix and may lag.
            return setGeocoderAddress(new Location(currentLocation), addressText);
        }

        return null;

    }

    /**
     * @return GEO URI data when GPS data is available
     */
    public String getLocationText() {
        return !hasPermission ? "Consent Required!"
                : (currentLocation == null ? "Location Unavailable."
                : formatGeoUri(setGeocoderAddress(new Location(currentLocation), addressText)));
    } //end: getLocationText


    /*
    Update location cache. Notify message handler that there is new state.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Per-provider fixes are stored even when not accepted as best; fixes from any other
        // provider only take part in the best-fix check.
        if (location != null) {
            if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(location.getProvider())) {
                gpsLocation = location;
            }
            else if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(location.getProvider())) {
                networkLocation = location;
            }
        }

        // A null location is never better, so null seeds end here without notifying.
        if (isBetterLocation(location, currentLocation)) {
            currentLocation = location;

            notifyListener();
        }

    } //end: onLocationChanged


    @Override
    public void onProviderDisabled(String provider) {
        notifyListener();
    } //end: onProviderDisabled


    @Override
    public void onProviderEnabled(String provider) {
        notifyListener();
    } //end: onProviderEnabled


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        notifyListener();
    } //end: onStatusChanged


    /**
     * Calls the listener on the caller's thread. While the dialog shows, it posts message 1, which
     * is throttled to once per 15 s. Otherwise it posts message 2, which updates pollLocation and
     * the address, while refreshRunnable skips the hidden dialog.
     */
    public final void notifyListener() {

        if (listener != null) {
            listener.onLocationUpdate(this);
        }

        if (messageHandler != null && dialog != null && dialog.isShowing()) {
            messageHandler.sendEmptyMessageDelayed(1, 1L);
        }
        else if (messageHandler != null) {
            messageHandler.sendEmptyMessage(2);
        }

    } //end: notifyListener


    @Override
    public void run() {

        // Makes this thread a Looper thread, so the handler, and the geocoding in message 3, run
        // here and not on the UI thread.
        Looper.prepare();

        messageHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                try {

                    // Message 2 always refreshes; message 1 refreshes only when 15000 ms have
                    // passed, so after a reset to 0 it always passes.
                    if (msg.what == 2 || (msg.what == 1 && System.currentTimeMillis() - lastRefreshTime >= 15000)) {
                        pollLocation = currentLocation;

                        // The address lookup for this snapshot runs 100 ms later as message 3 on
                        // this same thread.
                        messageHandler.sendEmptyMessageDelayed(3, 100);

                        lastRefreshTime = System.currentTimeMillis();

                        // The views belong to the UI thread, so the refresh is handed to the
                        // activity.
                        activity.runOnUiThread(refreshRunnable);

                    }
                    else if(msg.what == 3){
                        Location requested = pollLocation;

                        String address = reverseGeocode(geocoder, requested, "\n");

                        // only publish when the polled location did not change meanwhile
                        if (pollLocation == null || pollLocation.equals(requested)) {
                            addressText = address;

                            activity.runOnUiThread(addressRunnable);
                        }
                    }

                } catch (Exception ex) {
                    Log.e("readr", "Trouble Handling Scanner Message", ex);
                }

                return true;
            }
        });

        // Blocks, handling messages until the looper quits.
        Looper.loop();
    } //end: run


    /**
     * On a load error it replaces the page with a failure message and reveals the container;
     * subclasses can override getContainer to supply a container that changes.
     */
    public static class ErrorWebViewClient extends WebViewClient {

        public View container;

        public ErrorWebViewClient(View container) {
            this.container = container;
        }

        public View getContainer() {
            return container;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (view != null && view.getContext() != null) {
                final String message = view.getContext().getString(StringIds.mapLoadFailed);

                // Posted so that loading the replacement page happens after the error callback
                // returns, on the view's thread.
                view.post(new Runnable() {

                    @Override
                    public void run() {
                        view.loadData("<html><h4>" + message + "</h4></html>", "text/html", "utf-8");

                        if (getContainer() != null) {
                            getContainer().setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } //end: onReceivedError

    } //end: ErrorWebViewClient


}
