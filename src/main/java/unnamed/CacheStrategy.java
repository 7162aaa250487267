package unnamed;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/** Disk cache choice for GlideOptions.cacheStrategy, mapped onto Glide's DiskCacheStrategy. */
public enum CacheStrategy {
	DEFAULT(DiskCacheStrategy.AUTOMATIC);

	final DiskCacheStrategy diskCacheStrategy;

	CacheStrategy(DiskCacheStrategy diskCacheStrategy) {
		this.diskCacheStrategy = diskCacheStrategy;
	}
}
