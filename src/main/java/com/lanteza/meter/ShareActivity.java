package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;

public final class ShareActivity extends BaseChartScreen
{
	private static NotificationListener pendingRun;
	private MarkerTable rows;
	private boolean isDone;
	private int runId;
	private int selectedFlags;
	private int shareFlags;
	private boolean posted;
	private String tweetText;
	private String emailTo;
	private String emailSubject;
	private String emailBody;
	private String myFitnessPalMessage;
	
	static void initLog()
	{
		ApplicationLog.logDebug("ShareActivity init");
	}
	
	static void cancelPendingRun()
	{
		NotificationListener l = pendingRun;
		if (l != null)
		{
			EventHub.unsubscribeAll(l);
			pendingRun = null;
		}
	}
	
	private String buildEmailBody()
	{
		// Build the email body overview shown as a table cell
		return AppUtils.format("%s %s\n\n%s %s\n%s",
			new Object[] { AppUtils.localize("EmailUpdatesToList"), formatEmailList(emailTo), AppUtils.localize("EmailUpdatesSubject"), emailSubject, emailBody });
	}
	
	static String collectEmailRecipients()
	{
		// Combine recipient options into a single list
		String ret = null;
		if (!UserActivity.isDemoMode())
		{
			// Add from email updates if set
			if (AutoMessageSettings.isEnabled() && AutoMessageSettings.isSendOnDone()) ret = AutoMessageSettings.getToList();
			
			// Add registered address if set
			String s = RegisterActivity.getRegisteredEmail();
			if (s != null && !s.isEmpty())
			{
				// Combine if not already in list, otherwise ignore
				if (ret == null || ret.isEmpty()) ret = s;
				else if (AppUtils.rangeOf(ret, s).location == Integer.MAX_VALUE)
				{
					ret += AppUtils.format(",%s", new Object[] { s });
				}
			}
		}
		return ret;
	}
	
	/**
	 * Takes email updates recipients whenever email updates are enabled, with the same demo-mode
	 * null and substring duplicate check as collectEmailRecipients.
	 */
	private static String collectRecipients()
	{
		// Combine recipient options into a single list
		String ret = null;
		if (!UserActivity.isDemoMode())
		{
			// Add from email updates if set
			if (AutoMessageSettings.isEnabled()) ret = AutoMessageSettings.getToList();
			
			// Add registered address if set
			String s = RegisterActivity.getRegisteredEmail();
			if (s != null && !s.isEmpty())
			{
				// Combine if not already in list, otherwise ignore
				if (ret == null || ret.isEmpty()) ret = s;
				else if (AppUtils.rangeOf(ret, s).location == Integer.MAX_VALUE)
				{
					ret += AppUtils.format(",%s", new Object[] { s });
				}
			}
		}
		return ret;
	}
	
	/**
	 * Prompt-level services decide whether the sheet is needed at all. If none of email updates
	 * (0x04), Strava (0x10) or MyFitnessPal (0x20) is set to prompt, the result is 0 and
	 * buildAction makes no request. Only then are friends and the always-upload services added.
	 * Example: Strava on Prompt and MyFitnessPal on Always give 0x10 | 0x20 = 0x30, plus 0x40 when
	 * run notifications are on.
	 */
	private static int computeFlagsWithPreferences()
	{
		// Build the bitwise flags with user preferences applied
		int ret = 0;
		
		// Set email updates flag if recipients are set and compatible preference set
		if (AutoMessageSettings.isActive() && AutoMessageSettings.isSendOnDone() && AutoMessageSettings.isPromptOnDone()) ret |= 0x04;
		
		// Check Strava is setup and auto-upload is prompt
		PermissionPolicy eStrava = StravaIntegration.getDoneUpload();
		if (StravaIntegration.canUpload() && eStrava == PermissionPolicy.Prompt)
		{
			ret |= 0x10;
		}
		
		// Check MyFitnessPal is setup and auto-upload is prompt
		PermissionPolicy eMyFitnessPal = BaseFirmwareHelper.getUploadPolicy();
		if (BaseFirmwareHelper.canUpload() && eMyFitnessPal == PermissionPolicy.Prompt)
		{
			ret |= 0x20;
		}
		
		// Check activity share is needed
		if ((ret & (0x04|
			0x10|0x20)) != 0)
		{
			// Add friends if run notifications are on
			if (FriendsStore.shouldNotifyRun()) ret |= 0x40;
			
			// Add email updates if set to always attach
			if (AutoMessageSettings.isActive() && AutoMessageSettings.isSendOnDone()) ret |= 0x04;
			
			// Add Strava if set to always upload
			if (StravaIntegration.canUpload() && eStrava == PermissionPolicy.Always)
			{
				ret |= 0x10;
			}
			
			// Add MyFitnessPal if set to always upload
			if (BaseFirmwareHelper.canUpload() && eMyFitnessPal == PermissionPolicy.Always)
			{
				ret |= 0x20;
			}
		}
		return ret;
	}
	
