/*
 * Robolectric tests of what the buttons, navigation bar and back key do on each screen listed in
 * Screens.ALL. Each test opens a screen with Screens.open and releases it with Screens.close
 * before the next. Started activities are read from the activity's shadow and dialogs from
 * ShadowDialog. The rate test briefly turns on activity resolution so that it can check the
 * fallback from the store link to the web link.
 */
package com.mivivik.hearmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * The order is listen, recorder, upgrade, matching the expected lists below.
     */
    private static List<Integer> visibility(Activity activity) {
        return Arrays.asList(activity.findViewById(R.id.layout_listen).getVisibility(),
            activity.findViewById(R.id.layout_recorder).getVisibility(),
            activity.findViewById(R.id.layout_upgrade).getVisibility());
    }

    @Test
    public void bottomNavigationShowsOneLayoutAtATime() {
        for (Class<? extends Activity> screen : Screens.ALL) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            BottomNavigationView navigation = activity.findViewById(R.id.navBar);
            navigation.setSelectedItemId(R.id.recordings);
            // The screen name is given only to the first assertion, as the failure message.
            assertEquals(screen.getSimpleName(), Arrays.asList(View.GONE, View.VISIBLE, View.GONE), visibility(activity));
            navigation.setSelectedItemId(R.id.upgrade);
            assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), visibility(activity));
            navigation.setSelectedItemId(R.id.listen);
            assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), visibility(activity));
            Screens.close(controller);
        }
    }

    /**
     * With a null package any app may handle the link. filterEquals below compares action, data,
     * type, package, class and categories, so the package must match too.
     */
    private static Intent view(String uri, String inPackage) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(inPackage);
    }

    /** Each screen's rate link: the store app's, then the web page's when no store app is there. */
    private static Intent[] rateLinks(Class<? extends Activity> screen) {
        // The Amazon screen links to the Appstore app, then its web page. PlaystoreActivity pins
        // both of its links to one fixed package.
        if (screen == AmazonActivity.class) {
            return new Intent[]{view("amzn://apps/android?p=com.example.hearmax", null),
                view("http://www.amazon.com/gp/mas/dl/android?p=com.example.hearmax", null)};
        } else if (screen == PlaystoreActivity.class) {
            return new Intent[]{view("market://details?id=com.example.hearmax", "com.appcoins.wallet"),
                view("https://play.google.com/store/apps/details?id=com.example.hearmax", "com.appcoins.wallet")};
        }
        // Any other screen in Screens.ALL uses the market links for the app's own package.
        return new Intent[]{view("market://details?id=com.mivivik.hearmax", null),
            view("http://play.google.com/store/apps/details?id=com.mivivik.hearmax", null)};
    }

    @Test
    public void helpShareRateAndMoreOpenTheirDialogAndLinks() {
        for (Class<? extends Activity> screen : Screens.ALL) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            String name = screen.getSimpleName();

            activity.findViewById(R.id.button_help).performClick();
            AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(name, "HOW TO USE", ((TextView) help.findViewById(R.id.alertTitle)).getText().toString());
            assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().length() > 0);

            activity.findViewById(R.id.button_share).performClick();
            // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(name, "text/plain", send.getType());
            assertTrue(name, send.getStringExtra(Intent.EXTRA_TEXT).contains("HEARMAX"));

            Intent[] rate = rateLinks(screen);
            // Activity checking is off at this point, so the first link is started as is.
            activity.findViewById(R.id.button_rate).performClick();
            assertTrue(name, rate[0].filterEquals(shadowOf(activity).getNextStartedActivity()));
            // With activity checking on, an intent that nothing resolves cannot be started. Only
            // the web link is given a handler, so the second tap has to fall back to it.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "web.browser";
            browser.activityInfo.name = "web.browser.Browser";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(rate[1], browser);
            activity.findViewById(R.id.button_rate).performClick();
            assertTrue(name, rate[1].filterEquals(shadowOf(activity).getNextStartedActivity()));
            // Turned off again so the next screen's first tap is started without resolution.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

            // The Amazon screen is left out of the "more" check. The other screens must link to a
            // market page for currencyconverter under either package prefix.
            if (screen != AmazonActivity.class) {
                activity.findViewById(R.id.button_more).performClick();
                assertTrue(name, shadowOf(activity).getNextStartedActivity().getDataString()
                    .matches("market://details\\?id=com\\.(example|mivivik)\\.currencyconverter"));
            }
            Screens.close(controller);
        }
    }

    @Test
    public void amazonAsksForAReviewOncePerScreenAndNeverAfterOk() {
        // A tap that starts listening and a tap that stops it bring up the review dialog. After
        // "no", another start and stop on the same screen shows nothing new. A fresh screen asks
        // again. After "OK", the review key is stored as 1 and the store app is opened, and a
        // fresh screen asks no more.
        ActivityController<AmazonActivity> controller = Screens.open(AmazonActivity.class);
        AmazonActivity activity = controller.get();
        View play = activity.findViewById(R.id.button_play);
        play.performClick();
        play.performClick();
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate & Review", ((TextView) review.findViewById(R.id.alertTitle)).getText().toString());
        review.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();

        play.performClick();
        play.performClick();
        // assertSame shows that no new dialog was created after the first answer.
        assertSame(review, ShadowDialog.getLatestDialog());
        Screens.close(controller);

        controller = Screens.open(AmazonActivity.class);
        activity = controller.get();
        play = activity.findViewById(R.id.button_play);
        play.performClick();
        play.performClick();
        review = (AlertDialog) ShadowDialog.getLatestDialog();
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
            .getInt(activity.getString(R.string.review_key), 0));
        assertEquals("amzn://apps/android?p=com.example.hearmax", shadowOf(activity).getNextStartedActivity().getDataString());
        Screens.close(controller);

        controller = Screens.open(AmazonActivity.class);
        play = controller.get().findViewById(R.id.button_play);
        play.performClick();
        play.performClick();
        // The review from the second screen is still the latest dialog, so the third screen asked
        // nothing after OK.
        assertSame(review, ShadowDialog.getLatestDialog());
        Screens.close(controller);
    }

    @Test
    public void backKeyDoesNothing() {
        for (Class<? extends Activity> screen : Screens.ALL) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            // The screen must not start finishing after back is pressed.
            controller.get().onBackPressed();
            assertFalse(screen.getSimpleName(), controller.get().isFinishing());
            Screens.close(controller);
        }
    }
}
