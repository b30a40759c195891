/*
 * Drives each screen in Screens.ALL through recording, listing, playback, renaming, deleting,
 * setting a ringtone and sharing, with Robolectric in place of the device. Two shadows make the
 * platform fail as the phone would: RefusingRingtoneManager throws while its static refuse flag is
 * set, and FolderMediaRecorder fails prepare while the output folder is missing. Recordings are
 * plain files in the HearMax folder on external storage, made by recording() and read back from
 * the list adapter by listedIn(). Each loop body opens a screen with Screens.open, acts on its
 * views and dialogs, and ends it with Screens.close.
 */
package com.mivivik.hearmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingsTest.RefusingRingtoneManager.class, RecordingsTest.FolderMediaRecorder.class})
public class RecordingsTest {

    /** The phone's ringtone setting, which refuses while the app may not write settings. */
    @Implements(RingtoneManager.class)
    public static class RefusingRingtoneManager {
        /**
         * The flag is static, so one value holds across every screen in a loop; the context-menu
         * test sets it back to false before the call that must succeed.
         */
        static boolean refuse;

        @Implementation
        protected static void setActualDefaultRingtoneUri(Context context, int type, Uri uri) {
            if (refuse) {
                throw new SecurityException("WRITE_SETTINGS");
            }
            // While refuse is false, the URI is stored as a string under Settings.System.RINGTONE,
            // where the test reads it back through getActualDefaultRingtoneUri.
            Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, uri.toString());
        }
    }

    /** The phone's recorder, which cannot open its output file while the folder is missing. */
    @Implements(MediaRecorder.class)
    public static class FolderMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // getOutputPath is the path the activity set; prepare declares no checked exception,
            // so Util.sneakyThrow is used to pass the IOException out unchecked.
            if (!new File(getOutputPath()).getParentFile().isDirectory()) {
                throw Util.sneakyThrow(new IOException("ENOENT"));
            }
            super.prepare();
        }
    }

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "HearMax");
    }

    // mkdirs comes first so that a file can still be made after a test deleted the folder;
    // createNewFile leaves an existing file as it is, so calling this for a name that already
    // exists only makes sure the file is there.
    private static File recording(String name) throws IOException {
        folder().mkdirs();
        File file = new File(folder(), name);
        file.createNewFile();
        return file;
    }

    private static List<String> listed(Activity activity) {
        return listedIn((ListView) activity.findViewById(R.id.list_recordings));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // The main looper is idled after the click, so work that the click posts runs before the next
    // assertion.
    private static void press(int button) {
        dialog().getButton(button).performClick();
        Screens.idle();
    }

    private static String time(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_time)).getText().toString();
    }

    @Test
    public void recordSavesUnderTheTitleRefusesAnEmptyOneAndCancelDeletes() throws IOException {
        Screens.buyProOnAmazon();
        for (Class<? extends Activity> screen : Screens.ALL) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            String name = screen.getSimpleName();
            View record = activity.findViewById(R.id.button_record);

            // Without its folder the recorder cannot open its file: the error shows, and the next
            // press records.
            assertTrue(name, folder().delete());
            record.performClick();
            assertEquals(name, "Error occurred, please try again!", ShadowToast.getTextOfLatestToast());
            assertNull(name, getField(activity, "mMediaRecorder"));
            folder().mkdirs();
            record.performClick();
            ShadowMediaRecorder recorder = Shadow.extract(getField(activity, "mMediaRecorder"));
            assertEquals(name, ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
            // In an empty folder, the first recording is written to audio1.mp3.
            assertEquals(new File(folder(), "audio1.mp3").getAbsolutePath(), recorder.getOutputPath());
            // The timer ticks once at the start, then every second.
            shadowOf(Looper.getMainLooper()).idleFor(58, TimeUnit.SECONDS);
            // After 58 idle seconds the text reads 59 seconds: one tick at the start plus 58 more,
            // so the display runs one second ahead of the idle time.
            assertEquals(name, "00:00:59", time(activity));
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            // One more second carries over into the minutes, from 00:00:59 to 00:01:00.
            assertEquals(name, "00:01:00", time(activity));
            // This makes the output file exist on disk before the stop, so the save dialog has a
            // file to rename to the title.
            recording("audio1.mp3");
            // Pressing record again stops the recording, resets the timer to 00:00:00 and opens
            // the save dialog.
            record.performClick();
            assertEquals("00:00:00", time(activity));
            ((EditText) dialog().findViewById(R.id.edit_title)).setText("talk");
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(name, new File(folder(), "talk.mp3").exists());
            assertEquals(name, Arrays.asList("talk"), listed(activity));

            // This second round starts and stops through recorder_button_record instead of
            // button_record, and it tests the empty-title path.
            activity.findViewById(R.id.recorder_button_record).performClick();
            recording("audio1.mp3");
            activity.findViewById(R.id.recorder_button_record).performClick();
            // The dialog is kept so the test can prove that the empty-title press opens a new
            // dialog rather than leaving this one up.
            AlertDialog saveDialog = dialog();
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(ShadowToast.showedToast("Enter Recording Title!"));
            // An empty title asks again, so the recording is still either saved or cancelled.
            assertTrue(name, dialog() != saveDialog && dialog().isShowing());
            press(DialogInterface.BUTTON_NEGATIVE);
            // Cancelling deletes the unsaved audio1.mp3 and leaves the list as it was.
            assertFalse(name, new File(folder(), "audio1.mp3").exists());
            assertEquals(name, Arrays.asList("talk"), listed(activity));
            Screens.close(controller);
            // talk.mp3 is removed so that the next screen again records to audio1.mp3 and lists
            // only talk.
            new File(folder(), "talk.mp3").delete();
        }
    }

    @Test
    public void recordingsListShowsEachTitleAndPlaysOrStopsOnTap() throws IOException {
        // A call in the wrong state throws, as start on the phone's unprepared player does.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        for (Class<? extends Activity> screen : Screens.ALL) {
            for (int i = 0; i < 3; i++) {
                File file = recording("take" + i + ".mp3");
                // Each file is registered with a duration of 5000 ms and no preparation delay, so
                // the shadow player can prepare it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            String name = screen.getSimpleName();
            ListView list = activity.findViewById(R.id.list_recordings);

            // A recycled row shows the title of the recording it now stands for.
            View row = list.getAdapter().getView(0, null, list);
            // The row built for position 0 is passed back as convertView for position 2, so the
            // adapter must rewrite titleView instead of keeping the first title.
            row = list.getAdapter().getView(2, row, list);
            assertEquals(name, list.getAdapter().getItem(2), ((TextView) row.findViewById(R.id.titleView)).getText());

            // Tapping a row plays the recording at that position; the position and id are both 2.
            list.performItemClick(row, 2, 2);
            MediaPlayer player = getField(activity, "mMediaPlayer");
            assertTrue(name, player.isPlaying());
            assertEquals(DataSource.toDataSource(new File(folder(), list.getAdapter().getItem(2) + ".mp3")
                .getAbsolutePath()), ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource());
            // A second tap on the row that is playing stops it.
            list.performItemClick(row, 2, 2);
            assertFalse(name, player.isPlaying());
            // Tapping another row plays through a new mMediaPlayer; the old player, checked
            // through the saved reference, must reach END.
            list.performItemClick(row, 1, 1);
            assertTrue(name, ((MediaPlayer) getField(activity, "mMediaPlayer")).isPlaying());
            assertEquals(name, ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());

            // A recording that cannot be opened shows the error and nothing plays.
            ShadowMediaPlayer.addException(DataSource.toDataSource(recording("broken.mp3").getAbsolutePath()),
                new IOException("unreadable"));
            // Pausing and resuming the activity makes it read the folder again, so broken.mp3
            // shows up in the list.
            controller.pause().resume();
            Screens.idle();
            // The position of broken is looked up in the list rather than assumed.
            int broken = listed(activity).indexOf("broken");
            list.performItemClick(row, broken, broken);
            list.performItemClick(row, broken, broken);
            assertEquals(name, "Error occurred, please try again!", ShadowToast.getTextOfLatestToast());
            assertFalse(name, ((MediaPlayer) getField(activity, "mMediaPlayer")).isPlaying());
            new File(folder(), "broken.mp3").delete();
            Screens.close(controller);
        }
        // Clearing the property gives later tests Robolectric's default handling of calls made in
        // an invalid state.
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
    }

    @Test
    public void getRecordingsListsMp3FilesWithoutExtensionAndNothingForAMissingFolder() throws IOException {
        recording("talk.mp3");
        // notes.txt checks that only .mp3 files are listed, and talk is listed without its
        // extension.
        recording("notes.txt");
        for (Class<? extends Activity> screen : Screens.ALL) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            assertEquals(screen.getSimpleName(), Arrays.asList("talk"), listed(activity));
            // getRecordings is private, so it is called by reflection with a folder that does not
            // exist, and it must return an empty list.
            List<String> missing = ReflectionHelpers.callInstanceMethod(activity, "getRecordings",
                ClassParameter.from(File.class, new File(folder(), "missing")));
            assertTrue(screen.getSimpleName(), missing.isEmpty());
            Screens.close(controller);
        }
    }

    // Builds the item the context menu would deliver: a RoboMenuItem whose getMenuInfo returns the
    // AdapterContextMenuInfo for the row titled title, with the same value for position and id.
    private static MenuItem menuItem(int id, ListView list, String title) {
        final int position = listedIn(list).indexOf(title);
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    // Titles are read from the adapter, not from the files, so assertions check what the screen
    // shows, in adapter order.
    private static List<String> listedIn(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    @Test
    public void contextMenuDeletesRenamesSetsRingtoneAndShares() throws IOException {
        for (Class<? extends Activity> screen : Screens.ALL) {
            recording("first.mp3");
            recording("second.mp3");
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            String name = screen.getSimpleName();
            ListView list = activity.findViewById(R.id.list_recordings);

            activity.onContextItemSelected(menuItem(R.id.delete, list, "first"));
            // Delete asks first; only the positive button removes both the file and the row.
            press(DialogInterface.BUTTON_POSITIVE);
            assertFalse(name, new File(folder(), "first.mp3").exists());
            assertEquals(name, Arrays.asList("second"), listed(activity));

            activity.onContextItemSelected(menuItem(R.id.rename, list, "second"));
            AlertDialog renameDialog = dialog();
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(ShadowToast.showedToast("Enter New Audio Title!"));
            assertTrue(name, new File(folder(), "second.mp3").exists());
            assertTrue(name, dialog() != renameDialog && dialog().isShowing());
            ((EditText) dialog().findViewById(R.id.titleInput)).setText("third.wav");
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(name, new File(folder(), "third.mp3").exists());
            assertEquals(name, Arrays.asList("third"), listed(activity));

            // Setting the ringtone is refused until the app may write settings, then retried on return.
            RefusingRingtoneManager.refuse = true;
            // Setting OPSTR_WRITE_SETTINGS to MODE_ERRORED makes the app's check report no
            // permission, so the activity opens the write-settings screen instead of setting the
            // ringtone.
            AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ERRORED);
            activity.onContextItemSelected(menuItem(R.id.set_as_ringtone, list, "third"));
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(name, Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // The settings intent names this package through a package: URI.
            assertEquals("package:com.mivivik.hearmax", settings.getDataString());
            // newUri is the media row inserted before the refusal, and it is kept so that the
            // retry after the return sets that same row.
            Uri row = (Uri) getField(activity, "newUri");
            assertNotNull(name, row);

            RefusingRingtoneManager.refuse = false;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
            // With the permission granted and the flag cleared, an onActivityResult with RESULT_OK
            // retries, and the ringtone becomes the saved row.
            ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
            assertEquals(name, row, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

            // Setting the ringtone again inserts a new media row, so the ringtone URI changes;
            // getInsertStatements().get(1), the second insert, holds the file path in MediaStore
            // DATA.
            activity.onContextItemSelected(menuItem(R.id.set_as_ringtone, list, "third"));
            assertTrue(ShadowToast.showedToast("Set as ringtone successfully."));
            Uri second = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
            assertTrue(name, second.toString().startsWith("content://media/") && !second.equals(row));
            assertEquals(name, new File(folder(), "third.mp3").getAbsolutePath(), shadowOf(activity.getContentResolver())
                .getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.DATA));

            // One byte is written so that the provider reports a SIZE of 1.
            Files.write(new File(folder(), "third.mp3").toPath(), new byte[]{7});
            activity.onContextItemSelected(menuItem(R.id.share, list, "third"));
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(name, Intent.ACTION_SEND, send.getAction());
            assertEquals("audio/*", send.getType());
            // The receiving app reads the file through the app's content provider.
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(name, "content", stream.getScheme());
            // The read-grant flag lets the receiving app open the content URI.
            assertTrue(name, (send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Querying the URI through the app's own resolver checks that the provider answers
            // with the file's name and its one-byte size.
            try (Cursor file = activity.getContentResolver().query(stream, null, null, null, null)) {
                file.moveToFirst();
                assertEquals(name, "third.mp3", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(name, 1, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
            }
            Screens.close(controller);
            new File(folder(), "third.mp3").delete();
        }
    }

    @Test
    public void deleteAllRemovesEveryRecordingAfterConfirm() throws IOException {
        for (Class<? extends Activity> screen : Screens.ALL) {
            recording("one.mp3");
            recording("two.mp3");
            ActivityController<? extends Activity> controller = Screens.open(screen);
            Activity activity = controller.get();
            // A listed recording that is already gone from disk is only taken off the list.
            new File(folder(), "one.mp3").delete();
            activity.findViewById(R.id.button_delete_all).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            // The contents are compared as sets because File.list gives no fixed order; an empty
            // set means no file is left.
            assertEquals(screen.getSimpleName(), new HashSet<String>(), new HashSet<>(Arrays.asList(folder().list())));
            assertTrue(listed(activity).isEmpty());
            Screens.close(controller);
        }
    }
}