	/**
	 * 0x02 is always set and has no row or toggle, so the result is never 0 and buildOtherAction
	 * always returns a started request. Once 0x02 is in shareFlags no toggle clears it, so the
	 * Post item stays visible.
	 */
	private static int defaultFlags()
	{
		// Build the default flags for friends, email updates, Strava, and MyFitnessPal
		int ret = 0;
		
		// Check friends
		if (FriendsStore.isReady()) ret |= 0x40;
		
		// Add email updates if recipients are available
		ret |= 0x02;
		String to = collectRecipients();
		if (AppUtils.hasText(to)) ret |= 0x04;
		
		// Check Strava is setup
		if (StravaIntegration.canUpload()) ret |= 0x10;
		
		// Check MyFitnessPal is setup
		if (BaseFirmwareHelper.canUpload()) ret |= 0x20;
		return ret;
	}
	
	/**
	 * Toggle kinds are the rows of services whose selectedFlags bit is set. Kinds 4, 7 and 14 are
	 * neither toggle nor disclosure and show composed text.
	 */
	private boolean isToggleRow(int a)
	{
		return (a == 6 || a == 3 || a == 11 || a == 13 || a == 1);
	}
	
	/**
	 * Disclosure kinds are the rows of services whose selectedFlags bit is clear. Selecting one
	 * opens that service's settings screen.
	 */
	private boolean isDisclosureRow(int a)
	{
		return (a == 0 || a == 2 || a == 5 || a == 10 || a == 12);
	}
	
	/**
	 * finishRun is called every time, even when there is no news. The news screen is started
	 * modally through postActivityAction. Callers check isDone first.
	 */
	private static void showNewsIfNeeded()
	{
		RunModel.finishRun(false, false, false);
		NewsActivity.NewsStatus status = new NewsActivity.NewsStatus();
		if (status.hasNews())
		{
			MeterActivity.postActivityAction(new MeterActivity.ActivityAction()
				{
					@Override
					void runOn(MeterActivity activity)
					{
						MeterActivity.ActivityIntent a
							= new NewsActivity.NewsRequest();
						a.setModal(true);
						a.start(activity);
					}
				});
		}
	}
	
	private String formatEmailList(String s)
	{
		// Convert comma or newline separated list to comma separated list
		String[] a = s.replace("\n", ",").split(",");
		ArrayList<String> l = new ArrayList<String>();
		Collections.addAll(l, a);
		// i advances only when an entry is kept, because remove shifts the next entry into the
		// current slot.
		for (int i = 0; i < l.size(); )
		{
			String s2 = l.get(i);
			if (s2 == null || s2.isEmpty())
			{
				l.remove(i);
			}
			else
			{
				l.set(i, AppUtils.trim(s2));
				i += 1;
			}
		}
		return AppUtils.join(l, ", ");
	}
	
