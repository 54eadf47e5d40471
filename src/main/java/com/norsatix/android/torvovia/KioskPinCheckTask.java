/*
 * A LoginTask that verifyPin starts on a background thread. When the sign-in result arrives, it
 * hides the lock overlay. On success it clears kioskConfig so refresh reloads the config, then
 * runs the scan callback, or leaves kiosk mode if no kiosk config remains. On failure it still
 * runs the callback on the UI thread.
 */
package com.norsatix.android.torvovia;

import android.content.Context;

public class KioskPinCheckTask extends LoginTask
{
  private final Runnable callback;
  private final KioskModeHandler owner;

  public KioskPinCheckTask(KioskModeHandler owner, Context context, Runnable onSuccess)
  {
    super(context);
    this.owner = owner;
    this.callback = onSuccess;
  }

  @Override
  public void onResult(boolean success, String token)
  {
    super.onResult(success, token);
    owner.showLockOverlay(false);
    if (success)
    {
      owner.activity.runOnUiThread(() -> {
        if (owner.hasSource())
        {
          owner.kioskConfig = null;
          owner.refresh();
          callback.run();
        }
        else
          owner.deactivate();
      });
    }
    else
      owner.activity.runOnUiThread(callback);
  }
}
