/*
 * Adapter availability states; isUsable returns true only for the two states where LE is present,
 * whether enabled or not.
 */
package app.bluetooth;

public enum  BtleAdapterState
{
    BT_NOT_SUPPORTED,
    BTLE_ENABLED,
    BTLE_NOT_ENABLED,
    BTLE_NOT_SUPPORTED;

    public boolean isUsable()
    {
        if( this == BTLE_ENABLED || this == BTLE_NOT_ENABLED )
        {
            return true;
        }
        return false;
    }
}
