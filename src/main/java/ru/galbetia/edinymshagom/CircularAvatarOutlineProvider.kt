/*
 * Clips a view to a circle whose diameter is the view's shorter side, centred along the longer
 * side.
 */
package ru.galbetia.edinymshagom

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Обрезает аватарку по кругу, вписанному в центр view.
class CircularAvatarOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(target: View, outline: Outline) {
        val diameter = minOf(target.width, target.height)
        // For a 200×100 view, the diameter is 100, left is 50 and top is 0, so the oval spans 50
        // to 150 horizontally.
        val left = (target.width - diameter) / 2
        val top = (target.height - diameter) / 2
        outline.setOval(left, top, left + diameter, top + diameter)
    }
}
