/*
 * Keeps the target view's initial padding, the screen views and their bottom values captured at
 * construction. It forwards them unchanged with every insets callback to the top-level
 * onWindowInsets function, whose return value becomes the listener's result.
 */
package ru.galbetia.edinymshagom

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

// Передаёт изменения системных отступов вместе с исходными значениями
// в обработчик MainActivity.
class InsetsPaddingListener(val target: View,
            val initialLeft: Int,
            val initialTop: Int,
            val initialRight: Int,
            val initialBottom: Int,
            val initialEnd: Int,
            val screens: List<View>,
            val activity: MainActivity,
            val screenBottoms: Map<View, Int>) : OnApplyWindowInsetsListener {
  /**
   * Both the stored target and the view supplied by the framework are passed on, with the insets
   * last.
   */
  override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat) = onWindowInsets(
            target,
            initialLeft,
            initialTop,
            initialRight,
            initialBottom,
            initialEnd,
            screens,
            activity,
            screenBottoms,
            view,
            insets,
        )
}
