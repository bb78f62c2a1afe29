/*
 * Robolectric tests of NativeViewerActivity, opened the way the page opens it. A real MainActivity
 * scans a temporary folder of two JPEGs and a video clip through the bridge. The scanned file list
 * goes to openNativeGallery, and the intent that call starts is used to build the viewer. Titles
 * are kept in scan order and looked up by name, so most tests work with whatever order the scan
 * gives. The main looper's clock is moved by hand to drive slideshow steps, animations and player
 * callbacks.
 */
package com.ralledor.kiosk

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import java.time.Duration

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NativeViewerActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val main = Kiosk.launch().get()
    /**
     * Filled in scan order, so the index of a title is the page index of that item.
     */
    private val titles = ArrayList<String>()
    private lateinit var viewer: NativeViewerActivity

    // The page scans a folder of two images and a video and hands its files to the viewer.
    private val files by lazy {
        Kiosk.jpeg(folder.newFile("Rose_Silk_Red_Sale_Soft.jpg"))
        Kiosk.jpeg(folder.newFile("Tulip_Wool.jpg"))
        Kiosk.clip(folder)
        val files = JSONObject(Kiosk.bridge(main).readFolderSync(folder.root.path)).getJSONObject("data").getJSONArray("files")
        for (i in 0 until files.length()) titles.add(files.getJSONObject(i).getString("title"))
        files.toString()
    }

    private fun open(startTitle: String, thumbPos: String? = null, json: String? = null): ActivityController<NativeViewerActivity> {
        val bridge = Kiosk.bridge(main)
        // A json argument replaces the scanned list only on this path, which the empty-list test
        // uses.
        if (thumbPos == null) bridge.openNativeGallery(json ?: files, titles.indexOf(startTitle))
        else bridge.openNativeGalleryWithPos(files, titles.indexOf(startTitle), thumbPos)
        val intent = Kiosk.started(main, NativeViewerActivity::class.java)
        // Sets viewer, so the helpers below always read the most recently opened viewer.
        return Robolectric.buildActivity(NativeViewerActivity::class.java, intent).setup().also { viewer = it.get() }
    }

    /**
     * Moves the main looper's clock forward by the given time (1 s by default) and runs whatever
     * falls due.
     */
    private fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun pager() = viewer.findViewById<ViewPager2>(R.id.viewPager)
    /**
     * The page must be laid out, or findViewHolderForAdapterPosition returns null and the !!
     * throws.
     */
    private fun page(title: String) = (pager().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(titles.indexOf(title))!!.itemView
    private fun thumb(index: Int) = viewer.findViewById<RecyclerView>(R.id.thumbnailRecyclerView).findViewHolderForAdapterPosition(index)!!.itemView
    private fun bordered() = titles.indices.filter { thumb(it).findViewById<View>(R.id.thumbBorder).visibility == View.VISIBLE }
    private fun click(id: Int) = viewer.findViewById<View>(id).performClick().also { idle() }
    /**
     * Resource id of the top compound drawable, the slot where the viewer's setIcon puts each
     * icon.
     */
    private fun icon(id: Int) = shadowOf(viewer.findViewById<TextView>(id).compoundDrawables[1]).createdFromResId
    private fun shown(id: Int) = viewer.findViewById<View>(id).visibility == View.VISIBLE
    private fun scale(title: String) = page(title).findViewById<View>(R.id.imageView).scaleX

    private fun playClip(): Player {
        page("clip").findViewById<View>(R.id.playIcon).performClick()
        return page("clip").findViewById<PlayerView>(R.id.playerView).player!!
    }

    @Test
    fun showsAPageAndAThumbPerItemFromTheStartIndexAndPlaysAVideoOnItsPage() {
        val controller = open("Tulip")
        idle()
        // Three items, starting on Tulip, and only Tulip's thumbnail is bordered.
        assertEquals(listOf(3, titles.indexOf("Tulip")), listOf(pager().adapter!!.itemCount, pager().currentItem))
        assertEquals(listOf(titles.indexOf("Tulip")), bordered())
        assertEquals(titles.map { it == "clip" }, titles.indices.map { thumb(it).findViewById<View>(R.id.thumbPlayIcon).isShown })

        page("Tulip").performClick()
        assertTrue(!shown(R.id.topToolbar) && !shown(R.id.toolsToolbar) && !shown(R.id.thumbnailRecyclerView))
        page("Tulip").performClick()
        assertTrue(shown(R.id.topToolbar) && shown(R.id.toolsToolbar) && shown(R.id.thumbnailRecyclerView))

        thumb(titles.indexOf("clip")).performClick()
        idle()
        val player = playClip()
        val playerView = page("clip").findViewById<PlayerView>(R.id.playerView)
        assertTrue(player.playWhenReady && playerView.isShown)
        assertEquals(folder.root.path + "/clip.mp4", player.currentMediaItem!!.localConfiguration!!.uri.path)
        // Leaving the page stops the video; closing the viewer releases the player.
        click(if (titles.indexOf("clip") == 0) R.id.btnNext else R.id.btnPrev)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertNull(playerView.player)
        controller.pause().stop().destroy()
        assertTrue((player as ExoPlayer).isReleased)
    }

    @Test
    fun movesBetweenPagesWithPrevNextThumbsAndTheSlideshow() {
        open("Rose")
        // Two Prevs reach page 0 from any of the three start positions, since the pager does not
        // go below 0.
        repeat(2) { click(R.id.btnPrev) }
        assertEquals(0, pager().currentItem)
        click(R.id.btnNext)
        assertEquals(listOf(1), bordered())
        thumb(2).performClick()
        idle()
        assertEquals(listOf(2), bordered())
        click(R.id.btnNext)
        assertEquals(2, pager().currentItem)

        click(R.id.btnSlideshow)
        assertEquals(R.drawable.ic_modern_pause, icon(R.id.btnSlideshow))
        // The click's own idle already moved 1 s, so 2 s more makes 3 s, short of the 4 s step.
        // One more second brings the first step, wrapping from page 2 to 0. The step 4 s after
        // that goes to page 1.
        idle(2000)
        assertEquals(2, pager().currentItem)
        idle(1000)
        assertEquals(0, pager().currentItem)
        idle(4000)
        assertEquals(1, pager().currentItem)
        click(R.id.btnSlideshow)
        assertEquals(R.drawable.ic_modern_play, icon(R.id.btnSlideshow))
        // Once the slideshow is stopped, 8 s pass with no move.
        idle(8000)
        assertEquals(1, pager().currentItem)
    }

    @Test
    fun zoomsTheCurrentImageByStepsWithinItsBoundsAndStartsANewPageAtOne() {
        open("Rose")
        click(R.id.btnZoomIn)
        assertEquals(1.5f, scale("Rose"), 0f)
        // Five more steps in would reach 4, but zoom stops at 3; five steps out end at 1.
        repeat(5) { click(R.id.btnZoomIn) }
        assertEquals(3f, scale("Rose"), 0f)
        repeat(5) { click(R.id.btnZoomOut) }
        assertEquals(1f, scale("Rose"), 0f)

        click(R.id.btnZoomIn)
        // Selecting another page resets its zoom to 1, even though the previous page was zoomed
        // in.
        pager().currentItem = titles.indexOf("Tulip")
        idle()
        assertEquals(1f, scale("Tulip"), 0f)
    }

    @Test
    fun setsTheVideosVolumeAndRepeatMode() {
        open("clip")
        idle()
        val player = playClip()
        click(R.id.btnVolume)
        assertTrue(shown(R.id.volumeContainer))
        val seekBar = viewer.findViewById<SeekBar>(R.id.volumeSeekBar)
        // 0 gives volume 0 and the low-volume icon; 40 gives 0.4 and the high-volume icon.
        seekBar.progress = 0
        assertEquals(0f, player.volume, 0f)
        assertEquals(R.drawable.ic_modern_volume_down, icon(R.id.btnVolume))
        seekBar.progress = 40
        assertEquals(0.4f, player.volume, 0.001f)
        assertEquals(R.drawable.ic_modern_volume_up, icon(R.id.btnVolume))

        click(R.id.btnRepeat)
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertEquals(R.drawable.ic_modern_repeat_one, icon(R.id.btnRepeat))
        click(R.id.btnRepeat)
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)
        assertEquals(R.drawable.ic_modern_repeat, icon(R.id.btnRepeat))
    }

    @Test
    fun showsTheItemsDetailsAndCloses() {
        open("Rose")
        click(R.id.btnInfo)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The four fields after the title in "Rose_Silk_Red_Sale_Soft", one per line.
        assertEquals("Silk\nRed\nSale\nSoft", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()
        click(R.id.btnClose)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun opensFromTheThumbnailsRectangleAtOnceWithoutOneAndClosesOnAnEmptyList() {
        // Frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        open("Rose", thumbPos = "40,60,80,120")
        idle(20)
        // 20 ms into the 300 ms animation, the pager is still near the 80-pixel thumbnail's size
        // and its 40-pixel offset.
        assertTrue(pager().scaleX < 0.5f && pager().translationX > 30f)
        // Another 400 ms is well past the 300 ms animation, which ends at full size with no
        // offset.
        repeat(20) { idle(20) }
        assertEquals(listOf(1f, 0f), listOf(pager().scaleX, pager().translationY))

        // "40,sixty" is not four numbers, so there is no animation and the pager is at full size
        // at once.
        open("Rose", thumbPos = "40,sixty")
        idle(20)
        assertEquals(listOf(1f, 0f), listOf(pager().scaleX, pager().translationX))

        // An empty list closes the viewer during setup.
        assertTrue(open("Rose", json = "[]").get().isFinishing)
    }
}
