/*
 * Turns an angle into a sine or cosine scaled by 1024, using a static 360-entry table instead of
 * computing it, where 6434 units make a full turn. The static initializer fills the table once
 * when the class loads, before any instance exists, so sin and cos never depend on the
 * constructor. Both methods go through tableIndex, which rescales the angle to an index and wraps
 * it into 0..359. cos only shifts the angle a quarter turn forward before the same lookup. Results
 * are integers, so a caller multiplies by a length and shifts right by 10 to get back to plain
 * units.
 */
import java.util.Random;

/**
 * 360-entry sine lookup table; a full turn is 6434 angle units.
 * Values are scaled by 1024.
 * The constructor creates a time-seeded Random that is not kept.
 */
public final class SineTable {

    // no-arg constructor triggers seedRandom()
    public SineTable() {
        // This is the constructor's only work, because the lookup table is static and needs no
        // per-instance setup.
        seedRandom();
    }

    /**
     * sine(angle) using the lookup table.
     * angle: in units where 6434 is a full turn
     * returns: sine * 1024 (signed)
     */
    public final int sin(int angle) {
        // Example: angle 1608 gives index 1608*360/6434 = 89, and the table holds 1023 there, just
        // under 1024 for a sine of one.
        int c = tableIndex(angle);
        // tableIndex always returns a value from 0 to 359, so this read stays inside the array for
        // any int angle.
        return sineTable[c];
    }

    /**
     * cosine(angle) = sine(angle + a quarter turn of 1608 units)
     */
    public final int cos(int angle) {
        // Adding 1608 turns the sine lookup into a cosine. Angle 0 becomes index 89, giving 1023.
        // Angle 1608 becomes 3216*360/6434 = 179, giving 8, close to zero.
        int c = tableIndex(angle + 1608);
        // An angle near the top of the range plus 1608 can pass 6434, and the modulo in tableIndex
        // wraps it, so this method needs no bound check of its own.
        return sineTable[c];
    }

    // the generator is created and discarded
    private void seedRandom() {
        long seed = System.currentTimeMillis();
        // No table value depends on this generator, so sin and cos return the same results on
        // every run.
        java.util.Random rand = new java.util.Random(seed);
    }

    // rescale angle (0-6434 range) down to table index
    private static int tableIndex(int angle) {
        // Because the array's own length is used, the rescaling stays consistent with 6434 units
        // per turn whatever size the table has.
        int length = sineTable.length;
        // Multiplying before dividing keeps precision: 100*360/6434 = 5, while 100/6434*360 would
        // give 0. The product must fit in an int, so the angle's magnitude has to stay below about
        // 5,965,000.
        int index = angle * length / 6434;
        // Angles of a full turn or more wrap here. 6434 maps to 360 and then to 0. 7000 maps to
        // 391 and then to 31.
        index %= length;
        // Java division truncates toward zero and % keeps the dividend's sign. For angle -100 that
        // gives -36000/6434 = -5, and -5 % 360 = -5, so a correction is needed.
        if (index < 0) {
            // In the same example, -5 becomes 355, and the table holds -71 there.
            index += length;
        }
        return index;
    }

    // sine * 1024, 360 entries
    private static final int[] sineTable = new int[360];

