/*
 * Stand-in for the Flutterwave Rave Android library (com.flutterwave.raveandroid): no registry serves it.
 * Rave is a billing service, so this payment screen never takes a payment: it finishes at once with
 * RESULT_CANCELLED and a "response" extra saying the payment was not completed. The caller's
 * onActivityResult then runs its own cancelled-payment handling. Nothing here can report a payment as
 * made; a test that needs RESULT_SUCCESS must hand the activity result to the caller itself.
 * Declare it in the app manifest as com.flutterwave.raveandroid.RavePayActivity.
 */
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class RavePayActivity extends Activity {

    // Result codes the callers compare. They stay clear of Activity.RESULT_OK/RESULT_CANCELED.
    public static final int RESULT_SUCCESS = 111;
    public static final int RESULT_ERROR = 222;
    public static final int RESULT_CANCELLED = 333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callers read the "response" extra as JSON with a "status" and a "data" object.
        String response;
        try {
            response = new JSONObject()
                    .put("status", "cancelled")
                    .put("message", "Payment was not completed")
                    .put("data", new JSONObject())
                    .toString();
        } catch (JSONException e) {
            response = "{\"status\":\"cancelled\",\"message\":\"Payment was not completed\",\"data\":{}}";
        }

        Intent data = new Intent();
        data.putExtra("response", response);
        setResult(RESULT_CANCELLED, data);
        finish();
    }
}
