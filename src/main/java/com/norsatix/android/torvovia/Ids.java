package com.norsatix.android.torvovia;

/**
 * View ids of the learn-more, manual-entry and lookup screens; registerButton and registrationSuccess
 * also serve as request and result codes.
 * The fields are not final, so they are not inlined into the classes that read them.
 */
public abstract class Ids {
    public static int defaultModeButton = R.id.defaultModeButton;
    public static int lookupButtons = R.id.lookupButtons;
    public static int manualInput = R.id.manualInput;
    public static int numericModeButton = R.id.numericModeButton;
    public static int registerButton = R.id.registerButton;
    public static int registerCard = R.id.registerCard;
    // RegistrationActivity returns ResourceIds.registrationResult as its result code
    public static int registrationSuccess = R.id.registrationResult;
    public static int sdProDemoButton = R.id.sdProDemoButton;
    public static int sdProDemoCard = R.id.sdProDemoCard;
    public static int visitWebsiteButton = R.id.visitWebsiteButton;
    public static int visitWebsiteCard = R.id.visitWebsiteCard;
}
