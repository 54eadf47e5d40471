/*
 * Translates comma-separated lists of barcode type names into scan-engine symbologies and applies
 * them. Fixed BarcodeType arrays name the lists on offer, and each is flattened into a
 * comma-separated string by Arrays.toString minus its brackets. parseTypes splits such a string,
 * trims each name and looks it up in symbolMap, dropping names it cannot find. applyTypes hands
 * the result to a ScanEngineManager, choosing the standard or the restricted list by batch support
 * when none is given. getFirmwareVersion separately maps an engine kind to a fixed label; all
 * members are static.
 */
package com.norsatix.android.torvovia;

import app.scan.ScanEngineManager;
import app.scan.Symbology2;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Pattern;

public abstract class BarcodeTypes {

    /**
     * Each constant's name, as returned by toString, is its key in symbolMap, so renaming a
     * constant changes the text that parseTypes accepts. Every constant has an entry there.
     */
    public enum BarcodeType {
        INTERLEAVED_2OF5,
        ITF,
        UPC_E,
        CODABAR,
        CODE_128,
        CODE_39,
        CODE_93,
        DATA_MATRIX,
        EAN_13,
        EAN_8,
        QR_CODE,
        UPC_A,
        RSS_14,
        PDF_417,
        AZTEC,
        C128_ISBT,
        CODABLOCK_F,
        CODE_11,
        COMPOSITE_WITH_UPC,
        COMPOSITE,
        COUPON_CODE,
        DATA_MATRIX_RECTANGLE,
        DOT,
        EAN_13_2CHAR_ADDENDA,
        EAN_13_5CHAR_ADDENDA,
        EAN_13_ISBN,
        EAN_8_2CHAR_ADDENDA,
        EAN_8_5CHAR_ADDENDA,
        GRID_MATRIX,
        GS1_128,
        HANXIN,
        HK25,
        I25,
        IATA25,
        KOREA_POST,
        M25,
        MAXICODE,
        MICROPDF,
        MSI,
        RSS_EXPANDED,
        RSS_LIMITED,
        S25,
        TELEPEN,
        TRIOPTIC,
        UPC_A_2CHAR_ADDENDA,
        UPC_A_5CHAR_ADDENDA,
        UPC_E_2CHAR_ADDENDA,
        UPC_E_5CHAR_ADDENDA,
        UPC_E_EXPAND,
        UPC_E0,
        UPC_E1
    }

    /**
     * BASIC and SWIFT share one label and any other kind gets "unknown"; a null kind makes the
     * switch throw NullPointerException.
     */
    public static String getFirmwareVersion(ScanController.ScanEngine kind) {
        switch (kind) {
            case BASIC:
            case SWIFT:
                return "sev1.0_a";
            case FAMOCO:
                return "famoco_v1.3.2";
            default:
                return "unknown";
        }
    }

    /**
     * Arrays.toString yields "[CODABAR, CODE_128, ..., UPC_E]"; the brackets become spaces that
     * trim removes, leaving "CODABAR, CODE_128, ..., UPC_E". The items keep a leading space after
     * each comma, so readers of this string must trim each item.
     */
    public final static String allTypesString = Arrays.toString(new BarcodeType[] {
            BarcodeType.CODABAR,
            BarcodeType.CODE_128,
            BarcodeType.CODE_39,
            BarcodeType.CODE_93,
            BarcodeType.DATA_MATRIX,
            BarcodeType.EAN_13,
            BarcodeType.EAN_8,
            BarcodeType.ITF,
            BarcodeType.PDF_417,
            BarcodeType.QR_CODE,
            BarcodeType.RSS_14,
            BarcodeType.UPC_A,
            BarcodeType.UPC_E,
    }).replace('[', ' ').replace(']', ' ').trim();

    /**
     * Compiled once and shared by splitTrimmed and parseTypes; the separator is a bare comma, so
     * spaces around it stay with the names.
     */
    public final static Pattern commaPattern = Pattern.compile(",");

    /**
     * A null source falls back to allTypesString's thirteen names. Example: " EAN_8 ,QR_CODE,"
     * gives ["EAN_8", "QR_CODE"], because split drops trailing empty items, while ",EAN_8" keeps a
     * leading "". The list is backed by the array, so adding or removing throws
     * UnsupportedOperationException.
     */
    public static Collection splitTrimmed(String source) {
        String[] split = commaPattern.split(source!=null ? source : allTypesString );
        for (int i=0; i<split.length; i++) {
            split[i] = split[i].trim();
        }
        return Arrays.asList(split);
    }

