/*
 * Shows the email-update messages from EmailUpdatesMailbox as a table with a status bar on top,
 * and lets the user refresh, open settings or compose a message. A hub subscription for the
 * mailbox-updated notification reloads the list while the screen exists, and onDestroy removes it.
 * On the first resume, when no recipients are set up and internet access is not off, settings are
 * opened after requestAdLoad reports back. A message composed in ComposeActivity comes back
 * through onActivityResult and is sent with the stored subject.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class EmailUpdatesActivity extends BaseChartScreen {
    static final class EmailUpdatesLauncher extends MeterActivity.ActivityIntent {
        EmailUpdatesLauncher() {
            super(EmailUpdatesActivity.class);
        }
    }

    /**
     * Row cell with the title on the left and the amount on the right of one line, and the
     * subtitle on a line below; both lines use the cell's horizontal inset.
     */
    private static final class UpdateCell extends TableViewCell {
        private ThemedTextView titleLabel2;
        private ThemedTextView amountLabel;
        private ThemedTextView subtitleLabel;

        UpdateCell(final Context context) {
            super(context);
            init(context);
        }

        private void init(final Context context) {
            final LinearLayout contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);

            final SplitLayout titleAmountLayout = new SplitLayout(context);
            titleLabel2 = new ThemedTextView(context);
            titleAmountLayout.setPrimaryView(titleLabel2);
            amountLabel = new ThemedTextView(context);
            amountLabel.setTextColor(ThemeColors.rgba(0.0, 100.0/255.0, 1.0, 1.0));
            titleAmountLayout.setSecondaryView(amountLabel);
            final LinearLayout.LayoutParams titleAmountParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            titleAmountParams.setMargins(horizontalInset, 0, horizontalInset, 0);
            contentLayout.addView(titleAmountLayout, titleAmountParams);

            subtitleLabel = new ThemedTextView(context);
            subtitleLabel.setTextColor(ThemeColors.detailTextColor);
            final LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            subtitleParams.setMargins(horizontalInset, 0, horizontalInset, 0);
            contentLayout.addView(subtitleLabel, subtitleParams);

            setStyle(CellStyle.Default);
            setContentView(contentLayout);
        }

        void setSubtitle(final String value) {
            subtitleLabel.setText(value);
        }

        void setAmount(final String value) {
            amountLabel.setText(value);
        }

        void setTitle(final String value) {
            titleLabel2.setText(value);
        }
    }

    /**
     * MetricSlot entries from the mailbox; stays null until sending is allowed, which keeps the
     * table down to the status row.
     */
    private ArrayList updates;
    /**
     * Worked out once in onContentReady and cleared on first use, so settings open automatically
     * at most once per activity instance.
     */
    private boolean showSetupPrompt;
    private NotificationListener mailboxListener;

    private void reloadUpdates() {
        updates = EmailUpdatesMailbox.getMessages();
        TableView.rebuildIfPresent(getGridView());
    }

    private void syncMailbox() {
        // Does nothing while actions are blocked or sending is not allowed.
        if (!AppUtils.isActionBlocked() && AutoMessageSettings.isSendingAllowed()) {
            EmailUpdatesMailbox.notifyUpdated();
        }
    }

    private void openSettings() {
        MeterActivity.ActivityIntent launcher = new EmailUpdatesSettingsActivity.SettingsLauncher();
        launcher.setModal(true);
        launcher.start(getThisContext());
    }

    @Override
    int getCellKind(int section, int row) {
        // Row 0 is the status bar and every other row an update; getCell casts the cell by row, so
        // the two kinds keep the two cell classes apart.
        if (row == 0) return 0;
        else return 1;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localized("TabEmailUpdates"));

        EventHub.subscribe("EmailUpdatesMailboxUpdatedNotification", mailboxListener = new NotificationListener() {
            @Override
            public void onNotification(final String name, final Object object) {
                switch (name) {
                    case "EmailUpdatesMailboxUpdatedNotification":
                        reloadUpdates();
                        break;
                }
            }
        });

        showSetupPrompt = !AutoMessageSettings.hasRecipients() && !UserActivity.isInternetAccessOff();
    }

    @Override
    void onResumeState() {
        super.onResumeState();
        if (showSetupPrompt) {
            showSetupPrompt = false;
            // Opening settings is deferred to the requestAdLoad callback rather than done during
            // the resume.
            requestAdLoad(0.1, new AsyncRunner.DoneCallback() {
                @Override
                void onResult(Object context) { openSettings(); }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code is accepted; the only request started here uses 0. Cancelled or empty
        // results send nothing.
        if (resultCode == RESULT_OK && data != null) {
            final ComposeActivity.ComposeResult outMail = new ComposeActivity.ComposeResult(data);
            AutoMessageSettings.sendEmail(outMail.getMessageText(), AutoMessageSettings.getSubject(), null, ActivityContext.Unknown);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuItem send = menu.add(AppUtils.localized("AutoMessageCompose"));
        send.setIcon(AppUtils.iconNamed("icon_compose.png", ThemeColors.iconTintColor));
        send.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        send.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!AppUtils.isActionBlocked()) {
                    final ComposeActivity.ComposeLauncher composeMail = new ComposeActivity.ComposeLauncher();
                    composeMail.setTitleText(AppUtils.localized("AutoMessageCompose"));
                    composeMail.setSendButtonTitle(AppUtils.localized("Send"));
                    composeMail.setModal(true);
                    composeMail.startForResult(EmailUpdatesActivity.this, 0);
                }
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mailboxListener != null) {
            // Stops the hub from calling reloadUpdates after this screen is destroyed.
            EventHub.unsubscribeAll(mailboxListener);
            mailboxListener = null;
        }
        updates = null;
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();

        // Loads the messages only once, and only when sending is allowed; later changes arrive
        // through reloadUpdates.
        if (AutoMessageSettings.isSendingAllowed() && updates == null) {
            updates = EmailUpdatesMailbox.getMessages();
        }

        getGridView().setStyle(TableView.TableStyle.Plain);
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(final int section, final int row, TableViewCell cell) {
        if (cell == null) {
            if (row == 0) {
                // Created once for row 0; its refresh button triggers syncMailbox and its settings
                // button opens settings.
                cell = new RefreshSettingsBar(getThisContext());
                ((RefreshSettingsBar) cell).setListener(new RefreshSettingsBar.RefreshSettingsListener() {
                    @Override
                    void onRefresh(final RefreshSettingsBar refresher) { syncMailbox(); }

                    @Override
                    void onSettings(final RefreshSettingsBar refresher) { openSettings(); }
                });
            }
            else {
                cell = new UpdateCell(getThisContext());
            }
        }

        if (row == 0) {
            String status;
            // Checked in order: when sending is allowed the default body is shown, otherwise the
            // first matching reason why it is not (internet off, not enabled, not registered).
            if      (AutoMessageSettings.isSendingAllowed()) status = AutoMessageSettings.getDefaultBody();
            else if (UserActivity.isInternetAccessOff()) status = AppUtils.localized("InternetAccessOffTitle");
            else if (!AutoMessageSettings.isEnabled()) status = AppUtils.localized("EmailUpdatesNotEnabledMsg");
            else                                  status = AppUtils.localized("EmailUpdatesNotRegisteredMsg");

            ((RefreshSettingsBar) cell).setText(status);
        }
        else {
            String title = null;
            String value = null;
            String subtitle = null;

            // Update rows are offset by one for the status row, so row 1 shows updates[0]. With no
            // updates all three fields are set to null and the cell shows nothing.
            if (!updates.isEmpty()) {
                final MetricSlot update = (MetricSlot) updates.get(row - 1);
                title = update.getLabel();
                value = update.getValue();
                // The sensor's interval since now is negated before being formatted as elapsed
                // time.
                subtitle = TimeFormat.formatElapsed(-update.getSensor().timeIntervalSinceNow());
            }

            final UpdateCell updateCell = (UpdateCell) cell;
            updateCell.setTitle(title);
            updateCell.setSubtitle(subtitle);
            updateCell.setAmount(value);
        }

        return cell;
    }

    @Override
    int getRowCount() { return 2; }
    @Override
    int getRowHeight(int i) { return (updates != null ? updates.size() : 0) + 1; }
    @Override
    int getColumnCount() { return 1; }
}
