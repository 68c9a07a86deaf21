package ru.galbetia.edinymshagom

import org.json.JSONObject

// Falls back to ordering by full name when the previous comparator finds a tie.
class ThenByComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val accepted = previousComparator.compare(a, b)
            // Names compare case-sensitively with String.compareTo, so uppercase letters sort
            // before lowercase.
            return if (accepted != 0) accepted else compareValues((a as JSONObject).optString("full_name"), (b as JSONObject).optString("full_name"))
        }
    }
