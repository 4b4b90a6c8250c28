/*
 * Builds the launcher activity and prints its title and an indented tree of the visible views, for
 * inspecting the screen from the command line.
 */
package com.ixvotix.hudaandbinat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric, its host here: the stand-in server and the launcher activity,
 * then prints what the screen shows. Run it with: mvn -q test -Dtest=Start
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with ids from the app's own package are printed by name. Framework ids fail
        // the package check and fall through to the branch below.
        if (view.getId() != View.NO_ID && view.getResources().getResourcePackageName(view.getId())
                .equals(view.getContext().getPackageName())) {
            String line = indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                line += " \"" + text.getText() + "\"" + (text.getHint() != null ? " (" + text.getHint() + ")" : "");
            }
            System.out.println(line);
            // The indent deepens only under named views, so unnamed containers add no levels.
            indent += "  ";
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
