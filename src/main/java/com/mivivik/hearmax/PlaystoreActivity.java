/*
 * Turns the phone into a live sound amplifier by copying microphone audio from an AudioRecord
 * straight into an AudioTrack on a background thread, with an equalizer, bass boost and waveform
 * visualizer attached to the track's session, and echo cancellation and gain control attached to
 * the recorder's session. The same screen records to a temporary file in an app folder on external
 * storage, then lists, plays, renames, deletes, shares and sets those files as the ringtone.
 * RecordingsTask reloads the file list into the `recordings` field and a fresh adapter, and the
 * menu and dialog handlers index that same list by list position. A one-off in-app purchase stores
 * a pro flag in default shared preferences and opens ProActivity, while interstitial ads load and
 * reshow on a timer. onCreate must create the track before the effects, because the equalizer and
 * visualizer read its session id.
 */
package com.mivivik.hearmax;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.os.Looper;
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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PurchasesUpdatedListener so the billing client built in initPurchase reports every
 * purchase result back to onPurchasesUpdated on this activity.
 */
@SuppressWarnings("ConstantConditions")
public class PlaystoreActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Microphone source for live listening. The pump loop in recordAndPlay runs while this field
     * is non-null, so setting it to null in onDestroy is what ends that thread's loop.
     */
    private AudioRecord mAudioRecord;
    /**
     * Speaker sink for live listening. Its audio session id is where the equalizer, bass boost and
     * visualizer attach, so it must exist before initEqualizer, initVisualizer or onBassBoost run;
     * if it is null those calls throw and their catch blocks leave the effect unset.
     */
    private AudioTrack mAudioTrack;
    /**
     * Receives the waveform bytes captured by mVisualizer.
     */
    private VisualizerView mVisualizerView;
    /**
     * Created enabled, disabled at the end of initEqualizer, then switched on and off together
     * with live listening.
     */
    private Equalizer mEqualizer;
    /**
     * Null means not created; onBassBoost creates it on first toggle and drops it again when
     * turning it off.
     */
    private BassBoost mBassBoost;
    /**
     * Captures the track's output for mVisualizerView; enabled only while live listening runs.
     */
    private Visualizer mVisualizer;
    /**
     * Attached to the recorder session, not the track, because echo cancellation works on captured
     * input; null until first toggled on.
     */
    private AcousticEchoCanceler mAcousticEchoCanceler;
    /**
     * Like the echo canceller, attached to the recorder session and null until first toggled on.
     */
    private AutomaticGainControl mAutomaticGainControl;
    /**
     * Built once in initPurchase; it is only connected when the user starts a purchase.
     */
    private BillingClient mBillingClient;
    /**
     * Means live listening is active, not file recording. Volatile because the pump thread reads
     * it while UI handlers write it.
     */
    private volatile boolean isRecording = false;
    /**
     * Plays one saved recording at a time; the list click handler releases the old player before
     * making a new one.
     */
    private MediaPlayer mMediaPlayer;
    private AlertDialog.Builder saveDialog;
    /**
     * Non-null exactly while a file recording runs, so startRecorder uses the null test as its
     * start/stop toggle.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Always the fixed temporary name in the storage folder; a recording is kept by renaming this
     * file, so a new recording overwrites an unsaved one.
     */
    private String outputFile;
    /**
     * Elapsed recording time counted from recordTimer ticks; reset to zero when recording stops.
     */
    int hours = 0, minutes = 0, seconds = 0;
    private CountDownTimer recordTimer;

    private String ringtoneTitle = "";
    /**
     * MediaStore table URI for the ringtone file, kept so onActivityResult can redo the delete
     * after the user grants write-settings access.
     */
    private Uri uri;
    /**
     * Row values for the last file set as ringtone.
     */
    private ContentValues contentValues;
    /**
     * Absolute path of the file being set as ringtone; used as the DATA match when deleting old
     * rows.
     */
    private String path;
    /**
     * Row returned by the MediaStore insert; this is the URI that becomes the default ringtone.
     */
    private Uri newUri;

    /**
     * Recording names without the .mp3 suffix. RecordingsTask reassigns it on a background thread,
     * and onPostExecute wraps the list that doInBackground returned, which is this same object, so
     * adapter add and remove also change it and list positions index it directly.
     */
    private ArrayList<String> recordings;
    /**
     * Rebuilt on every RecordingsTask run; null until the first run finishes, so handlers that
     * touch it before then throw into their catch blocks.
     */
    private ArrayAdapter<String> recordingAdapter;

    /**
     * One interstitial instance reused for every load and show.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, which is why this runs
        // before setContentView and even before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The ads library is set up before loadInterstitialAd issues any request.
        MobileAds.initialize(PlaystoreActivity.this, "ca-app-pub-0000000000000000~0000000000");

        // initViews must run before initVisualizer because the capture callback writes into
        // mVisualizerView, and initAudio must run before initEqualizer and initVisualizer because
        // both read mAudioTrack's session id.
        initViews();
        initTypefaces();
        initAudio();
        initEqualizer();
        initVisualizer();
        // onPreExecute in RecordingsTask also calls this, so the folder is requested twice on
        // startup.
        configureStorageFolder();
        // onResume also starts a RecordingsTask, so on launch the list is loaded twice and the
        // later run's adapter is the one left on screen.
        new RecordingsTask().execute();
        loadInterstitialAd();
        initPurchase();
    }

    /**
     * Starts a repeating ad cycle: each load shows as soon as it finishes, each close waits 110
     * seconds, and then showInterstitialAd shows a loaded ad or requests a new one whose
     * onAdLoaded shows it.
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
            public void onAdClosed() {
                // 110000 ms with a 1000 ms tick is 110 seconds; ticks do nothing, only onFinish
                // matters.
                new CountDownTimer(110000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        showInterstitialAd();
                    }
                }.start();
            }
        });
        // First request; everything after this is driven by the listener callbacks.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * If no ad is ready, the new request ends in onAdLoaded, which shows the ad and so keeps the
     * cycle going.
     */
    private void showInterstitialAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * The null guard lets repeated calls reuse one client; this activity is the listener, so
     * purchase results arrive in onPurchasesUpdated.
     */
    private void initPurchase() {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        }
    }

    /**
     * Opens a new billing connection on each call. After a successful setup it queries the details
     * of the single in-app SKU and launches the purchase screen for it; a lost connection shows
     * onConnectError, which offers a retry.
     */
    private void onStartPurchase() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // Any other setup code ends here with no action and no message to the user.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("hearmax_pro");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    //query
                    mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                if (skuDetailsList != null) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        // Only details whose SKU id matches the requested one
                                        // launch a flow; other entries and an empty list do
                                        // nothing.
                                        if ("hearmax_pro".equals(skuDetails.getSku())) {
                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                            // The outcome of this flow does not come back here but
                                            // through onPurchasesUpdated.
                                            mBillingClient.launchBillingFlow(PlaystoreActivity.this, billingFlowParams);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Shows a dialog whose CONTINUE button calls onStartPurchase again, so retries are
                // a fresh startConnection.
                onConnectError();
            }
        });
    }

    /**
     * Retry prompt for a lost billing connection; CANCEL only closes the dialog, leaving the
     * client disconnected.
     */
    private void onConnectError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("NO CONNECTION");
        builder.setMessage("Turn on your mobile data connection.");
        builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onStartPurchase();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onPurchasesUpdated(BillingResult responseCode, @Nullable List<Purchase> purchases) {
        // Only a successful result with a non-null list is handled; cancelled or failed purchases
        // are ignored without a message.
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Only PURCHASED items that are not yet acknowledged are consumed; pending or already
     * acknowledged purchases fall through with no action.
     */
    public void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Consume the purchase if it hasn't been acknowledged yet.
            if (!purchase.isAcknowledged()) {
                // The purchase token identifies which purchase to consume.
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                        // The success path writes the pro flag and then notifyPurchase writes the
                        // same flag again; the catch path also calls notifyPurchase, so the flag
                        // is still stored there.
                        try {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                PreferenceManager.getDefaultSharedPreferences(PlaystoreActivity.this).edit().putInt(getString(R.string.pro_key), 1).apply();
                                notifyPurchase();
                            }
                        } catch (Exception e) {
                            Looper.prepare();
                            notifyPurchase();
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the pro flag as 1 under pro_key, shows a confirmation, finishes this activity and
     * starts ProActivity. Calling finish first still lets startActivity run, because finish only
     * schedules the teardown.
     */
    private void notifyPurchase() {
        PreferenceManager.getDefaultSharedPreferences(PlaystoreActivity.this).edit().putInt(getString(R.string.pro_key), 1).apply();
        Toast.makeText(getApplicationContext(), "HearMax Pro activated successfully!", Toast.LENGTH_LONG).show();
        finish();
        startActivity(new Intent(PlaystoreActivity.this, ProActivity.class));
    }

    /**
     * A new File is built on each call from the external storage root plus the app's folder name;
     * every path in this class is derived from it.
     */
    private File getStorageFolder() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/HearMax");
    }

    /**
     * The mkdirs result is not checked and errors are swallowed, so the folder may still be
     * missing; getRecordings then returns an empty list.
     */
    public void configureStorageFolder() {
        try {
            if (!getStorageFolder().exists()) {
                getStorageFolder().mkdirs();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the names of .mp3 files with the suffix removed, for example talk.mp3 gives talk and
     * notes.txt is skipped. replace removes every ".mp3", so a.mp3b.mp3 would give ab. If the
     * folder is missing, listFiles returns null, the loop throws, and the empty list is returned.
     */
    private ArrayList<String> getRecordings(File folder) {
        ArrayList<String> recordings = new ArrayList<>();
        // add directory recordings names
        try {
            for (File file : folder.listFiles()) {
                if (file.getName().endsWith(".mp3")) {
                    recordings.add(file.getName().replace(".mp3", ""));
                }
            }
        } catch (Exception ignored) {
        }
        return recordings;
    }

    /**
     * Click handler named from the layout; the recordings are only deleted after OK in the
     * confirmation dialog.
     */
    public void onDeleteAll(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaystoreActivity.this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.delete_all_recordings_message));
        builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAllRecordings();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Always works on index 0: adapter remove also removes from the shared recordings list, so
     * each pass moves to the next name. Names with no file are only removed from the list. If a
     * delete fails, the method returns, leaving the rest listed and showing no toast; a null
     * adapter throws into the catch.
     */
    private void deleteAllRecordings() {
        try {
            while (!recordingAdapter.isEmpty()) {
                File file = new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(0) + ".mp3");
                if (file.exists()) {
                    if (file.delete()) {
                        recordingAdapter.remove(recordings.get(0));
                    } else {
                        return;
                    }
                } else {
                    recordingAdapter.remove(recordings.get(0));
                }
            }
            Toast.makeText(getApplicationContext(), getString(R.string.recordings_deleted_successfully_message), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles every request code the same way. With write-settings granted, it repeats the delete
     * and ringtone set using the fields saved by the set-as-ringtone menu action and shows a
     * success toast even if that try failed; otherwise it may send the user to the system
     * write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            try {
                // uri, path and newUri come from the last set-as-ringtone action; if uri is null
                // this throws and the catch ignores it.
                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            } catch (Exception ignored) {
            }
            Toast.makeText(getApplicationContext(), "Set as ringtone successfully.", Toast.LENGTH_LONG).show();
        } else {
            // Settings.System.canWrite only exists from API 23, so the version test comes first;
            // older devices, or ones that already allow writing, just return.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens the settings page for this app rather than the general list.
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Used by the recordings list, which initViews registers for context menus.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_recordings, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The result of this first super call is discarded; the method always returns the result
        // of the last super call instead.
        super.onContextItemSelected(item);
        // info.position is the adapter index, which is also the index into recordings because the
        // adapter wraps that list.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            switch (item.getItemId()) {
                case R.id.delete:
                    // The empty check prevents a dialog on a list with no entries; the position is
                    // read only when OK is tapped.
                    if (!recordingAdapter.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PlaystoreActivity.this, R.style.AlertDialogTheme);
                        builder.setMessage(getString(R.string.delete_recording_message));
                        builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file name is rebuilt from the list entry, for example entry
                                // talk gives talk.mp3 in the storage folder.
                                File file = new File(getStorageFolder().getAbsolutePath() + "/" + recordings.get(info.position) + ".mp3");
                                if (file.exists()) {
                                    if (file.delete()) {
                                        recordingAdapter.remove(recordings.get(info.position));
                                        recordingAdapter.notifyDataSetChanged();
                                        // After the local removal, a reload rebuilds the list and
                                        // adapter from disk, so the screen ends up matching the
                                        // folder.
                                        new RecordingsTask().execute();
                                        Toast.makeText(getApplicationContext(), getString(R.string.recording_deleted_successfully_message), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                    break;
                case R.id.rename:
                    // Inflated with no parent because the dialog becomes its parent once shown.
                    final View renameView = getLayoutInflater().inflate(R.layout.item_rename, null, false);
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlaystoreActivity.this, R.style.AlertDialogTheme);
                    alertDialog.setView(renameView);
                    ((EditText) renameView.findViewById(R.id.titleInput)).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                    alertDialog.setPositiveButton(getString(R.string.rename_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty title shows a toast and shows the same builder again. The
                            // view must first be detached from the old dialog, or adding it to the
                            // new dialog would throw because a view can have only one parent.
                            if (((EditText) renameView.findViewById(R.id.titleInput)).getText().toString().isEmpty()) {
                                Toast.makeText(getApplicationContext(), "Enter New Audio Title!", Toast.LENGTH_LONG).show();
                                renameView.findViewById(R.id.titleInput).requestFocus();
                                ((ViewGroup) renameView.getParent()).removeView(renameView);
                                alertDialog.show();
                            } else {
                                // new File with a child that starts with a slash still resolves
                                // inside the storage folder.
                                File oldFile = new File(getStorageFolder(), "/" + recordings.get(info.position) + ".mp3");
                                File newFile = new File(getStorageFolder(), "/" + ((EditText) renameView.findViewById(R.id.titleInput)).getText().toString()
                                        .replace(".mp3", "").replace(".wav", "").replace("3gp", "") + ".mp3");
                                // If renameTo returns false nothing changes and no message is
                                // shown.
                                if (oldFile.renameTo(newFile)) {
                                    recordingAdapter.remove(recordings.get(info.position));
                                    // The adapter gets the title with only ".mp3" removed; the
                                    // reload started next replaces the list with the names read
                                    // from disk.
                                    recordingAdapter.add(((EditText) renameView.findViewById(R.id.titleInput)).getText().toString().replace(".mp3", ""));
                                    recordingAdapter.notifyDataSetChanged();
                                    new RecordingsTask().execute();
                                    Toast.makeText(getApplicationContext(), "Renamed successfully.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

                    alertDialog.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });alertDialog.show();
                    break;
                case R.id.set_as_ringtone:
                    // The chosen entry's name gives both the MediaStore title and the file path.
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
                        // Any existing MediaStore row for the same path is removed first so the
                        // insert below does not add a second row; failures are ignored.
                        getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(path), MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    } catch (Exception ignored) {
                    }
                    // getContentUriForPath picks the internal or external audio table from the
                    // path; uri and newUri stay in fields for the retry in onActivityResult.
                    uri = MediaStore.Audio.Media.getContentUriForPath(path);
                    newUri = getContentResolver().insert(uri, contentValues);
                    try {
                        // Setting the default ringtone needs write-settings access; when it is
                        // missing this throws and the catch below asks for it.
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.ringtone_set_successfully_message), Toast.LENGTH_LONG).show();
                        // Cleared on success so later results do not reuse a finished row.
                        uri = null;
                        newUri = null;
                    } catch (Exception e) {
                        // On devices below API 23 or that already allow writing, the method
                        // returns super's result without opening settings.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                            return super.onContextItemSelected(item);
                        }
                        // Opened with startActivity, so coming back from the settings screen does
                        // not by itself retry the ringtone set.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case R.id.share:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    // The authority is the package name plus ".fileprovider", which must match the
                    // FileProvider authority the app declares; the read-URI grant below lets the
                    // receiving app open the file.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(getStorageFolder(), recordings.get(info.position) + ".mp3")));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Share Audio"));
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Both ends use 44100 Hz, mono, 16-bit PCM with their minimum buffer sizes so the pump can
     * copy samples unchanged. The VOICE_COMMUNICATION source is paired with the communication mode
     * set in recordAndPlay. Any failure leaves the fields null for the rest of the activity.
     */
    private void initRecordAndTrack() {
        try {
            // getMinBufferSize returns a negative error code for unsupported settings, which makes
            // the constructor below throw into the catch.
            int minSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && NoiseSuppressor.isAvailable()) {
                // The suppressor is only held in a local variable and never stored or released by
                // this class.
                NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                }
            }
            minSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // STREAM_MUSIC is the same stream the volume seek bar controls, so that bar sets the
            // loudness of live listening.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the thread started by initAudio. While isRecording is true it reads up to 1024
     * shorts (2048 bytes) at a time and writes the count read to the track; while false it keeps
     * checking the flag. The loop ends once onDestroy sets mAudioRecord to null, or on any
     * exception.
     */
    private void recordAndPlay() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Communication mode matches the VOICE_COMMUNICATION source; onDestroy sets the mode
            // back to normal.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            short[] buffer = new short[1024];
            while (mAudioRecord != null) {
                if (isRecording) {
                    // read returns how many shorts it actually got, and only that many are
                    // written, so a short read does not replay stale buffer data.
                    int bufferReadResult = mAudioRecord.read(buffer, 0, buffer.length);
                    mAudioTrack.write(buffer, 0, bufferReadResult);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The recorder and track are started before the flag is set, so the pump only reads once
     * capture has begun. If any step throws, the flag and button label stay unchanged.
     */
    private void startRecordAndPlay() {
        try {
            mAudioRecord.startRecording();
            mAudioTrack.play();
            mVisualizer.setEnabled(true);
            mEqualizer.setEnabled(true);
            isRecording = true;
            ((TextView) findViewById(R.id.button_play)).setText(getString(R.string.stop_label));
        } catch (Exception ignored) {
        }
    }

    /**
     * The track is paused rather than stopped so play can resume it on the next start; the effects
     * are disabled together with it.
     */
    private void stopRecordAndPlay() {
        try {
            mAudioRecord.stop();
            mAudioTrack.pause();
            mVisualizer.setEnabled(false);
            mEqualizer.setEnabled(false);
            isRecording = false;
            ((TextView) findViewById(R.id.button_play)).setText(getString(R.string.play_label));
        } catch (Exception ignored) {
        }
    }

    /**
     * Single button that switches live listening on or off based on isRecording.
     */
    public void onListen(View view) {
        try {
            if (isRecording) {
                stopRecordAndPlay();
            } else {
                startRecordAndPlay();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads three asset fonts and applies them. Unlike the other init methods it has no try block,
     * so a missing asset or view throws out of onCreate.
     */
    private void initTypefaces() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "bitsumishi.ttf");
        ((ToggleButton) findViewById(R.id.toggle_aec)).setTypeface(tf);
        ((ToggleButton) findViewById(R.id.toggle_agc)).setTypeface(tf);
        ((ToggleButton) findViewById(R.id.toggle_bb)).setTypeface(tf);
        ((TextView) findViewById(R.id.header_volume)).setTypeface(tf);

        tf = Typeface.createFromAsset(getAssets(), "roboto_regular.ttf");
        ((Button) findViewById(R.id.button_upgrade)).setTypeface(tf);
        ((Button) findViewById(R.id.button_rate)).setTypeface(tf);
        ((Button) findViewById(R.id.button_help)).setTypeface(tf);
        ((Button) findViewById(R.id.button_share)).setTypeface(tf);
        ((Button) findViewById(R.id.button_more)).setTypeface(tf);
        ((TextView) findViewById(R.id.text_preset)).setTypeface(tf);

        tf = Typeface.createFromAsset(getAssets(), "metropolis_regular.ttf");
        ((Button) findViewById(R.id.button_play)).setTypeface(tf);
    }

    /**
     * Styles the volume bar, connects the three effect toggles, syncs the bar with STREAM_MUSIC
     * and sets the bottom navigation to switch between the three layouts. Exceptions skip the rest
     * of the setup.
     */
    private void initViews() {
        try {
            mVisualizerView = findViewById(R.id.visualizerView);
            ((SeekBar) findViewById(R.id.seekbar_volume)).setThumb(getResources().getDrawable(R.drawable.selector_white));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((SeekBar) findViewById(R.id.seekbar_volume)).setProgressTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.white)));
                ((SeekBar) findViewById(R.id.seekbar_volume)).setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.darker_gray)));
            }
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
            ((SeekBar) findViewById(R.id.seekbar_volume)).setMax(((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
            ((SeekBar) findViewById(R.id.seekbar_volume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((BottomNavigationView) findViewById(R.id.navBar)).setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @SuppressLint("NonConstantResourceId")
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Any item other than listen or recordings, including the upgrade tab, shows
                    // the upgrade layout.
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
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
        // Placed outside the try block so the recordings list gets its context menu even if the
        // earlier setup failed.
        registerForContextMenu(findViewById(R.id.list_recordings));
    }

    /**
     * Creates the recorder and track, then starts the pump thread. The thread is never joined; it
     * lives until mAudioRecord becomes null or an exception ends it.
     */
    private void initAudio() {
        try {
            initRecordAndTrack();
            new Thread() {
                @Override
                public void run() {
                    recordAndPlay();
                }
            }.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Attaches an equalizer at priority 0 to the track's session and fills the preset spinner from
     * the device's presets. Choosing a preset applies it and moves the band seek bars to the new
     * levels. The equalizer is then disabled until listening starts, and equalizeSound builds one
     * bar per band.
     */
    private void initEqualizer() {
        try {
            mEqualizer = new Equalizer(0, mAudioTrack.getAudioSessionId());
            mEqualizer.setEnabled(true);
            ArrayList<String> equalizerPresetNames = new ArrayList<>();
            // getView also calls super.getDropDownView, so the closed spinner shows its item with
            // the drop-down row layout, and both get the same font and 18 sp text.
            ArrayAdapter<String> presetAdapter = new ArrayAdapter<String>(PlaystoreActivity.this, android.R.layout.simple_spinner_item, equalizerPresetNames) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                    ((TextView) v).setTextSize(18);
                    return v;
                }

                @NonNull
                @Override
                public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                    ((TextView) v).setTextSize(18);

                    return v;
                }
            };
            presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinnerPreset = findViewById(R.id.spinner_preset);
            // Names are added after the adapter is built, which works because ArrayAdapter wraps
            // this list; they are in place before setAdapter.
            for (short i = 0; i < mEqualizer.getNumberOfPresets(); ++i)
                equalizerPresetNames.add(mEqualizer.getPresetName(i));
            spinnerPreset.setAdapter(presetAdapter);
            spinnerPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position is used directly as the preset index, because the names
                    // were added in preset order.
                    mEqualizer.usePreset((short) position);
                    final short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];

                    // Band seek bars use the band index as their view id.
                    for (short i = 0; i < mEqualizer.getNumberOfBands(); ++i) {
                        ((SeekBar) findViewById(i)).setProgress(mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Turned off until startRecordAndPlay enables it; band and preset settings stay on the
            // object.
            mEqualizer.setEnabled(false);
            equalizeSound();
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds one row per band with a seek bar five sevenths wide and a frequency label two sevenths
     * wide. Progress is the band level minus the range minimum: for a range of -1500 to 1500 the
     * max is 3000, level 0 shows as 1500, and dragging to 2000 sets the level to 500.
     */
    private void equalizeSound() {
        try {
            LinearLayout linearLayoutMain = findViewById(R.id.layout_equalizer);
            final short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
            final short upperEqualizerBandLevel = mEqualizer.getBandLevelRange()[1];
            for (short i = 0; i < mEqualizer.getNumberOfBands(); ++i) {
                final short equalizerBandIndex = i;
                LinearLayout linearLayoutInner = new LinearLayout(this);
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                linearLayoutInner.setLayoutParams(parameters);
                linearLayoutInner.setGravity(Gravity.CENTER_VERTICAL);
                linearLayoutInner.setOrientation(LinearLayout.HORIZONTAL);
                linearLayoutInner.setWeightSum(7);
                SeekBar seekBarBandLevel = new SeekBar(this);
                // The spinner listener finds each bar by this id, so these ids must stay equal to
                // the band indexes.
                seekBarBandLevel.setId(i);
                seekBarBandLevel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5.0f));
                seekBarBandLevel.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
                seekBarBandLevel.setProgress(mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);
                seekBarBandLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // This also fires when the spinner listener sets the progress, which
                        // writes the same level back to the equalizer.
                        mEqualizer.setBandLevel(equalizerBandIndex, (short) (progress + lowerEqualizerBandLevel));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Colours are picked by band index; index 5 and any index above 6 use the white
                // default.
                switch (i) {
                    case 0:
                        seekBarBandLevel.setThumb(getResources().getDrawable(R.drawable.selector_red));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            seekBarBandLevel.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customRed)));
                        break;
                    case 1:
                        seekBarBandLevel.setThumb(getResources().getDrawable(R.drawable.selector_yellow));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            seekBarBandLevel.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customYellow)));
                        break;
                    case 2:
                        seekBarBandLevel.setThumb(getResources().getDrawable(R.drawable.selector_blue));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            seekBarBandLevel.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customBlue)));
                        break;
                    case 3:
                        seekBarBandLevel.setThumb(getResources().getDrawable(R.drawable.selector_accent));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            seekBarBandLevel.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent_material_light)));
                        break;
                    case 4:
                        seekBarBandLevel.setThumb(getResources().getDrawable(R.drawable.selector_pink));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            seekBarBandLevel.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customPink)));
                        break;
                    case 6:
                        seekBarBandLevel.setThumb(getResources().getDrawable(R.drawable.selector_purple));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            seekBarBandLevel.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customPurple)));
                        break;
                    default:
                        seekBarBandLevel.setThumb(getResources().getDrawable(R.drawable.selector_white));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            seekBarBandLevel.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.customWhite)));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    seekBarBandLevel.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.customWhite)));
                TextView textViewBandFrequency = new TextView(this);
                textViewBandFrequency.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
                // getCenterFreq returns milliHertz
                int centerBandFrequency = mEqualizer.getCenterFreq(i) / 1000;
                String hz = centerBandFrequency + " Hz";
                // Below 1000 Hz the label is whole hertz, for example 60 Hz. Above that it shows
                // kHz with one truncated decimal: 3600 Hz gives 3.6 kHz and 1050 Hz gives 1.0 kHz.
                if (centerBandFrequency >= 1000)
                    hz = centerBandFrequency / 1000 + "." + centerBandFrequency % 1000 / 100 + " kHz";
                textViewBandFrequency.setText(hz);
                textViewBandFrequency.setTextColor(getResources().getColor(android.R.color.white));
                textViewBandFrequency.setTypeface(Typeface.createFromAsset(getAssets(), "metropolis_regular.ttf"));
                linearLayoutInner.addView(seekBarBandLevel);
                linearLayoutInner.addView(textViewBandFrequency);
                linearLayoutMain.addView(linearLayoutInner);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Captures the track's waveform at the largest capture size and half the maximum capture rate;
     * FFT capture is off. It is disabled until live listening starts.
     */
    private void initVisualizer() {
        try {
            mVisualizer = new Visualizer(mAudioTrack.getAudioSessionId());
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                            // Each captured waveform block is passed straight to the view for
                            // drawing.
                            mVisualizerView.updateVisualizer(bytes);
                        }

                        @Override
                        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                        }
                    }
                    , Visualizer.getMaxCaptureRate() / 2, true, false);
            mVisualizer.setEnabled(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Cycles between three states: no object means create and enable, enabled means disable and
     * drop the object, and a disabled object means enable it. The value stored under aec_key is 1
     * for on and 0 for off. Each branch sets the toggle to match, and because setChecked fires the
     * change listener when the state changes, these calls can re-enter this handler.
     */
    public void onAcousticEchoCancelation() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    &&
                    AcousticEchoCanceler.isAvailable()) {
                ((ToggleButton) findViewById(R.id.toggle_aec)).setChecked(true);
                if (mAcousticEchoCanceler == null) {
                    // create can return null; the next line then throws into the catch, and no
                    // preference is written.
                    mAcousticEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                    mAcousticEchoCanceler.setEnabled(true);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.aec_key), 1).apply();
                } else if (mAcousticEchoCanceler.getEnabled()) {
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
        } catch (Exception ignored) {
        }
    }

    /**
     * Same three-state cycle as echo cancellation, but using agc_key and without changing the
     * toggle.
     */
    private void onAutomaticGainControl() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    &&
                    AutomaticGainControl.isAvailable()) {
                if (mAutomaticGainControl == null) {
                    mAutomaticGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
                    mAutomaticGainControl.setEnabled(true);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.agc_key), 1).apply();
                } else if (mAutomaticGainControl.getEnabled()) {
                    mAutomaticGainControl.setEnabled(false);
                    mAutomaticGainControl = null;
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.agc_key), 0).apply();
                } else {
                    mAutomaticGainControl.setEnabled(true);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.agc_key), 1).apply();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same create, disable-and-drop, re-enable cycle on the track's session, storing 1 or 0 under
     * bb_key. There is no availability check, so an unsupported device throws into the catch and
     * nothing changes.
     */
    private void onBassBoost() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (mBassBoost == null) {
                    mBassBoost = new BassBoost(0, mAudioTrack.getAudioSessionId());
                    mBassBoost.setEnabled(true);
                    if (mBassBoost.getStrengthSupported()) {
                        // Strength is only set when the device reports that it supports strength
                        // control.
                        mBassBoost.setStrength(mBassBoost.getRoundedStrength());
                    }
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.bb_key), 1).apply();
                } else if (mBassBoost.getEnabled()) {
                    mBassBoost.setEnabled(false);
                    mBassBoost = null;
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.bb_key), 0).apply();
                } else {
                    mBassBoost.setEnabled(true);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.bb_key), 1).apply();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the market details URI, restricted by setPackage to one store app. If no activity
     * handles it, it tries the web details URL restricted to the same package; a second
     * ActivityNotFoundException is not caught here.
     */
    private void launchPlaystore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.appcoins.wallet");
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setPackage("com.appcoins.wallet");
            startActivity(intent);
        }
    }

    /**
     * Opens the store listing for the package id given here.
     */
    public void onRate(View view) {
        launchPlaystore("com.example.hearmax");
    }

    /**
     * Without an active recorder, this stops live listening and any playback, then records from
     * the mic into the temporary file while a timer updates the time label. With an active
     * recorder, it stops, resets the timer and label, and asks for a title in a dialog that
     * renames or deletes the file.
     */
    public void startRecorder(View view) {
        try {
            if (isRecording) {
                stopRecordAndPlay();
            }
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (mMediaRecorder == null) {
                outputFile = getStorageFolder().getAbsolutePath() + "/audio1.mp3";
                mMediaRecorder = new MediaRecorder();

                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                // 16 × 44100 = 705600 bits per second is requested, with a 44100 Hz sampling rate.
                mMediaRecorder.setAudioEncodingBitRate(16 * 44100);
                mMediaRecorder.setAudioSamplingRate(44100);
                mMediaRecorder.setOutputFile(outputFile);

                try {
                    // MediaRecorder must have all its settings before prepare and be prepared
                    // before start; both steps can throw the exceptions handled below.
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();

                    // 1000000000 ms is about 11.6 days, so onFinish is not reached in normal use.
                    // The label counts timer ticks rather than measuring clock time.
                    recordTimer = new CountDownTimer(1000000000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // Carries over at 60: from 00:00:59 the next tick makes seconds 60,
                            // which becomes minutes 1 and seconds 0 and shows 00:01:00; at 59
                            // minutes the same step increases hours.
                            seconds++;
                            if (seconds == 60) {
                                minutes++;
                                seconds = 0;
                            }
                            if (minutes == 60) {
                                hours++;
                                minutes = 0;
                            }

                            String strHours = String.valueOf(hours);
                            String strMinutes = String.valueOf(minutes);
                            String strSeconds = String.valueOf(seconds);

                            // Values below 10 get a leading zero; hours of 100 or more are shown
                            // with all their digits.
                            if (hours < 10) {
                                strHours = "0" + hours;
                            }
                            if (minutes < 10) {
                                strMinutes = "0" + minutes;
                            }
                            if (seconds < 10) {
                                strSeconds = "0" + seconds;
                            }

                            ((TextView) findViewById(R.id.text_time)).setText(strHours + ":" + strMinutes + ":" + strSeconds);
                        }

                        public void onFinish() {
                        }
                    }.start();
                } catch (IllegalStateException e) {
                    // On a failed prepare or start the recorder is released and set to null so the
                    // next tap starts again from a clean state.
                    Toast.makeText(getApplicationContext(), "Error occurred, please try again!", Toast.LENGTH_LONG).show();
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error occurred, please try again!", Toast.LENGTH_LONG).show();
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    return;
                }
                ((ImageButton) findViewById(R.id.recorder_button_record)).setImageResource(R.mipmap.ic_stop);
                ((ImageButton) findViewById(R.id.button_record)).setImageResource(R.mipmap.ic_stop);
                Toast.makeText(getApplicationContext(), "Recording audio...", Toast.LENGTH_LONG).show();
            } else {
                // stop finishes the file before release frees the recorder; the null then lets the
                // next tap start a new recording.
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;

                // The counters are only reset when a timer existed.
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

                // The dialog cannot be cancelled, so the user must choose SAVE or cancel. An empty
                // title shows the same builder again after detaching the view, as in rename;
                // cancel deletes the temporary file.
                final View saveView = LayoutInflater.from(this).inflate(R.layout.item_save, null, false);
                ((EditText) saveView.findViewById(R.id.edit_title)).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                saveDialog = new AlertDialog.Builder(PlaystoreActivity.this, R.style.AlertDialogTheme);
                saveDialog.setView(saveView);
                saveDialog.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(((EditText) saveView.findViewById(R.id.edit_title)).getText().toString())) {
                            Toast.makeText(getApplicationContext(), "Enter Recording Title!", Toast.LENGTH_LONG).show();
                            saveView.findViewById(R.id.edit_title).requestFocus();
                            ((ViewGroup) saveView.getParent()).removeView(saveView);
                            saveDialog.show();
                        } else {
                            File oldFile = new File(getStorageFolder(), "/audio1.mp3");
                            // The title is used as typed, without the extension stripping that
                            // rename does, for example talk gives talk.mp3.
                            File newFile = new File(getStorageFolder(), "/" + ((EditText) saveView.findViewById(R.id.edit_title)).getText().toString() + ".mp3");
                            if (oldFile.renameTo(newFile)) {
                                // The adapter gets the new name at once; the reload that follows
                                // rebuilds the list from disk.
                                recordingAdapter.add(((EditText) saveView.findViewById(R.id.edit_title)).getText().toString());
                                Toast.makeText(getApplicationContext(), "Recording saved successfully.", Toast.LENGTH_LONG).show();
                            }
                            // The reload also runs when the rename fails, so the list still
                            // matches the folder.
                            new RecordingsTask().execute();
                            dialog.dismiss();
                        }
                    }
                });
                saveDialog.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(getStorageFolder(), "/audio1.mp3");
                        if (file.exists())
                            file.delete();
                        dialog.dismiss();
                    }
                });
                saveDialog.setCancelable(false);
                saveDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the billing connection and purchase flow.
     */
    public void onUpgrade(View view) {
        onStartPurchase();
    }

    /**
     * Shares a fixed subject and text through the system chooser; no file is attached.
     */
    public void onShare(View view) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "HearMax: Super Hearing Aid & Sound Amplifier");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "HEARMAX: Super Hearing Aid & Sound Amplifier amplifies the sound from your phone's microphone for better hearing. Use it to monitor your environment and eliminate danger.\n\nDownload: http://www.amazon.com/gp/mas/dl/android?p=com.example.hearmax");
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_label)));
    }

    /**
     * Shows the guide text from string resources in a dialog with one OK button.
     */
    public void onHelp(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaystoreActivity.this);
        builder.setTitle(getString(R.string.guide_title));
        builder.setMessage(getString(R.string.guide_text));
        builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens the store listing for the package id given here.
     */
    public void onMore(View view) {
        launchPlaystore("com.example.currencyconverter");
    }

    /**
     * Reloads the list whenever the activity comes to the foreground, including right after
     * onCreate, so files changed elsewhere appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        new RecordingsTask().execute();
    }

    /**
     * Stops audio only if listening was active, then releases the recorder, track, visualizer and
     * equalizer and sets the audio mode back to normal. All steps share one try block, so an
     * exception skips the steps after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (isRecording) {
                mAudioRecord.stop();
                mAudioTrack.stop();
            }
            mAudioRecord.release();
            // Setting this to null is the exit condition for the pump thread's loop.
            mAudioRecord = null;
            mAudioTrack.release();
            mAudioTrack = null;
            // Each effect is disabled before release and set to null afterwards.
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
        } catch (Exception ignored) {
        }
    }

    //disable hardware back button
    @Override
    public void onBackPressed() {
    }

    /**
     * onPreExecute runs on the UI thread and makes sure the folder exists. doInBackground lists
     * the folder and assigns the recordings field, and onPostExecute builds a new adapter and
     * click listener on the UI thread. Every run replaces the adapter.
     */
    class RecordingsTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {
            configureStorageFolder();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            recordings = getRecordings(getStorageFolder());
            return recordings;
        }

        @Override
        protected void onPostExecute(ArrayList<String> recordings) {
            // Resource id 0 is passed because getView inflates item_recordings itself and never
            // uses the default layout.
            recordingAdapter = new ArrayAdapter<String>(getApplicationContext(), 0, recordings) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    // Reused rows keep their font, so the typeface is only set when a row is
                    // inflated.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_recordings, parent, false);
                        ((TextView) convertView.findViewById(R.id.titleView)).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular.ttf"));
                    }
                    ((TextView) convertView.findViewById(R.id.titleView)).setText(getItem(position));
                    return convertView;
                }
            };

            ((ListView) findViewById(R.id.list_recordings)).setAdapter(recordingAdapter);
            ((ListView) findViewById(R.id.list_recordings)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap while something plays only stops it, even when a different item was
                    // tapped; the next tap starts the chosen file.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    } else {
                        try {
                            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                            ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                            if (mMediaPlayer != null) {
                                // The old player is released before a new one is made, so only one
                                // player exists.
                                mMediaPlayer.release();
                            }
                            mMediaPlayer = new MediaPlayer();
                            // The path is built from the row's text, for example talk gives
                            // talk.mp3 in the storage folder.
                            mMediaPlayer.setDataSource(getStorageFolder() + "/" + parent.getItemAtPosition(position).toString() + ".mp3");
                            // prepare blocks until the file is ready. Only IOException is caught
                            // here; any other failure leaves the handler without starting
                            // playback.
                            mMediaPlayer.prepare();
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), "Error occurred, please try again!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Reached only after a successful prepare.
                        mMediaPlayer.start();
                    }
                }
            });
        }
    }
}
