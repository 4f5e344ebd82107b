/*
 * Stand-in for the app's backend server: the base of the app_service/<script>.php handlers and the reply
 * conventions the app reads (response_code 200 = done, 201 = refused with response_message, 403 = the
 * account or request is not valid).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class Api {

    final Backend backend;
    final Store store;

    Api(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    /** The reply to one process id of this script, or null when the script has no such process. */
    abstract Map<String, Object> handle(int pid, Backend.Req r);

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = Json.obj("response_code", 200, "response_message", "OK");
        m.putAll(Json.obj(kv));
        return m;
    }

    static Map<String, Object> refuse(String message) {
        return Json.obj("response_code", 201, "response_message", message);
    }

    static Map<String, Object> denied() {
        return Json.obj("response_code", 403, "response_message", "Your session is not valid. Please sign in again.");
    }

    /** The signed-in user named by the request's email field, or null. */
    Store.User me(Backend.Req r) {
        return store.user(r.get("email"));
    }

    /** "[a,b]" / "[a, b]" / "a,b" / "" as a list of trimmed, non-empty strings. */
    static List<String> list(String s) {
        List<String> l = new ArrayList<>();
        for (String p : s.replace("[", "").replace("]", "").split(",")) {
            if (!p.trim().isEmpty()) l.add(p.trim());
        }
        return l;
    }

    static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Adds a follow and tells the followed user through a "follower" feed. */
    void followUser(Store.User u, Store.User target) {
        if (target == null || target == u || u.follows.containsKey(target.genId)) return;
        u.follows.put(target.genId, "user");
        target.feeds.add(0, Json.obj("type", "follower", "id", u.genId));
    }
}
