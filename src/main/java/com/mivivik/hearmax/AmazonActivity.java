/*
 * Relays live microphone audio to the speaker through an equalizer, a waveform visualizer and
 * optional capture and playback effects, and records audio into a folder whose .mp3 files it
 * lists, plays, deletes, renames, shares and sets as the ringtone. onCreate starts a background
 * thread that loops for the activity's life and copies samples only while the volatile isRecording
 * flag is true; the Listen button flips that flag, and onDestroy releases and nulls the record. An
 * integer pro flag in the default shared preferences, where 0 means free, gates file recording,
 * the effects toggles, ads and the in-app purchase calls. unlockFullVersion sets that flag and
 * replaces this screen with another activity. RecordingsTask rebuilds the list and its adapter
 * from the files on disk, and each change to the recordings runs it again.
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

import com.amazon.device.iap.PurchasingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Most state lives in package-private or private fields shared by UI callbacks, the relay thread,
 * the AsyncTask and dialog listeners, so the order of the init calls in onCreate matters: the
 * audio objects must exist before the effects that attach to their session ids.
 */
public class AmazonActivity extends AppCompatActivity {
    /**
     * Mono 16-bit PCM stream at 44100 Hz. Its session id also hosts the equalizer, visualizer and
     * bass boost, so if it fails to build, those features stay null and their handlers fall into
     * their catch blocks.
     */
    AudioTrack mAudioTrack;
    /**
     * Being non-null keeps the relay thread's loop running, and onDestroy nulls it to end that
     * loop. Its session id hosts the noise suppressor, gain control and echo canceler.
     */
    AudioRecord mAudioRecord;
    private AutomaticGainControl mAutomaticGainControl;
    private BassBoost mBassBoost;
    private AcousticEchoCanceler mAcousticEchoCanceler;

    Equalizer mEqualizer;
    VisualizerView mVisualizerView;
    Visualizer mVisualizer;

    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;
    /**
     * Written on the UI thread and read by the relay thread, so it is volatile. It tracks the live
     * relay only, not whether a MediaRecorder file recording is in progress.
     */
    private volatile boolean isRecording = false;
    /**
     * Limits the rating prompt to one showing per activity instance, on top of the persisted
     * review flag.
     */
    private boolean review = true;

    /**
     * Display names without the .mp3 suffix. After onPostExecute it is also the adapter's backing
     * list, so adapter add and remove change it, and code indexes it with context menu positions.
     */
    ArrayList<String> recordings;
    ArrayAdapter<String> recordingAdapter;

    /**
     * uri, path and newUri are filled by the set-as-ringtone action and read again in
     * onActivityResult, so they carry state across that round trip.
     */
    Uri uri;
    String path;
    Uri newUri;
    ContentValues contentValues;

    /**
     * Counts ticks, not measured time; hours, minutes and seconds form the HH:MM:SS label and are
     * reset when the recording stops.
     */
    CountDownTimer recordTimer;
    int hours = 0;
    int minutes = 0;
    int seconds = 0;
    /**
     * Always the same temporary file name; the save dialog renames it to the chosen title or the
     * cancel button deletes it.
     */
    String outputFile;

    /**
     * Kept as a field so the positive button's listener can show the same builder again when the
     * title is empty.
     */
    AlertDialog.Builder saveDialog;

    String ringtoneTitle = "";

    CountDownTimer adTimer;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is added, so this and the
        // fullscreen flag come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters here: initAudio builds the track whose session id initEqualizer and
        // initVisualizer use, and initEqualizer's band bars are the views the preset spinner later
        // finds by id.
        initViews();
        initTypefaces();
        initAudio();
        initEqualizer();
        initVisualizer();
        configureStorageFolder();

        // The list loads asynchronously, so recordingAdapter stays null until onPostExecute; a
        // handler that uses it earlier throws and lands in its catch block.
        new RecordingsTask().execute();

