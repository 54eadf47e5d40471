/*
 * Maps each barcode symbology to the text name used to look it up, and offers fixed lists of
 * symbologies. getSymbology turns a name back into a constant. getAllSymbologies and
 * getDefaultSymbologies choose the full or the popular list, or a smaller basic list whenever
 * BarcodeScanner.isLocked() returns true. The constants after the blank line are in neither the
 * full nor the popular list. SESYM_UPC_E appears only in the basic list, where it takes the place
 * of SESYM_UPC_E0 and SESYM_UPC_E1.
 */
package app.scan;

public enum Symbology2 {

    SESYM_CODABAR("CODABAR"),
    SESYM_CODE_11("CODE_11"),
    SESYM_CODE_39("CODE_39"),
    SESYM_CODE_93("CODE_93"),
    SESYM_CODE_128("CODE_128"),
    SESYM_COUPON_CODE("COUPON_CODE"),
    SESYM_EAN_8("EAN_8"),
    SESYM_EAN_8_2CHAR_ADDENDA("EAN_8_2CHAR_ADDENDA"),
    SESYM_EAN_8_5CHAR_ADDENDA("EAN_8_5CHAR_ADDENDA"),
    SESYM_EAN_13("EAN_13"),
    SESYM_EAN_13_2CHAR_ADDENDA("EAN_13_2CHAR_ADDENDA"),
    SESYM_EAN_13_5CHAR_ADDENDA("EAN_13_5CHAR_ADDENDA"),
    SESYM_EAN_13_ISBN("EAN_13_ISBN"),
    SESYM_GS1_128("GS1_128"),
    SESYM_HK25("HK25"),
    SESYM_IATA25("IATA25"),
    SESYM_I25("I25"),
    SESYM_KOREA_POST("KOREA_POST"),
    SESYM_M25("M25"),
    SESYM_MSI("MSI"),
    SESYM_RSS_14("RSS_14"),
    SESYM_RSS_EXPANDED("RSS_EXPANDED"),
    SESYM_RSS_LIMITED("RSS_LIMITED"),
    SESYM_S25("S25"),
    SESYM_TRIOPTIC("TRIOPTIC"),
    SESYM_UPC_A("UPC_A"),
    SESYM_UPC_A_2CHAR_ADDENDA("UPC_A_2CHAR_ADDENDA"),
    SESYM_UPC_A_5CHAR_ADDENDA("UPC_A_5CHAR_ADDENDA"),
    SESYM_UPC_E0("UPC_E0"),
    SESYM_UPC_E1("UPC_E1"),
    SESYM_UPC_E_2CHAR_ADDENDA("UPC_E_2CHAR_ADDENDA"),
    SESYM_UPC_E_5CHAR_ADDENDA("UPC_E_5CHAR_ADDENDA"),
    SESYM_UPC_E_EXPAND("UPC_E_EXPAND"),
    SESYM_TELEPEN("TELEPEN"),
    SESYM_CODABLOCK_F("CODABLOCK_F"),
    SESYM_COMPOSITE("COMPOSITE"),
    SESYM_COMPOSITE_WITH_UPC("COMPOSITE_WITH_UPC"),
    SESYM_MICROPDF("MICROPDF"),
    SESYM_PDF_417("PDF_417"),
    SESYM_AZTEC("AZTEC"),
    SESYM_DATA_MATRIX("DATA_MATRIX"),
    SESYM_DATA_MATRIX_RECTANGLE("DATA_MATRIX_RECTANGLE"),
    SESYM_HANXIN("HANXIN"),
    SESYM_MAXICODE("MAXICODE"),
    SESYM_QR_CODE("QR_CODE"),
    SESYM_C128_ISBT("C128_ISBT"),
    SESYM_GRID_MATRIX("GRID_MATRIX"),
    SESYM_DOT("DOT"),

    /**
     * SmartScanConfig labels its joined results with this constant's string.
     */
    SESYM_CONCAT_SCAN("CONCAT_SCAN"),
    SESYM_OCR("OCR"),
    SESYM_UPC_E("UPC_E"),
    SESYM_UNKNOWN("UNKNOWN");

    /**
     * Compared ignoring case by getSymbology; it equals the constant's name without the SESYM_
     * prefix.
     */
    private String symbologyString;

