/*
 * Turns a flat array of signed audio samples into bytes in two stages. parseData skips samples
 * inside the threshold dead band and measures how long the signal stays on one side of zero. It
 * writes one raw bit for a run of minCount to maxCount samples and two bits for a longer run, and
 * the run's sign and the input frequency set each bit's value. decodeRawBits then reads the raw
 * bits ten at a time, checks the framing bits at both ends, and turns each of four pairs into one
 * data bit through getRealDataBit. All thresholds and counts come from the ConfigParameter given
 * to the constructor.
 */
package com.zallatia.unimag.parser;

import com.zallatia.unimag.autoconfig.ConfigMinorAdjustmentException;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.Log;

import java.util.BitSet;

public class DataDecoder {
    private static final String LOG_TAG = "AutoConfig";
    private ConfigParameter configParameter;

    /**
     * A null config is rejected here, so parseData can read thresholds from it without checks.
     */
    public DataDecoder(ConfigParameter configParameter) throws InvalidParameterException {
        if (configParameter == null) {
            throw new InvalidParameterException("Config Parameter can not be null.");
        }
        this.configParameter = configParameter;
    }

    /**
     * Returns null for a null or empty array. Otherwise it returns the result of decodeRawBits on
     * the collected bits, and that method's ConfigMinorAdjustmentException passes through to the
     * caller.
     */
    public byte[] parseData(short[] array, int startIndex) throws ConfigMinorAdjustmentException {
        if (array == null || array.length == 0) {
            return null;
        }
        BitSet rawDataBitSet = new BitSet();
        byte[] result = null;

        short negativeLowThreshold = configParameter.getDataLowThreshold();
        short positiveHighThreshold = configParameter.getDataHighThreshold();
        short minCount = configParameter.getMinSampleCount();
        short maxCount = configParameter.getMaxSampleCount();

        int bitPlace = 0; // just to indicate the bit position in the raw data
        int countInTheSameDirection = 0;
        short previousElement = 0;
        short currentElement = 0;
        // Sets the bit value from the run's sign. With input frequency 1, a negative run gives
        // true and a non-negative run gives false; any other value swaps them.
        boolean samplindDirectionPositive = configParameter.getInputFrequency() != 1;
        
        int positionZero = 0;
        int dataInTheSameDirectionWithin10Sample = 0;
        int toMuchDirectionChange = 0;
        // Parse Data

        int i = startIndex;
        for (; i < array.length; i++) {
            currentElement = array[i];
            Log.v(LOG_TAG, "  [" + i + "]  " + currentElement);
            // Samples strictly between the two thresholds count as zero and are skipped, with
            // positionZero counting how many arrive in a row. With maxCount 10, the 200th such
            // sample in a row writes the pending run as one or two bits, if the run is long
            // enough, and ends the scan.
            if ((currentElement > negativeLowThreshold) && (currentElement < positiveHighThreshold)) {// zero point
                positionZero++;
                if (positionZero >= (maxCount * 20)) {
                    if (countInTheSameDirection >= minCount && countInTheSameDirection <= maxCount) {// regular sample behavior
                        if (previousElement < 0) {
                            rawDataBitSet.set(bitPlace++, !samplindDirectionPositive);
                        } else {
                            rawDataBitSet.set(bitPlace++, samplindDirectionPositive);
                        }
                    } else if (countInTheSameDirection > maxCount) {
                        if (previousElement < 0) {
                            rawDataBitSet.set(bitPlace++, !samplindDirectionPositive);
                            rawDataBitSet.set(bitPlace++, !samplindDirectionPositive);
                        } else {
                            rawDataBitSet.set(bitPlace++, samplindDirectionPositive);
                            rawDataBitSet.set(bitPlace++, samplindDirectionPositive);
                        }
                    }
                    Log.w(LOG_TAG, "Had " + positionZero + " bad raw data in a row. Expect less than " + maxCount*20);
                    Log.v(LOG_TAG, "Data Low Threshold [" + negativeLowThreshold + "]");
                    Log.v(LOG_TAG, "Data High Threshold [" + positiveHighThreshold + "]");
                    break;
                } else {
                    continue;
                }
            }

            // Any sample outside the band resets the zero streak.
            positionZero = 0;

            if (countInTheSameDirection != 0) {// only check direction starting with the second element
                // |a+b| equals |a|+|b| only when a and b do not have opposite signs. For 500 then
                // 300 both sides are 800 and the run grows; for 500 then -300 it is 200 against
                // 800, so the run closes.
                int wholeSum = Math.abs(previousElement + currentElement);
                int sum = Math.abs(previousElement) + Math.abs(currentElement);
                if (wholeSum == sum) {
                    countInTheSameDirection++;
                } else {
                    int loopCount = 1;
                    if (countInTheSameDirection >= minCount && countInTheSameDirection <= maxCount) {// regular sample behavior
                        loopCount = 1;
                        dataInTheSameDirectionWithin10Sample++;      
                        Log.v(LOG_TAG, "(" + dataInTheSameDirectionWithin10Sample + ") (" + loopCount + ") (" + countInTheSameDirection + ") ----------------------------------------------------------------");
                                        
                        toMuchDirectionChange = 0;
                    } else if (countInTheSameDirection <= maxCount || countInTheSameDirection > (maxCount*20)) {// bad sample behavior
                        loopCount = 0;
                        if (countInTheSameDirection < minCount) {
                            // Couple of samples is expected when changing from one direction to the another.
                            toMuchDirectionChange++;
                            if (toMuchDirectionChange > 10) {
                                // something has gone wrong
                                Log.w(LOG_TAG, "Raw data change the directions too frequently.");
                                break;
                            }
                        } else {
                            // something has gone wrong. Stop here and try to figure out what we have
                            if (previousElement < 0) {
                                rawDataBitSet.set(bitPlace++, !samplindDirectionPositive);
                                rawDataBitSet.set(bitPlace++, !samplindDirectionPositive);
                            } else {
                                rawDataBitSet.set(bitPlace++, samplindDirectionPositive);
                                rawDataBitSet.set(bitPlace++, samplindDirectionPositive);
                            }
                            Log.w(LOG_TAG, "Raw data stay in the direction too long.");
                            break;
                        }

                    } else { // longer run counts as two bits
                        // Covers runs longer than maxCount up to maxCount*20; with minCount 3 and
                        // maxCount 10, a run of 15 samples writes two bits and a run of 7 writes
                        // one.
                        loopCount = 2;
                        dataInTheSameDirectionWithin10Sample = dataInTheSameDirectionWithin10Sample + loopCount;
                        Log.v(LOG_TAG, "(" + dataInTheSameDirectionWithin10Sample + ") (" + loopCount + ") (" + countInTheSameDirection + ") ----------------------------------------------------------------");
                                        
                        toMuchDirectionChange = 0;
                    }
                    for (int n = 0; n < loopCount; n++) {
                        if (previousElement < 0) {
                            rawDataBitSet.set(bitPlace++, !samplindDirectionPositive);
                        } else {
                            rawDataBitSet.set(bitPlace++, samplindDirectionPositive);
                        }
                    }
                    // The sample that broke the run starts the next one with a count of one, so
                    // the next bit takes its sign from that sample.
                    countInTheSameDirection = 1;
                    previousElement = currentElement;
                }
            } else {
                // The first sample outside the band starts the first run.
                countInTheSameDirection = 1;
                previousElement = currentElement;
            }
        }

        // The samples ran out without a stop: write the pending run as one or two bits.
        if (i == array.length && countInTheSameDirection > 0
                && (countInTheSameDirection >= minCount || countInTheSameDirection > maxCount)) {
            // Runs only if the loop reached the last sample without a break. A run longer than
            // maxCount gives two bits here, even when it is longer than maxCount*20.
            int tailCount = countInTheSameDirection > maxCount ? 2 : 1;
            for (int n = 0; n < tailCount; n++) {
                rawDataBitSet.set(bitPlace++, previousElement < 0 ? !samplindDirectionPositive : samplindDirectionPositive);
            }
        }

        //flip bit set;
        if (configParameter.getInputWaveDirection() == 0) {
            // An input wave direction of 0 inverts every bit written, from 0 up to bitPlace.
            rawDataBitSet.flip(0, bitPlace);
        }

        Log.d(LOG_TAG, "Raw data:\n" + rawDataBitSet.toString());
        Log.d(LOG_TAG, "Raw bit data:\n" + DataUtil.printRawBits(rawDataBitSet, 10, 4));
        // bitPlace carries the bit count because BitSet.length() ignores trailing false bits.
        result = decodeRawBits(rawDataBitSet, bitPlace);

        return result;
    }

