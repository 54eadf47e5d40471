package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Values from the other inputs, sent as the device or the system sends
 * them - keyboard wedge keys, a DataWedge intent, an NFC tag, a scan link, a Bluetooth scanner's
 * line, a barcode question's scan - reach the scan tab's ScanController and are kept like a value
 * typed on the manual tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInputsTest {

    Application app;
    MainActivities main;
    ActivityController<MainActivities> mainController;
    ScanActivity scanTab;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        AppTestSupport start = AppTestSupport.start();
        main = start.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
        mainController = start.mainController;
    }

    @After
    public void disconnect() {
        if (BluetoothActivity.connectedThread != null) {
            BluetoothActivity.connectedThread.cancel();
            BluetoothActivity.connectedThread = null;
        }
    }

    void openScanTab(String serviceId) {
        AppTestSupport.selectService(main, serviceId);
        scanTab = (ScanActivity) AppTestSupport.switchTab(main, "scan");
    }

    /** Types the value on the manual tab and taps submit; back to the scan tab. */
    void type(String value) {
        ManualActivity manual = (ManualActivity) AppTestSupport.switchTab(main, "manual");
        manual.inputField.setText(value);
        manual.submitScan(null);
        scanTab = (ScanActivity) AppTestSupport.switchTab(main, "scan");
    }

    /** The value's stored scan (status, response, properties, answers); its result dialog closed. */
    String[] awaitStored(String value) {
        for (int i = 0; i < 100; i++) {
            AppTestSupport.idle(50);
            if (main.scanDatabase == null) {
                continue;
            }
            Cursor row = main.scanDatabase.rawQuery(
                    "SELECT ScanStatus, ResultText, properties, answers FROM scanData WHERE tid = ?", new String[] {value});
            try {
                if (row.moveToFirst() && !scanTab.scanner.busy) {
                    ScanController scanner = scanTab.scanner;
                    if (scanner.shownDialog != null) {
                        scanner.shownDialog.findViewById(R.id.closeButton).performClick();
                        AppTestSupport.idle(200);
                    }
                    return new String[] {row.getString(0), row.getString(1), row.getString(2), row.getString(3)};
                }
            } finally {
                row.close();
            }
        }
        throw new AssertionError("No stored scan " + value);
    }

    /** Kept as the typed scan was, with the capture type; returns the scan's properties. */
    Map<String, String> assertStoredAsTyped(String[] typed, String value, String captureType) {
        String[] stored = awaitStored(value);
        assertEquals(typed[0], stored[0]);
        assertEquals(typed[1], stored[1]);
        LinkedHashMap<String, String> properties = QnaFormBuilder.parseProperties(stored[2]);
        assertEquals(captureType, properties.get("capture_type"));
        return properties;
    }

    /**
     * An intent from outside, delivered as the system does: to the activity the manifest gives it
     * (RedirectActivity), which hands it on to the open MainActivities: paused while RedirectActivity
     * is in front, handed the new intent, then resumed.
     */
    void deliver(Intent intent) {
        assertEquals(RedirectActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        mainController.pause();
        Activity redirect = Robolectric.buildActivity(RedirectActivity.class, intent).create().get();
        Intent forwarded = shadowOf(redirect).getNextStartedActivity();
        assertEquals(MainActivities.class.getName(), forwarded.getComponent().getClassName());
        mainController.newIntent(forwarded);
        // what the new intent broadcast reaches the scan tab while it is still paused
        AppTestSupport.idle(0);
        mainController.resume();
    }

    /** The text of the last toast (ToastUtils' styled toasts are a TextView). */
    static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void wedgeDataWedgeAndNfcTagAreKeptAsATypedValue() throws Exception {
        openScanTab("105");
        type("TYPED-7");
        String[] typed = awaitStored("TYPED-7");

        // a keyboard wedge types the value and ENTER into the scan tab
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("W-7\n".toCharArray())) {
            main.dispatchKeyEvent(key);
        }
        assertStoredAsTyped(typed, "W-7", "keyboard_wedge");

        // DataWedge's intent output
        app.sendBroadcast(new Intent("com.mydw.intent.ACTION").putExtra("com.symbol.datawedge.data_string", "DW-7")
                .putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-EAN13"));
        assertEquals("LABEL-TYPE-EAN13", assertStoredAsTyped(typed, "DW-7", "keyboard_wedge").get("barcode_format"));

        // an NFC tag with a text record, as the system hands it out (NDEF_DISCOVERED)
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "NFC-7"));
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 144);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {4, 0x1a, 0x2b}),
                ClassParameter.from(int[].class, new int[] {6}),  // TagTechnology.NDEF
                ClassParameter.from(Bundle[].class, new Bundle[] {ndef}),
                ClassParameter.from(long.class, 0L));
        deliver(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message}));
        assertEquals("041A2B", assertStoredAsTyped(typed, "NFC-7", "nfc_read").get("nfc_tag_uid"));
    }

    @Test
    public void scanLinkIsScannedUnlessTheServiceBlocksIt() throws Exception {
        openScanTab("105");
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("torvovia://scan/?id=LINK-7")));
        AppTestSupport.idle(300);
        assertEquals(main.getString(R.string.msgAlternate), lastToast());
        assertEquals(0, DatabaseUtils.queryNumEntries(main.scanDatabase, "scanData", "tid = 'LINK-7'", null));

        // (the services tab takes no second tap within 500 ms)
        AppTestSupport.idle(500);
        openScanTab("101");
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("torvovia://scan/?id=INV-LINK-7")));
        ScanController scanner = scanTab.scanner;
        for (int i = 0; i < 200 && (scanner.lastOutcome == null || scanner.busy); i++) {
            AppTestSupport.idle(50);
        }
        assertEquals("INV-LINK-7", scanner.lastOutcome.value);
        Map<String, Object> held = null;
        for (Map<String, Object> scan : AppTestSupport.server().storedScans("101")) {
            if ("INV-LINK-7".equals(scan.get("value"))) {
                held = scan;
            }
        }
        assertNotNull(held);
        Map<?, ?> properties = (Map<?, ?>) held.get("properties");
        assertEquals("scan_link", properties.get("capture_type"));
        assertEquals("torvovia://scan/?id=INV-LINK-7", properties.get("scan_link_uri"));
    }

    @Test
    public void bluetoothScannerLineIsKeptAsATypedValue() throws Exception {
        openScanTab("105");
        type("TYPED-8");
        String[] typed = awaitStored("TYPED-8");

        // a paired scanner, connected from Settings
        connectPairedScanner().pause().stop().destroy();
        scanTab = (ScanActivity) AppTestSupport.switchTab(main, "scan");

        // the scanner sends a CR-terminated line
        shadowOf(BluetoothActivity.connectedThread.socket).getInputStreamFeeder().write("BT-8\r".getBytes("UTF-8"));
        assertEquals("00:11:22:33:44:55", assertStoredAsTyped(typed, "BT-8", "bluetooth_scan").get("blue_device_mac"));
    }

    @Test
    public void bluetoothScannerThatDroppedIsConnectedAgainByTheToggle() throws Exception {
        AppTestSupport.selectService(main, "105");
        BluetoothActivity screen = connectPairedScanner().get();

        // the scanner goes out of range; the connection toggle connects to it again
        shadowOf(BluetoothActivity.connectedThread.socket).getInputStreamFeeder().close();
        for (int i = 0; i < 100 && BluetoothActivity.isConnected(app); i++) {
            AppTestSupport.idle(50);
        }
        BluetoothActivity.ConnectedThread dropped = BluetoothActivity.connectedThread;
        // a new socket for the new connection, as on a device (the shadow keeps one for all)
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        screen.findViewById(R.id.bluetooth_connect).performClick();
        for (int i = 0; i < 100 && !BluetoothActivity.isConnected(app); i++) {
            AppTestSupport.idle(50);
        }
        assertTrue(BluetoothActivity.isConnected(app));
        assertTrue(BluetoothActivity.connectedThread != dropped);
        assertEquals("00:11:22:33:44:55", BluetoothActivity.getConnectedDevice(app).getAddress());
    }

    /** A paired scanner, connected from Settings; the Bluetooth screen stays open. */
    private ActivityController<BluetoothActivity> connectPairedScanner() {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scanner).setName("Ring scanner");
        shadowOf(scanner).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));
        OptionsActivity settings = (OptionsActivity) AppTestSupport.switchTab(main, "settings");
        settings.configBT(null);
        ActivityController<BluetoothActivity> screen = Robolectric.buildActivity(BluetoothActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        ListView devices = screen.get().getListView();
        devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, devices.getAdapter().getItemId(1));
        for (int i = 0; i < 100 && !BluetoothActivity.isConnected(app); i++) {
            AppTestSupport.idle(50);
        }
        return screen;
    }

    @Test
    public void barcodeQuestionTakesTheScannedAnswer() throws Exception {
        // the scan tab asks for the service's data first: download it, as the user answers
        AppTestSupport.selectServiceWithData(main, "102");
        type("BIN-Q07");
        ScanController controller = scanTab.scanner;
        for (int i = 0; i < 100 && controller.shownDialog == null; i++) {
            AppTestSupport.idle(50);
        }
        BarcodeInputView question = (BarcodeInputView) controller.questionHelper.viewsByQuestion.values().iterator().next();

        // its scan button opens the barcode screen; on a Famoco FX9 the serial reader reads the code
        ShadowBuild.setManufacturer("Famoco");
        ShadowBuild.setModel("FX915");
        question.actionButton.performClick();
        Intent scan = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(BroadcastScanActivity.class.getName(), scan.getComponent().getClassName());
        // (MainActivities is paused while the barcode screen is in front)
        mainController.pause();
        BroadcastScanActivity screen = Robolectric.buildActivity(BroadcastScanActivity.class, scan).create().get();
        // (the reader's stand-in finds no device: the test makes the read the reader reports)
        screen.scanner.onReceive("PAL-Q7".getBytes("UTF-8"));
        assertTrue(screen.isFinishing());
        AppTestSupport.idle(0);
        mainController.resume();
        assertEquals("PAL-Q7", question.getAnswer());

        controller.shownDialog.findViewById(R.id.closeButton).performClick();
        for (int i = 0; i < 100 && controller.shownDialog != null; i++) {
            AppTestSupport.idle(50);
        }
        String[] stored = awaitStored("BIN-Q07");
        assertEquals("PAL-Q7", QnaFormBuilder.parseAnswersMap(stored[3], true).get("21"));
    }

    @Test
    public void scanSimulationSendsOneValueAtATime() throws Exception {
        openScanTab("106");
        int held = AppTestSupport.server().storedScans("106").size();
        // a tap starts the simulation: values of the service's simulation file, one at a time
        scanTab.findViewById(R.id.cameraButton).performClick();
        for (int i = 0; i < 100 && !scanTab.scanner.isDialogShowing(); i++) {
            AppTestSupport.idle(50);
        }
        AppTestSupport.idle(1500);
        scanTab.uploadTask.stopRunning();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(held + 1, AppTestSupport.server().storedScans("106").size());
        assertTrue(scanTab.scanner.lastOutcome.value.startsWith("DEMO-"));
    }
}
