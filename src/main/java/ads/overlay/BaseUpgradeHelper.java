package ads.overlay;

/**
 * Size and padding of the close button, in dp.
 */
public class BaseUpgradeHelper {

    public final int size;
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingBottom;

    public BaseUpgradeHelper(int size, int paddingLeft, int paddingRight, int paddingBottom) {
        this.size = size;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }
}
