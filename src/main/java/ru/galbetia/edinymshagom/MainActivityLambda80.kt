package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Передаёт нажатие на вариант в диалоге в обработчик MainActivity.
class MainActivityLambda80(val input: EditText,
            val output: TextView,
            val counter: Ref.IntRef,
            val layout: LinearLayout,
            val activity: MainActivity,
            val dialog: AlertDialog,
            val button: Button,
            val index: Int) : View.OnClickListener {
  /**
   * counter is a shared Ref.IntRef, so every listener built with the same reference updates one
   * count. index tells the handler which option was pressed.
   */
  override fun onClick(v: View) = onOptionClick(
            input,
            output,
            counter,
            layout,
            activity,
            dialog,
            button,
            index,
            v,
        )
}
