/*
 * Holds integer ids in public static int fields: a block of fixed literals, followed by a block
 * read from R.string when the class is first initialized. Other classes pass some of them to
 * getString; for example, LoginCallback uses pleaseWait and savingScan, LoginTask uses
 * servicesUrl, and TorvoViaApp uses permissionRequestPrefix. The fields are not final, so they are
 * not compile-time constants. Readers get each field's current value at run time, and an
 * assignment anywhere changes what every later reader sees. The class is abstract and declares no
 * methods, so it only serves as a place to hold these values.
 */
package com.norsatix.android.torvovia;

public abstract class StringIds {

    /**
     * Every field from here through z5 is assigned an integer literal directly rather than being
     * read from R.string the way the later block is.
     */
    public static int A = 2131755108;
    public static int A0 = 2131755169;
    public static int A1 = 2131755234;
    public static int A2 = 2131755312;
    public static int A3 = 2131755525;
    public static int A4 = 2131755614;
    public static int A5 = 2131755714;

    public static int B = 2131755109;
    public static int B0 = 2131755170;
    public static int B1 = 2131755235;
    public static int B2 = 2131755319;
    public static int B3 = 2131755526;
    public static int B4 = 2131755616;
    public static int B5 = 2131755715;

    public static int C = 2131755111;
    public static int C0 = 2131755171;
    public static int C1 = 2131755236;
    public static int C2 = 2131755320;
    public static int C3 = 2131755527;
    public static int C4 = 2131755617;
    public static int C5 = 2131755716;

    public static int D = 2131755112;
    public static int D0 = 2131755173;
    public static int D1 = 2131755237;
    public static int D2 = 2131755321;
    public static int D3 = 2131755528;
    public static int D4 = 2131755618;
    public static int D5 = 2131755717;

    public static int E = 2131755113;
    public static int E0 = 2131755174;
    public static int E1 = 2131755238;
    public static int E2 = 2131755324;
    public static int E3 = 2131755529;
    public static int E4 = 2131755623;
    public static int E5 = 2131755718;

    public static int F = 2131755114;
    public static int F0 = 2131755175;
    public static int F1 = 2131755239;
    /**
     * LoginTask.sendLoginRequest reads the string with this id and passes it, together with the
     * last username, to TorvoVia.resolveSsoUrl to get the sign-in URL.
     */
    public static int servicesUrl = 2131755325;
    public static int F3 = 2131755530;
    public static int F4 = 2131755624;
    public static int F5 = 2131755719;

    public static int G = 2131755116;
    public static int G0 = 2131755176;
    public static int G1 = 2131755240;
    public static int G2 = 2131755351;
    public static int G3 = 2131755531;
    public static int G4 = 2131755626;

    public static int H = 2131755118;
    public static int H0 = 2131755177;
    public static int H1 = 2131755241;
    public static int H2 = 2131755352;
    public static int H3 = 2131755532;
    public static int H4 = 2131755627;

    public static int I = 2131755120;
    public static int I0 = 2131755178;
    public static int I1 = 2131755242;
    public static int I2 = 2131755355;
    public static int I3 = 2131755535;
    public static int I4 = 2131755628;

    public static int J = 2131755121;
    public static int J0 = 2131755180;
    public static int J1 = 2131755243;
    public static int J2 = 2131755356;
    public static int J3 = 2131755537;
    public static int J4 = 2131755629;

    public static int K = 2131755122;
    public static int K0 = 2131755181;
    public static int K1 = 2131755244;
    public static int K2 = 2131755357;
    public static int K3 = 2131755539;
    public static int K4 = 2131755633;

    public static int L = 2131755123;
    public static int L0 = 2131755182;
    public static int L1 = 2131755245;
    public static int L2 = 2131755358;
    public static int L3 = 2131755540;
    public static int L4 = 2131755634;

    public static int M = 2131755124;
    public static int M0 = 2131755183;
    public static int M1 = 2131755246;
    public static int M2 = 2131755359;
    public static int M3 = 2131755541;
    public static int M4 = 2131755630;

    public static int N = 2131755125;
    public static int N0 = 2131755184;
    public static int N1 = 2131755247;
    public static int N2 = 2131755450;
    public static int N3 = 2131755542;
    public static int N4 = 2131755631;

    public static int O = 2131755126;
    public static int O0 = 2131755185;
    public static int O1 = 2131755248;
    public static int O2 = 2131755451;
    public static int O3 = 2131755543;
    public static int O4 = 2131755632;

