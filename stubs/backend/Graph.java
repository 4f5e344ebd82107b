/*
 * Stand-in for the Facebook Graph API host (graph.facebook.com) as the Facebook SDK calls it: /me with the
 * requested fields for a stand-in account's access token, and a profile picture. The accounts are made with
 * POST /_stub/account (the tests' stand-in for a Facebook login that has already happened). Other Graph
 * paths (the SDK's own settings and app events) get an empty object.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class Graph {

    private static final Pattern ME = Pattern.compile("(/v\\d+\\.\\d+)?/me");
    private static final Pattern PICTURE = Pattern.compile("(/v\\d+\\.\\d+)?/\\d+/picture");
    private final Map<String, Map<String, Object>> accounts = new HashMap<>();   // access token -> profile
    private long nextId = 100000000100000L;

    Backend.Res route(Backend.Req r, String path) {
        if (path.equals("/_stub/account")) return account(r);
        if (ME.matcher(path).matches()) return me(r);
        if (PICTURE.matcher(path).matches()) {
            Backend.Res res = new Backend.Res();
            res.type = "image/png";
            res.body = Media.png(200, 0x3b5998);
            return res;
        }
        return Backend.Res.json(Json.obj());
    }

    /**
     * id (else a new one), email, first_name, last_name, gender, location, age_min, age_max, friends (ids,
     * comma-separated).
     */
    private Backend.Res account(Backend.Req r) {
        String id = r.get("id").isEmpty() ? String.valueOf(nextId++) : r.get("id");
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        p.put("first_name", r.get("first_name"));
        p.put("last_name", r.get("last_name"));
        if (!r.get("email").isEmpty()) p.put("email", r.get("email"));
        if (!r.get("gender").isEmpty()) p.put("gender", r.get("gender"));
        if (!r.get("location").isEmpty()) {
            p.put("location", Json.obj("id", "1" + id.substring(1), "name", r.get("location")));
        }
        if (!r.get("age_min").isEmpty()) {
            Map<String, Object> age = Json.obj("min", Store.parseLong(r.get("age_min")));
            if (!r.get("age_max").isEmpty()) age.put("max", Store.parseLong(r.get("age_max")));
            p.put("age_range", age);
        }
        List<Object> friends = new ArrayList<>();
        for (String f : r.get("friends").split(",")) if (!f.trim().isEmpty()) friends.add(Json.obj("id", f.trim()));
        p.put("friends", Json.obj("data", friends, "summary", Json.obj("total_count", friends.size())));
        p.put("picture", Json.obj("data", Json.obj("url", "https://graph.facebook.com/" + id + "/picture",
                "is_silhouette", false)));
        String token = "EAAStandIn" + id + Long.toHexString(Store.RANDOM.nextLong());
        accounts.put(token, p);
        return Backend.Res.json(Json.obj("access_token", token, "id", id));
    }

    /** The fields asked for (all without a fields parameter), as Graph answers them. */
    private Backend.Res me(Backend.Req r) {
        Map<String, Object> p = accounts.get(r.get("access_token"));
        if (p == null) {
            Backend.Res res = Backend.Res.json(Json.obj("error", Json.obj("message", "Invalid OAuth access token.",
                    "type", "OAuthException", "code", 190)));
            res.status = 400;
            return res;
        }
        if (r.get("fields").isEmpty()) return Backend.Res.json(p);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : r.get("fields").split(",")) {
            if (p.containsKey(f.trim())) out.put(f.trim(), p.get(f.trim()));
        }
        return Backend.Res.json(out);
    }
}
