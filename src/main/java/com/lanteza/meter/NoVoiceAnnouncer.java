/*
 * Each override here ignores its numeric argument and queues the NoVoiceInstalled message part
 * instead of any spoken value. Because every call adds its own part, an announcement that touches
 * several metrics gets that message once per call. Only announceMetrics does more, and that only
 * adjusts spacing.
 */
package com.lanteza.meter;

/*
 * Announcer that says "no voice installed".
 *
 */
final class NoVoiceAnnouncer extends Announcer
{
    @Override
    void addHeartRate(int heartRate)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void announceMetrics(String sportName)
    {
        // Spacing is requested only outside intro-only mode; the message part is added in both
        // cases.
        if (!isIntroOnly())
        {
            setNeedsSpace(true);
        }
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addPaceGoFaster(double pace)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addPaceGoSlower(double pace)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addPace(double pace)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addPowerGoFaster(int power)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addPowerGoSlower(int power)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addPowerOk(int power)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addSpeedGoFaster(double speed)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addSpeedGoSlower(double speed)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addSpeed(double speed)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addStepCadenceGoFaster(int stepCadence)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addStepCadenceGoSlower(int stepCadence)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addStepCadence(int stepCadence)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addCycleCadenceGoFaster(int stepCadence)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addCycleCadenceGoSlower(int stepCadence)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addCycleCadence(int stepCadence)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addHeartRateGoFaster(int heartRate)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }

    @Override
    void addHeartRateGoSlower(int heartRate)
    {
        addPart(VoiceMessage.NoVoiceInstalled);
    }


}
