package com.ralledor.kiosk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts the app under Robolectric (README: the start command); not part of the test suite.
// Given -Dkiosk.folder=DIR, it makes the page's first call, readFolderSync(DIR), and prints the answer.
@RunWith(RobolectricTestRunner::class)
class KioskStart {

    @Test
    fun start() {
        val activity = Kiosk.launch().get()
        val webView = Kiosk.webView(activity)
        println("Kiosk page: " + shadowOf(webView).lastLoadedUrl)
        println("Bridge: NovaAndroidBridge = " + Kiosk.bridge(activity).javaClass.name)
        val folder = System.getProperty("kiosk.folder") ?: return
        println("readFolderSync($folder): " + Kiosk.bridge(activity).readFolderSync(folder))
    }
}
