package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import app.scan.BarcodeResult;
import app.scan.BarcodeScanner;
import app.scan.BatchSettings;
import app.scan.FramingModeHandler;
import app.scan.ScanEngineManager;
import app.scan.ScannerMode;
import app.scan.ScannerSettings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.plugins.PluginManager;
import com.torvovia.libs.scanengine.BatchResultsView;
import com.torvovia.libs.scanengine.SEDecoderActivity;
import com.torvovia.libs.scanengine.WindowOverlayView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * SD PRO demo, decoder licence, camera decode. The licence can't be activated (the
 * stand-in server refuses, and no key is made), so the decode tests begin behind the check: with
 * the ScanEngineManager that ScanEngineManager.getInstance hands out once activated, and with the
 * results the camera manager hands to PluginManager.onDecode.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanEngineTest {
    Application app;

    @Before
    public void grantCamera() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.CAMERA");
    }

    @After
    public void releaseEngine() {
        // The engine's singletons outlive a test.
        HSMDecoder.disposeInstance();
        BarcodeScanner.instance = null;
        BarcodeScanner.locked = false;
        SEDecoderActivity.instance = null;
        SEDecoderActivity.openLocked = false;
    }

    /**
     * The latest toast once count toasts are shown: the demo's activation thread ends with one
     * (waited for, so that it does not run on into the next test).
     */
    static String awaitToast(int count) throws InterruptedException {
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the decoder screen the way the app does, and starts the plugins as the camera does. */
    CRDecoderActivity openDecoder(ScanEngineManager manager) {
        assertTrue(CRDecoderActivity.startDecoder(app, manager));
        Intent intent = shadowOf(app).getNextStartedActivity();
        CRDecoderActivity decoder = Robolectric.buildActivity(CRDecoderActivity.class, intent).setup().get();
        PluginManager.startPlugins();
        return decoder;
    }

    static HSMDecodeResult decoded(String text, char codeId) {
        BarcodeBounds bounds = new BarcodeBounds(new int[]{10, 10, 90, 10, 90, 40, 10, 40}, 640, 480);
        return new HSMDecodeResult(text.getBytes(), text, text.length(), "", 12.0, bounds,
                new long[]{0, 0, 0, 0, codeId, 0, 0});
    }

    @Test
    public void sdProDemoFromLearnMoreIsRefusedActivation() throws Exception {
        AppTestSupport.server();
        TorvoVia start = Robolectric.buildActivity(TorvoVia.class).setup().get();
        start.onLearnMoreClick(null);
        LearnMoreActivity learnMore = Robolectric.buildActivity(LearnMoreActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        InfoActionCardView card = learnMore.findViewById(R.id.sdProDemoCard);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.button.performClick();
        SDProDemoActivity demo = Robolectric.buildActivity(SDProDemoActivity.class,
                shadowOf(learnMore).getNextStartedActivity()).setup().get();

        // the demo activates at once: the stand-in refuses, no key is stored
        assertEquals(app.getString(R.string.decoderActivationFailed), awaitToast(1));
        assertFalse(ScanEngineManager.isActivated(app));
        assertFalse(new File(app.getFilesDir(), "ENCRYPTION_KEY_PLACEHOLDER").exists());
        BitMatrix qr = new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[200 * 200];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (qr.get(i % 200, i / 200) ? 0 : 255);
        }
        assertEquals(0, HSMDecoder.getInstance(app).decodeImage(frame, 200, 200).length);

        // the scan button opens no decoder, it tries the activation again
        demo.quickScan(null);
        assertEquals(app.getString(R.string.decoderActivationFailed), awaitToast(2));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sdProDemoPicksScannerModeAndBarcodeFormats() throws Exception {
        SDProDemoActivity demo = Robolectric.buildActivity(SDProDemoActivity.class).setup().get();
        awaitToast(1);
        demo.pickScannerMode(null);
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, modes.getListView().getAdapter().getCount());

        demo.configSym(null);
        Intent formats = shadowOf(demo).getNextStartedActivity();
        SymbologyActivity symbologies = Robolectric.buildActivity(SymbologyActivity.class, formats).setup().get();
        symbologies.selectNone(null);
        CompoundButton last = symbologies.checkBoxes[symbologies.checkBoxes.length - 1];
        last.setChecked(true);
        symbologies.finish();
        shadowOf(demo).receiveResult(formats, Activity.RESULT_OK, shadowOf(symbologies).getResultIntent());
        assertEquals(last.getText().toString(), SDProDemoActivity.selectedSymbologies);
    }

    /**
     * From the scan tab's camera button, on a service with the decoder and its default settings
     * (orientation lock on): the licence is refused first; behind that check the decoder screen the
     * app starts opens and locks its orientation on the display it has, as on a device, and the
     * decoder's result for a value goes through BarcodeScanner and ScanController to validation and
     * storage. (Decoding the camera frame itself is the licensed part the test starts behind.)
     */
    @Test
    public void cameraScanFromTheScanTabOpensTheDecoderAndStoresTheValue() throws Exception {
        // the demo scanner without its scan simulation, so its camera button starts the camera
        MainActivities main = AppTestSupport.signInWithService(Files.createTempDirectory("stand-in-data"), "106",
                xml -> xml.replaceAll("<scan_simulation_mode>.*</scan_simulation_mode>", ""));
        ScanActivity scanTab = (ScanActivity) AppTestSupport.switchTab(main, "scan");
        int held = AppTestSupport.server().storedScans("106").size();
        shadowOf(app).clearNextStartedActivities();

        scanTab.findViewById(R.id.cameraButton).performClick();
        String refused = app.getString(R.string.noScannerMessage);
        for (int i = 0; i < 200 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppTestSupport.idle(25);
        }
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertFalse(ScanEngineManager.isActivated(app));
        assertNull(shadowOf(app).getNextStartedActivity());

        // behind the check: the decoder the scan tab opens, with the service's settings
        ScanEngineManager manager = new ScanEngineManager(app);
        scanTab.scanner.openDecoder(manager);
        assertTrue(manager.engine.isOrientationLocked());
        CRDecoderActivity decoder = Robolectric.buildActivity(CRDecoderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        decoder.lockOrientation();
        PluginManager.startPlugins();

        PluginManager.onDecode(new HSMDecodeResult[]{decoded("CAM-106", 's')});
        for (int i = 0; i < 100 && AppTestSupport.server().storedScans("106").size() == held; i++) {
            AppTestSupport.idle(50);
        }
        // one result a session: the decoder screen closes
        assertTrue(decoder.isFinishing());
        assertEquals("CAM-106", scanTab.scanner.lastOutcome.value);
        assertEquals(held + 1, AppTestSupport.server().storedScans("106").size());
    }

    @Test
    public void gs1TextIsSplitIntoAis() throws Exception {
        BarcodeResult[] got = decodeGs1("{\"gs1_config\":[{\"ai\":\"01\",\"output\":\"GTIN __value__\"},"
                + "{\"ai\":\"10\",\"output\":\" LOT __value__\"}]}");
        assertEquals("GTIN 09501101530003 LOT ABC", got[0].getData());
        assertEquals("GS1_128", got[0].getSymbologyName());
    }

    @Test
    public void gs1RuleArraysAreTriedInTurn() throws Exception {
        // the first rule array needs an expiry date (17) that the code lacks; the second one applies
        BarcodeResult[] got = decodeGs1("{\"gs1_config\":[[{\"ai\":\"17\",\"output\":\"EXP __value__\"}],"
                + "[{\"ai\":\"01\",\"output\":\"GTIN __value__\"}]]}");
        assertEquals("GTIN 09501101530003", got[0].getData());
    }

    /** What the decoder with these settings hands on for a GS1-128 code (GTIN and lot). */
    private BarcodeResult[] decodeGs1(String settings) {
        final BarcodeResult[][] got = new BarcodeResult[1][];
        ScanEngineManager manager = new ScanEngineManager(app);
        manager.setResultCallback(results -> got[0] = results);
        manager.applySettings(ScannerSettings.fromJson(settings));
        openDecoder(manager);

        PluginManager.onDecode(new HSMDecodeResult[]{decoded("0109501101530003\u001d10ABC", 'I')});
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void framingAndBatchModesApplyFromSettings() {
        ScanEngineManager manager = new ScanEngineManager(app);
        manager.applySettings(ScannerSettings.fromJson(
                "{\"scanner_mode\":\"FRAMING\",\"frame\":{\"x\":10,\"y\":20,\"width\":100,\"height\":50}}"));
        CRDecoderActivity decoder = openDecoder(manager);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getEngineBase() instanceof FramingModeHandler);
        assertTrue(decoder.decodeComponent.getChildAt(decoder.decodeComponent.getChildCount() - 1) instanceof WindowOverlayView);
        assertEquals(new Rect(10, 20, 110, 70), CRDecoderActivity.getScanRect(manager));

        manager.applySettings(ScannerSettings.fromJson("{\"scanner_mode\":\"BATCH\"}"));
        assertTrue(manager.getEngineBase() instanceof BatchSettings);
        assertTrue(manager.engine.getPlugin() instanceof BatchResultsView);

        // a basic-engine service (licence tier) keeps framing and the default mode only
        manager.setLockedMode(true);
        assertEquals(ScannerMode.DEFAULT, manager.getMode());
    }

    /**
     * A camera scan twice in a row: the first decoder screen closes on its result and the user opens the
     * camera again before that screen is destroyed; the second screen still closes on its result.
     */
    @Test
    public void decoderOpenedAgainBeforeTheFirstIsDestroyedClosesOnItsResult() {
        ScanEngineManager manager = new ScanEngineManager(app);
        manager.setResultCallback(results -> { });
        assertTrue(CRDecoderActivity.startDecoder(app, manager));
        ActivityController<CRDecoderActivity> first = Robolectric.buildActivity(CRDecoderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        PluginManager.startPlugins();
        PluginManager.onDecode(new HSMDecodeResult[]{decoded("FIRST", 's')});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.get().isFinishing());
        first.pause().stop();

        CRDecoderActivity second = openDecoder(manager);
        first.destroy();
        PluginManager.onDecode(new HSMDecodeResult[]{decoded("SECOND", 's')});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }
}