    // full list of supported barcode types
    public final static BarcodeType[] extendedTypes = {
            BarcodeType.AZTEC,
            BarcodeType.C128_ISBT,
            BarcodeType.CODABAR,
            BarcodeType.CODABLOCK_F,
            BarcodeType.CODE_11,
            BarcodeType.CODE_128,
            BarcodeType.CODE_39,
            BarcodeType.CODE_93,
            BarcodeType.COMPOSITE_WITH_UPC,
            BarcodeType.COMPOSITE,
            BarcodeType.COUPON_CODE,
            BarcodeType.DATA_MATRIX_RECTANGLE,
            BarcodeType.DATA_MATRIX,
            BarcodeType.DOT,
            BarcodeType.EAN_13_2CHAR_ADDENDA,
            BarcodeType.EAN_13_5CHAR_ADDENDA,
            BarcodeType.EAN_13_ISBN,
            BarcodeType.EAN_13,
            BarcodeType.EAN_8_2CHAR_ADDENDA,
            BarcodeType.EAN_8_5CHAR_ADDENDA,
            BarcodeType.EAN_8,
            BarcodeType.GS1_128,
            BarcodeType.GRID_MATRIX,
            BarcodeType.HANXIN,
            BarcodeType.HK25,
            BarcodeType.I25,
            BarcodeType.IATA25,
            BarcodeType.KOREA_POST,
            BarcodeType.M25,
            BarcodeType.MAXICODE,
            BarcodeType.MICROPDF,
            BarcodeType.MSI,
            BarcodeType.PDF_417,
            BarcodeType.QR_CODE,
            BarcodeType.RSS_14,
            BarcodeType.RSS_EXPANDED,
            BarcodeType.RSS_LIMITED,
            BarcodeType.S25,
            BarcodeType.TELEPEN,
            BarcodeType.TRIOPTIC,
            BarcodeType.UPC_A_2CHAR_ADDENDA,
            BarcodeType.UPC_A_5CHAR_ADDENDA,
            BarcodeType.UPC_A,
            BarcodeType.UPC_E_2CHAR_ADDENDA,
            BarcodeType.UPC_E_5CHAR_ADDENDA,
            BarcodeType.UPC_E_EXPAND,
            BarcodeType.UPC_E0,
            BarcodeType.UPC_E1
    };

    /**
     * Thirteen names that applyTypes uses by default when the scanner reports no batch support.
     */
    public final static BarcodeType[] restrictedTypes = new BarcodeType[] {
            BarcodeType.AZTEC,
            BarcodeType.C128_ISBT,
            BarcodeType.CODE_128,
            BarcodeType.CODE_39,
            BarcodeType.DATA_MATRIX,
            BarcodeType.EAN_13,
            BarcodeType.EAN_8,
            BarcodeType.GS1_128,
            BarcodeType.PDF_417,
            BarcodeType.QR_CODE,
            BarcodeType.UPC_A,
            BarcodeType.UPC_E0,
            BarcodeType.UPC_E1
    };

    /**
     * Eleven names that applyTypes uses by default when the scanner supports batch scanning;
     * INTERLEAVED_2OF5 maps to the I25 symbology.
     */
    public final static BarcodeType[] standardTypes = new BarcodeType[] {
            BarcodeType.CODABAR,
            BarcodeType.CODE_128,
            BarcodeType.CODE_39,
            BarcodeType.CODE_93,
            BarcodeType.DATA_MATRIX,
            BarcodeType.EAN_13,
            BarcodeType.EAN_8,
            BarcodeType.INTERLEAVED_2OF5,
            BarcodeType.QR_CODE,
            BarcodeType.UPC_A,
            BarcodeType.UPC_E
    };

    /**
     * Same eleven entries, in the same order, as standardTypes.
     */
    public final static BarcodeType[] fallbackTypes = new BarcodeType[] {
            BarcodeType.CODABAR,
            BarcodeType.CODE_128,
            BarcodeType.CODE_39,
            BarcodeType.CODE_93,
            BarcodeType.DATA_MATRIX,
            BarcodeType.EAN_13,
            BarcodeType.EAN_8,
            BarcodeType.INTERLEAVED_2OF5,
            BarcodeType.QR_CODE,
            BarcodeType.UPC_A,
            BarcodeType.UPC_E
    };

