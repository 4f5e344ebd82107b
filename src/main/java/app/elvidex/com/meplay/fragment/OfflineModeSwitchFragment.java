/*
 * Shows a two-position offline-mode switch whose slider moves left or right by swapping
 * RelativeLayout alignment rules. The switch starts on for any plan other than free. On the free
 * plan a tap flips it, and turning it on opens the upgrade dialog. On other plans a tap while on
 * opens the subscription upgrade screen. The user row is read when the fragment object is built,
 * and the bound views are released in onDestroyView.
 */
package app.elvidex.com.meplay.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionManager;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.dialogfragment.OfflineModeUpgrade;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

public class OfflineModeSwitchFragment extends Fragment {
    private static final String TAG = OfflineModeSwitchFragment.class.getSimpleName();
    Unbinder unbinder;
    /**
     * Runs while the object is constructed, before the fragment is attached; initUser writes the
     * field itself and returns the same value.
     */
    UserModel user = initUser();

    private UserModel initUser() {
        user = UserModel.getUser(1);
        if (user == null) {
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(getContext());
            getActivity().finish();
            return null;
        } else {
            return user;
        }
    }

    @BindView(R.id.slider)
    ImageView slider;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_offline_mode_switch, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any plan other than free starts switched on; getSubscriptionPlan must not be null here,
        // since equals is called on it.
        setState(!user.getSubscriptionPlan().equals("free"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.container)
    public void onClick() {
        if (user.getSubscriptionPlan().equals("free")) {
            setState(!state);
            // Offline mode needs a paid plan: turning it on offers the upgrade.
            if (state) new OfflineModeUpgrade().show(getFragmentManager(), "OfflineModeUpgrade");
        } else {
            // On a paid plan the switch is never toggled; a tap only opens the upgrade screen
            // while the state is on.
            if(getState()) {
                startActivity(new Intent(getContext(), SubscriptionUpgradeActivity.class));
            }
        }

    }

    /**
     * Held only in memory and rebuilt from the plan in onActivityCreated each time the view is
     * created.
     */
    private boolean state;

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
        // Animates the slider's move inside its parent on the next layout pass.
        TransitionManager.beginDelayedTransition((ViewGroup) slider.getParent());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        // Adds the rule for the new side and clears the opposite one by giving it the value 0; for
        // example, state true adds ALIGN_PARENT_RIGHT and clears ALIGN_PARENT_LEFT.
        layoutParams.addRule(state ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(!state ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT, 0);
        // Start and end rules exist from API 17; they are set the same way, with removeRule for
        // the opposite edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(state ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
            layoutParams.removeRule(!state ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
        }
        slider.setLayoutParams(layoutParams);
    }
}
