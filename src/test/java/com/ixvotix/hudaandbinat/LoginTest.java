/*
 * Tests the login form and the forgotten-password dialog against the test server. A good login
 * stores the user id and a token in the sizetext preferences and reaches the home screen, while
 * the field rules refuse bad input locally. Server refusals, missing connectivity and HTML error
 * replies each surface as a dialog message. Most steps build a fresh MainActivity, so nothing on
 * screen carries over from one step to the next.
 */
package com.ixvotix.hudaandbinat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestBase {

    @Test
    public void registeredUserLogsInToCompetitionHome() throws Exception {
        registerUser("sara@mail.example", "secret1");
        MainActivity activity = logIn("sara@mail.example", "secret1");
        SharedPreferences settings = activity.getSharedPreferences("sizetext", 0);
        assertEquals("1", settings.getString("uid", ""));
        // The token is checked only by its length of 32 characters, since its value comes from the
        // server.
        assertEquals(32, settings.getString("token", "").length());
    }

    @Test
    public void fieldRulesRefuseBeforeSending() {
        // With an empty email, only the email field is expected to carry an error on this first
        // attempt.
        MainActivity activity = tryLogIn("", "secret1");
        EditText email = activity.findViewById(R.id.UserEmail);
        assertEquals("الرجاء ادخال الايميل", String.valueOf(email.getError()));

        email.setText("sara@mail.example");
        ((EditText) activity.findViewById(R.id.UserPassWord)).setText("12345");
        activity.findViewById(R.id.login).performClick();
        assertEquals("الرجاء ادخال 6 عناصر على الاقل",
                String.valueOf(((EditText) activity.findViewById(R.id.UserPassWord)).getError()));
        // No dialog at all means neither attempt got past the field checks.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverRefusalsShowTheirMessages() throws Exception {
        tryLogIn("nobody@mail.example", "secret1");
        AlertDialog dialog = awaitDialog();
        assertEquals("لا يوجد مستخدم بهذا البريد الالكتروني", messageOf(dialog));
        // Dismissed so that awaitDialog waits for the second refusal rather than returning this
        // one.
        dialog.dismiss();

        registerUser("sara@mail.example", "secret1");
        // A known email with a wrong password must give a different message from an unknown email.
        tryLogIn("sara@mail.example", "wrong12");
        assertEquals("كلمة المرور غير صحيحة", messageOf(awaitDialog()));
    }

    @Test
    public void offlineShowsNoConnection() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server is still up, so only the app's own connectivity check can produce the
        // expected message.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        type(activity.getWindow().getDecorView(), R.id.UserEmail, "sara@mail.example");
        type(activity.getWindow().getDecorView(), R.id.UserPassWord, "secret1");
        activity.findViewById(R.id.login).performClick();
        assertEquals("عفواً هناك خطأ في اتصال الانترنت", messageOf(awaitDialog()));
    }

    private String forgotPassword(String email) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.forget).performClick();
        // The forget tap shows its dialog at once, and that dialog's custom view is the email
        // field.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(email);
        // The positive button sends the request, and the reply's message arrives in a new dialog.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return messageOf(awaitDialog());
    }

    @Test
    public void forgottenPasswordAnswersFromServer() throws Exception {
        registerUser("sara@mail.example", "secret1");
        // The server's success message ends with the address that was asked for.
        assertEquals("تم ارسال رابط استعادة كلمة المرور الى sara@mail.example", forgotPassword("sara@mail.example"));
    }

    @Test
    public void forgottenPasswordOfUnknownEmail() throws Exception {
        assertEquals("لا يوجد مستخدم بهذا البريد الالكتروني", forgotPassword("nobody@mail.example"));
    }

    @Test
    public void errorPagesInsteadOfJsonShowTheTechnicalError() throws Exception {
        // Every reply is an HTML page, so for each of these statuses the app's JSON reading fails
        // into the same technical message.
        for (int status : new int[] {422, 400}) {
            serveErrorPage(status);
            tryLogIn("sara@mail.example", "secret1");
            AlertDialog dialog = awaitDialog();
            assertEquals("technical error please contact the Administrator", messageOf(dialog));
            dialog.dismiss();
        }
        for (int status : new int[] {422, 401}) {
            serveErrorPage(status);
            assertEquals("technical error please contact the Administrator", forgotPassword("sara@mail.example"));
        }
    }
}
