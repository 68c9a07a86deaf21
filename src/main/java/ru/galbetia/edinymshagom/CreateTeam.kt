/*
 * Creates a team from the given name and the chosen category, then closes the dialog, reloads the
 * profile and opens the invite dialog for the new team.
 */
package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

internal suspend fun MainActivity.createTeam(
    name: String,
    categories: List<Pair<String, String>>,
    categoryInput: Spinner,
    dialog: AlertDialog,
    nameInput: EditText
) {
    try {
        val response = post(
            "/api/teams",
            JSONObject()
                .put("name", name)
                .put("category", categories[categoryInput.selectedItemPosition].second)
                .toString(),
            sessionCookie
        )
        val payload = JSONObject(response.first)
        dialog.dismiss()
        loadProfileScreen()
        // optInt returns 0 if the response has no teamId.
        showInviteMembersDialog(payload.optInt("teamId"))
    } catch (e: Exception) {
        // The error goes on the name field, with a fixed fallback when the exception has no
        // message.
        nameInput.error = e.message ?: "Не удалось создать команду"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    }
}