    static {
        // This block must stay after the array field's declaration, because static initializers
        // run in textual order and the array has to exist before it is filled.
        sineTable[0] = 0;

        // Each index covers one degree of a turn, about 17.9 angle units, so near zero the values
        // rise by roughly 17 or 18 per step.
        sineTable[1] = 17;

        sineTable[2] = 35;

        sineTable[3] = 53;

        sineTable[4] = 71;

        sineTable[5] = 89;

        sineTable[6] = 107;

        sineTable[7] = 125;

        sineTable[8] = 142;

        sineTable[9] = 160;

        sineTable[10] = 178;

        sineTable[11] = 195;

        sineTable[12] = 213;

        sineTable[13] = 230;

        sineTable[14] = 248;

        sineTable[15] = 265;

        sineTable[16] = 283;

        sineTable[17] = 300;

        sineTable[18] = 317;

        sineTable[19] = 334;

        sineTable[20] = 351;

        sineTable[21] = 367;

        sineTable[22] = 384;

        sineTable[23] = 401;

        sineTable[24] = 417;

        sineTable[25] = 433;

        sineTable[26] = 450;

        sineTable[27] = 466;

        sineTable[28] = 481;

        sineTable[29] = 497;

        sineTable[30] = 513;

        sineTable[31] = 528;

        sineTable[32] = 543;

        sineTable[33] = 559;

        sineTable[34] = 574;

        sineTable[35] = 588;

        sineTable[36] = 603;

        sineTable[37] = 617;

        sineTable[38] = 631;

        sineTable[39] = 645;

        sineTable[40] = 659;

        sineTable[41] = 673;

        sineTable[42] = 686;

        sineTable[43] = 699;

        sineTable[44] = 712;

        // Index 45 is an eighth of a turn, and 725 is about 1024 divided by the square root of
        // two.
        sineTable[45] = 725;

        sineTable[46] = 738;

        sineTable[47] = 750;

        sineTable[48] = 762;

        sineTable[49] = 774;

        sineTable[50] = 786;

        sineTable[51] = 797;

        sineTable[52] = 808;

        sineTable[53] = 819;

        sineTable[54] = 830;

        sineTable[55] = 840;

        sineTable[56] = 850;

        sineTable[57] = 860;

        sineTable[58] = 869;

        sineTable[59] = 879;

        sineTable[60] = 888;

        sineTable[61] = 897;

        sineTable[62] = 905;

        sineTable[63] = 913;

        sineTable[64] = 921;

        sineTable[65] = 929;

        sineTable[66] = 936;

        sineTable[67] = 943;

        sineTable[68] = 950;

        sineTable[69] = 957;

        sineTable[70] = 963;

        sineTable[71] = 969;

        sineTable[72] = 974;

        sineTable[73] = 980;

        sineTable[74] = 985;

        sineTable[75] = 990;

        sineTable[76] = 994;

        sineTable[77] = 998;

        sineTable[78] = 1002;

        sineTable[79] = 1005;

        sineTable[80] = 1009;

        sineTable[81] = 1012;

        sineTable[82] = 1014;

        sineTable[83] = 1016;

        sineTable[84] = 1018;

        sineTable[85] = 1020;

        sineTable[86] = 1021;

        sineTable[87] = 1022;

        sineTable[88] = 1023;

        // Indexes 88 to 92 all hold 1023, the table's largest value, and no entry reaches 1024.
        // For a positive length the scaled result therefore stays just under that length: 1023*48
        // >> 10 gives 47.
        sineTable[89] = 1023;

        sineTable[90] = 1023;

        sineTable[91] = 1023;

        sineTable[92] = 1023;

        sineTable[93] = 1022;

        sineTable[94] = 1021;

        sineTable[95] = 1019;

        sineTable[96] = 1017;

        sineTable[97] = 1015;

        sineTable[98] = 1013;

        sineTable[99] = 1010;

        sineTable[100] = 1007;

        sineTable[101] = 1004;

        sineTable[102] = 1000;

        sineTable[103] = 996;

        sineTable[104] = 992;

        sineTable[105] = 987;

        sineTable[106] = 982;

        sineTable[107] = 977;

        sineTable[108] = 972;

        sineTable[109] = 966;

        sineTable[110] = 960;

        sineTable[111] = 953;

        sineTable[112] = 947;

        sineTable[113] = 940;

        sineTable[114] = 933;

        sineTable[115] = 925;

        sineTable[116] = 917;

        sineTable[117] = 909;

        sineTable[118] = 901;

        sineTable[119] = 892;

        sineTable[120] = 883;

        sineTable[121] = 874;

        sineTable[122] = 865;

        sineTable[123] = 855;

        sineTable[124] = 845;

        sineTable[125] = 835;

        sineTable[126] = 824;

        sineTable[127] = 813;

        sineTable[128] = 802;

        sineTable[129] = 791;

        sineTable[130] = 780;

        sineTable[131] = 768;

        sineTable[132] = 756;

        sineTable[133] = 744;

        sineTable[134] = 731;

        sineTable[135] = 719;

        sineTable[136] = 706;

        sineTable[137] = 693;

        sineTable[138] = 680;

        sineTable[139] = 666;

        sineTable[140] = 652;

        sineTable[141] = 638;

        sineTable[142] = 624;

        sineTable[143] = 610;

        sineTable[144] = 596;

        sineTable[145] = 581;

        sineTable[146] = 566;

        sineTable[147] = 551;

        sineTable[148] = 536;

        sineTable[149] = 521;

        sineTable[150] = 505;

        sineTable[151] = 489;

        sineTable[152] = 474;

        sineTable[153] = 458;

        sineTable[154] = 441;

        sineTable[155] = 425;

        sineTable[156] = 409;

        sineTable[157] = 392;

        sineTable[158] = 376;

        sineTable[159] = 359;

        sineTable[160] = 342;

        sineTable[161] = 325;

        sineTable[162] = 308;

        sineTable[163] = 291;

        sineTable[164] = 274;

        sineTable[165] = 257;

        sineTable[166] = 239;

        sineTable[167] = 222;

        sineTable[168] = 204;

        sineTable[169] = 187;

        sineTable[170] = 169;

        sineTable[171] = 151;

        sineTable[172] = 134;

        sineTable[173] = 116;

        sineTable[174] = 98;

        sineTable[175] = 80;

        sineTable[176] = 62;

        sineTable[177] = 44;

        sineTable[178] = 26;

        sineTable[179] = 8;

        // Index 180 is never assigned, so it keeps the array default of 0, the sine of half a
        // turn. Angle 3217 maps exactly here, since 3217*360/6434 = 180.
        sineTable[181] = -26;

        sineTable[182] = -44;

        sineTable[183] = -62;

        sineTable[184] = -80;

        sineTable[185] = -98;

        sineTable[186] = -116;

        sineTable[187] = -134;

        sineTable[188] = -151;

        sineTable[189] = -169;

        sineTable[190] = -187;

        sineTable[191] = -204;

        sineTable[192] = -222;

        sineTable[193] = -239;

        sineTable[194] = -257;

        sineTable[195] = -274;

        sineTable[196] = -291;

        sineTable[197] = -308;

        sineTable[198] = -325;

        sineTable[199] = -342;

        sineTable[200] = -359;

        sineTable[201] = -376;

        sineTable[202] = -392;

        sineTable[203] = -409;

        sineTable[204] = -425;

        sineTable[205] = -441;

        sineTable[206] = -458;

        sineTable[207] = -474;

        sineTable[208] = -489;

        sineTable[209] = -505;

        sineTable[210] = -521;

        sineTable[211] = -536;

        sineTable[212] = -551;

        sineTable[213] = -566;

        sineTable[214] = -581;

        sineTable[215] = -596;

        sineTable[216] = -610;

        sineTable[217] = -624;

        sineTable[218] = -638;

        sineTable[219] = -652;

        sineTable[220] = -666;

        sineTable[221] = -680;

        sineTable[222] = -693;

        sineTable[223] = -706;

        sineTable[224] = -719;

        sineTable[225] = -731;

        sineTable[226] = -744;

        sineTable[227] = -756;

        sineTable[228] = -768;

        sineTable[229] = -780;

        sineTable[230] = -791;

        sineTable[231] = -802;

        sineTable[232] = -813;

        sineTable[233] = -824;

        sineTable[234] = -835;

        sineTable[235] = -845;

        sineTable[236] = -855;

        sineTable[237] = -865;

        sineTable[238] = -874;

        sineTable[239] = -883;

        sineTable[240] = -892;

        sineTable[241] = -901;

        sineTable[242] = -909;

        sineTable[243] = -917;

        sineTable[244] = -925;

        sineTable[245] = -933;

        sineTable[246] = -940;

        sineTable[247] = -947;

        sineTable[248] = -953;

        sineTable[249] = -960;

        sineTable[250] = -966;

        sineTable[251] = -972;

        sineTable[252] = -977;

        sineTable[253] = -982;

        sineTable[254] = -987;

        sineTable[255] = -992;

        sineTable[256] = -996;

        sineTable[257] = -1000;

        sineTable[258] = -1004;

        sineTable[259] = -1007;

        sineTable[260] = -1010;

        sineTable[261] = -1013;

        sineTable[262] = -1015;

        sineTable[263] = -1017;

        sineTable[264] = -1019;

        sineTable[265] = -1021;

        sineTable[266] = -1022;

        sineTable[267] = -1023;

        sineTable[268] = -1023;

        sineTable[269] = -1023;

        // Index 270 sits in the run of -1023 that forms the table's minimum. Angle 4826, which is
        // 6434 minus 1608, maps to 270 because 4826*360/6434 = 270.
        sineTable[270] = -1023;

        sineTable[271] = -1023;

        sineTable[272] = -1022;

        sineTable[273] = -1021;

        sineTable[274] = -1020;

        sineTable[275] = -1018;

        sineTable[276] = -1016;

        sineTable[277] = -1014;

        sineTable[278] = -1012;

        sineTable[279] = -1009;

        sineTable[280] = -1005;

        sineTable[281] = -1002;

        sineTable[282] = -998;

        sineTable[283] = -994;

        sineTable[284] = -990;

        sineTable[285] = -985;

        sineTable[286] = -980;

        sineTable[287] = -974;

        sineTable[288] = -969;

        sineTable[289] = -963;

        sineTable[290] = -957;

        sineTable[291] = -950;

        sineTable[292] = -943;

        sineTable[293] = -936;

        sineTable[294] = -929;

        sineTable[295] = -921;

        sineTable[296] = -913;

        sineTable[297] = -905;

        sineTable[298] = -897;

        sineTable[299] = -888;

        sineTable[300] = -879;

        sineTable[301] = -869;

        sineTable[302] = -860;

        sineTable[303] = -850;

        sineTable[304] = -840;

        sineTable[305] = -830;

        sineTable[306] = -819;

        sineTable[307] = -808;

        sineTable[308] = -797;

        sineTable[309] = -786;

        sineTable[310] = -774;

        sineTable[311] = -762;

        sineTable[312] = -750;

        sineTable[313] = -738;

        sineTable[314] = -725;

        sineTable[315] = -712;

        sineTable[316] = -699;

        sineTable[317] = -686;

        sineTable[318] = -673;

        sineTable[319] = -659;

        sineTable[320] = -645;

        sineTable[321] = -631;

        sineTable[322] = -617;

        sineTable[323] = -603;

        sineTable[324] = -588;

        sineTable[325] = -574;

        sineTable[326] = -559;

        sineTable[327] = -543;

        sineTable[328] = -528;

        sineTable[329] = -513;

        sineTable[330] = -497;

        sineTable[331] = -481;

        sineTable[332] = -466;

        sineTable[333] = -450;

        sineTable[334] = -433;

        sineTable[335] = -417;

        sineTable[336] = -401;

        sineTable[337] = -384;

        sineTable[338] = -367;

        sineTable[339] = -351;

        sineTable[340] = -334;

        sineTable[341] = -317;

        sineTable[342] = -300;

        sineTable[343] = -283;

        sineTable[344] = -265;

        sineTable[345] = -248;

        sineTable[346] = -230;

        sineTable[347] = -213;

        sineTable[348] = -195;

        sineTable[349] = -178;

        sineTable[350] = -160;

        sineTable[351] = -142;

        sineTable[352] = -125;

        sineTable[353] = -107;

        sineTable[354] = -89;

        sineTable[355] = -71;

        sineTable[356] = -53;

        sineTable[357] = -35;

        // This is the last assignment. Values here climb back toward zero, which matches the wrap
        // to index 0 that tableIndex performs after a full turn.
        sineTable[358] = -17;
    }
}
