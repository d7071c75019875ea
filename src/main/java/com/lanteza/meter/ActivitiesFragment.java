/*
 * Shows the enabled training plans and the listed user activities in a sectioned grid. Taps are
 * handled according to one of four modes, fixed in onCreate from the fragment arguments: plan
 * selection, delegate (pick one activity and return it to the caller), reassigning the activity of
 * a stored run, or normal editing. populateList builds listModel, and the grid callbacks
 * (getRowCount, getColumnWidth, getLabel, adjustItem) read it back as sections and rows. In normal
 * mode a tap opens the plan or activity editor; in the other modes it goes through onItemSelected,
 * which stores the choice, moves the checkmark and finishes a modal host. selectedActivityId
 * drives checkmarks, the first-start replay and scrolling, and editor results can update it.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class ActivitiesFragment extends GridPaneFragment
{
	/**
	 * Replaced with a new table by each populateList call; every grid callback reads its section
	 * and row data from it.
	 */
	private MarkerTable listModel;

	/**
	 * Set in selection mode: plan rows become selectable, and choosing an activity updates the
	 * app-wide selected activity.
	 */
	private boolean plansMode;
	/**
	 * Set when the chosen activity id is to be handed back to the caller as the result.
	 */
	private boolean delegateMode;
	/**
	 * Id of the run whose activity is being reassigned, or -1 outside that mode; the mode checks
	 * test it through ActivityStore.hasRun.
	 */
	private int runId;

	/**
	 * Hides the Add menu; set from the arguments or by a failed feature tier check.
	 */
	private boolean addDisabled;
	/**
	 * Chosen in onCreate and applied to the grid in onCreateView.
	 */
	private TableView.TableStyle listStyle;

	/**
	 * Id of the activity shown with a checkmark; 0 when nothing is selected.
	 */
	private int selectedActivityId;

	/**
	 * Closes the hosting activity only when the fragment is shown modally; otherwise the fragment
	 * stays on screen after a selection.
	 */
	private void finishHost()
	{
		if (isModal())
		{
			Activity hostActivity = getActivity();
			if (hostActivity != null)
				hostActivity.finish();
		}
	}

	/**
	 * True only when none of the three selecting modes applies; in normal mode taps open editors
	 * instead of recording a choice.
	 */
	private boolean isNormalMode()
	{
		return plansMode == false
				&& ActivityStore.hasRun(runId) == false
				&& delegateMode == false;
	}

	private boolean isSelecting()
	{
		return isNormalMode() == false;
	}

	/**
	 * The model is rebuilt before the grid, so the grid reads the new sections and rows.
	 */
	private void reloadList()
	{
		populateList();
		TableView.rebuildIfPresent(getGridView());
	}

	// Section 0 lists the enabled plans, section 1 the activities.
	private void populateList()
	{
		listModel = MarkerTable.create();

		// The Plans header is added only when the first enabled plan is found, so with no enabled
		// plans section 0 gets no marker and no rows.
		boolean hasPlans = false;
		if (plansMode && TrainingPlans.isPlanAvailable())
		{
			ArrayList<TrainingPlans> plans = TrainingPlans.getPlans();
			for (int i = 0; i < plans.size(); ++i)
			{
				TrainingPlans plan = plans.get(i);
				if (plan.isPlanEnabled())
				{
					if (hasPlans == false)
					{
						hasPlans = true;
						listModel.addMarkerFor(0, AppUtils.localize("Plans"));
					}

					listModel.addValue(0, plan);
				}
			}
		}

		ArrayList<UserActivity> activities = UserActivity.getActivities(true);
		// With plans present the activities get a localized header; without them section 1 is
		// added through addMarkerAt with no label passed.
		if (hasPlans)
			listModel.addMarkerFor(1, AppUtils.localize("Activities"));
		else
			listModel.addMarkerAt(1);

		for (int i = 0; i < activities.size(); ++i)
		{
			UserActivity activity = activities.get(i);
			// Activities that are not listed are left out of the grid.
			if (activity.isListed())
				listModel.addValue(1, activity);
		}
	}

	/**
	 * Applies the choice made at a grid position in a selecting mode: clears the accessory of
	 * every visible cell, records the choice according to the mode, checkmarks the chosen cell and
	 * closes a modal host.
	 */
	private void onItemSelected(int groupIndex, int itemIndex)
	{
		// Maps the grid position back to its section key: 0 is treated as the plans section, any
		// other value as the activities.
		int sectionIndex = listModel.indexOfPair(groupIndex, itemIndex);
		ArrayList<TableViewCell> visibleCells = getGridView().visibleCells();

		for (int j = 0; j < visibleCells.size(); j++)
			visibleCells.get(j).setAccessoryType(TableViewCell.AccessoryType.None);

		if (sectionIndex == 0)
		{
			TrainingPlans plan = (TrainingPlans)listModel.getValueByPair(groupIndex, itemIndex);

			if (plan != null)
			{
				UserActivity activityObj = plan.getCurrentActivity();

				if (activityObj != null)
				{
					RecordingState state = RunModel.getState();

					// A run still in Review is reset before the plan's current activity becomes
					// the selected one.
					if (state == RecordingState.Review)
						RunModel.resetModel();

					activityObj.markSelected();
				}
			}

			TableViewCell uimobileCell = TableView.findCellIn(getGridView(), groupIndex, itemIndex);
			if (uimobileCell != null)
				uimobileCell.setAccessoryType(TableViewCell.AccessoryType.Checkmark);

			finishHost();
		}
		else
		{
			UserActivity activity = (UserActivity)listModel.getValueByPair(groupIndex, itemIndex);

			// An activity row with no value gets no checkmark and does not close the host.
			if (activity != null)
			{
				// Run mode takes precedence: the activity is written to that stored run and no
				// app-wide selection changes.
				if (ActivityStore.hasRun(runId))
				{
					ActivityStore.setRunActivity(activity.getId(), runId);
				}
				else
				{
					if (plansMode)
					{
						UserActivity.selectActivity(activity.getId());

						RecordingState state = RunModel.getState();
						// While a recording is running or stopped, the chosen activity's id and
						// settings are also saved into the current run's record for the fields
						// listed below.
						if (state == RecordingState.Running || state == RecordingState.Stopped)
						{
							ItemSet fields = ItemSet.ofAll(FieldKey.ActivityID,
									FieldKey.StopDetection,
									FieldKey.UseIndoors,
									FieldKey.UseSteps,
									FieldKey.UseStepDistance,
									FieldKey.StepLength,
									FieldKey.BitsEnd);

							ActivityStore restoreEntity = new ActivityStore();
							restoreEntity.setActivityId(activity.getId());
							restoreEntity.setStopDetection(activity.isStopDetection());
							restoreEntity.setUseIndoors(activity.isUseIndoors());
							restoreEntity.setUseSteps(activity.isUseSteps());
							restoreEntity.setUseStepDistance(activity.isUseStepDistance());
							restoreEntity.setStepLength(activity.getStrideLength());
							restoreEntity.saveFields(RunModel.getRunId(), fields);
						}
					}
					else if (delegateMode)
					{
						// Delegate mode passes the chosen id back as the RESULT_OK result; the
						// host is finished further down.
						ActivitiesActivity.AssignActivityIntent assignIntent = new ActivitiesActivity.AssignActivityIntent();

						assignIntent.setAssignActivityID(activity.getId());

						Activity hostActivity = getActivity();
						if (hostActivity != null)
							hostActivity.setResult(Activity.RESULT_OK, assignIntent.toIntent());
					}
				}

				TableViewCell uimobileCell = TableView.findCellIn(getGridView(), groupIndex, itemIndex);
				if (uimobileCell != null)
					uimobileCell.setAccessoryType(TableViewCell.AccessoryType.Checkmark);

				finishHost();
			}
		}
	}

	/**
	 * Row icons for plans in which some or all activities are flagged; both are loaded in
	 * onCreate.
	 */
	private Drawable startedIcon;
	private Drawable doneIcon;

	/**
	 * Scans every section and row and returns the first entry whose activity id equals
	 * selectedActivityId, or null. Plan rows match through their current activity and only in
	 * plans mode; activity rows match only in a selecting mode, so in normal mode the result is
	 * always null.
	 */
	private RowPosition findSelectedPosition()
	{
		int sectionCount = listModel.size();
		RowPosition position = null;
		for (int i = 0; i < sectionCount && position == null; ++i)
		{
			int recordCount = listModel.countMatching(i);
			for (int j = 0; j < recordCount && position == null; ++j)
			{
				int sectionIndex = listModel.indexOfPair(i, j);
				if (sectionIndex == 0)
				{
					TrainingPlans plan = (TrainingPlans)listModel.getValueByPair(i, j);
					if (plan != null)
					{
						if (plansMode)
						{
							UserActivity currentActivity = plan.getCurrentActivity();
							if (currentActivity != null)
							{
								if (currentActivity.getId() == selectedActivityId)
									position = new RowPosition(i, j);
							}
						}
					}
				}
				else
				{
					UserActivity activity = (UserActivity)listModel.getValueByPair(i, j);
					if (activity != null)
					{
						if (plansMode || ActivityStore.hasRun(runId) || delegateMode)
						{
							if (activity.getId() == selectedActivityId)
								position = new RowPosition(i, j);
						}
					}
				}
			}
		}
		return position;
	}

	/**
	 * In selecting modes only the selected activity shows a checkmark; in normal mode every row
	 * shows a disclosure indicator, since applyItem then opens the editor.
	 */
	private TableViewCell.AccessoryType accessoryForActivity(UserActivity item)
	{
		if (plansMode
				|| ActivityStore.hasRun(runId)
				|| delegateMode)
		{
			if (item.getId() == selectedActivityId)
				return TableViewCell.AccessoryType.Checkmark;
			else
				return TableViewCell.AccessoryType.None;
		}
		return TableViewCell.AccessoryType.DisclosureIndicator;
	}

	/**
	 * Plans are checkmarked through their current activity only in plans mode; a plan with no
	 * current activity gets no accessory.
	 */
	private TableViewCell.AccessoryType accessoryForPlan(TrainingPlans plan)
	{
		if (plansMode)
		{
			UserActivity currentActivity = plan.getCurrentActivity();
			if (currentActivity != null)
			{
				if (currentActivity.getId() == selectedActivityId)
					return TableViewCell.AccessoryType.Checkmark;
				else
					return TableViewCell.AccessoryType.None;
			}
			else
				return TableViewCell.AccessoryType.None;
		}
		return TableViewCell.AccessoryType.DisclosureIndicator;
	}

	/**
	 * Each lifecycle callback below logs its name and then delegates to the superclass.
	 */
	@Override
	public void onPause()
	{
		TraceLog.log("ActivitiesFragment.onPause");
		super.onPause();
	}

	@Override
	public void onResume()
	{
		TraceLog.log("ActivitiesFragment.onResume");
		super.onResume();
	}

	@Override
	public void onStart()
	{
		TraceLog.log("ActivitiesFragment.onStart");
		super.onStart();
	}

	@Override
	public void onStop()
	{
		TraceLog.log("ActivitiesFragment.onStop");
		super.onStop();
	}

	/**
	 * If the current selection is in the list, replays onItemSelected for it, which also finishes
	 * a modal host; otherwise falls back to the superclass.
	 */
	@Override
	void onFirstStart()
	{
		RowPosition position = findSelectedPosition();
		if (position != null)
			onItemSelected(position.getSection(), position.getRow());
		else
			super.onFirstStart();
	}

	/**
	 * Same replay as onFirstStart, done at the first resume.
	 */
	@Override
	void onFirstResume()
	{
		RowPosition position = findSelectedPosition();
		if (position != null)
			onItemSelected(position.getSection(), position.getRow());
		else
			super.onFirstResume();
	}

	/**
	 * After the superclass marks the fragment resumed, scrolls the selected row into view; in
	 * normal mode no row matches, so nothing scrolls.
	 */
	@Override
	void markResumed()
	{
		super.markResumed();

		RowPosition selectedPosition = findSelectedPosition();
		if (selectedPosition != null)
		{
			getGridView().scrollToRow(selectedPosition.getSection(), selectedPosition.getRow(), true);
		}
	}

	/**
	 * Fills the model and rebuilds the grid each time the superclass updates the created state.
	 */
	@Override
	void updateCreatedState()
	{
		super.updateCreatedState();
		reloadList();
	}

	/**
	 * Reuses existingCell when one is given, otherwise builds a Subtitle cell, then fills text,
	 * detail, accessory and image from the model entry at that position.
	 */
	@Override
	TableViewCell adjustItem(int groupIndex, int itemIndex, TableViewCell existingCell)
	{
		int sectionIndex = listModel.indexOfPair(groupIndex, itemIndex);
		TableViewCell cell = existingCell;

		if (cell == null)
		{
			cell = new TableViewCell(getContext());
			cell.setStyle(TableViewCell.CellStyle.Subtitle);
		}

		if (sectionIndex == 0)
		{
			TrainingPlans plan = (TrainingPlans)listModel.getValueByPair(groupIndex, itemIndex);
			if (plan != null)
			{
				String name = plan.getName().getString();
				// With showRunId on, the plan id is appended, e.g. name "Base" and id 7 give "Base
				// (7)".
				if (AppUtils.showRunId)
					name += AppUtils.format(" (%d)", plan.getPlanId());

				cell.setText(name);

				String detail = plan.getDescription().getString();

				cell.setDetailText(detail);
				cell.setAccessoryType(accessoryForPlan(plan));

				// Done icon when all activities are flagged, started icon when at least one is,
				// none otherwise; the image is always set, so a reused cell does not keep an old
				// icon.
				if (plan.allActivitiesFlagged())
					cell.setImage(doneIcon);
				else if (plan.hasFlaggedActivity())
					cell.setImage(startedIcon);
				else
					cell.setImage(null);
			}
		}
		else
		{
			UserActivity activity = (UserActivity)listModel.getValueByPair(groupIndex, itemIndex);

			if (activity != null)
			{
				String name = activity.getName();

				if (AppUtils.showRunId)
					name += AppUtils.format(" (%d)", activity.getId());

				cell.setText(name);

				// The detail falls back from the activity notes to the description text, and an
				// empty result is shown as no detail (null).
				String details = activity.getActivityNotes().getString();
				if (details == null || details.isEmpty())
					details = activity.getDescriptionText();
				if (details != null && details.isEmpty())
					details = null;
				cell.setDetailText(details);

				cell.setAccessoryType(accessoryForActivity(activity));
				// Cleared because a reused cell may still carry a plan icon.
				cell.setImage(null);
			}
		}

		return cell;
	}

	/**
	 * Handles a tap: normal mode opens the plan editor (request 4) or the activity editor (request
	 * 3) modally, and any selecting mode records the choice through onItemSelected.
	 */
	@Override
	void applyItem(int groupIndex, int itemIndex, TableViewCell item)
	{
		int sectionIndex = listModel.indexOfPair(groupIndex, itemIndex);
		if (isNormalMode())
		{
			if (sectionIndex == 0)
			{
				TrainingPlans plan = (TrainingPlans)listModel.getValueByPair(groupIndex, itemIndex);
				if (plan != null)
				{
					PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
					intent.setPlanId(plan.getPlanId());
					intent.setModal(true);
					intent.startFragmentForResult(this, 4);
				}
			}
			else
			{
				UserActivity activity = (UserActivity)listModel.getValueByPair(groupIndex, itemIndex);
				if (activity != null)
				{
					ActivityActivity.ActivityExtras extras = new ActivityActivity.ActivityExtras();
					extras.setEditActivityId(activity.getId());
					extras.setModal(true);
					extras.startFragmentForResult(this, 3);
				}
			}
		}
		else
			this.onItemSelected(groupIndex, itemIndex);
	}

	/**
	 * Shows a popup of row actions anchored at the cell and always reports the gesture as handled.
	 * Edit (index 0) is offered only while selecting, Delete (1) always, and Cancel (2) has no
	 * branch in the listener. sectionIndex is fixed when the popup opens, and the row value is
	 * looked up again when an entry is chosen.
	 */
	@Override
	boolean canMove(int groupIndex, int itemIndex, TableViewCell item)
	{
		int sectionIndex = listModel.indexOfPair(groupIndex, itemIndex);
		PopupMenuWrapper popupMenu = new PopupMenuWrapper(getContext(), item);
		if (isSelecting())
			popupMenu.addItem(0, AppUtils.localize("Edit"));
		popupMenu.addItem(1, AppUtils.localize("DeleteRunButton"));
		popupMenu.addEntry(2, AppUtils.localize("Cancel"));
		popupMenu.setListener(new PopupMenuWrapper.ItemClickListener()
		{
			@Override
			void onItemSelected(PopupMenuWrapper menu, int index)
			{
				if (index == 0)
				{
					if (sectionIndex == 0)
					{
						TrainingPlans plan = (TrainingPlans)listModel.getValueByPair(groupIndex, itemIndex);
						if (plan != null)
						{
							PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
							intent.setPlanId(plan.getPlanId());
							intent.setModal(true);
							intent.startFragmentForResult(ActivitiesFragment.this, 4);
						}
					}
					else
					{
						UserActivity activity = (UserActivity)listModel.getValueByPair(groupIndex, itemIndex);
						if (activity != null)
						{
							ActivityActivity.ActivityExtras extras = new ActivityActivity.ActivityExtras();
							extras.setEditActivityId(activity.getId());
							extras.setModal(true);
							extras.startFragmentForResult(ActivitiesFragment.this, 3);
						}
					}
				}
				else if (index == 1)
				{
					// Deleting a plan only disables and saves it; populateList then leaves it out
					// because only enabled plans are listed.
					if (sectionIndex == 0)
					{
						TrainingPlans plan = (TrainingPlans)listModel.getValueByPair(groupIndex, itemIndex);
						if (plan != null)
						{
							plan.setPlanEnabled(false);
							plan.save();

							populateList();
							TableView.rebuildIfPresent(getGridView());
						}
					}
					else
					{
						UserActivity activity = (UserActivity)listModel.getValueByPair(groupIndex, itemIndex);
						if (activity != null)
						{
							// An activity that canDelete rejects is kept, and a warning dialog is
							// shown instead.
							if (activity.canDelete() == false)
							{
								FadingAlertDialog alertDialog = new FadingAlertDialog(getContext());
								alertDialog.setTitle(AppUtils.localize("SelectActivityDeleteWarningTitle"));
								alertDialog.setMessage(AppUtils.localize("SelectActivityDeleteWarningMessage"));
								alertDialog.setPositiveButton(AppUtils.localize("OK"));
								alertDialog.show();
							}
							else
							{
								// Deletion runs only while the listed activity set is non-empty;
								// the list and grid are then rebuilt.
								if (UserActivity.getActivities(true).isEmpty() == false)
								{
									activity.deleteIfUnused();

									populateList();
									TableView.rebuildIfPresent(getGridView());
								}
							}
						}
					}
				}
			}
		});
		popupMenu.show();
		return true;
	}

	@Override
	int getColumnCount()
	{
		return 10;
	}

	/**
	 * Grid callbacks map model sections onto grid indexes: getColumnWidth(index) is the entry
	 * count of section index, getRowCount the number of sections, and getLabel the section's
	 * marker value.
	 */
	@Override
	int getColumnWidth(int index)
	{
		int result = listModel.countMatching(index);
		return result;
	}

	@Override
	int getRowCount()
	{
		int result = listModel.size();
		return result;
	}

	@Override
	int getItemSpan(int index, int itemIndex)
	{
		return 0;
	}

	@Override
	String getLabel(int index)
	{
		return (String)listModel.getMarkerValue(index);
	}

	/**
	 * Only RESULT_OK results are handled. Request 0 returns the activity picked in a delegate list
	 * started from the Copy menu item and opens the editor to copy it (request 1). Requests 1 and
	 * 2 return the id of the copied or new activity, which becomes the selection in any selecting
	 * mode. Requests 3 and 4 have no case here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK)
			return;

		switch(requestCode)
		{
			case 0:
				ActivitiesActivity.AssignActivityIntent assignIntent = new ActivitiesActivity.AssignActivityIntent(data);

				ActivityActivity.ActivityExtras extras = new ActivityActivity.ActivityExtras();
				extras.setCopyActivityId(assignIntent.getAssignActivityID());
				extras.setModal(true);
				extras.startFragmentForResult(this, 1);
			break;
			case 1:
			case 2:
				if (isNormalMode() == false)
				{
					ActivityActivity.ActivityIdIntent idIntent = new ActivityActivity.ActivityIdIntent(data);
					selectedActivityId = idIntent.getActivityId();
				}
				break;
		}
	}

	/**
	 * Chooses exactly one mode, in the order selection, delegate, stored run, normal, and sets the
	 * matching selectedActivityId. The plain list style is used except in selection mode with at
	 * least one enabled plan.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		TraceLog.log("ActivitiesFragment.onCreate");
		super.onCreate(savedInstanceState);

		ActivitiesFragmentArgs args = new ActivitiesFragmentArgs(getArguments());
		addDisabled = args.isAddDisabled();
		listStyle = TableView.TableStyle.Plain;

		if (args.isSelection())
		{
			boolean enabledPlans = false;
			if (TrainingPlans.isPlanAvailable())
			{
				for (TrainingPlans plan : TrainingPlans.getPlans())
				{
					if (plan.isPlanEnabled())
					{
						enabledPlans = true;
						break;
					}
				}

			}

			if (enabledPlans)
				listStyle = TableView.TableStyle.Grouped;

			plansMode = true;
			runId = -1;
			delegateMode = false;
			UserActivity selectedActivity = UserActivity.getSelected();
			// 0 stands for no selected activity.
			selectedActivityId = selectedActivity != null ? selectedActivity.getId() : 0;
		}
		else if (args.isDelegate())
		{
			listStyle = TableView.TableStyle.Plain;
			plansMode = false;
			runId = -1;
			delegateMode = true;

			selectedActivityId = args.getRetrieveActivityId();
		}
		else if (ActivityStore.hasRun(args.getRunId()))
		{
			listStyle = TableView.TableStyle.Plain;
			plansMode = false;
			delegateMode = false;
			runId = args.getRunId();
			// Run mode preselects the activity already stored for that run.
			selectedActivityId = ActivityStore.getActivity(runId).getId();
		}
		else
		{
			listStyle = TableView.TableStyle.Plain;
			plansMode = false;
			runId = -1;
			delegateMode = false;
			selectedActivityId = 0;
		}

		startedIcon = AppUtils.loadImage("plan_pane_plan_started.png");
		doneIcon = AppUtils.loadImage("plan_pane_plan_done.png");

		// Add is also disabled when the feature tier check fails, whatever the arguments said.
		if (FeatureGate.checkTier(Feature.Activities) == false)
			addDisabled = true;

		setHasOptionsMenu(true);
	}

	/**
	 * Builds the Add submenu only when adding is allowed. Copy opens another activities list in
	 * delegate mode with adding disabled (request 0), and New asks for an activity type and opens
	 * the editor (request 2). The Cancel entry has no listener.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (addDisabled == false)
		{
			SubMenu addMenu = menu.addSubMenu(AppUtils.localize("Add"));
			addMenu.setIcon(AppUtils.loadIcon("icon_add.png", -1));
			addMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			MenuItem copyActivity = addMenu.add(AppUtils.localize("SAECopyActivity"));
			copyActivity.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					ActivitiesActivity.ActivitiesIntent extras = new ActivitiesActivity.ActivitiesIntent();
					extras.setAddDisabled(true);
					extras.setDelegate(true);
					extras.setModal(true);
					extras.startFragmentForResult(ActivitiesFragment.this, 0);
					return true;
				}
			});
			MenuItem newActivity = addMenu.add(AppUtils.localize("SAENewActivity"));
			newActivity.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					ItemPickerDialog itemPickerDialog = new ItemPickerDialog(getContext());
					itemPickerDialog.setTitle(AppUtils.localize("SAEType"));
					ArrayList<ActivityTypeInfo> activityTypes = ActivityTypeInfo.getAll();
					for (int i = 0; i < activityTypes.size(); ++i)
					{
						ActivityTypeInfo activityType = activityTypes.get(i);
						itemPickerDialog.addItem(activityType.getType().getCode(), activityType.localize("ActivityTypeNameFor%s"));
					}
					itemPickerDialog.clearItems();
					itemPickerDialog.setListener(new ItemPickerDialog.ItemListener()
					{
						@Override
						void onItemSelected(int index)
						{
							ActivityActivity.ActivityExtras extras = new ActivityActivity.ActivityExtras();
							// Picker items are keyed by each type's code, and the selected value
							// goes back through ActivityKind.fromCode.
							extras.setAddActivityType(ActivityKind.fromCode(index));
							extras.setModal(true);
							extras.startFragmentForResult(ActivitiesFragment.this, 2);
						}

						@Override
						Integer getSelectedIndex()
						{
							return null;
						}
					});
					itemPickerDialog.show();
					return true;
				}
			});
			addMenu.add(AppUtils.localize("Cancel"));
		}
	}

	/**
	 * The list style chosen in onCreate is applied once the superclass has created the grid view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getGridView().setStyle(listStyle);
		return view;
	}

	@Override
	public void onDestroy()
	{
		TraceLog.log("ActivitiesFragment.onDestroy");
		super.onDestroy();
	}

	/**
	 * Typed accessors over the fragment's argument bundle, each key passed through key(). Absent
	 * values read as false, as -1 for the run id and as 0 for the retrieve id.
	 */
	static final class ActivitiesFragmentArgs extends LifecycleFragment.ModalArguments
	{
		void setAddDisabled(boolean value)
		{
			arguments.putBoolean(key("addDisabled"), value);
		}

		boolean isAddDisabled()
		{
			return arguments.getBoolean(key("addDisabled"));
		}

		void setSelection(boolean value)
		{
			arguments.putBoolean(key("selection"), value);
		}

		boolean isSelection()
		{
			return arguments.getBoolean(key("selection"));
		}

		void setDelegate(boolean value)
		{
			arguments.putBoolean(key("delegate"), value);
		}

		boolean isDelegate()
		{
			return arguments.getBoolean(key("delegate"));
		}

		void setRunId(int value)
		{
			arguments.putInt(key("runID"), value);
		}

		int getRunId()
		{
			return arguments.getInt(key("runID"), -1);
		}

		void setAssignActivityId(int value)
		{
			arguments.putInt(key("assignActivityID"), value);
		}

		void setRetrieveActivityId(int value)
		{
			arguments.putInt(key("retrieveActivityID"), value);
		}

		int getRetrieveActivityId()
		{
			return arguments.getInt(key("retrieveActivityID"), 0);
		}

		ActivitiesFragmentArgs()
		{
		}

		ActivitiesFragmentArgs(Bundle bundle)
		{
			super(bundle);
		}
	}
}
