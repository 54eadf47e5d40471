package com.zallatia.unimag.autoconfig;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * helper class to help page through different combinations. Populated with the
 * public values. A user can easily edit the range of values to fetch. The
 * different combinations will be fetched and indexed depending upon the sequence
 * of getNext() methods called.
 */
public class ConfigHelper extends Object {


    /**
     * audio stream output frequency available field
     */
    protected static int[] OUTPUT_FREQUENCY_LIST = {48000, 44100, 24000};

    /**
     * audio input frequency available field
     */
    protected static int[] INPUT_FREQUENCY_LIST = {48000, 44100, 32000, 24000, 22050};


    /**
     * audio record buffer size unit
     */
    protected static int[] AUDIO_BUFFER_FACTOR = {16};

    /**
     * audio output buffer size unit
     */
    protected static int[] READ_BUFFER_FACOR = {4};

    /**
     * audio field buffer size unit constant
     */
    protected static int BUFFER_SIZE_UNIT = 1024;


    /**
     * These lists are static and not final, so an edit affects every instance. The permutation
     * total is fixed when an instance is built and does not follow later edits.
     */
    protected static int[] AMPLITUDE_SET = {30000, 25000, 20000, 15000, 10000, 8500, 5500, 3000};

    /**
     * baud rate field
     */
    protected static int[] BAUD_RATE_LIST = {9600, 4800, 2400};

    /**
     * input frequency queue
     */
    private AbstractQueue<Integer> inputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();

    /**
     * output frequency queue
     */
    private AbstractQueue<Integer> outputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();

    /**
     * audio buffer factor queue
     */
    private AbstractQueue<Integer> audioBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();

    /**
     * read buffer factor queue
     */
    private AbstractQueue<Integer> readBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();

    /**
     * amplitude base queue
     */
    private AbstractQueue<Integer> amplitudeBaseQueue = new ConcurrentLinkedQueue<Integer>();

    /**
     * baud rate queue
     */
    private AbstractQueue<Integer> baudRateQueue = new ConcurrentLinkedQueue<Integer>();

    /**
     * current input frequency
     */
    private Integer currentInputFrequency;

    /**
     * current config parameter
     */
    private ConfigParameter currentConfigParameter;

    /** current output frequency */
    private Integer currentOutputFrequency;

	/** current audio buffer factor(size) */
    private Integer currentAudioBufferFactor;

	/** totol permutations */
	private int totalPermutationCount;

	/** index of current permutation */
	private int currentPermutationPosition;


    /**
     * constructor for ConfigHelper
     */
    public ConfigHelper(String modelNumber, String applicationName) {
        // Sets up nested queues: output frequency outermost, then input frequency, audio buffer
        // factor, read buffer factor, and amplitude innermost. populateInputFrequencyQueue fills
        // every level below itself. With the default lists the total is 3*3*5*1*1*8 = 360. The
        // baud rate queue is filled only here.
        super();

        // initialize current config parameter
        this.currentConfigParameter = new ConfigParameter(modelNumber, applicationName);

        // populate output frequency
        populateOutputFrequencyQueue();

        // populate input frequency
        populateInputFrequencyQueue();

        // populate baud rate
        populateBaudRateQueue();

        /** calculate totol permutations */
        totalPermutationCount = BAUD_RATE_LIST.length * INPUT_FREQUENCY_LIST.length * OUTPUT_FREQUENCY_LIST.length
                * AUDIO_BUFFER_FACTOR.length * READ_BUFFER_FACOR.length * AMPLITUDE_SET.length;
    }

    /**
     * private method which fetches the buffer factor to base the current buffer
     * size for recording. The size is to be one of AUDIO_BUFFER_FACTOR
     * values
     *
     * @return int - buffer size factor
     */
    private int getNextAudioBufferFactor() {

        // Advances only when the read buffer factors for the current audio buffer factor are used
        // up, or when none is current. Moving on refills the read buffer and amplitude queues.
        if (readBufferFactorQueue.peek() == null || currentAudioBufferFactor == null) {

            currentAudioBufferFactor = audioBufferFactorQueue.poll();
            // 0 means every audio buffer factor for the current input frequency has been used.
            if (currentAudioBufferFactor == null)
                return 0;

            // populate read buffer factor queue
            populateReadBufferFactor();
        }
        return currentAudioBufferFactor;
    }

