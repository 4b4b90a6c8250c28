/*
 * Launcher activity that sets its layout and, only on a first start, puts the login fragment into
 * the container where later screens replace it.
 */
package com.ixvotix.hudaandbinat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher activity. Its layout is the nested container that the competition fragments
 * replace one another in; the login form goes there first.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a configuration change the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            // add rather than replace, since the container starts empty; the commit is posted, so
            // the form exists once the main looper runs.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.nested_fragment_container, new Competition_LogIn()).commit();
        }
    }
}
