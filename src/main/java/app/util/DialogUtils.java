/*
 * Builds and shows AlertDialogs and long toasts. showDialog builds on createDialogBuilder, and
 * both skip any title, message or button whose text is null or empty, so passing empty text omits
 * that element.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {
    /**
     * Returns the builder unshown so callers can add more before showing it.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        if (!StringUtils.isEmpty(title)) {
            alertDialogBuilder.setTitle(title);
        }
        if (!StringUtils.isEmpty(message)) {
            alertDialogBuilder.setMessage(message);
        }
        return alertDialogBuilder;
    }

    public static void showToast(Context context, String msg) {
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    public static void showDialog(Context context, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnClickListener onNegativeClick) {
        AlertDialog.Builder alertDialogBuilder = createDialogBuilder(context, title, message);
        if (!StringUtils.isEmpty(positiveText)) {
            alertDialogBuilder.setPositiveButton(positiveText, onPositiveClick);
        }
        if (!StringUtils.isEmpty(negativeText)) {
            alertDialogBuilder.setNegativeButton(negativeText, onNegativeClick);
        }
        // Creates and displays the dialog in one step; a button whose listener is null just
        // dismisses it.
        alertDialogBuilder.show();
    }
}