	/**
	 * Each addMarker starts a new section. A service with its selectedFlags bit set gets a toggle
	 * row (odd kind), otherwise a disclosure row (even kind). The compose row below it (4 or 14)
	 * appears only while its shareFlags bit is also on, so rows must be rebuilt after every
	 * toggle.
	 */
	private void rebuildRows()
	{
		// Build the table cell structure
		rows = MarkerTable.create();
		rows.addMarker();
		if ((selectedFlags & 0x40) != 0) rows.addValue(1, AppUtils.localize("Friends"));
		else rows.addValue(0, AppUtils.localize("Friends"));
		rows.addMarker();
		if ((selectedFlags & 0x04) != 0)
		{
			rows.addValue(3, AppUtils.localize("ShareEmailUpdates"));
			if ((shareFlags & 0x04) != 0) rows.addValueNoData(4);
		}
		else rows.addValue(2, AppUtils.localize("ShareEmailUpdates"));
		
		// Determine Strava and MyFitnessPal order according to activity type
		if (AppUtils.getSportType() == SportType.Walk)
		{
			// Walk activities: MyFitnessPal before Strava
			if (BaseFirmwareHelper.isAvailable())
			{
				rows.addMarker();
				if ((selectedFlags & 0x20) != 0)
				{
					rows.addValue(13, AppUtils.localize("TabMyFitnessPal"));
					if ((shareFlags & 0x20) != 0) rows.addValueNoData(14);
				}
				else rows.addValue(12, AppUtils.localize("TabMyFitnessPal"));
			}
			
			rows.addMarker();
			if ((selectedFlags & 0x10) != 0)
			{
				rows.addValue(11, AppUtils.localize("TabStrava"));
			}
			else rows.addValue(10, AppUtils.localize("TabStrava"));
		}
		else
		{
			// Other activities: Strava before MyFitnessPal
			rows.addMarker();
			if ((selectedFlags & 0x10) != 0)
			{
				rows.addValue(11, AppUtils.localize("TabStrava"));
			}
			else rows.addValue(10, AppUtils.localize("TabStrava"));
			
			if (BaseFirmwareHelper.isAvailable())
			{
				rows.addMarker();
				if ((selectedFlags & 0x20) != 0)
				{
					rows.addValue(13, AppUtils.localize("TabMyFitnessPal"));
					if ((shareFlags & 0x20) != 0) rows.addValueNoData(14);
				}
				else rows.addValue(12, AppUtils.localize("TabMyFitnessPal"));
			}
		}
	}
	
	private void refreshMenu()
	{
		// Call onCreateOptionsMenu again
		invalidateOptionsMenu();
	}
	
	/**
	 * admRun selects the preference-based flags. With flags 0 no request is built, and the result
	 * has started false and a null action.
	 */
	private static ShareResult buildAction(boolean admRun, int rid)
	{
		// Build the action depending on whether the run is done
		ShareRequest act = null;
		boolean started = false;
		int flags = (admRun) ? computeFlagsWithPreferences() : defaultFlags();
		if (flags != 0)
		{
			act = new ShareRequest();
			act.setDone(admRun);
			act.setRunId(rid);
			act.setModal(true);
			started = true;
		}
		ShareResult ret = new ShareResult(started, act);
		return ret;
	}
	
