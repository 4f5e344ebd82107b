/*
 * Lets the user pick male or female and passes the choice to the hosting PersonalDetailActivity
 * for the gender view. The dialog closes right after either radio button is clicked. It keeps no
 * state beyond the last chosen label.
 */
package app.elvidex.com.meplay.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.elvidex.com.meplay.PersonalDetailActivity;
import app.elvidex.com.meplay.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

public class EditGenderDialog extends DialogFragment {
    @BindView(R.id.male)
    RadioButton male;
    @BindView(R.id.female)
    RadioButton female;

    Unbinder unbinder;

    /**
     * Empty until a button is clicked. Both bound ids set it, so the empty value is sent only if
     * onClick receives some other view.
     */
    String gender= "";
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_choose_gender, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.male, R.id.female})
    public void onClick(View view) {
        if (view.getId() == R.id.male) {
            gender = "Male";
        }else if (view.getId() == R.id.female) {
            gender = "Female";
        }

        // The host must be a PersonalDetailActivity, or the cast throws. A null activity skips the
        // update, but the dialog is still dismissed.
        PersonalDetailActivity activity = (PersonalDetailActivity) getActivity();
        if (activity != null){
            activity.updateTextView(gender, R.id.edit_gender);
        }

        dismiss();
    }
}
