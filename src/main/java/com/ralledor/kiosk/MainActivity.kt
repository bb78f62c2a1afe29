/*
 * Hosts a full-screen kiosk web page in a WebView and links it to native Android features in both
 * directions. Page scripts call the WebAppInterface bridge to scan storage folders into a JSON
 * catalog, open native gallery or video screens, and place an ExoPlayer video in an overlay drawn
 * over the page. Native code calls back into the page through window.gkiosk functions via
 * evaluateJavascript. Catalog media is addressed through local-media URLs that
 * shouldInterceptRequest answers directly from external storage, creating and caching JPEG
 * thumbnails when is_thumb=1 is present. The embedded player and its view are created lazily,
 * paused and resumed with the activity, and released in onDestroy.
 */
package com.ralledor.kiosk

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the page loads, so every bridge call and overlay callback can
     * use it.
     */
    private lateinit var webView: WebView
    /**
     * Both stay null until the first playEmbeddedVideo call and are then reused for later videos;
     * the player is set back to null in onDestroy after release.
     */
    private var embeddedPlayer: ExoPlayer? = null
    private var embeddedPlayerView: PlayerView? = null
    /**
     * Bound in onCreate; onResume reads its visibility, which is safe only because onResume always
     * runs after onCreate.
     */
    private lateinit var embeddedVideoOverlay: EmbeddedVideoOverlayContainer

    /**
     * Request code passed to requestPermissions on devices below Android 11.
     */
    private val STORAGE_PERMISSION_CODE = 100
    private val KIOSK_URL = "http://kiosk.example/gkiosk/"

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keeps the display awake while this activity's window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        setContentView(R.layout.activity_main)
        hideSystemUI()
        
        // Only launches a prompt or a settings screen and does not wait for the answer, so the
        // WebView is set up and the page loads in the meantime.
        checkPermissionsAndRequest()

        webView = findViewById(R.id.novaWebView)
        // فعال سازی شتاب سخت‌افزاری وب‌ویو
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        // The overlay turns gestures into calls on the page's window.gkiosk object. Each script
        // checks that the object exists and swallows errors, so gestures made before the page
        // script is ready do nothing.
        embeddedVideoOverlay = findViewById(R.id.embeddedVideoOverlay)

        // ارسال حرکات روی ویدیوی جاسازی‌شده به صفحه وب
        embeddedVideoOverlay.onSwipeLeft = {
            webView.evaluateJavascript("try { if (window.gkiosk) window.gkiosk.prevAlbumImg(); } catch(e) {}", null)
        }
        // Swipe right moves to the next album item and swipe left to the previous one.
        embeddedVideoOverlay.onSwipeRight = {
            webView.evaluateJavascript("try { if (window.gkiosk) window.gkiosk.nextAlbumImg(); } catch(e) {}", null)
        }
        embeddedVideoOverlay.onVerticalSwipeClose = {
            webView.evaluateJavascript("try { if (window.gkiosk) window.gkiosk.closeModal(true); } catch(e) {}", null)
        }
        // The controller visibility is read at the moment of the tap and passed to the page as a
        // JavaScript true or false literal.
        embeddedVideoOverlay.onSingleTap = {
            val isUIVisible = embeddedPlayerView?.isControllerFullyVisible == true
            webView.evaluateJavascript("try { if (window.gkiosk && window.gkiosk.setModalUIVisible) window.gkiosk.setModalUIVisible($isUIVisible); } catch(e) {}", null)
        }

        val webSettings: WebSettings = webView.settings
        // JavaScript and DOM storage are needed for the page script and the bridge. Mixed content
        // is always allowed, so an https page can still load plain-http resources such as the
        // local-media URLs.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // Exposed to page scripts as window.NovaAndroidBridge. Only @JavascriptInterface methods
        // can be called, and they run on a WebView background thread, which is why most of them
        // switch to runOnUiThread before touching views.
        webView.addJavascriptInterface(WebAppInterface(), "NovaAndroidBridge")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs after every page load, including reloads, so page scripts can detect the
                // app through __NOVA_ANDROID_APP__ and reach the bridge under a second name. The
                // bare-identifier fallback applies only when the window property lookup left the
                // alias empty.
                webView.evaluateJavascript("""
                    (function(){
                      try { window.__NOVA_ANDROID_APP__ = true; } catch(e) {}
                      try { window.__NOVA_ANDROID_BRIDGE__ = window.NovaAndroidBridge; } catch(e) {}
                      try { if (!window.__NOVA_ANDROID_BRIDGE__) window.__NOVA_ANDROID_BRIDGE__ = NovaAndroidBridge; } catch(e) {}
                    })();
                """.trimIndent(), null)
            }

            // WebView calls this on a background thread, so the blocking file, decoder and Glide
            // work below does not stall the UI. Returning the super result lets WebView load the
            // URL normally.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url?.toString() ?: ""
                if (url.startsWith("http://kiosk.example/local_media/?path=")) {
                    try {
                        val isThumb = url.contains("&is_thumb=1")
                        // Example: path=%2Fsdcard%2FA.jpg&is_thumb=1 gives %2Fsdcard%2FA.jpg,
                        // which decodes to /sdcard/A.jpg. Uri.encode in the folder scan turns any
                        // & in a file name into %26, so that & cannot end the path early.
                        val pathPart = url.substringAfter("path=").substringBefore("&is_thumb=1")
                        val decodedPath = Uri.decode(pathPart)
                        // The canonical path resolves .. segments and symlinks before the prefix
                        // test. The required trailing separator also rejects the storage root
                        // itself and sibling paths that merely share its prefix; rejected files
                        // fall through to default loading.
                        val file = File(decodedPath)
                        
                        // فقط فایل‌های حافظه خارجی ارائه می‌شوند، نه فایل‌های خصوصی برنامه
                        if (file.exists() && file.canonicalPath.startsWith(Environment.getExternalStorageDirectory().canonicalPath + File.separator)) {
                            val extension = file.extension.lowercase()
                            // Every video extension is reported as video/mp4 whatever its real
                            // container is; the folder scan uses the same table.
                            val mimeType = when (extension) {
                                "jpg", "jpeg" -> "image/jpeg"
                                "png" -> "image/png"
                                "webp" -> "image/webp"
                                "pdf" -> "application/pdf"
                                "mp4", "webm", "mkv", "mov", "avi" -> "video/mp4"
                                else -> "application/octet-stream"
                            }

                            // بندانگشتی‌ها یک بار ساخته و در کش نگهداری می‌شوند
                            if (isThumb && (mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
                                // Thumbnails live in app cache storage, so the system may delete
                                // them and they are then regenerated on demand.
                                val cacheFolder = File(applicationContext.cacheDir, "nova_thumbs_fast")
                                if (!cacheFolder.exists()) cacheFolder.mkdirs()
                                
                                // The name is built from the path hash and the byte length, so
                                // replacing a file with one of a different size produces a new
                                // entry. Example: hash -812 and length 2048 give t_-812_2048.jpg.
                                // The hash can be negative.
                                val safeName = "t_${file.absolutePath.hashCode()}_${file.length()}.jpg"
                                val cachedFile = File(cacheFolder, safeName)

                                // A zero-length cache file counts as missing and is rebuilt.
                                if (!cachedFile.exists() || cachedFile.length() == 0L) {
                                    try {
                                        var finalBitmap: android.graphics.Bitmap? = null
                                        
                                        // اگر ویدیو بود فریم سینمایی ثانیه 1.5
                                        if (mimeType.startsWith("video/")) {
                                            // getFrameAtTime takes microseconds, so 1500000 is 1.5
                                            // s. If no frame exists there, for example in a clip
                                            // shorter than that, the nearest sync frame to 0 is
                                            // used instead.
                                            val retriever = android.media.MediaMetadataRetriever()
                                            try {
                                                retriever.setDataSource(file.absolutePath)
                                                finalBitmap = retriever.getFrameAtTime(1500000, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                                                    ?: retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                                            } catch (e: Exception) {
                                            } finally {
                                                // Released in finally so the native retriever is
                                                // freed even when setDataSource throws.
                                                retriever.release()
                                            }
                                        }

                                        // اگر عکس بود با Glide در اندازه 600 پیکسل
                                        if (finalBitmap == null && (mimeType.startsWith("image/"))) {
                                            try {
                                                // submit().get() blocks until decoding finishes,
                                                // which Glide allows only off the main thread. This
                                                // is acceptable here because of the background
                                                // thread noted above. The bitmap is requested for a
                                                // 600×600 target.
                                                finalBitmap = com.bumptech.glide.Glide.with(applicationContext)
                                                    .asBitmap()
                                                    .load(file.absolutePath)
                                                    .override(600, 600)
                                                    .submit()
                                                    .get()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }

                                        if (finalBitmap != null) {
                                            // ابتدا در فایل موقت نوشته و سپس جایگزین می‌شود
                                            val tempFile = File(cacheFolder, "$safeName.tmp")
                                            // The JPEG is written at quality 90 to a .tmp file and
                                            // then renamed, so a request never sees a half-written
                                            // cached thumbnail under its final name.
                                            val fos = FileOutputStream(tempFile)
                                            finalBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos)
                                            fos.close()
                                            tempFile.renameTo(cachedFile)
                                        }
                                    } catch (e: Exception) {
                                    }
                                }

                                // If no thumbnail could be produced, control falls through and the
                                // original file is served instead. max-age 31536000 is 365 × 86400
                                // seconds.
                                if (cachedFile.exists() && cachedFile.length() > 0L) {
                                    return WebResourceResponse(
                                        "image/jpeg", null, 200, "OK",
                                        mutableMapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "public, max-age=31536000"),
                                        FileInputStream(cachedFile)
                                    )
                                }
                            }

                            // The CORS header lets page scripts read the response from another
                            // origin, for example through fetch or a canvas.
                            return WebResourceResponse(
                                mimeType, null, 200, "OK",
                                mutableMapOf("Access-Control-Allow-Origin" to "*"),
                                FileInputStream(file)
                            )
                        }
                    } catch (e: Exception) {
                        // Any exception, such as a missing or unreadable file, is logged, and the
                        // URL is then requested normally through super.
                        e.printStackTrace()
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // TLS certificate errors cancel the load instead of proceeding.
                handler?.cancel()
            }
        }

        // حمایت از توابع alert و confirm
        webView.webChromeClient = WebChromeClient()

        // Loaded last, after the client, chrome client and bridge are attached, so the first page
        // already sees all of them.
        webView.loadUrl(KIOSK_URL)
    }

    private fun checkPermissionsAndRequest() {
        // On Android 11 and above, all-files access is granted only through a settings screen, so
        // the app opens it when access is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                } catch (e: Exception) {
                    // Falls back to the general all-files access list if the app-specific screen
                    // cannot be opened for this package.
                    startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                }
            }
        } else {
            // Below Android 11, the read and write storage permissions are requested together at
            // runtime.
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), STORAGE_PERMISSION_CODE)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again whenever the window regains focus, for example after a
        // dialog or another activity has covered it.
        if (hasFocus) hideSystemUI()
    }

    override fun onPause() {
        super.onPause()
        // Pausing here pairs with onResume, which restarts only a video that is still on screen.
        embeddedPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes only if the overlay is visible and the player has finished preparing; a
        // stopped or hidden video stays stopped.
        if (embeddedVideoOverlay.visibility == View.VISIBLE && embeddedPlayer?.playbackState == Player.STATE_READY) {
            embeddedPlayer?.playWhenReady = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release frees the decoder; nulling the field stops later calls from reaching a released
        // player.
        embeddedPlayer?.release()
        embeddedPlayer = null
    }

    private fun hideSystemUI() {
        // Sticky immersive hides the status and navigation bars; a swipe shows them briefly, and
        // they hide again on their own.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * As an inner class, the bridge reads the activity's webView, player and overlay fields
     * directly.
     */
    inner class WebAppInterface {

        @JavascriptInterface
        fun exitApp() {
            // The WebView is destroyed and the task removed from recents before the process is
            // terminated.
            runOnUiThread {
                webView.destroy()
                finishAndRemoveTask()
                System.exit(0)
            }
        }

        @JavascriptInterface
        fun openNativeGallery(jsonArray: String, startIndex: Int) {
            runOnUiThread {
                // The media list is stored through setSharedMediaData before the activity starts,
                // and only the index goes in the intent.
                NativeViewerActivity.setSharedMediaData(jsonArray)
                val intent = Intent(this@MainActivity, NativeViewerActivity::class.java)
                intent.putExtra("START_INDEX", startIndex)
                startActivity(intent)
                // Zero animations make the viewer appear without a transition.
                overridePendingTransition(0, 0)
            }
        }

        @JavascriptInterface
        fun openNativeGalleryWithPos(jsonArray: String, startIndex: Int, thumbPos: String) {
            runOnUiThread {
                NativeViewerActivity.setSharedMediaData(jsonArray)
                val intent = Intent(this@MainActivity, NativeViewerActivity::class.java)
                intent.putExtra("START_INDEX", startIndex)
                // THUMB_POS is passed on exactly as the page supplied it, without parsing.
                intent.putExtra("THUMB_POS", thumbPos)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        }

        @JavascriptInterface
        fun playNativeVideo(videoUrlOrPath: String) {
            runOnUiThread {
                var finalPath = videoUrlOrPath
                if (finalPath.startsWith("http://kiosk.example/local_media/?path=")) {
                    // Keeps only the path parameter; everything after the first &, such as
                    // is_thumb, is dropped, and the rest is decoded to a file path.
                    val pathPart = finalPath.substringAfter("path=").substringBefore("&")
                    finalPath = Uri.decode(pathPart)
                }
                val intent = Intent(this@MainActivity, VideoPlayerActivity::class.java)
                intent.putExtra("VIDEO_PATH", finalPath)
                startActivity(intent)
            }
        }

        @JavascriptInterface
        fun playEmbeddedVideo(videoUrlOrPath: String, x: Int, y: Int, width: Int, height: Int) {
            runOnUiThread {
                try {
                    var finalPath = videoUrlOrPath
                    if (finalPath.startsWith("http://kiosk.example/local_media/?path=")) {
                        val pathPart = finalPath.substringAfter("path=").substringBefore("&")
                        finalPath = Uri.decode(pathPart)
                    }

                    val finalUri = if (finalPath.startsWith("/")) {
                        Uri.fromFile(File(finalPath))
                    } else {
                        Uri.parse(finalPath)
                    }

                    val density = resources.displayMetrics.density
                    // Example: 12 dp at density 2.0 gives a 24 px corner radius, clipped through
                    // the overlay's outline.
                    val cornerRadiusPx = 12f * density

                    // The view is built only once; later calls reuse it and just move the overlay
                    // and replace the media item.
                    if (embeddedPlayerView == null) {
                        embeddedVideoOverlay.outlineProvider = CornerOutlineProvider(cornerRadiusPx)
                        embeddedVideoOverlay.clipToOutline = true

                        val newPlayerView = PlayerView(this@MainActivity)
                        newPlayerView.useController = true
                        newPlayerView.setBackgroundColor(Color.BLACK)
                        
                        // Controller show and hide events are sent to the page so it can show or
                        // hide its own modal UI in step.
                        newPlayerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                            val isUIVisible = visibility == View.VISIBLE
                            webView.evaluateJavascript("try { if (window.gkiosk && window.gkiosk.setModalUIVisible) window.gkiosk.setModalUIVisible($isUIVisible); } catch(e) {}", null)
                        })

                        embeddedPlayerView = newPlayerView
                        embeddedVideoOverlay.addView(newPlayerView, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        ))
                    }

                    // The overlay is positioned before playback starts, so the first frame already
                    // appears over the page area.
                    positionEmbeddedOverlay(x, y, width, height)

                    if (embeddedPlayer == null) {
                        val newPlayer = ExoPlayer.Builder(this@MainActivity).build()
                        embeddedPlayer = newPlayer
                        // The view is created before the player, so this assignment always has a
                        // view to attach to on first use.
                        embeddedPlayerView?.player = newPlayer

                        newPlayer.addListener(EmbeddedPlayerListener(this@MainActivity))
                    }

                    // setMediaItem replaces whatever was loaded before, so starting a new video
                    // drops the previous one.
                    embeddedPlayer?.setMediaItem(MediaItem.fromUri(finalUri))
                    embeddedPlayer?.prepare()
                    embeddedPlayer?.playWhenReady = true
                    embeddedVideoOverlay.visibility = View.VISIBLE
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JavascriptInterface
        fun updateEmbeddedVideoRect(x: Int, y: Int, width: Int, height: Int) {
            runOnUiThread {
                try {
                    // Rectangle updates that arrive after the video was stopped are ignored.
                    if (embeddedVideoOverlay.visibility != View.VISIBLE) return@runOnUiThread
                    positionEmbeddedOverlay(x, y, width, height)
                } catch (e: Exception) {}
            }
        }

        private fun positionEmbeddedOverlay(x: Int, y: Int, width: Int, height: Int) {
            val rootView = embeddedVideoOverlay.parent

            // Values are used as raw pixels. If the current params are not FrameLayout params, new
            // ones are created. Example: x=40, y=100, 640×360 gives a 640×360 box offset 40 px
            // from the left and 100 px from the top.
            val params = embeddedVideoOverlay.layoutParams as? FrameLayout.LayoutParams
                ?: FrameLayout.LayoutParams(width, height)

            params.width = width
            params.height = height
            params.leftMargin = x
            params.topMargin = y

            embeddedVideoOverlay.layoutParams = params
            // Asks the parent to lay out again so the new margins take effect.
            rootView?.requestLayout()
        }

        @JavascriptInterface
        fun stopEmbeddedVideo() {
            runOnUiThread {
                try {
                    // stop rather than release keeps the player for the next playEmbeddedVideo
                    // call.
                    embeddedPlayer?.stop()
                    embeddedVideoOverlay.visibility = View.GONE
                } catch (e: Exception) {}
            }
        }

        @JavascriptInterface
        fun readFolderSync(path: String): String {
            // Runs on the bridge thread and returns the JSON as a string, so the calling page
            // script waits for the whole scan to finish.
            return performFolderScan(path)
        }

        @JavascriptInterface
        fun readFolderAsync(path: String, requestId: String) {
            // The scan runs on a new thread. The result is posted to the WebView because
            // evaluateJavascript must be called on the UI thread; requestId is echoed back so the
            // page can match the reply to its request.
            Thread {
                val resultJson = performFolderScan(path)
                webView.post {
                    webView.evaluateJavascript("try { if (window.gkiosk && window.gkiosk.onFolderScanResult) window.gkiosk.onFolderScanResult('$requestId', $resultJson); } catch(e) {}", null)
                }
            }.start()
        }

        /**
         * Locked on the bridge instance because both counters are shared fields; without the lock,
         * a sync scan and an async scan could interleave their IDs.
         */
        @Synchronized
        private fun performFolderScan(path: String): String {
            return try {
                val rootDir = File(path)
                if (rootDir.exists() && rootDir.isDirectory) {
                    // Counters restart for each scan, so IDs are unique within one result only.
                    folderIdCounter = 1
                    fileIdCounter = 1
                    val rootResponse = JSONObject()
                    val filesArray = JSONArray()
                    val foldersArray = JSONArray()

                    scanDirectoryRecursively(rootDir, 0, foldersArray, filesArray)

                    rootResponse.put("files", filesArray)
                    rootResponse.put("cats", foldersArray)
                    rootResponse.put("tags", JSONArray())

                    val outputJson = JSONObject()
                    outputJson.put("success", true)
                    outputJson.put("data", rootResponse)
                    outputJson.toString()
                } else {
                    "{\"success\":false, \"message\":\" \"}"
                }
            } catch (e: Exception) {
                "{\"success\":false, \"message\":\"${e.message}\"}"
            }
        }

        /**
         * Declared after use, which Kotlin allows for members.
         */
        private var folderIdCounter = 1
        private var fileIdCounter = 1

        private fun scanDirectoryRecursively(directory: File, parentId: Int, foldersArray: JSONArray, filesArray: JSONArray) {
            // listFiles returns null for unreadable directories; their contents are then skipped
            // without an error.
            val files = directory.listFiles() ?: return
            val supportedExtensions = setOf("jpg", "jpeg", "png", "webp", "pdf", "mp4", "mkv", "mov", "avi", "webm")

            for (file in files) {
                // Entries starting with a dot, and entries the system marks as hidden, are left
                // out along with everything inside them.
                if (file.isHidden || file.name.startsWith(".")) continue

                if (file.isDirectory) {
                    // Folder IDs are assigned in depth-first order: a folder gets its ID before
                    // its children are scanned. Top-level folders get parent 0, and IDs start at
                    // 1.
                    val currentFolderId = folderIdCounter++
                    
                    val categoryNode = JSONObject()
                    categoryNode.put("id", currentFolderId)
                    categoryNode.put("name", file.name)
                    categoryNode.put("parent", parentId)
                    foldersArray.put(categoryNode)

                    scanDirectoryRecursively(file, currentFolderId, foldersArray, filesArray)
                    
                } else if (file.isFile) {
                    val ext = file.name.substringAfterLast('.', "").lowercase()
                    if (supportedExtensions.contains(ext)) {
                        val fileNode = JSONObject()
                        // Example: lastModified 5000 with counter value 3 gives "5000_3". The
                        // counter alone keeps IDs unique within one scan.
                        fileNode.put("id", "${file.lastModified()}_${fileIdCounter++}")
                        
                        // استخراج اطلاعات از بخش‌های نام فایل که با _ جدا شده‌اند
                        val cleanName = file.name.substringBeforeLast(".")
                        // The file name is split into positional fields on underscores. Example:
                        // Shirt_Cotton_Red_New_Summer.jpg gives title Shirt, fabric Cotton, colors
                        // Red, tag New and desc Summer. Fields past the fifth are ignored, and a
                        // name without underscores becomes just the title.
                        val parts = cleanName.split("_")
                        
                        val titlePart = if (parts.isNotEmpty()) parts[0] else cleanName
                        val fabricPart = if (parts.size > 1) parts[1] else ""
                        val colorPart = if (parts.size > 2) parts[2] else ""
                        val tagPart = if (parts.size > 3) parts[3] else ""
                        // With fewer than five parts, desc gets a fixed escaped text, the same one
                        // later stored as size.
                        val descPart = if (parts.size > 4) parts[4] else "\u0641\u0627\u06cc\u0644 \u0622\u0641\u0644\u0627\u06cc\u0646"

                        fileNode.put("name", titlePart)
                        fileNode.put("title", titlePart)
                        fileNode.put("fabric", fabricPart)
                        fileNode.put("colors", colorPart)
                        fileNode.put("tag", tagPart)
                        fileNode.put("desc", descPart)

                        // Example: /sdcard/A B.jpg is encoded to %2Fsdcard%2FA%20B.jpg, which
                        // shouldInterceptRequest decodes back to the same path.
                        val encodedPath = Uri.encode(file.absolutePath)
                        val mediaUrl = "http://kiosk.example/local_media/?path=$encodedPath"

                        fileNode.put("url", mediaUrl)

                        val mime = when (ext) {
                            "jpg", "jpeg" -> "image/jpeg"
                            "png" -> "image/png"
                            "webp" -> "image/webp"
                            "pdf" -> "application/pdf"
                            "mp4", "webm", "mkv", "mov", "avi" -> "video/mp4"
                            else -> "image/jpeg"
                        }
                        fileNode.put("mime", mime)

                        // For images and videos, thumb points to the same URL with is_thumb=1, so
                        // shouldInterceptRequest creates or serves the cached JPEG; PDFs use the
                        // full URL.
                        fileNode.put("thumb", if (mime.startsWith("image/") || mime.startsWith("video/")) 
                            "$mediaUrl&is_thumb=1" else mediaUrl)
                            
                        val catsArray = JSONArray()
                        // Files directly in the scanned root get an empty cats array, since 0 is
                        // not a real folder ID.
                        if (parentId > 0) {
                            catsArray.put(parentId)
                        }
                        fileNode.put("cats", catsArray)

                        fileNode.put("size", "\u0641\u0627\u06cc\u0644 \u0622\u0641\u0644\u0627\u06cc\u0646")

                        filesArray.put(fileNode)
                    }
                }
            }
        }
    }

}
