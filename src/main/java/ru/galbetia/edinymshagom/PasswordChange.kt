/*
 * Submits a password change with the current and new passwords and the session cookie. On success
 * the status turns green, says the password was changed, and all three fields are cleared. On
 * failure it shows the error message or a fallback. The submit button is re-enabled either way.
 */
package ru.galbetia.edinymshagom

import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

class PasswordChange(
    private val activity: MainActivity,
    private val current: String,
    private val next: String,
    private val passwordStatus: TextView,
    private val currentPassword: EditText,
    private val newPassword: EditText,
    private val confirmPassword: EditText,
    private val passwordButton: Button
) {
    suspend fun change() {
        try {
            val body = JSONObject()
                .put("currentPassword", current)
                .put("newPassword", next)
                .toString()
            activity.post("/api/profile/password", body, activity.sessionCookie)
            passwordStatus.setTextColor(Color.rgb(38, 133, 90))
            passwordStatus.text = "Пароль изменён"
            currentPassword.text.clear()
            newPassword.text.clear()
            confirmPassword.text.clear()
        } catch (error: Exception) {
            // Only the message changes here; the text colour is left as it was.
            passwordStatus.text = error.message ?: "Не удалось изменить пароль"
        } finally {
            passwordButton.isEnabled = true
        }
    }
}
