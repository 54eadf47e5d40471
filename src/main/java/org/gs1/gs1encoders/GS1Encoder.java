package org.gs1.gs1encoders;

import u8.a_2;
import u8.b_2;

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
     * Creates an encoder backed by a new native context.
     *
     * @throws a_2 If the native library fails to initialise.
     */
    public GS1Encoder()
    throws a_2
    {
        // Init must succeed before any setter or getter runs, since each one passes this handle
        // straight to native code.
        a = gs1encoderInitJNI();
        if (a == 0)
            throw new a_2("Failed to initialise the native library");
    }


    static {
        // Loads the library when the class initialises, before any native method can be called. If
        // the library cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("gs1encoders");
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
     * @throws b_2 If the native encoder rejects the input data.
     */
    public void d(String aiDataStr)
    throws b_2
    {
        // Native setters report failure by returning false. The message is read immediately
        // afterwards so that it describes this failure and not a later one. The setters below
        // follow the same pattern.
        if (!gs1encoderSetAIdataStrJNI(a, aiDataStr)) {
            throw new b_2(b());
        }
    }


    /**
     * Sets the input data string.
     *
     * @param dataStr Data string.
     *
     * @throws b_2 If the native encoder rejects the input data.
     */
    public void e(String dataStr)
    throws b_2
    {
        if (!gs1encoderSetDataStrJNI(a, dataStr)) {
            throw new b_2(b());
        }
    }


    /**
     * Specifies whether Data Titles should be included in the human readable text.
     *
     * @param includeDataTitlesInHri Pass <code>true</code> enable, <code>false</code> disable.
     *
     * @throws b_2 If the native encoder rejects the setting.
     */
    public void f(boolean includeDataTitlesInHri)
    throws b_2
    {
        if (!gs1encoderSetIncludeDataTitlesInHRIJNI(a, includeDataTitlesInHri)) {
            throw new b_2(b());
        }
    }


    /**
     * Specifies whether unknown Application Identifiers (AIs) are permitted.
     *
     * @param permitUnknownAIs Pass <code>true</code> enable, <code>false</code> disable.
     *
     * @throws b_2 If the native encoder rejects the setting.
     */
    public void g(boolean permitUnknownAIs)
    throws b_2
    {
        if (!gs1encoderSetPermitUnknownAIsJNI(a, permitUnknownAIs)) {
            throw new b_2(b());
        }
    }


    /**
     * Specifies whether to validate AI associations.
     *
     * @param validateAIassociations Pass <code>true</code> enable, <code>false</code> disable.
     *
     * @throws b_2 If the native encoder rejects the setting.
     */
    public void h(boolean validateAIassociations)
    throws b_2
    {
        if (!gs1encoderSetValidateAIassociationsJNI(a, validateAIassociations)) {
            throw new b_2(b());
        }
    }


    // Native library functions.
    private static native long gs1encoderInitJNI();
    /**
     * Every native call takes the handle from the constructor as its first argument and must not
     * receive zero.
     */
    private static native String gs1encoderGetErrMarkupJNI(long context);
    private static native String gs1encoderGetErrMsgJNI(long context);
    private static native String[] gs1encoderGetJSONJNI(long context);
    private static native boolean gs1encoderSetAIdataStrJNI(long context, String aiDataStr);
    private static native boolean gs1encoderSetDataStrJNI(long context, String dataStr);
    private static native boolean gs1encoderSetIncludeDataTitlesInHRIJNI(long context, boolean includeDataTitlesInHri);
    private static native boolean gs1encoderSetPermitUnknownAIsJNI(long context, boolean permitUnknownAIs);
    private static native boolean gs1encoderSetValidateAIassociationsJNI(long context, boolean validateAIassociations);
}
