package ru.galbetia.edinymshagom

import org.json.JSONObject

// Falls back to ordering by full name when the previous comparator finds a tie.
class ThenByComparator(private val previousComparator: Comparator<JSONObject>) : Comparator<JSONObject> {
        override fun compare(a: JSONObject, b: JSONObject): Int {
            val previousCompare = previousComparator.compare(a, b)
            // Names compare case-sensitively with String.compareTo, so uppercase letters sort
            // before lowercase.
            return if (previousCompare != 0) previousCompare else compareValues(a.optString("full_name"), b.optString("full_name"))
        }
    }
