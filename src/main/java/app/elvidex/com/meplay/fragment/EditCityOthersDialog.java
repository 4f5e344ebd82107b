/*
 * Shows one text field for editing a single personal-detail value and hands the typed text back to
 * the hosting PersonalDetailActivity. newInstance(int) packs an Option code and a matching title
 * into the arguments. onActivityCreated reads them back into the title view and into option. The
 * OK click maps option to a target view id and calls activity.updateTextView. Only the user-name
 * option is validated, and an invalid value keeps the dialog open with an error on the field.
 */
package app.elvidex.com.meplay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.elvidex.com.meplay.PersonalDetailActivity;
import app.elvidex.com.meplay.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;

public class EditCityOthersDialog extends DialogFragment {
    @BindView(R.id.edit_city)
    TextInputEditText editCity;
    @BindView(R.id.title)
    TextView title;

    Unbinder unbinder;
    /**
     * Defaults to 0, which equals Option.address. A dialog built with newInstance(String), or
     * without arguments, therefore writes to the address view.
     */
    int option= 0;

    /**
     * Sets only a title. With no EXTRA_UID stored, getInt later yields 0 and the option becomes
     * address.
     */
    public static EditCityOthersDialog newInstance(String title){
        Bundle args = new Bundle();
        args.putString(Intent.EXTRA_TITLE, title);

        EditCityOthersDialog dialog = new EditCityOthersDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static EditCityOthersDialog newInstance(int option){
        Bundle args = new Bundle();
        args.putInt(Intent.EXTRA_UID, option);


        // An option outside the six codes stores no title, so getString returns null and the title
        // view shows no text.
        if (option == Option.address){
            args.putString(Intent.EXTRA_TITLE, "Address");
        }else if (option == Option.city){
            args.putString(Intent.EXTRA_TITLE, "City");
        }else if (option == Option.firstName){
            args.putString(Intent.EXTRA_TITLE, "First Name");
        }else if (option == Option.postCode){
            args.putString(Intent.EXTRA_TITLE, "Post Code");
        }else if (option == Option.surName){
            args.putString(Intent.EXTRA_TITLE, "Surname");
        }else if (option == Option.userName){
            args.putString(Intent.EXTRA_TITLE, "User Name");
        }

        EditCityOthersDialog dialog = new EditCityOthersDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_choose_city, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments neither the title nor option is set, and option keeps its default of
        // 0.
        if (getArguments()==null)return;

        String title = getArguments().getString(Intent.EXTRA_TITLE);
        this.title.setText(title);

        option = getArguments().getInt(Intent.EXTRA_UID);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.ok_button)
    public void onClick() {
        // The cast requires the host to be a PersonalDetailActivity; any other host makes it throw
        // ClassCastException.
        PersonalDetailActivity activity = (PersonalDetailActivity) getActivity();
        if (activity != null){
            // Stays 0 for an option outside the six codes, and that 0 is still passed to
            // updateTextView.
            int textView = 0;
            if (option == Option.address){
                textView = R.id.edit_address;
            }else if (option == Option.city){
                textView = R.id.edit_city;
            }else if (option == Option.postCode){
                textView = R.id.edit_postcode;
            }else if (option == Option.firstName){
                textView = R.id.edit_firstname;
            }else if (option == Option.surName){
                textView = R.id.edit_surname;
            }else if (option == Option.userName){
                textView = R.id.edit_username;
            }

            // Only user names are checked. For example, "john doe" fails, while "johndoe" or an
            // empty string passes and is forwarded.
            if (option == Option.userName){
                if (isUsernameValid(editCity.getText().toString())) {
                    activity.updateTextView(editCity.getText().toString(), textView);
                }else {
                    editCity.setError(getString(R.string.username_no_space));
                    // keep the dialog open so the error stays visible
                    return;
                }
            }else {
                activity.updateTextView(editCity.getText().toString(), textView);
            }
        }


        // Also reached when the activity is null, so the dialog then closes without delivering the
        // text.
        dismiss();
    }

    private boolean isUsernameValid(String username){
        // An empty name counts as valid, so clearing the field is accepted.
        if (username.isEmpty())return true;
        return !username.contains(" ");
    }

    /**
     * Codes shared by newInstance and onClick. They are stored under EXTRA_UID and compared by
     * value, so both methods must use these constants. Note that postCode is 1 and city is 2,
     * which is not declaration order.
     */
    public interface Option{
        int address = 0;
        int city = 2;
        int postCode = 1;
        int firstName = 3;
        int surName = 4;
        int userName = 5;

    }
}
