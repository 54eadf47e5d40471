/*
 * Searches for a working reader configuration in the background: profiles loaded from an XML file
 * are tried one by one against a card reader through uniMagReaderHelper, and the chosen
 * ConfigParameter is reported to an AutoConfigClient. startAutoConfig either reports the saved
 * configuration at once or starts this thread, whose run method sets the volume and calls
 * configUniMagSelectBestOne. For each profile the search sends reader commands (set baud rate,
 * power-up string, long string, settings) and then blocks on a per-command monitor.
 * onReceiveMsgCommandResult or onReceiveMsgTimeout, called back while the search waits, sets
 * bReturnedCommand and commandResult and notifies that monitor. Profiles that answer are scored by
 * WaveformAnalyze; the search ends early when one can be chosen rapidly, otherwise it picks the
 * best after all profiles and saves and reports it. safeStop sets a stop flag that the search
 * polls between steps and wakes the waits so the thread can finish.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.WaveformAnalyze;
import IDTech.MSR.uniMag.autoConfigMsg;
import IDTech.MSR.uniMag.uniMagReaderHelper;

import android.content.Context;
import android.os.Build;

import com.zallatia.unimag.command.CommandExecutor;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.AudioHelper;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.ConfigFileUtil;
import com.zallatia.unimag.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements autoConfigMsg so the reader helper can hand command replies and timeouts to this
 * object once it has been registered with setAutoConfigMsgReceiver(this), which the search does
 * before every command it sends.
 */
public class AutoConfig extends Thread implements autoConfigMsg {
    public final static String VERSION_NUMBER = "0.9";
    public final static String LOG_TAG = "AutoConfig";

    /**
     * Filled once by the static initializer below. It selects the ConfigHelper subclass in the
     * constructor and is passed to the XML profile loader and to every
     * CommUtil.getConfigParameterFromStruct call.
     */
    public static String manufacturer;
    private static String model;

    public static String getVersion() {
        return VERSION_NUMBER;
    }

