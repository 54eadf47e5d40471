/*
 * Runs a kiosk mode on the scan screen. It loads the current service's kiosk config, shows a
 * configured web page, hides the tab bar, can pin the screen, and protects leaving kiosk mode with
 * a PIN keypad. The on/off flag is a static field shared by every handler, and applyState pushes
 * it into the views, lock-task mode and a saved restore marker. refresh and loadConfig read the
 * config from MainActivities.instance. When the session refresh interval has run out, a scan first
 * runs KioskPinCheckTask in the background while a lock overlay blocks further taps.
 */
package com.norsatix.android.torvovia;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class KioskModeHandler implements View.OnClickListener
{
  /**
   * Static, so every handler instance and every caller of setKioskEnabled shares one on/off state.
   */
  public static boolean kioskEnabled = false;
  /**
   * Set by the kiosk scan button. While it is true, kiosk mode is on and the "boostcamerascan"
   * preference is set, the manual input button only shows a toast.
   */
  public static boolean forceScan = false;

  public static void setKioskEnabled(boolean v)
  {
    kioskEnabled = v;
  }

  public ImageView kioskToggleIcon;
  public ImageView manualInputIcon;
  public String kioskSourceId;
  public JSONObject kioskConfig;
  public View kioskToggleView;
  public View manualInputButton;
  public View pinPanel;
  public View lockOverlay;
  public String scansLabel;
  public View kioskRoot;
  public boolean usesScreenPinning;
  public ScanActivity activity;
  public CustomWebView kioskWebView;
  public TextView pinField;
  public TextView pinMessage;
  public View kioskContainer;
  public String kioskPageUrl;
  public String pin;
  public boolean stopAutoNext;
  public double sessionRefreshMinutes;
  public boolean numericManualInput;

  /**
   * If the owner is null or has no kiosk layout, the constructor returns early and leaves the
   * views null. The toggle and manual input buttons are looked up in the main activity's window,
   * which is why MainActivities.instance is required.
   */
  public KioskModeHandler(ScanActivity owner)
  {
    if (owner == null)
    {
      Log.e("KioskModeHandler", "Owner is null");
      return;
    }
    activity = owner;

    kioskRoot = owner.findViewById(ResourceIds.kioskLayout);
    if (kioskRoot == null)
      return;

    if (MainActivities.instance == null)
      throw new RuntimeException("Do not construct KioskModeHandler as MainActivities._MAIN is null");

    kioskContainer = owner.findViewById(ResourceIds.kioskContent);
    pinPanel = owner.findViewById(ResourceIds.kioskPinPanel);
    lockOverlay = owner.findViewById(ResourceIds.kioskLockOverlay);
    pinField = (TextView) owner.findViewById(ResourceIds.kioskPinField);
    pinMessage = (TextView) owner.findViewById(ResourceIds.kioskPinMessage);

    kioskWebView = (CustomWebView) owner.findViewById(ResourceIds.kioskWebView);
    kioskWebView.setEnabled(false);

    Window mainWindow = MainActivities.instance.getWindow();
    if (mainWindow != null)
    {
      manualInputButton = mainWindow.findViewById(ResourceIds.manualInputButton);
      kioskToggleView = mainWindow.findViewById(ResourceIds.kioskToggleButton);
      if (kioskToggleView != null)
        kioskToggleIcon = (ImageView) kioskToggleView.findViewById(ResourceIds.kioskToggleIcon);

      if (manualInputButton != null)
        manualInputIcon = (ImageView) manualInputButton.findViewById(ResourceIds.manualInputIcon);
    }

    int[] keypad =
    { ResourceIds.kioskScanButton, ResourceIds.kioskKeyBackspace, ResourceIds.kioskKey1, ResourceIds.kioskKey2,
        ResourceIds.kioskKey3, ResourceIds.kioskKey4, ResourceIds.kioskKey5, ResourceIds.kioskKey6,
        ResourceIds.kioskKey7, ResourceIds.kioskKey8, ResourceIds.kioskKey9, ResourceIds.kioskKey0,
        ResourceIds.kioskKeyEnter };

    // Each listed id is expected under kioskRoot, since the found view is used without a null
    // check.
    for (int viewId : keypad)
      kioskRoot.findViewById(viewId).setOnClickListener(this);

    // The timeout fires on the scheduler thread, so the panel is hidden on the UI thread.
    timeoutRunnable = () -> activity.runOnUiThread(() -> hidePinPanel());
  }

  /**
   * Passing true stores the current service id under "KIOSK_MODE_RESTORE", and false stores null.
   * Nothing happens without a session.
   */
  public static void saveRestoreState(boolean b)
  {
    TorvoVia.SessionState s = TorvoVia.session;
    if (s != null)
    {
      s.prefsEditor.putString("KIOSK_MODE_RESTORE", b ? MainActivities.instance.service.serviceId : null).apply();
    }
  }

  public static String loadRestoreState()
  {
    TorvoVia.SessionState s = TorvoVia.session;
    return (s == null) ? null : s.prefs.getString("KIOSK_MODE_RESTORE", null);
  }

  /**
   * Pinning starts only when kiosk mode is enabled, the config asks for screen pinning and pinning
   * is not already active. In every other case an active pin is stopped, for example when kiosk
   * mode is on but screen pinning is not configured.
   */
  public final void updateLockTask(boolean enable)
  {
    if (MainActivities.instance == null)
      return;

    if (enable && usesScreenPinning)
    {
      if (!isLockTaskActive())
        MainActivities.instance.startLockTask();
    }
    else if (isLockTaskActive())
    {
      MainActivities.instance.stopLockTask();
    }
  }

  /**
   * One thread, shared by every handler instance, is enough: each handler keeps at most one
   * PIN-panel timeout pending at a time.
   */
  public static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  public ScheduledFuture timeoutTask = null;
  public Runnable timeoutRunnable;

  /**
   * Posted to the UI thread because KioskPinCheckTask calls this from its background thread.
   */
  public final void showLockOverlay(boolean show)
  {
    activity.runOnUiThread(() -> lockOverlay.setVisibility(show ? View.VISIBLE : View.GONE));
  }

  public final void showPinPanel()
  {
    pinPanel.setVisibility(View.VISIBLE);
    scheduleTimeout();
  }

  /**
   * Does nothing unless canPromptPin holds. The overlay is shown before the check starts, so
   * onClick and canPromptPin reject new taps until the task hides it.
   */
  public void verifyPin(Runnable onSuccess)
  {
    if (canPromptPin())
    {
      showLockOverlay(true);
      new Thread(new KioskPinCheckTask(this, activity, onSuccess)).start();
    }
  }

  /**
   * The entered text is cleared on both outcomes. A match turns kiosk mode off, and a mismatch
   * only shows the wrong-PIN message.
   */
  public final void submitPin()
  {
    String entered = pinField.getText().toString();
    pinField.setText("");

    if (entered.equals(pin))
    {
      kioskEnabled = false;
      applyState();
    }
    else
      pinMessage.setText(StringIds.kioskWrongPin);
  }

  public String getScansLabel()
  {
    return scansLabel;
  }

  /**
   * Converts minutes to milliseconds, for example 1.5 gives 90000. Zero or a negative value gives
   * 24 hours, which is 86400000.
   */
  public final int getRefreshMillis() {
    return sessionRefreshMinutes > 0 ? (int)(sessionRefreshMinutes * 60000) : 24 * 60 * 60 * 1000;
  }

  /**
   * Expects timeoutTask to be set, which the call to scheduleTimeout in showPinPanel ensures.
   */
  public final void hidePinPanel()
  {
    timeoutTask.cancel(true);
    pinPanel.setVisibility(View.GONE);
  }

  public final boolean isLockTaskActive()
  {
    return ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode();
  }

  public boolean isEnabled()
  {
    return kioskEnabled;
  }

  /**
   * True when the main activity's current service carries a kiosk config.
   */
  public final boolean hasSource()
  {
    MainActivities m = MainActivities.instance;
    return (m != null) && (m.service != null) && (m.service.kioskModeConfig != null);
  }

  public final boolean isPinPanelShowing()
  {
    return pinPanel.getVisibility() == View.VISIBLE;
  }

  @Override
  public void onClick(View v)
  {
    // Every click is ignored while a background sign-in shows the lock overlay.
    if (isLockOverlayShowing())
      return;

    if (v.getId() == ResourceIds.kioskToggleButton)
    {
      toggleKiosk();
    }
    else if (v.getId() == ResourceIds.manualInputButton)
    {
      // With kiosk mode off, this button goes back. With it on, a forced scan under the boost
      // preference is blocked; otherwise manual entry opens.
      if (!kioskEnabled)
      {
        forceScan = false;
        activity.onBackPressed();
      }
      else if (OptionsActivity.getBoolPref("boostcamerascan", false) && kioskEnabled && forceScan)
        AppUtils.showToast(activity, activity.getString(StringIds.kioskManualInputBlocked), false);
      else if (activity.scanner != null)
        activity.scanner.openManualEntry();
    }
    else if (v.getId() == ResourceIds.kioskKeyEnter)
    {
      submitPin();
    }
    else if (v.getId() == ResourceIds.kioskKeyBackspace)
    {
      scheduleTimeout();
      // Removes the last digit, for example "123" becomes "12". An empty field stays empty because
      // the length is floored at 0.
      int num = Math.max(0, pinField.getText().length() - 1);
      pinField.setText(pinField.getText().subSequence(0, num));
    }
    else if (v instanceof TextView)
    {
      scheduleTimeout();
      pinMessage.setText(StringIds.kioskEnterPin);
      CharSequence buttonDigit = ((TextView) v).getText();
      pinField.append(buttonDigit);
    }
    else if (v.getId() == ResourceIds.kioskScanButton)
    {
      forceScan = true;
      // The scan tab's performTap reacts to the camera button.
      Runnable scan = () -> activity.onClick(activity.findViewById(ResourceIds.cameraButton));
      // Once the session refresh interval has run out, the scan waits for a background sign-in.
      if (canPromptPin())
        verifyPin(scan);
      else
        scan.run();
    }
  }

  public boolean isStopAutoNext()
  {
    return stopAutoNext && kioskEnabled;
  }

  /**
   * Requires kiosk mode on, a login older than getRefreshMillis according to
   * LoginTask.isTimeExpired, and no check already running.
   */
  public boolean canPromptPin()
  {
    return kioskEnabled && LoginTask.isTimeExpired(activity, getRefreshMillis()) && !isLockOverlayShowing();
  }

  public final boolean isLockOverlayShowing()
  {
    return lockOverlay.getVisibility() == View.VISIBLE;
  }

  /**
   * Leaves kiosk mode and forgets the loaded config, so the next loadConfig reads it again, then
   * shows the services tab.
   */
  public final void deactivate()
  {
    kioskEnabled = false;
    kioskConfig = null;
    applyState();
    if (MainActivities.instance != null)
      MainActivities.instance.switchTab("services");
  }

  /**
   * While enabled, a tap closes an open PIN panel. Otherwise it opens the panel, or leaves kiosk
   * mode at once when no PIN is configured. While disabled, a tap enables kiosk mode with no PIN.
   */
  public void toggleKiosk()
  {
    if (kioskEnabled)
    {
      if (isPinPanelShowing())
        hidePinPanel();
      else
      {
        if (pin == null)
        {
          kioskEnabled = false;
          applyState();
        }
        else
          showPinPanel();
      }
    }
    else
    {
      kioskEnabled = true;
      applyState();
    }
  }

  /**
   * Without a kiosk source, the kiosk views are hidden and the restore marker is cleared. With a
   * source, the menu is disabled and the config is loaded and applied.
   */
  public void refresh()
  {
    boolean hasSource = hasSource();
    kioskRoot.setVisibility(hasSource ? View.VISIBLE : View.GONE);

    if (hasSource)
    {
      MainActivities.instance.setMenuDisabled(true);
      loadConfig(MainActivities.instance.service);
      applyState();
      if (kioskEnabled && (activity.scanner != null))
        activity.scanner.onScanDone(true);
    }
    else
      saveRestoreState(false);
  }

  public final void setTabWidgetHidden(boolean hidden)
  {
    if (MainActivities.instance != null)
      MainActivities.instance.getTabWidget().setVisibility(hidden ? View.GONE : View.VISIBLE);
  }

  public final void loadConfig(ServiceConfig srv)
  {
    // Skips the reload when the service id and the config text are both unchanged, so repeated
    // refreshes don't reload the page. KioskPinCheckTask clears kioskConfig to force a reload.
    if ((srv != null) && (kioskSourceId != null) && kioskSourceId.equals(srv.serviceId) && (kioskConfig != null)
        && (srv.kioskModeConfig != null) && kioskConfig.toString().equals(srv.kioskModeConfig.toString()))
      return;

    kioskConfig = (srv == null) ? null : srv.kioskModeConfig;
    kioskSourceId = (srv == null) ? null : srv.serviceId;

    if (kioskConfig != null)
    {
      // With a null default, an absent "pin" leaves pin null, and toggleKiosk then leaves kiosk
      // mode without asking.
      pin = kioskConfig.optString("pin", null);
      kioskPageUrl = kioskConfig.optString("webify", "<curl>www://kiosk_default.html</curl>");
      stopAutoNext = kioskConfig.optBoolean("stop_auto_next");
      usesScreenPinning = kioskConfig.optBoolean("android_screen_pinning");
      sessionRefreshMinutes = kioskConfig.optDouble("session_refresh_timeout", 0);
      scansLabel = kioskConfig.optString("scans_label", null);

      // "numeric", in any letter case, enables numeric manual input. Otherwise the value is read
      // as a boolean, for example true gives true and a missing value gives false.
      if (kioskConfig.optString("manual_input").equalsIgnoreCase("numeric"))
        numericManualInput = true;
      else
        numericManualInput = kioskConfig.optBoolean("manual_input");
    }

    if (kioskConfig == null)
      kioskRoot.setVisibility(View.GONE);
    else
    {
      kioskRoot.setVisibility(View.VISIBLE);
      kioskWebView.loadContent(kioskPageUrl, srv);

      kioskWebView.webView.setWebViewClient(new WebViewClient()
      {
        @Override
        public void onPageFinished(WebView view, String url)
        {
          AppUtils.hideKeyboard(activity, view);
          super.onPageFinished(view, url);
        }
      });

      // Loading any new config switches kiosk mode on.
      kioskEnabled = true;
    }
  }

  /**
   * Pushes the current flag into every kiosk view: tab bar, icons, a reset PIN panel, the scanner,
   * lock-task mode and the saved restore marker, in that order.
   */
  public final void applyState()
  {
    setTabWidgetHidden(kioskEnabled);

    if (kioskToggleView != null)
    {
      kioskToggleView.setOnClickListener(this);
      kioskToggleView.setVisibility(View.VISIBLE);
    }

    if (kioskToggleIcon != null)
      kioskToggleIcon.setImageResource(kioskEnabled ? DrawableIds.kioskOn : DrawableIds.kioskOff);

    // With numeric manual input the button stays visible and this handler takes its clicks.
    // Otherwise the button is hidden while kiosk mode is on.
    if (numericManualInput)
    {
      if (manualInputButton != null)
        manualInputButton.setOnClickListener(this);

      if (manualInputIcon != null)
        manualInputIcon.setImageResource(kioskEnabled ? DrawableIds.manualInputKiosk : DrawableIds.manualInput);
    }
    else
    {
      if (manualInputIcon != null)
        manualInputIcon.setImageResource(DrawableIds.manualInput);
      if (manualInputButton != null)
        manualInputButton.setVisibility(kioskEnabled ? View.GONE : View.VISIBLE);
    }

    if (kioskContainer != null)
      kioskContainer.setVisibility(kioskEnabled ? View.VISIBLE : View.GONE);

    if (pinPanel != null)
      pinPanel.setVisibility(View.GONE);

    if (pinMessage != null)
      pinMessage.setText(StringIds.kioskEnterPin);

    if (pinField != null)
      pinField.setText("");

    if (activity.scanner != null)
      activity.scanner.onScanDone(kioskEnabled);

    updateLockTask(kioskEnabled);
    saveRestoreState(kioskEnabled);
  }

  /**
   * Cancels any pending timeout so only one is ever scheduled. Each keypress restarts the 7-second
   * window before the panel hides.
   */
  public final void scheduleTimeout()
  {
    if (timeoutTask != null)
      timeoutTask.cancel(true);

    timeoutTask = scheduler.schedule(timeoutRunnable, 7, TimeUnit.SECONDS);
  }
}
