package com.norsatix.android.torvovia;

/**
 * Holder for int ids only. It is abstract, so it cannot be created with new, and every member is
 * static. The fields are not final, so they are not compile-time constants. Javac does not inline
 * them into other classes, and they cannot serve as switch case labels. An assignment anywhere
 * changes what all later reads see.
 */
public abstract class ResourceIds {
    /**
     * Sort the names by suffix (none, then 0 through 5), with the lowercase run before the
     * uppercase run within each suffix. In that order the values form one strictly rising sequence
     * with no repeats. For example, resIdz = 2131230871 sits just below resIdA = 2131230873.
     */
    public static int resIdA = 2131230873;
    /**
     * The suffix 0 uppercase run spans 2131230965 to 2131231018. It follows resIdz0 = 2131230963
     * and ends just below resIda1 = 2131231019.
     */
    public static int resIdA0 = 2131230965;
    /**
     * The suffix 1 uppercase run starts one above resIdz1 = 2131231077 and ends at resIdZ1 =
     * 2131231188, below resIda2 = 2131231190.
     */
    public static int resIdA1 = 2131231078;
    public static int resIdA2 = 2131231264;
    public static int resIdA3 = 2131231401;
    public static int resIdA4 = 2131231513;
    public static int resIdB = 2131230874;
    public static int resIdB0 = 2131230968;
    public static int resIdB1 = 2131231079;
    public static int resIdB2 = 2131231265;
    public static int resIdB3 = 2131231406;
    public static int resIdB4 = 2131231515;
    public static int resIdC = 2131230875;
    public static int resIdC0 = 2131230969;
    public static int resIdC1 = 2131231085;
    public static int resIdC2 = 2131231266;
    public static int resIdC3 = 2131231407;
    public static int resIdC4 = 2131231516;
    public static int resIdD = 2131230894;
    public static int resIdD0 = 2131230970;
    public static int resIdD1 = 2131231092;
    public static int resIdD2 = 2131231267;
    public static int resIdD3 = 2131231408;
    public static int resIdD4 = 2131231517;
    public static int resIdE = 2131230895;
    public static int resIdE0 = 2131230971;
    public static int resIdE1 = 2131231093;
    public static int resIdE2 = 2131231268;
    public static int resIdE3 = 2131231424;
    public static int resIdE4 = 2131231518;
    public static int resIdF = 2131230897;
    public static int resIdF0 = 2131230972;
    public static int resIdF1 = 2131231112;
    public static int resIdF2 = 2131231269;
    public static int resIdF3 = 2131231425;
    public static int resIdF4 = 2131231520;
    public static int resIdG = 2131230898;
    public static int resIdG0 = 2131230973;
    public static int resIdG1 = 2131231113;
    public static int resIdG2 = 2131231270;
    public static int resIdG3 = 2131231426;
    public static int resIdG4 = 2131231521;
    public static int resIdH = 2131230912;
    public static int resIdH0 = 2131230979;
    public static int resIdH1 = 2131231127;
    public static int resIdH2 = 2131231271;
    public static int resIdH3 = 2131231427;
    public static int resIdH4 = 2131231522;
    public static int resIdI = 2131230913;
    public static int resIdI0 = 2131230980;
    public static int resIdI1 = 2131231130;
    public static int resIdI2 = 2131231275;
    public static int resIdI3 = 2131231429;
    public static int resIdI4 = 2131231523;
    public static int resIdJ = 2131230914;
    public static int resIdJ0 = 2131230981;
    public static int resIdJ1 = 2131231131;
    public static int resIdJ2 = 2131231276;
    public static int resIdJ3 = 2131231431;
    public static int resIdJ4 = 2131231525;
    public static int resIdK = 2131230915;
    public static int resIdK0 = 2131230982;
    public static int resIdK1 = 2131231139;
    public static int resIdK2 = 2131231277;
    public static int resIdK3 = 2131231432;
    public static int resIdK4 = 2131231527;
    public static int resIdL = 2131230916;
    public static int resIdL0 = 2131230983;
    public static int resIdL1 = 2131231140;
    public static int resIdL2 = 2131231278;
    public static int resIdL3 = 2131231436;
    public static int resIdL4 = 2131231529;
    public static int resIdM = 2131230917;
    public static int resIdM0 = 2131230984;
    public static int resIdM1 = 2131231141;
    public static int resIdM2 = 2131231322;
    public static int resIdM3 = 2131231437;
    public static int resIdM4 = 2131231539;
    public static int resIdN = 2131230918;
    public static int resIdN0 = 2131230985;
    public static int resIdN1 = 2131231142;
    public static int resIdN2 = 2131231323;
    public static int resIdN3 = 2131231438;
    public static int resIdN4 = 2131231540;
    public static int resIdO = 2131230919;
    public static int resIdO0 = 2131230986;
    public static int resIdO1 = 2131231143;
    public static int resIdO2 = 2131231352;
    public static int resIdO3 = 2131231441;
    public static int resIdO4 = 2131231542;
    public static int resIdP = 2131230920;
    public static int resIdP0 = 2131230987;
    public static int resIdP1 = 2131231171;
    public static int resIdP2 = 2131231353;
    public static int resIdP3 = 2131231443;
    public static int resIdP4 = 2131231548;
    public static int resIdQ = 2131230921;
    public static int resIdQ0 = 2131230990;
    public static int resIdQ1 = 2131231173;
    public static int resIdQ2 = 2131231355;
    public static int resIdQ3 = 2131231445;
    public static int resIdQ4 = 2131231549;
    public static int resIdR = 2131230922;
    public static int resIdR0 = 2131230991;
    public static int resIdR1 = 2131231174;
    public static int resIdR2 = 2131231356;
    public static int resIdR3 = 2131231448;
    public static int resIdR4 = 2131231550;
    public static int resIdS = 2131230923;
    public static int resIdS0 = 2131230992;
    public static int resIdS1 = 2131231175;
    public static int resIdS2 = 2131231357;
    public static int resIdS3 = 2131231449;
    public static int resIdS4 = 2131231552;
    public static int resIdT = 2131230924;
    public static int resIdT0 = 2131230993;
    public static int resIdT1 = 2131231176;
    public static int resIdT2 = 2131231358;
    public static int resIdT3 = 2131231450;
    public static int resIdT4 = 2131231553;
    public static int resIdU = 2131230925;
    public static int resIdU0 = 2131230994;
    public static int resIdU1 = 2131231178;
    public static int resIdU2 = 2131231359;
    public static int resIdU3 = 2131231452;
    public static int resIdU4 = 2131231554;
    public static int resIdV = 2131230926;
    public static int resIdV0 = 2131231002;
    public static int resIdV1 = 2131231180;
    public static int resIdV2 = 2131231360;
    public static int resIdV3 = 2131231453;
    public static int resIdV4 = 2131231555;
    public static int resIdW = 2131230929;
    public static int resIdW0 = 2131231010;
    public static int resIdW1 = 2131231182;
    public static int resIdW2 = 2131231361;
    public static int resIdW3 = 2131231464;
    public static int resIdW4 = 2131231557;
    public static int resIdX = 2131230930;
    public static int resIdX0 = 2131231014;
    public static int resIdX1 = 2131231184;
    public static int resIdX2 = 2131231362;
    public static int resIdX3 = 2131231467;
    public static int resIdX4 = 2131231564;
    public static int resIdY = 2131230931;
    public static int resIdY0 = 2131231017;
    public static int resIdY1 = 2131231186;
    public static int resIdY2 = 2131231363;
    public static int resIdY3 = 2131231471;
    public static int resIdY4 = 2131231594;
    public static int resIdZ = 2131230932;
    public static int resIdZ0 = 2131231018;
    public static int resIdZ1 = 2131231188;
    public static int resIdZ2 = 2131231364;
    /**
     * resIdZ3 = 2131231473 is one below resIda4 = 2131231474, so a value added to this run must
     * stay under that to keep the order.
     */
    public static int resIdZ3 = 2131231473;
    public static int resIdZ4 = 2131231599;

