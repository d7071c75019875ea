package app.packet.field;

/**
 * One issue that fitness equipment reports about the user data it was sent.
 */
public interface IssueInfo {
}
