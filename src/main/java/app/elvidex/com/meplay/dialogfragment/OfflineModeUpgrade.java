/*
 * Shows an upgrade offer as a dialog. ButterKnife locates OfflineModeUpgrade_ViewBinding by name,
 * binds its views on inflate and releases them when the view is destroyed. The close icon
 * dismisses the dialog; the start button opens a SubscriptionUpgrade dialog and then dismisses
 * this one.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.elvidex.com.meplay.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

public class OfflineModeUpgrade extends DialogFragment {

    @BindView(R.id.action_mode_close_button)
    ImageView actionModeCloseButton;

    @BindView(R.id.upgrade_get_30dys)
    TextView upgradeGet30dys;

    @BindView(R.id.monthly_and_annually)
    TextView monthlyAndAnnually;

    @BindView(R.id.start_here_btn)
    TextView upgradeNowBtn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background leaves the layout's own background as the only one
        // visible behind the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.fragment_settings_upgrade_now, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    Unbinder unbinder;
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinding after super releases the bound views and their click listeners; unbind throws
        // if it is called a second time.
        unbinder.unbind();
    }

    @OnClick({R.id.action_mode_close_button, R.id.start_here_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_mode_close_button:
                dismiss();
                break;

            case R.id.start_here_btn:
                // The new dialog is shown before this one dismisses itself, both through the same
                // fragment manager, under the tag "Subscribe".
                new SubscriptionUpgrade().show(getFragmentManager(), "Subscribe");
                dismiss();
                break;
        }
    }
}
