/*
 * Shows one YouTube video in a fragment with a toolbar, taking the video ID and title from the
 * fragment arguments in onCreate. onCreateView inflates the binding, and onViewCreated wires the
 * player into the view lifecycle, shows the loading view, sets up the toolbar and starts playback.
 * Playback adds a listener that loads the video when the player is ready, or, on error, logs,
 * toasts and asks MainActivity to close the player. onDestroyView nulls the binding, so callbacks
 * check it before touching views.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.dorvetia.main.MainActivity
import com.dorvetia.main.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class YoutubePlayerFragment : ToolbarFragment() {
  private var binding: PlayerBinding? = null
  /**
   * Replaced in onCreate, where it turns null if the argument is absent.
   */
  private var videoId: String? = ""
  private var videoTitle: String? = ""
  private fun requireBinding(): PlayerBinding {
    return binding!!
  }

  private fun startPlayback() {
    // Both null and empty IDs stop here, so no listener is ever added.
    if (StringUtils.isNullOrEmpty(videoId)) {
      Logger.error("Cannot play the video coz the video ID is null")
      return
    }
    Logger.info("Now playing: $videoId")
    if (binding == null) return
    requireBinding().youtubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
      override fun onReady(youTubePlayer: YouTubePlayer) {
        // The player can answer after onDestroyView, when there is no view left to show it in.
        if (binding == null) return
        requireBinding().youtubePlayerView.setVisibility(View.VISIBLE)
        requireBinding().loadingView.setVisibility(View.GONE)
        // Starts at offset 0 seconds; the non-null assertion leans on the check at the top of
        // startPlayback.
        youTubePlayer.loadVideo(videoId!!, 0f)
      }

      override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        super.onError(youTubePlayer, error)
        if (binding == null) return
        Logger.error(
          """${getString(R.string.youtube_player_error_toast)}
                    | for videoId: $videoId and error: $error""".trimMargin()
        )
        Toast.makeText(
          context, R.string.youtube_player_error_toast, Toast.LENGTH_LONG
        ).show()
        popBackStackIfMainActivity()
      }
    })
  }

  /**
   * Only a MainActivity host can close the player; any other host only gets a log line.
   */
  private fun popBackStackIfMainActivity() {
    val activity = activity
    if (activity !is MainActivity) {
      Logger.error("Youtube player back stack pop action when not in MainActivity")
      return
    }
    activity.closeYoutubePlayer()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    binding = null
  }

  override fun onStop() {
    super.onStop()
    Logger.debug("Youtube player stopped")
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Observing the view lifecycle rather than the fragment's ties the player to the view that
    // onDestroyView drops.
    viewLifecycleOwner.lifecycle.addObserver(requireBinding().youtubePlayerView)
    // Stays visible until the onReady override swaps it for the player view.
    requireBinding().loadingView.setVisibility(View.VISIBLE)
    // The toolbar's back action closes the player the same way an error does.
    setUpToolbar(view, {
      popBackStackIfMainActivity()
      Unit
    }, videoTitle ?: "")
    startPlayback()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Argument keys are string resources, so callers must build the bundle with the same
    // resources.
    videoId = arguments?.getString(getString(R.string.video_id))
    videoTitle = arguments?.getString(getString(R.string.video_title))
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    super.onCreateView(inflater, container, savedInstanceState)
    binding = PlayerBinding.inflate(inflater, container, false)
    return requireBinding().root
  }
}
