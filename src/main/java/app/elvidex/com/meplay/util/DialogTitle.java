/*
 * Fixed titles for validation and error dialogs about passwords, emails and usernames, shared as
 * interface constants.
 */
package app.elvidex.com.meplay.util;

public interface DialogTitle {

    String PASSWORDVALIDATION = "Password Validation!";
    String EMAILVALIDATION = "Email Validation!";
    String INVALIDEMAILFORMAT = "Email Format Error!";
    String INVALIDUSERNAMEFORMAT = "Username Invalid";
    String PASSWORDMISMATCH = "Password Mismatch!";
}
