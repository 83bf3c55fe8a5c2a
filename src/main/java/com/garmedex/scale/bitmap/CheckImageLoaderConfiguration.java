/*
 * Sets up the shared ImageLoader once per process, with memory caching, disk caching and
 * EXIF-based rotation as the defaults for every display call. It also offers a second, separate
 * option set that decodes to ARGB_8888.
 */
package com.garmedex.scale.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.garmedex.scale.tools.FileUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * Image loader setup. Pictures are cached in memory and on disk under FileUtil.PIC_CACHE (the
 * folder "clear cache" empties); blurred copies are saved there under their own keys too.
 */
public class CheckImageLoaderConfiguration {

	/**
	 * Can be called from every entry point. Only the first call that finds the loader
	 * uninitialised sets the configuration, and later calls leave it unchanged.
	 */
	public static void checkImageLoaderConfiguration(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.build();
			// The disk cache has no size limit, so it grows until the folder is emptied.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					// The app's own cache folder serves when the shared one cannot be made.
					.diskCache(new UnlimitedDiskCache(new File(FileUtil.PIC_CACHE), StorageUtils.getCacheDirectory(context)))
					.defaultDisplayImageOptions(options)
					.build();
			// Display calls on the shared loader depend on this having run first.
			ImageLoader.getInstance().init(config);
		}
	}

	/**
	 * Options that keep the alpha channel (ARGB_8888), cached in memory and on disk.
	 */
	public static DisplayImageOptions getARGBOptions() {
		// Each call builds a new options object. Unlike the defaults above, it does not apply EXIF
		// orientation.
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
