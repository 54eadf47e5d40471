/*
 * Static helpers for an Android app. They check an Activity's or Dialog's lifecycle state before
 * any UI is shown or dismissed, read preferences with a fallback to defaults, and convert between
 * maps, Bundles, JSON and strings. They also open links, show messages as a snackbar with a toast
 * fallback, vibrate and probe for a front camera. Two static fields hold shared state.
 * cachedResult holds the outcome of a background SecurityCheck, and progressDialog holds the last
 * dialog built by showProgressDialog, which dismissProgressDialog later dismisses. Preference
 * reads return their defaults until TorvoVia.SessionState reports ready.
 */
package com.norsatix.android.torvovia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;

import res.ViewIds;
import java.util.Arrays;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.SecurityCheck;

public abstract class AppUtils {

    /**
     * Holds the last SecurityCheck outcome as "1" or "0", or null until a fetch completes. It is
     * read and written by getCachedResult, fetchCachedResult and setCachedResult with no
     * synchronization, so writes are expected from the main thread in onPostExecute.
     */
    public static String cachedResult = null;

    /**
     * Receives the button choice from showConfirmDialog. A method is called only if the matching
     * button label was non-blank and so the button exists.
     */
    public interface ConfirmCallback {
        void onPositive();

        void onNegative();
    }

