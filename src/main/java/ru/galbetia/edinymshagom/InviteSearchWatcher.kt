/*
 * Debounces typing in the invite search field. Each edit invalidates earlier searches and clears
 * their results, and only text of two or more characters schedules the search 350 ms later.
 */
package ru.galbetia.edinymshagom

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class InviteSearchWatcher(
    private val searchGeneration: Ref.IntRef,
    private val handler: Handler,
    private val runSearch: Runnable,
    private val results: LinearLayout,
    private val statusView: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        searchGeneration.element += 1
        // Cancelling the pending run means a burst of typing, such as three letters within 350 ms,
        // starts just one search for the final text.
        handler.removeCallbacks(runSearch)
        results.removeAllViews()
        if ((s?.length ?: 0) >= 2) {
            handler.postDelayed(runSearch, 350)
        } else {
            statusView.text = "Введите минимум 2 символа"
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
