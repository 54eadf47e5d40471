/*
 * Holds one set of audio-link settings for a manufacturer and model: sample rates, baud rate,
 * buffer sizes, wave directions, signal thresholds, sample-count bounds and several short-valued
 * flags. The constructor seeds every setting with fixed defaults. Most getters and setters are
 * synchronized on the instance so that a recording or playing thread and the configuring thread
 * can exchange values. RecordThread, for example, reads the stored buffer sizes and writes back
 * computed defaults when they are 0 or below. The settings can be rendered three ways: a short
 * progress message, a bracketed multi-line dump, and an XML fragment whose tag names differ from
 * the field names.
 */
package com.zallatia.unimag.autoconfig;

import android.os.Build;

import java.io.Serializable;

public class ConfigParameter implements Serializable {

	/**
	 * Fixed so that instances serialized by one build of this class still deserialize after
	 * compatible changes to it.
	 */
	private static final long serialVersionUID = -1977574664243812180L;

	/**
	 * Empty only until the constructor assigns the argument; there is no getter, so only
	 * toXMLString reads it.
	 */
	private String manufacturer = "";

	private String model = "";

	/**
	 * Field initializers set every numeric setting to 0, and the constructor then overwrites each
	 * one with its own default.
	 */
	private int outputFrequency = 0;

	private int inputFrequency = 0;

	private int baudRate = 0;

	private int amplitudeBase = 0;

	/**
	 * RecordThread treats 0 or below as unset and then stores sixteen times the device's minimum
	 * AudioRecord buffer size here.
	 */
	private int audioRecordBufferSize = 0;

	/**
	 * Same convention as audioRecordBufferSize, but RecordThread fills it with four times the
	 * device minimum.
	 */
	private int readBufferSize = 0;

	private short inputWaveDirection = 0;

	private short outputWaveDirection = 0;

	/**
	 * The six thresholds are 16-bit signed values, so each must fit in -32768 to 32767; the
	 * constructor sets them as low/high pairs symmetric around zero.
	 */
	private short startLowThreshold = 0;

	private short startHighThreshold = 0;

	private short endLowThreshold = 0;

	private short endHighThreshold = 0;

	private short dataLowThreshold = 0;

	private short dataHighThreshold = 0;

	private short minSampleCount = 0;

	private short maxSampleCount = 0;

	private short preambleFactor = 0;

	/**
	 * A signed byte, so it is limited to -128 to 127.
	 */
	private byte shuttleChannel = 0;

	private short useVoiceRecognition = 0;

	private short forceHeadsetPlug = 0;

	private short volumeLevelAdjust = 0;

	/**
	 * Installs the same fixed defaults whatever manufacturer and model are passed; those two
	 * arguments are only stored. Field initializers run first, so outputFrequency, for example,
	 * goes from 0 to 4800.
	 */
	public ConfigParameter(String manufacturer, String model) {
		this.outputFrequency = 4800;
		this.inputFrequency = 4800;
		this.baudRate = 9600;
		this.amplitudeBase = 25000;

		// Left at 0 so that RecordThread computes device-based sizes on first use and writes them
		// back.
		this.audioRecordBufferSize = 0;
		this.readBufferSize = 0;

		this.inputWaveDirection = (short)1;
		this.outputWaveDirection = (short)1;

		// The bands widen in steps of 5000: start ±5000, end ±10000, data ±15000.
		this.startLowThreshold = (short)-5000;
		this.startHighThreshold = (short)5000;
		this.endLowThreshold = (short)-10000;
		this.endHighThreshold = (short)10000;
		this.dataLowThreshold = (short)-15000;
		this.dataHighThreshold = (short)15000;

		this.minSampleCount = 2;
		this.maxSampleCount = 8;
		this.preambleFactor = 2;

		this.volumeLevelAdjust = 0;
		this.forceHeadsetPlug = 0;
		this.useVoiceRecognition = 0;
		this.shuttleChannel = 48;
		this.manufacturer = manufacturer;
		this.model = model;
	}

	/**
	 * Synchronized accessors lock this instance, so a value written by a synchronized setter on
	 * one thread is visible to a synchronized getter on another.
	 */
	public synchronized int getAmplitudeBase() {
		return amplitudeBase;
	}

	public synchronized int getAudioRecordBufferSize() {
		return audioRecordBufferSize;
	}

	public synchronized int getBaudRate() {
		return baudRate;
	}

	public synchronized short getDataHighThreshold() {
		return dataHighThreshold;
	}

	public synchronized short getDataLowThreshold() {
		return dataLowThreshold;
	}

	public synchronized short getEndHighThreshold() {
		return endHighThreshold;
	}

	public synchronized short getEndLowThreshold() {
		return endLowThreshold;
	}

	public short getForceHeadsetPlug() {
		return forceHeadsetPlug;
	}

