package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import android.view.Menu;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The registration screen: Send stores the form and queues it for the server, but only with every
 * field filled and an address of the form name@host.domain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RegisterActivityTest {
    private MeterServer server;

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
    }

    @After
    public void stop() {
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void onlyAFullFormWithAGoodAddressIsStored() {
        assertEquals("1 ann@example", send("ann@example"));
        assertEquals("1 ann.example@org", send("ann.example@org"));
        assertEquals("0 ann@example.org", send("ann@example.org"));
    }

    /** Opens the screen on a registered form with this address, then taps Edit and Send. */
    private static String send(String address) {
        SQLStatement update = new SQLStatement("UPDATE register SET status=1, emailAddr=?, firstName='Ann', lastName='Lee' WHERE key=1");
        update.bindString(address);
        update.step();
        update.close();
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ExchangeFixture.idle(1);
        tapMenu(screen);
        tapMenu(screen);
        ExchangeFixture.idle(1);

        SQLStatement select = new SQLStatement("SELECT status, emailAddr FROM register WHERE key=1");
        select.step();
        String row = select.columnInt() + " " + select.columnString();
        select.close();
        return row;
    }

    /** Taps the screen's one menu item, as its toolbar shows it. */
    private static void tapMenu(RegisterActivity screen) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
    }
}
