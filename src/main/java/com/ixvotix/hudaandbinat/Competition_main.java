/*
 * onCreateView wires each home button through open to one screen class. The screen is built only
 * when its button is tapped, so every tap makes a fresh fragment rather than reusing an earlier
 * one.
 */
package com.ixvotix.hudaandbinat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The competition home that a successful login shows. Each button puts its screen in the nested
 * container on the back stack, so Back returns here.
 */
public class Competition_main extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.competition_main, container, false);
        open(rootView, R.id.today, Competition_Answer.class);
        open(rootView, R.id.questions, Competition_Browse.class);
        open(rootView, R.id.winners, Competition_Browse2.class);
        return rootView;
    }

    private void open(View rootView, int buttonId, final Class<? extends Fragment> screen) {
        rootView.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fragment.instantiate builds the screen by reflection from its class name, so
                // each screen class needs a public no-argument constructor.
                Fragment fragment = Fragment.instantiate(getActivity(), screen.getName());
                // Uses the activity's fragment manager, not a child manager, so the screen
                // replaces this home fragment itself in the shared container. The commit is posted
                // to the main looper rather than applied at once.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.nested_fragment_container, fragment)
                        .addToBackStack(null).commit();
            }
        });
    }
}
