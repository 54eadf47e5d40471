/*
 * Holds one decoded barcode: an HSMDecodeResult, the source bitmap, the barcode rectangle and a
 * lazily cropped image. Both constructors end in setResult, which copies the code id and AIM
 * letter out of the decode result. resolveSymbology turns those two characters into a Symbology2,
 * which getSymbology caches and getSymbologyName turns into text. copyWithData rebuilds a result
 * around new text but keeps the original bounds, code id and AIM letter.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.honeywell.barcode.HSMDecodeResult;

public class BarcodeResult {
    public HSMDecodeResult hsmResult;
    public Bitmap bitmap;
    public Bitmap croppedBitmap;

    public Rect bounds;
    public String symbologyName;

    public Symbology2 symbology;
    public char codeId;
    public char aimLetter;

    /**
     * At least one of data or bytes must be non-null. A missing one is derived from the other with
     * the platform default charset. If both are null, data.length() below throws a
     * NullPointerException.
     */
    public BarcodeResult(String data, byte[] bytes, String symbologyName, Bitmap bitmap, Rect bounds, Bitmap croppedBitmap, long decodeTime) {
        data = data == null && bytes != null ? new String(bytes) : data;
        bytes = bytes == null && data != null ? data.getBytes() : bytes;

        this.symbologyName = symbologyName;
        this.croppedBitmap = croppedBitmap;
        this.bounds = bounds;

        // With no bitmap, a width and height of 0 are passed to toBarcodeBounds; the length
        // argument is the character count of data.
        HSMDecodeResult result = new HSMDecodeResult(bytes, data, data.length(), symbologyName, decodeTime, BarcodeScanner.toBarcodeBounds(this.bounds, bitmap == null ? 0 : bitmap.getWidth(), bitmap == null ? 0 : bitmap.getHeight()), new long[0]);

        setResult(result, bitmap);
    }

    /**
     * Final because both constructors call it. It does not clear the cached symbology or
     * symbologyName, so calling it on an existing object keeps the values taken from the earlier
     * result.
     */
    public final void setResult(HSMDecodeResult result, Bitmap bitmap) {
        hsmResult = result;
        this.bitmap = bitmap;

        codeId = result.getCodeId();
        aimLetter = hsmResult.getAIMCodeLetter();
    }

    public BarcodeResult(HSMDecodeResult result, Bitmap bitmap) {
        setResult(result, bitmap);

        // This constructor never sets symbologyName or croppedBitmap, so getSymbologyName and
        // getBitmap compute them on first use.
        bounds = BarcodeScanner.toRect(result.getBarcodeBounds());
    }

    public BarcodeResult copyWithData(String data) {
        HSMDecodeResult result = hsmResult;

        // A null argument keeps the current barcode text. The bytes are re-encoded from that text,
        // not copied from the old result.
        data = data == null ? result.getBarcodeData() : data;
        byte[] bytes = data.getBytes();

        BarcodeResult newResult = new BarcodeResult(data, bytes, symbologyName, bitmap, bounds, croppedBitmap, result.getDecodeTime());

        newResult.hsmResult.setBarcodeBounds(result.getBarcodeBounds());
        // Code id and AIM letter are forced to the original's so the copy resolves to the same
        // symbology. The cached symbology itself is not copied and is resolved again.
        newResult.codeId = codeId;
        newResult.aimLetter = aimLetter;

        return newResult;
    }

    public Bitmap getBitmap() {
        // Computed once. With no bounds the whole bitmap is reused; otherwise it is cropped to
        // bounds. Later changes to bounds or bitmap do not refresh it.
        if (croppedBitmap == null && bitmap != null) {
            if (bounds == null) {
                croppedBitmap = bitmap;
            } else {
                croppedBitmap = BarcodeScanner.cropBitmap(bitmap, bounds);
            }
        }

        return croppedBitmap;
    }

    public String getData() {
        return hsmResult.getBarcodeData();
    }

    public Long getDecodeTime() {
        return hsmResult.getDecodeTime();
    }

    public HSMDecodeResult getHsmResult() {
        return hsmResult;
    }

    public Symbology2 getSymbology() {
        // Resolved once and cached, so a later change in BarcodeScanner.isLocked() does not alter
        // a value that was already resolved.
        if (symbology == null) {
            symbology = resolveSymbology();
        }

        return symbology;
    }

    // Maps the code id and AIM letter to a symbology, falling back to the symbology name.
    public final Symbology2 resolveSymbology() {
        if (codeId == 'a') {
            return Symbology2.SESYM_CODABAR;
        } else if (codeId == 'b') {
            return Symbology2.SESYM_CODE_39;
        } else if (codeId == 'c') {
            return Symbology2.SESYM_UPC_A;
        } else if (codeId == 'd') {
            return Symbology2.SESYM_EAN_13;
        } else if (codeId == 'e') {
            return Symbology2.SESYM_I25;
        } else if (codeId == 'f' && aimLetter == 'R') {
            return Symbology2.SESYM_IATA25;
        } else if (codeId == 'f' && aimLetter == 'S') {
            return Symbology2.SESYM_S25;
        } else if (codeId == 'g') {
            return Symbology2.SESYM_MSI;
        } else if (codeId == 'h') {
            return Symbology2.SESYM_CODE_11;
        } else if (codeId == 'i') {
            return Symbology2.SESYM_CODE_93;
        } else if (codeId == 'j') {
            return Symbology2.SESYM_CODE_128;
        } else if (codeId == 'm') {
            return Symbology2.SESYM_M25;
        } else if (codeId == 'q') {
            return Symbology2.SESYM_CODABLOCK_F;
        } else if (codeId == 'r') {
            return Symbology2.SESYM_PDF_417;
        } else if (codeId == 's') {
            return Symbology2.SESYM_QR_CODE;
        } else if (codeId == 't') {
            return Symbology2.SESYM_TELEPEN;
        } else if (codeId == 'w') {
            return Symbology2.SESYM_DATA_MATRIX;
        } else if (codeId == 'x') {
            return Symbology2.SESYM_MAXICODE;
        } else if (codeId == 'y') {
            return Symbology2.SESYM_RSS_14;
        } else if (codeId == 'z') {
            return Symbology2.SESYM_AZTEC;
        } else if (codeId == 'D') {
            return Symbology2.SESYM_EAN_8;
        } else if (codeId == 'E' && aimLetter == 'E') {
            if (BarcodeScanner.isLocked()) {
                return Symbology2.SESYM_UPC_E;
            } else {
                return Symbology2.SESYM_UPC_E0;
            }
        } else if (codeId == 'E' && aimLetter == 'X') {
            if (BarcodeScanner.isLocked())
                return Symbology2.SESYM_UPC_E;
            else
                return Symbology2.SESYM_UPC_E1;
        } else if (codeId == 'H') {
            return Symbology2.SESYM_HANXIN;
        } else if (codeId == 'I') {
            if (BarcodeScanner.isLocked())
                return Symbology2.SESYM_CODE_128;
            else
                return Symbology2.SESYM_GS1_128;
        } else if (codeId == 'R') {
            return Symbology2.SESYM_MICROPDF;
        } else if (codeId == 'X') {
            return Symbology2.SESYM_GRID_MATRIX;
        } else if (codeId == ';') {
            return Symbology2.SESYM_COUPON_CODE;
        } else if (codeId == '?') {
            return Symbology2.SESYM_KOREA_POST;
        } else if (codeId == '=') {
            return Symbology2.SESYM_TRIOPTIC;
        } else if (codeId == '}') {
            return Symbology2.SESYM_RSS_EXPANDED;
        } else if (codeId == '{') {
            return Symbology2.SESYM_RSS_LIMITED;
        } else if (codeId == '.') {
            return Symbology2.SESYM_DOT;
        } else if (hsmResult.getSymbology() == null) {
            return Symbology2.SESYM_UNKNOWN;
        } else if (hsmResult.getSymbology().equalsIgnoreCase(Symbology2.SESYM_CONCAT_SCAN.getSymbologyString())) {
            return Symbology2.SESYM_CONCAT_SCAN;
        } else if (hsmResult.getSymbology().equalsIgnoreCase(Symbology2.SESYM_OCR.getSymbologyString())) {
            return Symbology2.SESYM_OCR;
        } else {
            Symbology2 found = Symbology2.getSymbology(hsmResult.getSymbology());

            if (found != null) {
                return found;
            } else {
                return Symbology2.SESYM_UNKNOWN;
            }
        }
    }

    public String getSymbologyName() {
        // An explicit name from the first constructor wins. Otherwise an UNKNOWN symbology keeps
        // the decoder's own non-empty string, such as a name not listed in Symbology2, and every
        // other case uses the enum's string. The choice is cached.
        if (symbologyName == null) {
            if (getSymbology() == Symbology2.SESYM_UNKNOWN && hsmResult.getSymbology() != null && hsmResult.getSymbology().length() > 0) {
                symbologyName = hsmResult.getSymbology();
            } else {
                symbologyName = getSymbology().getSymbologyString();
            }
        }

        return symbologyName;
    }
}
