/*
 * Callback told which DialogPlus has been cancelled.
 */
package app.elvidex.com.meplay.dialog.dialogplus;

public interface OnCancelListener {

    void onCancel(DialogPlus dialog);

}
