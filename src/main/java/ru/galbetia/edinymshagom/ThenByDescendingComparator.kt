package ru.galbetia.edinymshagom

import org.json.JSONObject

// Keeps the previous ordering and breaks ties by points, highest first.
internal class ThenByDescendingComparator(
    private val previous: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Missing or non-numeric points count as 0; passing b before a puts higher points
            // first.
            compareValues(b.optLong("points", 0), a.optLong("points", 0))
        }
    }
}
