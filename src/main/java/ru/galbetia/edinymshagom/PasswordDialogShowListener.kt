package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

// Передаёт показ диалога вместе с его полями ввода в обработчик MainActivity.
class PasswordDialogShowListener(val dialog: AlertDialog,
            val button: Button,
            val activity: MainActivity,
            val currentPassword: EditText,
            val newPassword: EditText,
            val repeatPassword: EditText,
            val output: TextView) : DialogInterface.OnShowListener {
  /**
   * Both the dialog captured at construction and the DialogInterface supplied by the framework
   * reach onPasswordDialogShow, along with the three inputs and the output view.
   */
  override fun onShow(dialogInterface: DialogInterface) = onPasswordDialogShow(
            dialog,
            button,
            activity,
            currentPassword,
            newPassword,
            repeatPassword,
            output,
            dialogInterface,
        )
}
