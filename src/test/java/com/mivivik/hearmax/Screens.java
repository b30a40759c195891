package com.mivivik.hearmax;

import android.app.Activity;

import org.robolectric.android.controller.ActivityController;

/** Ends a screen so that its relay thread ends: the loop stops once a listening screen is destroyed. */
final class Screens {
    static void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (!activity.getString(R.string.stop_label).equals(
                ((android.widget.TextView) activity.findViewById(R.id.button_play)).getText().toString())) {
            activity.findViewById(R.id.button_play).performClick();
        }
        controller.pause().stop().destroy();
    }
}
