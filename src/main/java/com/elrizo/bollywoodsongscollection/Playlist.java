package com.elrizo.bollywoodsongscollection;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of one album: its id, its metadata and its tracks.
 */
class Playlist {
	String id;
	String name;
	String title;
	String basePath;
	String type;
	String version;
	String description;
	String category;
	String author;
	String artwork;
	String sourceUrl;
	String imageUrl;
	String location;
	String info;
	String image;
	String date;
	int albumIndex;
	int imageIndex;
	String link;
	String baseUrl;
	String fileExtension;
	String extra;
	String details;
	String creator;
	String annotation;
	int trackPosition;
	int currentTrack;
	String playMode;
	List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * One playlist file in the app's files folder: a header, the time it was saved and the
	 * playlist. Setting state to CANCELLED stops a read or write under way.
	 */
	static class PlaylistFile {
		enum FileState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		private static final String HEADER = "com.elrizo.bollywoodsongscollection.Playlist";

		volatile FileState state = FileState.PENDING;
		long timestamp;
		private Playlist playlist;
		private String fileName;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == FileState.PENDING;
		}

		boolean isRunning() {
			return state == FileState.RUNNING;
		}

		boolean isFailed() {
			return state == FileState.FAILED;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the header and the time the file was saved.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void open(Context context, String fileName) throws IOException {
			this.fileName = fileName;
			DataInputStream in = openInput(context);

			if (in != null) {
				in.close();
				finish();
			}
		}

		/**
		 * Reads the playlist of the file that open read; null when cancelled.
		 */
		Playlist readPlaylist(Context context) throws IOException {
			DataInputStream in = openInput(context);

			if (in == null) {
				return null;
			}

			try {
				playlist = new Playlist();
				playlist.id = readText(in);
				playlist.name = readText(in);
				playlist.title = readText(in);
				playlist.basePath = readText(in);
				playlist.type = readText(in);
				playlist.version = readText(in);
				playlist.description = readText(in);
				playlist.category = readText(in);
				playlist.author = readText(in);
				playlist.artwork = readText(in);
				playlist.sourceUrl = readText(in);
				playlist.imageUrl = readText(in);
				playlist.location = readText(in);
				playlist.info = readText(in);
				playlist.image = readText(in);
				playlist.date = readText(in);
				playlist.albumIndex = in.readInt();
				playlist.imageIndex = in.readInt();
				playlist.link = readText(in);
				playlist.baseUrl = readText(in);
				playlist.fileExtension = readText(in);
				playlist.extra = readText(in);
				playlist.details = readText(in);
				playlist.creator = readText(in);
				playlist.annotation = readText(in);
				playlist.trackPosition = in.readInt();
				playlist.currentTrack = in.readInt();
				playlist.playMode = readText(in);

				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled()) {
						return null;
					}

					AudioItem track = new AudioItem();
					track.title = readText(in);
					track.url = readText(in);
					track.description = readText(in);
					track.type = readText(in);
					playlist.tracks.add(track);
				}
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			} finally {
				in.close();
			}

			finish();
			return playlist;
		}

		/**
		 * Writes the header, the time now and the playlist; a cancelled write leaves no file.
		 */
		void save(Context context, String fileName) throws IOException {
			if (isCancelled()) {
				throw new InterruptedIOException("Cancelled saving " + fileName);
			}

			state = FileState.RUNNING;
			timestamp = System.currentTimeMillis();
			DataOutputStream out = null;

			try {
				out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
				out.writeUTF(HEADER);
				out.writeLong(timestamp);
				writeText(out, playlist.id);
				writeText(out, playlist.name);
				writeText(out, playlist.title);
				writeText(out, playlist.basePath);
				writeText(out, playlist.type);
				writeText(out, playlist.version);
				writeText(out, playlist.description);
				writeText(out, playlist.category);
				writeText(out, playlist.author);
				writeText(out, playlist.artwork);
				writeText(out, playlist.sourceUrl);
				writeText(out, playlist.imageUrl);
				writeText(out, playlist.location);
				writeText(out, playlist.info);
				writeText(out, playlist.image);
				writeText(out, playlist.date);
				out.writeInt(playlist.albumIndex);
				out.writeInt(playlist.imageIndex);
				writeText(out, playlist.link);
				writeText(out, playlist.baseUrl);
				writeText(out, playlist.fileExtension);
				writeText(out, playlist.extra);
				writeText(out, playlist.details);
				writeText(out, playlist.creator);
				writeText(out, playlist.annotation);
				out.writeInt(playlist.trackPosition);
				out.writeInt(playlist.currentTrack);
				writeText(out, playlist.playMode);
				out.writeInt(playlist.tracks.size());

				for (AudioItem track : playlist.tracks) {
					if (isCancelled()) {
						throw new InterruptedIOException("Cancelled saving " + fileName);
					}

					writeText(out, track.title);
					writeText(out, track.url);
					writeText(out, track.description);
					writeText(out, track.type);
				}

				out.close();
				out = null;
			} catch (IOException e) {
				if (!isCancelled()) {
					state = FileState.FAILED;
				}

				if (out != null) {
					out.close();
				}

				context.deleteFile(fileName);
				throw e;
			}

			finish();
		}

		/**
		 * Opens the file and reads its header; null when cancelled.
		 */
		private DataInputStream openInput(Context context) throws IOException {
			if (isCancelled()) {
				return null;
			}

			state = FileState.RUNNING;

			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));

				if (!HEADER.equals(in.readUTF())) {
					in.close();
					throw new IOException(fileName + " is not a playlist file");
				}

				timestamp = in.readLong();
				return in;
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
		}

		private void finish() {
			if (state == FileState.RUNNING) {
				state = FileState.FINISHED;
			}
		}

		private static String readText(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeText(DataOutputStream out, String text) throws IOException {
			out.writeBoolean(text != null);

			if (text != null) {
				out.writeUTF(text);
			}
		}
	}

	/**
	 * Builds a playlist with the given id, name and metadata, and the tracks made from four
	 * string arrays.
	 */
	static class PlaylistExpander extends Playlist {
		private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		boolean isPending() {
			return state == PlaylistFile.FileState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFile.FileState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFile.FileState.CANCELLED;
		}

		void cancel() {
			state = PlaylistFile.FileState.CANCELLED;
		}

		/**
		 * Adds one track for each entry of files, with the title, description and type at the
		 * same index; stops when cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = PlaylistFile.FileState.RUNNING;
			}

			for (int index = 0; index < files.length && !isCancelled(); index++) {
				AudioItem track = new AudioItem();
				track.title = titles[index];
				track.url = files[index];
				track.description = descriptions[index];
				track.type = trackTypes[index];
				tracks.add(track);
			}

			return this;
		}

		Playlist build() {
			if (state == PlaylistFile.FileState.RUNNING) {
				state = PlaylistFile.FileState.FINISHED;
			}

			return this;
		}
	}
}
