/*
 * Callback for a holder item click, giving item, view and position.
 */
package app.elvidex.com.meplay.dialog.dialogplus;

import android.view.View;

public interface OnHolderListener {

    void onItemClick(Object item, View view, int position);

}