    public static int P = 2131755127;
    public static int P0 = 2131755186;
    public static int P1 = 2131755249;
    public static int P2 = 2131755452;
    public static int P3 = 2131755544;
    public static int P4 = 2131755638;

    public static int Q = 2131755131;
    public static int Q0 = 2131755187;
    public static int Q1 = 2131755250;
    public static int Q2 = 2131755453;
    public static int Q3 = 2131755545;
    public static int Q4 = 2131755639;

    public static int R = 2131755132;
    public static int R0 = 2131755188;
    public static int R1 = 2131755251;
    public static int R2 = 2131755454;
    public static int R3 = 2131755549;
    public static int R4 = 2131755640;

    public static int S = 2131755133;
    public static int S0 = 2131755189;
    public static int S1 = 2131755252;
    public static int S2 = 2131755455;
    public static int S3 = 2131755550;
    public static int S4 = 2131755642;

    public static int T = 2131755134;
    public static int T0 = 2131755190;
    public static int T1 = 2131755253;
    public static int T2 = 2131755477;
    public static int T3 = 2131755551;
    public static int T4 = 2131755644;

    public static int U = 2131755135;
    public static int U0 = 2131755191;
    public static int U1 = 2131755254;
    public static int U2 = 2131755478;
    public static int U3 = 2131755552;
    public static int U4 = 2131755648;

    public static int V = 2131755136;
    public static int V0 = 2131755192;
    public static int V1 = 2131755255;
    public static int V2 = 2131755479;
    public static int V3 = 2131755553;
    public static int V4 = 2131755652;

    public static int W = 2131755137;
    public static int W0 = 2131755201;
    public static int W1 = 2131755256;
    public static int W2 = 2131755480;
    public static int W3 = 2131755554;
    public static int W4 = 2131755654;

    public static int X = 2131755138;
    public static int X0 = 2131755205;
    public static int X1 = 2131755257;
    public static int X2 = 2131755481;
    public static int X3 = 2131755559;
    public static int X4 = 2131755656;

    public static int Y = 2131755139;
    public static int Y0 = 2131755202;
    public static int Y1 = 2131755258;
    public static int Y2 = 2131755482;
    public static int Y3 = 2131755560;
    public static int Y4 = 2131755663;

    public static int Z = 2131755140;
    public static int Z0 = 2131755203;
    public static int Z1 = 2131755259;
    public static int Z2 = 2131755483;
    public static int Z3 = 2131755561;
    public static int Z4 = 2131755664;

    /**
     * The lowercase rows follow the same literal pattern as the uppercase ones; names that differ
     * only in case, such as A and a, are separate fields holding different values.
     */
    public static int a = 2131755036;
    public static int a0 = 2131755141;
    public static int a1 = 2131755204;
    public static int a2 = 2131755260;
    public static int a3 = 2131755484;
    public static int a4 = 2131755562;
    public static int a5 = 2131755666;

    public static int b = 2131755037;
    public static int b0 = 2131755145;
    public static int b1 = 2131755207;
    public static int b2 = 2131755261;
    public static int b3 = 2131755488;
    public static int b4 = 2131755564;
    public static int b5 = 2131755667;

    public static int c = 2131755047;
    public static int c0 = 2131755146;
    public static int c1 = 2131755208;
    public static int c2 = 2131755262;
    public static int c3 = 2131755489;
    public static int c4 = 2131755568;
    public static int c5 = 2131755669;

    public static int d = 2131755048;
    public static int d0 = 2131755147;
    public static int d1 = 2131755209;
    public static int d2 = 2131755263;
    public static int d3 = 2131755490;
    public static int d4 = 2131755569;
    public static int d5 = 2131755673;

    public static int e = 2131755049;
    public static int e0 = 2131755148;
    public static int e1 = 2131755210;
    public static int e2 = 2131755264;
    public static int e3 = 2131755491;
    public static int e4 = 2131755570;
    public static int e5 = 2131755671;

    public static int f = 2131755050;
    public static int f0 = 2131755149;
    public static int f1 = 2131755211;
    public static int f2 = 2131755265;
    public static int f3 = 2131755492;
    public static int f4 = 2131755571;
    public static int f5 = 2131755675;

    public static int g = 2131755051;
    public static int g0 = 2131755150;
    public static int g1 = 2131755212;
    public static int g2 = 2131755266;
    public static int g3 = 2131755494;
    public static int g4 = 2131755577;
    public static int g5 = 2131755676;

