/*
 * Each instance holds a context and one click listener, and each createDialog overload builds a
 * fresh AlertDialog.Builder, sets title and message, attaches buttons and shows the dialog at
 * once. The stored listener is attached to every button, so it must tell buttons apart by the
 * which argument it receives. Overloads that take int values read the message and button labels
 * from string resources. A progress dialog is kept per instance: showProgresDialog creates or
 * reuses it and closeDialog dismisses and drops it, so both must be called on the same instance.
 */
package app.elvidex.com.meplay.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.elvidex.com.meplay.R;

/**
 * Builds AlertDialogs and a single ProgressDialog against the context it was made with. A null or
 * empty title falls back to "ElviDex".
 */
public class DialogManager {

    /**
     * Kept per instance, so each caller's dialogs use its own context and listeners.
     */
    private Context mcontext;
    private DialogInterface.OnClickListener mlistener;
    private DialogInterface.OnDismissListener mDismissListener;
    private DialogInterface.OnCancelListener mCancelListener;
    private final String TITLE = "ElviDex";

    /**
     * Refers only to the latest instance made by getInstance; earlier instances keep their own
     * context and progress dialog.
     */
    private static DialogManager self;
    /**
     * At most one per instance; null means none has been made since the last closeDialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Each call builds the instance for the context and listener passed in.
     */
    public static DialogManager getInstance(Context context, DialogInterface.OnClickListener listener) {

        self = new DialogManager(context, listener);

        return self;

    }

    public DialogManager(Context context, DialogInterface.OnClickListener listener) {
        mcontext = context;
        mlistener = listener;
    }

    public DialogManager(Context context, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener) {
        mcontext = context;
        mlistener = listener;
        mDismissListener = dismissListener;
        mCancelListener = cancelListener;
    }


    /**
     * message and button are string resource ids; the single positive button uses the stored
     * listener.
     */
    public void createDialog(int message, int button, String title) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);

        String mtitle = (title == null || title.isEmpty()) ? TITLE : title;

        dialog.setTitle(mtitle);
        dialog.setMessage(message);
        dialog.setPositiveButton(button, mlistener);
        dialog.show();

    }

    /**
     * Same single-button dialog with literal message text.
     */
    public void createDialog(String message, int button, String title) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);
        String mtitle = (title == null || title.isEmpty()) ? TITLE : title;
        dialog.setTitle(mtitle);
        dialog.setMessage(message);
        dialog.setPositiveButton(button, mlistener);
        dialog.show();

    }

    /**
     * Uses the listeners passed in here instead of the ones held by the instance.
     */
    public void createDialog(String message, int button, String title, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);
        String mtitle = (title == null || title.isEmpty()) ? TITLE : title;
        dialog.setTitle(mtitle);
        dialog.setMessage(message);
        dialog.setPositiveButton(button, listener);

        // Builder.setOnDismissListener exists only from API 17, so on older devices
        // dismissListener is never attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.setOnDismissListener(dismissListener);
        }

        // Set on every API level; it fires when the dialog is cancelled by back press or outside
        // touch, not when the button is tapped.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();

    }

    public void createDialog(String message, int button, String title, boolean cancelable) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);
        String mtitle = (title == null || title.isEmpty()) ? TITLE : title;
        dialog.setTitle(mtitle);
        dialog.setMessage(message);
        dialog.setPositiveButton(button,mlistener);
        // With false, back press and outside taps cannot close the dialog, so only the button
        // does.
        dialog.setCancelable(cancelable);
        dialog.show();

    }

    public void createLicenseDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);

        // Inflating with the builder's context gives the view the dialog theme; with a null parent
        // the layout root's own layout params are not applied.
        View dialogView = LayoutInflater.from(dialog.getContext()).inflate(R.layout.fragment_license_dialog, null);
        dialog.setView(dialogView);

        // The dialog is created before the close icon is wired, because its click handler needs
        // this instance to dismiss it.
        final AlertDialog alertDialog = dialog.create();

        ImageView close = dialogView.findViewById(R.id.dialog_close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    /**
     * Both labels are literal strings and both buttons share the stored listener, which receives
     * BUTTON_NEGATIVE or BUTTON_POSITIVE as which.
     */
    public void createDialog(String message, String neg, String pos, String title) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);
        String mtitle = (title == null || title.isEmpty()) ? TITLE : title;
        dialog.setTitle(mtitle);
        dialog.setMessage(message);
        dialog.setNegativeButton(neg, mlistener);
        dialog.setPositiveButton(pos, mlistener);

        dialog.show();

    }

    /**
     * Resource-id version of the two-button dialog.
     */
    public void createDialog(int message, int neg, int pos, String title) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);
        String mtitle = (title == null || title.isEmpty()) ? TITLE : title;
        dialog.setTitle(mtitle);
        dialog.setMessage(message);
        dialog.setNegativeButton(neg, mlistener);
        dialog.setPositiveButton(pos, mlistener);

        dialog.show();

    }

    /**
     * Three buttons, all routed to the stored listener.
     */
    public void createDialog(String message, String neg, String pos, String neu, String title) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);

        String mtitle = (title == null || title.isEmpty()) ? TITLE : title;

        dialog.setTitle(mtitle);
        dialog.setMessage(message);
        dialog.setNegativeButton(neg, mlistener);
        dialog.setPositiveButton(pos, mlistener);
        dialog.setNeutralButton(neu, mlistener);
        dialog.show();

    }


    public void showProgresDialog(String message) {

        // Example: a first call with Loading creates and shows the dialog; a later call with
        // Saving only swaps the text, showing it again if it had been hidden.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(message);
            progressDialog.show();
        } else {
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Cleared even when it was not showing, so the next showProgresDialog builds a new dialog.
        progressDialog = null;
    }

}
