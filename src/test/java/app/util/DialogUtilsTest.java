/*
 * Shows a dialog through DialogUtils.showDialog with a title, an empty message, an OK positive
 * label and an empty negative label. It then checks the title and the positive text, and checks
 * that the negative button and the message view are GONE.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    @Test
    public void showDialogShowsTitleAndLeavesOutEmptyButtons() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DialogUtils.showDialog(activity, "Title", "", "OK", "", null, null);

        // getLatestDialog returns the last dialog shown, so if nothing was shown, assertNotNull
        // fails before any view lookup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Title", title.getText().toString());
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OK", positive.getText().toString());
        // An empty label leaves the negative button hidden rather than shown blank.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(android.view.View.GONE, message.getVisibility());
    }
}