    public static int h = 2131755053;
    public static int h0 = 2131755151;
    public static int h1 = 2131755213;
    public static int h2 = 2131755267;
    public static int h3 = 2131755502;
    public static int h4 = 2131755585;
    public static int h5 = 2131755679;

    public static int i = 2131755054;
    public static int i0 = 2131755152;
    public static int i1 = 2131755214;
    public static int i2 = 2131755268;
    public static int i3 = 2131755503;
    public static int i4 = 2131755586;
    public static int i5 = 2131755684;

    public static int j = 2131755056;
    public static int j0 = 2131755153;
    public static int j1 = 2131755216;
    public static int j2 = 2131755278;
    public static int j3 = 2131755504;
    public static int j4 = 2131755587;
    public static int j5 = 2131755685;

    public static int k = 2131755058;
    public static int k0 = 2131755154;
    public static int k1 = 2131755217;
    public static int k2 = 2131755279;
    public static int k3 = 2131755505;
    public static int k4 = 2131755588;
    public static int k5 = 2131755688;

    public static int l = 2131755059;
    public static int l0 = 2131755155;
    public static int l1 = 2131755218;
    public static int l2 = 2131755280;
    public static int l3 = 2131755506;
    public static int l4 = 2131755589;
    public static int l5 = 2131755689;

    public static int m = 2131755060;
    public static int m0 = 2131755156;
    public static int m1 = 2131755219;
    public static int m2 = 2131755281;
    public static int m3 = 2131755507;
    public static int m4 = 2131755591;
    public static int m5 = 2131755691;

    public static int n = 2131755061;
    public static int n0 = 2131755157;
    public static int n1 = 2131755220;
    public static int n2 = 2131755282;
    public static int n3 = 2131755508;
    public static int n4 = 2131755593;
    public static int n5 = 2131755694;

    public static int o = 2131755062;
    public static int o0 = 2131755158;
    public static int o1 = 2131755221;
    public static int o2 = 2131755293;
    public static int o3 = 2131755509;
    public static int o4 = 2131755595;
    public static int o5 = 2131755699;

    public static int p = 2131755063;
    public static int p0 = 2131755159;
    public static int p1 = 2131755222;
    public static int p2 = 2131755294;
    public static int p3 = 2131755510;
    public static int p4 = 2131755596;
    public static int p5 = 2131755700;

    public static int q = 2131755065;
    public static int q0 = 2131755160;
    public static int q1 = 2131755223;
    public static int q2 = 2131755295;
    public static int q3 = 2131755511;
    public static int q4 = 2131755597;
    public static int q5 = 2131755701;

    public static int r = 2131755098;
    public static int r0 = 2131755161;
    public static int r1 = 2131755224;
    public static int r2 = 2131755296;
    public static int r3 = 2131755512;
    public static int r4 = 2131755599;
    public static int r5 = 2131755702;

    public static int s = 2131755099;
    public static int s0 = 2131755162;
    public static int s1 = 2131755225;
    public static int s2 = 2131755297;
    public static int s3 = 2131755513;
    public static int s4 = 2131755600;
    public static int s5 = 2131755703;

    public static int t = 2131755100;
    public static int t0 = 2131755163;
    public static int t1 = 2131755226;
    public static int t2 = 2131755299;
    public static int t3 = 2131755514;
    public static int t4 = 2131755606;
    public static int t5 = 2131755705;

    public static int u = 2131755102;
    public static int u0 = 2131755164;
    public static int u1 = 2131755227;
    public static int u2 = 2131755300;
    public static int u3 = 2131755517;
    public static int u4 = 2131755608;
    public static int u5 = 2131755706;

    public static int v = 2131755103;
    public static int v0 = 2131755165;
    /**
     * TorvoViaApp.checkOrRequestPermission reads this string and appends a space and the
     * permission name to build the toast shown before it requests a missing permission.
     */
    public static int permissionRequestPrefix = 2131755229;
    public static int v2 = 2131755301;
    public static int v3 = 2131755518;
    public static int v4 = 2131755609;
    public static int v5 = 2131755707;

    public static int w = 2131755104;
    public static int w0 = 2131755166;
    /**
     * pleaseWait and savingScan are the two texts shown in the progress dialog after a scan response is stored.
     */
    public static int pleaseWait = 2131755230;
    public static int w2 = 2131755302;
    public static int w3 = 2131755520;
    public static int w4 = 2131755610;
    public static int w5 = 2131755709;

