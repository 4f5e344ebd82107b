/*
 * Callback given the DialogPlus on which back was pressed.
 */
package app.elvidex.com.meplay.dialog.dialogplus;

public interface OnBackPressListener {

    void onBackPressed(DialogPlus dialog);

}
