package app.user;

/**
 * A piece of user data for fitness equipment, sent as its one-byte code.
 */
public interface UserInfo {

    int getValue();
}
