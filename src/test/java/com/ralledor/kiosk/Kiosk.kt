package com.ralledor.kiosk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView

import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

// Starts the app as a device's launcher does, and plays the kiosk page's part.
object Kiosk {

    fun launch(): ActivityController<MainActivity> {
        // Robolectric has no external storage until a folder is added.
        ShadowEnvironment.addExternalDir("kiosk")
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<Activity>
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(activity, intent).setup() as ActivityController<MainActivity>
    }

    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.novaWebView)

    fun bridge(activity: MainActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("NovaAndroidBridge") as MainActivity.WebAppInterface

    fun jpeg(file: File) = file.also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }

    // A real two-second video of 16 x 16 pixels.
    fun clip(folder: TemporaryFolder) =
        File(Kiosk::class.java.getResource("/clip.mp4")!!.toURI()).copyTo(File(folder.root, "clip.mp4")).path

    // The next activity of that type that the given one started, passing over others (the storage settings).
    fun started(activity: Activity, type: Class<*>): Intent {
        var intent = shadowOf(activity).nextStartedActivity
        while (intent.component?.className != type.name) intent = shadowOf(activity).nextStartedActivity
        return intent
    }

    fun mediaUrl(path: String) = "http://kiosk.example/local_media/?path=" + Uri.encode(path)

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // Runs the main looper until the condition holds, for work that background threads hand back to it.
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }
}