    static {
        // These defaults stay in place when any of the caught reflection exceptions is thrown, so
        // manufacturer and model are never left unassigned by this block.
        String manufacturerValue = "Unknown Manufacturer";
        String modelValue = "Unknown Model";
        try {
            // MANUFACTURER and MODEL are static fields of Build, so Field.get ignores the Build
            // instance passed to it and returns the class-level value.
            manufacturerValue = (String) Build.class.getField("MANUFACTURER").get(new Build());
            modelValue = (String) Build.class.getField("MODEL").get(new Build());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        manufacturer = manufacturerValue;
        model = modelValue;
    }


    /**
     * Receives progress through reportProgress and the final outcome through reportConfig;
     * reportConfig gets true only for a saved configuration and false for a searched one or for
     * null when nothing was found.
     */
    private AutoConfigClient client;

    private Context context;
    private ConfigHelper configHelper;

    /**
     * Supplied by the caller of the constructor; run notifies all waiters on it in its finally
     * block, so a caller blocked on this object wakes when the search ends, whether it succeeded,
     * failed or was stopped.
     */
    private Object mutex;
    /**
     * In the shown code this monitor and playMutex are only notified, at the end of safeStop;
     * nothing here waits on them.
     */
    private Object recordMutex = new Object();
    private Object playMutex = new Object();

    /**
     * Written by safeStop under stopConfigMutex and read by the config thread. startAutoConfig
     * resets it to false before starting the thread.
     */
    private boolean askedToBeStopped = false;

    private boolean bSaveLog = false;

    public void setEnableSaveLog(boolean bSaveLog) {
        this.bSaveLog = bSaveLog;
    }

    private boolean isSupportCommands = false;

    public void setSupportCommands(boolean isSupportCommands) {
        this.isSupportCommands = isSupportCommands;
    }


    /**
     * Must be set before the thread starts and before safeStop is called, because the search,
     * trySetBaudrate and stopEveryThing call it without checking for null.
     */
    private uniMagReaderHelper myUniMagReaderHelper = null;

    public void setUniMagReaderHelper(uniMagReaderHelper myUniMagReaderHelper) {
        this.myUniMagReaderHelper = myUniMagReaderHelper;
    }


    /*
     *add for get the feedback of command
     */
    private Object sendCmdGetLongStringMutex = new Object();

    /**
     * Each of the four command monitors pairs one reader command with its waiter: the search
     * thread waits on it inside a synchronized block, and the result callback, the timeout
     * callback, notifyAllMutex or safeStop notify it.
     */
    private Object sendCmdGetSettingsMutex = new Object();

    private Object sendCmdGetPowerStringMutex = new Object();

    private Object sendCmdSetBaudrateMutex = new Object();

    /**
     * Handoff flag between the callbacks and the search thread. The search clears it right before
     * sending a command, so after the wait it is true only if a reply to that command was accepted
     * and false after a timeout or no reply.
     */
    private boolean bReturnedCommand = false;

    /**
     * Static, so the best score is shared by every AutoConfig instance; it starts at 1.0 and only
     * a strictly lower score replaces it.
     */
    private static double currentBestResult = 1.0;
    private static String bestProfileName = "";

    /**
     * Holds the profile that produced currentBestResult; it is the fallback reported when
     * WaveformAnalyze.chooseOneBest returns nothing at the end of the search.
     */
    private StructConfigParameters currentBestConfig;

    /**
     * Copy of the last accepted reply bytes, written by onReceiveMsgCommandResult and read by the
     * search thread after its wait returns with bReturnedCommand true.
     */
    private byte[] commandResult = null;

    /**
     * Keeps the lowest score seen below 1.0, so lower is better. Example: with the best at 1.0, a
     * result of 0.4 is stored and returns true; a later 0.6 returns false, and 1.0 or more is
     * always rejected.
     */
    private boolean setCurrentBestProfile(String profileName, double result, StructConfigParameters structConfigParameters) {
        if (result >= 1.0)
            return false;
        if (result < currentBestResult) {
            currentBestResult = result;
            currentBestConfig = structConfigParameters.clone();
            bestProfileName = profileName;
            return true;
        }

        return false;
    }


    /**
     * Cancels any pending set-baud-rate command in the helper. The search calls it after each wait
     * that runs to its end, and safeStop calls it first.
     */
    private void stopEveryThing() {
        myUniMagReaderHelper.cancelCommandSetBaudRate();
    }

    /**
     * Picks the ConfigHelper subclass that matches the device manufacturer; the helper is later
     * handed to ConfigFromXMLFile.addProfiles, which builds the list of profiles to try.
     */
    public AutoConfig(AutoConfigClient autoConfigClient, Context context, Object mutex) {
        this.context = context;
        this.mutex = mutex;
        this.client = autoConfigClient;
        // Matching is case-insensitive, so "SAMSUNG" and "samsung" both select
        // SamsungConfigHelper; any other name, or null, falls back to the base ConfigHelper.
        if (manufacturer != null) {
            if (manufacturer.equalsIgnoreCase("Samsung"))
                configHelper = new SamsungConfigHelper(manufacturer, model);
            else if (manufacturer.equalsIgnoreCase("htc"))
                configHelper = new HtcConfigHelper(manufacturer, model);
            else if (manufacturer.equalsIgnoreCase("LGE"))
                configHelper = new LGEConfigHelper(manufacturer, model);
            else if (manufacturer.equalsIgnoreCase("Motorola"))
                configHelper = new MotorolaConfigHelper(manufacturer, model);
            else if (manufacturer.equalsIgnoreCase("Toshiba"))
                configHelper = new ToshibaConfigHelper(manufacturer, model);
            else
                configHelper = new ConfigHelper(manufacturer, model);
        } else {
            configHelper = new ConfigHelper(manufacturer, model);
        }

        // Names the thread so it can be identified in thread dumps and logs.
        setName("AutoConfig");
    }

    public static String getManufacturer() {
        return manufacturer;
    }

    public static String getModel() {
        return model;
    }

    /**
     * Reads the configuration persisted by ConfigFileUtil.saveConfigToFile after an earlier
     * successful search.
     */
    public ConfigParameter getSavedConfig() {
        return ConfigFileUtil.getConfigFromSavedFile(context);
    }

    /**
     * With runAutoConfig false the saved configuration is reported synchronously on the caller's
     * thread with the saved flag true and no thread is started. Otherwise the thread is started,
     * and since a Thread can be started only once, a second call with true on the same instance
     * throws IllegalThreadStateException.
     */
    public void startAutoConfig(boolean runAutoConfig, int baudrate) {
        if (!runAutoConfig) {
            ConfigParameter config = getSavedConfig();
            client.reportConfig(config, true);
        } else {
            // Clearing the flag here lets an instance whose safeStop ran before the start still
            // run its search.
            askedToBeStopped = false;
            this.start();
        }
    }

    /**
     * Stores the XML file name first, because the search reads strXMLfilename when it loads the
     * profiles.
     */
    public void startAutoConfig(String strXMLfilename, boolean runAutoConfig, int baudrate) {
        this.strXMLfilename = strXMLfilename;
        startAutoConfig(runAutoConfig, baudrate);
    }

    /**
     * Both counters are static and outlive a single search. totalCount is the profile count from
     * addProfiles, and indexOfProfileTried is the number of profiles already passed by, which lets
     * a later search skip them until resetProfileTriedIndex is called.
     */
    private static int totalCount = 0;
    private static int indexOfProfileTried = 0;

    /**
     * Maps the tried count to a progress value kept inside 1..99 while profiles exist. Example: 3
     * of 40 gives 300/40 = 7; 0 of 40 gives 0, raised to 1; 40 of 40 gives 100, lowered to 99.
     * With totalCount 0 it returns 0.
     */
    private int getCurrentExecutionPercent() {
        int current = 0;
        if (totalCount != 0) {
            current = (indexOfProfileTried * 100) / totalCount;

            if (current == 0)
                current = 1;
            else if (current >= 100)
                current = 99;
        }

        return current;
    }

    /**
     * Waits on the given monitor in one-second steps and must be called while holding that
     * monitor, as every caller does inside synchronized. A notify ends only the current step, so
     * the loop keeps waiting until eight steps have passed, up to about eight seconds. It returns
     * false as soon as a stop is seen or the thread is interrupted, and true otherwise.
     */
    private boolean mutexWaitProcess(Object mutex) {
        if (askedToBeStopped())
            return false;

        int waittime = 0;
        final int sleepMS = 1000;
        final int maxsec = 8;
        while (waittime < maxsec) {

            try {
                if (askedToBeStopped())
                    return false;

                // wait releases the monitor, which lets the callback threads enter their
                // synchronized blocks on the same object and notify it.
                mutex.wait(sleepMS);
                waittime++;
            } catch (InterruptedException e1) {
                Log.d("##### Notified #####", "##### Notified #####");
                return false;
            }
        }

        return true;
    }

    /**
     * Runs the whole profile search on this thread and reports exactly one outcome through the
     * client unless a stop is requested. It returns early after a rapid choice, otherwise it picks
     * the best of all analyzed profiles, then falls back to the best single score, then reports
     * null. IOException from the last fallback save escapes to run, which reports null unless
     * stopped.
     */
    private void configUniMagSelectBestOne() throws IOException {

        Log.i(LOG_TAG, "Start to configure " + model + " by " + manufacturer);
        CommUtil.WriteLogIntoFile("****** ===== Start to auto configure " + model + " ===== ********");

        if (askedToBeStopped())
            return;

        client.reportProgress(0);

        // The log file is created before the enable flag is applied, and it is closed on each
        // reporting path that calls CommUtil.closeLogFile.
        CommUtil.createLogFile(context);
        CommUtil.setEnableSaveLog(bSaveLog);

        // Clears earlier analysis results so that chooseOneBestRapidly and chooseOneBest only
        // weigh profiles analyzed in this search.
        WaveformAnalyze.clearResults();

        List<long[]> failTimeList = new ArrayList<long[]>();
        List<long[]> successTimeList = new ArrayList<long[]>();

        Common.getCurrentTime();


        ConfigFromXMLFile configFromXMLFile = new ConfigFromXMLFile();

        configFromXMLFile.Initial(strXMLfilename, manufacturer);
        // addProfiles returns how many profiles were queued; that count is the denominator of the
        // progress percentage and of the logged profile index.
        totalCount = configFromXMLFile.addProfiles(configHelper);
        Log.i(LOG_TAG, "** total count " + totalCount);

        boolean connected = false;

        int lastBaudRate = 0;
        int totalProfileCount = 0;

        // -1 means not yet found. Once a direction gets an answer it is stored here and the other
        // direction is skipped for every later profile.
        int outWaveDirection = -1;
        int inWaveDirection = -1;
        int profileIndex = 0;
        int testedCount = 0;    //get command successed count
        int connectedCount = 0; //Search profile successed count
        // Ends when getNextConfig returns null after the last profile, when a stop is requested,
        // or by an early return after a rapid choice.
        while (true) {
            StructConfigParameters structConfigParameters = configFromXMLFile.getNextConfig();

            if (structConfigParameters == null)
                break;

            if (askedToBeStopped())
                break;

            int baudrate = structConfigParameters.getBaudRate();
            // the baud rate of the previous profile decides whether the set baud rate command is sent again
            int previousBaudRate = lastBaudRate;
            // Updated for every profile fetched, including those skipped below, so the baud-rate
            // check compares against the profile fetched just before, not the last one actually
            // tried.
            lastBaudRate = baudrate;

            totalProfileCount++;
            profileIndex++;

            // Profiles at or below indexOfProfileTried were passed by in an earlier search and are
            // skipped. Example: after a stopped search left it at 5, profiles 1 to 5 are passed by
            // and profile 6 raises it to 6. Skipped profiles still count as tried for progress.
            if (profileIndex > indexOfProfileTried) {
                indexOfProfileTried++;

                if ((!isSupportCommands) && (9600 != baudrate))
                    continue;//without command support only 9600 baud profiles are tried

                if (!Common.checkFrequencySupported(structConfigParameters.getFrequenceInput(), structConfigParameters.getFrequenceOutput())) {
                    Log.i(LOG_TAG, "checkFrequencySupported , continue, skipped output/input freq: " + structConfigParameters.getFrequenceOutput() + "/" + structConfigParameters.getFrequenceInput());
                    CommUtil.WriteLogIntoFile("** checkFrequencySupported , continue, skipped output/input freq: " + structConfigParameters.getFrequenceOutput() + "/" + structConfigParameters.getFrequenceInput());
                    continue;
                }

                // Integer division of input frequency by baud rate must give at least 3 samples
                // per bit. Example: 44100/9600 = 4 keeps the profile, while 24000/9600 = 2 skips
                // it.
                if ((structConfigParameters.getFrequenceInput() / structConfigParameters.getBaudRate()) < 3) {
                    Log.i(LOG_TAG, "Skip profile: not enough sample points (input freq/baud rate: " + structConfigParameters.getFrequenceInput() + "/" + structConfigParameters.getBaudRate());
                    CommUtil.WriteLogIntoFile("Skip profile: not enough sample points (input freq/baud rate: " + structConfigParameters.getFrequenceInput() + "/" + structConfigParameters.getBaudRate());
                    continue;
                }


                if (askedToBeStopped())
                    break;

                client.reportProgress(getCurrentExecutionPercent());

                CommUtil.WriteLogIntoFile("****** TRY " + structConfigParameters.getModelNumber() + " PROFILE********");
                CommUtil.WriteLogIntoFile("****** PROFILE Index: " + indexOfProfileTried + "/" + totalCount + "********");

                Log.i("***~~~***", "****** TRY " + structConfigParameters.getModelNumber() + " PROFILE********");
                Log.i("***~~~***", "****** PROFILE Index: " + indexOfProfileTried + "/" + totalCount + "********");

                Log.w(LOG_TAG, structConfigParameters.toString());


                // Converts the XML profile into the ConfigParameter that AutoConfigSetParameters
                // applies to the reader and that is finally saved and reported.
                ConfigParameter configParameter = CommUtil.getConfigParameterFromStruct(manufacturer, structConfigParameters.getModelNumber(), structConfigParameters);
                connected = false;

                // once a profile has been tested with commands, only channel 48 profiles are still tried
                if ((configParameter.getShuttleChannel() != 48) && (testedCount > 0) && (isSupportCommands)) {
                    // Because testedCount rises only on the command path, this filter applies only
                    // after one profile has answered the long-string or settings step.
                    continue;
                }
                long getBaudrateTimeStampLong = Common.getCurrentTime();
                if (configParameter != null)
                    configParameter.setPreambleFactor((short) 2);

                // Sends set-baud-rate only when the rate differs from the profile fetched before;
                // lastBaudRate starts at 0, so the first profile fetched with command support
                // always sends it.
                if (isSupportCommands && (previousBaudRate != baudrate)) {
                    trySetBaudrate(configParameter);
                } else {
                    Log.i(LOG_TAG, "setBaudRate command skipped");
                }

                try {
                    // Without command support the analysis index is set here; on the command path
                    // it is set per output direction further down.
                    if (!isSupportCommands)
                        WaveformAnalyze.setProfileIndex(profileIndex);

                    //Get power info
                    {
                        int i = 0;
                        // Tries input direction 1 first and then 0, unless an earlier profile
                        // already fixed inWaveDirection.
                        for (i = 1; i >= 0; i--) {

                            if (askedToBeStopped())
                                break;

                            //case 1: if found enter direction
                            if ((inWaveDirection >= 0) && (inWaveDirection != i)) {
                                Log.i(LOG_TAG, "inWaveDirection skipped: " + i);
                                continue;
                            }

                            Log.i(LOG_TAG, "Trying with input wave direction: " + i);
                            configParameter.setInputWaveDirection((short) i);
                            structConfigParameters.setWaveDirection(i);
                            // Parameters must be applied before each command so the reply is read
                            // with this profile and direction.
                            myUniMagReaderHelper.AutoConfigSetParameters(configParameter);

                            // Cleared before sending, so a value of true after the wait can only
                            // come from a reply to this power-up command.
                            bReturnedCommand = false;
                            myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
                            if (!askedToBeStopped()) {
                                myUniMagReaderHelper.sendCommandGetPowerupString4AutoConfig();
                                Log.d("***~~~***", "***=== Geting power up string command");
                                synchronized (sendCmdGetPowerStringMutex) {
                                    // false means a stop or interrupt; the break leaves the
                                    // direction loop without recording a failure time. On true the
                                    // pending baud-rate command is cancelled before the flag is
                                    // checked.
                                    if (!mutexWaitProcess(sendCmdGetPowerStringMutex)) {
                                        break;
                                    } else {
                                        stopEveryThing();
                                    }
                                }
                                Log.d("***~~~***", "***===  command end");
                            } else {
                                break;
                            }


                            // Each direction that gets no power-up reply adds one entry to
                            // failTimeList, so a single profile can add two, and the loop then
                            // tries the other direction.
                            if (!bReturnedCommand) {
                                Log.d("***~~~***", "***=== failed to get powerup string, continue");
                                CommUtil.WriteLogIntoFile("failed to get powerup string, continue - ");
                                failTimeList.add(new long[]{Common.getTimeLastMs(getBaudrateTimeStampLong)});
                                continue;
                            }

                            // Stored before the reply is checked, so later profiles try only this
                            // input direction even if the prefix check below fails.
                            inWaveDirection = i;
                            Log.i(LOG_TAG, "Found input wave direction: " + i);

                            Log.d("***~~~***", "***=== Get the powerup string, now checking the format...");
                            String debugString = new String(Common.getHexStringFromBytes(commandResult));
                            Log.w(LOG_TAG, "Get Power up string result : [" + debugString + "]");

                            CommUtil.WriteLogIntoFile("Get Powerup String: [" + new String(commandResult) + "]");

                            if (!askedToBeStopped()) {
                                // The raw reply bytes, not their hex form, must begin with "IDT";
                                // otherwise the break moves on to the next profile without
                                // recording a time.
                                if (new String(commandResult).startsWith("IDT")) {
                                    CommUtil.WriteLogIntoFile("Get Power up string okay. Begin to get long string.");
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }

                            // Without command support a valid power-up reply alone counts as a
                            // connection, and the captured waveform is scored at once.
                            if (!isSupportCommands) { //if no commands support, then break directly
                                connectedCount++;
                                Log.d("***~~~***", "***=== Search the profile okay without support commands.");
                                CommUtil.WriteLogIntoFile("search the profile okay without support commands.");

                                Log.d("***~~~***", "***=== WriteLogIntoFile");

                                WaveformAnalyze.setProfileName(structConfigParameters.getModelNumber());
                                WaveformAnalyze.setStructConfigParameters(structConfigParameters);
                                double aaa = WaveformAnalyze.analyzeWaveform();

                                double result = aaa;

                                Log.d("***~~~***", "****** Okay for " + structConfigParameters.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + totalCount + ")********");
                                Log.d("***~~~***", "****** Analyze result = " + Common.getDoubleValue(result) + "********");

                                CommUtil.WriteLogIntoFile("****** Okay for " + structConfigParameters.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + totalCount + ")********");
                                CommUtil.WriteLogIntoFile("****** Analyze result = " + Common.getDoubleValue(result) + "********");

                                if (structConfigParameters.getUseVoiceRecognition() == 1)
                                    CommUtil.WriteLogIntoFile("****** PROFILE With Voice Recognition******");

                                // Records the score as the end-of-search fallback in case
                                // chooseOneBest later returns nothing.
                                if (setCurrentBestProfile(structConfigParameters.getModelNumber(), result, structConfigParameters)) {
                                    Log.d("***~~~***", "new best profile found (" + structConfigParameters.getModelNumber() + ") with result value: " + Common.getDoubleValue(result));
                                }


                                client.reportProgress(getCurrentExecutionPercent(), result, structConfigParameters.getModelNumber());

                                successTimeList.add(new long[]{Common.getTimeLastMs(getBaudrateTimeStampLong)});

                                {// choose one result immediately when possible
                                    // When WaveformAnalyze can already choose a result, that
                                    // result, which may belong to an earlier profile, is saved,
                                    // reported and the search returns at once.
                                    WaveformAnalyze.WaveformAnalyzeResult result1 = WaveformAnalyze.chooseOneBestRapidly();
                                    if (result1 != null) {
                                        Log.d("***~~~***", "********** CHOOSED ONE BEST RAPIDLY**********");
                                        Log.d("***~~~***", "**** Index of Profile = " + result1.indexOfProfile + " ***");
                                        Log.d("***~~~***", "**** Analyze result = " + Common.getDoubleValue(result1.resultOfAnalyze) + " ***");
                                        Log.d("***~~~***", "**** Profile Name = " + result1.strProfileName + " ***");

                                        CommUtil.WriteLogIntoFile("********** CHOOSED ONE BEST RAPIDLY**********");
                                        WriteWaveformAnalyzeResultsInfo(WaveformAnalyze.getqueueAnalyzeResult());
                                        ConfigParameter configParameter1 = CommUtil.getConfigParameterFromStruct(manufacturer, result1.strProfileName, result1.structConfigParameters);

                                        // A save failure is only logged; the chosen configuration
                                        // is still reported.
                                        try {
                                            ConfigFileUtil.saveConfigToFile(context, configParameter1);
                                        } catch (IOException ex) {
                                            Log.d("***~~~***", "***=== saveConfigToFile:" + ex.toString());

                                        }

                                        Log.d("***~~~***", "***=== reportConfig");
                                        client.reportConfig(configParameter1, false);
                                        CommUtil.closeLogFile();
                                        return;
                                    }

                                }

                                // Ends the direction loop after one scored profile, so the outer
                                // loop moves on to the next profile.
                                break;
                            }

                            int j = 0;
                            // Tries output direction 1 first and then 0, unless an earlier profile
                            // already fixed outWaveDirection.
                            for (j = 1; j >= 0; j--) {
                                if (askedToBeStopped()) {
                                    break;
                                }
                                //case 1: if found output direction
                                if ((outWaveDirection >= 0) && (outWaveDirection != j)) {
                                    Log.i(LOG_TAG, "outWaveDirection skipped: " + j);
                                    continue;
                                }

                                configParameter.setOutputWaveDirection((short) j);
                                structConfigParameters.setDirectionOutputWave((short) j);

                                Log.w(LOG_TAG, "Testing out wave direction: [" + j + "]");
                                CommUtil.WriteLogIntoFile("Testing out wave direction: [" + j + "]");
                                // On the command path the analysis index is set before every
                                // long-string request so the captured waveform is attributed to
                                // this profile.
                                WaveformAnalyze.setProfileIndex(profileIndex);
                                myUniMagReaderHelper.AutoConfigSetParameters(configParameter);

                                bReturnedCommand = false;
                                myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
                                if (!askedToBeStopped()) {
                                    myUniMagReaderHelper.sendCommandGetLongString4AutoConfig();
                                    Log.d("***~~~***", "***=== Get long string command");
                                    synchronized (sendCmdGetLongStringMutex) {
                                        if (!mutexWaitProcess(sendCmdGetLongStringMutex)) {
                                            break;
                                        } else {
                                            stopEveryThing();
                                        }
                                    }
                                    Log.d("***~~~***", "***===  command end");
                                } else {
                                    break;
                                }

                                // No accepted long-string reply: the captured waveform is
                                // discarded so it is not scored, and the other output direction is
                                // tried.
                                if (!bReturnedCommand) {
                                    // failed
                                    WaveformAnalyze.clearWaveform();
                                    Log.d("***~~~***", "***=== Incorrect long string Format, continue");
                                    CommUtil.WriteLogIntoFile("Incorrect long string Format - ");

                                    continue;
                                }

                                // Stored as soon as any accepted long-string reply arrives, before
                                // the settings step below can still fail.
                                outWaveDirection = j;
                                //long string return 15
                                if (commandResult[0] == 0x15)
                                {
                                    // checkFormat accepts a long-string reply whose first byte is
                                    // 0x15; in that case the waveform is cleared and a settings
                                    // command is sent so that its reply supplies the waveform to
                                    // analyze.
                                    Log.i("AutoConfig", "Reader with older firmware detected.");
                                    CommUtil.WriteLogIntoFile("Reader with older firmware detected.");
                                    WaveformAnalyze.clearWaveform();
                                    WaveformAnalyze.setProfileIndex(profileIndex);
                                    bReturnedCommand = false;
                                    // The settings reply is only accepted by the callback when
                                    // checkFormat finds its framing correct.
                                    myUniMagReaderHelper.sendCommandGetSetting4AutoConfig();
                                    Log.d("***~~~***", "***=== Get settings command");
                                    synchronized (sendCmdGetSettingsMutex) {
                                        if (!mutexWaitProcess(sendCmdGetSettingsMutex)) {
                                            break;
                                        } else {
                                            stopEveryThing();
                                        }
                                    }
                                    Log.d("***~~~***", "***===  command end");

                                    if (!bReturnedCommand) {
                                        // failed
                                        WaveformAnalyze.clearWaveform();
                                        Log.d("***~~~***", "***=== Incorrect settings Format, continue");
                                        CommUtil.WriteLogIntoFile("Incorrect settings Format - ");

                                        continue;
                                    }
                                }

                                // Counts profiles that passed the command exchange; testedCount
                                // also enables the channel filter for later profiles.
                                testedCount++;
                                connectedCount++;

                                WaveformAnalyze.setProfileName(structConfigParameters.getModelNumber());
                                WaveformAnalyze.setStructConfigParameters(structConfigParameters);

                                // Scores the waveform captured during the long-string or settings
                                // exchange.
                                double result = WaveformAnalyze.analyzeWaveform();
                                Log.d("***~~~***", "***********************************");
                                Log.d("***~~~***", "***=== Current Found long string / settings result");
                                String dataString = new String(Common.getHexStringFromBytes(commandResult));
                                Log.w(LOG_TAG, "Long string / settings data - [" + dataString + "]");

                                CommUtil.WriteLogIntoFile("Found long string / Settings result - [" + new String(Common.getHexStringFromBytes(commandResult)) + "]");

                                Log.d("***~~~***", "****** Okay for " + structConfigParameters.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + totalCount + ")********");
                                Log.d("***~~~***", "****** Analyze result = " + Common.getDoubleValue(result) + "********");

                                CommUtil.WriteLogIntoFile("****** Okay for " + structConfigParameters.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + totalCount + ")********");
                                CommUtil.WriteLogIntoFile("****** Analyze result = " + Common.getDoubleValue(result) + "********");

                                if (setCurrentBestProfile(structConfigParameters.getModelNumber(), result, structConfigParameters)) {
                                    Log.d("***~~~***", "new best profile found (" + structConfigParameters.getModelNumber() + ") with result value: " + Common.getDoubleValue(result));
                                }

                                client.reportProgress(getCurrentExecutionPercent(), result, structConfigParameters.getModelNumber());

                                // Same early exit as on the no-command path: a rapid choice is
                                // saved, reported and ends the search.
                                WaveformAnalyze.WaveformAnalyzeResult result1 = WaveformAnalyze.chooseOneBestRapidly();
                                if (result1 != null) {
                                    CommUtil.WriteLogIntoFile("********** CHOOSED ONE BEST FROM 3 RESULTS**********");
                                    WriteWaveformAnalyzeResultsInfo(WaveformAnalyze.getqueueAnalyzeResult());
                                    Log.d("***~~~***", "********** CHOOSED ONE BEST FROM 3 RESULTS**********");
                                    Log.d("***~~~***", "**** Index of Profile = " + result1.indexOfProfile + " ***");
                                    Log.d("***~~~***", "**** Analyze result = " + Common.getDoubleValue(result1.resultOfAnalyze) + " ***");
                                    Log.d("***~~~***", "**** Profile Name = " + result1.strProfileName + " ***");

                                    ConfigParameter configParameter1 = CommUtil.getConfigParameterFromStruct(manufacturer, result1.strProfileName, result1.structConfigParameters);

                                    try {

                                        ConfigFileUtil.saveConfigToFile(context, configParameter1);
                                    } catch (IOException ex) {
                                        Log.d("***~~~***", "***=== saveConfigToFile:" + ex.toString());

                                    }

                                    Log.d("***~~~***", "***=== reportConfig");
                                    client.reportConfig(configParameter1, false);
                                    CommUtil.closeLogFile();
                                    return;
                                }
                                // A connected profile without an early choice records its elapsed
                                // time and ends the output loop.
                                successTimeList.add(new long[]{Common.getTimeLastMs(getBaudrateTimeStampLong)});
                                connected = true;
                                break;
                            }//end of for j

                            // Reached after both output directions fail, or after a stop or
                            // interrupt in a wait.
                            if (!connected)// no long string / settings result for this profile
                            {
                                failTimeList.add(new long[]{Common.getTimeLastMs(getBaudrateTimeStampLong)});
                            }
                            // Any path that got a valid power-up reply ends the input-direction
                            // loop here, so the second input direction is tried only when the
                            // first got no reply.
                            break;
                        }//end of for i

                    }   //end of get power
                } catch (Exception e) {
                    // An exception while trying one profile is logged and the loop continues with
                    // the next profile; the audio playing flag is set to true.
                    AudioControl.setStillPlayingAudio(true);
                    Log.d(LOG_TAG, e.getMessage());
                }


            }//end of if
        }

        // A stop during the loop suppresses all reporting, and the log file is left open.
        if (askedToBeStopped())
            return;

        {//if profiles connected some profile, chose the best one and return it.'
            // chooseOneBest weighs every result analyzed in this search; when it picks one, the
            // summary is logged and the result is saved and reported.
            WaveformAnalyze.WaveformAnalyzeResult result = WaveformAnalyze.chooseOneBest();
            if (result != null) {
                CommUtil.WriteCleanLogIntoFile("********** TO CHOOSED ONE BEST FROM PROFILES **********");
                Log.d("***~~~***", "**********CHOOSED ONE BEST**********");
                Log.d("***~~~***", "**** Index of Profile = " + result.indexOfProfile + " ***");
                Log.d("***~~~***", "**** Analyze result = " + result.resultOfAnalyze + " ***");
                Log.d("***~~~***", "**** Profile Name = " + result.strProfileName + " ***");
                WriteWaveformAnalyzeResultsInfo(WaveformAnalyze.getqueueAnalyzeResult());
                CommUtil.WriteCleanLogIntoFile("********** CHOOSED ONE BEST, <" + result.strProfileName + "> be selected**********");
                ConfigParameter configParameter = CommUtil.getConfigParameterFromStruct(manufacturer, result.strProfileName, result.structConfigParameters);
                Log.d("***~~~***", "***=== reportConfig, input Freq=" + configParameter.getInputFrequency());
                Log.d("***~~~***", "***=== reportConfig, input baud rate=" + configParameter.getBaudRate());
                Log.d("***~~~***", "***=== reportConfig, buffersize=" + configParameter.getReadBufferSize());

                CommUtil.WriteLogIntoFile("___________To Connect___________");
                CommUtil.WriteLogIntoFile("***=== reportConfig, input Freq=" + configParameter.getInputFrequency());
                CommUtil.WriteLogIntoFile("***=== reportConfig, input baud rate=" + configParameter.getBaudRate());
                CommUtil.WriteLogIntoFile("***=== reportConfig, buffersize=" + configParameter.getReadBufferSize());


                CommUtil.WriteCleanLogIntoFile("Time cost info on " + model);
                // Profiles that were neither connected nor recorded in failTimeList are reported
                // as skipped. Example: 20 profiles, 2 connected and 5 failure entries give 13
                // skipped, logged as "18 profiles failed, include 13 skipped", and the next line
                // reports 5 tried and failed.
                if ((totalProfileCount - connectedCount) - failTimeList.size() > 0)
                    CommUtil.WriteCleanLogIntoFile(String.valueOf(totalProfileCount - connectedCount) + " profiles failed, include " + String.valueOf(((totalProfileCount - connectedCount) - failTimeList.size())) + " skipped");

                CommUtil.WriteCleanLogIntoFile(String.valueOf((totalProfileCount - connectedCount) - failTimeList.size() > 0 ? failTimeList.size() : totalProfileCount - connectedCount) + " profiles tried and failed," + "average time:" + this.getAverageInfo(failTimeList) + ",failedTime size=" + failTimeList.size());
                CommUtil.WriteCleanLogIntoFile(String.valueOf(connectedCount) + " profiles succeeded," + "average time:" + this.getAverageInfo(successTimeList) + ",SucceededTime size=" + successTimeList.size());


                try {
                    ConfigFileUtil.saveConfigToFile(context, configParameter);
                } catch (IOException ex) {
                    Log.d("***~~~***", "***=== saveConfigToFile:" + ex.toString());

                }

                Log.d("***~~~***", "***=== reportConfig");
                client.reportConfig(configParameter, false);
                CommUtil.closeLogFile();
                return;
            }
        }

        if (askedToBeStopped())
            return;

        // Fallback to the lowest score recorded by setCurrentBestProfile. This save is not wrapped
        // in a try, so an IOException ends the search and run reports null.
        if (currentBestConfig != null) { //If didn't have any results, then report the best result.
            ConfigParameter configParameter = CommUtil.getConfigParameterFromStruct(manufacturer, bestProfileName, currentBestConfig);
            {
                ConfigFileUtil.saveConfigToFile(context, configParameter);
                Log.d("***~~~***", "End of search, best profile has been selected: " + bestProfileName + "(result: " + currentBestResult);
                client.reportConfig(configParameter, false);
            }
            return;
        } else {
            // Null tells the client that no profile worked; the summary below is logged after that
            // report.
            if (!askedToBeStopped())
                client.reportConfig(null, false);
        }

        CommUtil.WriteCleanLogIntoFile("Time cost info on " + model);
        CommUtil.WriteCleanLogIntoFile("Totally " + totalProfileCount + " profiles failed," + "average time:" + this.getAverageInfo(failTimeList));
        CommUtil.WriteCleanLogIntoFile("===== Summary of No.3 stageprofiles count =====");
        CommUtil.WriteCleanLogIntoFile("***MainThread completes processing audio data***");
        CommUtil.closeLogFile();

        Log.d(LOG_TAG, "MainThread completes processing audio data");
    }

    /**
     * Averages the first element of each entry, which are elapsed milliseconds, and formats
     * seconds; an empty list gives "". Example: 1500 and 2600 sum to 4100, long division by 2
     * gives 2050, and 2050/1000f gives "2.050000 s".
     */
    private String getAverageInfo(List<long[]> list) {
        long aver = 0;

        int total = list.size();
        if (total <= 0)
            return "";

        for (int i = 0; i < total; i++)
            aver += (list.get(i)[0]);
        float seconds = aver / total / 1000f;

        return String.format("%03f s", seconds);
    }

    /**
     * Lets the next search start with the first profile again instead of skipping profiles passed
     * by an earlier search.
     */
    public static void resetProfileTriedIndex() {
        indexOfProfileTried = 0;
    }

    /**
     * Set by the three-argument startAutoConfig and passed to ConfigFromXMLFile.Initial; the
     * two-argument overload leaves whatever was set before.
     */
    String strXMLfilename = null;

    /*
     *return : 0-fail; 1-invalid set; 2-okay
     */
    private int trySetBaudrate(ConfigParameter configParameter) {

        // Tries the set-baud-rate command with argument 0 and, on no reply, with argument 1; the
        // argument that got a reply is recorded as the output wave direction. Returns 0 when
        // stopped, 2 after a reply, 1 when neither try got one.
        int currentBaudrate = configParameter.getBaudRate();
        int OutputFrequency = configParameter.getOutputFrequency();
        int InputFrequency = configParameter.getInputFrequency();
        Log.i(LOG_TAG, "TRY Set baud rate [" + currentBaudrate + "]");
        Log.i(LOG_TAG, "TRY with Output/Input Frequencies = [" + OutputFrequency + "/" + InputFrequency + "]");

        if (askedToBeStopped()) {
            return 0;
        } else {

            myUniMagReaderHelper.AutoConfigSetParameters(configParameter);

            bReturnedCommand = false;
            myUniMagReaderHelper.setAutoConfigMsgReceiver(this);

            // The first try waits through mutexWaitProcess, so a stop or interrupt returns 0 at
            // once.
            myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(0);
            Log.d("***~~~***", "***=== sending the set baud rate command (0)");
            synchronized (sendCmdSetBaudrateMutex) {
                if (!mutexWaitProcess(sendCmdSetBaudrateMutex)) {
                    return 0;
                } else {
                    stopEveryThing();
                }
            }
            Log.d("***~~~***", "***===  command end");

            if (bReturnedCommand) {
                Log.d("***~~~***", "***=== set baud rate okay...");

                String debugString = new String(Common.getHexStringFromBytes(commandResult));
                Log.w(LOG_TAG, "Found result - [" + debugString + "]");

                CommUtil.WriteLogIntoFile("set baud rate okay - [" + new String(commandResult) + "]");

                // Records which argument was answered, here 0, on the ConfigParameter shared with
                // the caller.
                configParameter.setOutputWaveDirection((short) 0);
                if (askedToBeStopped()) {
                    return 0;
                } else {
                    return 2;
                }
            }

            if (askedToBeStopped()) {
                return 0;
            } else {
                myUniMagReaderHelper.AutoConfigSetParameters(configParameter);

                bReturnedCommand = false;
                myUniMagReaderHelper.setAutoConfigMsgReceiver(this);

                // Parameters are applied again and the flag is cleared, so only a reply to this
                // second command counts.
                myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(1);
                Log.d("***~~~***", "***=== sending the set baud rate command (1)");
                synchronized (sendCmdSetBaudrateMutex) {
                    try {
                        // A single wait of up to three seconds; the stop flag is not polled during
                        // it, and an interrupt is ignored.
                        sendCmdSetBaudrateMutex.wait(3000);
                        stopEveryThing();
                    } catch (InterruptedException e) {
                    }
                }
                Log.d("***~~~***", "***===  send baud rate command end");

                if (bReturnedCommand) {
                    String debugString = new String(Common.getHexStringFromBytes(commandResult));
                    Log.d("***~~~***", "***=== set baud rate okay...");
                    Log.w(LOG_TAG, "Found result - [" + debugString + "]");

                    CommUtil.WriteLogIntoFile("set baud rate okay - [" + new String(commandResult) + "]");

                    configParameter.setOutputWaveDirection((short) 1);
                    if (askedToBeStopped()) {
                        return 0;
                    } else {
                        return 2;
                    }
                }
            }

            // Neither command got a reply; a stop seen at this point still takes precedence and
            // returns 0.
            if (askedToBeStopped()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Reads the stop flag and, when it is set, notifies stopConfigMutex; that notify is what ends
     * the wait in safeStop, so the search thread acknowledges a stop simply by polling.
     */
    private boolean askedToBeStopped() {
        synchronized (stopConfigMutex) {
            if (askedToBeStopped == true) {
                stopConfigMutex.notifyAll();
                return true;
            }
        }
        return askedToBeStopped;
    }

    /**
     * Guards askedToBeStopped and carries the stop handshake between safeStop and the search
     * thread.
     */
    private Object stopConfigMutex = new Object();
    /**
     * In the shown code this is only read, in safeStop, and stopped there when it is not null.
     */
    private CommandExecutor commandExecutor;

    /**
     * Stops the search from another thread: cancels the pending command, wakes the command waits,
     * sets the flag, then wakes the waits again. It then waits up to three seconds for the search
     * to poll the flag, and finally stops the executor and notifies the record and play monitors.
     * It does not join the thread.
     */
    public void safeStop() {
        stopEveryThing();
        // These first notifications happen before the flag is set, so a woken search may just wait
        // again; the notifications after the flag is set wake it to see the stop.
        notifyAllMutex();

        Log.d("***---***", "safe stop the auto config thread");

        synchronized (stopConfigMutex) {
            // Set under stopConfigMutex so that askedToBeStopped, which also locks it, sees the
            // new value.
            askedToBeStopped = true;
        }

        AudioControl.setStillPlayingAudio(false);

        Log.d("***--1--***", "sendCmdSetBaudrateMutex.notifyAll()");
        synchronized (sendCmdSetBaudrateMutex) {
            try {
                sendCmdSetBaudrateMutex.notifyAll();
            } catch (Exception ex) {
            }
        }

        Log.d("***--2--***", "sendCmdGetPowerStringMutex.notifyAll()");
        synchronized (sendCmdGetPowerStringMutex) {
            try {
                sendCmdGetPowerStringMutex.notifyAll();
            } catch (Exception ex) {
            }
        }

        Log.d("***--3--***", "sendCmdGetSettingMutex.notifyAll()");
        synchronized (sendCmdGetLongStringMutex) {
            try {
                sendCmdGetLongStringMutex.notifyAll();
            } catch (Exception ex) {
            }

        }

        // wait for the config thread to see the stop request
        Log.d("***--4--***", "stopConfigMutex.wait()");
        // Waits only if the flag is still set. The wait ends when the search thread calls
        // askedToBeStopped and notifies, or after three seconds if it never polls again.
        synchronized (stopConfigMutex) {
            if (askedToBeStopped == true) {
                try {
                    stopConfigMutex.wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("***--5--***", "stopConfigMutex.wait() finished.");

        if (commandExecutor != null)
            commandExecutor.stop();

        if (playMutex != null) {
            synchronized (playMutex) {
                playMutex.notifyAll();
            }
        }

        if (recordMutex != null) {
            synchronized (recordMutex) {
                recordMutex.notifyAll();
            }
        }

        Log.d("***---***", "okay to stop the auto config thread");
    }

    /**
     * Wakes any waiter on the set-baud-rate, power-up and long-string monitors without touching
     * the stop flag; woken waits in mutexWaitProcess continue counting their one-second steps.
     */
    public void notifyAllMutex() {
        synchronized (sendCmdSetBaudrateMutex) {
            try {
                sendCmdSetBaudrateMutex.notifyAll();
            } catch (Exception ex) {

            }
        }

        synchronized (sendCmdGetPowerStringMutex) {
            try {
                sendCmdGetPowerStringMutex.notifyAll();
            } catch (Exception ex) {
            }
        }

        synchronized (sendCmdGetLongStringMutex) {
            try {
                sendCmdGetLongStringMutex.notifyAll();
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Called by the reader helper with each command reply. IDs 3, 4, 5 and 6 are the power-up,
     * settings, set-baud-rate and long-string commands. The reply is copied into commandResult and
     * the flag is set before the matching monitor is notified, so the woken search thread reads a
     * complete result. Other IDs are ignored.
     */
    @Override
    public void onReceiveMsgCommandResult(int commandID, byte[] cmdRet) {
        Log.d("***~~~***", "Auto Config => onReceiveMsgCommandResult: " + Common.getHexStringFromBytes(cmdRet));

        if (4 == commandID) { //settings
            // Settings and long-string replies are accepted only after checkFormat; a rejected
            // reply leaves the flag false and the waiter is not notified, so it waits out its
            // remaining steps.
            boolean bCheckedFormat = this.checkFormat(commandID, cmdRet);
            if (bCheckedFormat) {
                bReturnedCommand = true;
                commandResult = new byte[cmdRet.length];
                System.arraycopy(cmdRet, 0, commandResult, 0, cmdRet.length);
                if (sendCmdGetSettingsMutex != null) {
                    synchronized (sendCmdGetSettingsMutex) {
                        Log.d("***~~~***", "Auto Config => sendCmdGetSettingsMutex.notifyAll, command okay");

                        sendCmdGetSettingsMutex.notifyAll();
                    }
                }
            }
        } else if (6 == commandID) { //long string
            boolean bCheckedFormat = this.checkFormat(commandID, cmdRet);
            if (bCheckedFormat) {
                bReturnedCommand = true;
                commandResult = new byte[cmdRet.length];
                System.arraycopy(cmdRet, 0, commandResult, 0, cmdRet.length);

                if (sendCmdGetLongStringMutex != null) {
                    synchronized (sendCmdGetLongStringMutex) {
                        Log.d("***~~~***", "Auto Config => sendCmdGetLongStringMutex.notifyAll, command okay");

                        sendCmdGetLongStringMutex.notifyAll();
                    }
                }
            }
        } else if (3 == commandID) { //powerup string
            // Power-up replies are accepted without checkFormat; the search itself checks the raw
            // bytes for the "IDT" prefix.
            bReturnedCommand = true;
            commandResult = new byte[cmdRet.length];
            System.arraycopy(cmdRet, 0, commandResult, 0, cmdRet.length);

            if (sendCmdGetPowerStringMutex != null) {
                synchronized (sendCmdGetPowerStringMutex) {
                    Log.d("***~~~***", "Auto Config => sendCmdGetLongStringMutex.notifyAll, command okay");

                    sendCmdGetPowerStringMutex.notifyAll();
                }
            }
        } else if (5 == commandID) { //set baudrate
            // Set-baud-rate replies are also accepted without checkFormat, so any reply to that
            // command counts as success in trySetBaudrate.
            bReturnedCommand = true;
            byte[] pBaPowerupInfo = new byte[cmdRet.length];
            System.arraycopy(cmdRet, 0, pBaPowerupInfo, 0, cmdRet.length);
            commandResult = pBaPowerupInfo;

            if (sendCmdSetBaudrateMutex != null) {
                synchronized (sendCmdSetBaudrateMutex) {
                    Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, command okay");
                    sendCmdSetBaudrateMutex.notifyAll();
                }
            }
        }
    }

    /**
     * Validates a reply by command ID and returns false for any unknown ID.
     */
    private boolean checkFormat(int command, byte[] conmandReturn) {
        if (6 == command) //long string, a reply of 0x15 is accepted too

        {
            String hex = Common.getHexStringFromBytes(conmandReturn);

            // The hex form of the whole reply must equal this fixed expected value exactly.
            if (hex.equals("06024142434445464748494a4b4c4d4e4f505152535455565758595a6162636465666768696a6b6c6d6e6f70717273747576030d")) {
                Log.i(LOG_TAG, "Long string response format is correct");
                return true;
            } else if (conmandReturn[0] == 0x15) {
                Log.i(LOG_TAG, "Long string response is 15");
                return true;
            }

            return false;
        } else if (4 == command) { //settings
            // A settings reply needs more than 4 bytes, 0x06 and 0x02 as its first two bytes and
            // 0x03 second to last. Example: a 6-byte reply 06 02 xx xx 03 yy passes, and any
            // 4-byte reply fails.
            if (conmandReturn.length <= 4) {
                return false;
            } else if (conmandReturn[0] == 0x06 && conmandReturn[1] == 0x02/*this 02 is significant byte, we can use this to examine the format */&& conmandReturn[conmandReturn.length - 2] == 0x03)//end
            {
                Log.i(LOG_TAG, "Get Settings response format is correct");
                return true;
            } else {
                return false;
            }
        } else if (3 == command) { //powerup string
            if (conmandReturn.length <= 3) {
                return false;
            } else {
                String str = Common.getHexStringFromBytes(conmandReturn);
                if (str.startsWith("IDT"))
                {
                    Log.i(LOG_TAG, "Get Powerup String response format is correct");
                    return true;
                } else {
                    return false;
                }
            }
        } else if (5 == command)//set baudrate
        {
            // An empty reply fails; any reply whose first byte is 0x06 passes.
            if (conmandReturn.length <= 0) {
                return false;
            } else if (conmandReturn[0] == 0x06) {
                Log.i(LOG_TAG, "Set baud rate response format is correct");
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Called by the reader helper when a command gets no reply in time: clears the flag and wakes
     * the matching waiter so it fails at once instead of waiting out its remaining steps.
     */
    @Override
    public void onReceiveMsgTimeout(int commandId, String message) {
        bReturnedCommand = false;
        if (commandId == 6) { //long string
            if (sendCmdGetLongStringMutex != null) {
                synchronized (sendCmdGetLongStringMutex) {
                    Log.d("***~~~***", "Auto Config => sendCmdGetLongStringMutex.notifyAll, timeout");
                    sendCmdGetLongStringMutex.notifyAll();
                }
            }
        } else if (commandId == 4) { //settings
            if (sendCmdGetSettingsMutex != null) {
                synchronized (sendCmdGetSettingsMutex) {
                    Log.d("***~~~***", "Auto Config => sendCmdGetSettingsMutex.notifyAll, timeout");

                    sendCmdGetSettingsMutex.notifyAll();
                }
            }
        } else if (commandId == 3) { //powerup string
            if (sendCmdGetPowerStringMutex != null) {
                synchronized (sendCmdGetPowerStringMutex) {
                    Log.d("***~~~***", "Auto Config => sendCmdGetPowerStringMutex.notifyAll, timeout");

                    sendCmdGetPowerStringMutex.notifyAll();
                }
            }
        } else if (commandId == 5) //set baudrate
        {
            if (sendCmdSetBaudrateMutex != null) {
                synchronized (sendCmdSetBaudrateMutex) {
                    Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, timeout");

                    sendCmdSetBaudrateMutex.notifyAll();
                }
            }
        }
    }

    /**
     * The stop flag is cleared by startAutoConfig before the thread starts. Volume is set before
     * the search and reset after it. Any exception reports a null config unless a stop was
     * requested.
     */
    @Override
    public void run() {
        try {
            // The volume is set before the search and restored in the finally below, even when the
            // search throws.
            AudioHelper mAudioHelper = new AudioHelper(context);
            mAudioHelper.setVolume();
            try {
                configUniMagSelectBestOne();
            } finally {
                mAudioHelper.resetVolume();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Autoconfig aborted due to Throwable: ");
            ex.printStackTrace();
            // A stop suppresses the null report, so the client gets no outcome from a stopped
            // search.
            if (!askedToBeStopped())
                client.reportConfig(null, false);
        } finally {
            Log.d(LOG_TAG, "MainThread is done. Notify the calling thread.");
            // Runs on every exit path, so a caller waiting on the supplied mutex is always woken
            // once the thread ends.
            if (mutex != null) {
                try {
                    synchronized (mutex) {
                        mutex.notifyAll();
                    }
                } catch (java.lang.IllegalMonitorStateException ex) {
                }
            }
        }
    }

    /**
     * Writes one comma-separated row: index, score, input frequency, baud rate, record buffer size
     * and profile name, with "(VG)" after the score when voice recognition is on. Example: "No.(0)
     * , 0.25 , 44100 , 9600 , 4096 , NAME", where the score text comes from Common.getDoubleValue.
     */
    private void WriteWaveformAnalyzeProfileInfo(int i, WaveformAnalyze.WaveformAnalyzeResult waveformAnalyzeResult) {
        String strProfileInfo = "";
        String doubleResult = "";
        String profileName = waveformAnalyzeResult.strProfileName;
        double result = waveformAnalyzeResult.resultOfAnalyze;
        doubleResult = Common.getDoubleValue(result);

        int baudRate = waveformAnalyzeResult.structConfigParameters.getBaudRate();
        int inputFreq = waveformAnalyzeResult.structConfigParameters.getFrequenceInput();
        int bufferSize = waveformAnalyzeResult.structConfigParameters.getRecordBufferSize();

        if (waveformAnalyzeResult.structConfigParameters.getUseVoiceRecognition() == 0) {
            strProfileInfo = strProfileInfo + "No.(" + i + ") , " + doubleResult + " , " + inputFreq + " , " + baudRate + " , " + bufferSize + " , ";
        } else {
            strProfileInfo = strProfileInfo + "No.(" + i + ") , " + doubleResult + "(VG) , " + inputFreq + " , " + baudRate + " , " + bufferSize + " , ";
        }

        strProfileInfo = strProfileInfo + profileName;

        CommUtil.WriteCleanLogIntoFile(strProfileInfo);

        Log.d("***~~~***", "No.(" + i + ") , " + doubleResult + " , " + inputFreq + " , " + baudRate + " , " + bufferSize + " , " + profileName);

    }

    /**
     * Logs a header and then one row per analysis result in list order; an empty list logs
     * nothing.
     */
    private void WriteWaveformAnalyzeResultsInfo(List<WaveformAnalyze.WaveformAnalyzeResult> queueAnalyzeResult) {
        int itemSize = queueAnalyzeResult.size();

        if (itemSize <= 0)
            return;
        WaveformAnalyze.WaveformAnalyzeResult waveformAnalyzeResult = queueAnalyzeResult.get(0);

        Log.d("***~~~***", ">>>>>>>>****Waveform Analyze Results Info(" + itemSize + ")****>>>>>>>>");
        Log.d("***~~~***", "Index:   Result:    InputFreq:   Baud Rate:  Buffersize:   Profile:");

        CommUtil.WriteCleanLogIntoFile(">>>>>>>>****Waveform Analyze Results Info(" + itemSize + ")****>>>>>>>>");
        CommUtil.WriteCleanLogIntoFile("Index:   Result:   InputFreq:    Baud Rate:  Buffersize: Profile:");
        for (int i = 0; i < itemSize; i++) {
            WriteWaveformAnalyzeProfileInfo(i, queueAnalyzeResult.get(i));
        }

    }

}
