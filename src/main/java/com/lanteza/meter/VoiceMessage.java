package com.lanteza.meter;

/**
 * The recorded clips an AudioList can hold. Invalid marks no clip; its code is -1.
 */
enum VoiceMessage
{
    Invalid(-1),
    Intro(0),
    IntroInterval(1),
    IntroLap(2),
    IntroSplit(3),
    IntroStart(4),
    IntroStop(5),
    IntroTargetGoFaster(6),
    IntroTargetGoSlower(7),
    IntroTargetOK(8),
    KeepAliveSilence(9),
    NoVoiceInstalled(10),
    Space(11),
    SpaceBluetooth(12),
    Start(13),
    Stop(14),
    Stopped(15),
    Lap(16);

    private final int code;

    VoiceMessage(int code)
    {
        this.code = code;
    }

    int getCode()
    {
        return code;
    }

    static boolean isValid(VoiceMessage message)
    {
        return message != null && message != Invalid;
    }
}
