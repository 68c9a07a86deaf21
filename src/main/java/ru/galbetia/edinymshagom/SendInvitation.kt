/*
 * Invites one person to a team and shows the result on the pressed button's label.
 */
package ru.galbetia.edinymshagom

import android.view.View
import android.widget.Button
import org.json.JSONObject

internal suspend fun MainActivity.sendInvitation(teamId: Int, person: JSONObject, buttonView: View) {
    try {
        post(
            "/api/teams/invitations",
            JSONObject()
                .put("teamId", teamId)
                .put("userId", person.optInt("id"))
                .toString(),
            sessionCookie
        )
        (buttonView as? Button)?.text = "Приглашение отправлено"
    } catch (e: Exception) {
        (buttonView as? Button)?.text = e.message ?: "Ошибка"
        // The button is re-enabled only on failure, so a sent invitation cannot be repeated from
        // it.
        buttonView.isEnabled = true
    }
}
