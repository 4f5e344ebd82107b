package app.elvidex.com.meplay.dialog.dialogplus;

import android.content.Context;
import android.view.Gravity;

/**
 * Collects a DialogPlus's settings; create() builds the dialog from them.
 */
public class DialogPlusBuilder {

    final Context context;
    Holder holder;
    int gravity = Gravity.BOTTOM;
    boolean cancelable = true;
    OnClickListener onClickListener;
    OnDismissListener onDismissListener;

    DialogPlusBuilder(Context context) {
        this.context = context;
    }

    /**
     * The holder supplies the dialog's content view.
     */
    public DialogPlusBuilder setContentHolder(Holder holder) {
        this.holder = holder;
        return this;
    }

    /**
     * Where the content sits on the screen, e.g. Gravity.CENTER; Gravity.BOTTOM by default.
     */
    public DialogPlusBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * When true, a back press or a touch outside the content dismisses the dialog.
     */
    public DialogPlusBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Gets clicks on every view with an id inside the content.
     */
    public DialogPlusBuilder setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
        return this;
    }

    public DialogPlusBuilder setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public DialogPlus create() {
        return new DialogPlus(this);
    }
}
