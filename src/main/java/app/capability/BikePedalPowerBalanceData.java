package app.capability;

/**
 * Tag interface to label all messages of this type
 *
 */
public interface BikePedalPowerBalanceData extends SpeedControl.SpeedReading{
}
