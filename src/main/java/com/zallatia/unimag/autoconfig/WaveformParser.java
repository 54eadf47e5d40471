package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.WaveformAnalyze;
import IDTech.MSR.uniMag.wavParser;

import com.zallatia.unimag.parser.DataDecoder;
import com.zallatia.unimag.parser.PreambleParser;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.FileUtil;
import com.zallatia.unimag.util.Log;
import com.zallatia.unimag.util.SaveWorker;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class parses the recorded byte arrays, locates the preamble and decodes the data
 * gathered from reading a card.
 *
 */
public class WaveformParser {
	/**
	 * Tag shared by every log line this class writes, so all auto-config output can be filtered
	 * together.
	 */
	public static final String LOG_TAG = "AutoConfig";

	/**
	 * Relative variance used when deriving thresholds and the maximum sample count
	 * (0.1 = allow values to vary by up to 10%).
	 */
	public static final double sampleCountVariance = 0.6;

	/**
	 * Holds information for the current device.
	 */
	private String manufacturer = "Unknown Manufacturer";
	private String model = "Unknown Model";

	/**
	 * A reference to the config helper object.
	 */
	private ConfigHelper configHelper;

	/**
	 * If true, saves the waveform to the SD card.
	 */
	private boolean saveWaveformData = true;

	/**
	 * If true, saves the recorded data to the SD card.
	 */
	private boolean saveWaveSampleData = false;

	/**
	 * Representation of a SaveWorker used to write to disk.
	 */
	private SaveWorker saveWorker;

	/**
	 * Indicates whether the SaveWorker has been started.
	 */
	private boolean saveWorkerStarted = false;

	/**
	 * Array queue of byte arrays which has been read from the recorder.
	 */
	private AbstractQueue<byte[]> byteArrayQueue;
	
	private ConfigParameter configParameter = null;
	
	private  StructConfigParameters _myConfigParams = null; 
	
	/**
	 * Creates a new parser that takes its parameters from the given config helper.
	 *
	 * @param manufacturer Manufacturer of the currently used device.
	 * @param model Model of the currently used device.
	 * @param configHelper A reference to the config helper object.
	 */
	public WaveformParser(String manufacturer, String model, ConfigHelper configHelper) throws InvalidParameterException {
		this.byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();

		this.manufacturer = manufacturer;
		this.model = model;

		if (configHelper != null) {
			this.configHelper = configHelper;
		} else {
			throw new InvalidParameterException("ConfigParamter can not be null");
		}
	}

	/**
	 * Creates a new parser that uses the values of the provided ConfigParameter object.
	 *
	 * @param manufacturer Manufacturer of the currently used device.
	 * @param model Model of the currently used device.
	 * @param configParameter ConfigParameter object that contains the values necessary to tune the device.
	 */
	public WaveformParser(String manufacturer, String model, ConfigParameter configParameter) {
		this.byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();

		this.manufacturer = manufacturer;
		this.model = model;
		
		this.configHelper = null;
		this.configParameter = configParameter;
	}

	/**
	 * Adds a given byte array to an internal queue to be decoded later on.
	 *
	 * @param bytes Byte array to decode.
	 * @param oldestSample Passed on to the save worker.
	 * @param numSamples Passed on to the save worker.
	 * @param milliSecondsPerSample Passed on to the save worker.
	 */
	public void addByteArray(byte[] bytes, int oldestSample, int numSamples, int milliSecondsPerSample) {
		// Null arrays are dropped and never reach the decode queue or the save worker.
		if (bytes != null) {
			this.byteArrayQueue.add(bytes);

			// saving to sdcard
			if (FileUtil.isSDCardPresent() && (this.saveWaveformData || this.saveWaveSampleData)) {
				// The worker is built and started once. The save-log flag is copied only at
				// creation, so setEnableSaveLog() calls made after the first saved array do not
				// reach it.
				if (this.saveWorker == null) {
					this.saveWorker = new SaveWorker(this.manufacturer, this.model);
					this.saveWorker.setEnableSaveLog(this.saveWaveformData);
				}

				// enqueue bytes to be written out
				if (this.configHelper != null) {
					this.saveWorker.addByteArray(bytes, oldestSample, numSamples, milliSecondsPerSample,
						this.configHelper.getCurrentOutputFrequency(), this.configHelper.getCurrentBaudRate());
				} else {
					this.saveWorker.addByteArray(bytes, oldestSample, numSamples, milliSecondsPerSample,
						this.configParameter.getOutputFrequency(), this.configParameter.getBaudRate());
				}

				if (!this.saveWorkerStarted) {
					this.saveWorker.start();
					this.saveWorkerStarted = true;
				}
			}
		}
	}

