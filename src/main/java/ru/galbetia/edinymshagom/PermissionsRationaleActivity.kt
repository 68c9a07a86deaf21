/*
 * Shows a single screen of text stating that step data only feeds tournament and team-rating
 * points and is not passed to third parties.
 */
package ru.galbetia.edinymshagom

import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = TextView(this).apply {
            text =
                "Единым шагом использует данные о шагах только для расчёта баллов турнира и командного рейтинга. " +
                    "Данные не передаются третьим лицам."
            textSize = 18f
            // These padding values are raw pixels, not dp.
            setPadding(32, 48, 32, 48)
        }
        setContentView(view)
    }
}
