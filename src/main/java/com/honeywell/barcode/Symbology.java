/*
 * Names the decoder's integer property id for each barcode symbology, then collects all 48 of them
 * into one array. Callers pass either a single id or the whole array to the HSMDecoder enable and
 * disable calls. The values are carried to the decoder as they are; nothing here computes, checks
 * or changes them, and the class holds no other state.
 */
package com.honeywell.barcode;

/**
 * Decoder property ids that switch a symbology on (value non-zero) or off (0), as
 * HSMDecoder.enableSymbology/disableSymbology write them. SYMS lists every one of them, so that
 * disableSymbology(SYMS) leaves nothing enabled.
 */
public class Symbology {
    /**
     * Each id is a static final int set from a literal, so Java inlines its value into every class
     * that reads it. A changed value reaches those callers only when they are recompiled too,
     * unlike the non-final ids in AnimIds.
     */
    public static final int UPCA = 0x1A010011;
    public static final int UPCA_2CHAR_ADDENDA = 0x1A010004;
    public static final int UPCA_5CHAR_ADDENDA = 0x1A010005;
    public static final int UPCE0 = 0x1A011001;
    public static final int UPCE1 = 0x1A011002;
    public static final int UPCE_EXPAND = 0x1A011003;
    public static final int UPCE_2CHAR_ADDENDA = 0x1A011006;
    public static final int UPCE_5CHAR_ADDENDA = 0x1A011007;
    public static final int EAN8 = 0x1A012001;
    public static final int EAN8_2CHAR_ADDENDA = 0x1A012003;
    public static final int EAN8_5CHAR_ADDENDA = 0x1A012004;
    public static final int EAN13 = 0x1A013001;
    public static final int EAN13_2CHAR_ADDENDA = 0x1A013003;
    public static final int EAN13_5CHAR_ADDENDA = 0x1A013004;
    public static final int EAN13_ISBN = 0x1A013007;
    public static final int CODE128 = 0x1A014001;
    public static final int C128_ISBT = 0x1A014005;
    public static final int GS1_128 = 0x1A015001;
    public static final int CODE39 = 0x1A016001;
    public static final int TRIOPTIC = 0x1A018001;
    public static final int I25 = 0x1A019001;
    public static final int S25 = 0x1A01A001;
    public static final int IATA25 = 0x1A01B001;
    public static final int M25 = 0x1A01C001;
    public static final int CODE93 = 0x1A01D001;
    public static final int CODE11 = 0x1A01E001;
    public static final int CODABAR = 0x1A01F001;
    public static final int TELEPEN = 0x1A020001;
    public static final int MSI = 0x1A021001;
    public static final int RSS_14 = 0x1A022001;
    public static final int RSS_LIMITED = 0x1A022002;
    public static final int RSS_EXPANDED = 0x1A022003;
    public static final int CODABLOCK_F = 0x1A023001;
    public static final int PDF417 = 0x1A024001;
    public static final int MICROPDF = 0x1A025001;
    public static final int COMPOSITE = 0x1A026001;
    public static final int COMPOSITE_WITH_UPC = 0x1A026004;
    public static final int AZTEC = 0x1A027001;
    public static final int MAXICODE = 0x1A028001;
    public static final int DATAMATRIX = 0x1A029001;
    public static final int QR = 0x1A02A001;
    public static final int HANXIN = 0x1A02B001;
    public static final int HK25 = 0x1A02C001;
    public static final int COUPON_CODE = 0x1A006001;
    public static final int KOREA_POST = 0x1A100001;
    public static final int GRIDMATRIX = 0x1A160001;
    public static final int DOTCODE = 0x1A161001;
    /**
     * Its value does not begin with the 0x1A prefix the others share, but it is listed in SYMS
     * like the rest, so disabling SYMS covers it as well.
     */
    public static final int DATAMATRIX_RECTANGLE = 0x40010402;

    /**
     * The order simply follows the declarations above and means nothing. A constant added above
     * must also be added here, or disableSymbology(SYMS) will leave it in whatever state it had.
     */
    public static final int[] SYMS = {
            UPCA, UPCA_2CHAR_ADDENDA, UPCA_5CHAR_ADDENDA,
            UPCE0, UPCE1, UPCE_EXPAND, UPCE_2CHAR_ADDENDA, UPCE_5CHAR_ADDENDA,
            EAN8, EAN8_2CHAR_ADDENDA, EAN8_5CHAR_ADDENDA,
            EAN13, EAN13_2CHAR_ADDENDA, EAN13_5CHAR_ADDENDA, EAN13_ISBN,
            CODE128, C128_ISBT, GS1_128, CODE39, TRIOPTIC,
            I25, S25, IATA25, M25, CODE93, CODE11, CODABAR, TELEPEN, MSI,
            RSS_14, RSS_LIMITED, RSS_EXPANDED,
            CODABLOCK_F, PDF417, MICROPDF, COMPOSITE, COMPOSITE_WITH_UPC,
            AZTEC, MAXICODE, DATAMATRIX, QR, HANXIN, HK25,
            COUPON_CODE, KOREA_POST, GRIDMATRIX, DOTCODE, DATAMATRIX_RECTANGLE
    };
}
