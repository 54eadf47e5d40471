package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.XMLManager.uniMagConfigXMLManager;
import IDTech.MSR.uniMag.Common;

import android.os.Build;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>
 * ||====== This class is for reading parameter from xml file ======||
 * ||==== Interfaces:
 * ||== Initial: read the xml template file and queue its profiles.
 * ||== addProfiles: queue generated profiles for every baud rate / frequency combination.
 * ||== getProfileCount: total number of profiles queued by addProfiles.
 * ||== getCurrentExecutionPercent: just get current read percentage at this time.
 * ||== getNextConfig: only get profile class from the queue.
 */
public class ConfigFromXMLFile {

    /**
     * execution - total number of permutations
     */
    private int totalPermutationCount = 0;

    /**
     * overall variance in read sample count as a percentage. The maximum sample
     * count of a generated profile is the expected sample count increased by this value.
     */
    public static final double sampleCountVariance = 0.6;

    /**
     * queue of profiles to try out.
     */
    private AbstractQueue<StructConfigParameters> configParameters = new ConcurrentLinkedQueue<StructConfigParameters>();


    /**
     * index of current permutation
     */
    private int currentPermutationPosition = 0;

    /**
     * current model number
     */
    private String modelNumber = null;


    public ConfigFromXMLFile() {
    }

    /**
     * Turns the n templates read from the file into up to 2n profiles: first the originals, then
     * copies with voice recognition off. templatesStepWithVoiceRecognition ends as n, and
     * templatesStep ends as the final queue size. The finished checks compare the position against
     * these two counters.
     */
    private void addProfilesWithMicParam() {
        // If the file yields no templates, both step counters keep their previous values.
        if (configParameters.size() == 0) {          //nothing in xml cfg file
            return;
        }

        List<StructConfigParameters> tmpConfParams = new ArrayList<StructConfigParameters>();
        // Drain the queue so the originals can be put back ahead of the copies.
        while (true) {
            StructConfigParameters configParameter = configParameters.poll();
            if (configParameter == null) {
                break;
            } else {
                tmpConfParams.add(configParameter);
            }
        }

        int cfgCnt = tmpConfParams.size();
        for (int i = 0; i < cfgCnt; i++) {
            StructConfigParameters config = tmpConfParams.get(i);
            configParameters.add(config);
        }
        templatesStepWithVoiceRecognition = cfgCnt;


        // When Build.MODEL is sch-i400 the originals are dropped, so only the n copies remain and
        // templatesStep becomes n rather than 2n.
        if (Build.MODEL.equalsIgnoreCase("sch-i400")) {
            configParameters = new ConcurrentLinkedQueue<StructConfigParameters>();
        }

        // append copies of the templates with voice recognition turned off
        for (int i = 0; i < cfgCnt; i++) {
            // Cloned so that turning voice recognition off does not change the templates already
            // put back in the queue.
            StructConfigParameters config = tmpConfParams.get(i).clone();
            config.setUseVoiceRecognition((short) 0);
            configParameters.add(config);
        }

        templatesStep = configParameters.size();
    }

    private int templatesStep = 0;
    private int templatesStepWithVoiceRecognition = 0;

    /**
     * reads the templates from the given xml file into the profile queue.
     *
     * @return false if the file exists but yields no profiles, true otherwise.
     */
    public boolean Initial(String szAppPath, String model) {

        boolean bRet = false;
        String strCfgPathFileName = szAppPath;
        // A missing file is not a failure: the method returns true and leaves the queue as it was.
        if (Common.isFileExist(strCfgPathFileName)) {
            uniMagConfigXMLManager xmlManager = new uniMagConfigXMLManager();
            xmlManager.setPathFileName(strCfgPathFileName);

            // Cleared first so a repeated call does not append to profiles from an earlier call.
            configParameters.clear();

            xmlManager.ReadXMLCfgByModel("templates", null, configParameters);
            addProfilesWithMicParam();

            if (configParameters.size() > 0) {
                bRet = true;
            }

        } else {
            bRet = true;
        }

        return bRet;
    }

