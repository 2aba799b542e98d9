/*
 * Represents one background news item, a Fondo table row keyed by its integer id, loaded at two
 * levels that ResourceHolder tracks. Level 0 reads the row's text, category, dates, priority and
 * optional link. Level 1 decodes the main image and, when the link is active, two button bitmaps
 * from database resources. Callers pass level masks to retainWith, loadInto and releaseWith, where
 * bit 1 selects level 0 and bit 2 selects level 1. Bitmaps come from the shared static cache
 * first; otherwise they are decoded inline, or in a LoadTask when a listener is given, which
 * reports back through onBackgroundLoaded.
 */
package com.meldetec.rutando.jg.news;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabase.ResourceRef;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.BitmapLruCache;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.ImageSize;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.RecyclingDrawable;
import com.meldetec.rutando.intro.Global.JGUrlLink;
import com.meldetec.rutando.jg.resource2.ResourceHolder;
import com.meldetec.rutando.jg.resource2.ResourceListener;
import com.meldetec.rutando.jg.download.ProjectManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

public class BackgroundNews extends ResourceHolder<Integer> implements Comparable<BackgroundNews> {
	private String category;
	private Spannable text;
	private Date start, end;
	private JGUrlLink link;
	private String iconName;
	private Boolean visible;
	private Boolean linkActive;
	private int priority, sortOrder, kind, group;
	/**
	 * Shared by every instance and must be assigned before any bitmap level is loaded; loadBitmaps
	 * and LoadTask dereference it without a null check.
	 */
	public static BitmapLruCache<Long> bitmapCache;
	/**
	 * Decoded bounds from a first pass over each resource, reused on later decodes so only one
	 * stream is needed; they survive releaseBitmaps and are cleared only by clearData.
	 */
	private ImageSize rawImage, rawButtonOn,
			rawButtonOff;
	private RecyclingDrawable image;
	private RecyclingDrawable buttonOn, buttonOff;
	/**
	 * One generator for all instances supplies the random low bits of sortOrder.
	 */
	private static Random random = new Random();
	/**
	 * Assigned only through setSpecs; used to open the button resources.
	 */
	private ResourceRef buttonOnSpec;
	private ResourceRef buttonOffSpec;
	/**
	 * Chooses which optional cursor columns loadFromCursor reads, so it must match the column set
	 * of the query that produced the cursor.
	 */
	private int version;
	private NewsCallback listener;
	/**
	 * The only task whose result is accepted; onBackgroundLoaded compares against it and then
	 * clears it.
	 */
	private LoadTask loader;
	/**
	 * Database slot 4 for the main set and 5 otherwise, chosen in the constructor.
	 */
	private int databaseIndex;
	public static final ResourceRef imageFile = new ResourceRef("Fondo",
			"image", "id_fondo", "f_%s");
	public static final ResourceRef buttonOnFile = new ResourceRef("Fondo",
			"imageBtn%@", "id_fondo", "b_%s_%@_on");
	public static final ResourceRef buttonOffFile = new ResourceRef("Fondo",
			"imageBtnOn%@", "id_fondo", "b_%s_%@_off");

