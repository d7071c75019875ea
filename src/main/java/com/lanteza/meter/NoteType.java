/*
 * Defines the note identifiers as enum constants that each carry an integer code. A SparseArray
 * maps each code back to its constant, so a stored code can be turned into a constant through
 * fromCode. The table is filled once in a static block while the enum initialises, and getCode
 * gives the reverse mapping.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

//--------------------------------------------------------
// NoteType - Note identifiers keyed by integer code
//--------------------------------------------------------

enum NoteType
{
	/**
	 * Codes run from 0 to 151 in declaration order. Lookups use the stored code, not the ordinal,
	 * so reordering constants keeps fromCode results as long as each code stays the same.
	 */
	NotesNone(0),
	Notes5K1(1),
	Notes5K2(2),
	Notes5K3(3),
	Notes5K4(4),
	Notes5K5(5),
	Notes5K6(6),
	Notes5K7(7),
	Notes5K8(8),
	Notes5K9(9),
	Notes5K10(10),
	Notes5K11(11),
	Notes5K12(12),
	Notes5K13(13),
	Notes5K14(14),
	Notes5K15(15),
	Notes5K16(16),
	Notes5K17(17),
	Notes5K18(18),
	Notes5K19(19),
	Notes5K20(20),
	Notes5K21(21),
	Notes5K22(22),
	Notes5K23(23),
	Notes5K24(24),
	Notes5K25(25),
	Notes5K26(26),
	Notes5K27(27),
	Notes5K28(28),
	Notes5K29(29),
	Notes5K30(30),
	Notes10K1(31),
	Notes10K2(32),
	Notes10K3(33),
	Notes10K4(34),
	Notes10K5(35),
	Notes10K6(36),
	Notes10K7(37),
	Notes10K8(38),
	Notes10K9(39),
	Notes10K10(40),
	Notes10K11(41),
	Notes10K12(42),
	Notes10K13(43),
	Notes10K14(44),
	Notes10K15(45),
	Notes10K16(46),
	Notes10K17(47),
	Notes10K18(48),
	Notes10K19(49),
	Notes10K20(50),
	Notes10K21(51),
	Notes10K22(52),
	Notes10K23(53),
	Notes10K24(54),
	Notes10K25(55),
	Notes10K26(56),
	Notes10K27(57),
	Notes10K28(58),
	Notes10K29(59),
	Notes10K30(60),
	Notes10K31(61),
	Notes10K32(62),
	Notes10K33(63),
	Notes10K34(64),
	Notes10K35(65),
	Notes10K36(66),
	Notes10K37(67),
	Notes10K38(68),
	Notes10K39(69),
	Notes10K40(70),
	NotesHalf1(71),
	NotesHalf2(72),
	NotesHalf3(73),
	NotesHalf4(74),
	NotesHalf5(75),
	NotesHalf6(76),
	NotesHalf7(77),
	NotesHalf8(78),
	NotesHalf9(79),
	NotesHalf10(80),
	NotesHalf11(81),
	NotesHalf12(82),
	NotesHalf13(83),
	NotesHalf14(84),
	NotesHalf15(85),
	NotesHalf16(86),
	NotesHalf17(87),
	NotesHalf18(88),
	NotesHalf19(89),
	NotesHalf20(90),
	NotesHalf21(91),
	NotesHalf22(92),
	NotesHalf23(93),
	NotesHalf24(94),
	NotesHalf25(95),
	NotesHalf26(96),
	NotesHalf27(97),
	NotesHalf28(98),
	NotesHalf29(99),
	NotesHalf30(100),
	NotesHalf31(101),
	NotesHalf32(102),
	NotesHalf33(103),
	NotesHalf34(104),
	NotesHalf35(105),
	NotesHalf36(106),
	NotesHalf37(107),
	NotesHalf38(108),
	NotesHalf39(109),
	NotesHalf40(110),
	NotesMarathon1(111),
	NotesMarathon2(112),
	NotesMarathon3(113),
	NotesMarathon4(114),
	NotesMarathon5(115),
	NotesMarathon6(116),
	NotesMarathon7(117),
	NotesMarathon8(118),
	NotesMarathon9(119),
	NotesMarathon10(120),
	NotesMarathon11(121),
	NotesMarathon12(122),
	NotesMarathon13(123),
	NotesMarathon14(124),
	NotesMarathon15(125),
	NotesMarathon16(126),
	NotesMarathon17(127),
	NotesMarathon18(128),
	NotesMarathon19(129),
	NotesMarathon20(130),
	NotesMarathon21(131),
	NotesMarathon22(132),
	NotesMarathon23(133),
	NotesMarathon24(134),
	NotesMarathon25(135),
	NotesMarathon26(136),
	NotesMarathon27(137),
	NotesMarathon28(138),
	NotesMarathon29(139),
	NotesMarathon30(140),
	NotesMarathon31(141),
	NotesMarathon32(142),
	NotesMarathon33(143),
	NotesMarathon34(144),
	NotesMarathon35(145),
	NotesMarathon36(146),
	NotesMarathon37(147),
	NotesMarathon38(148),
	NotesMarathon39(149),
	NotesMarathon40(150),
	NotesSevenMinuteWorkout(151);


	/** Maps integer codes to NoteType values. */
	static private final SparseArray valuesByCode = new SparseArray();
	
	/** The backing integer code. */
	private final int code;
	 
    /**
     * Runs after every constant is built and after valuesByCode is initialised, because static
     * initialisers run in textual order. This block must stay below that field's declaration.
     */
    static
    {
        for (NoteType lTypeEntry : EnumSet.allOf(NoteType.class))
        {
            // Only the first constant with a given code is stored, so a later constant reusing a
            // code would never be returned by fromCode.
            if (valuesByCode.get(lTypeEntry.getCode()) == null)
            {
	            valuesByCode.put(lTypeEntry.getCode(), lTypeEntry);
            }
        }
    }

	private NoteType(int code)
	{
		this.code = code;
	}

	/**
	 * The first mode skips NotesNone, so the span from getFirstMode to getLastMode covers codes 1
	 * to 151.
	 */
	static NoteType getFirstMode(){ return Notes5K1; }
	static NoteType getLastMode(){ return NotesSevenMinuteWorkout; }

    /**
     * Returns null for a code with no constant, such as a negative code or one above 151, since
     * SparseArray.get yields null for missing keys.
     */
    static NoteType fromCode(int code)
    {
        return (NoteType)valuesByCode.get(code);
    }
	
	int getCode(){ return code; }
}