        // A missing flag reads as 0, so a fresh install counts as free: the upgrade button shows
        // and purchasing and ads are set up. A pro user never builds mSampleIapManager or
        // mInterstitialAd.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0)
                == 0) {
            findViewById(R.id.button_upgrade).setVisibility(View.VISIBLE);
            initIAP();
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            loadInterstitialAd();
        }
    }

    /**
     * Sets up a cycle: an ad shows the moment it loads, a failed load asks for another at once,
     * and closing the ad starts the 90-second timer that tries to show the next one.
     */
    private void loadInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                startAdTimer();
            }
        });
        // First load request; the listener above takes over from here.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Reads the pro flag again because a purchase may have finished while the timer ran. If no ad
     * is ready yet it only requests one, and onAdLoaded shows it once it arrives.
     */
    private void showInterstitialAd() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0)
            == 0) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    private void startAdTimer() {
        // 90000 ms total with 1000 ms ticks; the ticks do nothing and only onFinish matters. Each
        // ad close builds a new timer and overwrites this reference.
        adTimer = new CountDownTimer(90000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                showInterstitialAd();
            }
        }.start();
    }

    /**
     * Applies three typefaces loaded from assets to the fixed controls; each createFromAsset call
     * builds a new Typeface object.
     */
    private void initTypefaces() {
        Typeface bitsumishiFont = Typeface.createFromAsset(getAssets(), "bitsumishi.ttf");
        ((ToggleButton) findViewById(R.id.toggle_aec)).setTypeface(bitsumishiFont);
        ((ToggleButton) findViewById(R.id.toggle_agc)).setTypeface(bitsumishiFont);
        ((ToggleButton) findViewById(R.id.toggle_bb)).setTypeface(bitsumishiFont);
        ((TextView) findViewById(R.id.header_volume)).setTypeface(bitsumishiFont);

        Typeface robotoRegularFont = Typeface.createFromAsset(getAssets(), "roboto_regular.ttf");
        ((Button) findViewById(R.id.button_upgrade)).setTypeface(robotoRegularFont);
        ((Button) findViewById(R.id.button_rate)).setTypeface(robotoRegularFont);
        ((Button) findViewById(R.id.button_help)).setTypeface(robotoRegularFont);
        ((Button) findViewById(R.id.button_share)).setTypeface(robotoRegularFont);
        ((Button) findViewById(R.id.button_more)).setTypeface(robotoRegularFont);
        ((TextView) findViewById(R.id.text_preset)).setTypeface(robotoRegularFont);

        Typeface metropolisRegularFont = Typeface.createFromAsset(getAssets(), "metropolis_regular.ttf");
        ((Button) findViewById(R.id.button_play)).setTypeface(metropolisRegularFont);
    }

    private SampleIapManager mSampleIapManager;

    /**
     * Activates the manager and registers the listener with the application context so purchase
     * responses reach the listener. onResume and onPause later reactivate and deactivate the same
     * manager, only while the user is still free.
     */
    private void initIAP() {
        mSampleIapManager = new SampleIapManager(this);
        mSampleIapManager.activate();

        final SamplePurchasingListener purchasingListener = new SamplePurchasingListener(mSampleIapManager);

        PurchasingService.registerListener(this.getApplicationContext(), purchasingListener);
    }

    /**
     * Both sides use 44100 Hz, mono, 16-bit PCM and the smallest buffer the platform reports. Any
     * exception is swallowed and leaves the fields null, which later code meets as null in its own
     * try blocks.
     */
    private void initRecordAndTrack() {
        try {
            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat
                .ENCODING_PCM_16BIT);

            // The voice-communication source pairs with the in-communication mode that
            // recordAndPlay sets on the audio manager.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat
                .CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            // The suppressor is attached to the record's session and only held in a local, so it
            // is never disabled or released here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && NoiseSuppressor.isAvailable()) {
                NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
                noiseSuppressor.setEnabled(true);
            }

            // Sized for the same format as the record, so every block that is read can be written
            // straight through.
            int trackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat
                .ENCODING_PCM_16BIT);

            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the thread started in initAudio until onDestroy drops the record. It copies
     * microphone samples to the speaker while isRecording is true.
     */
    private void recordAndPlay() {
        // The audio mode is set once when the thread starts and only set back to normal in
        // onDestroy.
        try {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
            // 1024 shorts are 1024 mono samples, about 23 ms of audio at 44100 Hz, per read.
            int bufferSize = 1024;
            short[] buffer = new short[bufferSize];

            while (mAudioRecord != null) {
                if (isRecording) {
                    // The write uses the count actually returned by read, so a short read only
                    // forwards the samples it produced.
                    int read = mAudioRecord.read(buffer, 0, bufferSize);
                    mAudioTrack.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The record and track start before isRecording turns true, so the relay thread only reads
     * once capture is running. If any step throws, the flag and the button label stay as they
     * were.
     */
    private void startRecordAndPlay() {
        try {
            mAudioRecord.startRecording();
            mAudioTrack.play();
            mVisualizer.setEnabled(true);

            mEqualizer.setEnabled(true);

            isRecording = true;
            ((TextView) findViewById(R.id.button_play)).setText(getString(R.string.stop_label));
        } catch (Exception e) {
        }
    }

    private void stopRecordAndPlay() {
        try {
            mAudioRecord.stop();
            // The track is paused rather than stopped so the next start can call play on it again;
            // the effects are disabled together with the relay.
            mAudioTrack.pause();
            mVisualizer.setEnabled(false);

            mEqualizer.setEnabled(false);
            isRecording = false;
            ((TextView) findViewById(R.id.button_play)).setText(getString(R.string.play_label));

            // Stopping the relay is what can trigger the rating prompt.
            askForReview();
        } catch (Exception e) {
        }
    }

    private File getStorageFolder() {
        // HearMax under the external storage root; a new File is built on every call, so the path
        // is never cached.
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/HearMax");
    }

    public void configureStorageFolder() {
        try {
            // The mkdirs result is ignored and exceptions are swallowed, so a folder that cannot
            // be made only shows up later as an empty list.
            if (!getStorageFolder().exists()) {
                getStorageFolder().mkdirs();
            }
        } catch (Exception e) {
        }
    }

    /**
     * onPreExecute makes sure the folder exists on the UI thread, doInBackground scans it off the
     * UI thread, and onPostExecute installs a new adapter and click listener, replacing any
     * earlier ones.
     */
    class RecordingsTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {
            configureStorageFolder();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // Also assigns the shared field, so the field points at the new list before the
            // adapter that wraps it exists.
            recordings = getRecordings(getStorageFolder());

            return recordings;
        }

        @Override
        protected void onPostExecute(ArrayList<String> recordings) {
            // The layout id is 0 because getView inflates item_recordings itself instead of using
            // the adapter's resource.
            recordingAdapter = new ArrayAdapter<String>(getApplicationContext(), 0, recordings) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    // A recycled row keeps the typeface it was given at inflation, and only its
                    // text is reset for the new position.
                    if (convertView == null) {
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        convertView = inflater.inflate(R.layout.item_recordings, parent, false);

                        ((TextView) convertView.findViewById(R.id.titleView)).setTypeface(Typeface.createFromAsset
                            (getAssets(), "roboto_regular.ttf"));
                    }
                    ((TextView) convertView.findViewById(R.id.titleView)).setText(getItem(position));
                    return convertView;
                }
            };

            ((ListView) findViewById(R.id.list_recordings)).setAdapter(recordingAdapter);
            ((ListView) findViewById(R.id.list_recordings)).setOnItemClickListener(new AdapterView
                .OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping any row while something is playing only stops the playback; a second
                    // tap then starts the row that was tapped.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    } else {
                        try {
                            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager
                                .STREAM_MUSIC, ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume
                                (AudioManager.STREAM_MUSIC), 0);
                            ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(((AudioManager)
                                getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager
                                .STREAM_MUSIC));

                            // The old player is released before a new one takes its place, so only
                            // one player is held at a time.
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                            }
                            mMediaPlayer = new MediaPlayer();
                            // The file path is rebuilt from the displayed name, so a row named
                            // memo plays HearMax/memo.mp3.
                            mMediaPlayer.setDataSource(getStorageFolder() + "/" + parent.getItemAtPosition(position)
                                .toString() + ".mp3");
                            mMediaPlayer.prepare();
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), "Error occurred, please try again!",
                                Toast.LENGTH_LONG).show();
                            // Returning here skips start on a player whose prepare failed.
                            return;
                        }
                        mMediaPlayer.start();
                    }
                }
            });
        }
    }

    /**
     * Returns the .mp3 names with the suffix stripped. If listFiles returns null, because the
     * folder is missing or unreadable, the loop throws and the caught exception leaves an empty
     * list.
     */
    private ArrayList<String> getRecordings(File directory) {
        ArrayList<String> recordings = new ArrayList<String>();
        try {
            File[] files = directory.listFiles();
            for (File file : files) {
                if (file.getName().endsWith(".mp3")) {
                    // replace removes every occurrence, so a file named a.mp3.mp3 is listed as a.
                    recordings.add(file.getName().replace(".mp3", ""));
                }
            }
        } catch (Exception e) {
        }
        return recordings;
    }

    /**
     * Asks first; only the yes button calls deleteAllRecordings.
     */
    public void onDeleteAll(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        alertDialog.setMessage(getString(R.string.delete_all_recordings_message));

        alertDialog.setPositiveButton(getString(R.string.yes_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteAllRecordings();
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.no_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * recordings is the adapter's backing list. Each remove shifts the next name to index 0, and
     * the loop ends when the adapter is empty. A name whose file is already gone is only removed
     * from the list; a file that cannot be deleted stops the loop without the success message.
     */
    private void deleteAllRecordings() {
        try {
            while (!recordingAdapter.isEmpty()) {
                if (new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(0) + ".mp3")
                        .exists()) {
                    if (new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(0) + ".mp3").delete
                        ()) {
                        recordingAdapter.remove(recordings.get(0));
                    } else {
                        return;
                    }
                } else {
                    recordingAdapter.remove(recordings.get(0));
                }
            }
            Toast.makeText(getApplicationContext(), getString(R.string.recordings_deleted_successfully_message),
                Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED){
            try {
                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            } catch (Exception e) {}
            Toast.makeText(getApplicationContext(), "Set as ringtone successfully.", Toast.LENGTH_LONG).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_recordings, menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        super.onContextItemSelected(item);

        // info.position is the index of the long-pressed row and is used directly as an index into
        // recordings.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            switch (item.getItemId()) {
                case R.id.delete:
                    // On an empty list the delete choice does nothing.
                    if (!recordingAdapter.isEmpty()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        alertDialog.setMessage(getString(R.string.delete_recording_message));
                        alertDialog.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(info.position) + ".mp3").exists()) {
                                    if (new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(info.position) + ".mp3")
                                        .delete()) {
                                        // The file is removed from the adapter only after the disk
                                        // delete succeeds, and the task then rebuilds the list
                                        // from disk to stay in step with the folder.
                                        recordingAdapter.remove(recordings.get(info.position));
                                        recordingAdapter.notifyDataSetChanged();
                                        new RecordingsTask().execute();
                                        Toast.makeText(getApplicationContext(), getString(R.string.recording_deleted_successfully_message),
                                            Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                        alertDialog.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                    break;

                case R.id.set_as_ringtone:
                    // Builds MediaStore values for the chosen file, marking it as a ringtone and
                    // as music but not as a notification or alarm.
                    ringtoneTitle = recordings.get(info.position);
                    path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HearMax/" + ringtoneTitle + ".mp3";

                    contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DATA, new File(path).getAbsolutePath());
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

                    try {
                        // Removes any existing MediaStore row for this file before inserting, so
                        // repeated use does not add duplicate entries.
                        getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(path),
                            MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    } catch (Exception e) {
                    }

                    // The content uri is chosen from the file path, and insert returns the new
                    // row's uri, which becomes the ringtone.
                    uri = MediaStore.Audio.Media.getContentUriForPath(path);
                    newUri = getContentResolver().insert(uri, contentValues);

                    try {
                        // Setting the system ringtone needs the right to write settings. On
                        // success the saved uris are cleared; when it throws on Android M or later
                        // without that right, they are kept and the system screen for granting it
                        // is opened.
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.ringtone_set_successfully_message),
                            Toast.LENGTH_LONG).show();

                        uri = null;
                        newUri = null;
                    } catch (Exception e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(this)) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    }
                    break;

                case R.id.rename:
                    // The dialog view is inflated once and reused if the builder has to be shown
                    // again.
                    final View dialogView = getLayoutInflater().inflate(R.layout.item_rename, null, false);

                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    alertDialog.setView(dialogView);
                    ((EditText) dialogView.findViewById(R.id.titleInput)).setTypeface(Typeface.createFromAsset
                        (getAssets(), "roboto_regular.ttf"));
                    alertDialog.setPositiveButton(getString(R.string.rename_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (((EditText) dialogView.findViewById(R.id.titleInput)).getText().toString().isEmpty()) {
                                Toast.makeText(getApplicationContext(), "Enter New Audio Title!", Toast
                                    .LENGTH_LONG).show();
                                dialogView.findViewById(R.id.titleInput).requestFocus();
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                alertDialog.show();
                            } else {
                                File oldFile = new File(getStorageFolder(), "/" + recordings.get(info.position) + ".mp3");
                                // Strips .mp3, .wav and 3gp from the typed name and adds .mp3
                                // again, so typing song.wav produces song.mp3.
                                File newFile = new File(getStorageFolder(), "/" + ((EditText) dialogView.findViewById(R
                                    .id.titleInput)).getText().toString().replace(".mp3", "").replace(".wav", "")
                                    .replace("3gp", "") + ".mp3");
                                // The list is changed only when renameTo succeeds; the task then
                                // reloads the names from disk.
                                if (oldFile.renameTo(newFile)) {
                                    recordingAdapter.remove(recordings.get(info.position));
                                    recordingAdapter.add(((EditText) dialogView.findViewById(R.id.titleInput))
                                        .getText().toString().replace(".mp3", ""));
                                    recordingAdapter.notifyDataSetChanged();
                                    new RecordingsTask().execute();
                                    Toast.makeText(getApplicationContext(), "Renamed successfully.",
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    break;

                case R.id.share:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    // Shares a content uri from the FileProvider whose authority is the package
                    // name plus .fileprovider, and the flag lets the receiving app read it.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() +
                        ".fileprovider", new File(getStorageFolder(), recordings.get(info.position) + ".mp3")));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Share Audio"));
                    break;
            }
        } catch (Exception e) {
        }
        // All choices, handled or not, return the superclass's result.
        return super.onContextItemSelected(item);
    }

    private void initViews() {
        // Everything in this method shares one try, so a failure stops any setup that follows it,
        // including the listeners and the context menu registration.
        try {
            ((SeekBar) findViewById(R.id.seekbar_volume)).setThumb(getResources().getDrawable(R.drawable.selector_white));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((SeekBar) findViewById(R.id.seekbar_volume)).setProgressTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.white)));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((SeekBar) findViewById(R.id.seekbar_volume)).setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor
                    (android.R.color.darker_gray)));
            }

            // The view that initVisualizer's capture listener feeds waveform bytes to.
            mVisualizerView = findViewById(R.id.visualizerView);

            ((ToggleButton) findViewById(R.id.toggle_bb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onBassBoost();
                }
            });

            ((ToggleButton) findViewById(R.id.toggle_aec)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onAcousticEchoCancelation();
                }
            });

            ((ToggleButton) findViewById(R.id.toggle_agc)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onAutomaticGainControl();
                }
            });

            ((SeekBar) findViewById(R.id.seekbar_volume)).setMax(((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(((AudioManager) getSystemService(Context
                .AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
            ((SeekBar) findViewById(R.id.seekbar_volume)).setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager
                        .STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Long-pressing a recording opens the menu built in onCreateContextMenu.
            registerForContextMenu(findViewById(R.id.list_recordings));

            ((BottomNavigationView) findViewById(R.id.navBar)).setOnNavigationItemSelectedListener(new BottomNavigationView
                    .OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                            // Exactly one of the three panels is visible at a time, and any item
                            // other than listen or recordings shows the upgrade panel.
                            switch (item.getItemId()) {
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
        } catch (Exception e) {
        }
    }

    /**
     * The relay thread starts even if initRecordAndTrack failed; with a null record its loop never
     * runs and it only sets the audio mode.
     */
    private void initAudio() {
        try {
            initRecordAndTrack();
            new Thread() {
                public void run() {
                    recordAndPlay();
                }
            }.start();
        } catch (Exception e) {
        }
    }

    private void initEqualizer() {
        try {
            // Priority 0 on the track's session. It is enabled while presets and bands are read
            // and disabled at the end of this method, so only startRecordAndPlay turns it on for
            // listening.
            mEqualizer = new Equalizer(0, mAudioTrack.getAudioSessionId());
            mEqualizer.setEnabled(true);

            ArrayList<String> arrayList = new ArrayList<String>();

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout
                .simple_spinner_item, arrayList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // getView also calls the superclass's getDropDownView, so the closed spinner
                    // is drawn with the dropdown layout set below and the same typeface and 18 sp
                    // size as the open list.
                    View view = super.getDropDownView(position, convertView, parent);
                    ((TextView) view).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                    ((TextView) view).setTextSize(18);
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    ((TextView) view).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                    ((TextView) view).setTextSize(18);
                    return view;
                }
            };

            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinner = findViewById(R.id.spinner_preset);

            // Preset names are added to the list the adapter already wraps, before the adapter is
            // attached to the spinner.
            for (short index = 0; index < mEqualizer.getNumberOfPresets(); index++) {
                arrayList.add(mEqualizer.getPresetName(index));
            }

            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Applying a preset changes every band level, so each band bar, found by the
                    // id equalizeSound gave it, is moved to the new level minus the range minimum;
                    // moving a bar runs its own listener, which writes that same level back.
                    mEqualizer.usePreset((short) position);

                    short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];

                    for (short i = 0; i < mEqualizer.getNumberOfBands(); i++) {
                        SeekBar seekBar = findViewById(i);
                        seekBar.setProgress(mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mEqualizer.setEnabled(false);
            equalizeSound();
        } catch (Exception e) {
        }
    }

    /**
     * Builds one row per band: a level bar taking 5 of 7 weight units and a frequency label taking
     * the other 2, added to the equalizer layout in band order.
     */
    private void equalizeSound() {
        try {
            LinearLayout layout = findViewById(R.id.layout_equalizer);
            short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
            short upperEqualizerBandLevel = mEqualizer.getBandLevelRange()[1];

            for (short i = 0; i < mEqualizer.getNumberOfBands(); i++) {
                final short equalizerBandIndex = i;

                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setWeightSum(7f);

                SeekBar seekBar = new SeekBar(this);
                seekBar.setId(equalizerBandIndex);
                seekBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout
                    .LayoutParams.WRAP_CONTENT, 5f));
                // SeekBar starts at 0, so the range is shifted by its lower bound. With a range of
                // -1500 to 1500 millibels the max is 3000, and progress 0 maps to -1500 in the
                // listener.
                seekBar.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
                seekBar.setProgress(mEqualizer.getBandLevel(equalizerBandIndex) - lowerEqualizerBandLevel);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        mEqualizer.setBandLevel(equalizerBandIndex, (short) (progress +
                            lowerEqualizerBandLevel));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Thumb and tint colors are picked by band index; any index without its own case,
                // including 5, uses white.
                switch (equalizerBandIndex) {
                    case 0:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_red));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customRed)));
                        }
                        break;

                    case 1:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_yellow));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customYellow)));
                        }
                        break;

                    case 2:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_blue));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customBlue)));
                        }
                        break;

                    case 3:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_accent));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color
                                .accent_material_light)));
                        }
                        break;

                    case 4:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_pink));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customPink)));
                        }
                        break;

                    case 6:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_purple));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customPurple)));
                        }
                        break;

                    default:
                        seekBar.setThumb(getResources().getDrawable(R.drawable.selector_white));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color
                                .customWhite)));
                        }
                        break;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color
                        .customWhite)));
                }

                TextView textView = new TextView(this);
                textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                    .WRAP_CONTENT, 2f));
                // Center frequency is reported in milliHertz
                int centerFreq = mEqualizer.getCenterFreq(equalizerBandIndex) / 1000;
                String frequency = centerFreq + " Hz";

                if (centerFreq >= 1000) {
                    frequency = (centerFreq / 1000) + "." +
                        (centerFreq % 1000 / 100) + " kHz";
                }

                textView.setText(frequency);
                textView.setTextColor(getResources().getColor(android.R.color.white));
                textView.setTypeface(Typeface.createFromAsset(getAssets(), "metropolis_regular.ttf"));

                linearLayout.addView(seekBar);
                linearLayout.addView(textView);

                layout.addView(linearLayout);
            }
        } catch (Exception e) {
        }
    }

    private void initVisualizer() {
        try {
            // Attaches to the track's session so it sees the relayed output, at the largest
            // capture size, half the maximum rate, with waveform data only; it stays disabled
            // until listening starts.
            mVisualizer = new Visualizer(mAudioTrack.getAudioSessionId());
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    mVisualizerView.updateVisualizer(bytes);
                }

                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            mVisualizer.setEnabled(false);
        } catch (Exception e) {
        }
    }

    /**
     * The Listen button toggles the live relay on the volatile flag.
     */
    public void onListen(View view) {
        try {
            if (isRecording) {
                stopRecordAndPlay();
            } else {
                startRecordAndPlay();
            }
        } catch (Exception e) {
        }
    }

    public void startRecorder(View view) {
        // Free users get the purchase flow instead of a recording.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0)
                == 0) {
            loadAmazonPurchase();
            return;
        }

        try {
            // Live listening and file playback are both stopped before the recorder opens the
            // microphone.
            if (isRecording) {
                stopRecordAndPlay();
            }

            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            // The same button starts and stops: a null recorder means start, and a held one means
            // stop and save.
            if (mMediaRecorder == null) {
                outputFile = getStorageFolder().getAbsolutePath() + "/audio1.mp3";
                mMediaRecorder = new MediaRecorder();
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                // 16 times 44100 is 705600 bits per second, requested alongside a 44100 Hz sample
                // rate.
                mMediaRecorder.setAudioEncodingBitRate(16 * 44100);
                mMediaRecorder.setAudioSamplingRate(44100);
                mMediaRecorder.setOutputFile(outputFile);

                try {
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();

                    // A duration of 1000000000 ms, about 11.6 days, so in practice it only ticks
                    // every second until cancelled.
                    recordTimer = new CountDownTimer(1000000000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            seconds = seconds + 1;

                            // Carry example: the tick after 00:00:59 makes seconds 60, which rolls
                            // to 00:01:00.
                            if (seconds == 60) {
                                minutes = minutes + 1;
                                seconds = 0;
                            }

                            if (minutes == 60) {
                                hours = hours + 1;
                                minutes = 0;
                            }

                            String formattedHours = String.valueOf(hours);
                            String formattedMinutes = String.valueOf(minutes);
                            String formattedSeconds = String.valueOf(seconds);

                            // Pads single digits, so 1 hour 5 minutes 9 seconds shows 01:05:09;
                            // hours over 99 show three digits.
                            if (hours < 10) {
                                formattedHours = "0" + hours;
                            }
                            if (minutes < 10) {
                                formattedMinutes = "0" + minutes;
                            }
                            if (seconds < 10) {
                                formattedSeconds = "0" + seconds;
                            }
                            ((TextView) findViewById(R.id.text_time)).setText(formattedHours + ":" + formattedMinutes + ":" + formattedSeconds);
                        }

                        public void onFinish() {
                        }
                    }.start();
                } catch (IllegalStateException e) {
                    Toast.makeText(getApplicationContext(), "Error occurred, please try again!",
                        Toast.LENGTH_LONG).show();
                    // A failed prepare or start releases and nulls the recorder, so the next press
                    // starts over instead of trying to stop it.
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error occurred, please try again!",
                        Toast.LENGTH_LONG).show();
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    return;
                }
                ((ImageButton) findViewById(R.id.recorder_button_record)).setImageResource(R.mipmap.ic_stop);
                ((ImageButton) findViewById(R.id.button_record)).setImageResource(R.mipmap.ic_stop);
                Toast.makeText(getApplicationContext(), "Recording audio...", Toast.LENGTH_LONG).show();
            } else {
                // The stop branch releases the recorder and nulls it, so the next press records
                // again.
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;

                // The counters reset only when a timer was running, so the next recording counts
                // from 00:00:00.
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer = null;
                    hours = 0;
                    minutes = 0;
                    seconds = 0;
                }

                ((TextView) findViewById(R.id.text_time)).setText("00:00:00");
                ((ImageButton) findViewById(R.id.recorder_button_record)).setImageResource(R.mipmap.ic_record);
                ((ImageButton) findViewById(R.id.button_record)).setImageResource(R.mipmap.ic_record);

                final View saveView = LayoutInflater.from(this).inflate(R.layout.item_save, null, false);
                ((EditText) saveView.findViewById(R.id.edit_title)).setTypeface(Typeface.createFromAsset(getAssets(),
                    "roboto_regular.ttf"));

                saveDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                saveDialog.setView(saveView);
                saveDialog.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty title shows the toast and the builder again after detaching
                        // saveView, which can only have one parent.
                        if (TextUtils.isEmpty(((EditText) saveView.findViewById(R.id.edit_title)).getText().toString())) {
                            Toast.makeText(getApplicationContext(), "Enter Recording Title!",
                                Toast.LENGTH_LONG).show();
                            saveView.findViewById(R.id.edit_title).requestFocus();
                            ((ViewGroup) saveView.getParent()).removeView(saveView);
                            saveDialog.show();
                        } else {
                            // Renames the temporary file to the title plus .mp3; the list is
                            // updated only if that rename succeeds, but the task reloads it from
                            // disk either way.
                            File oldFile = new File(getStorageFolder(), "/audio1.mp3");
                            File newFile = new File(getStorageFolder(), "/" + ((EditText) saveView.findViewById(R.id.edit_title))
                                .getText().toString() + ".mp3");
                            if (oldFile.renameTo(newFile)) {
                                recordingAdapter.add(((EditText) saveView.findViewById(R.id.edit_title)).getText()
                                    .toString());
                                Toast.makeText(getApplicationContext(), "Recording saved successfully.",
                                    Toast.LENGTH_LONG).show();
                            }
                            new RecordingsTask().execute();
                            dialog.dismiss();
                        }
                    }
                });
                saveDialog.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel discards the temporary recording.
                        File file = new File(getStorageFolder(), "/audio1.mp3");
                        if (file.exists()) {
                            file.delete();
                        }
                        dialog.dismiss();
                    }
                });
                // Back or an outside tap cannot close it, so one of the two buttons has to handle
                // the temporary file.
                saveDialog.setCancelable(false);
                saveDialog.show();
            }
        } catch (Exception e) {
        }
    }

    private void onAutomaticGainControl() {
        // Cycles three states: no effect creates and enables one, an enabled effect is disabled
        // and dropped, a disabled one is enabled again. The agc_key preference mirrors it as 1 or
        // 0.
        try {
            if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0) == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AutomaticGainControl.isAvailable()) {
                    if (mAutomaticGainControl == null) {
                        mAutomaticGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
                        mAutomaticGainControl.setEnabled(true);
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.agc_key), 1).apply();
                    } else {
                        if (mAutomaticGainControl.getEnabled()) {
                            mAutomaticGainControl.setEnabled(false);
                            mAutomaticGainControl = null;
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.agc_key), 0).apply();
                        } else {
                            mAutomaticGainControl.setEnabled(true);
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.agc_key), 1).apply();
                        }
                    }
                }
            } else {
                ((ToggleButton) findViewById(R.id.toggle_agc)).setChecked(false);
                loadAmazonPurchase();
            }
        } catch (Exception e) {
        }
    }

    private void onBassBoost() {
        // Same three-state cycle as gain control, but on the track's session with priority 0 and
        // no availability check; when strength is supported it is set to its own rounded value.
        // The bb_key preference mirrors the state.
        try {
            if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0) == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (mBassBoost == null) {
                        mBassBoost = new BassBoost(0, mAudioTrack.getAudioSessionId());
                        mBassBoost.setEnabled(true);
                        if (mBassBoost.getStrengthSupported()) {
                            mBassBoost.setStrength(mBassBoost.getRoundedStrength());
                        }
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.bb_key), 1).apply();
                    } else {
                        if (mBassBoost.getEnabled()) {
                            mBassBoost.setEnabled(false);
                            mBassBoost = null;
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.bb_key), 0).apply();
                        } else {
                            mBassBoost.setEnabled(true);
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.bb_key), 1).apply();
                        }
                    }
                }
            } else {
                ((ToggleButton) findViewById(R.id.toggle_bb)).setChecked(false);
                loadAmazonPurchase();
            }
        } catch (Exception e) {
        }
    }

    public void onAcousticEchoCancelation() {
        // Same three-state cycle on the record's session, and it also sets the toggle's checked
        // state to match the effect after each change, recording the state under aec_key.
        try {
            if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0) == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AcousticEchoCanceler.isAvailable()) {
                    ((ToggleButton) findViewById(R.id.toggle_aec)).setChecked(true);
                    if (mAcousticEchoCanceler == null) {
                        mAcousticEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                        mAcousticEchoCanceler.setEnabled(true);
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.aec_key), 1).apply();
                    } else {
                        if (mAcousticEchoCanceler.getEnabled()) {
                            mAcousticEchoCanceler.setEnabled(false);
                            mAcousticEchoCanceler = null;
                            ((ToggleButton) findViewById(R.id.toggle_aec)).setChecked(false);
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.aec_key), 0).apply();
                        } else {
                            mAcousticEchoCanceler.setEnabled(true);
                            ((ToggleButton) findViewById(R.id.toggle_aec)).setChecked(true);
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.aec_key), 1).apply();
                        }
                    }
                }
            } else {
                ((ToggleButton) findViewById(R.id.toggle_aec)).setChecked(false);
                loadAmazonPurchase();
            }
        } catch (Exception e) {
        }
    }

    public void onRate(View view) {
        // Opens the store page through launchAmazon.
        launchAmazon("com.example.hearmax");
    }

    public void onUpgrade(View view) {
        loadAmazonPurchase();
    }

    /**
     * Shares fixed text through the system chooser.
     */
    public void onShare(View view) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Download HearMax");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "HEARMAX: Super Hearing Aid & Sound " +
            "Amplifier\n\nAmplify your phone's sound and monitor your environment using your phone's microphone." +
            "\n\nDownload Link: http://www.amazon.com/gp/mas/dl/android?p=com.example.hearmax");
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_label)));
    }

    public void onHelp(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        alertDialog.setTitle("HOW TO USE");
        alertDialog.setMessage("Connect an earset, put your phone close to a source of " +
            "sound, and tap LISTEN to hear amplified external audio.\n\n" +
            "Choose the Presets and adjust the Equalizer bars to fine-tune the " +
            "captured audio.\n\n" +
            "Record audio using the red record button available on both the Listen " +
            "and the Recordings section.");

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void launchAmazon(String packagename) {
        // Tries the store app's own uri scheme first and falls back to the web page when no
        // activity handles it.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packagename));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
                + packagename));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public void onMore(View view) {
        loadAmazonPurchase();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * apply writes the flag asynchronously. The activity then finishes and starts ProActivity, so
     * none of this activity's free-mode setup carries over.
     */
    public void unlockFullVersion() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.pro_key), 1)
            .apply();

        Toast.makeText(getApplicationContext(), "Features unlocked successfully.", Toast.LENGTH_LONG).show();

        finish();
        startActivity(new Intent(AmazonActivity.this, ProActivity.class));
    }

    private void loadAmazonPurchase() {
        // The result reaches the purchasing listener registered in initIAP.
        PurchasingService.purchase(MySku.PRO.getSku());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Free users ask for product data for every MySku value each time the activity starts.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0) == 0) {
            final Set<String> productSkus = new HashSet<String>();
            for (final MySku mySku : MySku.values()) {
                productSkus.add(mySku.getSku());
            }
            PurchasingService.getProductData(productSkus);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // For free users the manager is reactivated and user data and purchase updates are
        // requested without a reset; the list is reloaded every time the activity resumes.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0) == 0) {
            mSampleIapManager.activate();
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(false);
        }

        new RecordingsTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the activation in onResume for free users only.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0) == 0) {
            mSampleIapManager.deactivate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The record and track are stopped only while the relay runs; when it is off they were
            // already stopped or paused.
            if (isRecording) {
                mAudioRecord.stop();
                mAudioTrack.stop();
            }

            // Released whether or not the relay runs, and the null record ends its thread.
            mAudioRecord.release();
            mAudioTrack.release();

            mAudioRecord = null;
            mAudioTrack = null;

            // Each effect is disabled, released and nulled; the null checks cover effects whose
            // creation failed.
            if (mVisualizer != null) {
                if (mVisualizer.getEnabled()) {
                    mVisualizer.setEnabled(false);
                }
                mVisualizer.release();
                mVisualizer = null;
            }

            if (mEqualizer != null) {
                if (mEqualizer.getEnabled()) {
                    mEqualizer.setEnabled(false);
                }
                mEqualizer.release();
                mEqualizer = null;
            }

            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
        }
    }

    private void askForReview() {
        // Shows only when the prompt has not yet appeared in this instance and the stored review
        // flag is still 0; only OK stores 1, so Cancel lets a later instance ask again.
        if (review && PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string
            .review_key), 0) == 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Rate & Review");
            alertDialog.setMessage("We'd love to get your feedback!\n" +
                "Take a minute to rate HearMax and leave a review.\n" +
                "Thank you!");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    launchAmazon("com.example.hearmax");
                    PreferenceManager.getDefaultSharedPreferences(AmazonActivity.this).edit()
                        .putInt(getString(R.string.review_key), 1).apply();
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            // Set as soon as the dialog shows, so any stop of the relay later in this instance
            // skips the prompt.
            review = false;
        }
    }

    /**
     * Back does nothing, so this activity cannot be left with the back button.
     */
    @Override
    public void onBackPressed() {
    }
}
