package ru.galbetia.edinymshagom

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

// Передаёт изменения системных отступов вместе с исходными значениями
// в обработчик MainActivity.
class MainActivityLambda22(val target: View,
            val initialLeft: Int,
            val initialTop: Int,
            val initialRight: Int,
            val initialBottom: Int,
            val initialEnd: Int,
            val items: List<View>,
            val activity: MainActivity,
            val values: Map<View, Int>) : OnApplyWindowInsetsListener {
  /**
   * The initial padding values are fixed at construction and passed unchanged on every call. The
   * handler's result is returned as-is, so it decides which insets remain.
   */
  override fun onApplyWindowInsets(v: View, i: WindowInsetsCompat) = onWindowInsets(
            target,
            initialLeft,
            initialTop,
            initialRight,
            initialBottom,
            initialEnd,
            items,
            activity,
            values,
            v,
            i,
        )
}
