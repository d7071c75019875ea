/*
 * Stores email messages in the emailUpdatesMailbox table and can keep an in-memory list of them as
 * MetricSlot records, newest first. addMessage inserts a row and prepends it to the list only when
 * loadMessages has built one. It then publishes an update notification and trims the table to the
 * newest 50 rows. clearMessages drops the list. getMessages and notifyUpdated do nothing useful
 * unless AutoMessageSettings allows sending.
 */
package com.lanteza.meter;

import java.util.ArrayList;

/// Archives email messages.
abstract class EmailUpdatesMailbox {
	static void addMessage(final String message, final String subject, final String toList) {
		final int limit = 50;
		final Timestamp timestamp = Timestamp.now();
		SQLStatement statement = SQLStatement.getCachedStatement(
				"INSERT INTO emailUpdatesMailbox(timestamp, subject, toList, message) VALUES (?, ?, ?, ?)");
		statement.bindUtcDate(timestamp);
		statement.bindString(subject);
		statement.bindString(toList);
		statement.bindString(message);
		statement.step();

		// The new row id becomes the slot's sensor id, so list entries line up with table rows.
		int messageID = SQLStatement.lastInsertRowId();
		statement.deactivate();

		// Message fields are packed into MetricSlot: sensor id is the row id, sensor is the
		// timestamp, label is the subject, unit is the recipient list and value is the body.
		final MetricSlot sensor = new MetricSlot();
		sensor.setSensorId(messageID);
		sensor.setSensor(timestamp);
		sensor.setLabel(subject);
		sensor.setUnit(toList);
		sensor.setValue(message);
		// The list is touched only if it was loaded; otherwise the row is stored in the table
		// alone.
		if (mailboxMessages != null)
			mailboxMessages.add(0, sensor);
		EventHub.publish("EmailUpdatesMailboxUpdatedNotification");

		// Walks the 50 newest ids in descending order, so when the loop ends messageID holds the
		// smallest of them.
		statement = SQLStatement.getCachedStatement(
				"SELECT messageID FROM emailUpdatesMailbox ORDER BY messageID DESC LIMIT ?");
		statement.bindInt(limit);
		messageID = 0;
		int count = 0;
		while (statement.step()) {
			messageID = statement.columnInt();
			count++;
		}
		statement.deactivate();

		// Fewer than 50 rows means nothing to trim. Example: with ids 1 to 60 the loop stops at
		// 11, and the delete removes ids 1 to 10, leaving 50 rows.
		if (count < limit)
			return;
		statement = SQLStatement.getCachedStatement("DELETE FROM emailUpdatesMailbox WHERE messageID < ?");
		statement.bindInt(messageID);
		statement.step();
		statement.deactivate();
	}

	private static ArrayList mailboxMessages;

	static void loadMessages() {
		ApplicationLog.logDebug("EmailUpdatesMailbox init");
		mailboxMessages = new ArrayList();
		SQLStatement statement = new SQLStatement(
				"SELECT messageID, timestamp, subject, toList, message FROM emailUpdatesMailbox ORDER BY messageID");
		while (statement.step()) {
			final MetricSlot sensor = new MetricSlot();
			sensor.setSensorId(statement.columnInt());
			sensor.setSensor(statement.columnUtcDate());
			sensor.setLabel(statement.columnString());
			sensor.setUnit(statement.columnString());
			sensor.setValue(statement.columnString());
			// Rows arrive in ascending id order and each one after the first goes to index 0, so
			// the list ends up newest first, matching the prepend in addMessage.
			if (!mailboxMessages.isEmpty())
				mailboxMessages.add(0, sensor);
			else
				mailboxMessages.add(sensor);
		}
		// This statement was built with new rather than taken from the cache, and it is closed
		// instead of deactivated.
		statement.close();
	}

	static void clearMessages() {
		mailboxMessages = null;
	}

	static ArrayList getMessages() {
		// Returns a copy of the list, or null when sending is not allowed or the list was never
		// loaded or has been cleared.
		return AutoMessageSettings.isSendingAllowed() && mailboxMessages != null ? new ArrayList(mailboxMessages) : null;
	}

	static void notifyUpdated() {
		if (!AutoMessageSettings.isSendingAllowed())
			return;
		EventHub.publish("EmailUpdatesMailboxUpdatedNotification");
	}
}
