/*
 * Searches an array of signed audio samples for a preamble and returns the sample index just past
 * it, or -1. A coarse sweep over every 100th sample looks for three consecutive samples outside
 * the start thresholds. It then checks that enough samples in a following window have amplitudes
 * near the configured base. If so, it turns sign streaks into a bit track and looks for at least
 * four 0x5 patterns followed by two 0x6 patterns. On success it derives a new amplitude base and
 * thresholds and, unless told to keep old values, writes them back into the shared
 * ConfigParameter. Instance fields carry state across calls.
 */
package com.zallatia.unimag.parser;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.util.Log;

import java.util.BitSet;

public class PreambleParser {
	public static final String LOG_TAG = "PreambleParser";
	ConfigParameter configParameter;
	/**
	 * Starts true and is cleared the first time any swept sample lies at or beyond a start
	 * threshold; nothing sets it back, so it stays false for the life of the parser.
	 */
	boolean alwaysBetweenStartLowAndHigh=true;
	/**
	 * Together with highestSample, tracks the extremes of every swept sample over all calls,
	 * because neither is reset between calls.
	 */
	short lowestSample=Short.MAX_VALUE;
	short highestSample=Short.MIN_VALUE;
	/**
	 * Set once a streak yields bits and cleared only when a whole call sees no sample past the
	 * start thresholds; while true, the amplitude window is no longer shortened by preambleFactor.
	 */
	boolean preambleStartFound=false;

	/**
	 * Fraction of window samples that must fall inside the amplitude range; below half of it
	 * (0.39) the sweep jumps ahead.
	 */
	public static final double MINIMUM_SAMPLE_RATE =0.78;
	/**
	 * With a base of 1000 the accepted absolute amplitude range is 600 to 1400, truncated to int.
	 */
	public static final double AMPLITUDE_VARIANCE = 0.4;

    /**
     * Width in bits of each pattern compared against the bit track.
     */
    public static final int DATA_LENGTH = 10;

	// Bit pattern of a 0x5 character in the bit track, and its inverse
	public static BitSet X_5 = new BitSet(DATA_LENGTH);
	public static BitSet X_5_INVERTED;
	static {
		X_5.set(2);
		X_5.set(3);
		X_5.set(6);
		X_5.set(7);
        X_5.set(9);
		// Cloned so that flipping bits 0 to 9 yields an independent complement, which is used when
		// the signal polarity is reversed.
		X_5_INVERTED = (BitSet)X_5.clone();
		X_5_INVERTED.flip(0, DATA_LENGTH);
	}

	// Bit pattern of a 0x6 character in the bit track, and its inverse
	public static BitSet X_6 = new BitSet(DATA_LENGTH);
	public static BitSet X_6_INVERTED;	
	static {
		X_6.set(1);
		X_6.set(4);
		X_6.set(6);
		X_6.set(7);
		X_6.set(9);
		X_6_INVERTED = (BitSet)X_6.clone();
		X_6_INVERTED.flip(0, DATA_LENGTH);
	}
	
	
	public static final int PREAMBLE_DATA_COUNT = 30;
	
	public static final double START_RATIO = 0.6;
	public static final double END_RATIO = 0.3;

