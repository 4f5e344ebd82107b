/*
 * Gives subclasses a DialogManager, created in onCreate, whose listener dismisses the dialog on
 * the positive button. Subclasses change this behaviour by overriding handleDialogEvent, because
 * the method reference calls any override.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.elvidex.com.meplay.dialog.DialogManager;

public abstract class BaseActivity extends BottomSheetableActivity {
    public DialogManager dialogManager = null;
    public DialogInterface.OnClickListener dialogListener = this::handleDialogEvent;

    protected void handleDialogEvent(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            dialog.dismiss();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogManager = DialogManager.getInstance(this, dialogListener);
    }
}
