/*
 * Robolectric tests that launch MainActivity afresh for each test through Kiosk.launch and drive
 * it as the kiosk page would. They call its WebView client directly and call the methods of its
 * NovaAndroidBridge. They cover the start-up window and WebView settings, serving and thumbnailing
 * local_media URLs, folder scans, handing off to the native gallery and video player, and the
 * embedded video overlay with its gestures and lifecycle. Media are made in a temporary folder
 * under shared storage. Scripts the app runs are checked through the WebView's last evaluated
 * JavaScript.
 */
package com.ralledor.kiosk

import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Outline
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.widget.FrameLayout

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import java.io.File

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // The media lie in shared storage, as on a device.
    @get:Rule
    val folder = TemporaryFolder(Environment.getExternalStorageDirectory())

    /**
     * JUnit builds a new instance per test, so each test gets its own launched activity; the
     * fields below depend on it having been set up.
     */
    private val controller = Kiosk.launch()
    private val activity = controller.get()
    private val webView = Kiosk.webView(activity)
    private val bridge = Kiosk.bridge(activity)
    private val overlay = activity.findViewById<EmbeddedVideoOverlayContainer>(R.id.embeddedVideoOverlay)

    /**
     * Empty when no script has run, so a contains check simply fails instead of throwing.
     */
    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript ?: ""
    /**
     * Calls the app's WebViewClient directly with a fake GET request, as the WebView would for a
     * page resource. A null result means the app leaves the request to the WebView.
     */
    private fun intercept(url: String) = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, Kiosk.request(url))
    /**
     * Exactly one cached thumbnail is expected after a single request; single() throws on none or
     * on more than one.
     */
    private fun thumbsCache() = File(activity.cacheDir, "nova_thumbs_fast").listFiles()!!.single()
    private fun embeddedPlayer() = (overlay.getChildAt(0) as PlayerView).player as ExoPlayer
    /**
     * The overlay's placement as left, top, width and height.
     */
    private fun rect() = (overlay.layoutParams as FrameLayout.LayoutParams).run { listOf(leftMargin, topMargin, width, height) }

    @Test
    fun startsFullScreenLoadsTheKioskPageAndTellsItItRunsInTheApp() {
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val fullScreen = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Clears the flags first, so giving the window focus shows the activity setting full
        // screen again.
        activity.window.decorView.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        assertEquals(fullScreen, activity.window.decorView.systemUiVisibility and fullScreen)

        // All-files access granted: nothing is asked; not granted: its settings screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        // MODE_IGNORED withdraws all-files access, so a second launch opens the settings screen
        // for this package.
        activity.getSystemService(AppOpsManager::class.java).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)
        val asked = shadowOf(Kiosk.launch().get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.action)
        assertEquals("package:com.ralledor.kiosk", asked.dataString)

        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.allowFileAccess)
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.mixedContentMode)
        assertEquals("http://kiosk.example/gkiosk/", shadowOf(webView).lastLoadedUrl)
        // Finishing the page load makes the app mark the page as running inside the app and expose
        // the bridge to it.
        shadowOf(webView).webViewClient.onPageFinished(webView, "http://kiosk.example/gkiosk/")
        assertTrue(lastScript().contains("window.__NOVA_ANDROID_APP__ = true"))
        assertTrue(lastScript().contains("window.__NOVA_ANDROID_BRIDGE__ = window.NovaAndroidBridge"))
    }

    @Test
    fun servesLocalMediaByPathAndLeavesMissingFilesToTheWebView() {
        // The space in the name checks that the encoded path is decoded before the file is looked
        // up.
        val image = Kiosk.jpeg(folder.newFile("photo one.jpg"))
        val response = intercept(Kiosk.mediaUrl(image.path))!!
        assertEquals("image/jpeg", response.mimeType)
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertTrue(image.readBytes().contentEquals(response.data.readBytes()))
        // An empty .mkv file is still typed video/mp4, so the type comes from the name, not the
        // content.
        assertEquals("video/mp4", intercept(Kiosk.mediaUrl(folder.newFile("clip.mkv").path))!!.mimeType)
        assertNull(intercept(Kiosk.mediaUrl(folder.root.path + "/missing.jpg")))
        // The app's own files are not for the page.
        assertNull(intercept(Kiosk.mediaUrl(File(activity.filesDir, "notes.jpg").apply { writeText("private") }.path)))
    }

    @Test
    fun makesAnImageThumbnailOnceAndThenServesItFromTheCache() {
        val url = Kiosk.mediaUrl(Kiosk.jpeg(folder.newFile("photo.jpg")).path) + "&is_thumb=1"
        // The WebView asks on a background thread, where Glide may wait for the image.
        var response: WebResourceResponse? = null
        // Runs off the main thread, as the WebView does. Meanwhile idleUntil keeps the main looper
        // going, so work posted back to it can finish.
        val thread = Thread { response = intercept(url) }.apply { start() }
        Kiosk.idleUntil { !thread.isAlive }
        assertEquals("image/jpeg", response!!.mimeType)
        // 31536000 seconds is 365 days.
        assertEquals("public, max-age=31536000", response!!.responseHeaders["Cache-Control"])
        assertTrue(response!!.data.readBytes().contentEquals(thumbsCache().readBytes()))

        // Overwriting the cached file shows that a second request returns the cache instead of
        // making a new thumbnail.
        thumbsCache().writeText("kept")
        assertEquals("kept", intercept(url)!!.data.readBytes().decodeToString())
    }

    @Test
    fun takesAVideosThumbnailFromItsFrameAtOneAndAHalfSeconds() {
        val video = folder.newFile("clip.mp4")
        // The frame is registered at 1,500,000 microseconds, the unit MediaMetadataRetriever uses,
        // which is 1.5 s.
        ShadowMediaMetadataRetriever.addFrame(video.path, 1_500_000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))
        assertEquals("image/jpeg", intercept(Kiosk.mediaUrl(video.path) + "&is_thumb=1")!!.mimeType)
        assertTrue(thumbsCache().length() > 0)
    }

    @Test
    fun scansAFolderIntoCategoriesAndMediaFilesSkippingHiddenAndOtherFiles() {
        // The name splits at underscores into title, fabric, colors, tag and desc: "Shirt",
        // "Cotton", "Red-Blue", "New" and "Summer sale".
        val shirt = Kiosk.jpeg(folder.newFile("Shirt_Cotton_Red-Blue_New_Summer sale.jpg"))
        folder.newFolder("Men", "Coats")
        folder.newFile("Men/Coats/Coat.mp4")
        folder.newFile(".hidden.jpg")
        // Neither the dot file nor the .txt file may appear among the scanned files.
        folder.newFile("notes.txt")

        val answer = JSONObject(bridge.readFolderSync(folder.root.path))
        assertTrue(answer.getBoolean("success"))
        val cats = answer.getJSONObject("data").getJSONArray("cats")
        // Folders become categories numbered from 1 in the order they are found; a top-level
        // folder has parent 0.
        assertEquals("[{\"id\":1,\"name\":\"Men\",\"parent\":0},{\"id\":2,\"name\":\"Coats\",\"parent\":1}]", cats.toString())
        val files = answer.getJSONObject("data").getJSONArray("files").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(setOf("Shirt", "Coat"), files.map { it.getString("title") }.toSet())
        val first = files.single { it.getString("title") == "Shirt" }
        assertEquals(listOf("Cotton", "Red-Blue", "New", "Summer sale", "image/jpeg", "[]"),
            listOf("fabric", "colors", "tag", "desc", "mime", "cats").map { first.get(it).toString() })
        // An image's thumb is its own local_media URL with is_thumb=1.
        assertEquals(Kiosk.mediaUrl(shirt.path) + "&is_thumb=1", first.getString("thumb"))
        // A file in Men/Coats is filed under the innermost category only.
        assertEquals("[2]", files.single { it.getString("title") == "Coat" }.getJSONArray("cats").toString())

        // A path that is a file rather than a folder gives success false.
        assertFalse(JSONObject(bridge.readFolderSync(shirt.path)).getBoolean("success"))
    }

    @Test
    fun scansAFolderInTheBackgroundAndHandsTheAnswerToThePage() {
        folder.newFile("Bag.png")
        // The request id comes back as the first argument of onFolderScanResult, so the page can
        // match each answer to its request.
        bridge.readFolderAsync(folder.root.path, "req-7")
        Kiosk.idleUntil { lastScript().contains("onFolderScanResult") }
        assertTrue(lastScript().contains("window.gkiosk.onFolderScanResult('req-7', {\"success\":true"))
        assertTrue(lastScript().contains("\"title\":\"Bag\""))
    }

    @Test
    fun opensTheNativeGalleryOnTheItems() {
        bridge.openNativeGallery("[]", 3)
        // Kiosk.started skips the storage-settings activity, which may have been started first.
        assertEquals(3, Kiosk.started(activity, NativeViewerActivity::class.java).getIntExtra("START_INDEX", 0))
        bridge.openNativeGalleryWithPos("[]", 0, "1,2,3,4")
        assertEquals("1,2,3,4", Kiosk.started(activity, NativeViewerActivity::class.java).getStringExtra("THUMB_POS"))
    }

    @Test
    fun playsANativeVideoFullScreenAndClosesAtOnceOnAnEmptyPath() {
        val video = folder.newFile("my clip.mp4")
        // The local_media URL becomes a plain file path, and the is_thumb parameter is dropped.
        bridge.playNativeVideo(Kiosk.mediaUrl(video.path) + "&is_thumb=1")
        val intent = Kiosk.started(activity, VideoPlayerActivity::class.java)
        assertEquals(video.path, intent.getStringExtra("VIDEO_PATH"))

        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        // The player screen's layout holds the PlayerView first and a close control second.
        val layout = player.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val playerView = layout.getChildAt(0) as PlayerView
        val exoPlayer = playerView.player as ExoPlayer
        assertTrue(playerView.useController && exoPlayer.playWhenReady)
        assertEquals(video.path, exoPlayer.currentMediaItem!!.localConfiguration!!.uri.path)
        // Hidden, it pauses; shown again, it plays on.
        player.pause().stop()
        assertFalse(exoPlayer.playWhenReady)
        player.restart().resume()
        assertTrue(playerView.player === exoPlayer && !exoPlayer.isReleased && exoPlayer.playWhenReady)
        layout.getChildAt(1).performClick()
        assertTrue(player.get().isFinishing)
        // Only destroying the activity releases the player.
        player.pause().stop().destroy()
        assertTrue(exoPlayer.isReleased)

        val empty = Intent(activity, VideoPlayerActivity::class.java).putExtra("VIDEO_PATH", "")
        // An empty path finishes the activity during setup.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity::class.java, empty).setup().get().isFinishing)
    }

    @Test
    fun playsAnEmbeddedVideoInARoundedOverlayThatFollowsThePage() {
        // A rectangle sent before any video is ignored, so the overlay keeps zero margins and zero
        // size.
        bridge.updateEmbeddedVideoRect(1, 2, 3, 4)
        assertEquals(listOf(0, 0, 0, 0), rect())

        bridge.playEmbeddedVideo(Kiosk.mediaUrl(folder.newFile("a.mp4").path), 10, 20, 300, 200)
        // Playback is started through the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(listOf(10, 20, 300, 200), rect())
        val outline = Outline()
        overlay.outlineProvider.getOutline(overlay, outline)
        assertTrue(overlay.clipToOutline)
        // The corner radius is 12 dp, converted to pixels with the screen density.
        assertEquals(12f * activity.resources.displayMetrics.density, outline.radius, 0.01f)
        assertTrue((overlay.getChildAt(0) as PlayerView).useController && embeddedPlayer().playWhenReady)

        bridge.updateEmbeddedVideoRect(30, 40, 100, 50)
        assertEquals(listOf(30, 40, 100, 50), rect())
        bridge.stopEmbeddedVideo()
        assertEquals(View.GONE, overlay.visibility)
        // Stopping hides the overlay and leaves the player idle, not released.
        assertEquals(Player.STATE_IDLE, embeddedPlayer().playbackState)
    }

    @Test
    fun reportsAnEmbeddedVideoThatCannotPlay() {
        // The missing file fails while loading off the main thread, and the player's listener
        // reports it in a toast with the error code's name.
        bridge.playEmbeddedVideo(folder.root.path + "/missing.mp4", 0, 0, 100, 100)
        Kiosk.idleUntil { ShadowToast.getLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ERROR_CODE_IO_FILE_NOT_FOUND"))
    }

    @Test
    fun pausesTheEmbeddedVideoWithTheAppPlaysOnWhenItResumesAndReleasesItAtTheEnd() {
        bridge.playEmbeddedVideo(Kiosk.clip(folder), 0, 0, 100, 100)
        val player = embeddedPlayer()
        // The real clip must be loaded and ready before the lifecycle checks, so that pausing acts
        // on a playing video.
        Kiosk.idleUntil { player.playbackState == Player.STATE_READY }
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        controller.pause().stop().destroy()
        assertTrue(player.isReleased)
    }

    private fun swipe(dx: Float, dy: Float) {
        // Sends a down event at (200, 200), then a move and an up at the displaced point, 10 ms
        // apart. part keeps the down event at the starting point.
        val start = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            val part = if (i == 0) 0f else 1f
            overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, action, 200 + dx * part, 200 + dy * part, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun handsSwipesAndTapsOnTheEmbeddedVideoToThePage() {
        bridge.playEmbeddedVideo(Kiosk.mediaUrl(folder.newFile("a.mp4").path), 0, 0, 400, 400)
        shadowOf(Looper.getMainLooper()).idle()

        // A 150-pixel swipe left calls prev, one to the right calls next, and one downward closes
        // the modal.
        swipe(-150f, 10f)
        assertTrue(lastScript().contains("window.gkiosk.prevAlbumImg()"))
        swipe(150f, -10f)
        assertTrue(lastScript().contains("window.gkiosk.nextAlbumImg()"))
        swipe(10f, 150f)
        assertTrue(lastScript().contains("window.gkiosk.closeModal(true)"))
        // Shorter than the thresholds: nothing is called.
        swipe(-40f, 0f)
        swipe(0f, -90f)
        assertTrue(lastScript().contains("window.gkiosk.closeModal(true)"))
        // A touch with no movement counts as a tap and toggles the page's modal UI.
        swipe(0f, 0f)
        assertTrue(lastScript().contains("window.gkiosk.setModalUIVisible("))

        // Over a plain video surface, which takes no touch, the overlay follows the touch itself.
        (overlay.getChildAt(0) as PlayerView).useController = false
        shadowOf(Looper.getMainLooper()).idle() // its controls hide, and the page hears of it
        swipe(-150f, 10f)
        assertTrue(lastScript().contains("window.gkiosk.prevAlbumImg()"))
        swipe(0f, 0f)
        assertTrue(lastScript().contains("window.gkiosk.setModalUIVisible("))
    }

    @Test
    fun givesEveryResourceThatRJavaNamesRJavasValue() {
        val resources = RuntimeEnvironment.getApplication().resources
        var found = 0
        for (type in R::class.java.classes) for (field in type.fields) {
            // Style field names use underscores where the resource names use dots, so the name is
            // converted before the lookup.
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            val id = resources.getIdentifier(name, type.simpleName, "com.ralledor.kiosk")
            // Every R field whose name the resources know must carry the same id.
            if (id != 0) assertEquals(field.name, field.getInt(null), id).also { found++ }
        }
        // Exactly 50 names resolve, so adding or removing a resource changes this count.
        assertEquals(50, found)
    }
}