	/**
	 * Stays at whatever the two-argument findPreamble last set, so later one-argument calls
	 * inherit it.
	 */
	boolean keepOldValue=false;
	/**
	 * Thresholds are read from configParameter on each call, and on success they are written back
	 * into the same object.
	 */
	public PreambleParser(ConfigParameter configParameter){
		this.configParameter=configParameter;
	}
    /**
     * Records keepOldValue in the field before delegating, so the flag also applies to later
     * calls.
     */
    public int findPreamble(boolean keepOldValue, short[] sampleData ){
    	this.keepOldValue=keepOldValue;
    	return findPreamble(sampleData);
    }
	/**
	 * Returns -1 for null or empty input, when a window would run past the array end, or when the
	 * sweep finishes without a full 0x5/0x6 match.
	 */
	public int findPreamble(short[] sampleData ) {
		if(sampleData!=null && sampleData.length>0){
			// Variances from base amplitude are acceptable
			double amplitudeBase = configParameter.getAmplitudeBase();
			int match_amplitude_min = (int) (amplitudeBase * (1 - AMPLITUDE_VARIANCE ));
			int match_amplitude_max = (int) (amplitudeBase * (1	+ AMPLITUDE_VARIANCE));

			short dataLowThreshold = configParameter.getDataLowThreshold();
			short dataHighThreshold = configParameter.getDataHighThreshold();

			short startLowThreshold = configParameter.getStartLowThreshold();
			short startHighThreshold = configParameter.getStartHighThreshold();

			short endLowThreshold = configParameter.getEndLowThreshold();
			short endHighThreshold = configParameter.getEndHighThreshold();

			short preambleFactor = configParameter.getPreambleFactor();
			short inputWaveForm = configParameter.getInputWaveDirection();

			int inputFrequencyDivsorParameter = 0;
			// Stays 0 when baud rate or frequency is 0. The window length is then 0 and every
			// candidate is skipped, so -1 is returned.
			if (configParameter.getBaudRate() != 0 && configParameter.getInputFrequency() != 0) 
				inputFrequencyDivsorParameter = configParameter.getInputFrequency() / configParameter.getBaudRate();
			
			int waveFormInput = configParameter.getMinSampleCount();
			int waveFormInputShort = configParameter.getMaxSampleCount();

			// Need to assume the worst case bit speed for each bit. 
			int SLOWEST_BIT_TIME_FACTOR = 300;
			// For example, a divisor of 10 gives a 3000-sample worst-case window.
			int slowestPreambleLen = inputFrequencyDivsorParameter * SLOWEST_BIT_TIME_FACTOR;			
			int start;
			int cursor;

			Log.v(LOG_TAG, "   DATA RANGE LOW : ["	+ match_amplitude_min + "]");
			Log.v(LOG_TAG, "   DATA RAMGE HIGH: [" + match_amplitude_max + "]");
			Log.v(LOG_TAG, "Start evaluating waveform ..." );

			BitSet bitTrack = new BitSet(sampleData.length);

			boolean dataFound=false;
			short largestPositiveEncountered = Short.MIN_VALUE;
			short smallestPositiveEncountered = Short.MAX_VALUE;
			short largestNegativeEncountered = Short.MIN_VALUE;
			short smallestNegativeEncountered = Short.MAX_VALUE;
			// Samples are read in steps of 100, so short excursions between steps go unseen by
			// this sweep.
			for (int sample_index = 0; sample_index < sampleData.length; sample_index += 100) {
				// Find positive and negative peaks.
				if (sampleData[sample_index] >= 0) {
					if (sampleData[sample_index] > largestPositiveEncountered){
						largestPositiveEncountered = sampleData[sample_index] ;
					}
					if (sampleData[sample_index] < smallestPositiveEncountered){
						smallestPositiveEncountered = sampleData[sample_index] ;
					}
				} else {
					if (sampleData[sample_index] > largestNegativeEncountered){
						largestNegativeEncountered = sampleData[sample_index] ;
					}
					if (sampleData[sample_index] < smallestNegativeEncountered){
						smallestNegativeEncountered = sampleData[sample_index] ;
					}
				}
				
				if (sampleData[sample_index] < lowestSample){
						lowestSample = sampleData[sample_index];	
				}
				if (sampleData[sample_index] > highestSample){
					highestSample = sampleData[sample_index];	
				}
				// Make sure that we are not between the start low and high thresholds
				if (sampleData[sample_index] <= startLowThreshold
						|| sampleData[sample_index] >= startHighThreshold) {
					dataFound=true;
					alwaysBetweenStartLowAndHigh=false;
					if (sample_index+1 >= sampleData.length 
							|| (sampleData[sample_index+1] <= startLowThreshold 
							|| sampleData[sample_index+1] >= startHighThreshold)) {
						if (sample_index+2 >= sampleData.length 
								|| sampleData[sample_index+2] <= startLowThreshold 
								|| sampleData[sample_index+2] >= startHighThreshold) {

							int crossVal = 0;

							// if we haven't started preamble find, then skip part of the window.
							if (!preambleStartFound && preambleFactor != 0)
								crossVal = slowestPreambleLen / preambleFactor;

							int preambleLen = slowestPreambleLen - crossVal;
							cursor = sample_index + crossVal;

							int preamble_sample_count = 0;
							Log.v(LOG_TAG, "     Evaluating start position [" + cursor + "] (" + sampleData[sample_index] + ") out of [" + sampleData.length + "]" );
							int endCursor = cursor + preambleLen;
							if(endCursor>sampleData.length){
								// Ends the whole search rather than trying later candidates, since
								// every later window would also overrun.
								return -1;
							}
							for (int ii = cursor; ii < endCursor; ii++) {
								if (Math.abs(sampleData[ii]) >= match_amplitude_min 	// Does the amplitude match?
									&& Math.abs(sampleData[ii]) <= match_amplitude_max) {
									preamble_sample_count++;
								} 	
							}

							if(preamble_sample_count == 0 || preambleLen == 0){
								// Moves to the next swept index. This also avoids dividing by a
								// zero window length.
								continue;
							}
							double inRangeSampleRatio = (preamble_sample_count / (double)preambleLen);
							Log.d(LOG_TAG, " Data in range [" + inRangeSampleRatio + "]. Minimum [" + MINIMUM_SAMPLE_RATE + "] - " + preamble_sample_count + "/" + preambleLen 
									+ " (from " + cursor + " to " + endCursor + ")" );
							if (inRangeSampleRatio >= MINIMUM_SAMPLE_RATE) {
								bitTrack.clear();
								// A Start barker found. 
								// Check whether there are at least 4 0x5's followed by two 0x6's. 
								start = -1;								
								Log.d(LOG_TAG, " Find 5/6: (" + cursor + " - " + sampleData.length + "): " + (sampleData.length-cursor));

								// Per-window statistics. Samples equal to zero are counted with
								// the negatives by the else branch below.
								int positiveNumbersCounter = 0;
								int averageOfPositiveNumbers = 0;
								short largestPositiveNumber = Short.MIN_VALUE;
								short smallestPositiveNumber = Short.MAX_VALUE;
								int negativeNumberCounter = 0;
								int averageOfNegativeNumbers = 0;	
								short largestNegativeNumber = Short.MIN_VALUE;
								short smallestNegativeNumber = Short.MAX_VALUE;
								
								int numberOfXSquaredsFound = 0;
								int numberOfX5sFound = 0;
								int lastXdataIndex=0;
								int j = 0;
								int waveCount = 0;
								short startSample = 0;
								BitSet testBitFor5_6;
								for (; cursor < sampleData.length; cursor++) {

										if (sampleData[cursor] > 0 ) {
											++positiveNumbersCounter;
											// Integer running mean, truncated at each step: from
											// 0, samples 800 then 600 give 800 and then 800 +
											// (-200/2) = 700.
											averageOfPositiveNumbers += ( (sampleData[cursor] - averageOfPositiveNumbers) / positiveNumbersCounter);
											if (sampleData[cursor] > largestPositiveNumber){
												largestPositiveNumber = sampleData[cursor];
											}
											if (sampleData[cursor] < smallestPositiveNumber){
												smallestPositiveNumber = sampleData[cursor];
											}								
										} else {
											++negativeNumberCounter;
											averageOfNegativeNumbers += ( (sampleData[cursor] - averageOfNegativeNumbers) / negativeNumberCounter);
											if (sampleData[cursor] > largestNegativeNumber){
												largestNegativeNumber = sampleData[cursor];
											}
											if (sampleData[cursor] < smallestNegativeNumber){
												smallestNegativeNumber = sampleData[cursor];
											}
										}
										
										// The first sample after the window start opens the first
										// streak.
										if(start==-1){
											start = cursor;
											startSample = sampleData[start];
											waveCount++;
										}else{
											// Equality holds when both values share a sign or
											// either is zero. For example, 500 and -300 give 200
											// against 800, which ends the streak.
											if (Math.abs(sampleData[cursor] + startSample) == (Math.abs(startSample)+Math.abs(sampleData[cursor]))) {
												// This is a flat portion.						            		
												waveCount++;
											}else{

												// add the streak of detected samples to the bit track
												int repetition = 0;
												// A streak of getMinSampleCount() up to getMaxSampleCount()
												// samples is one bit, and one of up to 20 times that is two
												// bits. Anything shorter or longer ends the scan of this window
												// and falls back to the outer loop.
												if (waveCount >= waveFormInput && waveCount <= waveFormInputShort) {
													repetition = 1;
												} else if (waveCount > waveFormInputShort && waveCount <= (waveFormInputShort*20)) {
													repetition = 2;// one long streak counts as two bits
												} else {
													if (waveCount < waveFormInput) {
														Log.v(LOG_TAG, "   Not enough samples in the streak. count is [" + waveCount + "]");
													} else if (waveCount > (waveFormInputShort*20))
														Log.v(LOG_TAG, "   Too many samples in the streak. count is [" + waveCount + "]");
													break;
												}							

												// Records that at least one bit was decoded, which
												// disables the window shortening on later candidates
												// and calls.
												if(repetition > 0)preambleStartFound=true;
												for (int loop = 0; loop < repetition; loop++) {
													// A streak of negative samples writes 0 and a
													// positive one writes 1. Polarity is resolved
													// afterwards by matching X_5 or X_5_INVERTED.
													if (startSample < 0) {
														bitTrack.set(j++,false);
													} else {
														bitTrack.set(j++,true);
													}
													
													// Until the first 0x5 is seen, the last ten bits are
													// tested after every new bit, so the pattern can be
													// found at any alignment.
													if (numberOfXSquaredsFound<=0){
														
														if((j >= DATA_LENGTH)){
															// get returns a new BitSet indexed from 0, so it
															// compares directly with the 10-bit constants.
															// equals looks only at set bits.
															testBitFor5_6=bitTrack.get(j-DATA_LENGTH, j);
															if(testBitFor5_6.equals(X_5)){
																numberOfXSquaredsFound++;
																lastXdataIndex=j;
																// Records the detected polarity, which selects the
																// plain or inverted patterns for every later check.
																inputWaveForm = 1;
															} else if(testBitFor5_6.equals(X_5_INVERTED)){
																numberOfXSquaredsFound++;
																lastXdataIndex=j;
																inputWaveForm = 0;
															}
														}
														
													}else{
														// After the first match, only every tenth bit
														// counted from lastXdataIndex is tested, so later
														// patterns stay aligned with the first.
														boolean processThisbit = (((j - lastXdataIndex) % DATA_LENGTH) == 0);
														if (processThisbit) {
															testBitFor5_6=bitTrack.get(j-DATA_LENGTH, j);
														    
															int convertInputWaveForm=inputWaveForm;
															BitSet xSquared=X_5;
															BitSet xsquaredNext=X_6;
															if (convertInputWaveForm == 0) {
																xSquared = X_5_INVERTED;
																xsquaredNext = X_6_INVERTED;
															}
															
															// Further 0x5 patterns are accepted only before any
															// 0x6 has been counted. After that, anything but 0x6
															// falls to the mismatch branch.
															if ((numberOfX5sFound <= 0) && testBitFor5_6.equals(xSquared)){	
															    numberOfXSquaredsFound++;
															}else if(testBitFor5_6.equals(xsquaredNext)){
																numberOfX5sFound++;

																// Once 2 0x6's have been found, advance to next phase.
																if (numberOfX5sFound == 2) {
																	// need to verify the we have more than 3 0x5's
																    Log.d(LOG_TAG, "Number of 5: [" + numberOfXSquaredsFound + "]" );
																    // Needs at least four 0x5 patterns (the first plus
																    // three more) before the two 0x6 patterns.
																    if (numberOfXSquaredsFound < 4) {
																	    Log.v(LOG_TAG, "   Not Enough 0x5 found. Last test bit set is [" + testBitFor5_6 + "]" );

																		// reset values
																		numberOfXSquaredsFound = 0;
																		numberOfX5sFound = 0;
																		// Leaves only the per-streak bit loop. The cursor
																		// scan continues with zeroed counters, and j and the
																		// bit track are not cleared, so the next 0x5 is
																		// searched for in the bits that follow.
																		break;
																	}
																	
																    Log.i(LOG_TAG, "Positive Number Counter [" + positiveNumbersCounter + "].  Average = [" + averageOfPositiveNumbers + "]" );
																    Log.i(LOG_TAG, "Smallest Positive Number [" + smallestPositiveNumber + "].  Largest [" + largestPositiveNumber + "]");
                                                                    
																    Log.i(LOG_TAG, "Negative Number Counter [" + negativeNumberCounter + "].  Average = [" + averageOfNegativeNumbers + "]");
																    
																    Log.i(LOG_TAG, "Smallest Negative Number [" + smallestNegativeNumber + "].  Largest [" + largestNegativeNumber + "]");
																    
																    // The averages are made positive so the negative
																    // half contributes its magnitude.
																    averageOfNegativeNumbers = Math.abs(averageOfNegativeNumbers);
																    averageOfPositiveNumbers = Math.abs(averageOfPositiveNumbers);
																	    
																    // For example, averages of 1000 and -800 give a base
																    // of 900, dataHigh 540, startHigh 324 and endHigh
																    // 162, with negated lows. Each value is truncated by
																    // the short cast.
																    short idealAmplitudeBase = (short)((averageOfPositiveNumbers + averageOfNegativeNumbers)/2);
                                                                    Log.w(LOG_TAG, "Ideal Amplitude Base = [" + idealAmplitudeBase + "]" );
                                                                    
                                                                    if (!keepOldValue)
                                                                    	configParameter.setAmplitudeBase(idealAmplitudeBase);
                                                                    
                                                                    short dataHigh = (short)(idealAmplitudeBase * 0.6);
                                                                    short dataLow = (short)-dataHigh;
                                                                    short startHigh = (short)(dataHigh * 0.6);
                                                                    short startLow = (short)-startHigh;
                                                                    short endHigh = (short)(dataHigh * 0.3);
                                                                    short endLow = (short)-endHigh;
                                                                    
                                                                    if (!keepOldValue){
                                                                    	configParameter.setStartLowThreshold(startLow);
                                                                    	configParameter.setStartHighThreshold(startHigh);

                                                                    	configParameter.setEndLowThreshold(endLow);
                                                                    	configParameter.setEndHighThreshold(endHigh);

                                                                    	configParameter.setDataLowThreshold(dataLow);
                                                                    	configParameter.setDataHighThreshold(dataHigh);

                                                                    	configParameter.setInputWaveDirection(inputWaveForm);
                                                                    }

                                                                    // cursor is the sample that ended the streak
                                                                    // completing the second 0x6, so the caller gets the
                                                                    // first index after the preamble's last streak.
                                                                    return cursor;
															  }
														} else {
																// This is not 0x5 or 0x6. Pattern wrong. Reset everything
																Log.v(LOG_TAG, "   This is not 0x5 or 0x6. The test bit set is [" + testBitFor5_6 + "]" );
																Log.v(LOG_TAG, "   Expected 0x5 [" + xSquared  + "] or 0x6 ["+ xsquaredNext + "]"  );
																numberOfXSquaredsFound = 0;
																numberOfX5sFound = 0;

																// As with the count failure above, only the bit loop
																// is left and scanning resumes with reset pattern
																// counters.
																break;
														}  // else
													}  // else
												}
												} //inner for loop  
											
												// A new sign change; start a new streak from this sample.
												startSample = sampleData[cursor];
												// Runs after every closed streak, including one that
												// ended a pattern search, so the current sample
												// begins the next streak.
												waveCount = 1;
											}//else
											} //else
									} // for
							} else if (inRangeSampleRatio < MINIMUM_SAMPLE_RATE / 2) {
								// Far too few samples in range; continue the search after this window
								sample_index = cursor;
							}
						}
					}
				}
			}  // first check for data

			// preambleStartFound is reset only when no swept sample in this call crossed a start
			// threshold.
			if(!dataFound){
				preambleStartFound=false;
				Log.w(LOG_TAG, "The waveform sample never passed start threshold" );
			} 
			Log.i(LOG_TAG, "Smallest Positive Number [" + smallestPositiveEncountered + "].  Largest [" + largestPositiveEncountered + "]");
		    Log.i(LOG_TAG, "Smallest Negative Number [" + smallestNegativeEncountered + "].  Largest [" + largestNegativeEncountered + "]");

	        // Reached after a full sweep without a complete 0x5/0x6 match.
	        return -1;
		}
		return -1;
	}
	
	/**
	 * Returns the largest swept sample seen across all calls, not just the most recent one.
	 */
	public synchronized short getHighestSample() {
		return highestSample;
	}
	
	public synchronized short getLowestSample() {
		return lowestSample;
	}
	
	public synchronized boolean isAlwaysBetweenStartLowAndHigh() {
		return alwaysBetweenStartLowAndHigh;
	}
	
	/**
	 * Reports whether any bit has been decoded since the last call in which no swept sample
	 * crossed a start threshold.
	 */
	public synchronized boolean isPreambleStartFound() {
		return preambleStartFound;
	}
}
