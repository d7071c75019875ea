/*
 * Runs the friends service against a local MeterServer started for each test, then checks what the
 * app stores and what request bodies it posted. Each test first sets the server's canned replies
 * or failures and sets, or leaves unset, the signed-in account in SignInPrefs. It then starts a
 * request and waits with ExchangeFixture.await until the request shows up or a pending state
 * clears. lastRequest reads the server's request log, so the assertions check the body the app
 * actually sent. Teardown clears the account before it stops the app, so no test inherits a
 * signed-in user.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import meterserver.MeterServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The friends service, through the server stand-in: the list of friends of the signed-in user, and
 * an invitation link accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class FriendsStoreTest {
    /**
     * Replaced in every setup and read afterwards for its logged requests, so requests from one
     * test never show up in another.
     */
    private MeterServer server;

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
    }

    @After
    public void stop() {
        // Cleared first so the next test starts signed out; the invitation test relies on that to
        // see its request held back.
        SignInPrefs.clearAccount();
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void signedInUserGetsTheListOfFriends() throws Exception {
        // Canned reply for the listFriends action: u1 is flagged isMe and is also the top-level
        // userID, which the test expects back as the active user key.
        server.setFriendsData("listFriends", "{\"userID\":\"u1\",\"usersData\":{"
                + "\"u1\":{\"name\":\"Me\",\"email\":\"me@example.org\",\"isMe\":true},"
                + "\"u2\":{\"name\":\"Ann\",\"email\":\"ann@example.org\"}},"
                + "\"friendsArray\":[{\"userID\":\"u1\"},{\"userID\":\"u2\"}]}");
        SignInPrefs.setAccount("me@example.org", "Me");

        FriendsStore.startFriendsListRequest();
        // Waits for both the logged request and a filled list, because the request is logged
        // before the reply reaches the store.
        ExchangeFixture.await(() -> lastRequest("/friends/listFriends") != null && !FriendsStore.getFriendList().isEmpty());

        List<String> names = new ArrayList<>();
        for (Friend friend : FriendsStore.getFriendList()) {
            names.add(friend.getRawName());
        }
        // Ann comes before Me even though the reply lists u1 first, so the store's order is not
        // the reply's friendsArray order.
        assertEquals(List.of("Ann", "Me"), names);
        assertEquals("u1", FriendsStore.getActiveUserKey());
        assertEquals("listFriends", new JSONObject(lastRequest("/friends/listFriends").bodyText()).getString("action"));
    }

    @Test
    public void invitationLinkIsAcceptedOnceSignedIn() throws Exception {
        // A full link; the assertion below shows that only the code at the end of its path is
        // kept.
        FriendInviteHandler.handleInviteLink("https://meter.lanteza.com/invite/AB12");
        new FriendInviteHandler().acceptInvitation(RuntimeEnvironment.getApplication());
        // Idles one round so that a request sent while signed out would already be logged when the
        // null check runs.
        ExchangeFixture.idle(1);
        assertEquals("AB12", FriendInviteHandler.getPendingInviteCode());
        // With no account the code stays pending and nothing is posted.
        assertNull(lastRequest("/friends/acceptInvitation"));

        SignInPrefs.setAccount("me@example.org", "Me");
        new FriendInviteHandler().acceptInvitation(RuntimeEnvironment.getApplication());
        // Once signed in, the same call posts the held code, and the pending flag clears when that
        // exchange ends.
        ExchangeFixture.await(() -> !FriendInviteHandler.hasPendingInvite());

        assertEquals("AB12", new JSONObject(lastRequest("/friends/acceptInvitation").bodyText()).getString("inviteCode"));
        assertFalse(FriendInviteHandler.hasPendingInvite());
    }

    @Test
    public void invitationTheServiceCannotFindIsDropped() {
        SignInPrefs.setAccount("me@example.org", "Me");
        // The friends endpoint answers the next call with this error, so the accept attempt fails.
        server.failFriends("CannotFindInvitation");
        // A bare code, not a link, is also taken as the invite code.
        FriendInviteHandler.handleInviteLink("CD34");

        new FriendInviteHandler().acceptInvitation(RuntimeEnvironment.getApplication());
        // This wait can only end if the pending invite is dropped even though the service reported
        // a failure.
        ExchangeFixture.await(() -> !FriendInviteHandler.hasPendingInvite());

        assertTrue(lastRequest("/friends/acceptInvitation").bodyText().contains("CD34"));
    }

    /**
     * Returns the latest request to the path, or null when none was made; walking the log in order
     * lets each later match overwrite an earlier one.
     */
    private MeterServer.Request lastRequest(String path) {
        MeterServer.Request last = null;
        for (MeterServer.Request request : server.getRequests()) {
            if (request.path.equals(path)) {
                last = request;
            }
        }
        return last;
    }
}
