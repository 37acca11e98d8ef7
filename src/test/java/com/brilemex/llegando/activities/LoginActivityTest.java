/*
 * Drives LoginActivity against the local LlegandoServer. logIn fills both fields and clicks the
 * button; the tests then read what Robolectric recorded: the next started activity, the latest
 * toast and the session. A wrong password still starts the route screen. That screen then finishes
 * and starts the login again with the error extra set. So the server's refusal is seen only once
 * ItineraryActivity loads, as the last test traces step by step.
 */
package com.brilemex.llegando.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brilemex.llegando.R;
import com.brilemex.llegando.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.LlegandoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh server per test, stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LlegandoServer server;

    @Before
    public void startServer() throws Exception {
        server = Screens.startServer(folder.newFolder());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private LoginActivity logIn(String user, String password) {
        // The activity is fully set up before the fields are filled, so the click reads the typed
        // text.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void anEmptyFieldIsRefused() {
        // An empty password starts nothing, shows the login_empty_fields toast and leaves the
        // login screen open.
        LoginActivity login = logIn("chofer", "");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void credentialsAreKeptAndTheRouteOpens() {
        LoginActivity login = logIn("chofer", "1234");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ItineraryActivity.class.getName(), next.getComponent().getClassName());
        // The user name is kept in the session before the route screen opens.
        assertEquals("chofer", BaseActivity.getSessionData(login).userName);
        ItineraryActivity route = Robolectric.buildActivity(ItineraryActivity.class, next).setup().get();
        Screens.await(() -> Screens.loaded(route));
        assertTrue(Screens.texts(route).contains("Ruta RUTA-07"));
    }

    @Test
    public void aRejectedLoginReturnsWithTheError() {
        LoginActivity login = logIn("chofer", "mala");
        // Replays the intent from the login click, as the system would start the route screen.
        ItineraryActivity route = Robolectric.buildActivity(ItineraryActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The refusal arrives as a background answer delivered on the main looper, so the test
        // waits for the route screen to finish.
        Screens.await(route::isFinishing);
        Intent back = shadowOf(route).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("error", false));
        // The error extra on the returned intent makes the new login screen show login_error.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.login_error).getVisibility());
    }
}
