/*
 * Exposes a resource as a file on disk. An inline blob is first moved to external storage through
 * markExternal, while an external file is taken as it is. The resulting path is cached with a
 * fixed 512-byte weight.
 */
package com.meldetec.rutando.jg.resource;

import java.io.File;

public class FileResource extends CachedResource{

	private File cachedFile;

	public FileResource(ResourceKey value, boolean cacheable) {
		super(value, cacheable);
	}

	/**
	 * Returns null for a null resource. Otherwise it reuses a cached path or retains level bit 2,
	 * reads the path, and releases the one data-level reference taken.
	 */
	public static File getFile(FileResource r) {
		File f = null;

		if(r != null) {
			if(!r.loadFromCache())
				r.retainLevel(2);

			f = r.getCachedFile();

			r.release(2);
		}

		return f;
	}

	@Override
	protected void restoreFrom(ResourceCache.CacheEntry data) {
		cachedFile = ((FileEntry) data).file;
	}

	@Override
	protected void onUnload(boolean freeData) {

	}

	@Override
	protected ResourceCache.CacheEntry createCacheEntry() {
		return this.cachedFile != null? new FileEntry(this.cachedFile): null;
	}

	@Override
	protected void decodeBytes() {
		// If no database maps to the key, file stays null, so nothing is cached and caching is
		// turned off.
		super.markExternal();
		cachedFile = file;
	}

	@Override
	protected void decodeFile() {
		cachedFile = file;
		file = null;
	}

	public File getCachedFile() {
		return cachedFile;
	}

	private static class FileEntry extends ResourceCache.CacheEntry {
		private boolean loaded;
		private File file;

		FileEntry(File file) {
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