    /**
     * These strings are flattened like allTypesString. extendedTypes holds every enum name except
     * INTERLEAVED_2OF5, ITF and UPC_E; the first two map to the same symbology as I25, which it
     * lists. Cutting "COMPOSITE_WITH_UPC," and then "COMPOSITE," out of extendedTypesString leaves
     * "CODE_93,   COUPON_CODE" with extra spaces, which parseTypes removes by trimming.
     */
    public final static String standardTypesString = Arrays.toString(standardTypes).replace('[', ' ').replace(']', ' ').trim();
    public final static String restrictedTypesString = Arrays.toString(restrictedTypes).replace('[', ' ').replace(']', ' ').trim();
    // extended list without the composite types
    public final static String extendedTypesString = Arrays.toString(extendedTypes)
            .replace(BarcodeType.COMPOSITE_WITH_UPC.toString() + ",", "")
            .replace(BarcodeType.COMPOSITE.toString() + ",", "").replace('[', ' ').replace(']', ' ').trim();

    /**
     * ids must not be null; applyTypes substitutes a default for that case. Lookup is
     * case-sensitive, unknown names are skipped and duplicates are kept in input order. Example:
     * "EAN_8, qr_code ,ITF,I25" gives [SESYM_EAN_8, SESYM_I25, SESYM_I25], because "qr_code" has
     * no key. An empty string yields an empty array.
     */
    public static Symbology2[] parseTypes(String ids) {
        String[] split = commaPattern.split(ids);
        LinkedList out = new LinkedList();
        for (int i=0; i<split.length; i++) {
            Symbology2 symbology = symbolMap.get(split[i].trim());
            if (symbology!=null) {
                out.add(symbology);
            }
        }
        return (Symbology2[])out.toArray(new Symbology2[out.size()]);
    }

    /**
     * Only null triggers the default; an empty or fully unknown list passes an empty array to
     * setSymbologies.
     */
    public static void applyTypes(ScanEngineManager scanner, String barcodeFormats) {
        if (barcodeFormats==null) {
            // automatically determine what types should be supported based on the capability of the scanner.
            barcodeFormats = scanner.isBatchSupported() ? BarcodeTypes.standardTypesString : BarcodeTypes.restrictedTypesString;
        }
        scanner.setSymbologies(parseTypes(barcodeFormats));
    }

