/*
 * Relays microphone audio to the speaker, shapes it with an equalizer, bass boost, echo cancelling
 * and gain control, and records, lists, plays, renames, shares, deletes or sets as ringtone the
 * MP3 files in a HearMax folder. onCreate builds the views, creates the AudioRecord and AudioTrack
 * pair and starts a relay thread, then attaches the equalizer and visualizer to the track's audio
 * session, so that order matters. The volatile isRecording flag, written on the UI thread and read
 * by the relay thread, gates the live relay. RecordingsTask rescans the folder and replaces the
 * list adapter, whose backing list is the shared recordings field that context-menu actions index
 * by position.
 */
package com.mivivik.hearmax;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.NoiseSuppressor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Public methods that take a single View match the signature Android uses for onClick handlers
 * declared in layout XML; the rest are lifecycle callbacks or private helpers run from them.
 */
public class ProActivity extends AppCompatActivity
{
    /**
     * Playback side of the live relay at 44100 Hz, mono, 16-bit, in streaming mode; its session id
     * is what the equalizer, visualizer and bass boost attach to, so it has to exist before those
     * are created.
     */
    AudioTrack mAudioTrack;
    /**
     * Capture side of the relay; the relay thread keeps looping while this is non-null, and the
     * echo canceller, gain control and noise suppressor attach to its session.
     */
    AudioRecord mAudioRecord;
    Equalizer mEqualizer;
    Visualizer mVisualizer;
    
    /**
     * The three effect fields stay null until their toggle is first changed and are set back to
     * null whenever a toggle turns the effect off.
     */
    private AcousticEchoCanceler mAcousticEchoCanceler;
    private AutomaticGainControl mAutomaticGainControl;
    private BassBoost mBassBoost;
    /**
     * Player for saved recordings; each tap that starts playback releases the old one and makes a
     * new one.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Holds the file recorder between start and stop in startRecorder.
     */
    private MediaRecorder mMediaRecorder;

    VisualizerView mVisualizerView;
    /**
     * Tracks the live relay rather than file recording: true between startRecordAndPlay and
     * stopRecordAndPlay. Volatile because the relay thread reads it in its loop while the UI
     * thread writes it.
     */
    private volatile boolean isRecording;
    String outputFile;
    /**
     * Elapsed recording time shown on screen; only the timer's ticks advance them, and stopping a
     * recording sets all three back to 0.
     */
    int hours = 0, minutes = 0, seconds = 0;
    CountDownTimer recordTimer;
    AlertDialog.Builder saveDialog;
    ContentValues contentValues;
    /**
     * uri is the media table for the ringtone file and newUri the row inserted into it; both stay
     * set when making it the default ringtone throws, so onActivityResult can use them.
     */
    Uri uri, newUri;
    /**
     * Describe the recording last chosen for the ringtone action; path is the full file path
     * onActivityResult matches against.
     */
    String path, ringtoneTitle = "";

    /**
     * recordings is the list the adapter wraps, so adapter edits change it and context-menu
     * positions index it directly; each RecordingsTask replaces both.
     */
    ArrayList<String> recordings;
    ArrayAdapter<String> recordingAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so these calls come ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        isRecording = false;

        setTypefaces();

        setupViews();

        // Must run first: the equalizer and visualizer are built on the track's session id, and if
        // the track is missing their constructors throw inside their own try blocks and the fields
        // stay null.
        initAudio();

        initEqualizer();

        initVisualizer();

        configureStorageFolder();

