package app.issues;

import java.util.ArrayList;

import app.packet.field.IssueInfo;

/**
 * The issues a device reported, in the order they came.
 */
public class IssueList extends ArrayList<IssueInfo> {
}
