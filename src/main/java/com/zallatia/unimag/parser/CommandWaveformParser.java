/*
 * Collects captured audio buffers in a concurrent queue and decodes card data from them on the
 * calling thread. A producer calls addByteArray for each buffer. That method also hands the buffer
 * to a lazily created SaveWorker when saving is on and an SD card was found. A consumer calls
 * parseData or parseDataSDK, which wait in waitForNextByteArray until data arrives, parsing stops,
 * or audio playback ends. parseData finds a preamble, gathers the waveform after it with
 * DataFinder and decodes it with DataDecoder, while parseDataSDK hands each buffer to a wavParser
 * set up from setStructConfigParameters.
 */
package com.zallatia.unimag.parser;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.wavParser;

import android.os.Build;

import com.zallatia.unimag.autoconfig.ConfigMinorAdjustmentException;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidDataException;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.FileUtil;
import com.zallatia.unimag.util.Log;
import com.zallatia.unimag.util.SaveWorker;

import java.util.AbstractQueue;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommandWaveformParser {
    public static final String LOG_TAG = "Command";
    private static String manufacturer = "Unknown Manufacturer";
    private static String model = "Unknown Model";
    private ConfigParameter configParameter;
    private AbstractQueue<byte[]> byteArrayQueue;
    private boolean saveWaveformData = true;
    private boolean saveWaveSampleData = false;
    private boolean saveWorkerStarted = false;
    private SaveWorker saveWorker;
    private boolean hasSDCard = false;
    private StructConfigParameters _myConfigParams=null;
    /**
     * Volatile because stop may run on a different thread from the parse loop. Once false, both
     * parse loops and the wait loop exit, and nothing in this class sets it back to true, so a
     * parse that succeeded or was stopped makes later parse calls return at once.
     */
    private volatile boolean okToRun = true;

    static {
        // Reads Build.MANUFACTURER and MODEL by reflection to name the SaveWorker; if a lookup
        // throws, the stack trace is printed and the placeholder defaults stay.
        try {
            manufacturer = (String) Build.class.getField("MANUFACTURER").get(
                    new Build());
            model = (String) Build.class.getField("MODEL").get(new Build());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public CommandWaveformParser(ConfigParameter configParameter) {
        this.byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();
        this.configParameter = configParameter;
        this.hasSDCard = FileUtil.isSDCardPresent();
    }

    public void setEnableSaveLog(boolean enable) {
        this.saveWaveformData = enable;
    }

    public void setStructConfigParameters(StructConfigParameters configParams) {
        this._myConfigParams = configParams;
    }

    /**
     * Null arrays are ignored and the array itself is queued for the parser. audioInputId,
     * samplingRate and channelConfig go only to the SaveWorker, together with the output frequency
     * and baud rate read from the config at that moment.
     */
    public void addByteArray(byte[] byteArray, int audioInputId, int samplingRate, int channelConfig) {
        if (byteArray != null) {
            byteArrayQueue.add(byteArray);

             // hasSDCard is sampled once in the constructor. The worker is built and started on
             // the first buffer saved. Later setEnableSaveLog calls only decide whether further
             // buffers are forwarded, because the worker's own setting is copied only when it is
             // created.
             if ((saveWaveformData || saveWaveSampleData) && hasSDCard) {
             if (saveWorker == null) {
             this.saveWorker = new SaveWorker("Command-" + manufacturer, model);
             saveWorker.setEnableSaveLog(saveWaveformData);
             }
             this.saveWorker.addByteArray(byteArray, audioInputId, samplingRate, channelConfig,
             configParameter.getOutputFrequency(), configParameter.getBaudRate());
             if (!saveWorkerStarted) {
             saveWorker.start();
             saveWorkerStarted = true;
             }
             }
        }
    }

    /**
     * Returns the first non-empty decoded bytes, or null once no more data comes; the queue is
     * cleared on every exit. One PreambleParser is kept across all buffers, while a new DataFinder
     * and DataDecoder are made for each preamble hit.
     */
    public byte[] parseData() throws InvalidParameterException {
        byte[] readData = null;
        byte[] rawData = null;
        PreambleParser preambleParser = new PreambleParser(this.configParameter);
        DataFinder dataFinder = null;
        DataDecoder dataDecoder = null;
        int subArrayResult;
        while (okToRun) {
            readData = null;
            rawData = waitForNextByteArray();
            if (rawData == null) {
                break;
            }

            Log.d(LOG_TAG, "Parsing preamble for the array size [" + rawData.length + "]");
            short[] shortArrayToParse = DataUtil.covertByteArrayToShortArray(rawData);
            subArrayResult = preambleParser.findPreamble(shortArrayToParse);
            // Only a positive position counts as a hit; a result of zero takes the not-found
            // branch.
            if (subArrayResult > 0) {
                Log.i(LOG_TAG, "[Command] ===> FOUND PREAMBLE at position  = " + subArrayResult);
                dataFinder = new DataFinder(configParameter);
                Queue<short[]> dataArrayQueue = new LinkedList<short[]>();
                // The first call scans from the preamble position in the current buffer. While
                // extractWaveformData returns true, each further buffer is scanned from index 0
                // and its samples are appended to the same dataArrayQueue.
                while (okToRun && dataFinder.extractWaveformData(shortArrayToParse, subArrayResult, dataArrayQueue)) {
                    rawData = waitForNextByteArray();
                    if (rawData == null) {
                        break;
                    }
                    Log.i(LOG_TAG, "[Command] ===> READ ANOTHER " + rawData.length + " bytes");
                    shortArrayToParse = DataUtil.covertByteArrayToShortArray(rawData);
                    subArrayResult = 0;
                }
                short[] dataArray = DataUtil.convertShortArrayQueueToFlatArray(dataArrayQueue);
                dataDecoder = new DataDecoder(configParameter);
                try {
                    // Decode failures are only logged and leave readData null, so the outer loop
                    // goes on reading buffers and looks for the next preamble.
                    readData = dataDecoder.parseData(dataArray, 0);
                } catch (ConfigMinorAdjustmentException e) {
                    Log.d(LOG_TAG, e.getMessage());
                } catch (InvalidDataException e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                if (readData != null && readData.length > 0) {
                    Log.d(LOG_TAG, "[Command] Byte Array:\n" + DataUtil.printByte(readData, 8));
                    Log.w(LOG_TAG, "[Command] Real Data String:\n" + new String(readData));
                    // Clearing the audio flag also lets any waitForNextByteArray call stop
                    // sleeping, and clearing okToRun keeps this instance from parsing again.
                    AudioControl.setStillPlayingAudio(false);
                    okToRun = false;
                    break;
                }
            } else {
                if (preambleParser.isPreambleStartFound()) {
                    Log.i(LOG_TAG, "[Command] Found the preamble start. Continue with the next byte array");
                } else {
                    Log.i(LOG_TAG, "[Command] PREAMBLE NOT FOUND");
                }
            }
        }
        byteArrayQueue.clear();
        return readData;
    }
    
    /**
     * setStructConfigParameters must be called first, because _myConfigParams is read without a
     * null check. The input frequency is used both as the audio frequency and as the sample rate.
     * Each buffer is parsed separately by the same wavParser, and the first non-empty result ends
     * capture the same way parseData does.
     */
    public byte[] parseDataSDK() {
        byte[] rawData = null;
		wavParser wavDataParser = new wavParser();
		wavDataParser.setFrequenceAudio(_myConfigParams.getFrequenceInput());
		wavDataParser.setParserSwitch(_myConfigParams.getWaveDirection());
		wavDataParser.sethighThreshold(_myConfigParams.gethighThreshold());
		wavDataParser.setlowThreshold(_myConfigParams.getlowThreshold());
        wavDataParser.setMin(_myConfigParams.getMin());
        wavDataParser.setMax(_myConfigParams.getMax());

        wavDataParser.setSampleRate(_myConfigParams.getFrequenceInput());
        wavDataParser.setBaudRate(_myConfigParams.getBaudRate());
        wavDataParser.setPreAmbleFactor(_myConfigParams.getPreAmbleFactor());

        byte[] readData=null;
        while (okToRun) {
             rawData = waitForNextByteArray();
                if (rawData == null) {
                        break;
                }
            short[] shortArrayToParse = DataUtil.covertByteArrayToShortArray(rawData);
			readData = wavDataParser.wavDataParser(shortArrayToParse, shortArrayToParse.length);
			if (readData != null && readData.length > 0) {
			        Log.d(LOG_TAG, "[Command] Byte Array:\n" + DataUtil.printByte(readData, 8));
			        Log.w(LOG_TAG, "[Command] Real Data String:\n" + new String(readData));
			        AudioControl.setStillPlayingAudio(false);
			        okToRun = false;
			        byteArrayQueue.clear();
                                return readData;
			}
        }
        byteArrayQueue.clear();
        return null;
    }

    // Waits for queued data until the parser is stopped or the audio stops playing.
    protected byte[] waitForNextByteArray() {
        // A buffer that is already queued is returned at once, even if it is empty; the 250 ms
        // polling loop runs only when the queue was empty.
        byte[] result = byteArrayQueue.poll();

        if (result == null) {
            while (okToRun && (result == null || result.length <= 0)) {
                try {
                    Thread.sleep(250);
                    // When playback has stopped, one last poll is made and its result is returned
                    // even if it is null, which callers read as the end of the data.
                    if (!AudioControl.isStillPlayingAudio()) {
                        result = byteArrayQueue.poll();
                        break;
                    }
                    result = byteArrayQueue.poll();
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
        return result;
    }
        
    /**
     * Can be called from another thread to end a waiting parse. With the audio flag cleared, the
     * wait loop returns after its current 250 ms sleep, and any buffers still queued are dropped.
     */
    public void stop(){
        this.okToRun = false;
        AudioControl.setStillPlayingAudio(false);
        byteArrayQueue.clear();
    }
}