    /**
     * private method which fetches the buffer factor to base the current buffer
     * size for reading. The size is to be one of READ_BUFFER_FACOR values
     *
     * @return int - buffer size factor
     */
    private int getNextReadBufferFactor() {

        Integer readBufferFactor = readBufferFactorQueue.poll();

        // 0 signals an empty queue; the listed factors are nonzero.
        if (readBufferFactor == null)
            return 0;

        return readBufferFactor;
    }

    /**
     * This method populates the amplitude base queue
     */
    private void populateAmplitudeBase() {

        //clear
        amplitudeBaseQueue.clear();

        //now populate one by one
        for (int i = 0; i < AMPLITUDE_SET.length; i++) {
            // Called each time the read buffer factors are refilled, so the full amplitude list is
            // walked once per read buffer factor.
            amplitudeBaseQueue.add(new Integer(AMPLITUDE_SET[i]));
        }
    }

    /**
     * method to populate audio buffer factor queue. This method is called
     * internally from the constructor and when the input frequency is changed.
     */
    private void populateAudioBufferFactor() {

        // Clearing the current factor makes the next getNextAudioBufferFactor take a fresh value
        // instead of keeping the old one.
        audioBufferFactorQueue.clear();
        currentAudioBufferFactor = null;
        // set first values in the queue from the sizes array.
        for (int i = 0; i < AUDIO_BUFFER_FACTOR.length; i++) {
            audioBufferFactorQueue.add(new Integer(AUDIO_BUFFER_FACTOR[i]));
        }

        // populate read buffer factor queue
        populateReadBufferFactor();
    }

    /**
     * method to populate read buffer factor queue. This method is called
     * internally when the audio buffer factor is changed.
     */
    private void populateReadBufferFactor() {

        // clear read buffer factor queue
        readBufferFactorQueue.clear();

        // read buffer factor
        for (int i = 0; i < READ_BUFFER_FACOR.length; i++) {
            readBufferFactorQueue.add(new Integer(READ_BUFFER_FACOR[i]));
        }

        // populate amplitude queue
        populateAmplitudeBase();
    }

    /**
     * getter for all permutation count calculated at the time of control
     * helper object creation.
     *
     * @return integer - all permutation count
     */
    public int getAllPermutationCount() {
        return totalPermutationCount;
    }

    /**
     * getter for BAUD_RATE
     *
     * @return int[] array - gets the baud rates
     */
    public int[] getBaudRates() {
        return BAUD_RATE_LIST;
    }

    /**
     * getter for AMPLITUDE_BASE
     *
     * @return integer current amplitude
     */
    public int getCurrentAmplitudeBase() {
        return this.currentConfigParameter.getAmplitudeBase();
    }

    /**
     * getter for Baud Rate(the current value)
     *
     * @return int - baud rate
     */
    public int getCurrentBaudRate() {
        return this.currentConfigParameter.getBaudRate();
    }

    /**
     * getter for current config parameter
     *
     * @return current config parameter
     */
    ConfigParameter getCurrentConfigParameter() {
        return this.currentConfigParameter;
    }

    /**
     * gets the Data high threshold
     *
     * @return short - data high threshold
     */
    public short getCurrentDataHighThreshold() {
        return this.currentConfigParameter.getDataHighThreshold();
    }

    /**
     * gets the Data low threshold
     *
     * @return short - data low threshold
     */
    public short getCurrentDataLowThreshold() {
        return this.currentConfigParameter.getDataLowThreshold();
    }

    /**
     * gets the End high threshold
     *
     * @return short - end high threshold
     */
    public short getCurrentEndHighThreshold() {
        return this.currentConfigParameter.getEndHighThreshold();
    }

