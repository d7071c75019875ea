/*
 * A rev-counting data handler whose only addition to its base class is an auto-zero callback that
 * does nothing.
 */
package activity.download;

public class SimpleDataHandler extends CrankWheelRevsHelper {

    public SimpleDataHandler(CharacteristicHelper.HelperHost host) {
        super(host);
    }

    @Override
    protected void onAutoZeroDetected() {
        // SimpleDataHandler provides no autozero capabilities
    }

}
