package ru.galbetia.edinymshagom

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant

// Collects the sorted package names of all apps that wrote step records
// during the last 30 days, reading every page of results.
internal suspend fun chooseStepSourceOrigins(activity: MainActivity): List<String> {
    // The sorted set drops repeated package names and keeps them ordered.
    val origins = sortedSetOf<String>()
    var pageToken: String? = null
    do {
        val response = activity.healthConnect.readRecords(
            ReadRecordsRequest(
                StepsRecord::class,
                TimeRangeFilter.between(Instant.now().minus(Duration.ofDays(30)), Instant.now()),
                pageSize = 1000,
                pageToken = pageToken,
            ),
        )
        response.records.forEach { record -> origins += record.metadata.dataOrigin.packageName }
        // A null token marks the last page and ends the loop.
        pageToken = response.pageToken
    } while (pageToken != null)
    return origins.toList()
}
