/*
 * Tests the registration activity, which fetches its country list from the server as it starts.
 * Tests wait for the spinner's adapter before filling the form. They then check the local
 * confirmation checks, the server's success and refusal messages, and that a newly registered user
 * can log in. With no server, the country fetch fails with a toast and sending is refused for want
 * of a country.
 */
package com.ixvotix.hudaandbinat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

    /** Opens the form and waits for the server's countries to fill the spinner. */
    private Competition_Register openForm() throws InterruptedException {
        Competition_Register activity = Robolectric.buildActivity(Competition_Register.class).setup().get();
        idleUntil(() -> {
            Spinner spinner = activity.findViewById(R.id.country_spinner);
            // The adapter appears only once the country reply has arrived.
            return spinner.getAdapter() != null;
        });
        return activity;
    }

    private void fill(View form, String email, String password, String confirmation) {
        type(form, R.id.UserName, "سارة");
        type(form, R.id.UserEmail, email);
        type(form, R.id.UserEmailConferm, email);
        type(form, R.id.UserPassWord, password);
        type(form, R.id.UserPassWordConferm, confirmation);
        type(form, R.id.UserPhone, "0500000000");
    }

    @Test
    public void newUserRegistersAndCanLogIn() throws Exception {
        Competition_Register activity = openForm();
        Spinner spinner = activity.findViewById(R.id.country_spinner);
        // Three entries come from the default data; entry 1 is checked by name and then selected.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("مصر", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        // Lets the selection callback posted to the main looper run before the form is sent.
        shadowOf(Looper.getMainLooper()).idle();
        fill(activity.getWindow().getDecorView(), "sara@mail.example", "secret1", "secret1");
        activity.findViewById(R.id.send).performClick();

        AlertDialog dialog = awaitDialog();
        assertEquals("تم تسجيل المستخدم بنجاح", messageOf(dialog));
        // The success dialog's negative button finishes the registration activity.
        tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());

        // A login through the app proves that the account reached the server.
        logIn("sara@mail.example", "secret1");
    }

    @Test
    public void withoutCountriesSendAsksForOne() throws Exception {
        // Stopped before the activity starts, so its country fetch fails and no country can be
        // chosen.
        server.stop();
        Competition_Register activity = Robolectric.buildActivity(Competition_Register.class).setup().get();
        // Waits for the toast the failed fetch shows, which carries the string resource named
        // error.
        idleUntil(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        tap(activity.findViewById(R.id.send));
        // Sending without a country is refused with a toast, not a dialog.
        assertEquals("الرجاء اختيار البلد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void differingConfirmationsAreMarkedAndNothingIsSent() throws Exception {
        Competition_Register activity = openForm();
        View form = activity.getWindow().getDecorView();
        // Same email in both fields, but the passwords secret1 and secret2 differ.
        fill(form, "sara@mail.example", "secret1", "secret2");
        activity.findViewById(R.id.send).performClick();
        assertEquals("كلمه السر غير متطابقة",
                String.valueOf(((EditText) activity.findViewById(R.id.UserPassWordConferm)).getError()));

        // Refills every field so the password pair matches and only the email pair differs.
        fill(form, "sara@mail.example", "secret1", "secret1");
        type(form, R.id.UserEmailConferm, "sarah@mail.example");
        activity.findViewById(R.id.send).performClick();
        assertEquals("الايميل غير متطابق",
                String.valueOf(((EditText) activity.findViewById(R.id.UserEmailConferm)).getError()));
        // No dialog means both mismatches stopped the send before any request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void takenEmailShowsServerMessage() throws Exception {
        // Registered through the server first, so the email the form sends is already taken.
        registerUser("sara@mail.example", "secret1");
        Competition_Register activity = openForm();
        fill(activity.getWindow().getDecorView(), "sara@mail.example", "secret1", "secret1");
        activity.findViewById(R.id.send).performClick();
        // The expected text keeps a trailing newline after the server's message.
        assertEquals("البريد الالكتروني مسجل مسبقاً\n", messageOf(awaitDialog()));
    }
}
