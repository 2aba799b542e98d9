/*
 * Sizes, decodes and reuses Android bitmaps through one process-wide instance that init creates.
 * The constructor records the display density and the screen size as it would be in landscape.
 * computeSampleSize turns that screen size into a requested size, and calculateInSampleSize stores
 * the chosen sample factor and a byte estimate in an ImageSize. BitmapLruCache builds
 * BitmapFactory options from that ImageSize, preferring a bitmap from a shared static pool of soft
 * references, and retries each decode once after MemoryManager.recycleAll on OutOfMemoryError.
 * Bitmaps return to the pool through recycle, cache removal or a rejected reuse target.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.meldetec.library.extensions.BitmapFilter;
import com.meldetec.library.extensions.cache.LruCache;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BitmapManager implements BitmapFilter
{
	/**
	 * Set only by init; getInstance returns null until then.
	 */
	private static BitmapManager instance;
	
	/**
	 * Natural log of 2, used in scaleTo to turn a ratio into a base-2 exponent.
	 */
	private static final double LN_2 = Math.log(2);

	public static void init(Context context)
	{
		if(instance == null)
		{
			// Must be set before any BitmapLruCache is constructed, since each cache copies it
			// into defaultResources; later init calls change nothing.
			BitmapLruCache.resources = context.getResources();
			instance = new BitmapManager(context);
		}
	}

	public static BitmapManager getInstance()
	{
		return instance;
	}

	private float	density;
	private float 	pixelRatioCopy;
	private float	pixelRatio;
	private int		screenWidth;
	private int		screenHeight;
	private float 	densityScale;
	private int		screenSizeClass;

	public BitmapManager(Context context)
	{
		density			= context.getResources().getDisplayMetrics().density;
		int swdp		= context.getResources().getConfiguration().smallestScreenWidthDp;
		// 0 below 600 dp smallest width, 2 from 720 dp, 1 in between; for example 640 dp gives 1.
		screenSizeClass	= swdp < 600 ? 0 : swdp >= 720 ? 2 : 1;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// In portrait the pixel dimensions are swapped, so screenWidth and screenHeight always
		// hold the landscape width and height whatever the current orientation.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			screenWidth		= metrics.widthPixels;
			screenHeight	= metrics.heightPixels;
		}
		else
		{
			screenWidth		= metrics.heightPixels;
			screenHeight	= metrics.widthPixels;
		}

		// Example: 1920x1080 gives max(1920/480.0 = 4.0, 1080/320.0 = 3.375) = 4.0.
		densityScale	= Math.max(screenWidth / 480.0f, screenHeight / 320.0f);
		pixelRatioCopy	= pixelRatio = metrics.density;
	}

	public float getDensity()
	{
		return density;
	}

	public float getDensityScale()
	{
		return densityScale;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	public int getScreenWidth()
	{
		return screenWidth;
	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26.
	 */
	public int dipToPx(float dip)
	{
		return Math.round(dip * pixelRatio);
	}

	public int dipToPxScaled(float dip)
	{
		return Math.round(dip * pixelRatioCopy);
	}

	/**
	 * True when landscape is reached by a quarter turn, or portrait by no turn or a half turn,
	 * which means the unrotated display is portrait; also true when no window manager is
	 * available.
	 */
	public boolean isNaturalOrientation(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		if(windowManager != null)
		{
			int	rotation = windowManager.getDefaultDisplay().getRotation();

			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;

			return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		}

		return true;
	}

	/**
	 * readBounds leaves the sample factor at 1, so the file is decoded at full size, into target
	 * when it fits or else into a pooled or new bitmap.
	 */
	@Override
	public Bitmap decodeFile(String path, Bitmap target)
	{
		return BitmapLruCache.decodeFileWithRetry(path, makeOptions(target, readBounds(path)));
	}

	public ImageSize readBounds(File file)
	{
		return readBounds(file.getAbsolutePath());
	}

	/**
	 * Decodes only the header, so no pixel memory is allocated; the result carries sample factor
	 * 1.
	 */
	public ImageSize readBounds(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		return new ImageSize(options.outWidth, options.outHeight);
	}

	public ImageSize readBounds(byte[] array)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(array, 0, array.length, options);

		return new ImageSize(options.outWidth, options.outHeight);
	}

	public ImageSize readBounds(InputStream stream)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);

		return new ImageSize(options.outWidth, options.outHeight);
	}

	/**
	 * With adjustOrientation true the landscape width and height are scaled as they are; false
	 * swaps them for a portrait target. Example: a 1920x1080 screen with both ratios 0.5 and true
	 * asks for 960x540, and calculateInSampleSize also writes the factor into size.
	 */
	public int computeSampleSize(ImageSize size, float widthRatio, float heightRatio, boolean adjustOrientation)
	{
		int width;
		int height;

		if(adjustOrientation)
		{
			width	= (int) Math.ceil(screenWidth * widthRatio);
			height	= (int) Math.ceil(screenHeight * heightRatio);
		}
		else
		{
			width	= (int) Math.ceil(screenHeight * widthRatio);
			height	= (int) Math.ceil(screenWidth * heightRatio);
		}

		return calculateInSampleSize(size, width, height);
	}

	/**
	 * A null or unfit target goes to addToPool, which ignores null and immutable bitmaps, and the
	 * pool or a fresh allocation is used instead; a fitting target is decoded into directly at the
	 * size's sample factor.
	 */
	private BitmapFactory.Options makeOptions(Bitmap target, ImageSize size)
	{
		if (target == null || !BitmapLruCache.canReuse(target, size))
		{
			BitmapLruCache.addToPool(target);
			
			return BitmapLruCache.makeDecodeOptions(size);
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inSampleSize = size.sampleSize;
			options.inBitmap	= target;
			options.inMutable	= true;

			return options;
		}
	}

	@Override
	public Bitmap decodeFile(File file, Bitmap target)
	{
		return file != null ? decodeFile(file.getAbsolutePath(), target) : null;
	}

	@Override
	public Bitmap createBitmap(int width, int height)
	{
		return BitmapLruCache.createBitmap(new ImageSize(width, height));
	}
	
	@Override
	public void recycle(Bitmap bitmap)
	{
		BitmapLruCache.addToPool(bitmap);
	}

	/**
	 * Pixel size of an image plus the sample factor to decode it with; byteCount estimates the
	 * decoded size at 4 bytes per pixel.
	 */
	public static class ImageSize
	{
		private int		width;
		private int		byteCount;
		private int		height;
		private int		sampleSize;

		ImageSize(int width, int height)
		{
			this.width		= width;
			this.height		= height;
			this.sampleSize	= 1;
			byteCount		= this.width * this.height * 4;
		}

		/**
		 * Integer division floors each side: 1001x750 at factor 2 gives 500*375*4 = 750,000 bytes.
		 */
		private void setSampleSize(int sampleSize)
		{
			this.sampleSize = sampleSize;

			if(this.sampleSize == 1)
				byteCount = width * height * 4;
			else
				byteCount = (width / this.sampleSize) * (height / this.sampleSize) * 4;
		}

		/**
		 * Returns null when this size, after its current sampling, is not larger than the target
		 * on both sides, or when the factor rounds to 1. Example: 4000x3000 at factor 1 toward
		 * 1000x1000 gives ratios 4.0 and 3.0; log2 of 3.0 is about 1.58, which rounds to 2, so the
		 * copy gets factor 4 and 3,000,000 bytes. Rounding can pick a factor above the smaller
		 * ratio.
		 */
		public ImageSize scaleTo(int width, int height)
		{
			if(!isLargerThan(width, height))
				return null;

			float widthRatio	= (float)(this.width / sampleSize) / width;
			float heightRatio	= (float)(this.height / sampleSize) / height;
			float mainRatio		= widthRatio < heightRatio ? widthRatio : heightRatio;
			// nearest power of two to the smaller ratio
			int newSampleSize	= 1 << (int) Math.round(Math.log(mainRatio) / LN_2);

			if(newSampleSize == 1)
				return null;

			ImageSize res = new ImageSize(this.width, this.height);

			res.setSampleSize(newSampleSize);

			return res;
		}

		/**
		 * Strict on both sides; an equal side counts as not larger.
		 */
		public boolean isLargerThan(int width, int height)
		{
			return sampleSize == 1 ? this.width > width && this.height > height : (this.width / sampleSize) > width && (this.height / sampleSize) > height;
		}
	}

	/**
	 * Starts at 2 when either side exceeds 1920 pixels, then doubles while half of each side
	 * divided by the factor still exceeds the request. Example: 4000x3000 against 960x540 starts
	 * at 2; 1500/2=750 > 540 and 2000/2=1000 > 960 gives 4; 1500/4=375 stops it, so the factor is
	 * 4. An image within the request keeps 1.
	 */
	public static int calculateInSampleSize(ImageSize size, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;

		if(size.height > reqHeight || size.width > reqWidth)
		{
			if (size.width > 1920 || size.height > 1920)
				inSampleSize = 2;

			int halfHeight = size.height / 2;
			int halfWidth = size.width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
				inSampleSize *= 2;
		}

		size.setSampleSize(inSampleSize);

		return inSampleSize;
	}

	/**
	 * LRU cache of drawables keyed by K; its static members hold the shared bitmap pool and the
	 * decode helpers that BitmapManager also calls.
	 */
	public static class BitmapLruCache<K> extends LruCache<K, BitmapManager.RecyclingDrawable>
	{
		private Resources defaultResources;
		private static Resources resources;
		/**
		 * Bitmaps free for reuse, held softly so the garbage collector can still clear them; each
		 * access locks on the set itself.
		 */
		private static final Set<SoftReference<Bitmap>> recycledBitmaps = new HashSet<>();

		public BitmapLruCache(int size)
		{
			super(size);
			// Copies the static resources at construction, so a cache built before
			// BitmapManager.init holds null.
			defaultResources = resources;
		}

		private RecyclingDrawable cacheIfNotNull(K key, RecyclingDrawable value)
		{
			if (value != null)
				put(key, value);

			return value;
		}

		/**
		 * Decodes with the size's sample factor and caches the drawable under key; a failed decode
		 * returns null and caches nothing.
		 */
		public RecyclingDrawable loadStream(K key, InputStream stream, ImageSize size)
		{
			return cacheIfNotNull(key, createDrawable(decodeStreamWithRetry(stream, makeDecodeOptions(size)), defaultResources));
		}

		/**
		 * Only entries whose drawable is marked recycled are reported as removable.
		 */
		@Override
		protected boolean canRemove(K key, RecyclingDrawable data)
		{
			return data.recycled;
		}

		/**
		 * Entries are weighed in bitmap bytes, taken from getByteCount2.
		 */
		@Override
		protected int sizeOf2(K key, RecyclingDrawable data)
		{
			return data.getByteCount2();
		}

		/**
		 * The removed drawable is marked recycled and its bitmap is offered to the pool for later
		 * decodes.
		 */
		@Override
		protected void entryRemoved(boolean evicted, K key, RecyclingDrawable value, RecyclingDrawable addedValue)
		{
			if(value != null)
				recycle(value);
		}
		
		/**
		 * From KitKat on, the allocation must hold the estimated bytes and stay below 1.3 times
		 * them: for 3,000,000 bytes, 3,000,000 to 3,899,999 qualify. Earlier versions need equal
		 * dimensions and no sampling.
		 */
		private static boolean canReuse(Bitmap bitmap, ImageSize size)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				return bitmap.getAllocationByteCount() >= size.byteCount && bitmap.getAllocationByteCount() < (int) (size.byteCount * 1.3f);
			}
			else
			{
				return bitmap.getWidth() == size.width && bitmap.getHeight() == size.height && size.sampleSize == 1;
			}
		}
		
		/**
		 * Keeps the bitmap's config; the pool lookup has already picked an allocation at least as
		 * large as the requested size.
		 */
		@TargetApi(Build.VERSION_CODES.KITKAT)
		private static Bitmap reconfigureBitmap(Bitmap bitmap, ImageSize size)
		{
			if (bitmap.getWidth() != size.width || bitmap.getHeight() != size.height)
				bitmap.reconfigure(size.width, size.height, bitmap.getConfig());

			return bitmap;
		}
		
		// Takes an exact match from the pool, otherwise the smallest bitmap at most 30% larger than needed
		@TargetApi(Build.VERSION_CODES.KITKAT)
		private static Bitmap findBitmapBySize(int byteCount, boolean mutable)
		{
			Iterator<SoftReference<Bitmap>>	iterator;
			// Upper bound, lowered to each better candidate's size: for 1,000,000 bytes only
			// allocations from 1,000,001 to 1,299,999 become candidates.
			int								difference			= (int)(byteCount * 1.3);
			Bitmap							result				= null;
			SoftReference<Bitmap>			resultSoftReference	= null;
			int								testBytes;
			
			synchronized (recycledBitmaps)
			{
				iterator = recycledBitmaps.iterator();
				
				while (iterator.hasNext())
				{
					SoftReference<Bitmap> item = iterator.next();
					Bitmap bitmap = item.get();
					
					// Cleared references are dropped, and when a mutable bitmap is wanted so are
					// pooled bitmaps not in ARGB_8888.
					if (bitmap == null || (mutable && bitmap.getConfig() != Bitmap.Config.ARGB_8888))
						iterator.remove();
					else
					{
						testBytes = bitmap.getAllocationByteCount();
						
						if (testBytes == byteCount)
						{
							iterator.remove();
							// The exact match is already removed by the iterator, so an earlier
							// candidate stays in the pool.
							resultSoftReference = null;
							result = bitmap;
							
							break;
						}
						else if (testBytes < difference && testBytes > byteCount)
						{
							difference = testBytes;
							resultSoftReference = item;
							result = bitmap;
						}
					}
				}

				// The chosen near match is removed only after iteration, since the iterator has
				// moved past it.
				if (resultSoftReference != null)
					recycledBitmaps.remove(resultSoftReference);
			}
			
			return result;
		}
		
		/**
		 * Only equal width and height qualify; the first such bitmap is taken out of the pool.
		 */
		private static Bitmap findReusableBitmap(int width, int height, boolean mutable)
		{
			synchronized (recycledBitmaps)
			{
				Iterator<SoftReference<Bitmap>> iterator = recycledBitmaps.iterator();

				while (iterator.hasNext())
				{
					SoftReference<Bitmap> item = iterator.next();
					Bitmap bitmap = item.get();

					if (bitmap == null || (mutable && bitmap.getConfig() != Bitmap.Config.ARGB_8888))
						iterator.remove();
					else if (bitmap.getWidth() == width && bitmap.getHeight() == height)
					{
						iterator.remove();

						return bitmap;
					}
				}
			}

			return null;
		}
		
		/**
		 * Before KitKat the pool is matched by dimensions, from KitKat on by allocation size.
		 */
		private static Bitmap obtainBitmap(ImageSize size, boolean mutable)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				return findReusableBitmap(size.width, size.height, mutable);
			}
			else
			{
				return findBitmapBySize(size.byteCount, mutable);
			}
		}

		/**
		 * On OutOfMemoryError, frees memory through MemoryManager.recycleAll and tries once more
		 * with the same stream and options; a second failure returns null.
		 */
		private static Bitmap decodeStreamWithRetry(InputStream stream, BitmapFactory.Options options)
		{
			Bitmap result;

			try
			{
				result = BitmapFactory.decodeStream(stream, null, options);
			}
			catch (OutOfMemoryError e)
			{
				MemoryManager.getInstance().recycleAll();

				try
				{
					result = BitmapFactory.decodeStream(stream, null, options);
				}
				catch (OutOfMemoryError ee)
				{
					result = null;
				}
			}

			return result;
		}

		/**
		 * Same single retry after recycleAll as the stream variant, over the whole array.
		 */
		private static Bitmap decodeByteArrayWithRetry(byte[] array, BitmapFactory.Options options)
		{
			Bitmap result;

			try
			{
				result = BitmapFactory.decodeByteArray(array, 0, array.length, options);
			}
			catch (OutOfMemoryError e)
			{
				MemoryManager.getInstance().recycleAll();

				try
				{
					result = BitmapFactory.decodeByteArray(array, 0, array.length, options);
				}
				catch (OutOfMemoryError ee)
				{
					result = null;
				}
			}

			return result;
		}

		private static RecyclingDrawable createDrawable(Bitmap bitmap, Resources res)
		{
			return bitmap != null ? new RecyclingDrawable(res, bitmap) : null;
		}

		/**
		 * Before KitKat the result is mutable and a pooled bitmap is sought only when there is no
		 * sampling; from KitKat on every decode is mutable and may reuse a larger pooled bitmap.
		 * With no pooled bitmap, MemoryManager is asked to free the estimated bytes before the
		 * decode allocates.
		 */
		private static BitmapFactory.Options makeDecodeOptions(ImageSize size)
		{
			BitmapFactory.Options options;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				options = new BitmapFactory.Options();
				options.inMutable = size.sampleSize == 1;
				options.inSampleSize = size.sampleSize;
			}
			else
			{
				options = new BitmapFactory.Options();
				options.inSampleSize = size.sampleSize;
				options.inMutable = true;
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || size.sampleSize == 1)
			{
				// mutable is false here, so pooled bitmaps of any config can be picked.
				options.inBitmap = obtainBitmap(size, false);
			}

			if(options.inBitmap == null)
				MemoryManager.getInstance().reclaim(size.byteCount);

			return options;
		}

		/**
		 * Marks the drawable recycled and offers its bitmap to the pool; null is ignored.
		 */
		public static void recycle(RecyclingDrawable drawable)
		{
			if(drawable != null)
			{
				drawable.setRecycled(true);
				addToPool(drawable.getBitmap());
			}
		}

		public static RecyclingDrawable loadFile(File file, ImageSize size)
		{
			return loadFromPath(file.getAbsolutePath(), size);
		}
		
		public static RecyclingDrawable loadFromPath(String fileName, ImageSize size)
		{
			return createDrawable(decodeFileWithRetry(fileName, makeDecodeOptions(size)), resources);
		}
		
		public static RecyclingDrawable loadFromBytes(byte[] bytes, ImageSize size)
		{
			return createDrawable(decodeByteArrayWithRetry(bytes, makeDecodeOptions(size)), resources);
		}
		
		/**
		 * Immutable bitmaps are skipped, since decoding into a bitmap with inBitmap requires a
		 * mutable one.
		 */
		private static void addToPool(Bitmap bitmap)
		{
			if (bitmap != null && bitmap.isMutable())
			{
				synchronized (recycledBitmaps)
				{
					recycledBitmaps.add(new SoftReference<>(bitmap));
				}
			}
		}

		/**
		 * Prefers a pooled ARGB_8888 bitmap, reshaped on KitKat and later to the requested
		 * dimensions. Otherwise it frees the estimated bytes through MemoryManager.reclaim and
		 * allocates a new bitmap, retrying once after recycleAll and returning null if that fails
		 * too.
		 */
		private static Bitmap createBitmap(ImageSize size)
		{
			Bitmap result = obtainBitmap(size, true);
			
			if (result != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					reconfigureBitmap(result, size);
				
				return result;
			}
			else
			{
				try
				{
					MemoryManager.getInstance().reclaim(size.byteCount);
					
					return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
				}
				catch (OutOfMemoryError e)
				{
					MemoryManager.getInstance().recycleAll();
					
					try
					{
						return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
					}
					catch (OutOfMemoryError ee)
					{
						return null;
					}
				}
			}
		}

		/**
		 * File counterpart of the stream retry: one more attempt after recycleAll, then null.
		 */
		private static Bitmap decodeFileWithRetry(String path, BitmapFactory.Options options)
		{
			Bitmap result;

			try
			{
				result = BitmapFactory.decodeFile(path, options);
			}
			catch (OutOfMemoryError e)
			{
				MemoryManager.getInstance().recycleAll();

				try
				{
					result = BitmapFactory.decodeFile(path, options);
				}
				catch (OutOfMemoryError ee)
				{
					result = null;
				}
			}

			return result;
		}
	}

	/**
	 * Bitmap drawable with a recycled flag, which BitmapLruCache.recycle sets and canRemove reads.
	 */
	public static class RecyclingDrawable extends BitmapDrawable
	{
		private boolean recycled;

		public boolean isRecycled()
		{
			return recycled;
		}

		public void setRecycled(boolean value)
		{
			recycled	= value;
		}

		public RecyclingDrawable(Resources resources, Bitmap bitmap)
		{
			super(resources, bitmap);
			recycled	= false;
		}

		/**
		 * Bytes held by the bitmap: from KitKat on the full allocation, which can exceed the shown
		 * pixels when a larger pooled bitmap was reused; 0 without a bitmap.
		 */
		public int getByteCount2()
		{
			if (getBitmap() != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					return getBitmap().getAllocationByteCount();
				}
				else
				{
					return getBitmap().getByteCount();
				}
			}
			else
			{
				return 0;
			}
		}
	}
}
