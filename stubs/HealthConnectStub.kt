/*
 * Stand-in for the device's Health Connect, not the real service: a HealthConnectClient over
 * in-memory StepsRecords. readRecords pages by pageSize and pageToken; aggregate sums COUNT_TOTAL of
 * the records that start in the range and match the origin filter, with no total when none does; the
 * PermissionController reports what the run granted. Every other member throws.
 */
package stubs

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

class HealthConnectStub(private val records: List<StepsRecord>, var granted: Set<String>) : HealthConnectClient {
    override val permissionController = object : PermissionController {
        override suspend fun getGrantedPermissions() = granted
        // Throws, whereas the real controller revokes the app's permissions.
        override suspend fun revokeAllPermissions() = throw UnsupportedOperationException()
    }

    /**
     * Open-ended ranges throw here because both ends are forced non-null, whereas the real client
     * accepts a filter with only a start or only an end.
     */
    private fun matching(range: TimeRangeFilter, origins: Set<DataOrigin>) = records
        .filter { range.startTime!! <= it.startTime && it.startTime < range.endTime!! }
        .filter { origins.isEmpty() || it.metadata.dataOrigin in origins }
        .sortedBy { it.startTime }

    @Suppress("UNCHECKED_CAST")
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val all = matching(request.timeRangeFilter, request.dataOriginFilter)
        val from = request.pageToken?.toInt() ?: 0
        val to = minOf(all.size, from + request.pageSize)
        return ReadRecordsResponse(all.subList(from, to) as List<T>, if (to < all.size) to.toString() else null)
    }

    override suspend fun aggregate(request: AggregateRequest): AggregationResult {
        // The request keeps its filters internal to the library; their getters are still public in bytecode.
        fun <F> field(name: String) = request.javaClass.getMethod("get$name\$connect_client_release").invoke(request) as F
        val found = matching(field("TimeRangeFilter"), field("DataOriginFilter"))
        val totals = if (found.isEmpty()) emptyMap() else mapOf(StepsRecord.COUNT_TOTAL.metricKey to found.sumOf { it.count })
        return AggregationResult(totals, emptyMap(), found.map { it.metadata.dataOrigin }.toSet())
    }

    override suspend fun insertRecords(records: List<Record>) = throw UnsupportedOperationException()
    override suspend fun updateRecords(records: List<Record>) = throw UnsupportedOperationException()
    override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) = throw UnsupportedOperationException()
    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) = throw UnsupportedOperationException()
    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String) = throw UnsupportedOperationException()
    override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest) = throw UnsupportedOperationException()
    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest) = throw UnsupportedOperationException()
    override suspend fun getChangesToken(request: ChangesTokenRequest) = throw UnsupportedOperationException()
    override suspend fun getChanges(changesToken: String) = throw UnsupportedOperationException()
}