    /**
     * gets the End low threshold
     *
     * @return short - end low threshold
     */
    public short getCurrentEndLowThreshold() {
        return this.currentConfigParameter.getEndLowThreshold();
    }

    /**
     * @return integer - current execution percent. a zero value means
     * there are no permutations.
     */
    public int getCurrentExecutionPercent() {
        int percent = 0;
        if (totalPermutationCount != 0) {
            // Compares getNextAmplitudeBase calls with the total fixed at construction, kept
            // within 1..99 while the total is nonzero. E.g. 1 of 360 gives 1, 180 gives 50, and
            // 360 or more gives 99.
            percent = (currentPermutationPosition * 100 / totalPermutationCount);
            if (percent == 0)
                percent = 1;
            else if (percent >= 100)
                percent = 99;
        }
        return percent;
    }

    /**
     * method to get the current input frequency
     *
     * @return integer - INPUT FREQUENCY
     */
    public int getCurrentInputFrequency() {
        return this.currentConfigParameter.getInputFrequency();
    }

    /**
     * gets the Input Wave Direction
     *
     * @return short - input wave direction
     */
    public short getCurrentInputWaveDirection() {
        return this.currentConfigParameter.getInputWaveDirection();
    }

    /**
     * gets the Max Sample Count
     *
     * @return short - max sample count
     */
    public short getCurrentMaxSampleCount() {
        return this.currentConfigParameter.getMaxSampleCount();
    }

    /**
     * gets the Min Sample Count
     *
     * @return short - min sample count
     */
    public short getCurrentMinSampleCount() {
        return this.currentConfigParameter.getMinSampleCount();
    }

    /**
     * method to get the current output frequency
     *
     * @return integer - OUTPUT FREQUENCY
     */
    public int getCurrentOutputFrequency() {
        return this.currentConfigParameter.getOutputFrequency();
    }

    /**
     * gets the Output Wave Direction
     *
     * @return short - output wave direction
     */
    public short getCurrentOutputWaveDirection() {
        return this.currentConfigParameter.getOutputWaveDirection();
    }

    /**
     * gets the Preamble Factor
     *
     * @return short - preamble factor
     */
    public short getCurrentPreambleFactor() {
        return this.currentConfigParameter.getPreambleFactor();
    }

    /**
     * gets the Start high threshold
     *
     * @return short - start high threshold
     */
    public short getCurrentStartHighThreshold() {
        return this.currentConfigParameter.getStartHighThreshold();
    }

    /**
     * gets the Start low threshold
     *
     * @return short - start low threshold
     */
    public short getCurrentStartLowThreshold() {
        return this.currentConfigParameter.getStartLowThreshold();
    }

    /**
     * inline method to return the complete input frequency list
     *
     * @return int[] - list of input frequencies.
     */
    public int[] getIntputFrequencies() {
        return INPUT_FREQUENCY_LIST;
    }

    /**
     * method to fetch and set the next amplitude base
     */
    public int getNextAmplitudeBase() {

        // increment the current permutation position
        currentPermutationPosition++;

        // fetch the amplitude base
        Integer amplitudeBase = amplitudeBaseQueue.poll();
        // The position was already incremented, so calls on an empty queue still count toward the
        // percentage.
        if (amplitudeBase == null)
            return 0;

        // set the amplitude base
        this.currentConfigParameter.setAmplitudeBase(amplitudeBase);

        return amplitudeBase;
    }

    /**
     * method to get/calculate the buffer size for a particular frequency and
     * baudrate.
     *
     * @param baudRate - baud rate
     * @return int - buffer size
     */
    public int getNextAudioBufferSize(int baudRate) {

        // Call this before getNextReadBufferSize in each round. It can refill the read buffer
        // queue, and the read size is derived from the record size set here.
        int audioBufferFactor = getNextAudioBufferFactor();

        // Rounded down to a multiple of 1024, with one unit as the minimum. E.g. 9600*16 = 153600
        // stays as is; 2400*16 = 38400 becomes 37888.
        if (audioBufferFactor != 0) {
            // round down to a multiple of the buffer size unit
            int bufferSize = (baudRate * audioBufferFactor)
                    / BUFFER_SIZE_UNIT * BUFFER_SIZE_UNIT;

            if (bufferSize == 0)
                bufferSize = BUFFER_SIZE_UNIT;

            this.currentConfigParameter.setAudioRecordBufferSize(bufferSize);

            return bufferSize;
        }

        return 0;
    }

