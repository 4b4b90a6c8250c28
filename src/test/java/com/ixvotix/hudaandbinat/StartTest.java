/*
 * Checks the screen flow. The launcher shows the login fragment, and the new-user button starts
 * the registration activity. Each home button shows its screen fragment, and Back returns to the
 * home screen.
 */
package com.ixvotix.hudaandbinat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // shownIn reads whichever fragment currently holds the shared container.
        assertTrue(shownIn(activity) instanceof Competition_LogIn);
        assertNotNull(activity.findViewById(R.id.UserEmail));
        assertNotNull(activity.findViewById(R.id.UserPassWord));

        activity.findViewById(R.id.newUser).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds the
        // registration activity from that intent itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Competition_Register.class.getName(), started.getComponent().getClassName());
        Competition_Register register = Robolectric.buildActivity(Competition_Register.class, started).setup().get();
        assertNotNull(register.findViewById(R.id.country_spinner));
        assertNotNull(register.findViewById(R.id.send));
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        registerUser("sara@mail.example", "secret1");
        MainActivity activity = logIn("sara@mail.example", "secret1");
        int[] buttons = {R.id.today, R.id.questions, R.id.winners};
        Class<?>[] screens = {Competition_Answer.class, Competition_Browse.class, Competition_Browse2.class};
        for (int i = 0; i < buttons.length; i++) {
            // tap idles the looper, which applies the posted replace, so the new fragment is found
            // right after.
            tap(activity.findViewById(buttons[i]));
            assertEquals(screens[i], shownIn(activity).getClass());
            // Back pops the transaction that the home screen added to the back stack, and the idle
            // applies it before the check.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shownIn(activity) instanceof Competition_main);
        }
    }

    private static Fragment shownIn(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nested_fragment_container);
    }
}
