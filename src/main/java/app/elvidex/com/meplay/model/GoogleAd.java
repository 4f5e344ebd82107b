/*
 * Empty class: declares the type only, with no fields or methods.
 */
package app.elvidex.com.meplay.model;

public class GoogleAd {
}
