package ads.overlay;

/**
 * Hears a tap on the close button.
 */
public interface CloseListener {

    void onClose();
}