        // Scans the folder off the UI thread; onResume starts a second scan right after, so two
        // scans run at launch and whichever finishes last sets the adapter.
        new RecordingsTask().execute();

    }

    /**
     * Returns a new File for the HearMax folder under the external storage root on each call;
     * nothing is cached, so every existence check goes to the disk.
     */
    private File getStorageFolder()
    {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/HearMax");
    }


    /**
     * Creates the folder and any missing parents when absent; a failure, including a false result
     * from mkdirs, is ignored, and the later listing then yields an empty list.
     */
    public void configureStorageFolder()
    {
        try
        {
            if (!getStorageFolder().exists())
            {
                getStorageFolder().mkdirs();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Lists the names of .mp3 files with the extension removed, e.g. talk.mp3 becomes talk; other
     * files are skipped. When listFiles returns null because the folder is missing or unreadable,
     * the loop throws, the catch swallows it, and the result is an empty list rather than null.
     */
    private ArrayList<String> getRecordings(File storageFolder)
    {
        ArrayList<String> recordings = new ArrayList<>();
        try
        {
            for (File file : storageFolder.listFiles())
            {
                if (file.getName().endsWith(".mp3"))
                {
                    recordings.add(file.getName().replace(".mp3", ""));
                }
            }
        }
        catch (Exception e)
        {

        }
        return recordings;
    }



    /**
     * Asks for confirmation first; only the Yes button deletes, and both buttons close the dialog.
     */
    public void onDeleteAll(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProActivity.this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.delete_all_recordings_message));
        builder.setPositiveButton(getString(R.string.yes_label), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deleteAllRecordings();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.no_label), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Deletes each listed file from disk and removes its entry; files in the folder that are not
     * in the list are left in place.
     */
    private void deleteAllRecordings()
    {
        try
        {
            // Each pass works on the head entry. Removing it from the adapter also removes it from
            // the shared recordings list, so recordings.get(0) moves on to the next name. An entry
            // is removed when its file was deleted or is already gone; a file that cannot be
            // deleted stops the loop without the success message.
            while (!recordingAdapter.isEmpty())
            {
                if (new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(0) + ".mp3").exists())
                {
                    if (new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(0) + ".mp3").delete())
                    {
                        recordingAdapter.remove(recordings.get(0));
                    }
                    else
                    {
                        return;
                    }
                }
                else
                {
                    recordingAdapter.remove(recordings.get(0));
                }
            }
            Toast.makeText(getApplicationContext(), getString(R.string.recordings_deleted_successfully_message), Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Finishes the ringtone flow with the uri, newUri and path fields stored by the
     * set-as-ringtone action. With write-settings permission it deletes the media row whose data
     * column equals path and makes newUri the default ringtone; otherwise, on Android 6.0 and
     * later without write access, it opens the system screen where that access is granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            }
            catch (Exception e)
            {

            }
            // Shown even when the delete or ringtone call above threw, because the catch is empty.
            Toast.makeText(getApplicationContext(), "Set as ringtone successfully.", Toast.LENGTH_LONG).show();
        }
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        .setData(Uri.parse("package:" + getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goToSettings);
            }
        }
    }

    /**
     * Builds the long-press menu for the recordings list from the menu resource; setupViews
     * registers the list for it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_recordings, menu);
    }

    /**
     * Handles the long-press actions. info.position is the list row, which equals the index into
     * recordings because the adapter wraps that same list. Exceptions from any action are
     * swallowed, and the return value comes from the superclass handler.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try
        {
            switch (item.getItemId())
            {
                case R.id.set_as_ringtone:
                    // The media row describes the chosen file: the title is the recording name,
                    // the size is the file's current length, and the flags mark it as a ringtone
                    // but not as a notification or alarm sound.
                    ringtoneTitle = recordings.get(info.position);
                    path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HearMax/" + ringtoneTitle + ".mp3";

                    contentValues = new ContentValues();
                    contentValues.put(MediaStore.Audio.Media.DATA, new File(path).getAbsolutePath());
                    contentValues.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                    contentValues.put(MediaStore.MediaColumns.DATA, path);
                    contentValues.put(MediaStore.MediaColumns.SIZE, new File(path).length());
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                    contentValues.put(MediaStore.Audio.Media.ARTIST, "You");
                    contentValues.put(MediaStore.Audio.Media.DURATION, 230);
                    contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                    contentValues.put(MediaStore.Audio.Media.IS_MUSIC, true);

                    try
                    {
                        // Removes any earlier media row for the same file path before inserting a
                        // new one; any failure here is ignored so the insert still runs.
                        getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(path), MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    }
                    catch (Exception e)
                    {

                    }

                    // Picks the internal or external audio table matching the path, then inserts
                    // the row; newUri is the new row, or null if the insert fails.
                    uri = MediaStore.Audio.Media.getContentUriForPath(path);

                    newUri = getContentResolver().insert(uri, contentValues);

                    try
                    {
                        // Needs write-settings access; without it this throws, and the catch opens
                        // the settings screen on Android 6.0 and later.
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);

                        Toast.makeText(getApplicationContext(), getString(R.string.ringtone_set_successfully_message), Toast.LENGTH_LONG).show();

                        // Cleared only after success, so a failure keeps both values for
                        // onActivityResult.
                        uri = null;

                        newUri = null;

                    }
                    catch (Exception e)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            if (!Settings.System.canWrite(this))
                            {
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:" + getPackageName()));
                                goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(goToSettings);
                            }
                        }
                    }
                    break;

                case R.id.rename:

                    LayoutInflater inflater = getLayoutInflater();

                    // Inflated without a parent because the dialog builder attaches it.
                    final View renameView = inflater.inflate(R.layout.item_rename, null, false);

                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProActivity.this, R.style.AlertDialogTheme);
                    alertDialog.setView(renameView);

                    EditText title = renameView.findViewById(R.id.titleInput);

                    Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "roboto_regular.ttf");

                    title.setTypeface(robotoRegular);


                    // Dialog buttons close the dialog on click, so an empty title reopens it from
                    // the same builder; the view is detached from its old parent first, since a
                    // view that still has a parent cannot be added to the new dialog.
                    alertDialog.setPositiveButton(getString(R.string.rename_label), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (((EditText) renameView.findViewById(R.id.titleInput)).getText().toString().isEmpty())
                            {
                                Toast.makeText(getApplicationContext(), "Enter New Audio Title!", Toast.LENGTH_LONG).show();
                                renameView.findViewById(R.id.titleInput).requestFocus();
                                ((ViewGroup) renameView.getParent()).removeView(renameView);
                                alertDialog.show();
                            }
                            else
                            if (new File(getStorageFolder(), "/" + recordings.get(info.position) + ".mp3").renameTo(new File(getStorageFolder(), "/" + ((EditText) renameView.findViewById(R.id.titleInput)).getText().toString().replace(".mp3", "").replace(".wav", "").replace("3gp", "") + ".mp3")))
                            {
                                // Reached only when renameTo succeeded. The new file name drops
                                // .mp3, .wav and 3gp from the input and adds .mp3, e.g. memo.wav
                                // becomes memo.mp3; a failed rename changes nothing and shows no
                                // message. The adapter is patched at once, then the rescan
                                // rebuilds it from disk.
                                recordingAdapter.remove(recordings.get(info.position));
                                recordingAdapter.add(((EditText) renameView.findViewById(R.id.titleInput)).getText().toString().replace(".mp3", ""));
                                recordingAdapter.notifyDataSetChanged();
                                new RecordingsTask().execute();

                                Toast.makeText(getApplicationContext(), "Renamed successfully.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();



                    break;

                case R.id.share:
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("audio/*");
                    // The file is exposed through a FileProvider whose authority is the package
                    // name plus .fileprovider, and the read grant lets the chosen app open that
                    // content URI.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(getStorageFolder(), recordings.get(info.position) + ".mp3")));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share Audio"));
                    break;

                case R.id.delete:
                    // The confirmation opens only when the list has entries. OK deletes the file
                    // at the long-pressed row's index and, on success, updates the list, rescans
                    // and shows a message; a missing file or a failed delete leaves the list as it
                    // was.
                    if (!recordingAdapter.isEmpty())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProActivity.this, R.style.AlertDialogTheme);
                        builder.setMessage(getString(R.string.delete_recording_message));
                        builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(info.position) + ".mp3").exists())
                                {
                                    if (new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(info.position) + ".mp3").delete())
                                    {
                                        recordingAdapter.remove(recordings.get(info.position));
                                        recordingAdapter.notifyDataSetChanged();
                                        new RecordingsTask().execute();
                                        Toast.makeText(getApplicationContext(), getString(R.string.recording_deleted_successfully_message), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up both ends of the relay at 44100 Hz, mono, 16-bit PCM, each with its platform minimum
     * buffer size. Capture uses the voice-communication source, and a noise suppressor is enabled
     * on its session when the device offers one; that effect is held only in a local variable. If
     * a step throws, the fields created so far remain and the rest stay null.
     */
    private void initRecordAndTrack()
    {
        try
        {


            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                if (NoiseSuppressor.isAvailable())
                {
                    NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
                    if (noiseSuppressor != null)
                    {
                        noiseSuppressor.setEnabled(true);
                    }
                }
            }

            bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Moves samples from the record to the track. The audio mode is switched to in-communication
     * first, and onDestroy sets it back to normal. Each read asks for up to 1024 samples, about 23
     * ms of audio at 44100 Hz (1024 / 44100 ≈ 0.023 s), and the write uses the count the read
     * returned.
     */
    private void recordAndPlay()
    {
        try
        {
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            short[] buffer = new short[1024];
            // Runs on its own thread until onDestroy drops the record. Only isRecording decides
            // whether samples are moved, and any exception leaves the while loop and ends the
            // thread for good.
            while (mAudioRecord != null)
            {
                if (isRecording)
                {
                    int bufferReadResult = mAudioRecord.read(buffer, 0, buffer.length);
                    mAudioTrack.write(buffer, 0, bufferReadResult);
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Starts capture before playback and sets isRecording last, so the relay thread reads only
     * from a record that has been started. The equalizer and visualizer are on only while the
     * relay runs. If any step throws, the flag and button label stay as they were.
     */
    private void startRecordAndPlay()
    {
        try
        {
            mAudioRecord.startRecording();
            mAudioTrack.play();
            mVisualizer.setEnabled(true);
            mEqualizer.setEnabled(true);
            isRecording = true;
            Button button = findViewById(R.id.button_play);
            button.setText(getString(R.string.stop_label));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Pauses rather than stops the track, so the next start resumes the same stream; the effects
     * are switched off while idle, and clearing the flag makes the relay thread stop moving
     * samples.
     */
    private void stopRecordAndPlay()
    {
        try
        {
            mAudioRecord.stop();
            mAudioTrack.pause();
            mVisualizer.setEnabled(false);
            mEqualizer.setEnabled(false);
            isRecording = false;
            Button button = findViewById(R.id.button_play);
            button.setText(getString(R.string.play_label));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Flips between starting and stopping the relay according to isRecording.
     */
    public void onListen(View view)
    {
        try
        {
            if (isRecording)
            {
                stopRecordAndPlay();
            }
            else
            {
                startRecordAndPlay();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Applies three asset fonts to the controls of the listen screen and hides the upgrade button.
     */
    private void setTypefaces()
    {
        Typeface bitSumishi = Typeface.createFromAsset(getAssets(), "bitsumishi.ttf");
        ToggleButton aec = findViewById(R.id.toggle_aec);
        aec.setTypeface(bitSumishi);

        ToggleButton agc = findViewById(R.id.toggle_agc);
        agc.setTypeface(bitSumishi);

        ToggleButton bb = findViewById(R.id.toggle_bb);
        bb.setTypeface(bitSumishi);

        TextView volume = findViewById(R.id.header_volume);
        volume.setTypeface(bitSumishi);


        Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "roboto_regular.ttf");
        Button upgrade = findViewById(R.id.button_upgrade);
        upgrade.setTypeface(robotoRegular);

        Button rate = findViewById(R.id.button_rate);
        rate.setTypeface(robotoRegular);

        Button help = findViewById(R.id.button_help);
        help.setTypeface(robotoRegular);

        Button share = findViewById(R.id.button_share);
        share.setTypeface(robotoRegular);

        Button more = findViewById(R.id.button_more);
        more.setTypeface(robotoRegular);

        TextView preset = findViewById(R.id.text_preset);
        preset.setTypeface(robotoRegular);

        Typeface metropolisRegular = Typeface.createFromAsset(getAssets(), "metropolis_regular.ttf");
        Button listen = findViewById(R.id.button_play);
        listen.setTypeface(metropolisRegular);

        findViewById(R.id.button_upgrade).setVisibility(View.GONE);
    }

    /**
     * Styles the volume bar, wires the three effect toggles and the volume bar, and switches the
     * three panels from the bottom navigation. Everything inside the try is skipped from the first
     * failure on.
     */
    private void setupViews()
    {
        try
        {
            mVisualizerView = findViewById(R.id.visualizerView);

            ((SeekBar) findViewById(R.id.seekbar_volume)).setThumb(getResources().getDrawable(R.drawable.selector_white));

            // Tint lists need API 21, so older versions keep the default bar colors; the thumb is
            // set on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                ((SeekBar) findViewById(R.id.seekbar_volume)).setProgressTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.white)));

                ((SeekBar) findViewById(R.id.seekbar_volume)).setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.darker_gray)));
            }

            ((ToggleButton) findViewById(R.id.toggle_bb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Each toggle change calls the matching effect method, which flips the effect
                    // by its own state rather than by isChecked.
                    onBassBoost();
                }
            });

            ((ToggleButton) findViewById(R.id.toggle_aec)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    onAcousticEchoCancelation();
                }
            });

            ((ToggleButton) findViewById(R.id.toggle_agc)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    onAutomaticGainControl();
                }
            });

            ((SeekBar) findViewById(R.id.seekbar_volume)).setMax(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

            ((SeekBar) findViewById(R.id.seekbar_volume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Keeps the music stream volume equal to the bar; the bar's maximum was set to the
                // stream maximum, and flag 0 asks for no system volume panel.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            ((BottomNavigationView) findViewById(R.id.navBar)).setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
            {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item)
                {
                    // Exactly one of the listen, recorder and upgrade panels is visible after each
                    // selection; any id other than listen and recordings shows the upgrade panel.
                    // Returning true marks the item as selected.
                    switch (item.getItemId())
                    {
                        case R.id.listen:
                            findViewById(R.id.layout_listen).setVisibility(View.VISIBLE);
                            findViewById(R.id.layout_recorder).setVisibility(View.GONE);
                            findViewById(R.id.layout_upgrade).setVisibility(View.GONE);
                            break;

                        case R.id.recordings:
                            findViewById(R.id.layout_listen).setVisibility(View.GONE);
                            findViewById(R.id.layout_recorder).setVisibility(View.VISIBLE);
                            findViewById(R.id.layout_upgrade).setVisibility(View.GONE);
                            break;

                        default:
                            findViewById(R.id.layout_listen).setVisibility(View.GONE);
                            findViewById(R.id.layout_recorder).setVisibility(View.GONE);
                            findViewById(R.id.layout_upgrade).setVisibility(View.VISIBLE);
                            break;
                    }
                    return true;
                }
            });
        }
        catch (Exception e)
        {

        }

        // Outside the try, so long-press menus on the list still work when an earlier setup step
        // threw.
        registerForContextMenu(findViewById(R.id.list_recordings));
    }

    /**
     * The relay thread is started even if initRecordAndTrack failed; with a null record its loop
     * exits at once.
     */
    private void initAudio()
    {
        try
        {
            initRecordAndTrack();

            // The relay loop blocks until the screen is destroyed, so it must run off the UI thread.
            new Thread()
            {
                @Override
                public void run()
                {
                    recordAndPlay();
                }
            }.start();

        }
        catch (Exception e)
        {

        }
    }

    /**
     * Creates a priority-0 equalizer on the track's session, fills the preset spinner and builds
     * the band sliders. The equalizer is enabled while the presets are read and the spinner is set
     * up, then disabled before the sliders are built; startRecordAndPlay turns it on.
     */
    private void initEqualizer()
    {
        try
        {
            mEqualizer = new Equalizer(0, mAudioTrack.getAudioSessionId());
            mEqualizer.setEnabled(true);

            ArrayList<String> equalizerPresets = new ArrayList<>();
            // The adapter wraps equalizerPresets by reference, so the names added below appear in
            // the spinner; both overrides render items at 18 sp in the roboto_regular asset font.
            final ArrayAdapter<String> equalizerPresetsAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, equalizerPresets)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                    ((TextView) v).setTextSize(18);
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                    ((TextView) v).setTextSize(18);
                    return v;
                }
            };

            equalizerPresetsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner equalizerPresetsSpinner = findViewById(R.id.spinner_preset);

            // Preset names come from the device, one for each index from 0 to getNumberOfPresets()
            // - 1.
            for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++)
            {
                equalizerPresets.add(mEqualizer.getPresetName(i));
            }

            equalizerPresetsSpinner.setAdapter(equalizerPresetsAdapter);

            equalizerPresetsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // Applying a preset changes the band levels, so each slider is moved to match.
                    // findViewById(j) finds the slider because equalizeSound gave each slider its
                    // band index as view id. The progress is the level's offset from the range
                    // minimum, and setProgress also fires the slider listener, which writes the
                    // same level back.
                    mEqualizer.usePreset((short) position);

                    short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];

                    for (short j = 0; j < mEqualizer.getNumberOfBands(); j++)
                    {
                        final SeekBar seek = findViewById(j);
                        seek.setProgress(mEqualizer.getBandLevel(j) - lowerEqualizerBandLevel);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });

            mEqualizer.setEnabled(false);
            equalizeSound();

        }
        catch (Exception e)
        {

        }
    }

    /**
     * Adds one row per band to the equalizer layout. Slider progress maps to band level by
     * subtracting the range minimum: with a range of -1500 to 1500 millibels the slider runs 0 to
     * 3000 and a level of 0 shows as 1500; moving the slider to 2000 sets 2000 + (-1500) = 500.
     */
    private void equalizeSound()
    {
        try
        {
            final LinearLayout layout = findViewById(R.id.layout_equalizer);

            final short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
            final short upperEqualizerBandLevel = mEqualizer.getBandLevelRange()[1];


            for(short i = 0; i < mEqualizer.getNumberOfBands(); i++)
            {
                final short equalizerBandIndex = i;

                // One horizontal row per band: seek bar followed by its center frequency label
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                // Weights 5 and 2 out of a sum of 7 give the slider five sevenths of the row and
                // the label the other two.
                linearLayout.setWeightSum(7);

                SeekBar seekBar = new SeekBar(this);
                // The band index doubles as view id so the preset listener can find this slider
                // again.
                seekBar.setId(i);
                seekBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5));
                seekBar.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
                seekBar.setProgress(mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // The sum never exceeds the range maximum, because the slider's maximum is
                        // upper minus lower, so the cast to short keeps the value.
                        mEqualizer.setBandLevel(equalizerBandIndex, (short) (progress + lowerEqualizerBandLevel));
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    { //Nothing to do here.
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    { //Nothing to do here.
                    }
                });

                // Colors by band index: 0 red, 1 yellow, 2 blue, 3 accent, 4 pink, 6 purple; index
                // 5 and any index above 6 fall to the white default.
                switch (i)
                {
                    case 0:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_red));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customRed)));
                        }
                        break;

                    case 1:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_yellow));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customYellow)));
                        }
                        break;

                    case 2:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_blue));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customBlue)));
                        }
                        break;

                    case 3:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_accent));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent_material_light)));
                        }
                        break;

                    case 4:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_pink));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customPink)));
                        }
                        break;

                    case 6:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_purple));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customPurple)));
                        }
                        break;

                    default:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_white));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customWhite)));
                        }
                        break;

                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // The unfilled part of every band's track is tinted white on API 21 and later.
                    seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.customWhite)));
                }

                TextView textView = new TextView(this);
                textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));

                // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz. From 1000 Hz up
                // the label shows kHz with one truncated decimal: 3600000 becomes 3600 Hz, then
                // 3600 / 1000 = 3 and 3600 % 1000 / 100 = 6, giving 3.6 kHz; 60000 becomes 60 Hz.
                int centerFreq = mEqualizer.getCenterFreq(i) / 1000;

                String centerFreqText = centerFreq + " Hz";

                if (centerFreq >= 1000)
                {
                    centerFreqText = centerFreq / 1000 + "." + centerFreq % 1000 / 100 + " kHz";
                }

                textView.setText(centerFreqText);
                textView.setTextColor(getResources().getColor(android.R.color.white));

                textView.setTypeface(Typeface.createFromAsset(getAssets(), "metropolis_regular.ttf"));

                linearLayout.addView(seekBar);
                linearLayout.addView(textView);

                layout.addView(linearLayout);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Attaches a visualizer to the track's session at the largest capture size, with waveform
     * callbacks only (FFT off) at half the maximum capture rate. Each waveform buffer is handed to
     * the VisualizerView. It starts disabled and is switched on and off with the relay.
     */
    private void initVisualizer()
    {
        try
        {
            mVisualizer = new Visualizer(mAudioTrack.getAudioSessionId());
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener()
                                               {
                                                   @Override
                                                   public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
                                                   {
                                                       mVisualizerView.updateVisualizer(bytes);
                                                   }

                                                   @Override
                                                   public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
                                                   {

                                                   }
                                               }
                    , Visualizer.getMaxCaptureRate() / 2, true, false);

            mVisualizer.setEnabled(false);

        }
        catch (Exception e)
        {

        }
    }

    /**
     * Each call flips the echo canceller on the capture session: with none, one is created and
     * enabled; an enabled one is disabled and dropped; a kept but disabled one is re-enabled. The
     * toggle is set to match, and the state is saved as 1 or 0 under the aec key. Nothing happens
     * below Android 4.1 or when the device has no echo canceller.
     */
    public void onAcousticEchoCancelation()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                if (AcousticEchoCanceler.isAvailable())
                {
                    ((ToggleButton) findViewById(R.id.toggle_aec)).setChecked(true);
                    if (mAcousticEchoCanceler == null)
                    {
                        mAcousticEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                        mAcousticEchoCanceler.setEnabled(true);
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.aec_key), 1).apply();
                    }
                    else
                    {
                        if (mAcousticEchoCanceler.getEnabled())
                        {
                            mAcousticEchoCanceler.setEnabled(false);
                            mAcousticEchoCanceler = null;
                            ((ToggleButton) findViewById(R.id.toggle_aec)).setChecked(false);
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.aec_key), 0).apply();
                        }
                        else
                        {
                            mAcousticEchoCanceler.setEnabled(true);
                            ((ToggleButton) findViewById(R.id.toggle_aec)).setChecked(true);
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.aec_key), 1).apply();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same flip as the echo canceller, for automatic gain control on the capture session, saved
     * under the agc key; this method leaves the toggle as the user set it.
     */
    private void onAutomaticGainControl()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                if (AutomaticGainControl.isAvailable())
                {
                    if (mAutomaticGainControl == null)
                    {
                        mAutomaticGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
                        mAutomaticGainControl.setEnabled(true);
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.agc_key), 1).apply();
                    }
                    else
                    {
                        if (mAutomaticGainControl.getEnabled())
                        {
                            mAutomaticGainControl.setEnabled(false);
                            mAutomaticGainControl = null;
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.agc_key), 0).apply();
                        }
                        else
                        {
                            mAutomaticGainControl.setEnabled(true);

                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.agc_key), 1).apply();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Flips bass boost, created with priority 0 on the track's session, through the same create,
     * drop and re-enable cases, saved under the bb key. When strength is adjustable, a new
     * instance is set to its own current rounded strength.
     */
    private void onBassBoost()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                if (mBassBoost == null)
                {
                    mBassBoost = new BassBoost(0, mAudioTrack.getAudioSessionId());
                    mBassBoost.setEnabled(true);

                    if (mBassBoost.getStrengthSupported())
                    {
                        mBassBoost.setStrength(mBassBoost.getRoundedStrength());
                    }

                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.bb_key), 1).apply();

                }
                else
                {
                    if (mBassBoost.getEnabled())
                    {
                        mBassBoost.setEnabled(false);
                        mBassBoost = null;

                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.bb_key), 0).apply();
                    }
                    else
                    {
                        mBassBoost.setEnabled(true);

                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.bb_key), 1).apply();
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Opens this app's store page through the market scheme; when no app handles that, the
     * ActivityNotFoundException branch opens the web page instead. The flags open it in a separate
     * task and keep it out of the history stack.
     */
    private void launchPlaystore()
    {
        try
        {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(viewIntent);
        }
        catch (ActivityNotFoundException anf)
        {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(viewIntent);
        }
    }

    /**
     * Opens the store page for rating.
     */
    public void onRate(View view)
    {
        launchPlaystore();
    }

    public void onUpgrade(View view)
    {

    }

    /**
     * Stops the live relay and any playing recording first, so neither runs alongside the
     * recorder. Both record button icons are switched together on start and stop.
     */
    public void startRecorder(View view)
    {
        try
        {
            if (isRecording)
            {
                stopRecordAndPlay();
            }

            if (mMediaPlayer != null)
            {
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.stop();
                }
            }

            // mMediaRecorder being non-null means a recording is in progress, so this method
            // toggles between start and stop. When prepare() or start() fails it is released and
            // cleared, so the next tap starts again.
            if(mMediaRecorder == null)
            {
                // Recording always goes to the fixed name audio1.mp3; the save dialog later
                // renames it to the chosen title, and cancel deletes it.
                outputFile = getStorageFolder().getAbsolutePath() + "/audio1.mp3";

                mMediaRecorder = new MediaRecorder();
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                // 16 × 44100 = 705,600 bits per second, at a 44100 Hz sampling rate. Source,
                // format and encoder are set before the output file and prepare, the order
                // MediaRecorder requires.
                mMediaRecorder.setAudioEncodingBitRate(16 * 44100);
                mMediaRecorder.setAudioSamplingRate(44100);
                mMediaRecorder.setOutputFile(outputFile);

                try
                {
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();

                    // The total of 1,000,000,000 ms (about 11.6 days) only keeps the timer running
                    // for the whole recording. The display advances one second per 1000 ms tick.
                    recordTimer = new CountDownTimer(1000000000, 1000)
                    {

                        // CountDownTimer calls back on the thread that created it, here the UI
                        // thread, so the time label can be updated directly.
                        public void onTick(long millisUntilFinished)
                        {

                            seconds++;

                            // seconds counts 0..59. The tick that reaches 60 resets it to 0
                            // and adds a minute, so 60 ticks after start the display reads
                            // 00:01:00. minutes rolls over into hours the same way.
                            if (seconds == 60)
                            {
                                minutes++;
                                seconds = 0;
                            }

                            if (minutes == 60)
                            {
                                hours++;
                                minutes = 0;
                            }

                            String secondsString = String.valueOf(seconds);

                            String minutesString = String.valueOf(minutes);

                            String hoursString = String.valueOf(hours);

                            // Each field is padded to two digits, e.g. 1 hour, 5 minutes and 9
                            // seconds shows 01:05:09.
                            if (hours < 10)
                            {
                                hoursString = "0" + hours;
                            }

                            if (minutes < 10)
                            {
                                minutesString = "0" + minutes;
                            }

                            if (seconds < 10)
                            {
                                secondsString = "0" + seconds;
                            }

                            ((TextView) findViewById(R.id.text_time)).setText(hoursString + ":" + minutesString + ":" + secondsString);

                        }

                        public void onFinish()
                        {

                        }

                    }.start();
                }
                catch (IllegalStateException ise)
                {
                    // Raised when prepare or start is called in a wrong state; the recorder is
                    // released and cleared, and no timer has been started.
                    Toast.makeText(getApplicationContext(), "Error occurred, please try again!", Toast.LENGTH_LONG).show();
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    return;
                } catch (IOException ioe)
                {
                    // Raised by prepare, e.g. when the output file cannot be opened; handled the
                    // same way.
                    ioe.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error occurred, please try again!", Toast.LENGTH_LONG).show();
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    return;
                }

                ((ImageButton) findViewById(R.id.recorder_button_record)).setImageResource(R.mipmap.ic_stop);
                ((ImageButton) findViewById(R.id.button_record)).setImageResource(R.mipmap.ic_stop);

                Toast.makeText(getApplicationContext(), "Recording audio...", Toast.LENGTH_LONG).show();
            }
            else
            {

                // Stop branch: ends and releases the recorder, resets the timer and counters,
                // restores the icons and asks for a title.
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;

                // A timer exists after every successful start, so this is where the counters go
                // back to 0.
                if(recordTimer != null)
                {
                    recordTimer.cancel();
                    recordTimer = null;

                    hours = 0;
                    minutes = 0;
                    seconds = 0;
                }

                ((TextView) findViewById(R.id.text_time)).setText("00:00:00");

                ((ImageButton) findViewById(R.id.recorder_button_record)).setImageResource(R.mipmap.ic_record);
                ((ImageButton) findViewById(R.id.button_record)).setImageResource(R.mipmap.ic_record);

                // Inflated without a parent because the dialog attaches it.
                final View saveView = LayoutInflater.from(this).inflate(R.layout.item_save, null, false);
                ((EditText) saveView.findViewById(R.id.edit_title)).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));

                saveDialog = new AlertDialog.Builder(ProActivity.this, R.style.AlertDialogTheme);
                saveDialog.setView(saveView);

                saveDialog.setPositiveButton("SAVE", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // With an empty title a toast is shown and the dialog, which closes on
                        // its positive button, is shown again, so the file is still saved or
                        // cancelled.
                        if (TextUtils.isEmpty(((EditText) saveView.findViewById(R.id.edit_title)).getText().toString()))
                        {
                            Toast.makeText(getApplicationContext(), "Enter Recording Title!", Toast.LENGTH_LONG).show();
                            saveView.findViewById(R.id.edit_title).requestFocus();
                            ((ViewGroup) saveView.getParent()).removeView(saveView);
                            saveDialog.show();
                        }
                        else
                        {
                            // Renames audio1.mp3 to the typed title plus .mp3, e.g. walk becomes
                            // walk.mp3, and adds the title to the list only when the rename
                            // succeeds; the rescan after it runs either way.
                            if (new File(getStorageFolder(), "/audio1.mp3").renameTo(new File(getStorageFolder(), "/" + ((EditText) saveView.findViewById(R.id.edit_title)).getText().toString() + ".mp3")))
                            {
                                recordingAdapter.add(((EditText) saveView.findViewById(R.id.edit_title)).getText().toString());
                                Toast.makeText(getApplicationContext(), "Recording saved successfully." , Toast.LENGTH_LONG).show();
                            }

                            new RecordingsTask().execute();

                            dialog.dismiss();
                        }
                    }
                });

                saveDialog.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel removes the temporary file so nothing is left under that name.
                        File tempFile = new File(getStorageFolder(), "/audio1.mp3");
                        if(tempFile.exists())
                        {
                            tempFile.delete();
                        }
                        dialog.dismiss();
                    }
                });

                // Back and outside taps cannot close this dialog, so it ends only through save or
                // cancel.
                saveDialog.setCancelable(false);
                saveDialog.show();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Shares a plain-text invitation through the system chooser.
     */
    public void onShare(View view)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download HearMax");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "HEARMAX: Super Hearing Aid & Sound Amplifier\n\n" + "Amplify your phone's sound and monitor your environment using your phone's microphone.\n\n" + "Download Link: http://www.amazon.com/gp/mas/dl/android?p=com.mivivik.hearmax");
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_label)));
    }

    /**
     * Shows usage instructions in a dialog that OK closes.
     */
    public void onHelp(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProActivity.this, R.style.AlertDialogTheme);
        builder.setTitle("HOW TO USE");
        builder.setMessage("Tap Listen and place your phone next to a source of sound to start capturing and amplifying audio.\n\n" + "Choose the Presets and adjust the Equalizer bars to fine-tune the captured audio.\n\n" + "Record audio using the red record button available on both the Listen and the Recordings section.\n");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens another app's store page, with the same market-then-web fallback as launchPlaystore.
     */
    public void onMore(View view)
    {
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivivik.currencyconverter"));
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(viewIntent);
        }
        catch (ActivityNotFoundException anf)
        {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mivivik.currencyconverter"));
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(viewIntent);
        }
    }

    /**
     * With the superclass call left out, the back key does not close this screen.
     */
    @Override
    public void onBackPressed()
    {
        //do nothing;
    }


    /**
     * Rescans the folder each time the screen comes back, so files changed in the meantime appear.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        new RecordingsTask().execute();
    }

    /**
     * The cleanup runs after super.onDestroy inside one try, so a throw from an earlier release
     * skips the later steps.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Record and track are stopped only while the relay is running, and always released.
            // The null record ends the relay thread.
            if (isRecording)
            {
                mAudioRecord.stop();
                mAudioTrack.stop();
            }
            mAudioRecord.release();
            mAudioTrack.release();
            mAudioRecord = null;
            mAudioTrack = null;

            // Visualizer first, then equalizer: each is disabled if on, released and nulled. The
            // audio mode then goes back to normal, undoing the in-communication mode set by the
            // relay.
            if (mVisualizer != null)
            {
                if (mVisualizer.getEnabled())
                {
                    mVisualizer.setEnabled(false);
                }
                mVisualizer.release();
                mVisualizer = null;
            }
            if (mEqualizer != null)
            {
                if (mEqualizer.getEnabled())
                {
                    mEqualizer.setEnabled(false);
                }
                mEqualizer.release();
                mEqualizer = null;
            }
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Rescans the HearMax folder and rebuilds the list: the folder is ensured on the UI thread,
     * listed on a worker thread, and the adapter and click listener are replaced back on the UI
     * thread.
     */
    class RecordingsTask extends AsyncTask<Void, Void, ArrayList<String>>
    {

        @Override
        protected void onPreExecute()
        {
            configureStorageFolder();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids)
        {
            // Writes the shared recordings field from the worker thread; the adapter built in
            // onPostExecute wraps this same list.
            recordings = getRecordings(getStorageFolder());
            return recordings;
        }

        @Override
        protected void onPostExecute(ArrayList<String> recordings)
        {
            // Resource id 0 is passed because getView inflates the row layout itself. A row view
            // handed back by the list is reused, and the font is set only when a row is first
            // inflated.
            recordingAdapter = new ArrayAdapter<String>(getApplicationContext(), 0, recordings)
            {
                @NonNull
                @Override
                public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent)
                {
                    if (view == null)
                    {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.item_recordings, parent, false);
                        ((TextView) view.findViewById(R.id.titleView)).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                    }
                    ((TextView) view.findViewById(R.id.titleView)).setText(getItem(position));
                    return view;
                }
            };

            ((ListView) findViewById(R.id.list_recordings)).setAdapter(recordingAdapter);

            ((ListView) findViewById(R.id.list_recordings)).setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // A tap while a recording plays only stops it; the next tap plays the tapped
                    // item. Before playing, the music stream is set to its maximum and the volume
                    // bar moved to match, and the bar's listener then sets the same volume again.
                    if (mMediaPlayer != null)
                    {
                        if (mMediaPlayer.isPlaying())
                        {
                            mMediaPlayer.stop();
                        }
                        else
                        {
                            try
                            {
                                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                                ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));

                                // The old player is released before a new one is made; an
                                // IOException from setDataSource or prepare shows a message and
                                // leaves the new player unstarted.
                                mMediaPlayer.release();
                                mMediaPlayer = new MediaPlayer();
                                mMediaPlayer.setDataSource(getStorageFolder() + "/" + adapterView.getItemAtPosition(position).toString() + ".mp3");
                                mMediaPlayer.prepare();
                            }
                            catch (IOException e)
                            {
                                Toast.makeText(getApplicationContext(), "Error occurred, please try again!", Toast.LENGTH_LONG).show();
                                return;
                            }
                            mMediaPlayer.start();
                        }
                    }
                    else
                    {
                        try
                        {
                            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                            ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));

                            // First playback: no player exists yet, so one is created directly
                            // with the same volume setup.
                            mMediaPlayer = new MediaPlayer();
                            mMediaPlayer.setDataSource(getStorageFolder() + "/" + adapterView.getItemAtPosition(position).toString() + ".mp3");
                            mMediaPlayer.prepare();
                        }
                        catch (IOException e)
                        {
                            Toast.makeText(getApplicationContext(), "Error occurred, please try again!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        mMediaPlayer.start();
                    }
                }
            });
        }
    }
}
