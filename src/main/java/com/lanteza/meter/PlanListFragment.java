/*
 * Lists the training plans as a single-column table and lets the user open, reorder, delete, copy
 * or create them. Table callbacks index TrainingPlans.getPlans() by row, so that shared list is
 * the data source. adjustItem fills a cell, applyItem opens the plan in an editable PlanActivity,
 * and canMove shows a popup whose moves edit the list in place, save the order and rebuild the
 * table. onCreate loads the progress icons and the plan-kind options offered by the options menu's
 * new-plan picker, and turns that menu on.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

public final class PlanListFragment extends GridPaneFragment {
	/**
	 * Loaded in onCreate and chosen by adjustItem according to how many of a plan's activities are
	 * flagged.
	 */
	private Drawable startedIcon;
	private Drawable doneIcon;
	/**
	 * Plan-kind choices keyed by PlanType code; the new-plan picker hands that code back to its
	 * listener.
	 */
	private OptionList planByKind;

	@Override
	void updateCreatedState() {
		// Rebuilds the table after the base update so the cells reflect the current plan list.
		super.updateCreatedState();

		// Update the table list.
		TableView.rebuildIfPresent(getGridView());
	}

	@Override
	int getColumnCount() {
		return 1;
	}

	@Override
	int getColumnWidth(int column) {
		// Returns the number of plans, read from the shared list on each call.
		return TrainingPlans.getPlanCount();
	}

	@Override
	int getRowCount() {
		return 1;
	}

	@Override
	int getItemSpan(int section, int row) {
		return 0;
	}

	@Override
	TableViewCell adjustItem(int section, int row, TableViewCell cell) {
		// A cell is created only when none is passed in for reuse. A reused cell has its text,
		// detail and image overwritten below, including a null image, so no old badge remains.
		if (cell == null) {
			cell = new TableViewCell(getContext());
			cell.setStyle(TableViewCell.CellStyle.Subtitle);
		}
		TrainingPlans plan = TrainingPlans.getPlans().get(row);
		cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);

		String txt = plan.getName().getString();
		// When debugEnabled is set the plan id is appended; for example, a plan named Base with id
		// 7 shows as "Base (7)".
		if (AppUtils.debugEnabled)
			txt += AppUtils.format(" (%d)", plan.getPlanId());

		cell.setText(txt);

		cell.setDetailText(plan.getDescription().getString());

		// All-flagged is tested first, so a fully flagged plan gets the done icon rather than the
		// started one.
		if (plan.allActivitiesFlagged()) {
			cell.setImage(doneIcon);
		} else if (plan.hasFlaggedActivity()) {
			cell.setImage(startedIcon);
		} else {
			cell.setImage(null);
		}
		return cell;
	}

	@Override
	void applyItem(int section, int row, TableViewCell cell) {
		// Create the intent.
		TrainingPlans plan = TrainingPlans.getPlans().get(row);
		// Opened as editable, the same as newly created or copied plans.
		PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
		intent.setPlanId(plan.getPlanId());
		intent.setEditable(true);

		// Start the activity.
		intent.start(getContext());
	}

	@Override
	boolean canMove(final int section, final int row, TableViewCell cell) {
		// Menu ids 0 to 3 drive the switch below. Cancel is added with addEntry and has no case,
		// so choosing it does nothing.
		PopupMenuWrapper menu = new PopupMenuWrapper(getContext(), cell);
		int entryCount = TrainingPlans.getPlans().size();
		// Move Up needs a plan above the row and Move Down needs one below it, so with a single
		// plan only Delete and Cancel appear.
		if (entryCount > 1 && row > 0) {
			menu.addItem(0, AppUtils.localize("MoveUp"));
		}
		if (entryCount > 1 && row < entryCount - 1) {
			menu.addItem(1, AppUtils.localize("MoveDown"));
		}
		menu.addItem(2, AppUtils.localize("Delete"));
		menu.addEntry(3, AppUtils.localize("Cancel"));

		menu.setListener(new PopupMenuWrapper.ItemClickListener() {
			@Override
			void onItemSelected(PopupMenuWrapper sender, int item) {
				switch (item) {
					case 0: {
						// Shift them.
						ArrayList<TrainingPlans> plans = TrainingPlans.getPlans();
						// Uses the row captured when the menu opened. Removing the plan and
						// reinserting it one slot earlier swaps it with its upper neighbor; for
						// example, [A, B, C] with row 2 becomes [A, C, B].
						TrainingPlans plan = plans.get(row);
						plans.remove(row);
						plans.add(row - 1, plan);
						// saveOrder runs on the reordered shared list before the table is rebuilt
						// from it.
						TrainingPlans.saveOrder();

						// Update the table.
						TableView.rebuildIfPresent(getGridView());
						break;
					}
					case 1: {
						// Shift them.
						ArrayList<TrainingPlans> plans = TrainingPlans.getPlans();
						TrainingPlans plan = plans.get(row);
						plans.remove(row);
						// After the removal, inserting at row + 1 moves the plan down one slot;
						// for example, [A, B, C] with row 0 becomes [B, A, C].
						plans.add(row + 1, plan);
						TrainingPlans.saveOrder();

						// Update the table.
						TableView.rebuildIfPresent(getGridView());
						break;
					}
					case 2: {
						// Delete the plan if allowed, otherwise show an error.
						ArrayList<TrainingPlans> plans = TrainingPlans.getPlans();
						// A row past the end of the list yields null, which falls through to the
						// error dialog just like a plan that refuses deletion.
						TrainingPlans plan = (row < plans.size()) ? plans.get(row) : null;
						// Only plans that pass canDelete are removed. Every other case shows
						// the error dialog.
						if (plan != null && plan.canDelete()) {
							plan.remove();
							TableView.rebuildIfPresent(getGridView());
						} else {
							FadingAlertDialog msgBox = new FadingAlertDialog(getContext());
							msgBox.setTitle(AppUtils.localize("CannotDeletePlanErrorTitle"));
							msgBox.setMessage(AppUtils.localize("CannotDeletePlanErrorMessage"));
							msgBox.setPositiveButton(AppUtils.localize("OK"));
							msgBox.show();
						}
						break;
					}
				}
			}
		});

		menu.show();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the icons.
		startedIcon = AppUtils.loadImage("plan_pane_plan_started" + ".png");
		doneIcon = AppUtils.loadImage("plan_pane_plan_done" + ".png");

		// Create the options.
		planByKind = OptionList.create();
		// Each option id is a PlanType code that the picker listener maps back with
		// PlanType.fromCode. Custom shows a localized blank name instead of a plan name.
		planByKind.addText(PlanType.FiveK.getCode(), TrainingPlans.getPlanName(PlanName.FiveK));
		planByKind.addText(PlanType.TenK.getCode(), TrainingPlans.getPlanName(PlanName.TenK));
		planByKind.addText(PlanType.HalfMarathon.getCode(), TrainingPlans.getPlanName(PlanName.HalfMarathon));
		planByKind.addText(PlanType.Marathon.getCode(), TrainingPlans.getPlanName(PlanName.Marathon));
		planByKind.addText(PlanType.Custom.getCode(), AppUtils.localize("StopwatchPageNameBlank"));

		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Add the sub-menu.
		SubMenu addMenu = menu.addSubMenu(AppUtils.localize("Add"));
		addMenu.setIcon(AppUtils.loadTintedImage("icon_add.png", ThemeColors.menuIconColor));
		addMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Add the copy item.
		addMenu.add(AppUtils.localize("PlanCopyPlan")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Create the menu.
				ItemPickerDialog menu = new ItemPickerDialog(getContext());
				menu.setTitle(AppUtils.localize("PlanCopyPlan"));

				// Fill the menu.
				for (TrainingPlans plan : TrainingPlans.getPlans())
					menu.addItem(plan.getPlanId(), plan.getName().getString());

				// Set up the listener.
				menu.setListener(new ItemPickerDialog.ItemListener() {
					// Picker item ids are plan ids, so the selection is looked up with
					// getPlanById, and a null result does nothing.
					@Override
					void onItemSelected(int item) {
						// Find the selected plan.
						TrainingPlans plan = TrainingPlans.getPlanById(item);
						if (plan != null) {
							TrainingPlans newPlan = new TrainingPlans(plan); // Copy
							// The copy is renamed with the localized copy format applied to the
							// source name, saved, and then opened by the id read after saving.
							newPlan.getName().setString(AppUtils.format(AppUtils.localize("SAEActivityCopyFmt"), plan.getName().getString()));
							newPlan.save();

							// Open the copy.
							PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
							intent.setPlanId(newPlan.getPlanId());
							intent.setEditable(true);
							intent.start(getContext());
						}
					}

					@Override
					Integer getSelectedIndex() {
						return null;
					}
				});

				// Show the menu.
				menu.show();
				return true;
			}
		});

		// Add the plan item.
		addMenu.add(AppUtils.localize("PlanNewPlan")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Create the menu.
				ItemPickerDialog raceDistanceMenu = new ItemPickerDialog(getContext());
				raceDistanceMenu.setTitle(AppUtils.localize("PlanNewPlan"));

				// Add the options.
				raceDistanceMenu.addItems(planByKind);

				// Set the listener.
				raceDistanceMenu.setListener(new ItemPickerDialog.ItemListener() {
					@Override
					void onItemSelected(int item) {
						// item is one of the PlanType codes added to planByKind in onCreate.
						switch (PlanType.fromCode(item)) {
							case FiveK: {
								// Each preset plan is created with a time of 0 and opened for
								// editing straight after creation.
								int time = 0;
								TrainingPlans plan = TrainingPlans.createFiveKPlan(time);

								// Open the plan.
								PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
								intent.setPlanId(plan.getPlanId());
								intent.setEditable(true);
								intent.start(getContext());
								break;
							}
							case TenK: {
								int time = 0;
								TrainingPlans plan = TrainingPlans.createTenKPlan(time);

								// Open the plan.
								PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
								intent.setPlanId(plan.getPlanId());
								intent.setEditable(true);
								intent.start(getContext());
								break;
							}
							case HalfMarathon: {
								int time = 0;
								TrainingPlans plan = TrainingPlans.createHalfMarathonPlan(time);

								// Open the plan.
								PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
								intent.setPlanId(plan.getPlanId());
								intent.setEditable(true);
								intent.start(getContext());
								break;
							}
							case Marathon: {
								int time = 0;
								TrainingPlans plan = TrainingPlans.createMarathonPlan(time);

								// Open the plan.
								PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
								intent.setPlanId(plan.getPlanId());
								intent.setEditable(true);
								intent.start(getContext());
								break;
							}
							case Custom: {
								// Open an empty plan.
								PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
								// Custom creates no plan here; the editor is opened with plan id 0
								// instead.
								intent.setPlanId(0);
								intent.setEditable(true);
								intent.start(getContext());
								break;
							}
						}
					}

					@Override
					Integer getSelectedIndex() {
						return null;
					}
				});

				// Show the menu.
				raceDistanceMenu.show();
				return true;
			}
		});

		// Add the cancel item.
		addMenu.add(AppUtils.localize("Cancel"));
	}
}
