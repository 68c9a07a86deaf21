/*
 * Sorts JSON records in descending string order of their activity_date value.
 */
package ru.galbetia.edinymshagom

import org.json.JSONObject

internal class ActivityDateComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(
            b.optString("activity_date"),
            a.optString("activity_date")
        )
    }
}
