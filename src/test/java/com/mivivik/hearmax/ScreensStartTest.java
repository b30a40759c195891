/*
 * Opens each of the three screens and checks the state it starts in: the listen layout is shown,
 * the play button has a non-default typeface, the navigation bar has three items, and the volume
 * bar's maximum equals the STREAM_MUSIC maximum. The upgrade button is expected to be visible on
 * two screens and gone on ProActivity.
 */
package com.mivivik.hearmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    private void assertStarts(Class<? extends Activity> screen, int upgradeVisibility) {
        ActivityController<? extends Activity> controller = Screens.open(screen);
        Activity activity = controller.get();
        try {
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_listen).getVisibility());
            assertNotEquals(Typeface.DEFAULT, ((Button) activity.findViewById(R.id.button_play)).getTypeface());
            assertEquals(3, ((BottomNavigationView) activity.findViewById(R.id.navBar)).getMenu().size());
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                ((SeekBar) activity.findViewById(R.id.seekbar_volume)).getMax());
            assertEquals(upgradeVisibility, activity.findViewById(R.id.button_upgrade).getVisibility());
        } finally {
            // Screens.close presses play when the relay is not running, then asserts that it is;
            // it sits in finally so the activity is still destroyed after a failed check.
            Screens.close(controller);
        }
    }

    @Test
    public void eachScreenStartsWithItsLayout() {
        assertStarts(AmazonActivity.class, View.VISIBLE);
        assertStarts(PlaystoreActivity.class, View.VISIBLE);
        assertStarts(ProActivity.class, View.GONE);
    }
}
