/*
 * For each step source choice, asks Health Connect for the total step count between start and now
 * and appends a status line to the matching label. The aggregates run one after another inside
 * mapIndexed, so labels needs at least as many entries as choices.
 */
package ru.galbetia.edinymshagom

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.concurrent.CancellationException

// Builds a label for every step source choice, extended with the step count
// that source recorded between start and now (a blank origin means all sources).
internal suspend fun chooseStepSourceNames(choices: List<String>, activity: MainActivity, start: Instant?, now: Instant?, labels: List<String>): List<String> = choices.mapIndexed { index, origin ->
    val todayLabel = try {
        // A null start or now throws from the !! checks, and the generic catch turns that into the
        // failure line.
        val todayRequest = AggregateRequest(
            metrics = setOf(StepsRecord.COUNT_TOTAL),
            timeRangeFilter = TimeRangeFilter.between(start!!, now!!),
            dataOriginFilter = if (origin.isBlank()) emptySet() else setOf(DataOrigin(origin)),
        )
        val todayResult = activity.healthConnect.aggregate(todayRequest)
        val todaySteps = todayResult[StepsRecord.COUNT_TOTAL]
        if (todaySteps == null) "Сегодня нет записей"
        else "Сегодня: ${activity.formatNumber(todaySteps)} шагов"
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a failed check.
        throw error
    } catch (error: Exception) {
        "Не удалось проверить сегодняшний день"
    }
    "${labels[index]}\n$todayLabel"
}