    /**
     * Every constant declared before SESYM_CONCAT_SCAN, in declaration order.
     */
    private static final Symbology2[] ALL_SYMBOLOGIES = {
            SESYM_CODABAR,
            SESYM_CODE_11,
            SESYM_CODE_39,
            SESYM_CODE_93,
            SESYM_CODE_128,
            SESYM_COUPON_CODE,
            SESYM_EAN_8,
            SESYM_EAN_8_2CHAR_ADDENDA,
            SESYM_EAN_8_5CHAR_ADDENDA,
            SESYM_EAN_13,
            SESYM_EAN_13_2CHAR_ADDENDA,
            SESYM_EAN_13_5CHAR_ADDENDA,
            SESYM_EAN_13_ISBN,
            SESYM_GS1_128,
            SESYM_HK25,
            SESYM_IATA25,
            SESYM_I25,
            SESYM_KOREA_POST,
            SESYM_M25,
            SESYM_MSI,
            SESYM_RSS_14,
            SESYM_RSS_EXPANDED,
            SESYM_RSS_LIMITED,
            SESYM_S25,
            SESYM_TRIOPTIC,
            SESYM_UPC_A,
            SESYM_UPC_A_2CHAR_ADDENDA,
            SESYM_UPC_A_5CHAR_ADDENDA,
            SESYM_UPC_E0,
            SESYM_UPC_E1,
            SESYM_UPC_E_2CHAR_ADDENDA,
            SESYM_UPC_E_5CHAR_ADDENDA,
            SESYM_UPC_E_EXPAND,
            SESYM_TELEPEN,
            SESYM_CODABLOCK_F,
            SESYM_COMPOSITE,
            SESYM_COMPOSITE_WITH_UPC,
            SESYM_MICROPDF,
            SESYM_PDF_417,
            SESYM_AZTEC,
            SESYM_DATA_MATRIX,
            SESYM_DATA_MATRIX_RECTANGLE,
            SESYM_HANXIN,
            SESYM_MAXICODE,
            SESYM_QR_CODE,
            SESYM_C128_ISBT,
            SESYM_GRID_MATRIX,
           SESYM_DOT
    };

    /**
     * Returned by getDefaultSymbologies while BarcodeScanner.isLocked() is false.
     */
    private static final Symbology2[] POPULAR_SYMBOLOGIES = {
            SESYM_AZTEC,
            SESYM_CODABAR,
            SESYM_CODE_128,
            SESYM_CODE_39,
            SESYM_CODE_93,
            SESYM_DATA_MATRIX,
            SESYM_EAN_13,
            SESYM_EAN_8,
            SESYM_GS1_128,
            SESYM_I25,
            SESYM_PDF_417,
            SESYM_QR_CODE,
            SESYM_RSS_14,
            SESYM_RSS_EXPANDED,
            SESYM_RSS_LIMITED,
            SESYM_S25,
            SESYM_UPC_A,
            SESYM_UPC_E0,
            SESYM_UPC_E1
    };

    /**
     * Returned by both getters while BarcodeScanner.isLocked() is true.
     */
    private static final Symbology2[] BASIC_SCAN_SYMBOLOGIES = {
            SESYM_CODABAR,
            SESYM_CODE_128,
            SESYM_CODE_39,
            SESYM_CODE_93,
            SESYM_DATA_MATRIX,
            SESYM_EAN_13,
            SESYM_EAN_8,
            SESYM_I25,
            SESYM_QR_CODE,
            SESYM_UPC_A,
            SESYM_UPC_E
    };

    Symbology2(String symbologyString) {
        this.symbologyString = symbologyString;
    }

    /**
     * Trims surrounding whitespace and compares the name, ignoring case, against every constant,
     * including those outside the lists. So " qr_code " gives SESYM_QR_CODE, and null or an
     * unknown name gives null. Constant names such as "SESYM_QR_CODE" do not match.
     */
    public static Symbology2 getSymbology(String symbologyStr) {
        if (symbologyStr != null) {
            symbologyStr = symbologyStr.trim();
            Symbology2[] symbologies = Symbology2.values();
            for (Symbology2 s : symbologies) {
                if (s.symbologyString.equalsIgnoreCase(symbologyStr)) {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes what every later
     * caller sees.
     */
    public static Symbology2[] getAllSymbologies() {
        return BarcodeScanner.isLocked() ? BASIC_SCAN_SYMBOLOGIES : ALL_SYMBOLOGIES;
    }

    public static Symbology2[] getDefaultSymbologies() {
        return BarcodeScanner.isLocked() ? BASIC_SCAN_SYMBOLOGIES : POPULAR_SYMBOLOGIES;
    }

    public String getSymbologyString() {
        return symbologyString;
    }


}
