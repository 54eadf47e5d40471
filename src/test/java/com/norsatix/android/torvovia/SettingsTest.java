package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.scan.BarcodeScanner;
import app.scan.ScanEngineManager;
import app.scan.ScannerMode;

import com.honeywell.barcode.HSMDecoder;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings tab changes what the scan path and the decoder read; a setting the
 * service fixes stays as the service sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    MainActivities main;

    @Before
    public void signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        main = AppTestSupport.start().signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
    }

    @After
    public void reset() {
        AppTestSupport.reset();
        // the camera scanner's singletons outlive a test
        HSMDecoder.disposeInstance();
        BarcodeScanner.instance = null;
    }

    OptionsActivity openSettings(String serviceId) {
        AppTestSupport.selectService(main, serviceId);
        return (OptionsActivity) AppTestSupport.switchTab(main, "settings");
    }

    /** A finger's tap, which a disabled view does not take (performClick would run regardless). */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppTestSupport.idle(0);
    }

    @Test
    public void togglesChangeWhatAScanDoes() throws Exception {
        OptionsActivity settings = openSettings("101");
        CompoundButton sound = settings.findViewById(R.id.soundToggle);
        CompoundButton vibrate = settings.findViewById(R.id.vibrateToggle);
        CompoundButton online = settings.findViewById(R.id.onlineScanToggle);
        assertTrue(sound.isChecked());
        assertFalse(vibrate.isChecked());
        assertTrue(online.isChecked());
        tap(sound);
        tap(vibrate);
        tap(online);
        assertEquals(main.getString(StringIds.onlineScanDisabled), AppTestSupport.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // read back from the preferences when the tab shows again
        AppTestSupport.switchTab(main, "services");
        settings = (OptionsActivity) AppTestSupport.switchTab(main, "settings");
        assertFalse(((CompoundButton) settings.findViewById(R.id.soundToggle)).isChecked());
        assertTrue(((CompoundButton) settings.findViewById(R.id.vibrateToggle)).isChecked());
        assertFalse(((CompoundButton) settings.findViewById(R.id.onlineScanToggle)).isChecked());

        // offline: kept on the device for upload, not sent; a vibration and no sound
        int held = AppTestSupport.server().storedScans("101").size();
        ManualActivity manual = (ManualActivity) AppTestSupport.switchTab(main, "manual");
        manual.inputField.setText("INV-1001");
        manual.submitScan(null);
        ScanController scanner = ScanActivity.activeScanner;
        for (int i = 0; i < 100 && scanner.lastOutcome == null; i++) {
            AppTestSupport.idle(50);
        }
        assertEquals(ScanController.STATUS_RECORDED, scanner.lastOutcome.status);
        assertEquals(1, MainActivities.countSavedScans());
        assertEquals(held, AppTestSupport.server().storedScans("101").size());
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNull(scanner.validSound);
        assertNull(scanner.invalidSound);
    }

    /**
     * The scanner-mode picker of a licensed-decoder service. Without the decoder licence (the
     * stand-in refuses it) a pick changes nothing; behind the licence check, the mode the picker
     * hands on is the one the decoder settings put on the camera scanner.
     */
    @Test
    public void scannerModePickerSetsTheDecoderMode() {
        OptionsActivity settings = openSettings("106");
        TextView label = settings.findViewById(R.id.scannerModeText);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.scannerModeRow).getVisibility());
        assertEquals("Scanner mode: Framing", label.getText().toString());

        settings.findViewById(R.id.scannerModeRow).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, picker.getListView().getCount());
        shadowOf(picker).clickOnItem(4);
        assertEquals("Scanner mode: Framing", label.getText().toString());
        assertEquals(ScannerMode.FRAMING, OptionsActivity.getScannerMode());

        // behind the check: the tap hands the mode to the picker's callback
        settings.findViewById(R.id.scannerModeRow).performClick();
        modeCallback(ShadowAlertDialog.getLatestAlertDialog()).onModeSelected(ScannerMode.BATCH, "Batch", "");
        assertEquals("Scanner mode: Batch", label.getText().toString());
        assertEquals(ScannerMode.BATCH, main.savedDevice);

        ScanEngineManager camera = new ScanEngineManager(RuntimeEnvironment.getApplication());
        CRDecoderActivity.applySettings(main.service.decoderConfig, true, camera);
        assertEquals(ScannerMode.BATCH, camera.getMode());
    }

    /** The ScannerModeDialog that the dialog's list tap calls. */
    static ScannerModeDialog modeCallback(AlertDialog dialog) {
        Object params = ReflectionHelpers.getField(dialog.getListView().getOnItemClickListener(), "this$0");
        Object onClick = ReflectionHelpers.getField(params, "mOnClickListener");
        for (Field field : onClick.getClass().getDeclaredFields()) {
            Object value = ReflectionHelpers.getField(onClick, field.getName());
            if (value instanceof ScannerModeDialog) {
                return (ScannerModeDialog) value;
            }
        }
        throw new IllegalStateException("no picker behind the list");
    }

    @Test
    public void serviceFixedDuplicateCheckCannotBeChanged() {
        // 102 turns duplicate scans off: shown as set by the service, a tap changes nothing
        OptionsActivity settings = openSettings("102");
        CompoundButton duplicates = settings.findViewById(R.id.allowDuplicatesToggle);
        assertEquals(main.getString(StringIds.duplicateScansOffCaption), duplicates.getText().toString());
        assertTrue(duplicates.isChecked());
        assertFalse(duplicates.isEnabled());
        tap(duplicates);
        assertTrue(duplicates.isChecked());
        assertTrue(main.service.isDuplicateCheckEnabled());
    }
}
