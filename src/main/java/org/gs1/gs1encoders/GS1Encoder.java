package org.gs1.gs1encoders;

/**
 * GS1 Encoder wrapper.
 */
public class GS1Encoder
{
    /**
     * Native context handle passed to every JNI call below. The constructor throws rather than
     * leave it at zero, which the native init returns on failure.
     */
    public long a;

    /**
     * Creates an encoder backed by a new library context.
     *
     * @throws GS1EncoderGeneralException If the library fails to initialise.
     */
    public GS1Encoder()
    throws GS1EncoderGeneralException
    {
        // Init must succeed before any setter or getter runs, since each one passes this handle
        // straight to native code.
        a = gs1encoderInitJNI();
        if (a == 0)
            throw new GS1EncoderGeneralException("Failed to initialise the native library");
    }


    /**
     * Returns the error markup reported by the native encoder.
     *
     * @return The error message markup.
     */
    public String a()
    {
        // Reads the error state of the native context, which the most recent failing call sets.
        return gs1encoderGetErrMarkupJNI(a);
    }


    /**
     * Returns the most recent error message.
     *
     * @return The error message.
     */
    public String b()
    {
        return gs1encoderGetErrMsgJNI(a);
    }


    /**
     * Returns the JSON strings produced by the native encoder.
     *
     * @return The JSON strings.
     */
    public String[] c()
    {
        return gs1encoderGetJSONJNI(a);
    }


    /**
     * Sets the input data as an AI data string.
     *
     * @param aiDataStr AI data string.
     *
     * @throws GS1EncoderParameterException If the native encoder rejects the input data.
     */
    public void d(String aiDataStr)
    throws GS1EncoderParameterException
    {
        // Native setters report failure by returning false. The message is read immediately
        // afterwards so that it describes this failure and not a later one. The setters below
        // follow the same pattern.
        if (!gs1encoderSetAIdataStrJNI(a, aiDataStr)) {
            throw new GS1EncoderParameterException(b());
        }
    }


    /**
     * Sets the input data string.
     *
     * @param dataStr Data string.
     *
     * @throws GS1EncoderParameterException If the native encoder rejects the input data.
     */
    public void e(String dataStr)
    throws GS1EncoderParameterException
    {
        if (!gs1encoderSetDataStrJNI(a, dataStr)) {
            throw new GS1EncoderParameterException(b());
        }
    }


    /**
     * Specifies whether Data Titles should be included in the human readable text.
     *
     * @param includeDataTitlesInHri Pass <code>true</code> enable, <code>false</code> disable.
     *
     * @throws GS1EncoderParameterException If the native encoder rejects the setting.
     */
    public void f(boolean includeDataTitlesInHri)
    throws GS1EncoderParameterException
    {
        if (!gs1encoderSetIncludeDataTitlesInHRIJNI(a, includeDataTitlesInHri)) {
            throw new GS1EncoderParameterException(b());
        }
    }


    /**
     * Specifies whether unknown Application Identifiers (AIs) are permitted.
     *
     * @param permitUnknownAIs Pass <code>true</code> enable, <code>false</code> disable.
     *
     * @throws GS1EncoderParameterException If the native encoder rejects the setting.
     */
    public void g(boolean permitUnknownAIs)
    throws GS1EncoderParameterException
    {
        if (!gs1encoderSetPermitUnknownAIsJNI(a, permitUnknownAIs)) {
            throw new GS1EncoderParameterException(b());
        }
    }


    /**
     * Specifies whether to validate AI associations.
     *
     * @param validateAIassociations Pass <code>true</code> enable, <code>false</code> disable.
     *
     * @throws GS1EncoderParameterException If the native encoder rejects the setting.
     */
    public void h(boolean validateAIassociations)
    throws GS1EncoderParameterException
    {
        if (!gs1encoderSetValidateAIassociationsJNI(a, validateAIassociations)) {
            throw new GS1EncoderParameterException(b());
        }
    }


    // Library functions. The native library is replaced by a Java stand-in (GS1EncodersLibrary).
    private static long gs1encoderInitJNI() { return GS1EncodersLibrary.gs1encoderInitJNI(); }
    /**
     * Every library call takes the handle from the constructor as its first argument and must not
     * receive zero.
     */
    private static String gs1encoderGetErrMarkupJNI(long context) { return GS1EncodersLibrary.gs1encoderGetErrMarkupJNI(context); }
    private static String gs1encoderGetErrMsgJNI(long context) { return GS1EncodersLibrary.gs1encoderGetErrMsgJNI(context); }
    private static String[] gs1encoderGetJSONJNI(long context) { return GS1EncodersLibrary.gs1encoderGetJSONJNI(context); }
    private static boolean gs1encoderSetAIdataStrJNI(long context, String aiDataStr) { return GS1EncodersLibrary.gs1encoderSetAIdataStrJNI(context, aiDataStr); }
    private static boolean gs1encoderSetDataStrJNI(long context, String dataStr) { return GS1EncodersLibrary.gs1encoderSetDataStrJNI(context, dataStr); }
    private static boolean gs1encoderSetIncludeDataTitlesInHRIJNI(long context, boolean includeDataTitlesInHri) { return GS1EncodersLibrary.gs1encoderSetIncludeDataTitlesInHRIJNI(context, includeDataTitlesInHri); }
    private static boolean gs1encoderSetPermitUnknownAIsJNI(long context, boolean permitUnknownAIs) { return GS1EncodersLibrary.gs1encoderSetPermitUnknownAIsJNI(context, permitUnknownAIs); }
    private static boolean gs1encoderSetValidateAIassociationsJNI(long context, boolean validateAIassociations) { return GS1EncodersLibrary.gs1encoderSetValidateAIassociationsJNI(context, validateAIassociations); }
}
