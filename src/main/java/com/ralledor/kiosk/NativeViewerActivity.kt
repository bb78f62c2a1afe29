/*
 * Shows a full-screen, swipeable gallery of a media list, with a strip of thumbnails, toolbar
 * buttons and one shared video player. A caller stores the list with setSharedMediaData before
 * starting the activity, and onCreate parses it into items. Both adapters read items and
 * currentIndex, so every page change goes through showPage to keep the pager, the thumbnail
 * border, the zoom and the video in step. Videos play inside their own page: playVideo attaches
 * the single ExoPlayer to that page's PlayerView, stopVideo detaches it and onDestroy releases it.
 * START_INDEX picks the first page, and THUMB_POS lets the pager grow out of the thumbnail it was
 * opened from.
 */
package com.ralledor.kiosk

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class NativeViewerActivity : AppCompatActivity() {

    companion object {
        /**
         * The slideshow advances every 4 s, and zoom moves in steps of 0.5 between 1 and 3, so it
         * takes four steps in from 1 to reach the cap.
         */
        private const val SLIDESHOW_DELAY_MS = 4000L
        private const val ZOOM_STEP = 0.5f
        private const val MAX_ZOOM = 3f

        // Held here, not in the Intent: a long list does not fit an Intent.
        private var sharedMediaData = "[]"

        /**
         * Must run before the activity starts, because onCreate reads the value once. The value is
         * shared by every instance, so each opening sees the last list stored. Until the first
         * call, the default "[]" gives no items and the viewer finishes at once.
         */
        fun setSharedMediaData(json: String) {
            sharedMediaData = json
        }
    }

    /**
     * Parsed entries in pager order; adapter positions and currentIndex index into this list. Each
     * entry is read by key: url, thumb, mime, title and the four detail fields.
     */
    private val items = ArrayList<JSONObject>()
    private lateinit var viewPager: ViewPager2
    private lateinit var pages: RecyclerView
    private lateinit var thumbnailRecyclerView: RecyclerView
    private lateinit var topToolbar: View
    private lateinit var toolsToolbar: View
    private lateinit var volumeContainer: View
    private lateinit var btnSlideshow: Button
    private lateinit var btnVolume: Button
    private lateinit var btnRepeat: Button

    /**
     * Created by the first playVideo and reused for every later video until onDestroy releases it.
     */
    private var player: ExoPlayer? = null
    /**
     * The page whose PlayerView holds the player; null when no video is shown, which lets
     * stopVideo return early.
     */
    private var playingPage: MediaHolder? = null
    private var currentIndex = 0
    /**
     * Zoom applies only to the page at currentIndex. Volume and repeatMode are kept here so that a
     * player created later starts with the chosen values.
     */
    private var zoom = 1f
    private var volume = 1f
    private var repeatMode = Player.REPEAT_MODE_OFF
    private var slideshowRunning = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Moves one page on and schedules itself again. The modulo wraps from the last page to the
     * first, so with 3 items page 2 goes to 0. items is never empty here, since onCreate finishes
     * before wiring anything up on an empty list.
     */
    private val slideshowStep = object : Runnable {
        override fun run() {
            viewPager.currentItem = (viewPager.currentItem + 1) % items.size
            handler.postDelayed(this, SLIDESHOW_DELAY_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the screen awake and hides the status and navigation bars; IMMERSIVE_STICKY lets a
        // swipe show them briefly before they hide again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

        // Each array entry must be a JSON object, as getJSONObject requires. The check below ends
        // the activity before any view is set up, so no adapter ever sees an empty list.
        val data = JSONArray(sharedMediaData)
        for (i in 0 until data.length()) items.add(data.getJSONObject(i))
        if (items.isEmpty()) {
            finish()
            return
        }

        setContentView(R.layout.activity_native_viewer)
        viewPager = findViewById(R.id.viewPager)
        // ViewPager2 lays its pages out in a RecyclerView that is its first child; applyZoom
        // reaches the bound pages through it.
        pages = viewPager.getChildAt(0) as RecyclerView
        thumbnailRecyclerView = findViewById(R.id.thumbnailRecyclerView)
        topToolbar = findViewById(R.id.topToolbar)
        toolsToolbar = findViewById(R.id.toolsToolbar)
        volumeContainer = findViewById(R.id.volumeContainer)
        btnSlideshow = findViewById(R.id.btnSlideshow)
        btnVolume = findViewById(R.id.btnVolume)
        btnRepeat = findViewById(R.id.btnRepeat)

        thumbnailRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        thumbnailRecyclerView.adapter = ThumbAdapter()

        viewPager.adapter = MediaAdapter()
        // Every selection runs showPage, whether it comes from a swipe, a button, a thumbnail or
        // the slideshow.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                showPage(position)
            }
        })
        // Jumps without smooth scrolling. The callback is registered first, so showPage sees this
        // selection.
        viewPager.setCurrentItem(intent.getIntExtra("START_INDEX", 0), false)

        // ViewPager2 clamps the index to the list, so Prev on the first page and Next on the last
        // leave the page where it is.
        findViewById<View>(R.id.btnPrev).setOnClickListener { viewPager.currentItem = viewPager.currentItem - 1 }
        findViewById<View>(R.id.btnNext).setOnClickListener { viewPager.currentItem = viewPager.currentItem + 1 }
        findViewById<View>(R.id.btnClose).setOnClickListener {
            finish()
            // Zero animations for the exit, so the viewer disappears without a transition.
            overridePendingTransition(0, 0)
        }
        findViewById<View>(R.id.btnZoomIn).setOnClickListener { zoomBy(ZOOM_STEP) }
        findViewById<View>(R.id.btnZoomOut).setOnClickListener { zoomBy(-ZOOM_STEP) }
        findViewById<View>(R.id.btnInfo).setOnClickListener { showInfo() }

        btnSlideshow.setOnClickListener {
            slideshowRunning = !slideshowRunning
            // Clearing any pending step first keeps at most one step queued. A restarted slideshow
            // therefore waits a full 4 s before its first move.
            handler.removeCallbacks(slideshowStep)
            if (slideshowRunning) handler.postDelayed(slideshowStep, SLIDESHOW_DELAY_MS)
            setIcon(btnSlideshow, if (slideshowRunning) R.drawable.ic_modern_pause else R.drawable.ic_modern_play)
        }

        btnVolume.setOnClickListener {
            volumeContainer.visibility = if (volumeContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<SeekBar>(R.id.volumeSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The slider maps linearly onto 0..1: a progress of 40 on a max of 100 gives 0.4.
                // The value is kept even when there is no player, for playVideo to apply later.
                volume = progress / seekBar.max.toFloat()
                player?.volume = volume
                setIcon(btnVolume, if (progress > 0) R.drawable.ic_modern_volume_up else R.drawable.ic_modern_volume_down)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        btnRepeat.setOnClickListener {
            // Switches only between off and repeat-one. The mode is applied to a running player at
            // once, and to later players in playVideo.
            repeatMode = if (repeatMode == Player.REPEAT_MODE_OFF) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            player?.repeatMode = repeatMode
            setIcon(btnRepeat, if (repeatMode == Player.REPEAT_MODE_ONE) R.drawable.ic_modern_repeat_one else R.drawable.ic_modern_repeat)
        }

        openFromThumb(intent.getStringExtra("THUMB_POS"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the queued slideshow step so it cannot move a destroyed pager, then releases the
        // player and clears the reference.
        handler.removeCallbacks(slideshowStep)
        player?.release()
        player = null
    }

    // THUMB_POS is "x,y,width,height" of the page's thumbnail: the pager grows from there to full screen.
    private fun openFromThumb(thumbPos: String?) {
        // Non-numbers are dropped, so "40,sixty" leaves one value and fails the size check. The
        // pager then simply opens at full size with no animation.
        val rect = thumbPos?.split(",")?.mapNotNull { it.trim().toFloatOrNull() }
        if (rect == null || rect.size != 4) return
        // Posted so it runs after layout, when width and height are no longer 0 and the division
        // gives a real ratio.
        viewPager.post {
            // A top-left pivot makes the translation the position of that corner, so the scaled
            // pager sits on the thumbnail. For example, "40,60,80,120" on a 480-pixel-wide pager
            // starts at 40,60 with scaleX 80/480.
            viewPager.pivotX = 0f
            viewPager.pivotY = 0f
            viewPager.scaleX = rect[2] / viewPager.width
            viewPager.scaleY = rect[3] / viewPager.height
            viewPager.translationX = rect[0]
            viewPager.translationY = rect[1]
            // Animates over 300 ms back to no scale and no offset, which is the pager's normal
            // full-screen place.
            viewPager.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(300).start()
        }
    }

    private fun showPage(position: Int) {
        // Stops any video first, because the page holding it is being left. Zoom goes back to 1
        // for the new page.
        stopVideo()
        val previous = currentIndex
        currentIndex = position
        zoom = 1f
        applyZoom()
        // Both the old and the new thumbnail are rebound, so the border moves and only the current
        // one shows it.
        thumbnailRecyclerView.adapter?.notifyItemChanged(previous)
        thumbnailRecyclerView.adapter?.notifyItemChanged(position)
        thumbnailRecyclerView.scrollToPosition(position)
    }

    private fun zoomBy(step: Float) {
        // Clamps to [1, 3]: from 2.5 a step in gives 3, not 3.5, and a step out from 1 stays at 1.
        zoom = (zoom + step).coerceIn(1f, MAX_ZOOM)
        applyZoom()
    }

    private fun applyZoom() {
        // Only pages that are laid out are reached, and every one except the current page is set
        // back to 1. A page bound later starts at 1 from onBindViewHolder.
        for (i in 0 until pages.childCount) {
            val page = pages.getChildViewHolder(pages.getChildAt(i)) as MediaHolder
            val scale = if (page.bindingAdapterPosition == currentIndex) zoom else 1f
            page.imageView.scaleX = scale
            page.imageView.scaleY = scale
        }
    }

    private fun toggleBars() {
        // All three follow the top toolbar's state, so they always show and hide together.
        val visibility = if (topToolbar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        topToolbar.visibility = visibility
        toolsToolbar.visibility = visibility
        thumbnailRecyclerView.visibility = visibility
    }

    private fun showInfo() {
        val item = items[currentIndex]
        // Empty or missing fields are skipped, so an item with only fabric and tag shows two
        // lines.
        val details = listOf("fabric", "colors", "tag", "desc").map { item.optString(it) }.filter { it.isNotEmpty() }
        AlertDialog.Builder(this)
            .setTitle(item.optString("title"))
            .setMessage(details.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun playVideo(page: MediaHolder, path: String) {
        // Detaches any other page first, so the one player is shown in only one PlayerView.
        stopVideo()
        // One player serves every page. The stored volume and repeat mode are applied each time,
        // because the user may have changed them while no player existed.
        val videoPlayer = player ?: ExoPlayer.Builder(this).build()
        player = videoPlayer
        videoPlayer.volume = volume
        videoPlayer.repeatMode = repeatMode
        page.playIcon.visibility = View.GONE
        page.playerView.visibility = View.VISIBLE
        page.playerView.player = videoPlayer
        playingPage = page

        // A path starting with "/" is a local file path as source() produces it. Anything else,
        // such as an http URL, is parsed as it stands.
        val uri = if (path.startsWith("/")) Uri.fromFile(File(path)) else Uri.parse(path)
        videoPlayer.setMediaItem(MediaItem.fromUri(uri))
        videoPlayer.prepare()
        videoPlayer.playWhenReady = true
    }

    private fun stopVideo() {
        val page = playingPage ?: return
        // Uses stop rather than release, so the same player serves the next video; only onDestroy
        // releases it.
        player?.stop()
        page.playerView.player = null
        page.playerView.visibility = View.GONE
        page.playIcon.visibility = View.VISIBLE
        playingPage = null
    }

    private fun setIcon(button: Button, icon: Int) {
        button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
    }

    /**
     * optString gives "" for a missing key, so an item without a mime type counts as an image.
     */
    private fun isVideo(item: JSONObject) = item.optString("mime").startsWith("video/")

    // A local_media URL stands for its file, as in MainActivity.playNativeVideo; other URLs are kept.
    private fun source(url: String): String {
        // Only local_media URLs are changed. The value runs from "path=" to the first "&" and is
        // then URL-decoded, so "…?path=%2Fa%2Fb.mp4&is_thumb=1" yields "/a/b.mp4".
        if (!url.startsWith("http://kiosk.example/local_media/?path=")) return url
        return Uri.decode(url.substringAfter("path=").substringBefore("&"))
    }

    inner class MediaHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val playerView: PlayerView = view.findViewById(R.id.playerView)
        val playIcon: ImageView = view.findViewById(R.id.playIcon)
    }

    inner class MediaAdapter : RecyclerView.Adapter<MediaHolder>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MediaHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false))

        /**
         * Holders are recycled, so each bind resets the scale and hides any player view left from
         * an earlier item. The play icon shows only for videos.
         */
        override fun onBindViewHolder(holder: MediaHolder, position: Int) {
            val item = items[position]
            val path = source(item.optString("url"))
            Glide.with(holder.imageView).load(path).into(holder.imageView)
            holder.imageView.scaleX = 1f
            holder.imageView.scaleY = 1f
            holder.playerView.visibility = View.GONE
            holder.playIcon.visibility = if (isVideo(item)) View.VISIBLE else View.GONE
            holder.playIcon.setOnClickListener { playVideo(holder, path) }
            holder.itemView.setOnClickListener { toggleBars() }
        }
    }

    inner class ThumbHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbImage: ImageView = view.findViewById(R.id.thumbImage)
        val thumbBorder: View = view.findViewById(R.id.thumbBorder)
        val thumbPlayIcon: ImageView = view.findViewById(R.id.thumbPlayIcon)
    }

    inner class ThumbAdapter : RecyclerView.Adapter<ThumbHolder>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ThumbHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_thumbnail, parent, false))

        override fun onBindViewHolder(holder: ThumbHolder, position: Int) {
            val item = items[position]
            // Falls back to the item's url when it has no thumb.
            Glide.with(holder.thumbImage).load(source(item.optString("thumb", item.optString("url")))).into(holder.thumbImage)
            holder.thumbPlayIcon.visibility = if (isVideo(item)) View.VISIBLE else View.GONE
            holder.thumbBorder.visibility = if (position == currentIndex) View.VISIBLE else View.GONE
            // Reads the holder's position at click time rather than at bind time, so the click
            // stays correct if positions change.
            holder.itemView.setOnClickListener { viewPager.currentItem = holder.bindingAdapterPosition }
        }
    }
}