    /**
     * Holds the same thirteen names, in the same order, as the array behind allTypesString.
     */
    public final static BarcodeType[] allBarcodeTypes = {
            BarcodeType.CODABAR,
            BarcodeType.CODE_128,
            BarcodeType.CODE_39,
            BarcodeType.CODE_93,
            BarcodeType.DATA_MATRIX,
            BarcodeType.EAN_13,
            BarcodeType.EAN_8,
            BarcodeType.ITF,
            BarcodeType.PDF_417,
            BarcodeType.QR_CODE,
            BarcodeType.RSS_14,
            BarcodeType.UPC_A,
            BarcodeType.UPC_E,
    };
    /**
     * Filled by the static block below during class initialisation, before parseTypes can run.
     */
    public final static HashMap<String, Symbology2> symbolMap = new HashMap<String, Symbology2>();
    static {
        symbolMap.put(BarcodeType.UPC_A.toString(), Symbology2.SESYM_UPC_A);
        symbolMap.put(BarcodeType.UPC_A_2CHAR_ADDENDA.toString(), Symbology2.SESYM_UPC_A_2CHAR_ADDENDA);
        symbolMap.put(BarcodeType.UPC_A_5CHAR_ADDENDA.toString(), Symbology2.SESYM_UPC_A_5CHAR_ADDENDA);

        symbolMap.put(BarcodeType.UPC_E0.toString(), Symbology2.SESYM_UPC_E0);
        symbolMap.put(BarcodeType.UPC_E1.toString(), Symbology2.SESYM_UPC_E1);
        symbolMap.put(BarcodeType.UPC_E.toString(), Symbology2.SESYM_UPC_E);
        symbolMap.put(BarcodeType.UPC_E_EXPAND.toString(), Symbology2.SESYM_UPC_E_EXPAND);
        symbolMap.put(BarcodeType.UPC_E_2CHAR_ADDENDA.toString(), Symbology2.SESYM_UPC_E_2CHAR_ADDENDA);
        symbolMap.put(BarcodeType.UPC_E_5CHAR_ADDENDA.toString(), Symbology2.SESYM_UPC_E_5CHAR_ADDENDA);

        symbolMap.put(BarcodeType.EAN_8.toString(), Symbology2.SESYM_EAN_8);
        symbolMap.put(BarcodeType.EAN_8_2CHAR_ADDENDA.toString(), Symbology2.SESYM_EAN_8_2CHAR_ADDENDA);
        symbolMap.put(BarcodeType.EAN_8_5CHAR_ADDENDA.toString(), Symbology2.SESYM_EAN_8_5CHAR_ADDENDA);

        symbolMap.put(BarcodeType.EAN_13.toString(), Symbology2.SESYM_EAN_13);
        symbolMap.put(BarcodeType.EAN_13_2CHAR_ADDENDA.toString(), Symbology2.SESYM_EAN_13_2CHAR_ADDENDA);
        symbolMap.put(BarcodeType.EAN_13_5CHAR_ADDENDA.toString(), Symbology2.SESYM_EAN_13_5CHAR_ADDENDA);
        symbolMap.put(BarcodeType.EAN_13_ISBN.toString(), Symbology2.SESYM_EAN_13_ISBN);

        symbolMap.put(BarcodeType.CODE_128.toString(), Symbology2.SESYM_CODE_128);
        symbolMap.put(BarcodeType.GS1_128.toString(), Symbology2.SESYM_GS1_128);
        symbolMap.put(BarcodeType.C128_ISBT.toString(), Symbology2.SESYM_C128_ISBT);

        symbolMap.put(BarcodeType.CODE_39.toString(), Symbology2.SESYM_CODE_39);
        symbolMap.put(BarcodeType.COUPON_CODE.toString(), Symbology2.SESYM_COUPON_CODE);
        symbolMap.put(BarcodeType.TRIOPTIC.toString(), Symbology2.SESYM_TRIOPTIC);

        // I25, INTERLEAVED_2OF5 and ITF all map to the I25 symbology
        symbolMap.put(BarcodeType.I25.toString(), Symbology2.SESYM_I25);
        symbolMap.put(BarcodeType.INTERLEAVED_2OF5.toString(), Symbology2.SESYM_I25);
        symbolMap.put(BarcodeType.ITF.toString(), Symbology2.SESYM_I25);

        symbolMap.put(BarcodeType.S25.toString(), Symbology2.SESYM_S25);
        symbolMap.put(BarcodeType.IATA25.toString(), Symbology2.SESYM_IATA25);
        symbolMap.put(BarcodeType.M25.toString(), Symbology2.SESYM_M25);

        symbolMap.put(BarcodeType.CODE_93.toString(), Symbology2.SESYM_CODE_93);
        symbolMap.put(BarcodeType.CODE_11.toString(), Symbology2.SESYM_CODE_11);
        symbolMap.put(BarcodeType.CODABAR.toString(), Symbology2.SESYM_CODABAR);
        symbolMap.put(BarcodeType.TELEPEN.toString(), Symbology2.SESYM_TELEPEN);
        symbolMap.put(BarcodeType.MSI.toString(), Symbology2.SESYM_MSI);

        symbolMap.put(BarcodeType.RSS_14.toString(), Symbology2.SESYM_RSS_14);
        symbolMap.put(BarcodeType.RSS_LIMITED.toString(), Symbology2.SESYM_RSS_LIMITED);
        symbolMap.put(BarcodeType.RSS_EXPANDED.toString(), Symbology2.SESYM_RSS_EXPANDED);

        symbolMap.put(BarcodeType.CODABLOCK_F.toString(), Symbology2.SESYM_CODABLOCK_F);
        symbolMap.put(BarcodeType.PDF_417.toString(), Symbology2.SESYM_PDF_417);
        symbolMap.put(BarcodeType.MICROPDF.toString(), Symbology2.SESYM_MICROPDF);
        symbolMap.put(BarcodeType.COMPOSITE.toString(), Symbology2.SESYM_COMPOSITE);
        symbolMap.put(BarcodeType.COMPOSITE_WITH_UPC.toString(), Symbology2.SESYM_COMPOSITE_WITH_UPC);

        symbolMap.put(BarcodeType.AZTEC.toString(), Symbology2.SESYM_AZTEC);
        symbolMap.put(BarcodeType.MAXICODE.toString(), Symbology2.SESYM_MAXICODE);

        symbolMap.put(BarcodeType.DATA_MATRIX.toString(), Symbology2.SESYM_DATA_MATRIX);
        symbolMap.put(BarcodeType.DATA_MATRIX_RECTANGLE.toString(), Symbology2.SESYM_DATA_MATRIX_RECTANGLE);
        symbolMap.put(BarcodeType.DOT.toString(), Symbology2.SESYM_DOT);
        symbolMap.put(BarcodeType.GRID_MATRIX.toString(), Symbology2.SESYM_GRID_MATRIX);
        symbolMap.put(BarcodeType.QR_CODE.toString(), Symbology2.SESYM_QR_CODE);

        symbolMap.put(BarcodeType.HANXIN.toString(), Symbology2.SESYM_HANXIN);
        symbolMap.put(BarcodeType.HK25.toString(), Symbology2.SESYM_HK25);
        symbolMap.put(BarcodeType.KOREA_POST.toString(), Symbology2.SESYM_KOREA_POST);

    };
}
