package com.honeywell.barcode;

/**
 * One barcode found by the decoder: its data, symbology name, where it was in the image, how
 * long the decode took, and the decoder's identifiers for the symbology.
 * <p>
 * The identifier array is ordered: [0] symbology id, [1] extended symbology id, [2] modifier id,
 * [3] extended symbology id again, [4] code id, [5] AIM code letter, [6] AIM modifier. A shorter
 * array (callers pass {@code new long[0]} for results they build themselves) reads as 0 for the
 * missing entries.
 */
public class HSMDecodeResult {
    private final byte[] barcodeDataBytes;
    private final String barcodeData;
    private final int barcodeDataLength;
    private final String symbology;
    private final long decodeTime;
    private BarcodeBounds barcodeBounds;
    private final long[] symbologyIds;

    public HSMDecodeResult(byte[] barcodeDataBytes, String barcodeData, int barcodeDataLength, String symbology,
                           double decodeTime, BarcodeBounds barcodeBounds, long[] symbologyIds) {
        this.barcodeDataBytes = barcodeDataBytes;
        this.barcodeData = barcodeData;
        this.barcodeDataLength = barcodeDataLength;
        this.symbology = symbology;
        this.decodeTime = (long) decodeTime;
        this.barcodeBounds = barcodeBounds;
        this.symbologyIds = symbologyIds != null ? symbologyIds : new long[0];
    }

    private long id(int index) {
        return index < symbologyIds.length ? symbologyIds[index] : 0L;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public byte[] getBarcodeDataBytes() {
        return barcodeDataBytes;
    }

    public int getBarcodeDataLength() {
        return barcodeDataLength;
    }

    public String getSymbology() {
        return symbology;
    }

    /**
     * @return the decode time in milliseconds
     */
    public long getDecodeTime() {
        return decodeTime;
    }

    public BarcodeBounds getBarcodeBounds() {
        return barcodeBounds;
    }

    public void setBarcodeBounds(BarcodeBounds barcodeBounds) {
        this.barcodeBounds = barcodeBounds;
    }

    public int getSymbologyId() {
        return (int) id(0);
    }

    public int getSymbologyIdEx() {
        return (int) id(1);
    }

    public long getModifierId() {
        return id(2);
    }

    public char getCodeId() {
        return (char) id(4);
    }

    public char getAIMCodeLetter() {
        return (char) id(5);
    }

    public char getAIMModifier() {
        return (char) id(6);
    }
}
