package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Передаёт нажатие кнопки поиска в диалоге приглашения в обработчик MainActivity.
class InviteSearchClickListener(val query: EditText,
            val status: TextView,
            val searchGeneration: Ref.IntRef,
            val results: LinearLayout,
            val activity: MainActivity,
            val dialog: AlertDialog,
            val searchButton: Button,
            val teamId: Int) : View.OnClickListener {
  /**
   * searchGeneration is a shared Ref.IntRef, so every listener built with the same reference updates one
   * count. teamId is the team that found participants are invited to.
   */
  override fun onClick(view: View) = onInviteSearchClick(
            query,
            status,
            searchGeneration,
            results,
            activity,
            dialog,
            searchButton,
            teamId,
            view,
        )
}
