/*
 * Empty marker annotation; without @Retention it stays in class files but is invisible at runtime.
 */
package app.elvidex.com.meplay.util;

public @interface Dummy {}
