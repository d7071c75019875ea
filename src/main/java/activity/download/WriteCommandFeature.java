/*
 * Base for helpers that send raw command bytes. The host must be a CommandHandler, so getHost can
 * narrow its type.
 */
package activity.download;

public abstract class WriteCommandFeature extends CharacteristicHelper {

    public WriteCommandFeature(CommandHandler host) {
        super(host);
    }

    @Override
    protected CommandHandler getHost() {
        return (CommandHandler) super.getHost();
    }

    /**
     * Returns whatever the host's send call reports.
     */
    protected boolean writeCommand(String tag, byte[] bytes)  {
        return getHost().send(tag, bytes);
    }

    public interface CommandHandler extends HelperHost {
        boolean send(Object object, byte[] bytes);
    }

}
