package app.elvidex.com.meplay.dialogfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.model.db.UserModel;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

/**
 * Welcome dialog the dashboard shows while the stored user is still flagged new. It offers the
 * free trial (the upgrade screen decides between trial and payment) and, whichever way it is
 * closed, clears the new-user flag and opens the genre preference picker.
 */
public class FreeTrialDialog extends DialogFragment {
    public static final String TAG = "FreeTrialDialog";

    @BindView(R.id.ic_close)
    ImageView closeIcon;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.free_trial_desc)
    TextView freeTrialDesc;
    @BindView(R.id.start_trial_btn)
    Button startTrialBtn;

    Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Closed only through its own buttons, so the new-user steps below always run.
        setCancelable(false);
        View view = inflater.inflate(R.layout.fragment_free_trial_dialog, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserModel user = UserModel.getUser(1L);
        if (user != null) {
            title.setText(getString(R.string.free_trial_welcome,
                    (user.getUserName().isEmpty()) ? getString(R.string.hey) : user.getUserName()));
            // The trial is offered only once. A user who has had it is offered the upgrade instead.
            if (user.isDoneTrial()) {
                freeTrialDesc.setVisibility(View.GONE);
                startTrialBtn.setText(getString(R.string.upgrade_now));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.ic_close, R.id.start_trial_btn, R.id.not_now_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_trial_btn:
                // The preference picker is queued on the dashboard first, while it can still take
                // fragment transactions, then the upgrade screen opens over it.
                completeNewUser();
                startActivity(new Intent(getActivity(), SubscriptionUpgradeActivity.class));
                break;
            case R.id.ic_close:
            case R.id.not_now_btn:
                completeNewUser();
                break;
        }
    }

    private void completeNewUser() {
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity activity = (DashboardActivity) getActivity();
            activity.initializeHomeNewUser();
            activity.launchPreferenceDialog();
        }
        dismiss();
    }
}
