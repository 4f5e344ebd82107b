/*
 * Shows a user's personal details for editing and posts the edited form to the server. onCreate
 * reads the User passed in the intent and fills the labels, putting a placeholder in place of
 * blank values. Tapping a row opens an edit dialog or a date picker. The save button collects the
 * labels' text, turns placeholder text back into empty strings, and hands the values to a
 * background task. The task stores the values locally on success, then passes its JSON result to
 * handlePersonalDetailResponse, which closes the screen, calls Util.shutdown, or shows an error.
 */
package app.elvidex.com.meplay;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.elvidex.com.meplay.fragment.EditCityOthersDialog;
import app.elvidex.com.meplay.fragment.EditGenderDialog;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PersonalDetailActivity extends BaseActivity {
    /**
     * Intent extra key under which callers pass the Serializable User to edit.
     */
    public static final String USER = "user";
    @BindView(R.id.edit_firstname)
    TextView editFirstname;
    @BindView(R.id.edit_surname)
    TextView editSurname;
    @BindView(R.id.edit_username)
    TextView editUserName;
    @BindView(R.id.user_id)
    TextView userId;
    @BindView(R.id.edit_dob)
    TextView editDob;
    @BindView(R.id.edit_gender)
    TextView editGender;
    @BindView(R.id.edit_address)
    TextView editAddress;
    @BindView(R.id.edit_postcode)
    TextView editPostcode;
    @BindView(R.id.edit_city)
    TextView editCity;
    @BindView(R.id.save_button)
    Button saveButton;

    /**
     * User read from the intent. When the extra is missing it is null, so nothing is prefilled and
     * saving does nothing.
     */
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_details);

        user = (User) getIntent().getSerializableExtra(USER);
        prepopulateFields();
    }

    private void prepopulateFields() {
        // Needs the bound view fields in place, since userId is set through its field while the
        // other labels are looked up by id.
        if (user == null) return;

        userId.setText(user.getGenid());
        updateTextView(user.getFirstName(), R.id.edit_firstname);
        updateTextView(user.getLastName(), R.id.edit_surname);
        updateTextView(user.getUserName(), R.id.edit_username);
        updateTextView(user.getDob(), R.id.edit_dob);
        updateTextView(user.getGender(), R.id.edit_gender);
        updateTextView(user.getAddress(), R.id.edit_address);
        updateTextView(user.getPostCode(), R.id.edit_postcode);
        updateTextView(user.getCity(), R.id.edit_city);
    }

    /**
     * Finds the view by id rather than through the bound fields, so an id missing from the layout
     * is skipped instead of failing. Null or empty text is replaced with a placeholder; for
     * example, a user whose getCity() returns "" gets a city label reading Edit.
     */
    public void updateTextView(String text, int viewId) {
        TextView textView = findViewById(viewId);
        if (textView == null) return;
        if (isEmptyOrNull(text)) text = "Edit";
        textView.setText(text);
    }

    private boolean isEmptyOrNull(String msg) {
        return msg == null || msg.isEmpty();
    }

    @OnClick(R.id.back_button)
    public void onBackBtnPressed() {
        super.onBackPressed();
    }

    /**
     * All editable rows share one handler that switches on the tapped view's id. The six text rows
     * open the same dialog with indexes 0 to 5, in the order address, postcode, city, first name,
     * surname, username, each under its own fragment tag.
     */
    @OnClick({R.id.address_wrapper, R.id.postcode_wrapper, R.id.city_wrapper, R.id.firstname_wrapper, R.id.surname_wrapper, R.id.username_wrapper, R.id.gender_wrapper, R.id.dob_wrapper})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.address_wrapper:
                EditCityOthersDialog editAddressDialog = EditCityOthersDialog.newInstance(0);
                editAddressDialog.show(getSupportFragmentManager(), "AddressDialog");
                break;
            case R.id.postcode_wrapper:
                EditCityOthersDialog editPostcodeDialog = EditCityOthersDialog.newInstance(1);
                editPostcodeDialog.show(getSupportFragmentManager(), "PostCodeDialog");
                break;
            case R.id.city_wrapper:
                EditCityOthersDialog editCityDialog = EditCityOthersDialog.newInstance(2);
                editCityDialog.show(getSupportFragmentManager(), "CityDialog");
                break;
            case R.id.firstname_wrapper:
                EditCityOthersDialog editFirstnameDialog = EditCityOthersDialog.newInstance(3);
                editFirstnameDialog.show(getSupportFragmentManager(), "FirstNameDialog");
                break;
            case R.id.surname_wrapper:
                EditCityOthersDialog editLastNameDialog = EditCityOthersDialog.newInstance(4);
                editLastNameDialog.show(getSupportFragmentManager(), "SurnameDialog");
                break;
            case R.id.username_wrapper:
                EditCityOthersDialog editUserNameDialog = EditCityOthersDialog.newInstance(5);
                editUserNameDialog.show(getSupportFragmentManager(), "UserNameDialog");
                break;
            case R.id.gender_wrapper:
                // Gender uses its own dialog class rather than an indexed EditCityOthersDialog.
                EditGenderDialog editGenderDialog = new EditGenderDialog();
                editGenderDialog.show(getSupportFragmentManager(), "ChangeGender");
                break;
            case R.id.dob_wrapper:
                // DatePicker months are zero-based
                DatePickerDialog.OnDateSetListener d = (view1, year, month, dayOfMonth) -> editDob.setText(String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                // The picker always opens on today's date, not the stored birth date. Passing
                // theme 0 lets the dialog take the context's default theme. A pick of 5 January
                // 1990 arrives as month 0 and is written as 1990-01-05.
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(this, 0, d, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                // call show on dialog
                dpd.show();
                break;
        }
    }

    /**
     * Reads every label and treats text equal to the R.string.edit resource as unset, so the
     * placeholder is sent as an empty string. The email comes from the intent's user rather than
     * the form. The URL reaches the task as its single parameter.
     */
    @OnClick(R.id.save_button)
    public void updatePersonalInfo() {
        if (user == null) return;
        String firstname = editFirstname.getText().toString();
        firstname = firstname.equals(getString(R.string.edit)) ? "" : firstname;
        String lastname = editSurname.getText().toString();
        lastname = lastname.equals(getString(R.string.edit)) ? "" : lastname;
        String username = editUserName.getText().toString();
        username = username.equals(getString(R.string.edit)) ? "" : username;
        String dob = editDob.getText().toString();
        dob = dob.equals(getString(R.string.edit)) ? "" : dob;
        String gender = editGender.getText().toString();
        gender = gender.equals(getString(R.string.edit)) ? "" : gender;
        String address = editAddress.getText().toString();
        address = address.equals(getString(R.string.edit)) ? "" : address;
        String postcode = editPostcode.getText().toString();
        postcode = postcode.equals(getString(R.string.edit)) ? "" : postcode;
        String city = editCity.getText().toString();
        city = city.equals(getString(R.string.edit)) ? "" : city;

        new UpdatePersonalTask(
                user.getEmail(),
                firstname,
                lastname,
                username,
                dob,
                gender,
                address,
                postcode,
                city)
                .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "https://service.example/app_service/user.php?process_id=6");
    }

    /**
     * Holds a copy of the form values taken on the UI thread, so the background work never touches
     * views.
     */
    private class UpdatePersonalTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private String firstName;
        private String lastName;
        private String userName;
        private String dob;
        private String gender;
        private String address;
        private String city;
        private String postCode;
        /**
         * Kept as a field so the catch block can close a response that was received before the
         * failure.
         */
        private Response response;

        public UpdatePersonalTask(String user, String firstname, String lastname, String username, String dob, String gender, String address, String postcode, String city) {
            this.email = user;
            this.firstName = firstname;
            this.lastName = lastname;
            this.userName = username;
            this.dob = dob;
            this.gender = gender;
            this.address = address;
            this.postCode = postcode;
            this.city = city;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // OkHttp treats a zero timeout as no timeout, so connect, read and write can each wait
            // indefinitely while the save button stays disabled.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("user_name", userName)
                    .add("dob", dob)
                    .add("gender", gender)
                    .add("address", address)
                    .add("postCode", postCode)
                    .add("city", city)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();

                // A non-2xx status is turned into an exception so it follows the same
                // null-returning path as network and JSON parse errors.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                // The body is read fully before the response is closed, because reading after
                // close would fail.
                JSONObject jsonObject = new JSONObject(response.body().string());
                response.close();

                return jsonObject;
            } catch (Exception e) {
                if (response != null) response.close();
                e.printStackTrace();
                Log.e(BottomSheetableActivity.TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled while the request runs so repeated taps cannot start a second save;
            // onPostExecute re-enables it whatever the result.
            saveButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject o) {
            super.onPostExecute(o);
            saveButton.setEnabled(true);
            // A saved form becomes the stored user's, so the next visit shows it and sends it again.
            if (o != null && 200 == o.optInt("response_code")) {
                UserModel.updatePersonalDetails(firstName, lastName, userName, dob, gender, address, postCode, city);
            }

            handlePersonalDetailResponse(o);
        }
    }

    /**
     * Branches on response_code, which optInt reads as 0 when missing. 200 closes the screen with
     * a toast. 403 shows the server's message, calls Util.shutdown and closes. 201 only logs and
     * leaves the screen open. Null or any other code, such as 500, shows the network error dialog.
     * Every result except 200 is logged.
     */
    private void handlePersonalDetailResponse(JSONObject resultObj) {
        if (resultObj != null && 200 == resultObj.optInt("response_code")) {
            finish();
            Toast.makeText(this, getString(R.string.saved_successfully), Toast.LENGTH_LONG).show();
        } else {
            if (resultObj != null && 403 == resultObj.optInt("response_code")) {
                Toast.makeText(this, resultObj.optString("response_message"), Toast.LENGTH_LONG).show();

                Util.shutdown(this);
                finish();
            } else if (resultObj == null || 201 != resultObj.optInt("response_code")) {
                dialogManager.createDialog(getString(R.string.network_error_message), R.string.ok, getString(R.string.personal_info));
            }

            Log.e(TAG, "failed to update data");
        }
    }
}
