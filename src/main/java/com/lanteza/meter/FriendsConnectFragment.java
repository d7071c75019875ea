/*
 * Shows the friends connect screen as an HTML page in a WebView and turns special links in that
 * page into native sign-in and invite actions. onCreate reads the invitation details from the
 * fragment arguments. It also subscribes a single listener that records sign-in and retries a
 * pending invitation, or reloads the page when the friends list changes. loadFriendsWebPage picks
 * one of three templates: signed in, accepting an invitation, or the plain connect page. onDestroy
 * unsubscribes the listener and drops the WebView.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class FriendsConnectFragment extends LifecycleFragment {
	/**
	 * Typed access to the fragment's argument Bundle, with every entry stored under a key built by
	 * key().
	 */
	static final class InvitationPrefs extends ModalArguments {
		InvitationPrefs() {
		}

		boolean getAcceptInvitation() {
			return arguments.getBoolean(key("acceptInvitation"));
		}
		String getInvitationEmail() {
			return arguments.getString(key("invitationEmail"));
		}
		String getInvitationLang() {
			return arguments.getString(key("invitationLang"));
		}
		String getInvitationName() {
			return arguments.getString(key("invitationName"));
		}
		String getInvitationPictureUrl() {
			return arguments.getString(key("invitationPictureURL"));
		}
		boolean isSetup() {
			return arguments.getBoolean(key("setup"));
		}

		void setAcceptInvitation(boolean value) {
			arguments.putBoolean(key("acceptInvitation"), value);
		}
		void setInvitationEmail(String value) {
			arguments.putString(key("invitationEmail"), value);
		}
		void setInvitationLang(String value) {
			arguments.putString(key("invitationLang"), value);
		}
		void setInvitationName(String value) {
			arguments.putString(key("invitationName"), value);
		}
		void setInvitationPictureUrl(String value) {
			arguments.putString(key("invitationPictureURL"), value);
		}
		void setSetup(boolean value) {
			arguments.putBoolean(key("setup"), value);
		}

		InvitationPrefs(Bundle arguments) {
			super(arguments);
		}
	}

	/**
	 * Taken from the arguments; it chooses the invitation template and, together with signedIn,
	 * decides what markPaused does.
	 */
	private boolean acceptInvitation;
	private boolean setupDone;
	/**
	 * Set only when the listener receives SignInNotification.
	 */
	private boolean signedIn;
	/**
	 * Replaced by each invite link, so only the latest InviteSender is kept.
	 */
	private InviteSender inviteHelper;
	private String invitationEmail;
	private String invitationName;
	private String invitationPictureUrl;
	private String invitationLang;
	/**
	 * One listener for both notification keys; it is kept here so onDestroy can unsubscribe it.
	 */
	private NotificationListener signInListener;
	private WebView webView;

	private void syncFriends() {
		// Acts only when the friends store is ready and an invitation is pending, and hands the
		// acceptance to a MeterActivity through postActivityAction.
		if (FriendsStore.isReady() && FriendInviteHandler.hasPendingInvite()) {
			MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
				@Override
				void runOn(MeterActivity activity) {
					(new FriendInviteHandler()).acceptInvitation(activity);
				}
			});
		}
	}

	/* load html content */
	private void loadFriendsWebPage() {
		// Does nothing before onCreateView has built the WebView or after onDestroy has cleared
		// it.
		if (webView != null) {
			EmailTemplate emailTemplate;
			if (FriendsStore.isReady()) {
				emailTemplate = new EmailTemplate("friends_connect_signed_in.html");
				String myName = FriendsStore.getDisplayName();
				// A null display name becomes an empty string, so the template always gets a
				// string.
				if (myName == null) {
					myName = "";
				}
				emailTemplate.setMyNameOrEmail(myName);
				// The asset base URL lets relative references in the generated HTML resolve
				// against the app's assets.
				webView.loadDataWithBaseURL("file:///android_asset/", emailTemplate.getText(), "text/html", "UTF-8",null);
			}
			else if (acceptInvitation) {
				emailTemplate = new EmailTemplate("friends_connect_invitation.html");
				String myName = invitationName;
				// The inviter's name falls back to their email when empty, and then to an empty
				// string.
				if (AppUtils.isNullOrEmpty(myName)) {
					myName = invitationEmail;
				}
				if (myName == null) {
					myName = "";
				}
				emailTemplate.setNameOrEmail(myName);
				String myPictureUrl = invitationPictureUrl;
				if (!AppUtils.hasText(myPictureUrl)) {
					myPictureUrl = "";
				}
				emailTemplate.setPictureUrl(myPictureUrl);
				String myLang = invitationLang;
				if (!AppUtils.hasText(myLang)) {
					myLang = "";
				}
				emailTemplate.setLanguage(myLang);
				emailTemplate.disableAppleSignIn();
				webView.loadDataWithBaseURL("file:///android_asset/", emailTemplate.getText(), "text/html", "UTF-8",null);
			}
			else {
				emailTemplate = new EmailTemplate("friends_connect.html");
				emailTemplate.disableAppleSignIn();
				webView.loadDataWithBaseURL("file:///android_asset/", emailTemplate.getText(), "text/html", "UTF-8",null);
			}
		}
	}

	/* browser sign in handling */
	private void signInWithGoogle() {
		// The listener is subscribed to sign-in notifications only when sign-in actually starts;
		// its handler already covers that key.
		EventHub.subscribe("SignInNotification", signInListener);
		SignInHelper.startSignIn(getActivity());
	}

	@Override
	void markResumed() {
		super.markResumed();
		// Each resume retries a pending invitation, for example after returning from the sign-in
		// flow.
		syncFriends();
	}

	@Override
	void markPaused() {
		// After signing in while accepting an invitation, leaving this screen opens the Friends
		// tab.
		if (signedIn && acceptInvitation) {
			MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
				@Override
				void runOn(MeterActivity activity) {
					MeterApplication.openTab(MainSection.Friends, activity, true);
				}
			});
		}
	}

	@Override
	void updateCreatedState() {
		super.updateCreatedState();
		loadFriendsWebPage();
		// Outside the setup flow, the setupFriends flag is marked done the first time this screen
		// is created.
		if (!setupDone) {
			if (!DoneFlagStore.isDone("setupFriends")) {
				DoneFlagStore.markDone("setupFriends");
			}
		}
		EventLoggerStubs.logScreen("ab_friends_connect");
	}

	/* events */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Forwards every result. SignInHelper receives all request codes, so it must ignore
		// any that are not its own.
		SignInHelper.onSignInResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are read once here, so later changes to the Bundle do not reach the
		// fields.
		InvitationPrefs data = new InvitationPrefs(getArguments());
		setupDone = data.isSetup();
		acceptInvitation = data.getAcceptInvitation();
		invitationEmail = data.getInvitationEmail();
		invitationName = data.getInvitationName();
		invitationPictureUrl = data.getInvitationPictureUrl();
		invitationLang = data.getInvitationLang();
		// At first the listener is subscribed only to friends-list changes, which reload the page;
		// signInWithGoogle adds the sign-in key later.
		EventHub.subscribe("FriendsListFriendsNotification", signInListener = new NotificationListener() {
			@Override
			public void onNotification(String key, Object data) {
				switch (key) {
					case "SignInNotification":
						signedIn = true;
						syncFriends();
						break;
					case "FriendsListFriendsNotification":
						loadFriendsWebPage();
						break;
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			webView = new WebView(requireContext());
			// The loaded HTML relies on JavaScript being enabled.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				// Matches each marker anywhere in the URL and checks them in this order. Returning
				// true stops the WebView from loading the URL, and any other URL returns false and
				// loads normally.
				private boolean handleUrl(String url) {
					if (url.contains("appCmdFriendsSignInGoogle")) {
						signInWithGoogle();
						return true;
					}
					if (url.contains("appCmdFriendsInviteFriendsEmail")) {
						inviteHelper = new InviteSender(getActivity());
						inviteHelper.sendEmail();
						return true;
					}
					if (url.contains("appCmdFriendsInviteFriendsMessage")) {
						inviteHelper = new InviteSender(getActivity());
						inviteHelper.sendMessage();
						return true;
					}
					if (url.contains("appCmdFriendsInviteFriendsShare")) {
						inviteHelper = new InviteSender(getActivity());
						inviteHelper.shareLink();
						return true;
					}
					return false;
				}

				// Both overloads route to handleUrl, so the request-based and the string-based
				// callbacks behave the same.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return handleUrl(request.getUrl().toString());
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return handleUrl(url);
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					// Console output from the page goes into the app log with its source and line.
					ApplicationLog.logFormatted("FriendsConnectFragment webChromeClient", "%s, line %d, %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
					return super.onConsoleMessage(consoleMessage);
				}
			});
			return webView;
		}
		catch (Exception exception) {
			AppUtils.handleException(requireContext(), exception);
			return new View(requireContext());
		}
	}

	@Override
	public void onDestroy() {
		if (signInListener != null) {
			EventHub.unsubscribeAll(signInListener);
			signInListener = null;
		}
		// Clearing the reference makes any later loadFriendsWebPage call, for example from a late
		// notification, a no-op.
		webView = null;
		super.onDestroy();
	}
}