    /**
     * The lowercase block starts with the bare names, which hold the smallest values in the class.
     * resIda = 2131230737 is the minimum.
     */
    public static int resIda = 2131230737;

    public static int resIda0 = 2131230934;
    public static int resIda1 = 2131231019;
    public static int resIda2 = 2131231190;
    public static int resIda3 = 2131231365;
    public static int resIda4 = 2131231474;
    /**
     * Only lowercase rows a through v have a suffix 5 field. These hold the largest values, ending
     * at resIdv5 = 2131231708, the class maximum.
     */
    public static int resIda5 = 2131231602;
    public static int resIdb = 2131230808;
    public static int resIdb0 = 2131230936;
    public static int resIdb1 = 2131231020;
    public static int resIdb2 = 2131231192;
    public static int resIdb3 = 2131231367;
    public static int resIdb4 = 2131231475;
    public static int resIdb5 = 2131231603;
    public static int resIdc = 2131230811;
    public static int resIdc0 = 2131230937;
    public static int resIdc1 = 2131231022;
    public static int resIdc2 = 2131231194;
    public static int resIdc3 = 2131231368;
    public static int resIdc4 = 2131231476;
    public static int resIdc5 = 2131231604;
    public static int resIdd = 2131230812;
    public static int resIdd0 = 2131230938;
    public static int resIdd1 = 2131231041;
    public static int resIdd2 = 2131231195;
    public static int resIdd3 = 2131231369;
    public static int resIdd4 = 2131231477;
    public static int resIdd5 = 2131231605;
    public static int resIde = 2131230813;
    public static int resIde0 = 2131230939;
    public static int resIde1 = 2131231042;
    public static int resIde2 = 2131231196;
    public static int resIde3 = 2131231370;
    public static int resIde4 = 2131231478;
    public static int resIde5 = 2131231608;
    public static int resIdf = 2131230814;
    public static int resIdf0 = 2131230940;
    public static int resIdf1 = 2131231051;
    public static int resIdf2 = 2131231197;
    public static int resIdf3 = 2131231371;
    public static int resIdf4 = 2131231480;
    public static int resIdf5 = 2131231660;
    public static int resIdg = 2131230815;
    public static int resIdg0 = 2131230941;
    public static int resIdg1 = 2131231052;
    public static int resIdg2 = 2131231198;
    public static int resIdg3 = 2131231372;
    public static int resIdg4 = 2131231481;
    public static int resIdg5 = 2131231661;
    public static int resIdh = 2131230816;
    public static int resIdh0 = 2131230942;
    public static int resIdh1 = 2131231053;
    public static int resIdh2 = 2131231199;
    public static int resIdh3 = 2131231373;
    public static int resIdh4 = 2131231483;
    public static int resIdh5 = 2131231662;
    public static int resIdi = 2131230817;
    public static int resIdi0 = 2131230943;
    public static int resIdi1 = 2131231054;
    public static int resIdi2 = 2131231200;
    public static int resIdi3 = 2131231375;
    public static int resIdi4 = 2131231484;
    public static int resIdi5 = 2131231663;
    public static int resIdj = 2131230818;
    public static int resIdj0 = 2131230944;
    public static int resIdj1 = 2131231055;
    public static int resIdj2 = 2131231202;
    public static int resIdj3 = 2131231376;
    public static int resIdj4 = 2131231485;
    public static int resIdj5 = 2131231672;
    public static int resIdk = 2131230819;
    public static int resIdk0 = 2131230945;
    public static int resIdk1 = 2131231056;
    public static int resIdk2 = 2131231203;
    public static int resIdk3 = 2131231377;
    public static int resIdk4 = 2131231486;
    public static int resIdk5 = 2131231685;
    public static int resIdl = 2131230820;
    public static int resIdl0 = 2131230947;
    public static int resIdl1 = 2131231057;
    public static int resIdl2 = 2131231204;
    public static int resIdl3 = 2131231381;
    public static int resIdl4 = 2131231489;
    public static int resIdl5 = 2131231686;
    public static int resIdm = 2131230821;
    public static int resIdm0 = 2131230948;
    public static int resIdm1 = 2131231058;
    public static int resIdm2 = 2131231207;
    public static int resIdm3 = 2131231384;
    public static int resIdm4 = 2131231490;
    public static int resIdm5 = 2131231687;
    public static int resIdn = 2131230822;
    public static int resIdn0 = 2131230949;
    public static int resIdn1 = 2131231059;
    public static int resIdn2 = 2131231210;
    public static int resIdn3 = 2131231385;
    public static int resIdn4 = 2131231492;
    public static int resIdn5 = 2131231688;
    public static int resIdo = 2131230823;
    public static int resIdo0 = 2131230950;
    public static int resIdo1 = 2131231060;
    public static int resIdo2 = 2131231220;
    public static int resIdo3 = 2131231386;
    public static int resIdo4 = 2131231495;
    public static int resIdo5 = 2131231689;
    public static int resIdp = 2131230831;
    public static int resIdp0 = 2131230951;
    public static int resIdp1 = 2131231061;
    public static int resIdp2 = 2131231221;
    public static int resIdp3 = 2131231387;
    public static int resIdp4 = 2131231496;
    public static int resIdp5 = 2131231700;
    public static int resIdq = 2131230832;
    public static int resIdq0 = 2131230952;
    public static int resIdq1 = 2131231062;
    public static int resIdq2 = 2131231222;
    public static int resIdq3 = 2131231388;
    public static int resIdq4 = 2131231497;
    public static int resIdq5 = 2131231702;
    public static int resIdr = 2131230852;
    public static int resIdr0 = 2131230953;
    public static int resIdr1 = 2131231063;
    public static int resIdr2 = 2131231223;
    public static int resIdr3 = 2131231389;
    public static int resIdr4 = 2131231498;
    public static int resIdr5 = 2131231703;
    public static int resIds = 2131230853;
    public static int resIds0 = 2131230954;
    public static int resIds1 = 2131231064;
    public static int resIds2 = 2131231224;
    public static int resIds3 = 2131231390;
    public static int resIds4 = 2131231499;
    public static int resIds5 = 2131231704;
    public static int resIdt = 2131230855;
    public static int resIdt0 = 2131230955;
    public static int resIdt1 = 2131231065;
    public static int resIdt2 = 2131231228;
    public static int resIdt3 = 2131231391;
    public static int resIdt4 = 2131231500;
    public static int resIdt5 = 2131231705;
    public static int resIdu = 2131230856;
    public static int resIdu0 = 2131230958;
    public static int resIdu1 = 2131231066;
    public static int resIdu2 = 2131231229;
    public static int resIdu3 = 2131231392;
    public static int resIdu4 = 2131231501;
    public static int resIdu5 = 2131231707;
    public static int resIdv = 2131230857;
    public static int resIdv0 = 2131230959;
    public static int resIdv1 = 2131231067;
    public static int resIdv2 = 2131231230;
    public static int resIdv3 = 2131231393;
    public static int resIdv4 = 2131231502;
    public static int resIdv5 = 2131231708;
    /**
     * From w to z the lowercase rows stop at suffix 4, like every uppercase row.
     */
    public static int resIdw = 2131230859;
    public static int resIdw0 = 2131230960;
    public static int resIdw1 = 2131231068;
    public static int resIdw2 = 2131231231;
    public static int resIdw3 = 2131231396;
    public static int resIdw4 = 2131231503;
    public static int resIdx = 2131230867;
    public static int resIdx0 = 2131230961;
    public static int resIdx1 = 2131231075;
    public static int resIdx2 = 2131231232;
    public static int resIdx3 = 2131231397;
    public static int resIdx4 = 2131231504;
    public static int resIdy = 2131230870;
    public static int resIdy0 = 2131230962;
    public static int resIdy1 = 2131231076;
    public static int resIdy2 = 2131231233;
    public static int resIdy3 = 2131231398;
    public static int resIdy4 = 2131231505;
    public static int resIdz = 2131230871;
    public static int resIdz0 = 2131230963;
    public static int resIdz1 = 2131231077;
    public static int resIdz2 = 2131231234;
    /**
     * resIdz3 = 2131231400 is one below resIdA3 = 2131231401, where the uppercase suffix 3 run
     * continues the sequence.
     */
    public static int resIdz3 = 2131231400;
    public static int resIdz4 = 2131231512;
}
