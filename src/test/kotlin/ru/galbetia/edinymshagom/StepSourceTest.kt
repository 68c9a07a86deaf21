/*
 * Checks how the app lets a participant choose which Health Connect origin supplies steps, and how
 * it syncs them, using the stub client over fixed StepsRecords. Records start at Moscow midnights
 * counted back from today, so their dates line up with the days the app syncs. com.watch.a has 5
 * 000 steps yesterday and 3 000 today, and com.watch.b has 8 000 two days ago. The stub is set on
 * the activity after sign-in and before the settings button opens the chooser. The chooser helpers
 * are also called directly under runBlocking.
 */
package ru.galbetia.edinymshagom

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.HealthConnectStub

class StepSourceTest : AppTest() {
    private val moscow = ZoneId.of("Europe/Moscow")

    private fun day(ago: Long) = LocalDate.now(moscow).minusDays(ago)

    /**
     * One-minute manual-entry record with UTC offsets; the stub filters on its start alone.
     */
    private fun record(origin: String, start: Instant, count: Long) = StepsRecord(
        start, ZoneOffset.UTC, start.plusSeconds(60), ZoneOffset.UTC, count,
        Metadata(recordingMethod = Metadata.RECORDING_METHOD_MANUAL_ENTRY, dataOrigin = DataOrigin(origin))
    )

    private fun record(origin: String, ago: Long, count: Long) = record(origin, day(ago).atStartOfDay(moscow).toInstant(), count)

    private val records = listOf(record("com.watch.a", 1, 5000), record("com.watch.a", 0, 3000), record("com.watch.b", 2, 8000))

    private fun stepSources(records: List<StepsRecord>) {
        // Grants only the step read permission.
        activity.healthConnect = HealthConnectStub(records, setOf(HealthPermission.getReadPermission(StepsRecord::class)))
    }

    private fun openSources() {
        signIn()
        stepSources(records)
        view<Button>(R.id.settingsButton).performClick()
        waitUntil { dialog?.isShowing == true }
    }

    @Test
    fun confirmedSourceSyncsItsDays() {
        openSources()
        dialog.click("com.watch.a")
        dialog.click("Выбрать и синхронизировать")
        waitUntil { text(R.id.participantStatus) == "Синхронизировано дней: 2" }
        val synced = server.users.getValue(1).days.filterKeys { it >= day(6).toString() }
        // Only keys from six days ago onward are compared. com.watch.b's 8 000 steps are absent
        // because only com.watch.a was chosen, and its two days match the status count.
        assertEquals(mapOf(day(1).toString() to 5000L, day(0).toString() to 3000L), synced)
    }

    @Test
    fun choosingSelectedSourceSyncsNothing() {
        openSources()
        val chooser = dialog
        chooser.click("Автоматически")
        idle()
        // The same dialog object, now hidden, and an empty status show that picking the current
        // choice closes the chooser with no sync and no second dialog.
        assertSame(chooser, dialog)
        assertFalse(chooser.isShowing)
        assertEquals("", text(R.id.participantStatus))
    }

    @Test
    fun originsAreReadAcrossPagesOnce() {
        launch()
        // The 1 000 com.watch.b records start about a day ago, before com.watch.a's record at
        // today's Moscow midnight, so the stub's start-time sort puts com.watch.a last. It is
        // reached only by following page tokens, unless one page holds all 1 001 records.
        // com.watch.b must still appear once, and com.watch.a comes first even though it is read
        // last.
        stepSources((1..1000).map { record("com.watch.b", Instant.now().minusSeconds(86400L + it), 10) } + record("com.watch.a", 0, 10))
        assertEquals(listOf("com.watch.a", "com.watch.b"), runBlocking { chooseStepSourceOrigins(activity) })
    }

    @Test
    fun labelsTellNoRecordsFromSteps() {
        launch()
        stepSources(records)
        val start = day(0).atStartOfDay(moscow).toInstant()
        val names = runBlocking {
            chooseStepSourceNames(listOf("com.watch.a", "com.watch.b"), activity, start, Instant.now(), listOf("A", "B")) +
                chooseStepSourceNames(listOf(""), activity, null, Instant.now(), listOf("Все"))
        }
        // Today com.watch.a has 3 000 steps, while com.watch.b has records only two days back, so
        // the stub's aggregate returns no total for it. A null start gives the could-not-check
        // label instead of any count.
        assertEquals(listOf("A\nСегодня: 3 000 шагов", "B\nСегодня нет записей", "Все\nНе удалось проверить сегодняшний день"),
            names.map { it.replace('\u00a0', ' ') })
    }

    @Test
    fun rationaleOpensFromHealthConnectIntent() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        // The manifest has to route Health Connect's rationale action, limited to this package, to
        // the rationale activity.
        assertEquals(PermissionsRationaleActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val screen = Robolectric.buildActivity(PermissionsRationaleActivity::class.java, intent).setup().get()
        val text = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertTrue(text.text.startsWith("Единым шагом использует данные о шагах"))
    }
}
