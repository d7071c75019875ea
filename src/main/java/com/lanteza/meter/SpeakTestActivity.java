/*
 * Shows a grouped table with three rows for trying text-to-speech: one to enter text, one to play
 * it and one to stop. The row contents, and the kind of each cell, come from a MarkerTable built
 * in onContentReady. The ids 0, 1 and 2 passed to addValue there are the same numbers the switches
 * in getCell and onCellSelected test. Saving text in the input dialog refreshes its row and starts
 * speaking at once. Playback goes through one TtsSpeaker at a time, which stopSpeaking tears down
 * under a lock.
 */
package com.lanteza.meter;

import android.view.Gravity;

public final class SpeakTestActivity extends BaseChartScreen {
	/**
	 * The speaker's own onFinished calls this as well as the UI, hence the lock. Clearing the
	 * callback before dropping the task means a stopped task no longer calls back into this
	 * screen.
	 */
	private void stopSpeaking() {
		synchronized (lock) {
			if (speechTask != null) {
				speechTask.stop();
				speechTask.setCallback(null);
				speechTask = null;
			}
		}
	}

	private void startSpeaking() {
		// Empty text starts nothing. Otherwise any running speaker is stopped first, so only one
		// speaks at a time.
		if (AppUtils.hasText(speakText)) {
			stopSpeaking();
			speechTask = new TtsSpeaker();
			speechTask.setCallback(new TtsSpeaker.SpeakerCallback() {
				@Override
				void onFinished(TtsSpeaker task) {
					stopSpeaking();
				}
			});
			speechTask.speak(speakText);
		}
	}

	private void onStopClicked() {
		stopSpeaking();
	}

	@Override
	int getCellKind(int rowIndex, int colIndex) {
		return itemModel.indexOfPair(rowIndex, colIndex);
	}

	@Override
	void onContentReady() {
		super.onContentReady();
		getGridView().setStyle(TableView.TableStyle.Grouped);
		itemModel = MarkerTable.create();
		itemModel.addMarker();
		itemModel.addValue(0, AppUtils.getLocalizedString("SpeakTestEnterText"));
		itemModel.addMarker();
		itemModel.addValue(1, AppUtils.getLocalizedString("Play"));
		itemModel.addMarker();
		itemModel.addValue(2, AppUtils.getLocalizedString("StopButtonRunViewLabel"));
		setTitle(AppUtils.getLocalizedString("SpeakTest"));
	}

	@Override
	void updateLaunchState() {
		super.updateLaunchState();
		TableView.rebuildIfPresent(getGridView());
	}

	@Override
	TableViewCell getCell(int rowIndex, int colIndex, TableViewCell recycledCell) {
		final int rowKind = itemModel.indexOfPair(rowIndex, colIndex);
		TableViewCell cell;
		if (recycledCell != null) {
			cell = recycledCell;
		} else {
			cell = new TableViewCell(getThisContext());
		}
		switch (rowKind) {
			case 0:
				// With no text yet, the row shows its prompt in the reset title color. Once text
				// exists, it shows the text itself.
				if (AppUtils.isEmpty(speakText)) {
					cell.setText(itemModel.findText(rowIndex, colIndex));
					cell.resetTitleColor();
				} else {
					cell.setText(speakText);
					cell.updateTitleColor();
				}
				break;
			case 1:
				cell.setText(itemModel.findText(rowIndex, colIndex));
				cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case 2:
				cell.setText(itemModel.findText(rowIndex, colIndex));
				cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
				break;
			default:
				break;
		}
		return cell;
	}

	@Override
	void onCellSelected(final int rowIndex, final int colIndex, TableViewCell cell) {
		final int rowKind = itemModel.indexOfPair(rowIndex, colIndex);
		switch (rowKind) {
			case 0:
				InputDialog dialog = new InputDialog(getThisContext(), InputType.LongMessage);
				dialog.setTitle(itemModel.findText(rowIndex, colIndex));
				final InputDialog.InputCallback callback = new InputDialog.InputCallback() {
					@Override
					boolean isAcceptable(String text) {
						return true;
					}

					@Override
					String getInitialText() {
						return speakText;
					}

					@Override
					void onSave(String text, boolean isSaved) {
						// A cancelled dialog leaves both the text and the playback unchanged.
						if (!isSaved) {
							return;
						}
						speakText = text;
						TableView gridView = getGridView();
						TableView.refreshCellIn(gridView, rowIndex, colIndex);
						startSpeaking();
					}
				};
				dialog.setCallback(callback);
				dialog.show();
				break;
			case 1:
				startSpeaking();
				break;
			case 2:
				onStopClicked();
				break;
			default:
				break;
		}
	}

	private final Object lock = new Object();
	private TtsSpeaker speechTask;
	private MarkerTable itemModel;
	/**
	 * Static, so entered text outlives this screen and reappears the next time it opens.
	 */
	private static String speakText;

	@Override
	int getRowCount() {
		return itemModel.maxOrder();
	}

	@Override
	int getRowHeight(int rowIndex) {
		return itemModel.countMatching(rowIndex);
	}

	@Override
	int getColumnCount() {
		return itemModel.size();
	}

	static final class SpeakTestLauncher extends ActivityIntent {
		SpeakTestLauncher() {
			super(SpeakTestActivity.class);
		}
	}
}
