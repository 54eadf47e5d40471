package com.honeywell.barcode;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.honeywell.misc.DeviceInfo;
import com.honeywell.misc.HSMLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the scan engine vendor's native decoder and licence manager, which no package
 * registry serves. It keeps the Java surface that HSMDecoder, the camera managers and
 * ActivationManager call, and does the work in plain Java:
 * <ul>
 * <li>decoding: the 8-bit luminance frame it is given is handed on to ZXing (com.google.zxing:core),
 *     limited to the symbologies switched on through SetProperty and to the decode window;</li>
 * <li>properties: kept in memory (symbology switches, window mode and edges, anything else);</li>
 * <li>licence: activation is held in memory for the process and is granted only for an activation
 *     file that the app's own key check (CRDecoderActivity.isValidKey: length and MD5) accepts.
 *     No key is made here and there is no network or licence-server activation.</li>
 * </ul>
 * decode() never returns null: it returns an empty array when nothing is found, while decoding is
 * disabled and while the engine is not activated.
 */
public class DecodeManager {

    // Result codes, read through ActivationResult.fromInt.
    private static final int ACTIVATION_SUCCESS = 1;
    private static final int ACTIVATION_REJECTED = 0;

    // The activation file the app checks before it hands it on (CRDecoderActivity.isValidKey).
    private static final int LICENCE_LENGTH = 2617;
    private static final String LICENCE_MD5 = "40a472c8376c8f9a37e94c5910457529";

    // Property ids written by HSMDecoder.setWindowMode/setWindow. Edges are percentages of the frame.
    private static final int PROP_WINDOW_MODE = 436211723;
    private static final int PROP_WINDOW_RIGHT = 436211724;
    private static final int PROP_WINDOW_BOTTOM = 436211725;
    private static final int PROP_WINDOW_LEFT = 436211726;
    private static final int PROP_WINDOW_TOP = 436211727;
    private static final int WINDOW_MODE_CENTERING = 2;
    private static final int WINDOW_MODE_WINDOWING = 3;

    private static DecodeManager instance;

    // The licence outlives destroyInstance, as the engine's licence does: HSMDecoder disposes the
    // decoder, not the activation.
    private static volatile boolean activated = false;
    private static volatile String lastError = "";

    private final Map<Integer, Integer> properties = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> stringProperties = new ConcurrentHashMap<>();
    private volatile boolean decodingEnabled = true;
    private volatile boolean guessingShiftJIS = true;
    private volatile boolean showNonPrintableChars = false;

    private DecodeManager() {
        // Every symbology starts switched on, so a decoder nobody configured still reads codes.
        for (int id : Symbology.SYMS) {
            properties.put(id, 1);
        }
        properties.put(PROP_WINDOW_MODE, 0);
        properties.put(PROP_WINDOW_LEFT, 0);
        properties.put(PROP_WINDOW_TOP, 0);
        properties.put(PROP_WINDOW_RIGHT, 100);
        properties.put(PROP_WINDOW_BOTTOM, 100);
    }

