/*
 * Scores a captured audio waveform against an ideal square wave to rate a reader configuration
 * profile, keeping a shared static list of scored results from which a best profile is picked.
 * Calls must come in order: setProfileIndex arms capture, setWaveformData copies one buffer and
 * marks it ready, and analyzeWaveform builds a ±1 template and a normalized copy, takes their mean
 * squared error, adds a baud-rate penalty and queues the result. chooseOneBest or
 * chooseOneBestRapidly then picks from the queue, where lower scores are better. All state is
 * static, so every caller shares one capture and one result list.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.util.Log;

import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.util.ArrayList;
import java.util.List;

public class WaveformAnalyze {
    /**
     * Set by setProfileIndex and reset to -1 after each analysis or failure.
     */
    private static int indexOfProfile = -1;

    public static String strProfileName = "";
    private static short[] waveformData = null;
    /**
     * Samples scaled into [-1, 1]: positives by the largest sample, negatives by the smallest.
     */
    private static double[] waveformDataFromReader = null;
    /**
     * Ideal template holding 1.0, -1.0 or 0 by the sign of each sample.
     */
    private static double[] waveformDataExpected = null;

    public static StructConfigParameters structConfigParameters ;
    /**
     * Results accumulate across analyses until clearResults is called.
     */
    private static List<WaveformAnalyzeResult> queueAnalyzeResult = new ArrayList<WaveformAnalyzeResult>();

    /**
     * Set by setWaveformData once a buffer is captured; needAnalyze below is set by
     * setProfileIndex and gates that capture.
     */
    public static boolean readyForAnalyze = false;
    public static boolean needAnalyze = false;

    /**
     * One scored profile; resultOfAnalyze is the mean squared error plus any baud penalty, so
     * smaller means a closer match.
     */
    public static class WaveformAnalyzeResult {
        public int indexOfProfile = 0;
        public double resultOfAnalyze = 0;
        public  String strProfileName = "";
        public StructConfigParameters structConfigParameters = null;

        public WaveformAnalyzeResult(int indexOfProfileTmp, double resultOfAnalyzeTmp) {
            indexOfProfile = indexOfProfileTmp;
            resultOfAnalyze = resultOfAnalyzeTmp;
        }
    }

    /**
     * Returns -1.0 when no data is ready or the waveform has no negative samples, including an
     * empty buffer; the capture state is then cleared but nothing is queued.
     * structConfigParameters must be set before a successful call, since its baud rate is read
     * here.
     */
    public static double analyzeWaveform() {
        if (readyForAnalyze == false) {return -1.0;}
        long start = System.currentTimeMillis();
        createStandardWaveform();
    	double result = waveformAnalyze();
        if (result < 0) {
            clearWaveform();
            return result;
        }
    	WaveformAnalyzeResult waveformAnalyzeResult = new WaveformAnalyzeResult(indexOfProfile,result);
        waveformAnalyzeResult.strProfileName = strProfileName;
        waveformAnalyzeResult.structConfigParameters = structConfigParameters;
        // Slower baud rates are penalized so a faster one wins at equal error: an error of 0.05
        // becomes 0.07 at 4800 and 0.09 at 2400, other rates unchanged.
        if(waveformAnalyzeResult.structConfigParameters.getBaudRate() == 4800){
            waveformAnalyzeResult.resultOfAnalyze = waveformAnalyzeResult.resultOfAnalyze+0.02;
            result = result+0.02;
        }
        else if(waveformAnalyzeResult.structConfigParameters.getBaudRate() == 2400){
            waveformAnalyzeResult.resultOfAnalyze = waveformAnalyzeResult.resultOfAnalyze+0.04;
            result = result +0.04;
        }
        // The queued result holds the same parameters object as the static field.
        queueAnalyzeResult.add(waveformAnalyzeResult);
        clearWaveform();
        Log.d("***~~~***", "===================================");
        Log.d("***~~~***", "Waveform Analyze last " + Common.getTimeInfoMs(start) + " s");
        return result;
    }

    /**
     * Returns a new array where each positive sample becomes the largest sample, each negative the
     * smallest, and zeros stay zero; [3, -7, 5, 0] gives [5, -7, 5, 0].
     */
    public static short[] calibrationWaveformData(short[] input) {
        short max = 0;
        short min = 0;
        int size = input.length;
        short[] newInput = new short[size];
        for (int i = 0; i < size; i++) {
            if (input[i] > max) {
                max = input[i];
            }
            if (input[i] < min) {
                min = input[i];
            }
        }
        for (int i = 0; i < size; i++) {
            if (input[i] > 0) {
                newInput[i] = max;
            } else if (input[i] < 0) {
                newInput[i] = min;
            } else {
                newInput[i] = 0;
            }
        }
        return newInput;
    }


    public static WaveformAnalyzeResult chooseOneBest() {
        return chooseOneBestdefault();
    }

    /**
     * Takes the lowest score in the queue and returns it only if it is at most 0.3, else null; on
     * equal scores the earliest entry wins because the comparison is strict.
     */
    public static WaveformAnalyzeResult chooseOneBestdefault() {
        WaveformAnalyzeResult result = null;

        int size = queueAnalyzeResult.size();
        if (size <= 0) {
            return null;
        }
        else if (size ==1){
            if (queueAnalyzeResult.get(0).resultOfAnalyze <= 0.3) {
                result = queueAnalyzeResult.get(0);
            }
        }
        else {
            double tmpResult = queueAnalyzeResult.get(0).resultOfAnalyze;
            int iCnt = 0;
            int posOfResult = 0;
            for (iCnt = 1; iCnt < size; ++iCnt) {
                if (tmpResult > queueAnalyzeResult.get(iCnt).resultOfAnalyze) {
                    tmpResult = queueAnalyzeResult.get(iCnt).resultOfAnalyze;
                    posOfResult =iCnt;
                }
            }
            if (tmpResult <= 0.3) {
                result = queueAnalyzeResult.get(posOfResult);
            }
        }
        return result;
    }

    /**
     * Looks only at the most recently queued result and accepts it under a tighter limit of 0.13.
     */
    public static WaveformAnalyzeResult chooseOneBestRapidly() {
        WaveformAnalyzeResult result = null;
        int size = queueAnalyzeResult.size();
        if (size <= 0) {
            return null;
        }

        WaveformAnalyzeResult tmpResult = queueAnalyzeResult.get(size - 1);
        if (tmpResult.resultOfAnalyze <= 0.13) {
            result = tmpResult;
        }
        return result;
    }

    public static void clearResults() {
        queueAnalyzeResult.clear();
    }

    /**
     * Drops capture data and both flags, so a new setProfileIndex is needed before the next
     * capture; queued results are kept.
     */
    public static void clearWaveform() {
        indexOfProfile = -1;
        waveformData = null;
        waveformDataFromReader = null;
        waveformDataExpected = null;
        needAnalyze = false;
        readyForAnalyze = false;
    }

    private static void createStandardWaveform() {
        // max and min start at 0, so min stays 0 when no sample is negative, which
        // normalizeWaveform treats as failure.
        short max = 0;
        short min = 0;
        int size = waveformData.length;
        waveformDataExpected = null;
        waveformDataExpected = new double[size];
        for (int i = 0; i < size; i++) {
            if (waveformData[i] > max) {
                max = waveformData[i];
            }
            if (waveformData[i] < min) {
                min = waveformData[i];
            }
        }
        for (int i = 0; i < size; i++) {
            if (waveformData[i] > 0) {
                waveformDataExpected[i] = 1.0;
            } else if (waveformData[i] < 0) {
                waveformDataExpected[i] = -1.0;
            } else {
                waveformDataExpected[i] = 0;
            }
        }
        normalizeWaveform(max, min);
    }

    public static StructConfigParameters getStructConfigParameters() {
        return structConfigParameters.clone();
    }

    public static List<WaveformAnalyzeResult> getqueueAnalyzeResult() {
        return queueAnalyzeResult;
    }

    private static void normalizeWaveform(short max, short min) {
        // Without negative samples there is nothing to normalize against
        if (min == 0) {
            return;
        }
        int size = waveformData.length;
        waveformDataFromReader = null;
        waveformDataFromReader = new double[size];
        for (int i = 0; i < size; i++) {
            if (waveformData[i] > 0) {
                // For samples [50, 100, -100] max is 100 and min is -100, giving [0.5, 1.0, -1.0];
                // dividing the negated sample by the negative min keeps the result negative.
                waveformDataFromReader[i] = waveformData[i] / (double) max;
            } else if (waveformData[i] < 0) {
                waveformDataFromReader[i] = -waveformData[i] / (double) min;
            } else {
                waveformDataFromReader[i] = 0;
            }
        }
    }

    /**
     * Copies the auto-config fields into a new parameter set that replaces the current one; the
     * preamble factor is always 2.
     */
    public static void setConfigParameter(ConfigParameter parameter) {
        structConfigParameters = new StructConfigParameters();
        structConfigParameters.setModelNumber(parameter.getModel());
        structConfigParameters.setFrequenceOutput(parameter.getOutputFrequency());
        structConfigParameters.setFrequenceInput(parameter.getInputFrequency());
        structConfigParameters.setDirectionOutputWave(parameter.getOutputWaveDirection());
        structConfigParameters.setWaveDirection(parameter.getInputWaveDirection());
        structConfigParameters.setBaudRate(parameter.getBaudRate());
        structConfigParameters.sethighThreshold(parameter.getDataHighThreshold());
        structConfigParameters.setlowThreshold(parameter.getDataLowThreshold());
        structConfigParameters.setMax(parameter.getMaxSampleCount());
        structConfigParameters.setMin(parameter.getMinSampleCount());
        structConfigParameters.setPreAmbleFactor((short) 2);
        structConfigParameters.setRecordBufferSize(parameter.getAudioRecordBufferSize());
        structConfigParameters.setRecordReadBufferSize(parameter.getReadBufferSize());
    }


    /**
     * Arms the next setWaveformData call; without it incoming data is ignored.
     */
    public static void setProfileIndex(int index) {
        needAnalyze = true;
        indexOfProfile = index;
    }

    public static void setProfileName(String name) {
        strProfileName = name;
    }

    public static void setStructConfigParameters(StructConfigParameters structConfigParameters) {
        WaveformAnalyze.structConfigParameters = structConfigParameters;
    }

    /**
     * Takes one buffer per arming: the data is copied, needAnalyze is cleared so later buffers are
     * ignored, and readyForAnalyze lets analyzeWaveform run. Null data leaves the arming in place.
     */
    public static void setWaveformData(short[] data) {
        if (!needAnalyze) {
            return;
        }
        if(data == null){
            return;
        }
        waveformData = null;
        waveformData = new short[data.length];
        System.arraycopy(data, 0, waveformData, 0, data.length);
        needAnalyze = false;
        readyForAnalyze = true;
    }

    /**
     * Mean squared difference between normalized samples and template, 0 being a perfect match;
     * for [50, 100, -100] the template is [1, 1, -1], the one difference is -0.5, so the score is
     * 0.25 / 3, about 0.083.
     */
    private static double waveformAnalyze() {
        double result;
        if (waveformDataFromReader == null || waveformDataExpected == null) {
            return -1.0;
        }
        int size = waveformData.length;
        double sum = 0;
        for (int iCnt = 0; iCnt < size; ++iCnt) {
            double difference = waveformDataFromReader[iCnt] - waveformDataExpected[iCnt];
            sum = sum + (difference * difference);
        }
        result = sum / size;
        // Arrays are released here and again by clearWaveform after the call.
        waveformData = null;
        waveformDataFromReader = null;
        waveformDataExpected = null;
        return result;
    }
}
