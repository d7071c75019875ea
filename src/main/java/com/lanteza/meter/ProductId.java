/*
 * Defines a fixed set of product identifiers, each carrying an integer code, with a lookup from
 * code back to constant. A static initializer builds the code-to-constant table once, when the
 * class loads; fromCode reads from that table and getCode goes the other way. Codes fall in bands:
 * 0, 100 through 146, 180 through 184, 190 through 195, 200 through 229 and 300 through 329. Each
 * FreeVoice code is the matching Voice code plus 100.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * Declaration order matters for the lookup table: if two constants ever shared a code, fromCode
 * would return the one declared earlier.
 */
enum ProductId {
    None(0),
    Pro(100),
    Rflkt(101),
    EliteFromFree(102),
    EliteFromPro(103),
    EliteFromElite(104),
    EliteMonth(105),
    EliteTwoYear(106),
    EliteFromPro2(107),
    EliteFromPro3(108),
    EliteFromFree2(109),
    EliteTwoMonth(110),
    EliteThreeMonth(111),
    EliteAndroid(112),
    EliteAndroidDay(113),
    EliteiOS(114),
    EliteGroup1Years1(115),
    EliteGroup2Years1(116),
    EliteGroup3Years1(117),
    EliteGroup3Months1(118),
    EliteGroup4Years1(119),
    EliteGroup4Months1(120),
    EliteGroup5Years1(121),
    EliteGroup5Months1(122),
    EliteGroup6Years1(123),
    EliteGroup6Months1(124),
    EliteGroup7Years1(125),
    EliteGroup7Months1(126),
    EliteGroup8Years1(127),
    EliteGroup8Months1(128),
    EliteGroup9Years1(129),
    EliteGroup9Months1(130),
    EliteGroup10Years1(131),
    EliteGroup11Years1(132),
    EliteGroup12Years1(133),
    EliteGroup13Years1(134),
    EliteGroup14Months1(135),
    EliteGroup15Months1(136),
    EliteGroup16Months1(137),
    EliteGroup17Months1(138),
    EliteGroup18Years1(139),
    EliteGroup19Years1(140),
    EliteGroup19Months1(141),
    EliteGroup20Years1(142),
    EliteGroup21Years1(143),
    EliteAndroidTrial(144),
    EliteGroup22Years1(145),
    EliteGroup23Years1(146),
    EliteTestAndroidWeeks1Minutes5(180),
    EliteTestAndroidMonths1Minutes5(181),
    EliteTestAndroidMonths3Minutes10(182),
    EliteTestAndroidMonths6Minutes15(183),
    EliteTestAndroidYears1Minutes30(184),
    EliteTestGroup1Weeks1Minutes3(190),
    EliteTestGroup1Months1Minutes5(191),
    EliteTestGroup1Months2Minutes10(192),
    EliteTestGroup1Months3Minutes15(193),
    EliteTestGroup1Months6Minutes30(194),
    EliteTestGroup1Years1Hours1(195),
    VoiceBritishElizabeth(200),
    VoiceBritishGraham(201),
    VoiceBritishLucy(202),
    VoiceArabicEnglishNizar(203),
    VoiceBritishPeter(204),
    VoiceBritishRachel(205),
    VoiceCanadianFrenchLouise(206),
    VoiceFrenchAlice(207),
    VoiceFrenchAntoine(208),
    VoiceFrenchBruno(209),
    VoiceFrenchClaire(210),
    VoiceFrenchJulie(211),
    VoiceFrenchMargaux(212),
    VoiceGermanJulia(213),
    VoiceGermanKlaus(214),
    VoiceGermanSarah(215),
    VoiceGermanAndreas(216),
    VoiceIndianEnglishDeepa(217),
    VoiceItalianChiara(218),
    VoiceItalianVittorio(219),
    VoiceItalianFabiana(220),
    VoiceAustralianEnglishTyler(221),
    VoiceUSEnglishHeather(222),
    VoiceUSEnglishLaura(223),
    VoiceUSEnglishRyan(224),
    VoiceUSEnglishTracy(225),
    VoiceUSEnglishMicah(226),
    VoiceUSEnglishSaul(227),
    VoiceUSEnglishWill(228),
    VoiceJapaneseSakura(229),
    FreeVoiceBritishElizabeth(300),
    FreeVoiceBritishGraham(301),
    FreeVoiceBritishLucy(302),
    FreeVoiceArabicEnglishNizar(303),
    FreeVoiceBritishPeter(304),
    FreeVoiceBritishRachel(305),
    FreeVoiceCanadianFrenchLouise(306),
    FreeVoiceFrenchAlice(307),
    FreeVoiceFrenchAntoine(308),
    FreeVoiceFrenchBruno(309),
    FreeVoiceFrenchClaire(310),
    FreeVoiceFrenchJulie(311),
    FreeVoiceFrenchMargaux(312),
    FreeVoiceGermanJulia(313),
    FreeVoiceGermanKlaus(314),
    FreeVoiceGermanSarah(315),
    FreeVoiceGermanAndreas(316),
    FreeVoiceIndianEnglishDeepa(317),
    FreeVoiceItalianChiara(318),
    FreeVoiceItalianVittorio(319),
    FreeVoiceItalianFabiana(320),
    FreeVoiceAustralianEnglishTyler(321),
    FreeVoiceUSEnglishHeather(322),
    FreeVoiceUSEnglishLaura(323),
    FreeVoiceUSEnglishRyan(324),
    FreeVoiceUSEnglishTracy(325),
    FreeVoiceUSEnglishMicah(326),
    FreeVoiceUSEnglishSaul(327),
    FreeVoiceUSEnglishWill(328),
    FreeVoiceJapaneseSakura(329);

    /**
     * Maps each int code to its constant. SparseArray keeps int keys without boxing and returns
     * null for a code with no entry.
     */
    private static final SparseArray byCode;
    /**
     * The integer given in each constant's declaration, not its ordinal.
     */
    private final int code;

    static {
        byCode = new SparseArray();
        // EnumSet.allOf iterates in declaration order, so None is visited first and
        // FreeVoiceJapaneseSakura last.
        Iterator it = EnumSet.allOf(ProductId.class).iterator();
        while (it.hasNext()) {
            ProductId productId = (ProductId) it.next();
            // Only the first constant seen for a code is stored, so a later duplicate would be
            // ignored rather than replace it.
            if (byCode.get(productId.getCode()) == null) {
                byCode.put(productId.getCode(), productId);
            }
        }
    }

    private ProductId(int code) {
        this.code = code;
    }

    /**
     * Looks up the table built at class load. It returns null for any code that is not declared,
     * such as 150 or 1. fromCode(0) gives None, not null, so callers must tell None apart from an
     * unknown code.
     */
    static ProductId fromCode(int code) {
        return (ProductId) byCode.get(code);
    }

    /**
     * Returns the declared code, for example 105 for EliteMonth and 329 for
     * FreeVoiceJapaneseSakura.
     */
    int getCode() {
        return this.code;
    }
}
