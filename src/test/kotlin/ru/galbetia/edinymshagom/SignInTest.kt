/*
 * Signs in through the welcome screen and checks three things: the home view, the server's refusal
 * of a wrong password, and that a relaunch keeps the session until logout.
 */
package ru.galbetia.edinymshagom

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun signInLoadsHome() {
        signIn()
        assertTrue(shown(R.id.participantView))
        assertEquals("Анна Смирнова", text(R.id.participantName))
        // 215 is user 1's own points total, not the team sum that would add the captain's 150.
        assertEquals("Быстрые ноги\nБаллы: 215", text(R.id.participantTeamCard))
    }

    @Test
    fun wrongPasswordShowsServerErrorOnWelcome() {
        signIn(password = "wrong")
        assertEquals("Неверный e-mail или пароль", text(R.id.welcomeStatus))
        assertTrue(shown(R.id.welcomeView))
    }

    @Test
    fun sessionLastsUntilLogout() {
        signIn()
        launch()
        waitUntil { text(R.id.participantName) == "Анна Смирнова" }
        view<Button>(R.id.profileLogoutButton).performClick()
        assertTrue(shown(R.id.welcomeView))
        launch()
        assertTrue(shown(R.id.welcomeView))
    }
}
