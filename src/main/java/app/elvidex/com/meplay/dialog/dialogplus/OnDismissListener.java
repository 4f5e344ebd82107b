/*
 * Callback told which DialogPlus has been dismissed.
 */
package app.elvidex.com.meplay.dialog.dialogplus;

public interface OnDismissListener {

    void onDismiss(DialogPlus dialog);

}