    /**
     * method to provide with a baud rate
     *
     * @return integer - baud rate
     */
    public int getNextBaudRate() {
        // Apart from the constructor, no method of this class refills this queue. Once each listed
        // rate has been returned, this returns 0.
        Integer baudRate = baudRateQueue.poll();

        if (baudRate == null)
            return 0;

        this.currentConfigParameter.setBaudRate(baudRate);

        return baudRate;
    }

    /**
     * method to fetch and populate the next input frequency
     */
    public int getNextInputFrequency() {

        // Advances only when the audio buffer factors for the current input frequency are used up,
        // or when none is current. populateAudioBufferFactor then resets every lower level.
        if (audioBufferFactorQueue.peek() == null
                || currentInputFrequency == null) {

            // fetch the input frequency
            currentInputFrequency = inputFrequencyQueue.poll();
            if (currentInputFrequency == null)
                return 0;

            // set the input frequency
            this.currentConfigParameter.setInputFrequency(currentInputFrequency);

            // populate audio buffer factor queue
            populateAudioBufferFactor();
        }
		return currentInputFrequency;
    }

    /**
     * method to fetch and populate the next output frequency
     */
	public int getNextOutputFreuqncy() {
		
		// Advances only when the input frequencies are used up, or when none is current. The input
		// queue is refilled only while currentInputFrequency is null, which happens after
		// getNextInputFrequency has returned 0. Advancing while the last input frequency is still
		// current leaves the input queue empty.
		if(inputFrequencyQueue.peek() == null || currentOutputFrequency == null) {
			
			// fetch output frequency
			currentOutputFrequency = outputFrequencyQueue.poll();
			if (currentOutputFrequency == null)
				return 0;

			// set the output frequency
			this.currentConfigParameter.setOutputFrequency(currentOutputFrequency);
			
			// populate input frequency queue
			if (currentInputFrequency == null) 
				populateInputFrequencyQueue();
		
		} else {
            // The frequency is unchanged; it is set again so the current parameter always carries
            // the value returned.
            this.currentConfigParameter.setOutputFrequency(currentOutputFrequency);
        }

        return currentOutputFrequency;
    }

    /**
     * method which fetches the buffer size to base the current buffer size for
     * reading.
     *
     * @return int - read buffer size
     */
    public int getNextReadBufferSize() {

        // fetch the next factor
        int readBufferFactor = getNextReadBufferFactor();

        // The record buffer size is divided by the factor, then rounded down to a multiple of
        // 1024, with one unit as the minimum. E.g. 153600/4 = 38400 becomes 37888; 37888/4 = 9472
        // becomes 9216.
        if (readBufferFactor != 0) {

            // round down to a multiple of the buffer size unit
            int readBufferSize = (this.currentConfigParameter
                    .getAudioRecordBufferSize() / readBufferFactor)
                    / BUFFER_SIZE_UNIT * BUFFER_SIZE_UNIT;

            if (readBufferSize == 0)
                readBufferSize = BUFFER_SIZE_UNIT;

            this.currentConfigParameter.setReadBufferSize(readBufferSize);

            return readBufferSize;
        }

        return 0;
    }

    /**
     * getter for the complete output frequency list
     *
     * @return int[] array - list of output frequencies
     */
    public int[] getOutputFrequencies() {
        return OUTPUT_FREQUENCY_LIST;
    }

    /**
     * method to peep into what will be next output frequency.
     *
     * @return integer - peeps into the queue and returns the output frequency
     * peeped. the method returns the first listed output frequency if the
     * queue is empty.
     */
    public int peekNextOutputFrequency() {

        if (outputFrequencyQueue != null && outputFrequencyQueue.size() > 0) {
            // Unboxes the head of the queue without removing it.
            return (int) outputFrequencyQueue.peek();
        } else {
            return OUTPUT_FREQUENCY_LIST[0];
        }
    }

