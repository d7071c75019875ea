/*
 * Lists four sharing options in one grouped section under a Share header. The labels array, the
 * doneKeys array and the switch in onRowClick are all indexed by row, so their orders must match.
 * A tap marks that row's setup step done and then starts the matching settings screen modally.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The sharing step of the setup: one row per way of sharing runs. A tap opens its settings and
 * records that the step was taken.
 */
public final class ShareSetupFragment extends LifecycleFragment {

    static final class ShareArguments extends LifecycleFragment.ModalArguments {

        ShareArguments() {
        }

        ShareArguments(Bundle bundle) {
            super(bundle);
        }
    }

    /**
     * This array is parallel to doneKeys and to the cases in onRowClick, so adding an option means
     * extending both arrays and the switch.
     */
    private static final String[] labels = {"SettingsFriends", "EmailUpdates", "Strava", "TabMyFitnessPal"};
    private static final String[] doneKeys = {"setupDidSignInFriends", "setupDidEmailUpdates", "setupDidStrava", "setupDidMyFitnessPal"};

    private TableView table;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        table = new TableView(requireContext());
        table.setStyle(TableView.TableStyle.Grouped);
        table.setDelegate(new TableView.TableDelegate() {
            @Override
            int numberOfSections() {
                return 1;
            }

            @Override
            int numberOfRows(int section) {
                return labels.length;
            }

            @Override
            int rowViewType(int section, int row) {
                // Every row uses view type 0, which matches the single type reported by
                // customViewTypeCount.
                return 0;
            }

            @Override
            int customViewTypeCount() {
                return 1;
            }

            @Override
            String headerText(int section) {
                return AppUtils.localize("Share");
            }

            @Override
            TableViewCell cellAt(int section, int row, TableViewCell cell) {
                if (cell == null) {
                    cell = new TableViewCell(requireContext());
                    // The accessory is set once, on a new cell, while the text is reset on every
                    // reuse.
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                }
                cell.setText(AppUtils.localize(labels[row]));
                return cell;
            }

            @Override
            void onRowClick(int section, int row, TableViewCell cell) {
                // The flag is written before the screen opens, so the step counts as taken even if
                // the user backs out.
                DoneFlagStore.markDone(doneKeys[row]);
                MeterActivity.ActivityIntent intent;
                switch (row) {
                    case 0:
                        intent = new FriendsSettingsActivity.FriendsSettingsRoute();
                        break;
                    case 1:
                        intent = new EmailUpdatesActivity.EmailUpdatesLauncher();
                        break;
                    case 2:
                        intent = new StravaActivity.StravaActivityRef();
                        break;
                    // The default case handles row 3, the last label; any row added later would
                    // open this same screen unless the switch gains a case.
                    default:
                        intent = new MyFitnessPalActivity.MyFitnessPalIntent();
                        break;
                }
                intent.setModal(true);
                intent.start(requireContext());
            }
        });
        return table;
    }

    @Override
    public void onDestroyView() {
        if (table != null) {
            // The table's data is cleared and the reference dropped, so the destroyed view is not
            // kept alive.
            table.clearData();
            table = null;
        }
        super.onDestroyView();
    }
}
