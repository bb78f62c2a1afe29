package com.ralledor.kiosk

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Gives the view a rounded rectangle of its own size; with clipToOutline the embedded video is clipped to it.
class CornerOutlineProvider(private val radiusPx: Float) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
    }
}
