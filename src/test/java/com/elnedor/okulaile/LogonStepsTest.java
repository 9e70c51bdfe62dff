/*
 * Tests of the step-by-step logon against the stub server: entering an email or phone, choosing
 * among the schools found, the password step, and the session data, cookie and wall headers the
 * app then uses. Also covered are the cookie string helpers. passwordStepOf drives the first two
 * steps for the seeded two-school email, so later tests begin at the password. Each step replaces
 * the form's views, so tests wait until a view of the next step exists before touching it.
 */
package com.elnedor.okulaile;

import static com.elnedor.okulaile.TestSupport.click;
import static com.elnedor.okulaile.TestSupport.type;
import static com.elnedor.okulaile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.elnedor.okulaile.Helpers.CookieHelpers;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

/** Onboarding button and the logon in steps (Logon2Activity), through to the wall. */
@RunWith(RobolectricTestRunner.class)
public class LogonStepsTest {

    /**
     * Looks up a string resource in the test application's current locale, for comparison with
     * toasts and field errors.
     */
    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /**
     * Returns the field's error text, or null when there is none, so "no error" can be asserted as
     * null.
     */
    static String error(android.app.Activity logon, int id) {
        CharSequence error = ((EditText) logon.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    static void waitToast(int res) {
        // Polls because a toast appears only after the background request answers.
        waitFor(() -> text(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Step 1 with the seeded email, which is a member of two schools: the choose step, a tap on one. */
    static Logon2Activity passwordStepOf(int school) {
        Logon2Activity logon = Robolectric.buildActivity(Logon2Activity.class).setup().get();
        type(logon, R.id.email_or_phone, TestSupport.EMAIL);
        click(logon, R.id.logon_next);
        waitFor(() -> logon.findViewById(R.id.tenant_list) != null);
        ListView list = logon.findViewById(R.id.tenant_list);
        // Position 0 is the first school and position 1 the second, so passing 1 selects the
        // second school.
        assertEquals(2, list.getCount());
        assertEquals("Demo Koleji", list.getAdapter().getItem(0));
        assertEquals("İkinci Okul", list.getAdapter().getItem(1));
        // A null view is enough here, since the click is handled by position.
        list.performItemClick(null, school, school);
        waitFor(() -> logon.findViewById(R.id.password) != null);
        return logon;
    }

    @Test
    public void onboardingButtonOpensStepOne() {
        TestSupport.server();
        LogonOnBoardingActivity onboarding = Robolectric.buildActivity(LogonOnBoardingActivity.class).setup().get();
        click(onboarding, R.id.onBoardDefaultSignBtn);
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(Logon2Activity.class.getName(), next.getComponent().getClassName());
        // fragmentIndex 1 is the extra the onboarding sends, and a step form built from that
        // intent shows the email-or-phone field.
        assertEquals(1, next.getIntExtra("fragmentIndex", 0));
        assertTrue(onboarding.isFinishing());
        Logon2Activity logon = Robolectric.buildActivity(Logon2Activity.class, next).setup().get();
        assertNotNull(logon.findViewById(R.id.email_or_phone));
    }

    @Test
    public void emailOfTwoSchoolsSignsInToTheChosenOneAndOpensItsWall() {
        StubServer server = TestSupport.server();
        Logon2Activity logon = passwordStepOf(1);
        // This password is the one for the second school's member, so the session is created there
        // for member 9.
        type(logon, R.id.password, "Ikinci456");
        click(logon, R.id.logon_next);
        waitFor(() -> shadowOf(logon).peekNextStartedActivity() != null);
        Intent next = shadowOf(logon).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logon.isFinishing());

        assertEquals(1, server.Sessions.size());
        String token = server.Sessions.keySet().iterator().next();
        assertEquals("second.school.example", server.Sessions.get(token).Tenant.Domain);
        assertEquals("9", server.Sessions.get(token).Member.Id);

        MainApplication app = (MainApplication) logon.getApplication();
        assertTrue(app.IsAuthenticated());
        assertEquals("second.school.example", app.GetStringData("oaDomain"));
        // The stored cookie string has the form name=token; domain=host; expires=..., and the
        // tenant fields are copied from the chosen school.
        assertTrue(app.GetStringData("oaCookieData").startsWith(".oail=" + token + "; domain=second.school.example; expires="));
        assertEquals("202", app.GetStringData("TenantId"));
        assertEquals("second.school.example", app.GetStringData("TenantDomain"));
        assertEquals("İkinci Okul", app.GetStringData("TenantName"));
        assertEquals("9", app.GetStringData("LoginMemberId"));
        assertTrue(CookieManager.getInstance().getCookie("https://second.school.example/duvar").contains(".oail=" + token));

        // The main activity built from the logon's intent loads the chosen school's wall with
        // extra headers: platform, tablet flag, vup 1, app version 5 and the app variant.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView web = main.findViewById(R.id.sosyal_webView);
        assertEquals("https://second.school.example/duvar", shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals("android", headers.get("su-platform"));
        assertEquals("false", headers.get("su-tablet"));
        assertEquals("1", headers.get("vup"));
        assertEquals("5", headers.get("app-version"));
        assertEquals("ulugbeyApp", headers.get("app-variant"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletSendsSuTabletTrue() {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();
        WebView web = main.findViewById(R.id.sosyal_webView);
        // The sw600dp qualifier makes the device count as a tablet, which turns su-tablet to true.
        assertEquals("true", shadowOf(web).getLastAdditionalHttpHeaders().get("su-tablet"));
    }

    @Test
    public void stepOneChecksTheEntryAndLooksItUp() {
        StubServer server = TestSupport.server();
        Logon2Activity logon = Robolectric.buildActivity(Logon2Activity.class).setup().get();
        View loading = logon.findViewById(R.id.loadingPanel);

        // An entry of only spaces gets the empty error.
        type(logon, R.id.email_or_phone, "  ");
        click(logon, R.id.logon_next);
        assertEquals(text(R.string.logon2_emailorphoneempty), error(logon, R.id.email_or_phone));
        // "a@b" is treated as an email but fails email validation. A phone entry has its spaces
        // removed before checking, and 0555123456 still fails phone validation.
        type(logon, R.id.email_or_phone, "a@b");
        click(logon, R.id.logon_next);
        assertEquals(text(R.string.logon2_emailvalidation), error(logon, R.id.email_or_phone));
        type(logon, R.id.email_or_phone, "0555 123 456");
        click(logon, R.id.logon_next);
        assertEquals("0555123456", ((EditText) logon.findViewById(R.id.email_or_phone)).getText().toString());
        assertEquals(text(R.string.logon2_phonevalidation), error(logon, R.id.email_or_phone));
        // None of these errors showed the loading panel.
        assertEquals(View.GONE, loading.getVisibility());

        // An unknown email is looked up and rejected with a toast, and the first step stays on
        // screen.
        type(logon, R.id.email_or_phone, "kimse@example.com");
        click(logon, R.id.logon_next);
        waitToast(R.string.logon2_step1_emailerror);
        assertEquals(View.GONE, loading.getVisibility());
        assertNotNull(logon.findViewById(R.id.email_or_phone));

        // The email with a single school goes straight to the password step; a "+" in it stays.
        server.school("second.school.example").Members.clear();
        // With the second school's members cleared, this email has a single match, so the choose
        // step is skipped. Sent unencoded in a query, "+" would decode as a space and match no
        // member.
        server.school("demo.school.example").Members.get(0).Email = "ayse+veli@example.com";
        type(logon, R.id.email_or_phone, "ayse+veli@example.com");
        click(logon, R.id.logon_next);
        waitFor(() -> logon.findViewById(R.id.password) != null);
        assertNull(logon.findViewById(R.id.tenant_list));
        // The single match becomes the selected school.
        assertEquals("demo.school.example", logon._loginData.getSelectedLoginTenantModel().TenantDomain);
    }

    @Test
    public void passwordStepErrorsAndLostPasswordLink() {
        StubServer server = TestSupport.server();
        Logon2Activity logon = passwordStepOf(0);
        View loading = logon.findViewById(R.id.loadingPanel);

        // An empty password gets a field error, and loading never shows.
        click(logon, R.id.logon_next);
        assertEquals(text(R.string.logon2_passwordempty), error(logon, R.id.password));
        assertEquals(View.GONE, loading.getVisibility());

        // This password is wrong for the first school. Loading shows during the request, then the
        // error toast appears, and nothing is stored.
        type(logon, R.id.password, "Ikinci456");
        click(logon, R.id.logon_next);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitToast(R.string.logon3_step3_errormessage);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(server.Sessions.isEmpty());
        assertNull(shadowOf(logon).peekNextStartedActivity());
        assertFalse(((MainApplication) logon.getApplication()).IsAuthenticated());

        // The link opens the school's lost-password page in a browser, with the entered email
        // percent-encoded, "@" as %40.
        click(logon, R.id.lost_password);
        Intent browser = shadowOf(logon).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://demo.school.example/logon/lostPassword/new?email=ayse.yilmaz%40example.com", browser.getDataString());
    }

    @Test
    @Config(qualifiers = "tr")
    public void cookieStringsKeepEqualsSignsAndEnglishDates() {
        // The cookie value contains "=" characters, which both the decorated string and the parsed
        // store must keep.
        BasicClientCookie cookie = new BasicClientCookie(".oail", "dG9rZW4=");
        cookie.setDomain("demo.school.example");
        // Under the tr locale, the expires date must still use English day and month
        // abbreviations, in the form Day, DD-Mon-YYYY hh:mm:ss GMT.
        String days = "(Mon|Tue|Wed|Thu|Fri|Sat|Sun)", months = "(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)";
        String decorated = CookieHelpers.CookieToDecoratedString(cookie);
        assertTrue(decorated, decorated.matches("\\.oail=dG9rZW4=; domain=demo\\.school\\.example; expires=" + days + ", \\d\\d-" + months + "-\\d{4} \\d\\d:\\d\\d:\\d\\d GMT"));
        // Parsing a header with a second cookie after the first keeps the first cookie's whole
        // value, trailing "=" characters included.
        assertEquals("dG9rZW4=", CookieHelpers.getCookieStore(".oail=dG9rZW4=; x=1", "demo.school.example").getCookies().get(0).getValue());
        // Before sign-in there is no session cookie to send.
        assertEquals("", CookieHelpers.GetOkulAileCookieString((MainApplication) RuntimeEnvironment.getApplication()));
    }
}