	public synchronized int getInputFrequency() {
		return inputFrequency;
	}

	public synchronized short getInputWaveDirection() {
		return inputWaveDirection;
	}

	public synchronized short getMaxSampleCount() {
		return maxSampleCount;
	}

	public synchronized short getMinSampleCount() {
		return minSampleCount;
	}

	/**
	 * Returns the stored model, which can differ from the Build.MODEL value that toXMLString
	 * writes.
	 */
	public String getModel() {
		return model;
	}

	public synchronized int getOutputFrequency() {
		return outputFrequency;
	}

	public synchronized short getOutputWaveDirection() {
		return outputWaveDirection;
	}

	public synchronized short getPreambleFactor() {
		return preambleFactor;
	}

	public synchronized int getReadBufferSize() {
		return readBufferSize;
	}

	public byte getShuttleChannel() {
		return shuttleChannel;
	}

	public synchronized short getStartHighThreshold() {
		return startHighThreshold;
	}

	public synchronized short getStartLowThreshold() {
		return startLowThreshold;
	}

	/**
	 * Summarizes five values (baud rate, both frequencies and both buffer sizes) under a heading
	 * line, one tab-indented line each.
	 */
	public String getTestingMessage() {
		StringBuffer sb = new StringBuffer();

		sb.append("Currently testing ...\n");
		sb.append("\t" + "baudRate              :\t"
				+ this.baudRate + "\n");
		sb.append("\t" + "outputFrequency       :\t"
				+ this.outputFrequency + "\n");
		sb.append("\t" + "inputFrequency        :\t"
				+ this.inputFrequency + "\n");
		sb.append("\t" + "audioRecordBufferSize :\t"
				+ this.audioRecordBufferSize + "\n");
		sb.append("\t" + "readBufferSize        :\t"
				+ this.readBufferSize + "\n");
		return sb.toString();
	}

	public short getUseVoiceRecognition() {
		return useVoiceRecognition;
	}

	public short getVolumeLevelAdjust() {
		return volumeLevelAdjust;
	}

	public synchronized void setAmplitudeBase(int amplitudeBase) {
		this.amplitudeBase = amplitudeBase;
	}

	public synchronized void setAudioRecordBufferSize(int audioRecordBufferSize) {
		this.audioRecordBufferSize = audioRecordBufferSize;
	}

	public synchronized void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public synchronized void setDataHighThreshold(short dataHighThreshold) {
		this.dataHighThreshold = dataHighThreshold;
	}

	public synchronized void setDataLowThreshold(short dataLowThreshold) {
		this.dataLowThreshold = dataLowThreshold;
	}

	public synchronized void setEndHighThreshold(short endHighThreshold) {
		this.endHighThreshold = endHighThreshold;
	}

	public synchronized void setEndLowThreshold(short endLowThreshold) {
		this.endLowThreshold = endLowThreshold;
	}

	public void setForceHeadsetPlug(short forceHeadsetPlug) {
		this.forceHeadsetPlug = forceHeadsetPlug;
	}

	public synchronized void setInputFrequency(int inputFrequency) {
		this.inputFrequency = inputFrequency;
	}

	public synchronized void setInputWaveDirection(short inputWaveDirection) {
		this.inputWaveDirection = inputWaveDirection;
	}

	/**
	 * Manufacturer has no getter; the value surfaces only as the manufacturer attribute in
	 * toXMLString.
	 */
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public synchronized void setMaxSampleCount(short maxSampleCount) {
		this.maxSampleCount = maxSampleCount;
	}

