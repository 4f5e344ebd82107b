package app.elvidex.com.meplay.countrypicker;

/**
 * Interface for clicking an item in the list
 */

public interface OnItemClickListener {

    /**
     * Receives the Country bound to the clicked row of the list.
     */
    void onItemClicked(Country country);
}
