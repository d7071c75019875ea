/*
 * Workout step kinds with fixed integer codes running from 0 to 51 in declaration order; fromCode
 * resolves a stored code through a table built once when the enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum WorkoutStepType
{
    None(0),
    RunSlow(1),
    RunSteady(2),
    RunFast(3),
    RideSlow(4),
    RideSteady(5),
    RideFast(6),
    WalkSlow(7),
    WalkSteady(8),
    WalkFast(9),
    Lap(10),
    Extra(11),
    Current(12),
    BeginInterval(13),
    ActivityCompleted(14),
    WarmUp(15),
    CoolDown(16),
    Slow(17),
    Steady(18),
    Fast(19),
    Run(20),
    Ride(21),
    Walk(22),
    WarmUpRide(23),
    WarmUpRun(24),
    WarmUpWalk(25),
    CoolDownRide(26),
    CoolDownRun(27),
    CoolDownWalk(28),
    SevenMinuteWorkout1(29),
    SevenMinuteWorkout2(30),
    SevenMinuteWorkout3(31),
    SevenMinuteWorkout4(32),
    SevenMinuteWorkout5(33),
    SevenMinuteWorkout6(34),
    SevenMinuteWorkout7(35),
    SevenMinuteWorkout8(36),
    SevenMinuteWorkout9(37),
    SevenMinuteWorkout10(38),
    SevenMinuteWorkout11(39),
    SevenMinuteWorkout12(40),
    SevenMinuteWorkout13(41),
    SevenMinuteWorkout14(42),
    SevenMinuteWorkout15(43),
    SevenMinuteWorkout16(44),
    SevenMinuteWorkout17(45),
    SevenMinuteWorkout18(46),
    SevenMinuteWorkout19(47),
    SevenMinuteWorkout20(48),
    SevenMinuteWorkout21(49),
    SevenMinuteWorkout22(50),
    SevenMinuteWorkout23(51);

    private final int code;

    private static final SparseArray byCode = new SparseArray<WorkoutStepType>();

    static
    {
        // The null check keeps the first constant for each code, so a duplicated code would
        // resolve to the earlier one.
        for (WorkoutStepType type : EnumSet.allOf(WorkoutStepType.class))
            if (byCode.get(type.getCode()) == null)
                byCode.put(type.getCode(), type);
    }

    WorkoutStepType(int code)
    {
        this.code = code;
    }

    static WorkoutStepType getDefaultStep()
    {
        // Returns RunSlow, code 1, rather than None.
        return RunSlow;
    }

    static WorkoutStepType fromCode(int code)
    {
        // Codes outside 0 to 51, such as -1 or 52, give null rather than None, so callers must
        // handle a missing step.
        return (WorkoutStepType)byCode.get(code);
    }

    int getCode()
    {
        return code;
    }

    static WorkoutStepType getLastStep()
    {
        // SevenMinuteWorkout23 carries the highest code, 51, so looping from 0 to
        // getLastStep().getCode() covers every constant.
        return SevenMinuteWorkout23;
    }
}
