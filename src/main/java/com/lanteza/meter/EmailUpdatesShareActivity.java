/*
 * Shows an editable email draft with recipient, subject and message rows, filled from the launch
 * intent's extras. Tapping a row opens an input dialog whose save writes the matching field and
 * refreshes just that cell. The submit menu item takes one of two paths chosen by the send extra:
 * in send mode it mails the draft, may finish the current run, and creates each attachment link
 * the settings enable for that run; otherwise it returns the edited fields to the caller in a
 * result intent. Back and up return the launch values instead, because only the submit path copies
 * edits into the result.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public final class EmailUpdatesShareActivity extends BaseChartScreen {

    private MarkerTable rows;
    /**
     * Working copies of the draft, read from the launch intent and then changed only by the input
     * dialogs.
     */
    private String subject;
    private String toList, message;
    /**
     * Filled with the launch values in onContentReady so back and up have a result to return;
     * submit overwrites its fields with the edits.
     */
    private ShareResultExtras resultExtras;

    @Override
    int getCellKind(int tableSection, int rowInSection) {
        return rows.indexOfPair(tableSection, rowInSection);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        ShareExtras params = new ShareExtras(getIntent());
        toList = params.getToList();
        subject = params.getSubject();
        message = params.getMessage();
        resultExtras = new ShareResultExtras();
        resultExtras.putToList(toList);
        resultExtras.putSubject(subject);
        resultExtras.putMessage(message);
        // The three rows carry kinds 0, 1 and 2, which getCell and onCellSelected map to
        // recipients, subject and message.
        rows = MarkerTable.create();
        rows.addValueNoData(0);
        rows.addValueNoData(1);
        rows.addValueNoData(2);
        setTitle(params.getTitle());
    }

    @Override
    void navigateUp() {
        super.navigateUp();
        ShareExtras params = new ShareExtras(getIntent());
        // In send mode, leaving without submitting sends nothing but still finishes the run when
        // the done flag is set; otherwise the caller gets the launch values and the screen closes
        // itself only when modal.
        if (params.isSend()) {
            if (params.isDone()) {
                RunModel.finishRun(false, false, false);
            }
        } else {
            setResult(RESULT_OK, resultExtras.getResultIntent());
            if (isModal()) finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same handling as navigateUp, so both ways of leaving behave alike.
        ShareExtras params = new ShareExtras(getIntent());
        if (params.isSend()) {
            if (params.isDone()) {
                RunModel.finishRun(false, false, false);
            }
        } else {
            setResult(RESULT_OK, resultExtras.getResultIntent());
            if (isModal()) finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The button title comes from the launch intent's submitButtonTitle extra.
        MenuItem submit = menu.add(new ShareExtras(getIntent()).getSubmitButtonTitle());
        submit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        submit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ShareExtras params = new ShareExtras(getIntent());
                if (params.isSend()) {
                    ApplicationLog.logLine("EmailUpdatesShareActivity share");
                    // The mail uses the fields as edited, with the OnDone context whose settings
                    // also decide which links are created below.
                    AutoMessageSettings.sendEmail(message, subject, toList, ActivityContext.OnDone);
                    if (params.isDone()) {
                        RunModel.finishRun(false, false, false);
                    }
                    // runID is -1 when the launch intent has no runID extra, and each link creator
                    // receives it unchanged; only the map link also gets the context.
                    int runID = params.getRunId();
                    ActivityContext onDone = ActivityContext.OnDone;
                    if (AutoMessageSettings.hasMapLink(onDone)) {
                        ActivityStore.createMapLink(runID, onDone);
                    }
                    if (AutoMessageSettings.hasGpxLink(onDone)) {
                        ActivityStore.createGpxLink(runID);
                    }
                    if (AutoMessageSettings.hasTcxLink(onDone)) {
                        ActivityStore.createTcxLink(runID);
                    }
                    if (AutoMessageSettings.hasFitLink(onDone)) {
                        ActivityStore.createFitLink(runID);
                    }
                    if (AutoMessageSettings.hasCsvLink(onDone)) {
                        ActivityStore.createCsvLink(runID);
                    }
                } else {
                    // Edits reach the result only here, so the caller sees them only after submit.
                    resultExtras.putToList(toList);
                    resultExtras.putSubject(subject);
                    resultExtras.putMessage(message);
                    setResult(RESULT_OK, resultExtras.getResultIntent());
                }
                // Both paths close a modal screen after submit; a non-modal one stays open.
                if (isModal()) finish();
                return true;
            }
        });
        return true;
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int tableSection, int rowInSection, TableViewCell cell) {
        int kind = rows.indexOfPair(tableSection, rowInSection);
        // Recipients and subject get the label-plus-detail style, while the message row is a plain
        // cell whose text is the whole message.
        if (cell==null) {
            if ((kind==0) || (kind==1)) {
                cell = new TableViewCell(getThisContext());
                cell.setStyle(TableViewCell.CellStyle.Value3);
            } else {
                cell = new TableViewCell(getThisContext());
            }
        }
        switch (kind) {
            case 0:
                cell.setText(AppUtils.getLocalizedString("EmailUpdatesToList"));
                cell.setDetailText(toList);
                break;
            case 1:
                cell.setText(AppUtils.getLocalizedString("EmailUpdatesSubject"));
                cell.setDetailText(subject);
                break;
            case 2:
                cell.setText(message);
                break;
        }
        return cell;
    }

    @Override
    void onCellSelected(int tableSection, int rowInSection, TableViewCell cell) {
        int kind = rows.indexOfPair(tableSection, rowInSection);
        switch (kind) {
            case 0:
                // dial is declared in this case but is in scope for the whole switch block, so the
                // later cases reuse it without declaring it.
                InputDialog dial = new InputDialog(getThisContext(), InputType.EmailAddress);
                dial.setTitle(AppUtils.getLocalizedString("EmailUpdatesToList"));
                dial.setCallback(new InputDialog.InputCallback() {
                    @Override
                    boolean isAcceptable(String input) {
                        // An empty recipient list is rejected, while the message dialog below
                        // accepts any input, including empty text.
                        return AppUtils.hasText(input);
                    }
                    @Override
                    String getInitialText() {
                        return toList;
                    }
                    @Override
                    void onSave(String text, boolean isUserInput) {
                        // Only saves from user input change the field; the refresh redraws just
                        // this cell, using the section and row captured from the tap.
                        if (isUserInput) {
                            toList = text;
                            TableView.refreshCellIn(getGridView(), tableSection, rowInSection);
                        }
                    }
                });
                dial.show();
                break;
            case 1:
                dial = new InputDialog(getThisContext(), InputType.EmailSubject);
                dial.setTitle(AppUtils.getLocalizedString("EmailUpdatesSubject"));
                dial.setCallback(new InputDialog.InputCallback() {
                    @Override
                    boolean isAcceptable(String input) {
                        // As with recipients, the subject must contain text.
                        return AppUtils.hasText(input);
                    }
                    @Override
                    String getInitialText() {
                        return subject;
                    }
                    @Override
                    void onSave(String text, boolean isUserInput) {
                        if (isUserInput) {
                            subject = text;
                            TableView.refreshCellIn(getGridView(), tableSection, rowInSection);
                        }
                    }
                });
                dial.show();
                break;
            case 2:
                dial = new InputDialog(getThisContext(), InputType.LongMessage);
                dial.setTitle(AppUtils.getLocalizedString("FacebookMessage"));
                dial.setCallback(new InputDialog.InputCallback() {
                    @Override
                    boolean isAcceptable(String input) {
                        return true;
                    }
                    @Override
                    String getInitialText() {
                        return message;
                    }
                    @Override
                    void onSave(String text, boolean isUserInput) {
                        if (isUserInput) {
                            message = text;
                            TableView.refreshCellIn(getGridView(), tableSection, rowInSection);
                        }
                    }
                });
                dial.show();
                break;
        }
    }

    @Override
    int getRowCount() { return rows.maxOrder(); }
    @Override
    int getRowHeight(int pairCount) { return rows.countMatching(pairCount); }
    @Override
    int getColumnCount() { return rows.size(); }

    /**
     * Builds the intent handed back through setResult, using the same extra names as ShareExtras
     * (toList, subject, message) passed through prefixKey; getRecipients and getBody are aliases
     * of getToList and getMessage.
     */
    static final class ShareResultExtras extends MeterActivity.IntentBase {
        ShareResultExtras() {}
        /**
         * Wraps a given intent so a returned result can be read.
         */
        ShareResultExtras(Intent intent) {
            super(intent);
        }
        Intent getResultIntent() {
            return getIntent();
        }
        void putToList(String value) {
            getResultIntent().putExtra(prefixKey("toList"), value);
        }
        void putMessage(String value) {
            getResultIntent().putExtra(prefixKey("message"), value);
        }
        void putSubject(String value) {
            getResultIntent().putExtra(prefixKey("subject"), value);
        }
        String getToList() { return getResultIntent().getStringExtra(prefixKey("toList")); }
        String getMessage() { return getResultIntent().getStringExtra(prefixKey("message")); }
        String getSubject() { return getResultIntent().getStringExtra(prefixKey("subject")); }
        String getRecipients() { return getToList(); }
        String getBody() { return getMessage(); }
    }

    /**
     * Reads and writes the extras of the intent that launches this screen; the no-argument
     * constructor targets this activity, and the Intent constructor wraps an intent that was
     * received.
     */
    static final class ShareExtras extends MeterActivity.ActivityIntent {
        ShareExtras() { super(EmailUpdatesShareActivity.class); }
        ShareExtras(Intent intent) { super(intent); }
        Intent getLaunchIntent() { return getIntent(); }
        /** The share screen's names for the extras below. */
        void setRecipients(String value) { putToList(value); }
        void setSubject(String value) { putSubject(value); }
        void setBody(String value) { putMessage(value); }
        void setTitleText(String value) { putTitle(value); }
        void setDoneTitle(String value) { putSubmitButtonTitle(value); }
        /** A mail has no length limit: the screen counts no characters unless asked. */
        void setCountCharacters(boolean value) { getLaunchIntent().putExtra(prefixKey("countCharacters"), value); }
        /**
         * Missing send and done flags read as false, so a launch without them takes the
         * return-to-caller path.
         */
        boolean isSend() {
            return getLaunchIntent().getBooleanExtra(prefixKey("send"), false);
        }
        boolean isDone() {
            return getLaunchIntent().getBooleanExtra(prefixKey("done"), false);
        }
        int getRunId() {
            // Returns -1 when no runID extra is present.
            return getLaunchIntent().getIntExtra(prefixKey("runID"), -1);
        }
        String getToList() {
            return getLaunchIntent().getStringExtra(prefixKey("toList"));
        }
        String getMessage() {
            return getLaunchIntent().getStringExtra(prefixKey("message"));
        }
        String getSubject() {
            return getLaunchIntent().getStringExtra(prefixKey("subject"));
        }
        String getTitle() { return getLaunchIntent().getStringExtra(prefixKey("title")); }
        String getSubmitButtonTitle() { return getLaunchIntent().getStringExtra(prefixKey("submitButtonTitle")); }
        void putSend(boolean value) {
            getLaunchIntent().putExtra(prefixKey("send"), value);
        }
        void putToList(String value) {
            getLaunchIntent().putExtra(prefixKey("toList"), value);
        }
        void putMessage(String value) {
            getLaunchIntent().putExtra(prefixKey("message"), value);
        }
        void putSubject(String value) {
            getLaunchIntent().putExtra(prefixKey("subject"), value);
        }
        void putTitle(String value) {
            getLaunchIntent().putExtra(prefixKey("title"), value);
        }
        void putSubmitButtonTitle(String value) {
            getLaunchIntent().putExtra(prefixKey("submitButtonTitle"), value);
        }
    }
}
