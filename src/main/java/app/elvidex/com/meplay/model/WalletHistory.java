/*
 * Holds one wallet transaction as Gson reads it from JSON; with no setters, its fields are filled
 * only when the JSON is read, and callers only read them through the getters.
 */
package app.elvidex.com.meplay.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One wallet transaction, from the "wallet_history" array of the wallet history reply.
 */
public class WalletHistory {

    @Expose
    @SerializedName("activity_type")
    private String activityType;
    @Expose
    @SerializedName("activity")
    private String activity;
    /**
     * When the transaction happened, kept as the text received (epoch time).
     */
    @Expose
    @SerializedName("created")
    private String created;
    @Expose
    @SerializedName("trans_currency")
    private String transCurrency;
    @Expose
    @SerializedName("trans_amount")
    private double transAmount;
    @Expose
    @SerializedName("last_balance")
    private double lastBalance;
    @Expose
    @SerializedName("current_balance")
    private double currentBalance;

    /**
     * Gson builds instances through this constructor, so a missing key leaves a null string or a
     * 0.0 amount.
     */
    public WalletHistory() {
    }

    public String getActivityType() {
        return activityType;
    }

    public String getActivity() {
        return activity;
    }

    /**
     * Returns the text unparsed, so a caller needs to parse it into a number itself.
     */
    public String getCreated() {
        return created;
    }

    public String getTransCurrency() {
        return transCurrency;
    }

    public double getTransAmount() {
        return transAmount;
    }

    public double getLastBalance() {
        return lastBalance;
    }

    public double getCurrentBalance() {
        return currentBalance;
    }
}
