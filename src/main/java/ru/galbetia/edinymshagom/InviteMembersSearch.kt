/*
 * Runs one team-member search for an invite dialog and lists the users it finds as invite buttons.
 * Each instance holds the generation number that was current when it was made. The shared counter
 * is bumped on every text change, so results or errors from an outdated query, or for a closed
 * dialog, are dropped. Tapping a user's button disables it and sends that user an invitation for
 * the team in the activity's lifecycle scope.
 */
package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject

class InviteMembersSearch(
    private val text: String,
    private val activity: MainActivity,
    private val generation: Int,
    private val searchGeneration: Ref.IntRef,
    private val dialog: AlertDialog,
    private val statusView: TextView,
    private val results: LinearLayout,
    private val searchButton: Button,
    private val teamId: Int
) {
    suspend fun search() {
        try {
            // The query text is URL-encoded so that spaces and non-ASCII letters survive in the
            // query string.
            val encoded = URLEncoder.encode(text, "UTF-8")
            showResults(activity.get("/api/teams/search?q=$encoded", activity.sessionCookie))
        } catch (error: Exception) {
            if (generation == searchGeneration.element && dialog.isShowing) {
                statusView.text = "Не удалось выполнить поиск. Попробуйте ещё раз."
            }
        } finally {
            // The button is re-enabled on success, on error and on a stale result alike.
            searchButton.isEnabled = true
        }
    }

    private fun showResults(result: String) {
        // The result is parsed before the staleness check, so malformed JSON throws here and
        // reaches the catch in search.
        val users = JSONObject(result).optJSONArray("users")
        // Drop results of a search that was superseded or whose dialog is closed
        if (generation != searchGeneration.element || !dialog.isShowing) return
        if (users == null || users.length() == 0) {
            statusView.text = "Свободные участники не найдены"
            return
        }
        statusView.text = "Выберите участников"
        for (position in 0 until users.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val user = users.optJSONObject(position) ?: continue
            val button = Button(activity).apply {
                text = "${user.optString("full_name")}\nПригласить"
                isAllCaps = false
                textSize = 13f
                gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                setTextColor(Color.rgb(7, 91, 167))
                setBackgroundResource(R.drawable.welcome_text_button)
                setOnClickListener { view ->
                    view.isEnabled = false
                    activity.lifecycleScope.launch {
                        activity.sendInvitation(teamId, user, view)
                    }
                }
            }
            results.addView(
                button,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(activity.resources.displayMetrics.density, 60)
                ).apply {
                    topMargin = dp(activity.resources.displayMetrics.density, 6)
                }
            )
        }
    }
}