    /**
     * method to populate baud rate queue to fetch the different available baud
     * rates.
     */
    protected void populateBaudRateQueue() {

        // Cleared first so repeated calls do not duplicate rates.
        baudRateQueue.clear();

        // now populate one by one
        for (int i = 0; i < BAUD_RATE_LIST.length; i++) {
            baudRateQueue.add(new Integer(BAUD_RATE_LIST[i]));
        }
    }

    /**
     * method to populate the input frequency. This method is called internally
     * from the constructor and from the getNextOutputFreuqncy() method.
     */
    protected void populateInputFrequencyQueue() {

        // clear input frequency queue
        inputFrequencyQueue.clear();

        // Cleared so the next getNextInputFrequency polls a fresh value rather than keeping the
        // old one.
        currentInputFrequency = null;

        // set first values in the queue from the sizes array.
        for (int i = 0; i < INPUT_FREQUENCY_LIST.length; i++) {
            inputFrequencyQueue.add(new Integer(INPUT_FREQUENCY_LIST[i]));
        }

        // populate audio buffer factor queue
        populateAudioBufferFactor();
    }

    /**
     * method to populate output frequency.
     */
    public void populateOutputFrequencyQueue() {

        // clear output frequency queue
        outputFrequencyQueue.clear();

        // Cleared so the next getNextOutputFreuqncy polls a fresh value.
        currentOutputFrequency = null;

        // set first values in the queue from the sizes array.
        for (int i = 0; i < OUTPUT_FREQUENCY_LIST.length; i++) {
            outputFrequencyQueue.add(new Integer(OUTPUT_FREQUENCY_LIST[i]));
        }
    }

    /**
     * method to set Data high threshold
     */
    public void setCurrentDataHighThreshold(short dataHighThreshold) {
        this.currentConfigParameter.setDataHighThreshold(dataHighThreshold);
    }

    /**
     * method to set Data low threshold
     */
    public void setCurrentDataLowThreshold(short dataLowThreshold) {
        this.currentConfigParameter.setDataLowThreshold(dataLowThreshold);
    }

    /**
     * method to set End high threshold
     */
    public void setCurrentEndHighThreshold(short endHighThreshold) {
        this.currentConfigParameter.setEndHighThreshold(endHighThreshold);
    }

    /**
     * method to set End low threshold
     */
    public void setCurrentEndLowThreshold(short endLowThreshold) {
        this.currentConfigParameter.setEndLowThreshold(endLowThreshold);
    }

    /**
     * method to set Input Wave Direction
     */
    public void setCurrentInputWaveDirection(short inputWaveDirection) {
        this.currentConfigParameter.setInputWaveDirection(inputWaveDirection);
    }

    /**
     * method to set Max Sample Count
     */
    public void setCurrentMaxSampleCount(short maxSampleCount) {
        this.currentConfigParameter.setMaxSampleCount(maxSampleCount);
    }

    /**
     * method to set Min Sample Count
     */
    public void setCurrentMinSampleCount(short minSampleCount) {
        this.currentConfigParameter.setMinSampleCount(minSampleCount);
    }

    /**
     * method to set Output Wave Direction
     */
    public void setCurrentOutputWaveDirection(short outputWaveDirection) {
        this.currentConfigParameter.setOutputWaveDirection(outputWaveDirection);
    }

    /**
     * method to set Preamble Factor
     */
    public void setCurrentPreambleFactor(short currPreambleFactor) {
        this.currentConfigParameter.setPreambleFactor(currPreambleFactor);
    }

    /**
     * method to set Start high threshold
     */
    public void setCurrentStartHighThreshold(short startHighThreshold) {
        this.currentConfigParameter
                .setStartHighThreshold(startHighThreshold);
    }

    /**
     * method to set Start low threshold
     */
    public void setCurrentStartLowThreshold(short startLowThreshold) {
        this.currentConfigParameter.setStartLowThreshold(startLowThreshold);
    }
}
