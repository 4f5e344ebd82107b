/*
 * Holds one subscription plan option, as received from JSON through Gson's @SerializedName keys,
 * and lets it be passed between Android components as a Parcel or as a Serializable. All five
 * values are strings, including amount and interval_freq, so any arithmetic or date logic has to
 * parse them elsewhere. writeToParcel and the Parcel constructor share one order: plan id, name,
 * amount, interval, currency.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubPlan implements Serializable, Parcelable {

    @Expose
    @SerializedName("plan_id")
    private String planID;
    @Expose
    @SerializedName("plan_name")
    private String planName;
    /**
     * Kept as the text sent, for example "4.99", and not turned into a number, so no rounding
     * happens here.
     */
    @Expose
    @SerializedName("amount")
    private String amount;
    @Expose
    @SerializedName("interval_freq")
    private String intervalFreq;
    @Expose
    @SerializedName("currency")
    private String currency;

    /**
     * Lets Gson create the object first and then set its fields by reflection.
     */
    public SubPlan() {
    }

    public SubPlan(String planID, String planName, String amount, String intervalFreq, String currency) {
        this.planID = planID;
        this.planName = planName;
        this.amount = amount;
        this.intervalFreq = intervalFreq;
        this.currency = currency;
    }

    public String getPlanID() {
        return planID;
    }

    public void setPlanID(String planID) {
        this.planID = planID;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getIntervalFreq() {
        return intervalFreq;
    }

    public void setIntervalFreq(String intervalFreq) {
        this.intervalFreq = intervalFreq;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(planID);
        dest.writeString(planName);
        dest.writeString(amount);
        dest.writeString(intervalFreq);
        dest.writeString(currency);
    }

    /**
     * Reads the strings back in the order writeToParcel wrote them; changing one side alone moves
     * values, for example amount would land in planName.
     */
    protected SubPlan(Parcel in) {
        planID = in.readString();
        planName = in.readString();
        amount = in.readString();
        intervalFreq = in.readString();
        currency = in.readString();
    }

    /**
     * Lets Android rebuild SubPlan objects and arrays from a Parcel.
     */
    public static final Creator<SubPlan> CREATOR = new Creator<SubPlan>() {
        @Override
        public SubPlan createFromParcel(Parcel in) {
            return new SubPlan(in);
        }

        @Override
        public SubPlan[] newArray(int size) {
            return new SubPlan[size];
        }
    };
}
