/*
 * Checks that a PlaylistFile whose state is set to CANCELLED stops at once: a read returns null,
 * and a save throws InterruptedIOException and writes nothing.
 */
package com.elrizo.bollywoodsongscollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.InterruptedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A cancel that reaches a playlist file while the manager is working on it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
	@Test
	public void aCancelStopsReadingAndWriting() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		Playlist playlist = new Playlist();
		playlist.tracks.add(new AudioItem());
		// Writes a one-track playlist so there is a real file to open.
		new Playlist.PlaylistFile(playlist).save(application, "album.playlist");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.open(application, "album.playlist");
		// A timestamp above zero shows the file was found and opened before the cancel is set.
		assertTrue(file.timestamp > 0);
		file.state = Playlist.PlaylistFile.FileState.CANCELLED;
		assertNull(file.readPlaylist(application));

		Playlist.PlaylistFile writer = new Playlist.PlaylistFile(playlist);
		writer.state = Playlist.PlaylistFile.FileState.CANCELLED;
		try {
			// The cancelled writer must throw before other.playlist is created.
			writer.save(application, "other.playlist");
			fail("a cancelled save went on");
		} catch (InterruptedIOException expected) {
			assertFalse(application.getFileStreamPath("other.playlist").exists());
		}
	}
}
