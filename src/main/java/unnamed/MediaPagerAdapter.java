/*
 * Feeds the media viewer's pager. Each page is a new ImageView that Glide fills from the URL at
 * its position; the view is added to the container on instantiate and removed on destroy. The list
 * is held by reference, so changes to it show only after notifyDataSetChanged.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

/** Pages of the media viewer: one ImageView per image URL, loaded with Glide, padded unless removePadding. */
public class MediaPagerAdapter extends PagerAdapter {
	private final List<String> images;
	private final boolean removePadding;

	public MediaPagerAdapter(List<String> images, boolean removePadding) {
		this.images = images;
		this.removePadding = removePadding;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so matching is by
		// identity.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(container.getContext());
		if (!removePadding) {
			// This is 16dp converted to pixels; at density 2.0 it gives 32px on each side.
			int padding = (int) (16 * container.getResources().getDisplayMetrics().density);
			imageView.setPadding(padding, padding, padding, padding);
		}
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		Glide.with(imageView).load(images.get(position)).into(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