	/**
	 * Acts on shareFlags, the user's toggles, not on selectedFlags.
	 */
	private void performShare()
	{
		// Start activities according to table configuration
		if ((shareFlags & 0x40) != 0)
		{
			ApplicationLog.logPair("ShareActivity share", "friends");
			// A finished run notifies through notifyRunDone. Otherwise the single runId is sent as
			// a one-element list.
			if (isDone) FriendsStore.notifyRunDone();
			else
			{
				ArrayList<Integer> a = new ArrayList<Integer>();
				a.add(runId);
				FriendsStore.startListRequest(a, isDone, true);
			}
		}
		// The link flags are the union of what email updates and MyFitnessPal ask for, so each
		// file is uploaded at most once even when both want it. The uploads start only after the
		// services have been queued.
		boolean withMap = false;
		boolean withGpx = false;
		boolean withTcx = false;
		boolean withFit = false;
		boolean withCsv = false;
		if ((shareFlags & 0x04) != 0)
		{
			ApplicationLog.logPair("ShareActivity share", "emailUpdates");
			AutoMessageSettings.sendEmail(emailBody, emailSubject, emailTo, ActivityContext.OnDone);
			if (AutoMessageSettings.hasMapLink(ActivityContext.OnDone)) withMap = true;
			if (AutoMessageSettings.hasGpxLink(ActivityContext.OnDone)) withGpx = true;
			if (AutoMessageSettings.hasTcxLink(ActivityContext.OnDone)) withTcx = true;
			if (AutoMessageSettings.hasFitLink(ActivityContext.OnDone)) withFit = true;
			if (AutoMessageSettings.hasCsvLink(ActivityContext.OnDone)) withCsv = true;
		}
		if ((shareFlags & 0x10) != 0)
		{
			ApplicationLog.logPair("ShareActivity share", "strava");
			StravaIntegration.queueUpload(runId);
		}
		if ((shareFlags & 0x20) != 0)
		{
			ApplicationLog.logPair("ShareActivity share", "myFitnessPal");
			BaseFirmwareHelper.queueUpload(runId, myFitnessPalMessage);
			if (BaseFirmwareHelper.hasMapLink(ActivityContext.OnDone)) withMap = true;
			if (BaseFirmwareHelper.hasGpxLink(ActivityContext.OnDone)) withGpx = true;
			if (BaseFirmwareHelper.hasTcxLink(ActivityContext.OnDone)) withTcx = true;
			if (BaseFirmwareHelper.hasFitLink(ActivityContext.OnDone)) withFit = true;
			if (BaseFirmwareHelper.hasCsvLink(ActivityContext.OnDone)) withCsv = true;
		}
		
		// Display news when the run is done
		if (isDone) showNewsIfNeeded();
		
		// Push map image if requested
		if (withMap) ActivityStore.uploadMapImage(runId, ActivityContext.OnDone);
		
		// Push GPX file if requested
		if (withGpx) ActivityStore.uploadGpx(runId);
		
		// Push TCX file if requested
		if (withTcx) ActivityStore.uploadTcx(runId);
		
		// Push FIT file if requested
		if (withFit) ActivityStore.uploadFit(runId);
		
		// Push CSV file if requested
		if (withCsv) ActivityStore.uploadCsv(runId);
		finish();
		// finish() only schedules teardown, so posted is set before onStopState runs, and the news
		// check there is skipped. When isDone, the news was already handled above.
		posted = true;
	}
	
	static ShareResult buildRunAction(int rid)
	{
		return buildAction(true, rid);
	}
	
	static ShareResult buildOtherAction(int rid)
	{
		return buildAction(false, rid);
	}

	/**
	 * What sharing a saved run offers: the share screen, when any service takes it.
	 */
	static final class ShareOptions
	{
		private final ShareResult result;

		ShareOptions(ShareResult result)
		{
			this.result = result;
		}

		boolean hasOptions()
		{
			return result.isStarted();
		}

		MeterActivity.ActivityIntent getIntent()
		{
			return result.getAction();
		}
	}

	static ShareOptions buildOptions(int rid)
	{
		return new ShareOptions(buildOtherAction(rid));
	}
	
	@Override
	int getCellKind(int section, int row)
	{
		int ret = rows.indexOfPair(section, row);
		return ret;
	}
	
	@Override
	void onContentReady()
	{
		super.onContentReady();
		getGridView().setStyle(TableView.TableStyle.Grouped);
		
		// Set from intent
		ShareRequest act = new ShareRequest(getIntent());
		isDone = act.isDone();
		runId = act.getRunId();
		
		// Compute flags after the intent is read
		selectedFlags = (isDone) ? computeFlagsWithPreferences() : defaultFlags();
		shareFlags = selectedFlags;
		setTitle(AppUtils.localize("Post"));
	}
	
	@Override
	void navigateUp()
	{
		if (isDone) showNewsIfNeeded();
		posted = true;
		super.navigateUp();
	}
	