    /**
     * Decode the bit set that contains the raw bits, ten bits per group.
     * 
     * Note: The width should always be ten; the first and the last bits in the width are the padding bits
     * 
     * @return decoded byte data
     * @throws ConfigMinorAdjustmentException
     * 
     */
    public static byte[] decodeRawBits(BitSet rawDataBitSet, int bitCount) throws ConfigMinorAdjustmentException {
        // A set with no true bit gives null even when bitCount is positive, because its length()
        // is then zero.
        if (rawDataBitSet == null || rawDataBitSet.length() <= 0 || bitCount <= 0) {
            return null;
        }

        // bitCount/10 rounded up, used only to size the output BitSet; for 25 bits it is 3.
        int rawByteCount = bitCount % 10 == 0 ? bitCount / 10 : bitCount / 10 + 1;

        BitSet decodedDataBitSet = new BitSet(rawByteCount * 10);

        int decodedBitCount = 0;
        // Only whole ten-bit groups are decoded and leftover bits are ignored. For bitCount 25 the
        // groups start at 0 and 10, which gives eight data bits and one byte.
        for (int i = 0; i <= bitCount - 10; i = i + 10) {
            BitSet smallSOTBitSet = rawDataBitSet.get(i, i + 10);
            // A bad frame ends decoding but keeps the bits already decoded from earlier groups.
            if (smallSOTBitSet.get(0) || !smallSOTBitSet.get(9)) {// the first padding bit must be 0 and the last must be 1
                Log.w(LOG_TAG, "The padding bit is incorrect.");
                break;
            }
            // Pairs are read from the high index down, (8,7), (6,5), (4,3), (2,1), and each adds
            // one data bit in that order. Bits 8 down to 1 set to 1,0,0,1,1,0,1,0 decode to
            // 1,0,1,1.
            for (int j = 8; j > 0; j = j - 2) {
                Boolean realData = getRealDataBit(smallSOTBitSet.get(j), smallSOTBitSet.get(j - 1));
                if (realData == null) {
                    Log.w(LOG_TAG, "Card data format invalid. Should be 01 or 10.");
                    // A pair of equal bits aborts the whole decode with an exception, so no
                    // partial bytes are returned.
                    throw new ConfigMinorAdjustmentException("Card data format invalid. Should be 01 or 10.");
                } else {
                    if (realData) {
                        decodedDataBitSet.set(decodedBitCount);
                    }
                    decodedBitCount++;
                }
            }
        }
        // Bits are rounded up to whole bytes, so twelve data bits from three groups give two
        // bytes.
        int decodedBitCountInByte = (decodedBitCount % Byte.SIZE != 0 ? (decodedBitCount / Byte.SIZE) + 1 : (decodedBitCount / Byte.SIZE));
        return DataUtil.convertBitSetToByteArray(decodedDataBitSet, decodedBitCountInByte);
    }

    /**
     * Decodes a pair of half bits: "10" is 1, "01" is 0.
     * @return null invalid data. true if the data bit is 1. False if the data bit is 0.
     * 
     */
    public static Boolean getRealDataBit(boolean bit1, boolean bit2) {
        // Pairs 00 and 11 match neither test and leave the result null.
        Boolean result = null;
        if (!bit1 && bit2) {
            result = false;
        } else if (bit1 && !bit2) {
            result = true;
        }
        return result;
    }
}
