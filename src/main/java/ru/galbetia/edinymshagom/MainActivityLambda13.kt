package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

// Передаёт показ диалога вместе с его полями ввода в обработчик MainActivity.
class MainActivityLambda13(val dialog: AlertDialog,
            val button: Button,
            val activity: MainActivity,
            val input1: EditText,
            val input2: EditText,
            val input3: EditText,
            val output: TextView) : DialogInterface.OnShowListener {
  /**
   * Both the dialog captured at construction and the DialogInterface supplied by the framework
   * reach onDialogShow, along with the three inputs and the output view.
   */
  override fun onShow(di: DialogInterface) = onDialogShow(
            dialog,
            button,
            activity,
            input1,
            input2,
            input3,
            output,
            di,
        )
}
