package app.user;

/**
 * The kind of user data a request sends; it is sent as its code.
 */
public interface UserDataType extends UserInfo {
}
