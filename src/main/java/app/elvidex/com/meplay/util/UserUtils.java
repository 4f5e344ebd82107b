/*
 * Reads a user profile from a JSON object into a new User, field by field. An absent or empty
 * email stops the work with an error dialog before any other key is read. For the login user, the
 * stored user with id 1 gets the new email first. Region and subscription fields come from nested
 * objects when present, otherwise from the same keys at the top level.
 */
package app.elvidex.com.meplay.util;

import android.content.Context;
import android.text.TextUtils;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.UserModel;

import org.json.JSONObject;

public class UserUtils {
    public static void updateUserFromJson(boolean isLoginUser, JSONObject jsonObject, DialogManager dialogManager, Context context) {
        String email = jsonObject.optString("email", null);
        // optString with a null fallback gives null for a missing key, and isEmpty treats null and
        // "" alike, so both reach the dialog.
        if(TextUtils.isEmpty(email)){
            dialogManager.createDialog("Invalid User: No email", R.string.ok, "Error!");
            return;
        }
        User user = new User(email);
        if(isLoginUser){
            // Only the email is copied to the stored record; every later field is set on the new
            // User alone.
            UserModel.getUser(1L).setEmail(email);
        }
        user.setFirstName(jsonObject.optString("first_name", ""));
        user.setLastName(jsonObject.optString("last_name", ""));
        user.setProfileImage(jsonObject.optString("profile_image", ""));
        user.setAddress(jsonObject.optString("address", ""));
        user.setPostCode(jsonObject.optString("post_code", ""));
        user.setGender(jsonObject.optString("gender", ""));
        user.setDob(jsonObject.optString("date_of_birth", ""));
        // optJSONObject gives null when the key is missing or not an object, so "region_info":
        // "UK" falls back to the top-level country keys.
        JSONObject regionInfo = jsonObject.optJSONObject("region_info");
        if(regionInfo != null){
            user.setCountry(regionInfo.optString("country_name", ""));
            user.setCountryCode(regionInfo.optString("country_code", ""));
        }else{
            user.setCountry(jsonObject.optString("country_name", ""));
            user.setCountryCode(jsonObject.optString("country_code", ""));
        }
        JSONObject subscriptionDetails = jsonObject.optJSONObject("subscription_details");
        if(subscriptionDetails != null){
            // Missing numeric keys default to 0, so a response without subscription_enddate leaves
            // the end at 0.
            user.setSubscriptionAmount(subscriptionDetails.optDouble("subscription_amount", 0));
            user.setSubscriptionType(subscriptionDetails.optString("subscription_type", ""));
            user.setSubscriptionPlan(subscriptionDetails.optString("subscription_plan", ""));
            user.setSubscriptionStart(subscriptionDetails.optLong("subscription_startdate", 0));
            user.setSubscriptionEnd(subscriptionDetails.optLong("subscription_enddate", 0));
        }else{
            user.setSubscriptionAmount(jsonObject.optDouble("subscription_amount", 0));
            user.setSubscriptionType(jsonObject.optString("subscription_type", ""));
            user.setSubscriptionPlan(jsonObject.optString("subscription_plan", ""));
            user.setSubscriptionStart(jsonObject.optLong("subscription_startdate", 0));
            user.setSubscriptionEnd(jsonObject.optLong("subscription_enddate", 0));
        }
    }

    public static void updateCurrentUserEmail(Context context, String email){

    }
}
