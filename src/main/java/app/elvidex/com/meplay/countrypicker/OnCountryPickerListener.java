/*
 * Callback that receives a Country chosen by the user.
 */
package app.elvidex.com.meplay.countrypicker;

public interface OnCountryPickerListener {

    void onSelectCountry(Country country);
}