	/**
	 * Decodes the missing bitmaps off the main thread; every exit, including cancellation, goes
	 * through onBackgroundLoaded on the main thread.
	 */
	private class LoadTask extends
			AsyncTask<Integer, Void, RecyclingDrawable[]> {
		/**
		 * Listeners waiting on this load; later callers of retainWith join here instead of
		 * starting another task.
		 */
		private final ArrayDeque<ResourceListener> listeners = new ArrayDeque<>(1);

		@Override
		protected void onCancelled(RecyclingDrawable[] result) {
			// A null result makes onBackgroundLoaded skip notification and only clear loader when
			// this task is still current.
			onBackgroundLoaded(null, this);
		}

		@Override
		protected RecyclingDrawable[] doInBackground(Integer... params) {
			JGDatabase base = getDatabase();
			RecyclingDrawable[] result = { null, null, null };
			if (base != null && !isCancelled()) {
				if (params[0] != 0) {
					ImageSize bounds = rawImage;
					if (bounds == null) {
						// loadBitmap consumes and closes this stream, so a second stream is opened
						// for the actual decode below.
						bounds = loadBitmap(base.openResource(value.toString(),
								imageFile));
						if (bounds != null) {
							// Only the main image gets a sample size computed; button bounds are
							// used as read.
							BitmapManager.getInstance().computeSampleSize(bounds,
									1, 1, true);
							// The outer instance is locked because rawImage is also read and
							// written by synchronized methods on other threads.
							synchronized (BackgroundNews.this) {
								rawImage = bounds;
							}
						}
					}
					if (bounds != null && !isCancelled()) {
						InputStream stream = base.openResource(value.toString(),
								imageFile);
						result[0] = bitmapCache.loadStream(value.longValue(),
								stream, bounds);
						closeQuietly(stream);
					}
				}
				if (params[1] != 0 && !isCancelled()) {
					ImageSize bounds = rawButtonOn;
					if (bounds == null) {
						bounds = loadBitmap(base.openResource(value.toString(),
								buttonOnSpec));
						synchronized (BackgroundNews.this) {
							rawButtonOn = bounds;
						}
					}
					if (!isCancelled() && bounds != null) {
						InputStream stream = base.openResource(value.toString(),
								buttonOnSpec);
						result[1] = bitmapCache.loadStream(
								toBandOneKey(value.intValue()), stream, bounds);
						closeQuietly(stream);
					}
				}
				if (params[2] != 0 && !isCancelled()) {
					ImageSize bounds = rawButtonOff;
					if (bounds == null) {
						bounds = loadBitmap(base.openResource(value.toString(),
								buttonOffSpec));
						synchronized (BackgroundNews.this) {
							rawButtonOff = bounds;
						}
					}
					if (!isCancelled() && bounds != null) {
						InputStream stream = base.openResource(value.toString(),
								buttonOffSpec);
						result[2] = bitmapCache.loadStream(
								toBandTwoKey(value.intValue()), stream, bounds);
						closeQuietly(stream);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(RecyclingDrawable[] result) {
			onBackgroundLoaded(result, this);
		}

	}

	public BackgroundNews(CursorReader cursor, int loadLevels, boolean isMain,
			int version) {
		// Column 0 of the cursor is the id and becomes the held value.
		super(cursor.getIntAt(0));
		this.version = version;
		databaseIndex = isMain ? 4 : 5;
		// Fills the requested levels immediately, so the cursor must already be positioned on a
		// row.
		loadInto(cursor, loadLevels);
	}

	/**
	 * Returns null for a null stream and closes the stream in every case, including when
	 * readBounds throws.
	 */
	private ImageSize loadBitmap(InputStream stream) {
		try {
			if (stream != null)
				return BitmapManager.getInstance().readBounds(
						stream);
		} finally {
			closeQuietly(stream);
		}
		return null;
	}
	/**
	 * The single parameter is the end-date bound; rows whose fin is at or before it are deleted,
	 * limited to rows with the given isGMT flag.
	 */
	public static String buildDeleteQuery(boolean gmt) {
		return "DELETE FROM Fondo WHERE fin <= ? AND isGMT = "
				+ (gmt ? "1" : "0");
	}

	private synchronized void onBackgroundLoaded(RecyclingDrawable[] result,
			LoadTask task) {
		// Results of a replaced or cancelled task are dropped; releaseWith nulls loader before
		// cancelling, so a late onCancelled does nothing.
		if (task == loader) {
			if (result != null) {
				if (result[0] != null) {
					image = result[0];
				}
				if (result[1] != null) {
					buttonOn = result[1];
				}

				if (result[2] != null) {
					buttonOff = result[2];
				}
				for (ResourceListener listener : loader.listeners) {
					// Each listener that retained level 1 is told it is ready through onUnloaded
					// with level 1.
					listener.onUnloaded(this, 1);
				}
				// The news callback only fires here for items with a positioned link, matching the
				// case that load leaves pending.
				if (listener != null && link != null && link.isPositioned())
					listener.onNewsChanged(this);
			}
			loader = null;
		}
	}

	private int findIconResource(Context context) {
		// Returns 0 when no icon name is set; otherwise getIdentifier also gives 0 when no
		// drawable of that name exists.
		return iconName.length() > 0 ? context.getResources().getIdentifier(
				iconName, "drawable", context.getPackageName()) : 0;

	}
	private void loadFromDatabase(JGDatabase base) {
		// The query's column set follows the project's current news version, while loadFromCursor
		// reads columns by this.version; at most the first row is read and the cursor is always
		// closed.
		CursorReader cursor = base.queryWithArgs(buildDetailQuery(ProjectManager.getInstance().getNewsData().getCurrentVersion()), new String[] { value.toString() });
		if (cursor.moveToNext()) {
			loadFromCursor(cursor);
		}
		cursor.close();
	}
	private void loadFromCursor(CursorReader cursor) {
		// Column order follows the list and detail queries: 1 start, 2 end, 3 isGMT, 4 text, 5
		// category, 6 priority, then url, info, btn, style and bannerType at 7 to 11.
		boolean utcDate = cursor.getBooleanAt(3);
		start = cursor.getDate(1, CursorReader.EPOCH_START);
		end = cursor.getDate(2, CursorReader.MAX_DATE);

		if (!utcDate) {
			// local start time: shift by the device time zone offset
			GregorianCalendar cal = new GregorianCalendar();
			TimeZone zone = cal.getTimeZone();
			cal.setTime(start);
			// For a zone offset of one hour, a stored 10:00 start becomes 11:00, i.e. 3600000 ms
			// is added.
			start = new Date(cal.getTimeInMillis()
					+ zone.getOffset(cal.getTimeInMillis()));
		}
		text = JGTextManager.fromHtml(cursor.getStringAt(4));
		category = cursor.getStringAt(5);
		priority = cursor.getIntAt(6);
		// Reloading resets visible to true and group to 0, discarding earlier setVisible and
		// setGroup calls.
		visible = true;
		group = 0;
		// The suffix after "%$" picks the kind: "news%$100" gives 1, "news%$7" gives 2, and no
		// marker gives 0.
		int catPos = category.indexOf("%$");
		if (catPos == -1)
			kind = 0;
		else {
			if (category.substring(catPos + 2).equals("100"))
				kind = 1;
			else
				kind = 2;
		}
		// A link is built only for version 1 and later and only when the url column is non-empty.
		if (version >= 1) {
			String url = cursor.getStringAt(7);
			if (!JGTextManager.isEmpty(url)) {
				link = new JGUrlLink(url, cursor.getStringAt(8),
						cursor.getStringAt(9), cursor.getIntAt(10));
			}
		}
		linkActive = link != null && link.isPositioned();
		// Column 11 exists only in version 2 queries; earlier versions get an empty name, which
		// findIconResource maps to 0.
		iconName = version >= 2 ? cursor.getStringAt(11) : "";
		computeSortOrder();
	}

	private void closeQuietly(InputStream stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("BDBackgroundNews", "error closing file");
			}
	}

	public static String buildListQuery(int version) {
		String mainLanguage = JGTextManager.getInstance().getMainLanguage();
		// Version 0 selects seven columns, version 1 adds url, info, btn and style, and any higher
		// version adds bannerType; each %@ becomes the main-language suffix of the localized
		// columns.
		if (version == 0)
			return "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad FROM Fondo"
					.replace("%@", mainLanguage);
		else
			if (version == 1)
				return "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style FROM Fondo"
						.replace("%@", mainLanguage);
			else
				return "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style, bannerType%@ FROM Fondo"
						.replace("%@", mainLanguage);
	}

	/**
	 * Same column sets as buildListQuery, restricted to the one id bound to the parameter.
	 */
	public static String buildDetailQuery(int version) {
		String mainLanguage = JGTextManager.getInstance().getMainLanguage();
		if (version == 0)
			return "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad FROM Fondo WHERE id_fondo = ?"
					.replace("%@", mainLanguage);
		else
			if (version == 1)
				return "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style FROM Fondo WHERE id_fondo = ?"
						.replace("%@", mainLanguage);
			else
				return "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style, bannerType%@ FROM Fondo WHERE id_fondo = ?"
						.replace("%@", mainLanguage);
	}

	@Override
	public int getLevelCount() {
		return 2;
	}

	/**
	 * For any int id the three key ranges stay disjoint: ids fall in [-2^31, 2^31), this band in
	 * [2^31, 3·2^31) and band two in [3·2^31, 5·2^31); id 7 maps to 4294967303 here.
	 */
	private static Long toBandOneKey(int id) {
		// key offset 2^32
		return ((long) id) + 0x100000000L;
	}

	private static Long toBandTwoKey(int id) {
		// key offset 2^33
		return ((long) id) + 0x200000000L;
	}

	/**
	 * Flags each drawable as recycled and drops the reference; tryLoadFromCache clears the flag
	 * again when it reuses a cached bitmap.
	 */
	private void releaseBitmaps() {
		if (image != null) {
			image.setRecycled(true);
			image = null;
		}
		if (buttonOn != null) {
			buttonOn.setRecycled(true);
			buttonOn = null;
		}
		if (buttonOff != null) {
			buttonOff.setRecycled(true);
			buttonOff = null;
		}
	}

	private JGDatabase getDatabase() {
		return JGDatabaseManager.getInstance().getDatabase(databaseIndex);
	}

	/**
	 * Synchronous counterpart of LoadTask, run under the object lock; it decodes only bitmaps
	 * still null, and button bitmaps only when the link is active.
	 */
	private void loadBitmaps() {
		JGDatabase base = getDatabase();
		if (base == null)
			return;

		if (image == null) {
			if (rawImage == null) {
				rawImage = loadBitmap(base.openResource(value.toString(),
						imageFile));
				if (rawImage != null)
					BitmapManager.getInstance().computeSampleSize(rawImage, 1, 1,
							true);
			}
			if (rawImage != null) {
				InputStream stream = base.openResource(value.toString(),
						imageFile);
				image = bitmapCache.loadStream(value.longValue(), stream,
						rawImage);
				closeQuietly(stream);
			}
		}

		if (linkActive && buttonOn == null) {
			if (rawButtonOn == null) {
				rawButtonOn = loadBitmap(base.openResource(value.toString(),
						buttonOnSpec));
			}
			if (rawButtonOn != null) {
				InputStream stream = base.openResource(value.toString(),
						buttonOnSpec);
				buttonOn = bitmapCache.loadStream(
						toBandOneKey(value.intValue()), stream, rawButtonOn);
				closeQuietly(stream);
			}
		}

		if (linkActive && buttonOff == null) {
			if (rawButtonOff == null) {
				rawButtonOff = loadBitmap(base.openResource(value.toString(),
						buttonOffSpec));
			}
			if (rawButtonOff != null) {
				InputStream stream = base.openResource(value.toString(),
						buttonOffSpec);
				buttonOff = bitmapCache.loadStream(
						toBandTwoKey(value.intValue()), stream, rawButtonOff);
				closeQuietly(stream);
			}
		}
	}

	// true when every bitmap this news needs was found in the cache
	private boolean tryLoadFromCache() {
		// Counts needed bitmaps minus one: with a link, three hits give 2-3 = -1 (true) and two
		// hits give 0 (false); without a link, an image hit gives -1.
		int result = linkActive ? 2 : 0;
		if (bitmapCache != null) {
			// The fields are overwritten with the cache result even on a miss, which is why
			// callers decode whatever stays null afterwards.
			image = bitmapCache.get2(value.longValue());
			if (image != null) {
				image.setRecycled(false);
				result--;
			}
			if (linkActive) {
				buttonOn = bitmapCache.get2(toBandOneKey(value.intValue()));
				if (buttonOn != null) {
					buttonOn.setRecycled(false);
					result--;
				}

				buttonOff = bitmapCache.get2(toBandTwoKey(value.intValue()));
				if (buttonOff != null) {
					buttonOff.setRecycled(false);
					result--;
				}
			}
		}
		return result < 0;
	}

	private void updateFromDatabase() {
		JGDatabase base = getDatabase();
		// Opens its own connection and closes it after reading, unlike loadInto, which works on
		// the caller's database.
		if (base != null && base.open()) {
			loadFromDatabase(base);
			base.closeConnection();
		}
	}

	@Override
	public synchronized void retainWith(int loadLevels,
			ResourceListener listener) {
		if ((loadLevels & 1) != 0) {
			if (this.retainCount(0))
				updateFromDatabase();
			// The listener is notified for level 0 whether or not the data was reread.
			notifyUnloaded(listener, 0);

		}
		if ((loadLevels & 2) != 0) {
			if (this.retainCount(1)) {
				if (!tryLoadFromCache()) {
					// With a listener, the load runs in the background and returns early. The
					// listener hears onUnloaded when the load ends, not here. Without one,
					// bitmaps load synchronously.
					if (listener != null) {
						loader = new LoadTask();
						loader.listeners.add(listener);
						// Flags follow doInBackground's order; a cached image with an active link
						// and no buttons gives {0, 1, 1}.
						loader.execute(new Integer[] { image != null ? 0 : 1,
								linkActive && buttonOn == null ? 1 : 0,
								linkActive && buttonOff == null ? 1 : 0, });
						return;
					} else {
						loadBitmaps();
					}
				}
			} else {
				// A pending task means level 1 is already being loaded by an earlier caller.
				if (loader != null) {
					if (listener != null) {
						loader.listeners.add(listener);
						return;
					} else {
						// Without a listener there is nothing to attach to the task, so the
						// notification below fires before the bitmaps exist.
						Log.e("vSiguenza", getClass().getSimpleName()
								+ " - " + value
								+ " - Try to load level while background load pending");
					}
				}
			}
			notifyUnloaded(listener, 1);
		}
	}
	/**
	 * Argument order is off first and then on.
	 */
	public void setSpecs(ResourceRef fondoOffSpec, ResourceRef fondoOnSpec) {
		buttonOnSpec = fondoOnSpec;
		buttonOffSpec = fondoOffSpec;
	}


	@Override
	public synchronized void loadInto(JGDatabase base, int loadLevels) {
		if ((loadLevels & 1) != 0) {
			if (this.retainCount(0))
				loadFromDatabase(base);
		}
		if ((loadLevels & 2) != 0) {
			if (this.retainCount(1) && !tryLoadFromCache())
				loadBitmaps();
		}
	}

	@Override
	public synchronized void loadInto(CursorReader cursor, int loadLevels) {
		if ((loadLevels & 1) != 0) {
			if (this.retainCount(0))
				loadFromCursor(cursor);
		}
		if ((loadLevels & 2) != 0) {
			if (this.retainCount(1) && !tryLoadFromCache())
				loadBitmaps();
		}
	}

	/**
	 * The callback fires at once unless the item has a positioned link and level 1 is not
	 * retained, in which case onBackgroundLoaded fires it after the bitmaps arrive.
	 */
	public synchronized void load(NewsCallback listener) {
		this.listener = listener;
		if (this.listener != null
				&& (link == null || !link.isPositioned() || isLevelRetained(1)))
			this.listener.onNewsChanged(this);
	}
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
	/**
	 * True when start < current <= end: a time equal to start is inactive and one equal to end is
	 * active; needs start and end set by loadFromCursor.
	 */
	public boolean isActiveAt(Date current) {
		return !(current.after(end) || !current.after(start));
	}
	@Override
	public int getLevelMask() {
		// Bits 1 and 2, matching the two levels.
		return 3;
	}

	@Override
	public synchronized void releaseWith(int loadLevels, ResourceListener listener) {
		// Levels are freed in the reverse of the retain order: bitmaps first, then data.
		int valid = filterLevels(loadLevels);
		if ((valid & 2) != 0) {
			if (freeLevel(1)) {
				if (loader != null) {
					// cancel(false) lets doInBackground finish, but because loader is nulled first
					// its result is ignored.
					loader.cancel(false);
					loader = null;
				}
				releaseBitmaps();
			} else {
				// Another holder still keeps level 1, so only this listener is taken off the
				// pending task.
				if (loader != null && listener != null)
					loader.listeners.remove(listener);
			}
			notifyLoaded(listener, 1);
		}
		if ((valid & 1) != 0) {
			if (freeLevel(0))
				clearData();
			notifyLoaded(listener, 0);
		}
	}

	/**
	 * Leaves priority, sortOrder, kind, group, iconName, visible and linkActive unchanged.
	 */
	protected void clearData() {
		text = null;
		category = null;
		start = end = null;
		rawImage = rawButtonOn = rawButtonOff = null;
		link = null;
	}
	public Boolean getVisible() {
		return visible;
	}
	public BitmapDrawable getButtonOn() {
		return buttonOn;
	}
	public BitmapDrawable getButtonOff() {
		return buttonOff;
	}
	public BitmapDrawable getImage() {
		return image;
	}
	public String getCategory() {
		return category;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public Spannable getText() {
		return text;
	}

	public JGUrlLink getLink() {
		return link;
	}


	@Override
	public int compareTo(BackgroundNews another) {
		// Higher group sorts first; within a group, higher sortOrder sorts first.
		return another.group == group ? another.sortOrder - sortOrder
				: another.group - group;
	}

	public boolean hasLink() {
		return link != null;
	}

	public void computeSortOrder() {
		// Priority fills the bits above the low 10 and a random 0 to 1023 fills those bits, so
		// priority 3 gives 3072 to 4095 and always sorts ahead of priority 2 (2048 to 3071); equal
		// priorities are shuffled on each call.
		sortOrder = (priority << 10) + random.nextInt(1024);
	}

	/**
	 * The resource id from findIconResource is passed through even when it is 0.
	 */
	public Drawable getIcon(Context context) {
		return ViewUtils.getDrawable(context, findIconResource(context));
	}
}
