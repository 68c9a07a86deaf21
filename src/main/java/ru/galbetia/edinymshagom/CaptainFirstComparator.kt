package ru.galbetia.edinymshagom

import org.json.JSONObject

// Orders team members so that captains come first.
class CaptainFirstComparator : Comparator<JSONObject> {
        /**
         * b comes before a, so true sorts first and captains lead.
         */
        override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(b.optString("role") == "captain", a.optString("role") == "captain")
    }