    public static int x = 2131755105;
    public static int x0 = 2131755172;
    /**
     * LoginCallback.onSuccess passes this string to AppUtils.showProgressDialog as the argument
     * after pleaseWait.
     */
    public static int savingScan = 2131755231;
    public static int x2 = 2131755304;
    public static int x3 = 2131755522;
    public static int x4 = 2131755611;
    public static int x5 = 2131755711;

    public static int y = 2131755106;
    public static int y0 = 2131755167;
    public static int y1 = 2131755232;
    public static int y2 = 2131755310;
    public static int y3 = 2131755523;
    public static int y4 = 2131755612;
    public static int y5 = 2131755713;

    public static int z = 2131755107;
    public static int z0 = 2131755168;
    public static int z1 = 2131755233;
    public static int z2 = 2131755311;
    public static int z3 = 2131755524;
    public static int z4 = 2131755613;
    public static int z5 = 2131755720;

    // Resources the code reads by name: each field holds the id of the resource of that name. The
    // field R above hides the class R in this class, so the class is named in full.
    public static int accessNotAuthorizedError = com.norsatix.android.torvovia.R.string.accessNotAuthorizedError;
    public static int accountNotFoundError = com.norsatix.android.torvovia.R.string.accountNotFoundError;
    public static int activatingDecoder = com.norsatix.android.torvovia.R.string.activatingDecoder;
    public static int activationUrl = com.norsatix.android.torvovia.R.string.activationUrl;
    public static int alertDialogNo = com.norsatix.android.torvovia.R.string.alertDialogNo;
    public static int alertDialogYes = com.norsatix.android.torvovia.R.string.alertDialogYes;
    public static int alertTitle = com.norsatix.android.torvovia.R.string.alertTitle;
    public static int answerRequired = com.norsatix.android.torvovia.R.string.answerRequired;
    public static int autoNext = com.norsatix.android.torvovia.R.string.autoNext;
    public static int autoNextScanOption0 = com.norsatix.android.torvovia.R.string.autoNextScanOption0;
    public static int autoNextScanOption1 = com.norsatix.android.torvovia.R.string.autoNextScanOption1;
    public static int autoNextScanOption2 = com.norsatix.android.torvovia.R.string.autoNextScanOption2;
    public static int autoNextScanOption3 = com.norsatix.android.torvovia.R.string.autoNextScanOption3;
    public static int autoNextScanSummary0 = com.norsatix.android.torvovia.R.string.autoNextScanSummary0;
    public static int autoNextScanSummary1 = com.norsatix.android.torvovia.R.string.autoNextScanSummary1;
    public static int autoNextScanSummary2 = com.norsatix.android.torvovia.R.string.autoNextScanSummary2;
    public static int autoNextScanSummary3 = com.norsatix.android.torvovia.R.string.autoNextScanSummary3;
    public static int autoNextScanTitle = com.norsatix.android.torvovia.R.string.autoNextScanTitle;
    public static int barcode_no_content = com.norsatix.android.torvovia.R.string.barcode_no_content;
    public static int bluetoothConnected = com.norsatix.android.torvovia.R.string.bluetoothConnected;
    public static int bluetoothDisconnected = com.norsatix.android.torvovia.R.string.bluetoothDisconnected;
    public static int callbackCancelled = com.norsatix.android.torvovia.R.string.callbackCancelled;
    public static int cameraType = com.norsatix.android.torvovia.R.string.cameraType;
    public static int cancel = com.norsatix.android.torvovia.R.string.cancel;
    public static int cancelButton = com.norsatix.android.torvovia.R.string.cancelButton;
    public static int clearOfflineDataMessage = com.norsatix.android.torvovia.R.string.clearOfflineDataMessage;
    public static int clearOfflineDataTitle = com.norsatix.android.torvovia.R.string.clearOfflineDataTitle;
    public static int close = com.norsatix.android.torvovia.R.string.close;
    public static int collectFilesTitle = com.norsatix.android.torvovia.R.string.collectFilesTitle;
    public static int collect_files_label = com.norsatix.android.torvovia.R.string.collect_files_label;
    public static int collect_storage_label = com.norsatix.android.torvovia.R.string.collect_storage_label;
    public static int confirmButton = com.norsatix.android.torvovia.R.string.confirmButton;
    public static int copiedToClipboard = com.norsatix.android.torvovia.R.string.copiedToClipboard;
    public static int decodeTimeLabel = com.norsatix.android.torvovia.R.string.decodeTimeLabel;
    public static int decoderActivated = com.norsatix.android.torvovia.R.string.decoderActivated;
    public static int decoderActivationFailed = com.norsatix.android.torvovia.R.string.decoderActivationFailed;
    public static int defaultFocusMode = com.norsatix.android.torvovia.R.string.defaultFocusMode;
    public static int defaultSearchTitle = com.norsatix.android.torvovia.R.string.defaultSearchTitle;
    public static int defaultServiceName = com.norsatix.android.torvovia.R.string.defaultServiceName;
    public static int deviceMaximumError = com.norsatix.android.torvovia.R.string.deviceMaximumError;
    public static int dropboxLink = com.norsatix.android.torvovia.R.string.dropboxLink;
    public static int dropboxLinkedAs = com.norsatix.android.torvovia.R.string.dropboxLinkedAs;
    public static int dropboxNotLinked = com.norsatix.android.torvovia.R.string.dropboxNotLinked;
    public static int dropboxTitle = com.norsatix.android.torvovia.R.string.dropboxTitle;
    public static int dropboxUnlink = com.norsatix.android.torvovia.R.string.dropboxUnlink;
    public static int dropboxUnlinkConfirm = com.norsatix.android.torvovia.R.string.dropboxUnlinkConfirm;
    public static int duplicateScansCaption = com.norsatix.android.torvovia.R.string.duplicateScansCaption;
    public static int duplicateScansOffCaption = com.norsatix.android.torvovia.R.string.duplicateScansOffCaption;
    public static int emailRegisteredError = com.norsatix.android.torvovia.R.string.emailRegisteredError;
    public static int emode_activate = com.norsatix.android.torvovia.R.string.emode_activate;
    public static int emode_activation_failed = com.norsatix.android.torvovia.R.string.emode_activation_failed;
    public static int emode_activation_hint = com.norsatix.android.torvovia.R.string.emode_activation_hint;
    public static int emode_activation_message = com.norsatix.android.torvovia.R.string.emode_activation_message;
    public static int emode_activation_success = com.norsatix.android.torvovia.R.string.emode_activation_success;
    public static int emode_activation_title = com.norsatix.android.torvovia.R.string.emode_activation_title;
    public static int emode_blocked = com.norsatix.android.torvovia.R.string.emode_blocked;
    public static int emode_check_failed = com.norsatix.android.torvovia.R.string.emode_check_failed;
    public static int emode_checking = com.norsatix.android.torvovia.R.string.emode_checking;
    public static int emptyCredentialsError = com.norsatix.android.torvovia.R.string.emptyCredentialsError;
    public static int emptyMessage = com.norsatix.android.torvovia.R.string.emptyMessage;
    public static int emptyText = com.norsatix.android.torvovia.R.string.emptyText;
    public static int errorDialogTitle = com.norsatix.android.torvovia.R.string.errorDialogTitle;
    public static int errorPrefix = com.norsatix.android.torvovia.R.string.errorPrefix;
    public static int exit_confirm = com.norsatix.android.torvovia.R.string.exit_confirm;
    public static int exit_message = com.norsatix.android.torvovia.R.string.exit_message;
    public static int exit_title = com.norsatix.android.torvovia.R.string.exit_title;
    public static int externalBrowserNotSupported = com.norsatix.android.torvovia.R.string.externalBrowserNotSupported;
    public static int fileChooserFolderName = com.norsatix.android.torvovia.R.string.fileChooserFolderName;
    public static int fileChooserNoCallback = com.norsatix.android.torvovia.R.string.fileChooserNoCallback;
    public static int fileChooserNoCameraApp = com.norsatix.android.torvovia.R.string.fileChooserNoCameraApp;
    public static int fileChooserTempFileError = com.norsatix.android.torvovia.R.string.fileChooserTempFileError;
    public static int fileChooserTitle = com.norsatix.android.torvovia.R.string.fileChooserTitle;
    public static int fileLoadError = com.norsatix.android.torvovia.R.string.fileLoadError;
    public static int fileNotDownloaded = com.norsatix.android.torvovia.R.string.fileNotDownloaded;
    public static int fileNotReady = com.norsatix.android.torvovia.R.string.fileNotReady;
    public static int finishButton = com.norsatix.android.torvovia.R.string.finishButton;
    public static int finishTitle = com.norsatix.android.torvovia.R.string.finishTitle;
    public static int finishedMessage = com.norsatix.android.torvovia.R.string.finishedMessage;
    public static int finishedTitle = com.norsatix.android.torvovia.R.string.finishedTitle;
    public static int focusMode = com.norsatix.android.torvovia.R.string.focusMode;
    public static int googleSignInDisabledError = com.norsatix.android.torvovia.R.string.googleSignInDisabledError;
    public static int incorrectCredentialsError = com.norsatix.android.torvovia.R.string.incorrectCredentialsError;
    public static int invalidCompanyNameError = com.norsatix.android.torvovia.R.string.invalidCompanyNameError;
    public static int invalidEmailError = com.norsatix.android.torvovia.R.string.invalidEmailError;
    public static int invalidServicesResponse = com.norsatix.android.torvovia.R.string.invalidServicesResponse;
    public static int kioskEnterPin = com.norsatix.android.torvovia.R.string.kioskEnterPin;
    public static int kioskManualInputBlocked = com.norsatix.android.torvovia.R.string.kioskManualInputBlocked;
    public static int kioskWrongPin = com.norsatix.android.torvovia.R.string.kioskWrongPin;
    public static int language = com.norsatix.android.torvovia.R.string.language;
    public static int linkDropbox = com.norsatix.android.torvovia.R.string.linkDropbox;
    public static int linkedAs = com.norsatix.android.torvovia.R.string.linkedAs;
    public static int loadingText = com.norsatix.android.torvovia.R.string.loadingText;
    public static int locationCurrent = com.norsatix.android.torvovia.R.string.locationCurrent;
    public static int locationDialogTitle = com.norsatix.android.torvovia.R.string.locationDialogTitle;
    public static int locationNotice = com.norsatix.android.torvovia.R.string.locationNotice;
    public static int locationSettings = com.norsatix.android.torvovia.R.string.locationSettings;
    public static int locationStale = com.norsatix.android.torvovia.R.string.locationStale;
    public static int locationUnavailable = com.norsatix.android.torvovia.R.string.locationUnavailable;
    public static int loggedInAs = com.norsatix.android.torvovia.R.string.loggedInAs;
    public static int loginFailed = com.norsatix.android.torvovia.R.string.loginFailed;
    public static int loginRequestStatus = com.norsatix.android.torvovia.R.string.loginRequestStatus;
    public static int loginSubmitStatus = com.norsatix.android.torvovia.R.string.loginSubmitStatus;
    public static int mapLoadFailed = com.norsatix.android.torvovia.R.string.mapLoadFailed;
    public static int mapUnavailable = com.norsatix.android.torvovia.R.string.mapUnavailable;
    public static int missingCompany = com.norsatix.android.torvovia.R.string.missingCompany;
    public static int missingPassword = com.norsatix.android.torvovia.R.string.missingPassword;
    public static int missingPasswordConfirmation = com.norsatix.android.torvovia.R.string.missingPasswordConfirmation;
    public static int missingUsername = com.norsatix.android.torvovia.R.string.missingUsername;
    public static int msgAlternate = com.norsatix.android.torvovia.R.string.msgAlternate;
    public static int msgBothPending = com.norsatix.android.torvovia.R.string.msgBothPending;
    public static int msgCount = com.norsatix.android.torvovia.R.string.msgCount;
    public static int msgDefaultTitle = com.norsatix.android.torvovia.R.string.msgDefaultTitle;
    public static int msgDownloadPending = com.norsatix.android.torvovia.R.string.msgDownloadPending;
    public static int msgKioskScans = com.norsatix.android.torvovia.R.string.msgKioskScans;
    public static int msgLocating = com.norsatix.android.torvovia.R.string.msgLocating;
    public static int msgNoSync = com.norsatix.android.torvovia.R.string.msgNoSync;
    public static int msgNotAllowed = com.norsatix.android.torvovia.R.string.msgNotAllowed;
    public static int msgProgress = com.norsatix.android.torvovia.R.string.msgProgress;
    public static int msgScanRejected = com.norsatix.android.torvovia.R.string.msgScanRejected;
    public static int msgScans = com.norsatix.android.torvovia.R.string.msgScans;
    // the database banner shows the shared questions status (ServiceConfig.getStatusTitle)
    public static int msgStatusFallback = com.norsatix.android.torvovia.R.string.statusSharedQa;
    public static int msgTitleDefault = com.norsatix.android.torvovia.R.string.msgTitleDefault;
    public static int msgUploadPending = com.norsatix.android.torvovia.R.string.msgUploadPending;
    public static int msgUploading = com.norsatix.android.torvovia.R.string.msgUploading;
    public static int nfcDisabled = com.norsatix.android.torvovia.R.string.nfcDisabled;
    public static int nfcEnabled = com.norsatix.android.torvovia.R.string.nfcEnabled;
    public static int nfcRedirectMessage = com.norsatix.android.torvovia.R.string.nfcRedirectMessage;
    public static int noAssignedServicesError = com.norsatix.android.torvovia.R.string.noAssignedServicesError;
    public static int noMatchingEntriesError = com.norsatix.android.torvovia.R.string.noMatchingEntriesError;
    public static int noMatchingService = com.norsatix.android.torvovia.R.string.noMatchingService;
    public static int noOfflineData = com.norsatix.android.torvovia.R.string.noOfflineData;
    public static int noScanEngineMessage = com.norsatix.android.torvovia.R.string.noScanEngineMessage;
    public static int noScannerMessage = com.norsatix.android.torvovia.R.string.noScannerMessage;
    public static int noServiceMessage = com.norsatix.android.torvovia.R.string.noServiceMessage;
    public static int noServiceSelected = com.norsatix.android.torvovia.R.string.noServiceSelected;
    public static int offlineDataDeleteFailed = com.norsatix.android.torvovia.R.string.offlineDataDeleteFailed;
    public static int offlineDataDeleted = com.norsatix.android.torvovia.R.string.offlineDataDeleted;
    public static int offlineDataUpdated = com.norsatix.android.torvovia.R.string.offlineDataUpdated;
    public static int okButton = com.norsatix.android.torvovia.R.string.okButton;
    public static int onlineScanDisabled = com.norsatix.android.torvovia.R.string.onlineScanDisabled;
    public static int onlineScanEnabled = com.norsatix.android.torvovia.R.string.onlineScanEnabled;
    public static int onlineScanPendingUpload = com.norsatix.android.torvovia.R.string.onlineScanPendingUpload;
    public static int pageLoadError = com.norsatix.android.torvovia.R.string.pageLoadError;
    public static int passwordMismatch = com.norsatix.android.torvovia.R.string.passwordMismatch;
    public static int passwordRequirementsError = com.norsatix.android.torvovia.R.string.passwordRequirementsError;
    public static int pendingScans = com.norsatix.android.torvovia.R.string.pendingScans;
    public static int permissionRequired = com.norsatix.android.torvovia.R.string.permissionRequired;
    public static int privacyLinkText = com.norsatix.android.torvovia.R.string.privacyLinkText;
    public static int progressErrorTitle = com.norsatix.android.torvovia.R.string.progressErrorTitle;
    public static int progressMessage = com.norsatix.android.torvovia.R.string.progressMessage;
    public static int progressTitle = com.norsatix.android.torvovia.R.string.progressTitle;
    public static int registeringMessage = com.norsatix.android.torvovia.R.string.registeringMessage;
    public static int registrationUrl = com.norsatix.android.torvovia.R.string.registrationUrl;
    public static int reload = com.norsatix.android.torvovia.R.string.reload;
    public static int remoteLanguageMessage = com.norsatix.android.torvovia.R.string.remoteLanguageMessage;
    public static int retryButton = com.norsatix.android.torvovia.R.string.retryButton;
    public static int scanDataUpdateFailed = com.norsatix.android.torvovia.R.string.scanDataUpdateFailed;
    public static int scanDbKey = com.norsatix.android.torvovia.R.string.scanDbKey;
    public static int scanNoResultsMessage = com.norsatix.android.torvovia.R.string.scanNoResultsMessage;
    public static int scanNotAvailable = com.norsatix.android.torvovia.R.string.scanNotAvailable;
    public static int scannerMode = com.norsatix.android.torvovia.R.string.scannerMode;
    public static int scannerModeLabel = com.norsatix.android.torvovia.R.string.scannerModeLabel;
    public static int scannerModeLocked = com.norsatix.android.torvovia.R.string.scannerModeLocked;
    public static int scans_table = com.norsatix.android.torvovia.R.string.scans_table;
    public static int sdProDemoTitle = com.norsatix.android.torvovia.R.string.sdProDemoTitle;
    public static int searchHintPrefix = com.norsatix.android.torvovia.R.string.searchHintPrefix;
    public static int searchUnavailableTitle = com.norsatix.android.torvovia.R.string.searchUnavailableTitle;
    public static int searchingMessage = com.norsatix.android.torvovia.R.string.searchingMessage;
    public static int secondaryDbId = com.norsatix.android.torvovia.R.string.secondaryDbId;
    public static int secondsUnit = com.norsatix.android.torvovia.R.string.secondsUnit;
    public static int selectLanguageTitle = com.norsatix.android.torvovia.R.string.selectLanguageTitle;
    public static int serviceDbKey = com.norsatix.android.torvovia.R.string.serviceDbKey;
    public static int servicesApiUrl = com.norsatix.android.torvovia.R.string.servicesApiUrl;
    public static int sessionRestartMessage = com.norsatix.android.torvovia.R.string.sessionRestartMessage;
    public static int settingControlledByService = com.norsatix.android.torvovia.R.string.settingControlledByService;
    public static int sharedAnswerRequired = com.norsatix.android.torvovia.R.string.sharedAnswerRequired;
    public static int sharedAnswersConfirm = com.norsatix.android.torvovia.R.string.sharedAnswersConfirm;
    // status code of the shared questions (ServiceConfig.getStatusTitle)
    public static int sharedQuestions = com.norsatix.android.torvovia.R.string.statusSharedQa;
    public static int signatureFileError = com.norsatix.android.torvovia.R.string.signatureFileError;
    public static int statusPreSubmit = com.norsatix.android.torvovia.R.string.statusPreSubmit;
    /**
     * msgStatusFallback and sharedQuestions read this same resource, so all three fields start out
     * equal; reassigning one of them at run time does not change the other two.
     */
    public static int statusSharedQa = com.norsatix.android.torvovia.R.string.statusSharedQa;
    public static int statusWarning = com.norsatix.android.torvovia.R.string.statusWarning;
    public static int stop = com.norsatix.android.torvovia.R.string.stop;
    public static int successDialogTitle = com.norsatix.android.torvovia.R.string.successDialogTitle;
    public static int symbologyLabel = com.norsatix.android.torvovia.R.string.symbologyLabel;
    public static int symbologySelectAllMessage = com.norsatix.android.torvovia.R.string.symbologySelectAllMessage;
    public static int symbologySelectAllTitle = com.norsatix.android.torvovia.R.string.symbologySelectAllTitle;
    public static int symbologyTitle = com.norsatix.android.torvovia.R.string.symbologyTitle;
    public static int systemLanguage = com.norsatix.android.torvovia.R.string.systemLanguage;
    public static int termsAgreementText = com.norsatix.android.torvovia.R.string.termsAgreementText;
    public static int termsIntroText = com.norsatix.android.torvovia.R.string.termsIntroText;
    public static int termsLinkText = com.norsatix.android.torvovia.R.string.termsLinkText;
    public static int titleInvalid = com.norsatix.android.torvovia.R.string.titleInvalid;
    public static int titleValid = com.norsatix.android.torvovia.R.string.titleValid;
    public static int titleWarning = com.norsatix.android.torvovia.R.string.titleWarning;
    public static int totalTimeLabel = com.norsatix.android.torvovia.R.string.totalTimeLabel;
    public static int transferFailedMessage = com.norsatix.android.torvovia.R.string.transferFailedMessage;
    public static int transferringMessage = com.norsatix.android.torvovia.R.string.transferringMessage;
    public static int triggerDialogTitle = com.norsatix.android.torvovia.R.string.triggerDialogTitle;
    public static int triggerDisabledKey = com.norsatix.android.torvovia.R.string.triggerDisabledKey;
    public static int triggerDisabledName = com.norsatix.android.torvovia.R.string.triggerDisabledName;
    public static int triggerHoldKey = com.norsatix.android.torvovia.R.string.triggerHoldKey;
    public static int triggerHoldName = com.norsatix.android.torvovia.R.string.triggerHoldName;
    public static int triggerToggleKey = com.norsatix.android.torvovia.R.string.triggerToggleKey;
    public static int triggerToggleName = com.norsatix.android.torvovia.R.string.triggerToggleName;
    public static int triggerType = com.norsatix.android.torvovia.R.string.triggerType;
    public static int unavailableQuestion = com.norsatix.android.torvovia.R.string.unavailableQuestion;
    public static int unitLabel = com.norsatix.android.torvovia.R.string.unitLabel;
    public static int unknownQuestionType = com.norsatix.android.torvovia.R.string.unknownQuestionType;
    public static int unlink = com.norsatix.android.torvovia.R.string.unlink;
    public static int unlinkDropbox = com.norsatix.android.torvovia.R.string.unlinkDropbox;
    public static int unlinkDropboxConfirm = com.norsatix.android.torvovia.R.string.unlinkDropboxConfirm;
    /**
     * Like every field in this block, this one gets its value when StringIds is first initialized;
     * a name missing from R.string stops compilation rather than failing at run time.
     */
    public static int unsupportedAction = com.norsatix.android.torvovia.R.string.unsupportedAction;
}
