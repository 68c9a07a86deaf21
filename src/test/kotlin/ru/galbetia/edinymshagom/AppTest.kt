/*
 * Base for Robolectric UI tests: each test gets a fresh ApiServer, started before and stopped
 * after, and drives a real MainActivity through its views. Network calls run on the IO dispatcher,
 * while the main looper advances only when idled, so waitUntil alternates idling with short sleeps
 * until a condition holds. signIn and openProfile build on launch and waitUntil, and the dialog
 * helpers find views in the latest dialog's tree by type or by label.
 */
package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ApiServer

/** Runs MainActivity as the app starts it, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    lateinit var activity: MainActivity

    @Before
    fun startServer() {
        server = ApiServer().start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * setup() runs the activity through create, start and resume, so onCreate has already chosen a
     * screen.
     */
    fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun text(id: Int) = view<TextView>(id).text.toString()

    fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives up after 300 rounds of about 20 ms, roughly six seconds.
     */
    fun waitUntil(condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("the screen did not get there in time")
    }

    fun signIn(email: String = "anna@example.ru", password: String = "shag2026") {
        launch()
        view<EditText>(R.id.welcomeEmailInput).setText(email)
        view<EditText>(R.id.welcomePasswordInput).setText(password)
        view<Button>(R.id.loginButton).performClick()
        // Returns both when home has loaded and when the welcome status shows an error, so tests
        // of failed logins do not time out.
        waitUntil { text(R.id.participantName).isNotEmpty() || text(R.id.welcomeStatus) !in listOf("", "Входим…") }
    }

    fun openProfile() {
        view<Button>(R.id.participantProfileButton).performClick()
        waitUntil { text(R.id.profileName).isNotEmpty() }
    }

    /**
     * Whichever dialog was shown most recently.
     */
    val dialog get() = ShadowDialog.getLatestDialog()

    val AlertDialog.positive: Button get() = getButton(AlertDialog.BUTTON_POSITIVE)

    /** Every view of a dialog or a view group, depth first. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun Dialog.edits() = views(window!!.decorView).filterIsInstance<EditText>()

    /**
     * Matches by text or content-description prefix and clicks the first match in depth-first
     * order; if nothing matches, first throws.
     */
    fun Dialog.click(label: String) =
        views(window!!.decorView).first { (it as? TextView)?.text?.startsWith(label) == true || it.contentDescription?.startsWith(label) == true }.performClick()
}
