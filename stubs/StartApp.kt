/*
 * The start, not a test of the app: launches MainActivity in Robolectric (the host) against the API
 * stand-in and prints what the first screen shows. The README's start command runs it.
 */
package stubs

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.galbetia.edinymshagom.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = ApiServer().start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println("MainActivity shows:")
            show(activity.findViewById(android.R.id.content))
        } finally {
            server.stop()
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> println("  [${view.text.ifEmpty { view.hint }}: ____]")
            is Button -> println("  [${view.text}]")
            is TextView -> if (view.text.isNotEmpty()) println("  ${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
