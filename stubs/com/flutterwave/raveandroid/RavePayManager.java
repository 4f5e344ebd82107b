/*
 * Stand-in for the Flutterwave Rave Android library (com.flutterwave.raveandroid): no registry serves it.
 * Collects the payment details through the builder calls the app makes and, on initialize(), starts
 * RavePayActivity for result with RaveConstants.RAVE_REQUEST_CODE. The details go into the intent's
 * extras (keys as the setter names) so they can be inspected; no payment is ever taken.
 */
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;

public class RavePayManager {

    private final Activity activity;
    private double amount;
    private String country, currency, email, fName, lName, narration, publicKey, encryptionKey, txRef, paymentPlan;
    private boolean preAuth, accountPayments, cardPayments, mpesaPayments, ghMobileMoneyPayments, saveCardFeature, stagingEnv;

    public RavePayManager(Activity activity) {
        this.activity = activity;
    }

    public RavePayManager setAmount(double amount) {
        this.amount = amount;
        return this;
    }

    public RavePayManager setCountry(String country) {
        this.country = country;
        return this;
    }

    public RavePayManager setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public RavePayManager setEmail(String email) {
        this.email = email;
        return this;
    }

    public RavePayManager setfName(String fName) {
        this.fName = fName;
        return this;
    }

    public RavePayManager setlName(String lName) {
        this.lName = lName;
        return this;
    }

    public RavePayManager setNarration(String narration) {
        this.narration = narration;
        return this;
    }

    public RavePayManager setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public RavePayManager setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }

    public RavePayManager setTxRef(String txRef) {
        this.txRef = txRef;
        return this;
    }

    public RavePayManager setPaymentPlan(String paymentPlan) {
        this.paymentPlan = paymentPlan;
        return this;
    }

    public RavePayManager isPreAuth(boolean preAuth) {
        this.preAuth = preAuth;
        return this;
    }

    public RavePayManager acceptAccountPayments(boolean accept) {
        this.accountPayments = accept;
        return this;
    }

    public RavePayManager acceptCardPayments(boolean accept) {
        this.cardPayments = accept;
        return this;
    }

    public RavePayManager acceptMpesaPayments(boolean accept) {
        this.mpesaPayments = accept;
        return this;
    }

    public RavePayManager acceptGHMobileMoneyPayments(boolean accept) {
        this.ghMobileMoneyPayments = accept;
        return this;
    }

    public RavePayManager allowSaveCardFeature(boolean allow) {
        this.saveCardFeature = allow;
        return this;
    }

    public RavePayManager onStagingEnv(boolean stagingEnv) {
        this.stagingEnv = stagingEnv;
        return this;
    }

    /** Opens the payment screen; its result comes back to the activity's onActivityResult. */
    public void initialize() {
        Intent intent = new Intent(activity, RavePayActivity.class);
        // Each detail goes in as its own extra named after its setter, while the library hands
        // RavePayActivity one parcelled object holding them all, so code that reads these keys
        // works only with this stub.
        intent.putExtra("amount", amount);
        intent.putExtra("country", country);
        intent.putExtra("currency", currency);
        intent.putExtra("email", email);
        intent.putExtra("fName", fName);
        intent.putExtra("lName", lName);
        intent.putExtra("narration", narration);
        intent.putExtra("publicKey", publicKey);
        intent.putExtra("encryptionKey", encryptionKey);
        intent.putExtra("txRef", txRef);
        intent.putExtra("paymentPlan", paymentPlan);
        intent.putExtra("isPreAuth", preAuth);
        intent.putExtra("acceptAccountPayments", accountPayments);
        intent.putExtra("acceptCardPayments", cardPayments);
        intent.putExtra("acceptMpesaPayments", mpesaPayments);
        intent.putExtra("acceptGHMobileMoneyPayments", ghMobileMoneyPayments);
        intent.putExtra("allowSaveCardFeature", saveCardFeature);
        intent.putExtra("onStagingEnv", stagingEnv);
        activity.startActivityForResult(intent, RaveConstants.RAVE_REQUEST_CODE);
    }
}
