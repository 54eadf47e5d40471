/*
 * Shows toast messages from any thread: every entry point routes through showToastImpl, which
 * truncates overlong text, skips blank messages and posts the toast to the main looper, in a plain
 * or a centred custom-styled form.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

public abstract class ToastUtils {

    /**
     * Truncates messages longer than 1000 characters and logs the event.
     * @param message Message to show
     * @return Truncated input or the input message
     */
    public static String truncateMessage(String message) {
        int max = 1000;
        // Null gets length -1, so it is returned unchanged.
        int length = message != null ? message.length() : -1;
        if (length > max) {
            LinkedHashMap<String, String> meta = new LinkedHashMap<>();
            meta.put("original_message", message);
            meta.put("length", String.valueOf(length));
            TorvoVia.logEventWithMap("toast_length_exceeded", meta);
            // A 1500-character message becomes its first 1000 characters plus "...", 1003
            // characters in total; the full original goes into the logged event.
            message = message.substring(0, max) + "...";
        }
        return message;
    }

    public static void showStyledToastRes(Context context, int resId, int duration) {
        String message = context.getString(resId);
        showToastImpl(context, message, duration, true);
    }

    public static void showStyledToast(Context context, String message, int duration) {
        showToastImpl(context, message, duration, true);
    }

    public static void showToastRes(Context context, int resId, int duration){
        String message = context.getString(resId);
        showToastImpl(context, message, duration, false);
    }

    public static void showToast(Context context, String message, int duration){
        showToastImpl(context, message, duration, false);
    }

    public static void showToastImpl(Context context, String message, int duration, boolean styled) {
        message = ToastUtils.truncateMessage(message);
        // Messages that fail the isNotBlank check produce no toast.
        if(AppUtils.isNotBlank(message)){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // A separate variable is needed because message is reassigned above, and the lambda
            // may only capture effectively final locals.
            String finalMessage = message;
            Runnable myRunnable = () -> {
                Toast toast;
                if (styled) {
                    // The styled form replaces the default toast layout with a
                    // white-on-translucent-black TextView centred on screen.
                    TextView toastTextView = new TextView(context);
                    toastTextView.setText(finalMessage);
                    toastTextView.setTextColor(Color.WHITE);
                    toastTextView.setBackgroundColor(Color.parseColor("#AA000000")); // Semi-transparent black background
                    toastTextView.setPadding(40, 20, 40, 20);
                    toastTextView.setGravity(Gravity.CENTER); // Ensure text is centered

                    // Create a Toast and set the custom view
                    toast = new Toast(context);
                    toast.setView(toastTextView);
                    toast.setGravity(Gravity.CENTER, 0, 0); // Center the toast on the screen
                    toast.setDuration(duration);
                } else {
                    toast = Toast.makeText(context, finalMessage, duration);
                }
                toast.show();
            };
            // Posting to the main looper lets callers on background threads show toasts; the toast
            // is shown later on the main thread, not inside this call.
            mainHandler.post(myRunnable);
        }
    }
}