    /**
     * Receives a fetched value. fetchCachedResult calls it synchronously when a value is cached,
     * and otherwise on the main thread after the background check.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    /**
     * Requires a live Activity whose decor view isShown(), meaning the decor and all its ancestors
     * are VISIBLE. showConfirmDialog uses this as its gate.
     */
    public static boolean isActivityVisible(Activity activity) {
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return false;
        }
        // getWindow() is null before the Activity is attached, so this guards the decor lookup.
        Window w = activity.getWindow();
        if (w == null) {
            return false;
        }
        final View decor = w.getDecorView();
        return decor != null && decor.isShown();
    }

    /**
     * Differs from isActivityVisible because it only needs a window token, i.e. the window has
     * been added to the window manager, even if the decor is hidden. showDialogSafely relies on
     * this weaker condition.
     */
    public static boolean isActivityAttached(Activity activity) {
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return false;
        }
        Window w = activity.getWindow();
        if (w == null) {
            return false;
        }
        final View decor = w.getDecorView();
        return decor != null && decor.getWindowToken() != null;
    }

    /**
     * Returns true for a live Activity, false for a finishing or destroyed one, and false for a
     * null context. Any other non-null base context, such as an application context, also yields
     * true.
     */
    public static boolean isDialogContextValid(Context context, Dialog dialog) {
        if (dialog != null) {
            // When a dialog is given, its own context wins over the passed one, because that is
            // the context its window was built with.
            context = dialog.getContext();
        }

        Context baseContext = context;
        // Unwraps ContextThemeWrapper-style chains until an Activity or a non-wrapper is reached.
        // For example, a theme wrapper around an Activity resolves to that Activity.
        while (baseContext instanceof ContextWrapper && !(baseContext instanceof Activity)) {
            baseContext = ((ContextWrapper) baseContext).getBaseContext();
        }

        if (baseContext instanceof Activity) {
            Activity activity = (Activity) baseContext;
            if (activity.isFinishing() || activity.isDestroyed()) {
                TorvoVia.logEventWithMap("exception_window_dialog_InvalidActivity", null);
                Log.w("readr", "Dialog context is no longer valid, skipping dismiss.");
                return false;
            }
            return true;
        } else if (baseContext == null) {
            // A null base context means no usable window owner, so the event is logged and the
            // final return gives false.
            TorvoVia.logEventWithMap("exception_window_dialog_InvalidContext", null);
            Log.w("readr", "Dialog context is no longer valid, skipping dismiss.");
        }
        return baseContext != null;
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }

    /**
     * Whitespace-only strings count as blank, so "  " returns false.
     */
    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean isMapNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isArrayNotEmpty(Object[] array) {
        return array != null && array.length != 0;
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts forms such as "1e5", "NaN",
     * "Infinity" and a trailing "d" or "f". All of these return true here.
     */
    public static boolean isNumeric(String str) {
        try {
            //noinspection ResultOfMethodCallIgnored
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Returns whatever is cached right now. On the first call that is null: the fetch is only
     * started and fills the field later on the main thread, so callers must tolerate null until a
     * later call.
     */
    public static String getCachedResult(final Context context) {
        if (cachedResult == null) {
            fetchCachedResult(
                    context, result -> {
                        // onPostExecute has already stored the result via setCachedResult before
                        // this callback runs. This blank check only guards the second assignment.
                        if (isNotBlank(result)) {
                            cachedResult = result;
                        }
                    });
        }
        return cachedResult;
    }

    /**
     * If two calls arrive before the first check finishes, each starts its own AsyncTask, and the
     * last to finish sets the field.
     */
    @SuppressLint("StaticFieldLeak")
    public static void fetchCachedResult(final Context context, final ResultCallback callback) {
        // Reads the field once into a local so the null test and the callback see the same value.
        final String result = cachedResult;
        if (result != null) {
            callback.onResult(result);
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Runs off the main thread. SecurityCheck's boolean is encoded as "1" for true
                    // and "0" for false, which is the only pair of values stored in cachedResult
                    // by this path.
                    return new SecurityCheck(context).check() ? "1" : "0";
                }

                @Override
                protected void onPostExecute(String result) {
                    // Store first, then call back, so a callback that calls getCachedResult
                    // already sees the new value.
                    setCachedResult(result);
                    callback.onResult(result);
                }
            }.execute();
        }
    }

    /**
     * A null email is rejected before the matcher, which would otherwise be handed null.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * All three conditions must hold. The view must be laid out with positive size, set VISIBLE,
     * and have some part inside the visible screen area.
     */
    public static boolean isViewVisible(View view) {
        if (view == null) {
            return false;
        }

        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }

        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }

        // getGlobalVisibleRect returns false when the view is fully clipped by its parents or off
        // screen. The rect it fills is discarded.
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect);
    }

    /**
     * Copies a string map into a Bundle, capping each value and the running payload. Keys are
     * converted to snake_case, so keys that differ only in case style collide. For example,
     * "userId" and "user_id" both become "user_id", and the later entry overwrites the earlier one
     * while both still count toward the budget.
     */
    public static Bundle toBundle(Map<String, String> map) {
        final Bundle extras = new Bundle();

        if (isMapNotEmpty(map)) {
            // The count is in UTF-8 bytes of the original key plus the stored value, not of the
            // snake_case key actually written.
            int estimatedTotalBytes = 0; // Tracks the payload size going into this bundle

            for (Map.Entry<String, String> entry : map.entrySet()) {
                String originalKey = entry.getKey();
                String originalValue = entry.getValue();

                // 1. STRING LENGTH VALIDATION (1024 characters max)
                String validatedValue = originalValue;
                // For example, a 1500-character value is cut to its first 1020 characters plus
                // "...", giving 1023 characters, which stays within the 1024 limit.
                if (validatedValue != null && validatedValue.length() > 1024) {
                    Map<String, String> parameters = new LinkedHashMap<>();
                    parameters.put("bundle_key", originalKey);
                    parameters.put("bundle_value", originalValue);
                    parameters.put("bundle_value_length", String.valueOf(originalValue.length()));
                    TorvoVia.logEventWithMap("bundle_string_length_exceeded", parameters);

                    // Truncate so there is room for the ellipses
                    validatedValue = validatedValue.substring(0, 1020) + "...";
                }

                // 2. SIZE LIMIT CHECK (~900KB threshold)
                int keyBytes = originalKey.getBytes(StandardCharsets.UTF_8).length;
                int valBytes = (validatedValue != null)
                        ? validatedValue.getBytes(StandardCharsets.UTF_8).length
                        : 0;

                // Null values count as zero bytes but are still written as null strings.
                int entryBytes = keyBytes + valBytes;

                // The budget is 900 * 1024 = 921600 bytes. An entry that would push the total past
                // it is skipped and logged, yet later smaller entries can still fit, so skipping
                // is per entry rather than a hard stop.
                if (estimatedTotalBytes + entryBytes > 900 * 1024) {
                    Map<String, String> parameters = new LinkedHashMap<>();
                    parameters.put("bundle_key", originalKey);
                    parameters.put("entry_size", String.valueOf(entryBytes));
                    parameters.put("estimated_total_before_add", String.valueOf(estimatedTotalBytes));
                    TorvoVia.logEventWithMap("bundle_total_length_exceeded", parameters);

                    continue;
                }

                // 3. CLEAN CASE CONVERSION
                String key = toSnakeCase(originalKey);

                // The running total grows only for entries that were actually written.
                extras.putString(key, validatedValue);
                estimatedTotalBytes += entryBytes;
            }
        }
        return extras;
    }

    /**
     * Errors are reported to the user as a toast rather than thrown, so callers get no signal of
     * failure.
     */
    public static void openUrl(Context context, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a non-Activity context, such as an application or service,
        // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException means no installed app handles ACTION_VIEW for this URI,
            // so a dedicated message is shown instead of the raw exception text.
            TorvoVia.logEventWithMap("external_browser_not_supported", null);
            ToastUtils.showToast(context, context.getString(Strings.externalBrowserNotSupported), Toast.LENGTH_SHORT);
        } catch (Exception e) {
            // Any other failure shows the exception's own message via getErrorMessage.
            ToastUtils.showToast(context, getErrorMessage(context, e), Toast.LENGTH_SHORT);
        }
    }

    public static void openLink(Context context, String link) {
        // Both null and "" return without any toast.
        if (TextUtils.isEmpty(link)) return;
        openUrl(context, Uri.parse(link));
    }

    /**
     * Reads the whole stream in 1024-byte chunks. If an IOException occurs, it returns whatever
     * was read before it, which may be an empty string.
     */
    public static String readStreamToString(InputStream in) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            bos.close();
            in.close();
        } catch (IOException ignored) {
        }
        // ByteArrayOutputStream.toString() decodes with the platform default charset, which is
        // UTF-8 on Android.
        return bos.toString();
    }

    /**
     * Drops a preference whose read failed, so later reads of the key fall back to their defaults
     * instead of failing again.
     */
    public static void removePrefWithError(String key, Exception e) {
        try {
            TorvoVia.logException("exception_get_pref_" + key, e);
            TorvoVia.session.prefsEditor.remove(key);
            // commit() writes synchronously, so the key is gone before the caller returns its
            // default.
            TorvoVia.session.prefsEditor.commit();
        } catch (Exception err) {
            TorvoVia.logException("exception_get_pref_remove_" + key, err);
        }
    }

    /**
     * The cast truncates toward zero. For example, 1.5 dp at density 2.75 gives 4.125 and returns
     * 4.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * For example, 30 gives 30000. The value -1 maps to 999999000 ms, and 0 or any other negative
     * maps to 20000 ms.
     */
    public static int toTimeoutMillis(int timeoutSeconds) {
        return timeoutSeconds > 0 ? (timeoutSeconds * 1000) : (timeoutSeconds == -1 ? 999999000 : 20000);
    }

    /**
     * Both null arguments are ignored. unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, and that exception is swallowed, so a double unregister
     * does nothing.
     */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean renameWithRetries(File from, File to, int maxRetries) {
        // retries counts failed attempts. With maxRetries = 3 there are up to four renameTo calls,
        // with a 500 ms sleep after each failure, including the last.
        int retries = 0;
        boolean isRenameSuccessful = false;

        // Retry the rename operation if it fails or until maxRetries is reached
        while (isRenameSuccessful == false && retries <= maxRetries && from != null && to != null) {
            // Check if rename was successful
            if (from.renameTo(to)) {
                // Ends the loop on the first success.
                isRenameSuccessful = true;
            } else {
                retries++;
                // Sleep for half a second (500 ms) before retrying
                try {
                    // Once the interrupt flag is restored, the next sleep throws at once, so the
                    // remaining attempts run without delay.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Handle interruption, preserving the interrupted status
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Log the result
        if (retries > 0) {
            // The event is logged only when at least one attempt failed. A first-try success, or a
            // null file that skips the loop, logs nothing and returns false for the null case.
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("fromFile", "" + from);
            parameters.put("toFile", "" + to);
            parameters.put("retries", "" + retries);
            TorvoVia.logEventWithMap(isRenameSuccessful ? "file_rename_needed_retry" : "file_rename_failed", parameters);
        }

        return isRenameSuccessful;
    }

    /**
     * Only real Dialog instances are dismissed. A dialog that is no longer showing, or whose
     * context check fails, is left alone.
     */
    public static void dismissDialogSafely(DialogInterface dialogInterface, Context context) {
        if (dialogInterface != null) {
            if (dialogInterface instanceof Dialog) {
                // Dialogs must be touched on the main thread, so calls from other threads repost
                // this same method to the main looper and return at once.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> dismissDialogSafely(dialogInterface, context));
                } else {
                    Dialog dialog = (Dialog) dialogInterface;
                    // isShowing() is checked first so that an already dismissed dialog produces no
                    // context-check logging.
                    if (dialog.isShowing() && isDialogContextValid(context, dialog)) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            TorvoVia.logException("exception_window_dialog", e);
                            Log.w("readr", "Error while dismissing dialog", e);
                        }
                    }
                }
            } else {
                // A DialogInterface that is not a Dialog has no dismiss path here, so it is only
                // logged.
                TorvoVia.logEventWithMap("exception_window_dialog_DialogInterface", null);
            }
        }
    }

    /**
     * A null context does nothing. The receiver and filter are passed through unchecked.
     */
    public static void registerReceiverSafely(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (context != null) {
            // From API 33 the three-argument overload is used with an explicit exported flag.
            // Older versions use the two-argument form, which lacks that parameter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * Mutates the given settings in place and returns the same object so the call can be chained.
     */
    public static WebSettings configureSecureWebSettings(WebSettings webSettings) {
        // --- Enabled features ---

        // 1. Enable JavaScript
        webSettings.setJavaScriptEnabled(true);

        // 2. Block scripts from calling window.open() automatically
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        // 3. Enable DOM storage
        webSettings.setDomStorageEnabled(true);

        // 4. Never load insecure content on a secure page
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // --- Legacy/Security Toggles: Lock Down ---

        // 5. Disable plugins
        webSettings.setPluginState(WebSettings.PluginState.OFF);

        // 6. Disable file and content access
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);

        return webSettings;
    }

    /**
     * Wraps the EditText in two FrameLayouts. The margins are set as FrameLayout.LayoutParams on
     * the inner layout, and they take effect only because the outer FrameLayout is its parent.
     */
    public static AlertDialog.Builder setEditTextView(AlertDialog.Builder builder, EditText editText) {
        Context context = builder.getContext();
        FrameLayout layout = new FrameLayout(context);
        layout.addView(editText);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // At density 2.0 the 8 dp top margin is 16 px and the 16 dp side margins are 32 px.
        params.topMargin = dpToPx(8, context);
        params.leftMargin = dpToPx(16, context);
        params.rightMargin = dpToPx(16, context);
        layout.setLayoutParams(params);
        // Outer container holding the margined layout as the dialog's view
        FrameLayout container = new FrameLayout(context);
        // The outer container, not the EditText, becomes the dialog view, so the EditText must not
        // already have a parent or addView throws.
        container.addView(layout);
        builder.setView(container);
        return builder;
    }

    /**
     * Returns false instead of throwing when anything fails, so showMessage can fall back to a
     * toast. A non-Activity context fails the cast below and takes that path.
     */
    public static boolean showSnackbar(Context context, final String text, final boolean shortLength, boolean isCentered) {
        try {
            // The snackbar anchors to the Activity's content view, android.R.id.content.
            Snackbar snackbar = Snackbar.make(
                    ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content),
                    text,
                    shortLength ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG
            );
            if (isCentered) {
                View snackbarView = snackbar.getView();

                // The cast assumes the snackbar view sits in a FrameLayout. A different parent
                // type throws ClassCastException, which is caught and returns false.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                params.gravity = Gravity.CENTER;
                params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                snackbarView.setLayoutParams(params);
            }
            // Get the Snackbar's TextView and style its text
            TextView textView = snackbar.getView().findViewById(ViewIds.snackbarText);
            // Lifting the line limit and ellipsizing lets long messages wrap fully instead of
            // being cut to the default lines.
            textView.setMaxLines(Integer.MAX_VALUE); // remove maxLines limitation
            textView.setEllipsize(null); // removes ellipsize
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setTextColor(Color.BLACK);

            // Create a GradientDrawable with rounded corners and the custom color
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(Color.parseColor("#F9FFFFFF")); // Set the fill color
            drawable.setCornerRadii(new float[]{
                    20, 20, 20, 20, 20, 20, 20, 20 // Adjust the radii (top-left, top-right, bottom-right, bottom-left)
            });

            // Set the drawable as the background of the Snackbar's view
            snackbar.getView().setBackground(drawable);
            // show() is called only after all styling, so the first frame already has the custom
            // look.
            snackbar.show();
            return true;
        } catch (Exception e) {
            // Logged only, and the false return tells the caller to use another channel.
            Log.e("readr", "showSnackbar: " + context, e);
            return false;
        }
    }

    /**
     * Joins caption and message, tries a snackbar and uses a toast only if the snackbar fails.
     */
    public static void showMessage(Context context, final String caption, final String msg, final boolean shortLength, boolean isCentered) {
        // The blank line is added only when both parts are non-null. For example, caption "Error"
        // with msg null shows "Error", while an empty caption with msg "x" still gives "\n\nx".
        String separator = isNotNull(caption) && isNotNull(msg) ? "\n\n" : "";
        String captionTxt = isNotNull(caption) ? caption : "";
        String msgTxt = isNotNull(msg) ? msg : "";
        boolean showSnackbar = showSnackbar(context, captionTxt + separator + msgTxt, shortLength, isCentered);
        if (!showSnackbar) {
            ToastUtils.showToastImpl(context, captionTxt + separator + msgTxt, shortLength ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG, isCentered);
        }
    }

    /**
     * Maps the boolean onto Toast.LENGTH_SHORT or LENGTH_LONG before delegating.
     */
    public static void showToast(Context context, String msg, boolean shortToast) {
        ToastUtils.showToast(context, msg, shortToast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    }

    /**
     * Keeps only String values and the first element of Lists whose first element is a String. For
     * example, {"a":"1","b":["x","y"],"c":5} becomes {"a":"1","b":"x"}. The map itself must be
     * non-null, since entrySet() is called outside the try.
     */
    public static JSONObject mapToJsonObject(Map<String, ?> fields) {
        final JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, ?> entry : fields.entrySet()) {
            try {
                if (entry.getValue() instanceof String) {
                    jsonObject.put(entry.getKey().toString(), entry.getValue().toString());
                } else if (entry.getValue() instanceof List) {
                    List<?> list = (List<?>) entry.getValue();
                    // An empty list, or one starting with a non-String, adds nothing for that key.
                    if (!list.isEmpty() && list.get(0) instanceof String) {
                        jsonObject.put(entry.getKey().toString(), list.get(0).toString());
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Failures on single entries were swallowed above, so the result may hold fewer keys than
        // the input.
        return jsonObject;
    }

    /**
     * Also returns the value so it can be used inline. fetchCachedResult uses this to store its
     * result.
     */
    public static String setCachedResult(final String result) {
        cachedResult = result;
        return result;
    }

    /**
     * Walks the array in index order. Nested arrays become nested Lists, while nested objects
     * become string-valued LinkedHashMaps via jsonToMap, so values inside those maps are flattened
     * to strings.
     */
    public static List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonToMap(value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * A one-button alert, since showConfirmDialog gets a null negative label and so adds no
     * negative button and never calls onNegative.
     */
    public static void showAlert(Activity context, String caption, String msg, ConfirmCallback callback) {
        showConfirmDialog(context, caption, msg, context.getString(Strings.ok), null, false, callback);
    }

    /**
     * Every value ends up a String. Nested arrays become List.toString() text and nested objects
     * become Map.toString() text. For example, {"a":1,"b":[1,2]} gives {a="1", b="[1, 2]"}.
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> jsonToMap(Object json) throws JSONException {
        // Let's create a LinkedHashMap to keep the order of the keys
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        if (json instanceof JSONObject) {
            // Handle JSONObject case
            JSONObject jsonObject = (JSONObject) json;
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // get() throws JSONException for a missing key, which cannot happen here since the
                // keys come from the object itself.
                Object value = jsonObject.get(key);

                // If value is a JSONArray or JSONObject, recursively call this method
                if (value instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = jsonToMap(value);
                }

                // Convert the value to a string and store it in the map
                map.put(key, value.toString());
            }
        } else if (json instanceof JSONArray) {
            // Handle JSONArray case
            JSONArray jsonArray = (JSONArray) json;

            // An array input is keyed by index, so ["x","y"] becomes {"0"="x", "1"="y"}.
            for (int i = 0; i < jsonArray.length(); i++) {
                Object value = jsonArray.get(i);

                // If value is a JSONArray or JSONObject, recursively call this method
                if (value instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = jsonToMap(value);
                }

                // Convert the value to a string and store it in the map with index as key
                map.put(String.valueOf(i), value.toString());
            }
        } else {
            // Any other type, including null, is rejected so the caller always gets either a map
            // or this exception.
            throw new JSONException("Input must be a JSONObject or JSONArray");
        }

        return map;
    }

    /**
     * On API 24 and later the result is sized to the sum of non-null lengths. For example, {1,2},
     * null and {3} give a 3-byte array {1,2,3}.
     */
    public static byte[] concatBytes(byte[]... arrays) {
        byte[] result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = new byte[Arrays.stream(arrays).filter(Objects::nonNull).mapToInt(bytes -> bytes.length).sum()];
        } else {
            result = new byte[0];
        }

        // Null elements are skipped in the copy as well as in the sizing, so offsets stay packed.
        if (arrays != null) {
            int offset = 0;
            for (byte[] array : arrays) {
                if (array != null) {
                    System.arraycopy(array, 0, result, offset, array.length);
                    offset += array.length;
                }
            }
        }
        return result;
    }

    /**
     * Returns defValue until the session is ready, without touching TorvoVia.session. A read that
     * throws, such as the ClassCastException SharedPreferences raises when the stored value has
     * another type, deletes the key and returns defValue.
     */
    public static boolean getPrefBoolean(String key, boolean defValue) {
        if (!TorvoVia.SessionState.isReady()) return defValue;

        try {
            return TorvoVia.session.prefs.getBoolean(key, defValue);
        } catch (Exception e) {
            removePrefWithError(key, e);
            return defValue;
        }
    }

    /**
     * Follows the same default, removal and fallback rules as getPrefBoolean, for int values.
     */
    public static int getPrefInt(String key, int defValue) {
        if (!TorvoVia.SessionState.isReady()) return defValue;

        try {
            return TorvoVia.session.prefs.getInt(key, defValue);
        } catch (Exception e) {
            removePrefWithError(key, e);
            return defValue;
        }
    }

    /**
     * Never returns null. A missing Editable, or text that is only whitespace, gives "".
     */
    public static String getTrimmedText(EditText editText) {
        String text = "";
        Editable content = editText.getText();
        if (content != null) {
            text = content.toString().trim();
            if (!isNotBlank(text)) {
                text = "";
            }
        }
        return text;
    }

    /**
     * Follows the same readiness and removal rules as getPrefBoolean. A null defValue can be
     * returned as null.
     */
    public static String getPrefString(String key, String defValue) {
        if (!TorvoVia.SessionState.isReady()) return defValue;

        try {
            return TorvoVia.session.prefs.getString(key, defValue);
        } catch (Exception e) {
            removePrefWithError(key, e);
            return defValue;
        }
    }

    // Helper: Converts space/underscore/hyphen-delimited strings to lowerCamelCase.
    // Assumes non-null, non-empty input.
    public static String toCamelCase(String input) {
        // For example, "user_first-name" splits into user, first and name and gives
        // "userFirstName".
        String[] parts = input.split("[ _-]"); // split on space, underscore, hyphen
        StringBuilder sb = new StringBuilder(parts[0].toLowerCase());
        for (int i = 1; i < parts.length; i++) {
            String word = parts[i];
            // Each part after the first must be non-empty, so input must not have two delimiters
            // in a row. "a__b" yields an empty part whose substring(0, 1) throws.
            sb.append(word.substring(0, 1).toUpperCase())
                    .append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    // Helper: General-purpose converter for any delimiter (snake_case, kebab-case, etc.).
    // Handles camelCase and leading/trailing delimiters.
    public static String toDelimitedCase(String input, String delimiter) {
        // For example, "userId" becomes "user_Id", then "user_id". "Hello World!" becomes "hello
        // world!", then "hello_world_", then "hello_world". Digits are word characters and are
        // kept.
        return input
                // Split camelCase into separate words
                .replaceAll("([a-z])([A-Z]+)", "$1" + delimiter + "$2")
                // Convert to lowercase
                .toLowerCase()
                // Replace remaining non-word chars and consecutive spaces with delimiter
                .replaceAll("[\\s\\W_]+", delimiter)
                // Remove leading/trailing delimiters
                .replaceAll("^" + delimiter + "|" + delimiter + "$", "");
    }

    /**
     * Used by toBundle for its keys, so Bundle keys follow these rules.
     */
    public static String toSnakeCase(String input) {
        return toDelimitedCase(input, "_");
    }

    /**
     * Converts the input UTC datetime string (which must be in "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" format)
     * to a display string "MMM d, yyyy h:mma" in the local timezone.
     *
     * @param UTCDateTime UTC datetime string (or empty/blank if not set)
     * @return Display string in local timezone for UI (the input as is if blank or on error).
     */
    @NonNull
    @SuppressWarnings("SameParameterValue")
    public static String convertUtcToDisplay(@NonNull String UTCDateTime) {
        // If the UTCDateTime string is empty/blank, return it as is
        if (AppUtils.isNotBlank(UTCDateTime)) {
            // Parse UTC string (ISO format, Z for UTC) to Date object.
            SimpleDateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // Always set formatter to parse in UTC ("Z" at the end)
            isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Prepare formatter for display in device's current locale and timezone
            // "MMM d, yyyy h:mma"
            SimpleDateFormat displayFormatter = new SimpleDateFormat("MMM d, yyyy h:mma", Locale.getDefault());
            // Set output to default/local timezone
            displayFormatter.setTimeZone(TimeZone.getDefault());

            // Both formatters are local to the call, so concurrent calls share no SimpleDateFormat
            // state.
            try {
                // Input not in the exact ISO pattern throws ParseException. It is logged, and the
                // raw input is returned below.
                Date date = isoFormatter.parse(UTCDateTime); // Parse UTC string into a Date
                if (date != null) {
                    // Format Date into desired display format (local time)
                    return displayFormatter.format(date);
                }
            } catch (Exception e) {
                TorvoVia.logException("exception_convert_utc_to_display", e);
            }
        }
        // For invalid or unparseable input, just return input as is.
        return UTCDateTime;
    }

    /**
     * Safely dismisses any Dialog or Window implementing DialogInterface (covers Dialog, AlertDialog, etc).
     *
     * @param dialogInterface The DialogInterface to dismiss (can be null).
     * @param context         The context used for dialog safety checks.
     */
    public static void dismissDialog(Context context, DialogInterface dialogInterface) {
        // Only reorders the arguments for dismissDialogSafely, so it has the same main-thread and
        // context rules.
        dismissDialogSafely(dialogInterface, context);
    }

    public static void dismissProgressDialog(Context context) {
        // Dismisses only the dialog most recently stored by showProgressDialog. A null field is
        // ignored by dismissDialogSafely.
        dismissDialog(context, progressDialog);
    }

    @Nullable
    public static String getErrorMessage(Context context, Exception e) {
        return resolveErrorMessage(context, e, null);
    }

    /**
     * Prefers the exception's message, then its localized message, then defaultMsg, and finally
     * the class simple name, e.g. "NullPointerException". A null exception ignores defaultMsg and
     * uses the generic error string.
     */
    @Nullable
    public static String resolveErrorMessage(Context context, Exception e, String defaultMsg) {
        String msg = null;
        if (e != null) {
            if (isNotBlank(e.getMessage())) {
                msg = e.getMessage();
            } else if (isNotBlank(e.getLocalizedMessage())) {
                msg = e.getLocalizedMessage();
            } else if (isNotBlank(defaultMsg)) {
                msg = defaultMsg;
            } else {
                msg = e.getClass().getSimpleName();
            }
        } else {
            msg = context.getString(Strings.genericError);
        }
        return msg;
    }

    public static boolean hasFrontCamera(Context context) {
        // Check if the device has any camera hardware at all
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false;
        }

        // Camera2 lookup. Any exception from the manager outside the per-camera try ends the
        // method with false.
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            String[] cameraIds = manager.getCameraIdList();
            // FEATURE_CAMERA_ANY can be true even if there are 0 accessible IDs.
            if (cameraIds.length == 0) {
                return false;
            }

            // Loop through available cameras to check their hardware orientation
            for (String id : cameraIds) {
                // A CameraAccessException for one camera skips only that camera. The loop keeps
                // checking the rest.
                try {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // If we find a front-facing camera, we are good
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        return true;
                    }
                } catch (CameraAccessException ignored) {
                    // Continue to check the next camera if this one fails
                }
            }
        } catch (Exception ignored) {
        }

        // Reached when no camera reports LENS_FACING_FRONT, or when a failure occurred.
        return false;
    }

    /**
     * Produces the same pattern that convertUtcToDisplay parses, so its output can be passed there
     * directly.
     */
    public static String currentUtcTimestamp() {
        SimpleDateFormat utcFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Navigates to the main activity in a new, cleared task
     *
     * @param context The context of the calling activity
     */
    public static void navigateToMain(Context context) {
        // FLAG_ACTIVITY_CLEAR_TASK takes effect only with FLAG_ACTIVITY_NEW_TASK. Together they
        // finish every activity in the task before TorvoVia starts.
        Intent mainIntent = new Intent(context, TorvoVia.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mainIntent);
    }

    /**
     * Checks if Google Play services are available.
     *
     * @param context The context of the calling activity
     */
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            // Only three status codes count as available. Every other status, and any exception,
            // gives false.
            int status = apiAvailability.isGooglePlayServicesAvailable(context);

            // 0: SUCCESS (Installed and healthy)
            // 18: SERVICE_UPDATING (Running but being updated)
            // 2: SERVICE_VERSION_UPDATE_REQUIRED (Installed but older than required)
            return status == ConnectionResult.SUCCESS
                    || status == ConnectionResult.SERVICE_UPDATING
                    || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        } catch (Exception e) {
            e.printStackTrace();
            TorvoVia.logException("exception_is_play_service_available", e);
            return false;
        }
    }

    /**
     * Overwritten by each showProgressDialog call, so an earlier progress dialog that is still
     * showing can no longer be reached through this field.
     */
    public static AlertDialog progressDialog = null;

    /**
     * Plays one 150 ms vibration. The vibrator comes from VibratorManager on API 31 and later and
     * from the legacy service before that, and nothing happens if there is none or it has no
     * hardware.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            String manufacturer = Build.MANUFACTURER;
            boolean isGoogle = manufacturer.equalsIgnoreCase("google");
            boolean isSamsung = manufacturer.equalsIgnoreCase("samsung");
            @SuppressLint("InlinedApi") int safetyVibrationDuration = 150;
            // Stays null below API 26, where only the millisecond overload below is used, so the
            // null effect is never passed.
            VibrationEffect event = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                event = VibrationEffect.createOneShot(safetyVibrationDuration, VibrationEffect.DEFAULT_AMPLITUDE);
            }

            // The reflection probe runs inside the try. A missing overload throws
            // NoSuchMethodException, and control goes straight to the plain vibration in the
            // catch.
            boolean hasVibrateAttributes = false; // Start pessimistically
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Vibrator.class.getMethod("vibrate", VibrationEffect.class, VibrationAttributes.class);
                    hasVibrateAttributes = true; // Method exists, flag as supported
                }
                // Google devices use notification usage
                if (isGoogle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && hasVibrateAttributes) {
                    // Google devices on API 33 and later get attributes with notification usage.
                    // Samsung and every other device with the overload, on API 31 and later, get
                    // touch usage.
                    StubUtils.reset();
                    vibrator.vibrate(event, VibrationAttributesBuilder.createBuilder()
                            .setUsage(VibrationAttributes.USAGE_NOTIFICATION)
                            .build());
                } else if (isSamsung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasVibrateAttributes) {
                    StubUtils.reset();
                    vibrator.vibrate(event, VibrationAttributesBuilder.createBuilder()
                            .setUsage(VibrationAttributes.USAGE_TOUCH)
                            .build());
                } else {
                    // Touch usage for all other devices that support attributes
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasVibrateAttributes) {
                        StubUtils.reset();
                        vibrator.vibrate(event, VibrationAttributesBuilder.createBuilder()
                                .setUsage(VibrationAttributes.USAGE_TOUCH)
                                .build());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Devices on API 26 to 30, or without the attributes overload, use the
                        // effect alone.
                        vibrator.vibrate(event);
                    } else {
                        // Below API 26 only the deprecated millisecond overload exists.
                        vibrator.vibrate(safetyVibrationDuration);
                    }
                }
            } catch (Throwable ignored) {
                // Fallback to a plain vibration if anything above fails
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Catches any Throwable from the attributed calls and retries with the plain
                    // form for the device's API level.
                    vibrator.vibrate(event);
                } else {
                    vibrator.vibrate(safetyVibrationDuration);
                }
            }
        }
    }

    /**
     * Does nothing, and never calls the callback, unless the Activity passes isActivityVisible.
     * Blank title, message or button labels are left out of the dialog.
     */
    public static void showConfirmDialog(final Activity context, String title, String msg, String posBtn, String negBtn, boolean isCancellable, final ConfirmCallback callback) {
        if (AppUtils.isActivityVisible(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (isNotBlank(title)) builder.setTitle(title);
            // The message is passed through CustomWebView.toSpanned, so it can carry spans rather
            // than plain text.
            if (isNotBlank(msg)) builder.setMessage(CustomWebView.toSpanned(msg));
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setCancelable(isCancellable);
            if (isNotBlank(posBtn))
                builder.setPositiveButton(posBtn, (dialog, id) -> {
                    if (callback != null) callback.onPositive();
                });
            if (isNotBlank(negBtn))
                builder.setNegativeButton(negBtn, (dialog, id) -> {
                    if (callback != null) callback.onNegative();
                });
            // Buttons with a blank label are not added, so a dialog with both labels blank can
            // only be closed by cancel when isCancellable is true.
            Dialog dialog = builder.create();
            dialog.show();
            // The message TextView exists only after show() installs the dialog content, which is
            // why this lookup follows show().
            final TextView tv = dialog.findViewById(android.R.id.message);
            if (tv != null) {
                // LinkMovementMethod lets link spans in the message respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Builds an indeterminate progress dialog with an optional message and a Cancel button, and
     * stores it in progressDialog for dismissProgressDialog. A null or finishing Activity returns
     * without changing the field.
     */
    public static void showProgressDialog(Activity context, String title, String msg, boolean isCancellable, DialogInterface.OnClickListener negativeListener) {
        if (context == null || context.isFinishing()) return;

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL); // important for side-by-side
        // These padding values are raw pixels, not dp, so they look smaller on dense screens.
        container.setPadding(50, 40, 50, 40);
        container.setGravity(Gravity.CENTER);

        // Add ProgressBar
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        container.addView(progressBar);

        // Add TextView with spacing if msg is not null/empty
        if (isNotBlank(msg)) {
            // With a message, the bar and text sit side by side, aligned on their vertical
            // centers. Without one, the bar alone is centered both ways.
            container.setGravity(Gravity.CENTER_VERTICAL);
            TextView tv = new TextView(context);
            tv.setText(msg);
            tv.setTextSize(18);
            tv.setTextColor(Color.BLACK);
            tv.setPadding(30, 0, 0, 0); // add left margin for spacing
            container.addView(tv);
        }

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(container);
        builder.setCancelable(isCancellable);
        // The Cancel button is always added. A null listener still closes the dialog when pressed.
        builder.setNegativeButton(context.getString(Strings.cancel), negativeListener);

        // The field is assigned before show() so dismissProgressDialog can reach the dialog as
        // soon as it is displayed.
        progressDialog = builder.create();
        progressDialog.show();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // view.getWindowToken() is null for a view not attached to a window. The view must be
        // attached for the keyboard to be hidden from its window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // Hide the keyboard
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The input method usually opens only for a view that currently has focus, so callers
        // request focus first.
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Shows the dialog only if the Activity still has a window token and the dialog is non-null
     * and not already showing. This prevents a second show of the same dialog.
     */
    public static void showDialogSafely(Activity activity, Dialog dialog) {
        // Ensure the activity is attached and in a state where showing a dialog is allowed
        if (!isActivityAttached(activity) || dialog == null || dialog.isShowing()) {
            return;
        }
        try {
            // Any show() failure, such as a window error from a closing Activity, is swallowed and
            // leaves the dialog unshown.
            dialog.show();
        } catch (Exception ignored) {
        }
    }
}