    public static synchronized DecodeManager getInstance(Context context) {
        if (instance == null) {
            instance = new DecodeManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    // ---- decoding ----

    /**
     * @param image  8-bit luminance, width x height bytes (longer buffers, such as NV21, are read
     *               only for their first width x height bytes)
     * @return the barcodes found, never null
     */
    public HSMDecodeResult[] decode(byte[] image, int width, int height) {
        if (!activated || !decodingEnabled || image == null || width <= 0 || height <= 0
                || image.length < width * height) {
            return new HSMDecodeResult[0];
        }
        long start = System.currentTimeMillis();
        try {
            Set<BarcodeFormat> formats = enabledFormats();
            if (formats.isEmpty()) {
                return new HSMDecodeResult[0];
            }
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

            int mode = getProperty(PROP_WINDOW_MODE, 0);
            int[] window = windowPixels(width, height);
            // WINDOWING searches only inside the window; CENTERING searches the frame and keeps
            // the barcodes that cross the window.
            int[] area = mode == WINDOW_MODE_WINDOWING && window != null ? window : new int[]{0, 0, width, height};

            List<Found> found = find(new PlanarYUVLuminanceSource(image, width, height,
                    area[0], area[1], area[2] - area[0], area[3] - area[1], false), hints, area[0], area[1], false);
            if (found.isEmpty() && hasLinearFormat(formats)) {
                // Linear readers scan rows only; the frame is transposed so that bars running along
                // the rows (a barcode turned by 90 degrees) are read too.
                found = find(transpose(image, width, area), hints, area[0], area[1], true);
            }

            long decodeTime = System.currentTimeMillis() - start;
            List<HSMDecodeResult> results = new ArrayList<>();
            for (Found f : found) {
                if (mode == WINDOW_MODE_CENTERING && window != null && !f.crosses(window)) {
                    continue;
                }
                HSMDecodeResult r = toResult(f, width, height, decodeTime);
                if (r != null) {
                    results.add(r);
                }
            }
            return results.toArray(new HSMDecodeResult[0]);
        } catch (RuntimeException e) {
            HSMLog.e(e);
            return new HSMDecodeResult[0];
        }
    }

    /** One ZXing result with its points in frame pixels. */
    private static final class Found {
        final Result result;
        final int left, top, right, bottom;

        Found(Result result, int left, int top, int right, int bottom) {
            this.result = result;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        boolean crosses(int[] window) {
            return left <= window[2] && right >= window[0] && top <= window[3] && bottom >= window[1];
        }
    }

    private static List<Found> find(LuminanceSource source, Map<DecodeHintType, Object> hints,
                                    int offsetX, int offsetY, boolean transposed) {
        List<Found> found = new ArrayList<>();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return found;
        }
        for (Result result : results) {
            if (transposed && !isLinear(result.getBarcodeFormat())) {
                continue;
            }
            ResultPoint[] points = result.getResultPoints();
            if (points == null || points.length == 0) {
                continue;
            }
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (ResultPoint p : points) {
                if (p == null) {
                    continue;
                }
                // A transposed source has x and y swapped.
                float x = transposed ? p.getY() : p.getX();
                float y = transposed ? p.getX() : p.getY();
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
            if (minX == Float.MAX_VALUE) {
                continue;
            }
            // Linear readers report points on one scan line; give the outline some height (or
            // width when transposed) so that it covers the bars.
            if (isLinear(result.getBarcodeFormat())) {
                float pad = Math.max(maxX - minX, maxY - minY) / 4f;
                if (transposed) {
                    minX -= pad;
                    maxX += pad;
                } else {
                    minY -= pad;
                    maxY += pad;
                }
            }
            found.add(new Found(result, Math.round(minX) + offsetX, Math.round(minY) + offsetY,
                    Math.round(maxX) + offsetX, Math.round(maxY) + offsetY));
        }
        return found;
    }

    /**
     * @param area left, top, right, bottom of the part of the frame to keep
     * @return that part turned about its diagonal (x and y swapped)
     */
    private static LuminanceSource transpose(byte[] image, int width, int[] area) {
        int w = area[2] - area[0];
        int h = area[3] - area[1];
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int row = (area[1] + y) * width + area[0];
            for (int x = 0; x < w; x++) {
                out[x * h + y] = image[row + x];
            }
        }
        return new PlanarYUVLuminanceSource(out, h, w, 0, 0, h, w, false);
    }

    /**
     * @return left, top, right, bottom of the window in pixels, or null when the window is empty
     */
    private int[] windowPixels(int width, int height) {
        int left = clampPercent(getProperty(PROP_WINDOW_LEFT, 0)) * width / 100;
        int top = clampPercent(getProperty(PROP_WINDOW_TOP, 0)) * height / 100;
        int right = clampPercent(getProperty(PROP_WINDOW_RIGHT, 100)) * width / 100;
        int bottom = clampPercent(getProperty(PROP_WINDOW_BOTTOM, 100)) * height / 100;
        if (right <= left || bottom <= top) {
            return null;
        }
        return new int[]{left, top, right, bottom};
    }

    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    private HSMDecodeResult toResult(Found found, int width, int height, long decodeTime) {
        Result result = found.result;
        BarcodeFormat format = result.getBarcodeFormat();
        String text = result.getText();
        if (text == null) {
            return null;
        }
        int left = Math.max(0, found.left);
        int top = Math.max(0, found.top);
        int right = Math.min(width - 1, found.right);
        int bottom = Math.min(height - 1, found.bottom);
        BarcodeBounds bounds = new BarcodeBounds(new int[]{left, top, right, top, right, bottom, left, bottom}, width, height);

        // ZXing reports the AIM identifier ("]C1", "]Q1"...) for most formats.
        char aimLetter = 0;
        char aimModifier = 0;
        Object aim = result.getResultMetadata() != null ? result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER) : null;
        if (aim instanceof String && ((String) aim).length() >= 3 && ((String) aim).charAt(0) == ']') {
            aimLetter = ((String) aim).charAt(1);
            aimModifier = ((String) aim).charAt(2);
        }

        String name;
        char codeId;
        int symbologyId;
        switch (format) {
            case AZTEC: name = "AZTEC"; codeId = 'z'; symbologyId = Symbology.AZTEC; break;
            case CODABAR: name = "CODABAR"; codeId = 'a'; symbologyId = Symbology.CODABAR; break;
            case CODE_39: name = "CODE_39"; codeId = 'b'; symbologyId = Symbology.CODE39; break;
            case CODE_93: name = "CODE_93"; codeId = 'i'; symbologyId = Symbology.CODE93; break;
            case CODE_128:
                // A leading FNC1 makes it GS1-128 (AIM modifier 1).
                if (aimModifier == '1') {
                    name = "GS1_128"; codeId = 'I'; symbologyId = Symbology.GS1_128;
                } else {
                    name = "CODE_128"; codeId = 'j'; symbologyId = Symbology.CODE128;
                }
                break;
            case DATA_MATRIX: name = "DATA_MATRIX"; codeId = 'w'; symbologyId = Symbology.DATAMATRIX; break;
            case EAN_8: name = "EAN_8"; codeId = 'D'; symbologyId = Symbology.EAN8; break;
            case EAN_13: name = "EAN_13"; codeId = 'd'; symbologyId = Symbology.EAN13; break;
            case ITF: name = "I25"; codeId = 'e'; symbologyId = Symbology.I25; break;
            case MAXICODE: name = "MAXICODE"; codeId = 'x'; symbologyId = Symbology.MAXICODE; break;
            case PDF_417: name = "PDF_417"; codeId = 'r'; symbologyId = Symbology.PDF417; break;
            case QR_CODE: name = "QR_CODE"; codeId = 's'; symbologyId = Symbology.QR; break;
            case RSS_14: name = "RSS_14"; codeId = 'y'; symbologyId = Symbology.RSS_14; break;
            case RSS_EXPANDED: name = "RSS_EXPANDED"; codeId = '}'; symbologyId = Symbology.RSS_EXPANDED; break;
            case UPC_A: name = "UPC_A"; codeId = 'c'; symbologyId = Symbology.UPCA; break;
            case UPC_E:
                // The number system digit tells UPC-E0 from UPC-E1; the decoder reports E1 with
                // the AIM letter X.
                if (text.startsWith("1")) {
                    name = "UPC_E1"; codeId = 'E'; aimLetter = 'X'; symbologyId = Symbology.UPCE1;
                } else {
                    name = "UPC_E0"; codeId = 'E'; aimLetter = 'E'; symbologyId = Symbology.UPCE0;
                }
                break;
            default:
                return null;
        }
        // The format was searched because one of its symbologies is on; within Code 128 and UPC-E
        // the variant read (GS1-128 or plain, E0 or E1) must itself be on.
        if ((format == BarcodeFormat.CODE_128 || format == BarcodeFormat.UPC_E) && !isEnabled(symbologyId)) {
            return null;
        }

        byte[] bytes = rawBytes(result, text);
        long[] ids = new long[]{symbologyId, 0, 0, 0, codeId, aimLetter, aimModifier};
        return new HSMDecodeResult(bytes, text, text.length(), name, decodeTime, bounds, ids);
    }

    // Byte-mode 2D codes carry their bytes in segments; the others are the text's bytes.
    private static byte[] rawBytes(Result result, String text) {
        Object segments = result.getResultMetadata() != null ? result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS) : null;
        if (segments instanceof List && ((List<?>) segments).size() == 1 && ((List<?>) segments).get(0) instanceof byte[]) {
            return (byte[]) ((List<?>) segments).get(0);
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private boolean isEnabled(int propertyId) {
        return getProperty(propertyId, 0) != 0;
    }

    private boolean anyEnabled(int... propertyIds) {
        for (int id : propertyIds) {
            if (isEnabled(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ZXing formats that some switched-on symbology needs. Symbologies ZXing has no reader
     * for (Code 11, Telepen, Han Xin, postal codes...) find nothing.
     */
    private Set<BarcodeFormat> enabledFormats() {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (anyEnabled(Symbology.AZTEC)) formats.add(BarcodeFormat.AZTEC);
        if (anyEnabled(Symbology.CODABAR)) formats.add(BarcodeFormat.CODABAR);
        if (anyEnabled(Symbology.CODE39)) formats.add(BarcodeFormat.CODE_39);
        if (anyEnabled(Symbology.CODE93)) formats.add(BarcodeFormat.CODE_93);
        if (anyEnabled(Symbology.CODE128, Symbology.GS1_128, Symbology.C128_ISBT)) formats.add(BarcodeFormat.CODE_128);
        if (anyEnabled(Symbology.DATAMATRIX, Symbology.DATAMATRIX_RECTANGLE)) formats.add(BarcodeFormat.DATA_MATRIX);
        if (anyEnabled(Symbology.EAN8)) formats.add(BarcodeFormat.EAN_8);
        if (anyEnabled(Symbology.EAN13, Symbology.EAN13_ISBN)) formats.add(BarcodeFormat.EAN_13);
        if (anyEnabled(Symbology.I25)) formats.add(BarcodeFormat.ITF);
        if (anyEnabled(Symbology.MAXICODE)) formats.add(BarcodeFormat.MAXICODE);
        if (anyEnabled(Symbology.PDF417)) formats.add(BarcodeFormat.PDF_417);
        if (anyEnabled(Symbology.QR)) formats.add(BarcodeFormat.QR_CODE);
        if (anyEnabled(Symbology.RSS_14)) formats.add(BarcodeFormat.RSS_14);
        if (anyEnabled(Symbology.RSS_EXPANDED)) formats.add(BarcodeFormat.RSS_EXPANDED);
        if (anyEnabled(Symbology.UPCA)) formats.add(BarcodeFormat.UPC_A);
        if (anyEnabled(Symbology.UPCE0, Symbology.UPCE1)) formats.add(BarcodeFormat.UPC_E);
        return formats;
    }

    private static boolean isLinear(BarcodeFormat format) {
        switch (format) {
            case AZTEC:
            case DATA_MATRIX:
            case MAXICODE:
            case PDF_417:
            case QR_CODE:
                return false;
            default:
                return true;
        }
    }

    private static boolean hasLinearFormat(Set<BarcodeFormat> formats) {
        for (BarcodeFormat format : formats) {
            if (isLinear(format)) {
                return true;
            }
        }
        return false;
    }

    // ---- properties ----

    private int getProperty(int id, int fallback) {
        Integer value = properties.get(id);
        return value != null ? value : fallback;
    }

    /**
     * @return 1 (accepted)
     */
    public int SetProperty(int id, int value) {
        properties.put(id, value);
        return 1;
    }

    /**
     * @return the value last set, 0 for a property never set
     */
    public int GetProperty(int id) {
        return getProperty(id, 0);
    }

    /**
     * Kept for reading back; the stand-in has no engine feature (such as OCR templates) that uses
     * string properties.
     */
    public int SetStringProperty(int id, byte[] value) {
        if (value == null) {
            stringProperties.remove(id);
        } else {
            stringProperties.put(id, value.clone());
        }
        return 1;
    }

    public void enableDecoding(boolean enable) {
        decodingEnabled = enable;
    }

    public boolean isDecodingEnabled() {
        return decodingEnabled;
    }

    // ZXing guesses the character set of byte data itself (Shift_JIS among others); the setting
    // is kept so that it reads back as set.
    public void enableGuessingShiftJIS(boolean enable) {
        guessingShiftJIS = enable;
    }

    public boolean isGuessingShiftJIS() {
        return guessingShiftJIS;
    }

    // Results carry control characters as they are in the code (GS1 separators included); the
    // setting is kept so that it reads back as set.
    public void setShowNonPrintableChars(boolean show) {
        showNonPrintableChars = show;
    }

    public boolean isShowNonPrintableChars() {
        return showNonPrintableChars;
    }

    /**
     * The stand-in never freezes frames.
     */
    public int getFreezeMode() {
        return 0;
    }

    /**
     * @param part 0 engine, 1 readers, 2 licence
     */
    public String ReportDecoderVersion(int part) {
        switch (part) {
            case 0:
                String version = MultiFormatReader.class.getPackage() != null
                        ? MultiFormatReader.class.getPackage().getImplementationVersion() : null;
                return "Decoder: ZXing core stand-in" + (version != null ? " " + version : "") + "\r\n";
            case 1:
                return "Symbologies: " + enabledFormats() + "\r\n";
            case 2:
                return "Licence: activated\r\n";
            default:
                return "";
        }
    }

    public String GetLMRevision() {
        return "stand-in";
    }

    // ---- licence ----

    public boolean isActivated() {
        return activated;
    }

    /**
     * Online activation needs the vendor's licence service, which the stand-in does not have.
     */
    public int activate(String activationKey) {
        lastError = "Online activation is not available";
        return ACTIVATION_REJECTED;
    }

    /**
     * Activates with an activation file. The file must pass the same length and MD5 check the app
     * applies before it hands a key on; anything else is refused and leaves the state unchanged.
     */
    public int activateWithLocalFile(String activationKey, byte[] activationData) {
        if (isAcceptedLicence(activationData)) {
            activated = true;
            lastError = "";
            return ACTIVATION_SUCCESS;
        }
        lastError = "Activation file rejected";
        return ACTIVATION_REJECTED;
    }

    /**
     * A local licence server is not available to the stand-in.
     */
    public int activateWithLocalServer(String activationKey, String serverUrl, byte[] identityClient) {
        lastError = "Licence server activation is not available";
        return ACTIVATION_REJECTED;
    }

    /**
     * @return the device description a licence server would be sent (DeviceInfo)
     */
    public byte[] getLicenseRequest(Context context, String activationKey) {
        return DeviceInfo.getDeviceInfo(context);
    }

    /**
     * A licence server's answer is an activation file, held to the same check.
     */
    public int consumeLicenseResponse(Context context, String activationKey, byte[] response) {
        return activateWithLocalFile(activationKey, response);
    }

    public String GetLastLMErrorString() {
        return lastError;
    }

    private static boolean isAcceptedLicence(byte[] data) {
        if (data == null || data.length != LICENCE_LENGTH) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return LICENCE_MD5.equalsIgnoreCase(hex.toString());
        } catch (Exception e) {
            HSMLog.e(e);
            return false;
        }
    }
}
