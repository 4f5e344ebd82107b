/*
 * Holds a wallet balance with its currency, id and two timestamps, as mapped from JSON by Gson and
 * passed between Android components as a Parcel. The balance is a boxed Double, so a missing or
 * null JSON balance stays null rather than becoming 0. writeToParcel and the Parcel constructor
 * follow the same order, starting with the balance.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Wallet implements Serializable, Parcelable {

    /**
     * May be null; unboxing it into a double throws NullPointerException in that case.
     */
    @Expose
    @SerializedName("balance")
    private Double balance;
    @Expose
    @SerializedName("currency")
    private String currency;
    @Expose
    @SerializedName("generated_id")
    private String genId;
    /**
     * Both timestamps stay as the server's strings; nothing here parses or compares them.
     */
    @Expose
    @SerializedName("created")
    private String created;
    @Expose
    @SerializedName("modified")
    private String modified;

    public Wallet() {
    }

    public Wallet(Double balance, String currency, String genId, String created, String modified) {
        this.balance = balance;
        this.currency = currency;
        this.genId = genId;
        this.created = created;
        this.modified = modified;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getGenId() {
        return genId;
    }

    public void setGenId(String genId) {
        this.genId = genId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue writes a type tag before the value, so a null balance survives the round
        // trip, which writeDouble could not do.
        dest.writeValue(balance);
        dest.writeString(currency);
        dest.writeString(genId);
        dest.writeString(created);
        dest.writeString(modified);
    }

    protected Wallet(Parcel in) {
        // readValue reads that tag and returns either a Double or null, which is why the cast here
        // succeeds in both cases.
        balance = (Double) in.readValue(Double.class.getClassLoader());
        currency = in.readString();
        genId = in.readString();
        created = in.readString();
        modified = in.readString();
    }

    /**
     * Lets Android rebuild Wallet objects and arrays from a Parcel.
     */
    public static final Creator<Wallet> CREATOR = new Creator<Wallet>() {
        @Override
        public Wallet createFromParcel(Parcel in) {
            return new Wallet(in);
        }

        @Override
        public Wallet[] newArray(int size) {
            return new Wallet[size];
        }
    };
}