	public synchronized void setMinSampleCount(short minSampleCount) {
		this.minSampleCount = minSampleCount;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public synchronized void setOutputFrequency(int outputFrequency) {
		this.outputFrequency = outputFrequency;
	}

	public synchronized void setOutputWaveDirection(short outputWaveDirection) {
		this.outputWaveDirection = outputWaveDirection;
	}

	public synchronized void setPreambleFactor(short preambleFactor) {
		this.preambleFactor = preambleFactor;
	}

	public synchronized void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	public void setShuttleChannel(byte shuttleChannel) {
		this.shuttleChannel = shuttleChannel;
	}

	public synchronized void setStartHighThreshold(short startHighThreshold) {
		this.startHighThreshold = startHighThreshold;
	}

	public synchronized void setStartLowThreshold(short startLowThreshold) {
		this.startLowThreshold = startLowThreshold;
	}

	public void setUseVoiceRecognition(short useVoiceRecognition) {
		this.useVoiceRecognition = useVoiceRecognition;
	}

	public void setVolumeLevelAdjust(short volumeLevelAdjust) {
		this.volumeLevelAdjust = volumeLevelAdjust;
	}

	@Override
	public String toString() {
		// Lists 18 settings in brackets, one per line. manufacturer, shuttleChannel,
		// useVoiceRecognition and forceHeadsetPlug appear only in toXMLString, and the stored
		// model appears in neither.
		StringBuffer sb = new StringBuffer();
		sb.append("outputFrequency [" + this.outputFrequency + "]\n");
		sb.append("inputFrequency  [" + this.inputFrequency + "]\n");
		sb.append("baudRate        [" + this.baudRate + "]\n");
		sb.append("audioRecordBufferSize [" + this.audioRecordBufferSize
				+ "]\n");
		sb.append("readBufferSize        [" + this.readBufferSize + "]\n");
		sb.append("amplitudeBase       [" + this.amplitudeBase + "]\n");
		sb.append("inputWaveDirection  [" + this.inputWaveDirection + "]\n");
		sb.append("outputWaveDirection [" + this.outputWaveDirection + "]\n");
		sb.append("startLowThreshold   [" + this.startLowThreshold + "]\n");
		sb.append("startHighThreshold  [" + this.startHighThreshold + "]\n");
		sb.append("endLowThreshold     [" + this.endLowThreshold + "]\n");
		sb.append("endHighThreshold    [" + this.endHighThreshold + "]\n");
		sb.append("dataLowThreshold    [" + this.dataLowThreshold + "]\n");
		sb.append("dataHighThreshold [" + this.dataHighThreshold + "]\n");
		sb.append("minSampleCount  [" + this.minSampleCount + "]\n");
		sb.append("maxSampleCount  [" + this.maxSampleCount + "]\n");
		sb.append("preambleFactor  [" + this.preambleFactor + "]\n");
		sb.append("volumeLevelAdjust [" + this.volumeLevelAdjust + "]\n");

		return sb.toString();
	}

	public String toXMLString() {
		StringBuffer sb = new StringBuffer();
		// The model attribute comes from the running device's Build.MODEL, not from the model
		// field, with spaces stripped, so "Model X 2" becomes "ModelX2".
		String buildModel = Build.MODEL;
		sb.append("<autoConfigResult manufacturer='" + this.manufacturer + "' model='"
				+ buildModel.replace(" ", "") + "'>\n");

		// Tag names do not follow the field names; any reader of this XML must rely on the mapping
		// written here.
		sb.append("<directionOutputWave>" + this.outputWaveDirection + "</directionOutputWave>\n");

		sb.append("<InputFreq>" + this.inputFrequency + "</InputFreq>\n");
		sb.append("<OutputFreq>" + this.outputFrequency + "</OutputFreq>\n");
		// WaveDirct carries inputWaveDirection.
		sb.append("<WaveDirct>" + this.inputWaveDirection + "</WaveDirct>\n");
		// RecBuffSize holds readBufferSize, while ReadRecBuffSize holds audioRecordBufferSize.
		sb.append("<RecBuffSize>" + this.readBufferSize + "</RecBuffSize>\n");
		sb.append("<ReadRecBuffSize>" + this.audioRecordBufferSize + "</ReadRecBuffSize>\n");

		// _Low/_High carry the start thresholds, and __Low/__High carry the end thresholds.
		sb.append("<_Low>" + this.startLowThreshold + "</_Low>\n");
		sb.append("<_High>" + this.startHighThreshold + "</_High>\n");
		sb.append("<__Low>" + this.endLowThreshold + "</__Low>\n");
		sb.append("<__High>" + this.endHighThreshold + "</__High>\n");

		// highThreshold/lowThreshold carry the data thresholds.
		sb.append("<highThreshold>" + this.dataHighThreshold + "</highThreshold>\n");
		sb.append("<lowThreshold>" + this.dataLowThreshold + "</lowThreshold>\n");

		// device_Apm_Base carries amplitudeBase.
		sb.append("<device_Apm_Base>" + this.amplitudeBase + "</device_Apm_Base>\n");

		// min and max carry the sample-count bounds.
		sb.append("<min>" + this.minSampleCount + "</min>\n");
		sb.append("<max>" + this.maxSampleCount + "</max>\n");

		sb.append("<baudRate>" + this.baudRate + "</baudRate>\n");
		sb.append("<preAmbleFactor>" + this.preambleFactor + "</preAmbleFactor>\n");
		sb.append("<shuttle_channel>" + this.shuttleChannel + "</shuttle_channel>\n");

		sb.append("<useVoiceRecognition>" + this.useVoiceRecognition + "</useVoiceRecognition>\n");
		sb.append("<force_headset_plug>" + this.forceHeadsetPlug + "</force_headset_plug>\n");
		sb.append("<volumeLevelAdjust>" + this.volumeLevelAdjust  + "</volumeLevelAdjust>\n");

		sb.append("</autoConfigResult>" + "\n");

		return sb.toString();
	}
}
