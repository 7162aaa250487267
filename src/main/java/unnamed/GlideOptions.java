package unnamed;

import com.bumptech.glide.request.RequestOptions;

/** Hand-written form of Glide's generated GlideOptions (no annotation processing in this build). */
public final class GlideOptions extends RequestOptions {
	/** Round icon, as the FAB and sidebar show it. */
	public static GlideOptions iconOptions() {
		return (GlideOptions) new GlideOptions().circleCrop();
	}

	public static GlideOptions defaultOptions() {
		return (GlideOptions) new GlideOptions().fitCenter();
	}
}