    /**
     * this method adds a config for every combination of baud rate, output
     * frequency and input frequency of the helper.
     */
    public int addProfiles(ConfigHelper helper) {

        for (int baudRate : helper.getBaudRates()) {
            for (int dataOutputFrequency : helper.getOutputFrequencies()) {
                for (int audioInputFrequency : helper.getIntputFrequencies()) {
                    StructConfigParameters config = new StructConfigParameters();
                    config.setBaudRate(baudRate);
                    config.setFrequenceInput(audioInputFrequency);
                    config.setFrequenceOutput(dataOutputFrequency);

                    // Samples per bit is input frequency divided by baud rate, rounded, then
                    // raised by sampleCountVariance. E.g. 48000/9600 = 5 gives max 8, min 2;
                    // 22050/9600 = 2.3 rounds to 2, giving max 3, min 0; 48000/2400 = 20 gives max
                    // 32.
                    double sampleCount = (double) audioInputFrequency * 1 / baudRate;
                    //add limit to the sample count
                    sampleCount = Math.round((float) sampleCount);
                    short maxSampleCount = (short) (int) ((sampleCount) * (1 + sampleCountVariance));

                    // The minimum is 2 only when the maximum is above 5.
                    config.setMin(maxSampleCount > 5 ? (short) 2 : (short) 0);
                    config.setMax(maxSampleCount);
                    // E.g. "9600_48000_44100" is baud rate, output frequency, input frequency.
                    config.setModelNumber(baudRate + "_" + dataOutputFrequency + "_" + audioInputFrequency);
                    config.setUseVoiceRecognition((short) 1);
                    configParameters.add(config);
                }
            }
        }

        // Counts the whole queue, so template profiles not yet taken are included. With the
        // default lists 45 profiles are generated, and queued templates are returned before them.
        totalPermutationCount = configParameters.size();
        return configParameters.size();
    }

    /**
     * @return integer - current execution percent. a zero value means
     * no profiles have been added.
     */
    public int getCurrentExecutionPercent() {
        // While the total is nonzero the value stays within 1..99, so 0 only means nothing was
        // counted. E.g. position 1 of 45 gives 2, and 45 of 45 gives 99.
        int percent = 0;
        if (totalPermutationCount != 0) {
            percent = (currentPermutationPosition * 100 / totalPermutationCount);
            if (percent == 0)
                percent = 1;
            else if (percent >= 100)
                percent = 99;
        }
        return percent;
    }

    /**
     * @return StructConfigParameters - the next profile to try out. A null value
     * indicates that the execution is over.
     */
    public StructConfigParameters getNextConfig() {
        // Counted before polling, even when the queue is empty. After the k-th call the position
        // is k, and it can pass the queue size.
        currentPermutationPosition++;
        return configParameters.poll();
    }

    /**
     * returns the total number of profiles queued by addProfiles.
     *
     * @return
     */
    public int getProfileCount() {
        return totalPermutationCount;
    }

    /**
     * need to check model number.
     */
    private boolean isSearchTemplatesWithVoiceRecognitionFinished() {
        boolean bRet = false;

        // An exact match: true only on the call just after the n voice recognition templates were
        // handed out. Uses the model from setModelNumber, not Build.MODEL.
        if (currentPermutationPosition == (templatesStepWithVoiceRecognition + 1)) {
            if (this.modelNumber != null && this.modelNumber.compareToIgnoreCase("sch-i400") == 0) {  //sch-i400 stops after the voice recognition templates
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * return if all templates read from the xml file have been tried.
     *
     * @return
     */
    public boolean isSearchTemplatesFinished() {

        if (isSearchTemplatesWithVoiceRecognitionFinished()) {
            return true;
        }

        // Also an exact match, so only the call right after the last template reports true. Later
        // calls return false unless the check above holds.
        if (currentPermutationPosition == (templatesStep + 1)) {
            return true;
        }

        return false;
    }


    /**
     * this method sets the model number.
     *
     * @param currentModelNumber
     */
    public void setModelNumber(String currentModelNumber) {
        this.modelNumber = currentModelNumber;

    }
}