	@Override
	void onStopState()
	{
		super.onStopState();
		
		// Show news on stop unless the share was posted
		ShareRequest act = new ShareRequest(getIntent());
		int i = act.getActivityIndex();
		// News is shown here only for activity indexes 0 and 1, and only when nothing was posted,
		// because performShare handles news itself.
		if (i >= 0 && i <= 1 && !posted)
		{
			if (isDone) showNewsIfNeeded();
		}
	}
	
	@Override
	protected void onActivityResult(int reqCode, int result, Intent data)
	{
		super.onActivityResult(reqCode, result, data);
		
		// Check result was successful
		if (result == RESULT_OK)
		{
			// Handle the response appropriately
			switch (reqCode)
			{
				case 0:
					// Get the response from twitter
					ComposeActivity.ComposeResult r = new ComposeActivity.ComposeResult(data);
					tweetText = r.getText();
					TableView.rebuildIfPresent(getGridView());
					break;
				case 1:
					// Get the response from email updates
					EmailUpdatesShareActivity.ShareResultExtras resp = new EmailUpdatesShareActivity.ShareResultExtras(data);
					emailTo = resp.getRecipients();
					emailSubject = resp.getSubject();
					emailBody = resp.getBody();
					TableView.rebuildIfPresent(getGridView());
					break;
				case 2:
					// Get the response from MyFitnessPal
					ComposeActivity.ComposeResult composeResult = new ComposeActivity.ComposeResult(data);
					myFitnessPalMessage = composeResult.getText();
					TableView.rebuildIfPresent(getGridView());
					break;
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if (isDone) showNewsIfNeeded();
		// News was handled here, so the check in onStopState is skipped
		posted = true;
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Show the post button when any share option is selected
		int flags = shareFlags;
		// Post shows when any share bit is set. 0x02 counts too, although it has no toggle.
		if ((flags & 0x01) != 0 || (flags & 0x02) != 0 || (flags & 0x08) != 0 || (flags & 0x04) != 0 || (flags & 0x10) != 0 || (flags & 0x20) != 0
			|| (flags & 0x40) != 0)
		{
			MenuItem item = menu.add(AppUtils.localize("Post"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						performShare();
						return true;
					}
				});
		}
		return true;
	}
	
	@Override
	void updateLaunchState()
	{
		super.updateLaunchState();
		
		// Update configuration and reset defaults
		int enabled = (isDone) ? computeFlagsWithPreferences() : defaultFlags();
		// Bits switched on since the last pass are set in shareFlags and bits switched off are
		// cleared. Bits that did not change keep the user's toggle state. Example:
		// selectedFlags 0x44 and enabled 0x54 give 0x10, so Strava becomes checked and friends
		// keeps its toggle.
		shareFlags = (shareFlags | (enabled & ~selectedFlags)) & enabled;
		selectedFlags = enabled;
		
		// Prepare tweet if selected
		if ((selectedFlags & 0x01) != 0)
		{
			tweetText = EmailJobBuilder.forRun(runId,
				MessageChannel.Twitter, ActivityContext.OnDone).buildText();
		}
		
		// Prepare email if selected
		if ((selectedFlags & 0x04) != 0)
		{
			// Get email updates recipients
			EmailJobBuilder b = EmailJobBuilder.forRun(runId,
				MessageChannel.Email, ActivityContext.OnDone);
			// Finished runs use the done-only recipient list. Recipients, subject and body are
			// rebuilt every time this runs with the email bit selected, replacing text edited in
			// the compose screen.
			emailTo = (isDone) ? collectEmailRecipients() : collectRecipients();
			emailSubject = ActivityStore.getShareSubject(runId, ActivityTab.Run);
			emailBody = b.buildText();
		}
		
		// Prepare MyFitnessPal message if selected
		if ((selectedFlags & 0x20) != 0)
		{
			EmailJobBuilder b = EmailJobBuilder.forRun(runId,
				MessageChannel.MyFitnessPalMessage, ActivityContext.OnDone);
			myFitnessPalMessage = b.buildText();
		}
		rebuildRows();
		TableView.rebuildIfPresent(getGridView());
		refreshMenu();
	}
	
	@Override
	TableViewCell getCell(int section, int row, TableViewCell unusedView)
	{
		// Initialize the cell
		int a = rows.indexOfPair(section, row);
		boolean withToggle = isToggleRow(a);
		boolean withValue = isDisclosureRow(a);
		if (unusedView == null) unusedView = new TableViewCell(getThisContext());
		if (withToggle)
		{
			unusedView.setSelectionStyle(TableViewCell.SelectionStyle.None);
			unusedView.setText(rows.findText(section, row));
			switch (a)
			{
				case 6:
					unusedView.createAccessoryControl((shareFlags & 0x01) != 0, new CheckableSwitch.OnToggleListener()
						{
							@Override
							boolean onToggle(CheckableSwitch sender, boolean newState)
							{
								if (newState)
								{
									shareFlags |= 0x01;
								}
								else
								{
									shareFlags &= ~0x01;
								}
								// Rows are rebuilt because the compose row depends on the share
								// bit. The menu is refreshed because Post visibility depends on
								// shareFlags.
								rebuildRows();
								TableView.rebuildIfPresent(getGridView());
								refreshMenu();
								return true;
							}
						});
					break;
				case 3:
					unusedView.createAccessoryControl((shareFlags & 0x04) != 0, new CheckableSwitch.OnToggleListener()
						{
							@Override
							boolean onToggle(CheckableSwitch sender, boolean newState)
							{
								if (newState)
								{
									shareFlags |= 0x04;
								}
								else
								{
									shareFlags &= ~0x04;
								}
								rebuildRows();
								TableView.rebuildIfPresent(getGridView());
								refreshMenu();
								return true;
							}
						});
					break;
				case 11:
					unusedView.createAccessoryControl((shareFlags & 0x10) != 0, new CheckableSwitch.OnToggleListener()
						{
							@Override
							boolean onToggle(CheckableSwitch sender, boolean newState)
							{
								if (newState)
								{
									shareFlags |= 0x10;
								}
								else
								{
									shareFlags &= ~0x10;
								}
								rebuildRows();
								TableView.rebuildIfPresent(getGridView());
								refreshMenu();
								return true;
							}
						});
					break;
				case 13:
					unusedView.createAccessoryControl((shareFlags & 0x20) != 0, new CheckableSwitch.OnToggleListener()
						{
							@Override
							boolean onToggle(CheckableSwitch sender, boolean newState)
							{
								if (newState)
								{
									shareFlags |= 0x20;
								}
								else
								{
									shareFlags &= ~0x20;
								}
								rebuildRows();
								TableView.rebuildIfPresent(getGridView());
								refreshMenu();
								return true;
							}
						});
					break;
				case 1:
					unusedView.createAccessoryControl((shareFlags & 0x40) != 0, new CheckableSwitch.OnToggleListener()
						{
							@Override
							boolean onToggle(CheckableSwitch sender, boolean newState)
							{
								if (newState)
								{
									shareFlags |= 0x40;
								}
								else
								{
									shareFlags &= ~0x40;
								}
								rebuildRows();
								TableView.rebuildIfPresent(getGridView());
								refreshMenu();
								return true;
							}
						});
					break;
			}
		}
		else if (withValue)
		{
			unusedView.setText((String) rows.getValueByPair(section, row));
			unusedView.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
			unusedView.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
		}
		else
		{
			unusedView.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
			unusedView.updateTitleColor();
			switch (a)
			{
				case 7:
					unusedView.setText(tweetText);
					break;
				case 4:
					unusedView.setText(buildEmailBody());
					break;
				case 14:
					unusedView.setText(myFitnessPalMessage);
					break;
			}
		}
		return unusedView;
	}
	
	@Override
	void onCellSelected(int section, int row, TableViewCell sender)
	{
		// Open the screen for the selected row
		int a = rows.indexOfPair(section, row);
		boolean withToggle = isToggleRow(a);
		if (!withToggle)
		{
			switch (a)
			{
				case 0:
					// Go to friends
					MeterActivity.ActivityIntent f = new FriendsTabActivity.FriendsTabRequest();
					f.setModal(true);
					f.start(getThisContext());
					break;
				case 2:
					// Go to email updates
					MeterActivity.ActivityIntent e = new EmailUpdatesSettingsActivity.SettingsLauncher();
					e.setModal(true);
					e.start(getThisContext());
					break;
				case 10:
					// Go to Strava
					MeterActivity.ActivityIntent s0 = new StravaActivity.StravaActivityRef();
					s0.setModal(true);
					s0.start(getThisContext());
					break;
				case 7:
				{
					// Go to compose tweet
					ComposeActivity.ComposeRequest req = new ComposeActivity.ComposeRequest();
					req.setCountCharacters(false);
					req.setTitleText(AppUtils.localize("TabTwitter"));
					req.setText(tweetText);
					req.setDoneTitle(AppUtils.localize("OK"));
					req.setModal(true);
					req.startForResult(this, 0);
					break;
				}
				case 4:
				{
					// Go to compose email updates
					EmailUpdatesShareActivity.ShareExtras req = new EmailUpdatesShareActivity.ShareExtras();
					req.setCountCharacters(false);
					req.setTitleText(AppUtils.localize("TabEmailUpdates"));
					req.setRecipients(emailTo);
					req.setSubject(emailSubject);
					req.setBody(emailBody);
					req.setDoneTitle(AppUtils.localize("OK"));
					req.setModal(true);
					req.startForResult(this, 1);
					break;
				}
				case 14:
				{
					// Go to compose MyFitnessPal message
					ComposeActivity.ComposeRequest req = new ComposeActivity.ComposeRequest();
					req.setAllowEmpty(false);
					req.setTitleText(AppUtils.localize("TabMyFitnessPal"));
					req.setText(myFitnessPalMessage);
					req.setDoneTitle(AppUtils.localize("OK"));
					req.setModal(true);
					req.startForResult(this, 2);
					break;
				}
				case 12:
					// Go to MyFitnessPal
					MeterActivity.ActivityIntent m = new MyFitnessPalActivity.MyFitnessPalIntent();
					m.setModal(true);
					m.start(getThisContext());
					break;
			}
		}
	}
	// Called once, when the view is destroyed
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Release fields
		rows = null;
		tweetText = null;
		emailTo = null;
		emailSubject = null;
		emailBody = null;
		myFitnessPalMessage = null;
	}
	
