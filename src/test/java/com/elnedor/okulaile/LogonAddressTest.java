/*
 * Each test starts the stub server, drives a form through TestSupport's type and click helpers,
 * and checks both sides. On the stub side it checks recorded sessions and lost-password requests.
 * On the app side it checks stored data, cookies, toasts, field errors and started activities.
 * Network work finishes asynchronously, so results are awaited with waitFor or TestSupport.settle.
 */
package com.elnedor.okulaile;

import static com.elnedor.okulaile.LogonStepsTest.error;
import static com.elnedor.okulaile.LogonStepsTest.text;
import static com.elnedor.okulaile.LogonStepsTest.waitToast;
import static com.elnedor.okulaile.TestSupport.EMAIL;
import static com.elnedor.okulaile.TestSupport.PASSWORD;
import static com.elnedor.okulaile.TestSupport.click;
import static com.elnedor.okulaile.TestSupport.type;
import static com.elnedor.okulaile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Logon with address (LogonActivity), its VIEW link, the lost password form and the offline checks. */
@RunWith(RobolectricTestRunner.class)
public class LogonAddressTest {

    /**
     * Types into the three fields. A null password skips that field, as the lost-password calls
     * do.
     */
    static void fill(LogonActivity logon, String alias, String email, String password) {
        type(logon, R.id.alias, alias);
        type(logon, R.id.email, email);
        if (password != null) type(logon, R.id.password, password);
    }

    @Test
    public void addressEmailAndPasswordSignIn() {
        StubServer server = TestSupport.server();
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        // Surrounding spaces and a mixed-case full URL with a path are accepted. The domain stored
        // below is the bare lower-case host.
        fill(logon, " https://Demo.School.example/logon ", " " + EMAIL + " ", PASSWORD);
        click(logon, R.id.logon_sign);
        waitFor(() -> shadowOf(logon).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(logon).getNextStartedActivity().getComponent().getClassName());
        assertTrue(logon.isFinishing());
        // The progress dialog is dismissed once sign-in finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(1, server.Sessions.size());
        // The only session's token is the value the app must have set as the .oail cookie for the
        // school's domain.
        String token = server.Sessions.keySet().iterator().next();
        assertEquals("7", server.Sessions.get(token).Member.Id);
        MainApplication app = (MainApplication) logon.getApplication();
        assertTrue(app.IsAuthenticated());
        assertEquals("demo.school.example", app.GetStringData("oaDomain"));
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://demo.school.example/duvar").contains(".oail=" + token));
    }

    @Test
    public void addressFormShowsEachError() {
        StubServer server = TestSupport.server();
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        // An alias of only spaces gets the empty-name error.
        fill(logon, " ", EMAIL, PASSWORD);
        click(logon, R.id.logon_sign);
        assertEquals(text(R.string.logon_okuladiempty), error(logon, R.id.alias));
        // An email with nothing after the "@" gets the email error.
        fill(logon, "demo.school.example", "ayse.yilmaz@", PASSWORD);
        click(logon, R.id.logon_sign);
        assertEquals(text(R.string.logon_emailerror), error(logon, R.id.email));
        fill(logon, "demo.school.example", EMAIL, "");
        click(logon, R.id.logon_sign);
        assertEquals(text(R.string.logon_passworderror), error(logon, R.id.password));
        // None of the three errors opened the progress dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // A valid account with the wrong password: the server refuses it, the error toast shows,
        // the dialog closes and no session is created.
        fill(logon, "demo.school.example", EMAIL, "Ikinci456");
        click(logon, R.id.logon_sign);
        waitToast(R.string.logon_errormessage);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.Sessions.isEmpty());
        assertNull(shadowOf(logon).peekNextStartedActivity());
    }

    @Test
    public void viewLinkFillsTenantAndEmailAndFocusesPassword() {
        TestSupport.server();
        // The test resolves this link through the package manager, so the manifest filter must
        // route it to LogonActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://okulaile.app/logon?tenant=demo.school.example&email=" + EMAIL));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(LogonActivity.class.getName(),
                context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // The same link is then delivered explicitly. Its tenant and email query values fill the
        // first two fields, and focus moves to the password.
        link.setClass(context, LogonActivity.class);
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class, link).setup().get();
        assertEquals("demo.school.example", ((EditText) logon.findViewById(R.id.alias)).getText().toString());
        assertEquals(EMAIL, ((EditText) logon.findViewById(R.id.email)).getText().toString());
        assertTrue(logon.findViewById(R.id.password).hasFocus());
    }

    @Test
    public void lostPasswordTellsFoundNotFoundAndNoAnswer() {
        StubServer server = TestSupport.server();
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        // Switching to the lost-password form replaces the views, so the wait polls until its
        // button exists.
        click(logon, R.id.show_lostpassword);
        waitFor(() -> logon.findViewById(R.id.lost_password) != null);

        // An unknown school host gets the HTTP error toast.
        fill(logon, "yok.school.example", EMAIL, null);
        click(logon, R.id.lost_password);
        waitToast(R.string.logon_errormessagehttp);

        // For a known school with an unknown email, the not-found toast shows, the form stays, and
        // the stub records no request.
        fill(logon, "demo.school.example", "kimse@example.com", null);
        click(logon, R.id.lost_password);
        waitToast(R.string.logon_lostpassword_email_notfound);
        assertNotNull(logon.findViewById(R.id.lost_password));
        assertTrue(server.LostPasswordRequests.isEmpty());

        // A mixed-case host still matches. Success records the email and returns to the sign-in
        // form.
        fill(logon, "Demo.School.example", EMAIL, null);
        click(logon, R.id.lost_password);
        waitToast(R.string.logon_lostpassword_email_success);
        waitFor(() -> logon.findViewById(R.id.logon_sign) != null);
        assertNull(logon.findViewById(R.id.lost_password));
        assertEquals(List.of(EMAIL), server.LostPasswordRequests);
    }

    @Test
    public void offlineLogonSendsNothing() {
        StubServer server = TestSupport.server();
        // The step form reaches the password step while online. The network is cut only
        // afterwards, so only the final request is attempted offline.
        Logon2Activity steps = Robolectric.buildActivity(Logon2Activity.class).setup().get();
        type(steps, R.id.email_or_phone, TestSupport.PHONE);
        click(steps, R.id.logon_next);
        waitFor(() -> steps.findViewById(R.id.password) != null);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline state both forms check.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(steps, R.id.password, PASSWORD);
        click(steps, R.id.logon_next);
        assertEquals(text(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        fill(logon, "demo.school.example", EMAIL, PASSWORD);
        click(logon, R.id.logon_sign);
        assertEquals(text(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());

        // Settling lets any background work finish before the test asserts that no session was
        // created and nothing was started.
        TestSupport.settle();
        assertTrue(server.Sessions.isEmpty());
        assertNull(shadowOf(steps).peekNextStartedActivity());
        assertNull(shadowOf(logon).peekNextStartedActivity());
    }
}
