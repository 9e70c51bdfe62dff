package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared test steps: the stub server, waiting on background work, and a sign-in through the real logon steps. */
public class TestSupport {

    public static final String DOMAIN = "demo.school.example";
    public static final String PHONE = "05551234567";
    public static final String EMAIL = "ayse.yilmaz@example.com";
    public static final String PASSWORD = "Parola123";

    /** The stub server, started once per sandbox and reset to its seed data. */
    public static StubServer server() {
        StubServer server = StubServer.start();
        server.reset();
        return server;
    }

    /** Runs the main looper while background work goes on, until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time because background threads run in real time, not on the
        // paused looper clock.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs whatever background work has posted back to the main thread, so the condition
            // can see its effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Lets queued background work finish without a condition to wait on. */
    public static void settle() {
        // A fixed 1.5 s, for checks that something did not happen, where there is no condition to
        // wait on.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** Signs the seeded member in through Logon2Activity (phone, password) and returns the intent it starts. */
    public static Intent signIn() {
        Logon2Activity logon = Robolectric.buildActivity(Logon2Activity.class).setup().get();
        type(logon, R.id.email_or_phone, PHONE);
        click(logon, R.id.logon_next);
        // The password field exists only after the first step's background work has finished.
        waitFor(() -> logon.findViewById(R.id.password) != null);
        type(logon, R.id.password, PASSWORD);
        click(logon, R.id.logon_next);
        // Peeking leaves the intent queued while waiting. The get below then takes it off, so
        // later checks on this activity start from an empty queue.
        waitFor(() -> shadowOf(logon).peekNextStartedActivity() != null);
        Intent next = shadowOf(logon).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Signs in and starts MainActivity as the logon does. */
    public static MainActivity signedInMain() {
        return Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
    }
}
