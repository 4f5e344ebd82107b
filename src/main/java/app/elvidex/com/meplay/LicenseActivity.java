/*
 * A screen whose whole behaviour comes from BottomSheetableActivity; it adds nothing.
 */
package app.elvidex.com.meplay;

public class LicenseActivity extends BottomSheetableActivity {}
