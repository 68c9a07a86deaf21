/*
 * Exercises the team screens against the API server: creating a team, inviting teamless
 * participants, ranking and removing members, viewing public profiles and deleting a team. User 2
 * captains team 1, and user 1 is its member. Users 3 and 4 start without a team. Several tests
 * change a user's team on the server before or during a flow to steer the result. The row helpers
 * dig into a fixed view layout, so they break if a row's children change order or type.
 */
package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TeamTest : AppTest() {
    private fun openOwnTeam(email: String = "boris@example.ru") {
        signIn(email)
        view<View>(R.id.participantTeamCard).performClick()
        waitUntil { rows().isNotEmpty() }
    }

    /**
     * Each child of the member list must be a LinearLayout, or the cast fails.
     */
    private fun rows() = view<LinearLayout>(R.id.participantTeamRows).let { list -> (0 until list.childCount).map { list.getChildAt(it) as LinearLayout } }

    /**
     * A row's second child is a LinearLayout whose first TextView holds the name, including the
     * crown prefix for the captain.
     */
    private fun LinearLayout.name() = ((getChildAt(1) as LinearLayout).getChildAt(0) as TextView).text.toString()

    /**
     * The rank badge is the second child of the row's leading FrameLayout.
     */
    private fun LinearLayout.badge() = (getChildAt(0) as FrameLayout).getChildAt(1) as TextView

    /**
     * Null when the row has no direct Button child, and also when it has more than one.
     */
    private fun LinearLayout.removeButton() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<Button>().singleOrNull()

    @Test
    fun createdTeamOpensItsInviteDialog() {
        signIn("vera@example.ru")
        openProfile()
        view<Button>(R.id.profileCreateTeamButton).performClick()
        val form = dialog as AlertDialog
        form.edits().single().setText("Новые")
        // Spinner position 1 becomes the category chill, shown as Прогулочная; the server accepts
        // only sport and chill.
        views(form.window!!.decorView).filterIsInstance<Spinner>().single().setSelection(1)
        form.positive.performClick()
        waitUntil { dialog !== form }
        val team = server.teams.values.single { it.name == "Новые" }
        // The server gives a new team the highest team id plus one and makes its creator, user 3,
        // the captain.
        assertEquals(listOf("chill", 3), listOf(team.category, team.captainId))
        assertEquals("Новые · Прогулочная", text(R.id.profileTeam))
    }

    private fun openInviteDialog(query: String): AlertDialog {
        openOwnTeam()
        view<Button>(R.id.participantTeamInviteButton).performClick()
        val invite = dialog as AlertDialog
        invite.edits().single().setText(query)
        // Typing alone must start a search: the next test gets results without pressing the search
        // button, so 400 ms of main-looper time lets a delayed search run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return invite
    }

    private fun AlertDialog.results() = views(window!!.decorView).filterIsInstance<Button>().filter { it.text.endsWith("Пригласить") }

    @Test
    fun inviteSearchesFreeParticipantsAndSends() {
        val invite = openInviteDialog("орл")
        // The server matches names case-insensitively and skips users who are in a team as well as
        // the searcher, so орл finds users 3 and 4. User 3 comes first, and the invitation is
        // stored as team 1, user 3.
        waitUntil { invite.results().size == 2 }
        val vera = invite.results().first()
        vera.performClick()
        waitUntil { vera.text == "Приглашение отправлено" }
        assertEquals(listOf(1 to 3), server.invitations)
    }

    @Test
    fun shortSearchSendsNothing() {
        // A single letter is refused by the app before any request, and the hint appears instead
        // of results.
        val invite = openInviteDialog("О")
        invite.click("Найти")
        idle()
        assertEquals("Введите минимум 2 символа", (views(invite.window!!.decorView).filterIsInstance<TextView>().single { it.text.startsWith("Введите") }).text)
        assertTrue(invite.results().isEmpty())
    }

    @Test
    fun resultAfterNewerEditIsDropped() {
        val invite = openInviteDialog("")
        val searchButton = views(invite.window!!.decorView).filterIsInstance<Button>().single { it.text == "Найти" }
        invite.edits().single().setText("Орл")
        searchButton.performClick()
        // The edit lands before the search's reply reaches the main thread.
        invite.edits().single().setText("О")
        // The search button coming back enabled marks the reply as handled.
        waitUntil { searchButton.isEnabled }
        assertTrue(invite.results().isEmpty())
    }

    @Test
    fun failedInvitationReenablesItsButton() {
        val invite = openInviteDialog("Вера")
        waitUntil { invite.results().size == 1 }
        // User 3 joins team 2 on the server after being listed, so the invitation fails. The
        // server's message then replaces the button's text.
        server.users.getValue(3).teamId = 2
        val button = invite.results().single()
        button.performClick()
        waitUntil { button.isEnabled }
        assertEquals("Участник уже в команде", button.text)
    }

    @Test
    fun teamRanksMembersAndCaptainRemovesOthers() {
        server.users.getValue(3).teamId = 1
        server.users.getValue(4).teamId = 1
        // Points, then distance, then name decide the order.
        mapOf(1 to 1000L, 2 to 5000L, 3 to 1050L, 4 to 1000L).forEach { (id, steps) ->
            server.users.getValue(id).days.apply { clear(); put("2026-12-03", steps) }
        }
        openOwnTeam()
        // Points are steps divided by 100: user 2 gets 50, and users 1, 3 and 4 get 10 each. User
        // 3's 1 050 steps give 0.735 km, against 0.7 km for users 1 and 4, which puts user 3
        // second. The remaining tie is split by name, Анна before Глеб.
        assertEquals(listOf("👑 Борис Ковалёв", "Вера Орлова", "Анна Смирнова", "Глеб Орлов"), rows().map { it.name() })
        rows().forEachIndexed { index, row ->
            assertEquals(String.format("%02d", index + 1), row.badge().text)
            assertEquals(activity.rankColor(index), row.badge().currentTextColor)
            // Only the captain's own row lacks a remove button; the server also refuses to remove
            // the captain.
            assertEquals(index > 0, row.removeButton() != null)
        }
        // Removing the last row, user 4, clears that user's team on the server, and the list
        // reloads with three rows.
        rows().last().removeButton()!!.performClick()
        waitUntil { rows().size == 3 }
        assertEquals(null, server.users.getValue(4).teamId)
    }

    @Test
    fun memberGetsNoControlsAndReachesTeamsThroughPublicProfiles() {
        openOwnTeam("anna@example.ru")
        assertTrue(rows().all { it.removeButton() == null })
        assertFalse(shown(R.id.participantTeamInviteButton) || shown(R.id.participantTeamDeleteButton))
        rows().single { it.name().endsWith("Борис Ковалёв") }.performClick()
        waitUntil { text(R.id.publicProfileTeam) == "Быстрые ноги" }
        assertEquals("Борис Ковалёв", text(R.id.publicProfileName))
        // Clearing the title makes the wait below see a fresh load of the team screen, not the
        // text left over from the earlier visit.
        view<TextView>(R.id.participantTeamTitle).text = ""
        view<View>(R.id.publicProfileTeam).performClick()
        waitUntil { text(R.id.participantTeamTitle) == "Быстрые ноги" }
        // Team 1 holds only users 1 and 2 here.
        assertEquals(2, rows().size)
    }

    @Test
    fun captainDeletesTeam() {
        openOwnTeam()
        view<Button>(R.id.participantTeamDeleteButton).performClick()
        waitUntil { text(R.id.profileTeam) == "Без команды" }
        // Deleting the team removes it on the server, frees its members and drops its invitations,
        // leaving team 2; the app then returns to the profile.
        assertTrue(shown(R.id.profileView) && server.teams.keys == setOf(2))
    }
}
