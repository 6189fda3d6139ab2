package com.elrizo.bollywoodsongscollection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the album screens. It lists the tracks of the album's playlist, which it loads through
 * the screen's own playlist manager, or, when there is none yet, expands from the track arrays and
 * saves. Choosing a track downloads it; a long press looks up the track's info on the track-info
 * server and shows it in dialog 2. Each screen supplies its manager and its listeners.
 */
abstract class AudioActivity extends ListActivity {
    /**
     * These ids are passed to showDialog and removeDialog. Dialog 2 shows the track info and
     * dialog 3 is the busy dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The manager must read the extras sent by expandPlaylist under exactly these names.
     */
    private static final String EXTRA_PREFIX = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.";

    /**
     * This is null until the first playlist broadcast arrives. Until then the list is empty, so no
     * position can be clicked.
     */
    private List<AudioItem> tracks;
    /**
     * Kept so that dialog 2, when it is first created, gets the text that was set before it
     * existed.
     */
    private String trackInfoText = "";
    /**
     * onCreateDialog builds dialog 2 once, and later showDialog calls reuse it. Without
     * onPrepareDialog, showTrackInfo updates its message through this reference.
     */
    private AlertDialog trackInfoDialog;
    /**
     * The lookup under way; only its answer reaches the screen.
     */
    private Thread trackInfoLookup;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED starts an expansion. PLAYLIST_LOADED and PLAYLIST_EXPANDED both
            // show the current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks(getCurrentPlaylist());
            }
        }
    };

    abstract Intent createLoadIntent(String fileName);

    /**
     * The manager's prefix of its action and broadcast names, ending with ".".
     */
    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    /**
     * Sets the new playlist as the manager's current one, with the name in the field that the
     * manager's expander takes as its name.
     */
    abstract void setNewPlaylist(Playlist playlist, String name);

    /**
     * The message the screen's download listener kept.
     */
    abstract String getDownloadErrorMessage();

    abstract Downloader.DownloadListener createDownloadListener(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /**
     * Shows dialog 2 with what the track itself tells, when no lookup can be made.
     */
    abstract Runnable createTrackInfoFallback(AudioItem item);

    abstract Runnable createTrackInfoError();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                lookUpTrackInfo(tracks.get(position));
                return true;
            }
        });
        // The receiver is registered before the load is started, so the manager's answer cannot
        // come before there is a receiver for it.
        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private String getPlaylistFileName() {
        // For example, Audio589972 gives "Audio589972.playlist".
        return getClass().getSimpleName() + ".playlist";
    }

    private void expandPlaylist() {
        // The id is the class's simple name and the name is the activity title. The playlist
        // becomes current before EXPAND is sent.
        Playlist playlist = new Playlist();
        playlist.id = getClass().getSimpleName();
        setNewPlaylist(playlist, getTitle().toString());
        // The load intent already names the manager and the file.
        Intent intent = createLoadIntent(getPlaylistFileName());
        intent.setAction(getActionPrefix() + "action.EXPAND");
        // The four track arrays are passed by resource id under the names built from EXTRA_PREFIX.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // Clicks and long presses index into this same list by position.
        tracks = playlist.tracks;
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        new Downloader(this).download(item.url, createDownloadListener(item));
    }

    /**
     * Tells the user where the track was saved, or the message the download listener kept.
     */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // If the path is null, the text is whatever the screen's download listener last kept.
        String text = result.path != null ? getString(R.string.track_saved, item.title, result.path) : getDownloadErrorMessage();
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void lookUpTrackInfo(final AudioItem item) {
        // Shown before the network check, because the fallback, the listener and the error
        // runnable all remove dialog 3.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        if (!NetworkUtils.isAvailable()) {
            // Runs at once on the UI thread and starts no lookup thread.
            createTrackInfoFallback(item).run();
            return;
        }
        // The URL-encoded title is appended to this string. For example, "Tum Hi Ho" becomes
        // "Tum+Hi+Ho".
        final String url = getString(R.string.track_info_url);
        final TrackInfoListener listener = createTrackInfoListener(item);
        final Runnable error = createTrackInfoError();
        trackInfoLookup = new Thread() {
            @Override
            public void run() {
                // Captured so that both callbacks can check whether this is still the current
                // lookup.
                final Thread lookup = this;
                try {
                    final TrackInfo trackInfo = readTrackInfo(url, item.title);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer lookup or finishTrackInfoLookup replaces the field, so a
                            // stale answer is dropped. The field is read and written only on the
                            // UI thread.
                            if (trackInfoLookup == lookup) {
                                listener.onTrackInfo(trackInfo);
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (trackInfoLookup == lookup) {
                                error.run();
                            }
                        }
                    });
                }
            }
        };
        trackInfoLookup.start();
    }

    /**
     * Asks the track-info server about the title; null when it knows no such track.
     */
    private static TrackInfo readTrackInfo(String url, String title) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + URLEncoder.encode(title, "UTF-8")).openConnection();
        try {
            // A 404 gives null, and the listener then opens dialog 2 with blank fields instead of
            // the error toast.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Lines are joined without their breaks, which JSON does not need between tokens.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                body.append(line);
            }
            JSONObject json = new JSONObject(body.toString());
            TrackInfo trackInfo = new TrackInfo();
            // optString gives "" for a missing key, so a missing key never leaves a field null.
            trackInfo.title = json.optString("title");
            trackInfo.artist = json.optString("artist");
            trackInfo.album = json.optString("album");
            trackInfo.genre = json.optString("genre");
            trackInfo.year = json.optString("year");
            trackInfo.summary = json.optString("summary");
            trackInfo.details = json.optString("details");
            return trackInfo;
        } finally {
            // Also runs after the early return on 404.
            connection.disconnect();
        }
    }

    /**
     * Ends the lookup under way: an answer still to come is dropped.
     */
    void finishTrackInfoLookup() {
        // Call this only on the UI thread, where the callbacks compare against this field.
        trackInfoLookup = null;
    }

    /**
     * Redraws the track list.
     */
    void refreshControls() {
        // Only the visible rows are redrawn. The adapter and its titles stay the same.
        getListView().invalidateViews();
    }

    /**
     * Sets the text of dialog 2, also when it is shown again: the fields that are not empty, one a
     * line.
     */
    void showTrackInfo(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // isEmpty skips both null and "". For example, ("Song", "", null, "Pop") gives
            // "Song\nPop".
            if (!TextUtils.isEmpty(field)) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(field);
            }
        }
        trackInfoText = text.toString();
        // This is null until dialog 2 is first created. After that, onCreateDialog reads
        // trackInfoText instead.
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Indeterminate, because the lookup reports no progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }
}
