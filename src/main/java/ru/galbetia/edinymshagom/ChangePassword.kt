/*
 * Sends the current and new passwords to the profile endpoint and reports the outcome in the
 * profile status line. The dialog closes only on success.
 */
package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

internal suspend fun MainActivity.changePassword(
    current: EditText,
    next: EditText,
    dialog: AlertDialog
) {
    try {
        // Any exception from post, or from the code below it, goes to the catch block, so the
        // success text is shown only after the request returns.
        post(
            "/api/profile/password",
            JSONObject()
                .put("currentPassword", current.text.toString())
                .put("newPassword", next.text.toString())
                .toString(),
            sessionCookie
        )
        with(findViewById<TextView>(R.id.profileStatus)) {
            setTextColor(Color.rgb(38, 133, 90))
            text = "Пароль изменён"
        }
        dialog.dismiss()
    } catch (e: Exception) {
        with(findViewById<TextView>(R.id.profileStatus)) {
            setTextColor(Color.rgb(176, 75, 75))
            text = friendlyError(e, "Не удалось изменить пароль")
        }
        // Re-enabling the confirm button lets the user retry from the same dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    }
}
