/*
 * Shared constants: the server base URL, client identifiers and credentials, and a production
 * flag. It also groups string keys in nested interfaces for request types, identity sources and
 * password request modes. Every interface field is implicitly public, static and final, so other
 * classes read these as compile-time constants.
 */
package app.elvidex.com.meplay.util;

public interface AppConfig {

    String SERVERENDPOINT = "https://musicapp.example/app_service/";

    // Client Code
    String CLIENTCODE = "MPL3";
    String USERNAME = "MPL3USER";
    String PASSWORD = "YOUR_PASSWORD";
    String ACCESSKEY = "YOUR_ACCESS_KEY";
    /**
     * As a compile-time constant, this flag lets the compiler drop code guarded by it in other
     * classes.
     */
    boolean isProduction = true;

    /**
     * Server request types
     */
    interface RequestType {
        String FETCHPASSWORD = "fetch_password";
        String FETCH_PROFILE = "fetch_profile";
        String FETCH_ALL_WHATSNEW = "fetch_all_whatsnew";
        String LOAD_CATEGORY_RESOURCES = "fetch_resource_list_by_resource_name";
        String LOAD_RESOURCE_TYPE = "fetch_all_resource_type";
        String LOAD_RESOURCE = "load_resource";
        String UPDATE_EMAIL = "change_email";
        String UPDATE_PASSWORD = "update_password";
        String UPDATE_INFO = "update_information";
        //Auth
        String SIGNIN = "signin";
        String SIGNUP = "signup";
        String PASSWORD_RESET = "password_reset";
    }

    /**
     * Names for the sign-in identity sources, one per account kind.
     */
    interface IdentityType {
        String GOOGLE = "google";
        String FACEBOOK = "facebook";
        String DEFAULT = "default";
    }

    /**
     * Password Request Types
     */
    interface PasswordType {
        String NEW = "new";
        String EXISTING = "existing";
    }
}
