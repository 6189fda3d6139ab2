/*
 * Runs the same scenarios against each album screen class, one parameterized Robolectric run per
 * screen. Before each test it starts a ServiceHost and two loopback stubs, one serving track files
 * on port 18081 and one serving track info on port 18082; after the test it tears down every
 * activity it opened, then the stubs. open() checks that the screen is a launcher entry, starts it
 * and lets the ServiceHost deliver the services started during setup. Helpers read the list, click
 * or long-press rows, and wait for the info lookup's dialogs.
 */
package com.elrizo.bollywoodsongscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.TrackHost;
import stubs.TrackInfoServer;

/**
 * What the eleven album screens do, each screen started as Android starts it, with the track
 * host and the track-info server running and the services it starts handed to them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenTest.ShadowNetworkUtils.class)
public class ScreenTest {

    /**
     * Robolectric routes NetworkUtils.isAvailable to this flag in every test of the class. The
     * flag is static so a test can flip it midway, and startStubs resets it to true because static
     * state outlives a test.
     */
    @Implements(NetworkUtils.class)
    public static class ShadowNetworkUtils {
        static boolean available;

        @Implementation
        protected static boolean isAvailable() {
            return available;
        }
    }

    /**
     * The name pattern labels each run with the screen's simple name. Each Object[] follows the
     * constructor's (name, class) order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Arrays.asList(Audio589948.class, Audio589949.class, Audio589950.class,
                Audio589952.class, Audio589953.class, Audio589956.class, Audio589957.class, Audio589958.class,
                Audio589972.class, Audio589979.class, Audio589985.class)) {
            screens.add(new Object[] {screen.getSimpleName(), screen});
        }
        return screens;
    }

    private final Class<? extends AudioActivity> screen;
    /**
     * Keeps every activity open() builds, so stopStubs can pause, stop and destroy it. A test that
     * opens the screen twice leaves two controllers here.
     */
    private final List<ActivityController<? extends AudioActivity>> controllers = new ArrayList<>();
    private ServiceHost host;
    private TrackHost trackHost;
    private TrackInfoServer infoServer;

    public ScreenTest(String name, Class<? extends AudioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void startStubs() throws Exception {
        ShadowNetworkUtils.available = true;
        host = new ServiceHost();
        // The port matches the missing-track URL that the download-failure test writes into a
        // playlist entry.
        trackHost = TrackHost.start(18081, new File("stubs/tracks"));
        infoServer = TrackInfoServer.start(18082, new File("stubs/track-info.tsv"));
    }

    @After
    public void stopStubs() {
        for (ActivityController<? extends AudioActivity> controller : controllers) {
            controller.pause().stop().destroy();
        }
        host.stop();
        trackHost.stop();
        // Null when aFailedLookupClosesDialog3AndSaysSo has already stopped the server, so it is
        // not stopped twice.
        if (infoServer != null) {
            infoServer.stop();
        }
    }

    /** Starts the screen from its launcher entry, as the launcher does. */
    private AudioActivity open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Application application = RuntimeEnvironment.getApplication();
        boolean listed = false;
        // setPackage limits the query to this application. The |= makes a match on any result
        // count, not just the last one.
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(launcher.setPackage(application.getPackageName()), 0)) {
            listed |= info.activityInfo.name.equals(screen.getName());
        }
        assertTrue("launcher entry", listed);
        // setup() takes the activity through creation to resume with the launcher intent, now
        // aimed at this screen's class.
        ActivityController<? extends AudioActivity> controller = Robolectric.buildActivity(screen, launcher.setClassName(application, screen.getName())).setup();
        controllers.add(controller);
        // Delivers the services the screen started while being set up, so the list is filled
        // before the activity is returned.
        host.run();
        return controller.get();
    }

    private static List<String> titles(AudioActivity activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        // A missing adapter yields an empty list, which then fails the comparison with the
        // expected titles.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    private static void choose(AudioActivity activity, int position) {
        // No row view is passed, and the id is the position itself.
        activity.getListView().performItemClick(null, position, position);
    }

    private static void longPress(AudioActivity activity, int position) {
        // Calls the screen's long-click listener directly with the list view, no row view, and the
        // position as id.
        activity.getListView().getOnItemLongClickListener().onItemLongClick(activity.getListView(), null, position, position);
    }

    /** Waits until the lookup has removed dialog 3; returns the lines of dialog 2, or null if none. */
    private static String[] trackInfo(AudioActivity activity) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds. Sleeping lets the lookup work progress, and
        // idling the main looper runs what it posts back, including removal of dialog 3.
        for (int i = 0; i < 500 && shadowOf(activity).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("dialog 3 removed", shadowOf(activity).getDialogById(3));
        AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
        // String.split drops trailing empty strings, so a message such as "A\nB\n\n" gives just
        // ["A", "B"]. That is why blank trailing fields do not count toward the lengths asserted
        // below.
        return info == null ? null : shadowOf(info).getMessage().toString().split("\n");
    }

    @Test
    public void listsTheTracksOfItsPlaylistExpandedThenLoaded() {
        AudioActivity activity = open();
        List<String> expected = Arrays.asList("Track One", "Track Two", "Track Three");
        assertEquals(expected, titles(activity));
        File saved = new File(activity.getFilesDir(), screen.getSimpleName() + ".playlist");
        assertTrue(saved.isFile());

        // Opened again, the screen lists the playlist read from that file.
        activity.setNewPlaylist(new Playlist(), "");
        assertEquals(expected, titles(open()));
    }

    @Test
    public void choosingATrackDownloadsItAndTellsWhereItIs() throws Exception {
        choose(open(), 0);
        // Delivers the download service the click started and idles the looper, so its toast is
        // posted before it is read.
        host.run();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Track One saved to "));
        File file = new File(toast.substring("Track One saved to ".length()));
        assertEquals(Files.readString(new File("stubs/tracks/track1.mp3").toPath()), Files.readString(file.toPath()));
    }

    @Test
    public void aFailedDownloadShowsTheMessageTheListenerKept() {
        AudioActivity activity = open();
        final List<String> messages = new ArrayList<>();
        // Registered after open(), so only errors caused by the click below are collected.
        IntentFilter filter = new IntentFilter("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILE"));
            }
        }, filter);
        // The track host answers 404 for a file that is not in its folder, which makes this
        // download fail.
        activity.getCurrentPlaylist().tracks.get(2).url = "http://localhost:18081/tracks/missing.mp3";
        choose(activity, 2);
        host.run();
        assertEquals(1, messages.size());
        // The toast must show exactly the FILE extra the error broadcast carried.
        assertEquals(messages.get(0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsWhatTheServerKnowsOfTheTrack() throws Exception {
        AudioActivity activity = open();
        longPress(activity, 0);
        Dialog progress = shadowOf(activity).getDialogById(3);
        // The progress dialog is already showing when the long press returns, before any answer
        // arrives.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        String[] lines = trackInfo(activity);
        // Title, artist, album, a fourth field and the url or description; the comment is blank.
        assertEquals(5, lines.length);
        assertTrue(Arrays.asList(lines).containsAll(Arrays.asList("The First Singers", "Songs of the Screen")));
    }

    @Test
    public void aTrackUnknownToTheServerShowsBlankFieldsInTheReusedDialog() throws Exception {
        AudioActivity activity = open();
        longPress(activity, 0);
        trackInfo(activity);
        // A title missing from the catalogue gets a 404 from the info server. The second lookup
        // shows its result in the dialog 2 left by the first.
        activity.getCurrentPlaylist().tracks.get(1).title = "No Such Track";
        longPress(activity, 1);
        String[] lines = trackInfo(activity);
        assertEquals("No Such Track", lines[0]);
        // Only the title survives, since the blank fields after it are trailing and split drops
        // them.
        assertEquals(2, lines.length);
    }

    @Test
    public void aFailedLookupClosesDialog3AndSaysSo() throws Exception {
        AudioActivity activity = open();
        // With the server stopped, the lookup's connection fails instead of getting an answer.
        infoServer.stop();
        infoServer = null;
        longPress(activity, 0);
        assertNull(trackInfo(activity));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkInfoFallsBackAndDownloadSaysSo() throws Exception {
        AudioActivity activity = open();
        // Switched off only after open(), so the screen's startup still sees a network.
        ShadowNetworkUtils.available = false;
        longPress(activity, 1);
        String[] lines = trackInfo(activity);
        assertEquals("Track Two", lines[0]);
        assertEquals(2, lines.length);
        choose(activity, 1);
        // No host.run() is needed, because this toast comes straight from the click.
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }
}