	/**
	 * Parses the byte arrays gathered so far and tries to decode them into a readable form.
	 * Returns <code>false</code> if no data was recorded.
	 *
	 * @return <code>true</code> if the byte array was successfully decoded.
	 * @throws ConfigRetryException if the data could not be decoded.
	 */
	public boolean parseData() throws ConfigRetryException, InvalidParameterException {
		// get byte array from recorder
		Object[] objectList = byteArrayQueue.toArray();
		// Joins every queued chunk, in arrival order, into one buffer.
		byte[][] byteArrays = new byte[objectList.length][];
		int totalLength = 0;
		for (int i = 0; i < objectList.length; ++i) {
			byteArrays[i] = (byte[]) objectList[i];
			totalLength += byteArrays[i].length;
		}

		byte[] bArray = new byte[totalLength];

		int next_dstPos = 0;
		for (int i = 0; i < objectList.length; ++i) {
			System.arraycopy(byteArrays[i], 0, bArray, next_dstPos, byteArrays[i].length);
			next_dstPos += byteArrays[i].length;
		}

		// The queue is emptied so the next call decodes only newly recorded chunks.
		byteArrayQueue.clear();

		int arraySize = bArray.length;
		if (arraySize <= 0) {
			Log.w(LOG_TAG, "No data was read from the recorder thread.");
			return false;
		}

		// pass the byte array to the parser method
		Log.d(LOG_TAG, "Detecting preamble for the array size ["+arraySize+"]");

		short sArray[] = DataUtil.covertByteArrayToShortArray(bArray);

		if (this.configHelper != null) {
			// if the amplitude base is correct, the real data string should be started with "IDTSPPMSR" sentinel.
			int nextAmpBase;
			// A base of 0 ends the search. Each pass overwrites the thresholds of the helper's
			// current parameter.
			while ((nextAmpBase = this.configHelper.getNextAmplitudeBase()) != 0) {
				Log.d(LOG_TAG, "Trying amplitude base [" + nextAmpBase + "]");

				// get the current config parameter
				this.configParameter = this.configHelper.getCurrentConfigParameter();

				// calculate thresholds based on the observed amplitude base
				short start_low_th = (short) (nextAmpBase * -1 * sampleCountVariance);
				short start_high_th = (short) (nextAmpBase * sampleCountVariance);
				short data_low_th = (short) (nextAmpBase * -1 * sampleCountVariance);
				short data_high_th = (short) (nextAmpBase * sampleCountVariance);
				double max_samples = 0;

				// With either value zero, max_samples stays 0, so the maximum sample count becomes
				// 0. With 48000 and 9600 the quotient 5 becomes 8 after the 1.6 scaling and short
				// cast.
				if (this.configParameter.getBaudRate() != 0 && this.configParameter.getInputFrequency() != 0) {
					max_samples = this.configParameter.getInputFrequency() / this.configParameter.getBaudRate();
				}

				max_samples *= 1.0 + sampleCountVariance;

				this.configParameter.setStartLowThreshold((short) (start_low_th * sampleCountVariance));
				this.configParameter.setStartHighThreshold((short) (start_high_th * sampleCountVariance));
				this.configParameter.setEndLowThreshold((short) (data_low_th * (sampleCountVariance / 2)));
				this.configParameter.setEndHighThreshold((short) (data_high_th * (sampleCountVariance / 2)));
				this.configParameter.setDataLowThreshold((short) (data_low_th));
				this.configParameter.setDataHighThreshold((short) (data_high_th));
				this.configParameter.setMinSampleCount((short) 0);
				this.configParameter.setMaxSampleCount((short) max_samples);

				// find the preamble
				PreambleParser preambleParser = new PreambleParser(this.configParameter);
				// A result of 0 or less counts as no preamble, and this base is skipped.
				int data_start = preambleParser.findPreamble(sArray);

				// if found, decode the data and finish this cycle
				if (data_start > 0) {
					Log.i(LOG_TAG, "===> FOUND PREAMBLE");
					Log.d(LOG_TAG, "Data Start Position = " + data_start);

					DataDecoder decoder = new DataDecoder(this.configParameter);
					byte[] result_byte_array = null;
					try {
						// look for ten consecutive samples close to zero, which mark the end of the waveform
						int breakpoint = 0;
						int start = data_start;
						// The bound keeps end + 9 inside the array. The run must be ten samples,
						// each strictly between dataLow/10 and dataHigh/10. For thresholds of
						// -600/600 that is -60..60.
						for (int end = start; end < sArray.length - 10; end++) {
							if (sArray[end] > ((this.configParameter.getDataLowThreshold()) / 10)) {
								if (sArray[end + 1] > ((this.configParameter.getDataLowThreshold()) / 10)) {
									if (sArray[end + 2] > ((this.configParameter.getDataLowThreshold()) / 10)) {
										if (sArray[end + 3] > ((this.configParameter.getDataLowThreshold()) / 10)) {
											if (sArray[end + 4] > ((this.configParameter.getDataLowThreshold()) / 10)) {
												if (sArray[end + 5] > ((this.configParameter.getDataLowThreshold()) / 10)) {
													if (sArray[end + 6] > ((this.configParameter.getDataLowThreshold()) / 10)) {
														if (sArray[end + 7] > ((this.configParameter.getDataLowThreshold()) / 10)) {
															if (sArray[end + 8] > ((this.configParameter.getDataLowThreshold()) / 10)) {
																if (sArray[end + 9] > ((this.configParameter.getDataLowThreshold()) / 10)) {
																	if (sArray[end] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																		if (sArray[end + 1] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																			if (sArray[end + 2] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																				if (sArray[end + 3] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																					if (sArray[end + 4] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																						if (sArray[end + 5] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																							if (sArray[end + 6] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																								if (sArray[end + 7] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																									if (sArray[end + 8] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																										if (sArray[end + 9] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																											breakpoint = end - start;
																											break;
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						// If no quiet run is found, or it begins at data_start, nothing is handed
						// to WaveformAnalyze. Decoding still goes ahead on the whole array.
						if (breakpoint > 0) {
							short tempArray[] = new short[breakpoint];
							for (int j = 0; j < breakpoint; j++) {
								// Copies only the part from the preamble up to the start of the
								// quiet run.
								tempArray[j] = sArray[start + j];
							}
							WaveformAnalyze.setWaveformData(tempArray);
						}
						result_byte_array = decoder.parseData(sArray, data_start);
					} catch (ConfigMinorAdjustmentException ex) {
						result_byte_array = null;
					}
					if (result_byte_array != null && result_byte_array.length > 0) {
						Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(result_byte_array, 8));

						Log.i(LOG_TAG, "Config Parameter:\n" + this.configParameter);

						// check to see whether the real data string is starting in the correct sentinel
						String realDataString = new String(result_byte_array);
						Log.w(LOG_TAG, "Real Data String:\n" + realDataString);
						// A decode without the sentinel rejects this base and tries the next one
						// instead of returning.
						if (!realDataString.startsWith("IDTSPPMSR")) {
							Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
							continue;
						}

						// the byte array is decoded.  return.
						return true;
					}
				}
			}
		}
		else {
			Log.d(LOG_TAG, "Trying amplitude base [" + this.configParameter.getAmplitudeBase() + "]");

			// find the preamble
			PreambleParser preambleParser = new PreambleParser(this.configParameter);
			// Uses the single fixed parameter as given. No thresholds are derived here.
			int data_start = preambleParser.findPreamble(true, sArray);

			// if found, decode the data and finish this cycle
			if (data_start > 0) {
				Log.i(LOG_TAG, "===> FOUND PREAMBLE");
				Log.d(LOG_TAG, "Data Start Position = " + data_start);

				DataDecoder decoder = new DataDecoder(this.configParameter);
				byte[] result_byte_array = null;
				try {
					// look for ten consecutive samples close to zero, which mark the end of the waveform
					int breakpoint = 0;
					int start = data_start;
					for (int end = start; end < sArray.length - 10; end++) {
						// Same quiet-run search as the helper branch, using the fixed parameter's
						// data thresholds.
						if (sArray[end] > ((this.configParameter.getDataLowThreshold()) / 10)) {
							if (sArray[end + 1] > ((this.configParameter.getDataLowThreshold()) / 10)) {
								if (sArray[end + 2] > ((this.configParameter.getDataLowThreshold()) / 10)) {
									if (sArray[end + 3] > ((this.configParameter.getDataLowThreshold()) / 10)) {
										if (sArray[end + 4] > ((this.configParameter.getDataLowThreshold()) / 10)) {
											if (sArray[end + 5] > ((this.configParameter.getDataLowThreshold()) / 10)) {
												if (sArray[end + 6] > ((this.configParameter.getDataLowThreshold()) / 10)) {
													if (sArray[end + 7] > ((this.configParameter.getDataLowThreshold()) / 10)) {
														if (sArray[end + 8] > ((this.configParameter.getDataLowThreshold()) / 10)) {
															if (sArray[end + 9] > ((this.configParameter.getDataLowThreshold()) / 10)) {
																if (sArray[end] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																	if (sArray[end + 1] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																		if (sArray[end + 2] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																			if (sArray[end + 3] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																				if (sArray[end + 4] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																					if (sArray[end + 5] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																						if (sArray[end + 6] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																							if (sArray[end + 7] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																								if (sArray[end + 8] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																									if (sArray[end + 9] < ((this.configParameter.getDataHighThreshold()) / 10)) {
																										breakpoint = end - start;
																										break;
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// As above, a breakpoint of 0 skips the waveform hand-off but not the decode.
					if (breakpoint > 0) {
						short tempArray[] = new short[breakpoint];
						for (int j = 0; j < breakpoint; j++) {
							tempArray[j] = sArray[start + j];
						}
						WaveformAnalyze.setWaveformData(tempArray);
					}
					result_byte_array = decoder.parseData(sArray, data_start);
				} catch (ConfigMinorAdjustmentException ex) {
					result_byte_array = null;
				}
				if (result_byte_array != null && result_byte_array.length > 0) {
					Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(result_byte_array, 8));

					Log.i(LOG_TAG, "Config Parameter:\n" + this.configParameter);

					// check to see whether the real data string is starting in the correct sentinel
					String realDataString = new String(result_byte_array);
					Log.w(LOG_TAG, "Real Data String:\n" + realDataString);
					if (!realDataString.startsWith("IDTSPPMSR")) {
						Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
						throw new ConfigRetryException("InputFrequency");
					}

					// the byte array is decoded.  return.
					return true;
				}
			}

		}

		// we could not decode the byte array.  try again
		Log.i(LOG_TAG, "PREAMBLE NOT FOUND");

		throw new ConfigRetryException("InputFrequency");
	}

	/**
	 * Parses the byte arrays gathered so far and tries to decode them into a readable form using the values
	 * from the StructConfigParameters.  On successful decode returns <code>true</code> and <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the byte array was successfully decoded.
	 */
	public boolean parseDataSDK() {
		// get byte array from recorder
		Object[] objectList = byteArrayQueue.toArray();
		byte[][] byteArrays = new byte[objectList.length][];
		int totalLength = 0;
		for (int i = 0; i < objectList.length; ++i) {
			byteArrays[i] = (byte[]) objectList[i];
			totalLength += byteArrays[i].length;
		}

		byte[] bArray = new byte[totalLength];

		int next_dstPos = 0;
		for (int i = 0; i < objectList.length; ++i) {
			System.arraycopy(byteArrays[i], 0, bArray, next_dstPos, byteArrays[i].length);
			next_dstPos += byteArrays[i].length;
		}

		// Clearing here means a failed attempt's samples are not reused on the next call.
		byteArrayQueue.clear();

		int arraySize = bArray.length;
		if (arraySize <= 0) {
			Log.w(LOG_TAG, "No data was read from the recorder thread.");
			return false;
		}

		// pass the byte array to the parser method
		Log.d(LOG_TAG, "Detecting preamble for the array size ["+arraySize+"]");

		short sArray[] = DataUtil.covertByteArrayToShortArray(bArray);

		byte[] result_byte_array = null;
		wavParser parser = new wavParser();
		// The input frequency serves as both audio frequency and sample rate.
		parser.setFrequenceAudio(_myConfigParams.getFrequenceInput());
		parser.setParserSwitch(_myConfigParams.getWaveDirection());
		parser.sethighThreshold(_myConfigParams.gethighThreshold());
		parser.setlowThreshold(_myConfigParams.getlowThreshold());
		parser.setMin(_myConfigParams.getMin());
		parser.setMax(_myConfigParams.getMax());
		parser.setSampleRate(_myConfigParams.getFrequenceInput());
		parser.setBaudRate(_myConfigParams.getBaudRate());
		parser.setPreAmbleFactor(_myConfigParams.getPreAmbleFactor());
		// Parses the whole sample array in one call, with no amplitude-base search.
		result_byte_array = parser.wavDataParser(sArray, sArray.length);
		if (result_byte_array != null && result_byte_array.length > 0) {
			Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(result_byte_array, 8));

			Log.i(LOG_TAG, "Config Parameter:\n" + this.configParameter);

			// check to see whether the real data string is starting in the correct sentinel
			String realDataString = new String(result_byte_array);
			Log.w(LOG_TAG, "Real Data String:\n" + realDataString);
			// Missing sentinel is reported as a failed decode.
			if (!realDataString.startsWith("IDTSPPMSR")) {
				Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
				return false;
			}

			// the byte array is decoded.  return.
			return true;
		}
		return false;
	}
	
	/**
	 * Enables or disables saving the waveform to the SD card.
	 *
	 * @param enable Set <code>true</code> to enable saving to the SD card.
	 */
	public void setEnableSaveLog(boolean enable)
	{
		this.saveWaveformData = enable;
	}
	
	/**
	 * Must be set before parseDataSDK() runs. Only parseDataSDK() reads it.
	 */
	public void setStructConfigParameters(StructConfigParameters configParameters) {
		this._myConfigParams = configParameters;
	}
}
