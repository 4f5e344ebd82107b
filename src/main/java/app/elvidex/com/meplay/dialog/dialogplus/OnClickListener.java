/*
 * Callback receiving a clicked view together with its DialogPlus.
 */
package app.elvidex.com.meplay.dialog.dialogplus;

import android.view.View;

public interface OnClickListener {

    void onClick(DialogPlus dialog, View view);

}
