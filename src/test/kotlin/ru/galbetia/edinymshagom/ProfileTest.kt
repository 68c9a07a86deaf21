/*
 * Drives the profile screen of signed-in user 1 through the app and checks both the screen and the
 * API server's stored record for that user. Each test signs in, opens the profile and works a
 * dialog. The avatar tests answer the app's picker launch through Robolectric's activity shadow.
 * The password and deletion tests fill the dialog's text fields in order and press its positive
 * button. Success is read from the server's user record, and refusal from the status line, from
 * field errors, or from the dialog still showing with its buttons enabled.
 */
package ru.galbetia.edinymshagom

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    /**
     * Reads the texts of a container's direct children in display order; every child must be a
     * TextView, or the cast throws ClassCastException.
     */
    private fun lines(id: Int) = view<LinearLayout>(id).let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun profileOrdersCaptainFirstAndNewestDayFirst() {
        signIn()
        openProfile()
        assertEquals("anna@example.ru", text(R.id.profileEmail))
        // A day's points are its steps divided by 100 in whole points, so 12 500 and 9 000 steps
        // give 125 and 90, and the member line for user 1 shows their sum, 215.
        assertEquals(listOf("👑 Борис Ковалёв · 150 баллов", "Анна Смирнова · 215 баллов"), lines(R.id.profileMembersContainer))
        // The server sends days oldest first, because its day map is sorted by ISO date text, so
        // the newest-first order comes from the app. No-break spaces in the grouped numbers are
        // turned into plain spaces before comparing.
        assertEquals(listOf("2026-12-02: 12 500 шагов · 125 баллов", "2026-12-01: 9 000 шагов · 90 баллов"),
            lines(R.id.profileResults).map { it.replace('\u00a0', ' ') })
    }

    /**
     * Plays the image picker: the app's pending launch for a result is answered with RESULT_OK and
     * a file URI, then the dialog that follows is confirmed. The file does not have to exist, and
     * the failure test relies on that.
     */
    private fun pickAvatar(file: File): AlertDialog {
        signIn()
        openProfile()
        view<Button>(R.id.profileAvatarEdit).performClick()
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val picked = dialog as AlertDialog
        picked.positive.performClick()
        return picked
    }

    @Test
    fun avatarUploadSavesDataUrl() {
        val picked = pickAvatar(File("src/main/res/drawable/avatar_placeholder.png"))
        waitUntil { !picked.isShowing }
        // The server accepts any data:image/ prefix, so the JPEG prefix shows that the app
        // re-encodes the PNG before uploading it.
        assertTrue(server.users.getValue(1).avatar.startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun unreadableImageKeepsAvatarDialogOpen() {
        // missing.png does not exist, so opening it fails. The server's avatar stays at its
        // default empty text, and the dialog stays up for another pick.
        val picked = pickAvatar(File("missing.png"))
        waitUntil { text(R.id.profileStatus) == "Не удалось открыть изображение" }
        assertTrue(picked.isShowing)
        assertEquals("", server.users.getValue(1).avatar)
    }

    /**
     * Fills the dialog's fields in order as current, new and repeated password; zip silently drops
     * any values beyond the number of fields found.
     */
    private fun changePassword(current: String, next: String, repeat: String): AlertDialog {
        signIn()
        openProfile()
        view<Button>(R.id.profileSavePassword).performClick()
        val form = dialog as AlertDialog
        idle()
        form.edits().zip(listOf(current, next, repeat)).forEach { (field, value) -> field.setText(value) }
        form.positive.performClick()
        return form
    }

    @Test
    fun passwordChanges() {
        val form = changePassword("shag2026", "novyi2026", "novyi2026")
        waitUntil { !form.isShowing }
        assertEquals("Пароль изменён", text(R.id.profileStatus))
        // The server only takes a new password of at least six characters, which this one meets.
        assertEquals("novyi2026", server.users.getValue(1).password)
    }

    @Test
    fun wrongCurrentPasswordKeepsDialogForRetry() {
        val form = changePassword("wrong", "novyi2026", "novyi2026")
        waitUntil { text(R.id.profileStatus) == "Текущий пароль неверен" }
        assertTrue(form.isShowing && form.positive.isEnabled)
    }

    @Test
    fun differentRepeatIsRefusedBeforeAnyRequest() {
        val form = changePassword("wrong", "novyi2026", "novyi2027")
        idle()
        assertTrue(form.isShowing && form.positive.isEnabled)
        // A request would have brought the server's error about the wrong current password.
        assertEquals("", text(R.id.profileStatus))
    }

    private fun deleteAccount(password: String): AlertDialog {
        signIn()
        openProfile()
        view<Button>(R.id.profileDeleteAccountButton).performClick()
        val form = dialog as AlertDialog
        // The form has a single field, yet the server also requires the confirmation word DELETE,
        // so the app has to send that itself.
        form.edits().single().setText(password)
        form.positive.performClick()
        return form
    }

    @Test
    fun accountDeletionSignsOut() {
        deleteAccount("shag2026")
        waitUntil { shown(R.id.welcomeView) }
        // User 1 is a member and not the captain, so the team survives; the server removes the
        // user and every session that points to the user, and the app falls back to the welcome
        // screen.
        assertFalse(1 in server.users)
    }

    @Test
    fun wrongPasswordOnDeleteReenablesButtons() {
        val form = deleteAccount("wrong")
        waitUntil { form.positive.isEnabled }
        assertTrue(form.isShowing && form.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled)
        // The server's 400 reply for a wrong password appears as the field's error, not on the
        // status line.
        assertEquals("Неверный пароль", form.edits().single().error)
    }
}