	@Override
	int getRowCount()
	{
		return rows.maxOrder();
	}
	
	@Override
	int getRowHeight(int section)
	{
		// Return height of section
		return rows.countMatching(section);
	}
	
	@Override
	int getColumnCount()
	{
		return rows.size();
	}
	
	static final class ShareRequest extends MeterActivity.ActivityIntent
	{
		boolean isDone()
		{
			Intent data = getIntent();
			boolean ret = data.getBooleanExtra(prefixKey("done"), false);
			return ret;
		}
		
		int getRunId()
		{
			Intent data = getIntent();
			// An absent extra reads as -1 for the run id and false for done.
			int ret = data.getIntExtra(prefixKey("runID"), -1);
			return ret;
		}
		
		void setDone(boolean admDone)
		{
			Intent data = getIntent();
			data.putExtra(prefixKey("done"), admDone);
		}
		
		void setRunId(int admRunId)
		{
			Intent data = getIntent();
			data.putExtra(prefixKey("runID"), admRunId);
		}
		
		ShareRequest()
		{
			super(ShareActivity.class);
		}
		
		ShareRequest(Intent intent)
		{
			super(intent);
		}
	}
	
	static final class ShareResult
	{
		private final MeterActivity.ActivityIntent action;
		private final boolean started;
		
		MeterActivity.ActivityIntent getAction()
		{
			return action;
		}
		
		boolean isStarted()
		{
			return started;
		}
		
		ShareResult(
			boolean admStarted,
			MeterActivity.ActivityIntent admAction)
		{
			super();
			started = admStarted;
			action = admAction;
		}
	}

	static void init() {
		initLog();
	}

	static void release() {
		cancelPendingRun();
	}
}
