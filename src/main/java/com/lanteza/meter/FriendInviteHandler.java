/*
 * Extracts a friend-invite code from shared text and sends it to the friends service, reporting
 * the outcome in dialogs. The code sits in one static field shared by all handlers.
 * handleInviteLink sets it, hasPendingInvite and getPendingInviteCode expose it, and
 * acceptInvitation sends it. The code is cleared after a success or any error response. Each
 * handler keeps one request at a time and cancels the earlier one when acceptInvitation is called
 * again.
 */
package com.lanteza.meter;

import android.content.Context;

import org.json.JSONObject;

final class FriendInviteHandler
{

	/**
	 * This is static, so a code captured from one link is seen by every handler instance until it
	 * is cleared.
	 */
	private static String pendingInviteCode;

	private FriendsRequest api;

	/**
	 * Builds the name followed by the email in parentheses when both are non-empty, otherwise
	 * whichever one is. Returns null when there is no "data" object or both fields are empty.
	 */
	private String describeFriend(JSONObject response)
	{
		String description = null;

		// "data" gives the name/email of the other friend
		JSONObject data = response.optJSONObject("data");
		if (data != null)
		{
			String name = data.optString("name");
			String email = data.optString("email");

			if (AppUtils.isNotEmpty(name) && AppUtils.isNotEmpty(email))
			{
				description = AppUtils.format("%s (%s)", name, email);
			}
			else if (AppUtils.isNotEmpty(name))
			{
				description = name;
			}
			else if (AppUtils.isNotEmpty(email))
			{
				description = email;
			}
		}

		return description;
	}

	// handle intent extra_text
	static void handleInviteLink(String extra_text)
	{
		// Empty text leaves any earlier code unchanged.
		if (AppUtils.isNotEmpty(extra_text))
		{
			if (extra_text.contains("/"))
			{
				// extra_text is a link; the invite code follows "invite/"
				AppUtils.TextRange loc = AppUtils.rangeOf(extra_text, "invite/");
				// A location of Integer.MAX_VALUE marks "invite/" as absent, and the code is then
				// left unchanged. Otherwise everything after "invite/" is kept, so text ending in
				// "invite/ab12" yields "ab12".
				int firstIndex = loc.location;
				if (firstIndex != Integer.MAX_VALUE)
				{
					setPendingInviteCode(AppUtils.substringFrom(extra_text, firstIndex + loc.length));
				}
			}
			else
			{
				// extra_text should be the pending invite code
				setPendingInviteCode(extra_text);
			}
		}
	}

	static boolean hasPendingInvite()
	{
		return AppUtils.isNotEmpty(pendingInviteCode);

	}

	static String getPendingInviteCode() { return pendingInviteCode; }

	private static void setPendingInviteCode(String code) { pendingInviteCode = code; }

	void acceptInvitation(final Context context)
	{
		if (FriendsStore.isReady())
		{
			// Any request still running is cancelled so that only the newest one reports back and
			// clears the code.
			if (api != null)
			{
				api.cancel();
			}

			api = new FriendsRequest();
			api.setCallback(new FriendsRequest.Callback()
			{
				@Override
				void onError(FriendsRequest request, FriendsRequest.Response response)
				{
					response.logError("FriendsAcceptInvitation friendsApiFailed");
					boolean handled = false;

					// A missing error code falls through to the generic handling below.
					FriendsRequest.Response.ErrorCode errorCode = response.getErrorCode();
					if (errorCode != null)
					{
						if (errorCode == FriendsRequest.Response.ErrorCode.AlreadyFriend)
						{
							// already friends; notify user
							String description = describeFriend(response.getData());

							String message;
							if (AppUtils.isNotEmpty(description))
							{
								message = AppUtils.format(AppUtils.getString("AcceptInvitationAlreadyFriendsWithFmt"), description);
							}
							else
							{
								message = AppUtils.getString("AcceptInvitationAlreadyFriends");
							}

							FadingAlertDialog confirmationDialog = new FadingAlertDialog(context);
							confirmationDialog.setTitle(AppUtils.getString("AcceptInvitation"));
							confirmationDialog.setMessage(message);
							confirmationDialog.setPositiveButton(AppUtils.getString("OK"));
							confirmationDialog.setListener(new FadingAlertDialog.DialogListener()
							{
								@Override
								void onPositive()
								{
									EventHub.publish("FriendsAcceptInvitationNotification");
								}
							});
							confirmationDialog.show();

							// The code is cleared at once, whether or not the user taps OK.
							setPendingInviteCode(null);
							handled = true;
						}
						else if (errorCode == FriendsRequest.Response.ErrorCode.CannotFindInvitation)
						{
							// notify user
							FadingAlertDialog confirmationDialog = new FadingAlertDialog(context);
							confirmationDialog.setTitle(AppUtils.getString("AcceptInvitation"));
							confirmationDialog.setMessage(AppUtils.getString("AcceptInvitationCannotFind"));
							confirmationDialog.setPositiveButton(AppUtils.getString("OK"));
							confirmationDialog.show();

							setPendingInviteCode(null);
							handled = true;
						}
					}

					// Any other error shows the service's message when it has one and drops the
					// code, so the same code is not sent again.
					if (!handled)
					{
						// notify user
						String message = response.getErrorMessage();
						if (AppUtils.isNotEmpty(message))
						{
							FriendsStore.showErrorMessage(AppUtils.getString("AcceptInvitation"), message);
						}

						// clear any invalid invitation code
						setPendingInviteCode(null);
					}
				}

				@Override
				void onSuccess(FriendsRequest request, JSONObject response)
				{
					String description = describeFriend(response);
					String message;
					if (AppUtils.isNotEmpty(description))
					{
						message = AppUtils.format(AppUtils.getString("AcceptInvitationNowFriendsWithFmt"), description);
					}
					else
					{
						message = AppUtils.getString("AcceptInvitationAccepted");
					}

					FadingAlertDialog confirmationDialog = new FadingAlertDialog(context);
					confirmationDialog.setTitle(AppUtils.getString("AcceptInvitation"));
					confirmationDialog.setMessage(message);
					confirmationDialog.setPositiveButton(AppUtils.getString("OK"));
					confirmationDialog.setListener(new FadingAlertDialog.DialogListener()
					{
						@Override
						void onPositive()
						{
							EventHub.publish("FriendsAcceptInvitationNotification");
						}
					});
					confirmationDialog.show();

					setPendingInviteCode(null);
				}
			});

			// Sends whatever the static code holds at this moment; the callbacks above then clear
			// it.
			api.acceptInvite(pendingInviteCode);
		}
		else
		{
			// user is not logged in
			FadingAlertDialog confirmationDialog = new FadingAlertDialog(context);
			// The pending code stays set, so a later call can still send it.
			confirmationDialog.setTitle(AppUtils.getString("AcceptInvitationFriendsNotLoggedIn"));
			confirmationDialog.setPositiveButton(AppUtils.getString("OK"));
			confirmationDialog.show();
		}
	}

}
