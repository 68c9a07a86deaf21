/*
 * Sends a picked image as the avatar. The image is rendered to a data URL and posted with the
 * session cookie, then both participant screens are reloaded before the dialog closes.
 */
package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject

class AvatarUpload(
    private val activity: MainActivity,
    private val uri: Uri,
    private val preview: ImageView,
    private val dialog: AlertDialog
) {
    suspend fun upload() {
        try {
            // A null render returns silently and leaves the dialog open.
            val dataUrl = activity.renderAvatarDataUrl(uri, preview) ?: return
            val body = JSONObject().put("dataUrl", dataUrl).toString()
            activity.post("/api/profile/avatar", body, activity.sessionCookie)
            activity.loadParticipantHome()
            activity.loadProfileScreen()
            // The dialog is dismissed last, so a failed post or reload keeps it open with the
            // error shown.
            dialog.dismiss()
        } catch (error: Exception) {
            activity.findViewById<TextView>(R.id.participantStatus).text =
                error.message ?: "Не удалось сохранить аватар"
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        }
    }
}
