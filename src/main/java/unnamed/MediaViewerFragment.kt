/*
 * Shows a swipeable pager of images passed in fragment arguments, with a toolbar and close button
 * that both return through the hosting MainActivity. onCreate copies the image array into a list,
 * onCreateView inflates the binding, and onViewCreated builds the pager adapter over that list and
 * links the page indicator. The binding exists only between onCreateView and onDestroyView.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorvetia.main.MainActivity
import com.dorvetia.main.R

class MediaViewerFragment : ToolbarFragment() {
	private var binding: FragmentMediaViewerBinding? = null
	/**
	 * Throws if read while binding is null, before onCreateView or after onDestroyView.
	 */
	private val binder get() = binding!!

	private val images: ArrayList<String> = ArrayList()

	private fun popBackStack() {
		// Only MainActivity can close the viewer; any other host just logs an error.
		if (activity !is MainActivity) {
			Logger.INSTANCE.error("Media viewer back stack pop action when not in MainActivity")
			return
		}

		val activity = activity as MainActivity
		activity.closeMediaViewer()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		binding = null
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Argument keys are string resources; a missing title falls back to "Go back".
		val currentProductTitle = arguments?.getString(getString(R.string.media_viewer_product_name))
				?: "Go back"
		setUpToolbar(view, { popBackStack() }, currentProductTitle)
		binder.closeButton.setOnClickListener { popBackStack() }

		val adapter = MediaPagerAdapter(
			this.images, arguments?.getBoolean(getString(R.string.media_viewer_remove_padding)) ?: false
		)
		binder.mediaPager.adapter = adapter
		binder.mediaPager.offscreenPageLimit = 1
		// The start page falls back to 0 when the arguments or the key are absent.
		binder.mediaPager.currentItem = arguments?.getInt(
			binder.mediaPager.context.getString(R.string.current_media_viewer_position), 0
		) ?: 0
		binder.pageIndicator.setViewPager(binder.mediaPager)
		// Notifying after registering the observer makes the indicator count the pages.
		adapter.registerDataSetObserver(binder.pageIndicator.dataSetObserver)
		adapter.notifyDataSetChanged()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val imageList: Array<String>
		try {
			// The !! turns a missing array into an exception, so the catch logs it and closes the
			// viewer, leaving images empty.
			imageList = arguments?.getStringArray(getString(R.string.media_viewer_image_list))!!
		} catch (e: Exception) {
			Logger.INSTANCE.error("Error while retrieving image list, exception: $e")
			popBackStack()
			return
		}
		this.images.clear()
		this.images.addAll(imageList)
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	): View {
		super.onCreateView(inflater, container, savedInstanceState)
		binding = FragmentMediaViewerBinding.inflate(inflater, container, false)
		return binder.root
	}

}
