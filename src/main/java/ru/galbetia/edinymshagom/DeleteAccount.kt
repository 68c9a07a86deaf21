/*
 * Deletes the account once the password is confirmed, then logs the participant out.
 */
package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.widget.EditText
import org.json.JSONObject

internal suspend fun MainActivity.deleteAccount(
    password: EditText,
    dialog: AlertDialog
) {
    try {
        post(
            "/api/profile/delete",
            JSONObject()
                .put("currentPassword", password.text.toString())
                .put("confirmation", "DELETE")
                .toString(),
            sessionCookie
        )
        // The password field is cleared before the dialog closes and the logout runs.
        password.text.clear()
        dialog.dismiss()
        logoutParticipant()
    } catch (e: Exception) {
        password.error = friendlyError(e, "Не удалось удалить аккаунт")
        // On failure, both buttons and cancelling are restored so the user can retry or back out.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
        dialog.setCancelable(true)
    }
}
