/*
 * Holds an audio resource only as a file reference. decodeFile takes over the path that
 * CachedResource resolved, and an inline blob is rejected. The path is cached with a fixed
 * 512-byte weight.
 */
package com.meldetec.rutando.jg.resource;

import android.util.Log;

import java.io.File;

public class AudioResource extends CachedResource{
	private File audioFile;

	public AudioResource(ResourceKey value, boolean cacheable) {
		super(value, cacheable);
	}

	/**
	 * Reuses a cached path when loadFromCache succeeds and otherwise retains level bit 2 to load
	 * it. Either way one data-level reference is taken, which the release(2) after reading
	 * balances.
	 */
	public static File getFile(AudioResource r) {
		if(!r.loadFromCache())
			r.retainLevel(2);

		File f = r.getAudioFile();

		r.release(2);

		return f;
	}

	@Override
	protected void restoreFrom(ResourceCache.CacheEntry data) {
		audioFile = ((AudioEntry) data).file;
	}
	@Override
	protected void onUnload(boolean freeData) {
		// unused by audio
	}
	@Override
	protected ResourceCache.CacheEntry createCacheEntry() {
		return audioFile != null? new AudioEntry(this.audioFile): null;
	}

	@Override
	protected void decodeBytes() {
		data = null;
		audioFile = null;
		// An inline blob leaves both data and audioFile null, so createCacheEntry returns null and
		// putInCache turns caching off.
		Log.e("ResourceAudio", "Error trying loading audio resource from memory:" + value);
	}

	@Override
	protected void decodeFile() {
		audioFile = file;
		file = null;
	}

	public File getAudioFile() {
		return audioFile;
	}

	private static class AudioEntry extends ResourceCache.CacheEntry {
		private boolean loaded;
		private File file;

		AudioEntry(File file) {
			this.file = file;
			this.loaded = false;
		}

		@Override
		protected void setLoaded(boolean data) {
			this.loaded = data;
		}

		@Override
		protected int sizeBytes() {
			return 512;
		}

		@Override
		protected boolean isLoaded() {
			return loaded;
		}
	}

}
