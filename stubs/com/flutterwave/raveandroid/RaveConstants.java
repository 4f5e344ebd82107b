/*
 * Stand-in for the Flutterwave Rave Android library (com.flutterwave.raveandroid): no registry serves it.
 * Holds only the request code the app's onActivityResult methods compare.
 */
package com.flutterwave.raveandroid;

public class RaveConstants {

    /** Request code RavePayManager.initialize() starts RavePayActivity with; fits the 16 bits FragmentActivity allows. */
    public static final int RAVE_REQUEST_CODE = 4100;
}
