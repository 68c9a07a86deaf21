package ru.galbetia.edinymshagom

import org.json.JSONObject

// Orders team members so that captains come first.
class CaptainFirstComparator<T> : Comparator<T> {
        /**
         * b comes before a, so true sorts first and captains lead.
         */
        override fun compare(a: T, b: T): Int = compareValues((b as JSONObject).optString("role") == "captain", (a as JSONObject).optString("role") == "captain")
    }
