/*
 * Runs the same tests against each of twelve Audio<id>_PlaylistManager classes, one run per id. In
 * setUp, each class's static getter, setter, status reader and load-intent factory are found by
 * their parameter and return types, then called by reflection. Tests build intents under the
 * class's own action prefix and hand them to a service instance through handleIntent or
 * onHandleIntent. They then idle the main looper so local broadcasts arrive, and check the
 * broadcasts, the status, the saved file and the current playlist.
 */
package com.elrizo.bollywoodsongscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What every Audio5899NN_PlaylistManager does, each intent handed to the service as Android
 * does; the manager's static current-playlist and status methods are found by their types.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PACKAGE = "com.elrizo.bollywoodsongscollection";
	private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
	private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

	/**
	 * Each id becomes one run, named by the id.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		List<Object[]> managers = new ArrayList<>();
		for (String id : "589946 589948 589949 589950 589952 589953 589956 589957 589958 589972 589979 589985".split(" ")) {
			managers.add(new Object[] {id});
		}
		return managers;
	}

	private final String prefix;
	private final Class<? extends IntentService> managerClass;
	/**
	 * Filled in setUp, so each run uses the methods of its own class.
	 */
	private Method getPlaylist, setPlaylist, readStatus, createLoadIntent;
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Application application;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String id) throws Exception {
		// For id 589946 the prefix is
		// com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.; the extras, built from
		// EXTRA, carry no id.
		prefix = PACKAGE + ".Audio" + id + ".PlaylistManager.";
		managerClass = (Class<? extends IntentService>) Class.forName(PACKAGE + ".Audio" + id + "_PlaylistManager");
	}

	@Before
	public void setUp() throws Exception {
		// Only static methods count. A no-argument method returning Playlist is the getter, one
		// taking a single Playlist is the setter, one returning PlaylistStatus is the status
		// reader, and one returning Intent is the load-intent factory. The checks run in this
		// order, and if two methods fit one case, the later one found wins.
		for (Method method : managerClass.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers())) {
				List<Class<?>> parameters = Arrays.asList(method.getParameterTypes());
				if (method.getReturnType() == Playlist.class && parameters.isEmpty()) {
					getPlaylist = method;
				} else if (parameters.equals(Arrays.asList(Playlist.class))) {
					setPlaylist = method;
				} else if (method.getReturnType() == PlaylistStatus.class) {
					readStatus = method;
				} else if (method.getReturnType() == Intent.class) {
					createLoadIntent = method;
				}
			}
		}
		application = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String broadcast : BROADCASTS) {
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
		// The current playlist and AudioService.playlist are static, so both are cleared to keep
		// one test's playlist from reaching the next.
		setPlaylist.invoke(null, (Playlist) null);
		AudioService.playlist = null;
	}

	@After
	public void tearDown() {
		// Unregistering keeps this test's receiver from collecting the next test's broadcasts.
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
	}

	/**
	 * intent("LOAD", "a.playlist") gives the action <prefix>action.LOAD with a FILENAME extra;
	 * CANCEL passes null as the name.
	 */
	private Intent intent(String action, String fileName) {
		return new Intent(prefix + "action." + action, null, application, managerClass).putExtra(EXTRA + "FILENAME", fileName);
	}

	/**
	 * Names the four string-array resources that the manager adds as tracks, and asks it to save
	 * once the playlist is expanded.
	 */
	private Intent expandIntent(String fileName) {
		return intent("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Hands the intent to a new service, as its worker thread would, and delivers the broadcasts. */
	private void handle(Intent intent) {
		// Clearing first makes broadcastsSeen() report only this intent; idling the main looper
		// delivers the broadcasts the handler sent.
		broadcasts.clear();
		Robolectric.buildIntentService(managerClass, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Unlike handle(Intent), this reuses one service, so a cancel it has received still applies.
	 * onHandleIntent is protected, hence the reflective call.
	 */
	private void handle(IntentService service, Intent intent) throws Exception {
		broadcasts.clear();
		Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Playlist currentPlaylist() throws Exception {
		return (Playlist) getPlaylist.invoke(null);
	}

	private PlaylistStatus status() throws Exception {
		return (PlaylistStatus) readStatus.invoke(null, (ContextWrapper) application);
	}

	/** The broadcasts seen, each as its action's last part and, when it has one, its status. */
	private String broadcastsSeen() {
		StringBuilder seen = new StringBuilder();
		for (Intent broadcast : broadcasts) {
			seen.append(broadcast.getAction().substring(prefix.length() + "broadcast.".length()));
			if (broadcast.hasExtra(EXTRA + "STATUS")) {
				seen.append(':').append(broadcast.getStringExtra(EXTRA + "STATUS"));
			}
			seen.append(' ');
		}
		return seen.toString().trim();
	}

	private Playlist album() {
		Playlist playlist = new Playlist();
		playlist.id = "album";
		playlist.name = "Album";
		playlist.title = "Album Title";
		playlist.description = "Songs";
		AudioItem track = new AudioItem();
		track.title = "Opening";
		track.url = "http://localhost:18081/tracks/opening.mp3";
		playlist.tracks.add(track);
		return playlist;
	}

	/**
	 * Saves through the manager, then clears the current playlist so the test starts with none.
	 */
	private void save(Playlist playlist, String fileName) throws Exception {
		setPlaylist.invoke(null, playlist);
		handle(intent("SAVE", fileName));
		setPlaylist.invoke(null, (Playlist) null);
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		setPlaylist.invoke(null, album());

		handle(intent("SAVE", "album.playlist"));

		assertEquals("PLAYLIST_SAVED", broadcastsSeen());
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(application.getFileStreamPath("album.playlist").length() > 0);
	}

	@Test
	public void loadReadsASavedPlaylist() throws Exception {
		save(album(), "album.playlist");

		handle((Intent) createLoadIntent.invoke(null, application, "album.playlist"));

		assertEquals("PLAYLIST_LOADED", broadcastsSeen());
		assertEquals("album", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = currentPlaylist();
		assertEquals("Album Title", loaded.title);
		assertEquals("Songs", loaded.description);
		assertEquals("http://localhost:18081/tracks/opening.mp3", loaded.tracks.get(0).url);
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void loadReportsAMissingStaleOrUnnamedFile() throws Exception {
		handle(intent("LOAD", "missing.playlist"));
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", broadcastsSeen());
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		// The file is at least 10 ms old when read against a 5 ms limit, so the load reports STALE
		// and leaves no current playlist.
		save(album(), "old.playlist");
		Thread.sleep(10);
		handle(intent("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
		assertEquals("PLAYLIST_NOT_LOADED:STALE", broadcastsSeen());
		assertEquals(PlaylistStatus.STALE, status());
		assertNull(currentPlaylist());

		// An empty file name gives ERROR with ERROR_LOADING, not NOT_FOUND.
		handle(intent("LOAD", ""));
		assertEquals("ERROR:ERROR_LOADING", broadcastsSeen());
	}

	@Test
	public void expandAddsTheTrackArraysAndSaves() throws Exception {
		Playlist album = album();
		album.version = "2";
		album.extra = "bonus";
		album.details = "notes";
		setPlaylist.invoke(null, album);

		handle(expandIntent("expanded.playlist"));

		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcastsSeen());
		assertEquals("album", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = currentPlaylist();
		assertEquals("album", expanded.id);
		AudioItem last = expanded.tracks.get(expanded.tracks.size() - 1);
		assertEquals("Track Three", last.title);
		assertEquals("http://localhost:18081/tracks/track3.mp3", last.url);
		assertEquals("The third track", last.description);
		assertEquals("audio/mpeg", last.type);
		assertSame(expanded, AudioService.playlist);
		assertTrue(expanded.version, expanded.version == null || expanded.version.equals("2"));
		assertTrue(expanded.extra, expanded.extra == null || expanded.extra.equals("bonus"));

		// Reloading the saved file gives the same track count, so the expanded playlist is the one
		// that was written.
		handle(intent("LOAD", "expanded.playlist"));
		assertEquals(expanded.tracks.size(), currentPlaylist().tracks.size());
	}

	@Test
	public void withoutACurrentPlaylistExpandAndSaveFail() throws Exception {
		handle(expandIntent("expanded.playlist"));
		assertEquals("ERROR:ERROR_EXPANDING", broadcastsSeen());

		handle(intent("SAVE", "album.playlist"));
		assertEquals("ERROR:ERROR_SAVING", broadcastsSeen());
		assertFalse(application.getFileStreamPath("album.playlist").exists());
	}

	@Test
	public void cancelStopsTheJobsQueuedAfterIt() throws Exception {
		save(album(), "album.playlist");
		setPlaylist.invoke(null, album());
		Intent cancel = intent("CANCEL", null);
		// The cancel is given to this instance through onStartCommand with start id 1, and later
		// jobs on the same instance see it.
		IntentService service = Robolectric.buildIntentService(managerClass, cancel).create().get();
		service.onStartCommand(cancel, 0, 1);

		handle(service, intent("LOAD", "album.playlist"));
		assertEquals("ERROR:CANCELLED_LOADING", broadcastsSeen());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

		handle(service, expandIntent("expanded.playlist"));
		assertEquals("ERROR:CANCELLED_EXPANDING", broadcastsSeen());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// The cancelled expand leaves the one-track playlist as it was set and writes no file.
		assertEquals(1, currentPlaylist().tracks.size());
		assertFalse(application.getFileStreamPath("expanded.playlist").exists());
	}

	@Test
	public void expandingCountsAsLoadingAndSaving() throws Exception {
		// The preferences are named by the prefix without its trailing dot, for example
		// com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager, and STATUS holds the
		// status name.
		application.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();

		assertEquals(PlaylistStatus.EXPANDING, status());
		// Each boolean method whose name starts with isExpanding, isLoading or isSaving is called
		// as a static method, and each must report true while the stored status is EXPANDING.
		for (Method method : managerClass.getDeclaredMethods()) {
			if (method.getReturnType() == boolean.class && method.getName().matches("is(Expanding|Loading|Saving).*")) {
				assertTrue(method.getName(), (Boolean) method.invoke(null, (ContextWrapper) application));
			}
		}
	}
}
