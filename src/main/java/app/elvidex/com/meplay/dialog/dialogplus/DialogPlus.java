package app.elvidex.com.meplay.dialog.dialogplus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * A dialog whose content comes from a Holder, placed by gravity over a dimmed screen. Every view
 * with an id inside the content reports its clicks to the OnClickListener given to the builder;
 * a caller may still set its own listener on a view after create(), which replaces that one.
 */
public class DialogPlus {

    /**
     * Side margin of content centred on the screen, in dp.
     */
    private static final int CENTER_MARGIN_DP = 24;

    private final Dialog dialog;
    private final Holder holder;
    private final View rootView;
    private final OnClickListener onClickListener;
    private final OnDismissListener onDismissListener;

    public static DialogPlusBuilder newDialog(Context context) {
        return new DialogPlusBuilder(context);
    }

    DialogPlus(DialogPlusBuilder builder) {
        Context context = builder.context;
        holder = builder.holder;
        onClickListener = builder.onClickListener;
        onDismissListener = builder.onDismissListener;

        FrameLayout container = new FrameLayout(context);
        holder.setBackgroundResource(android.R.color.white);
        rootView = holder.getView(LayoutInflater.from(context), container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, builder.gravity);
        if ((builder.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            int margin = Math.round(CENTER_MARGIN_DP * context.getResources().getDisplayMetrics().density);
            params.setMargins(margin, margin, margin, margin);
        }
        container.addView(rootView, params);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        dialog.setCancelable(builder.cancelable);
        dialog.setCanceledOnTouchOutside(builder.cancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(builder.gravity);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(DialogPlus.this);
                }
            }
        });

        if (onClickListener != null) {
            assignClickListenerRecursively(rootView);
        }
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Finds a view inside the content (or its header and footer).
     */
    public View findViewById(int resourceId) {
        return rootView.findViewById(resourceId);
    }

    /**
     * The view inflated from the holder's layout.
     */
    public View getHolderView() {
        return holder.getInflatedView();
    }

    private void assignClickListenerRecursively(View parent) {
        if (parent instanceof ViewGroup && !(parent instanceof AdapterView)) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                assignClickListenerRecursively(viewGroup.getChildAt(i));
            }
        }
        // An AdapterView throws on setOnClickListener; its rows have their own listeners.
        if (parent.getId() == View.NO_ID || parent instanceof AdapterView) {
            return;
        }
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(DialogPlus.this, v);
            }
        });
    }
}
