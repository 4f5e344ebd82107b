/*
 * Stand-in for the app's backend server: app_service/user.php (accounts, social sign-in, password reset,
 * profiles, follows, likes, Facebook link settings, stream quality, install click ids).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Routes each request by its pid. Pids 1, 2, 4, 7, 8, 31 and 35 are answered without a signed-in
 * user. Every other pid first needs me(r) to return a user, and gets denied() when it returns
 * null. A pid that neither switch lists gives null. The handlers keep their state in store, so
 * data that one call writes is read by later calls: pending social passwords from pid 4 are read
 * by pid 1, and reset codes from pid 7 are read by pid 8.
 */
final class UserApi extends Api {

    UserApi(Backend backend) {
        super(backend);
    }

    @Override
    Map<String, Object> handle(int pid, Backend.Req r) {
        switch (pid) {
            case 1: return signUp(r);
            case 2: return signIn(r);
            case 4: return socialIdentity(r);
            case 7: return sendResetCode(r);
            case 8: return resetPassword(r);
            case 31: return suggestedUsers(r);
            case 35: return clickId(r);
            default:
        }
        Store.User u = me(r);
        if (u == null) return denied();
        switch (pid) {
            case 3: u.loggedIn = false; return ok("response_message", "Signed out");
            case 5: return ok("user", store.userJson(u, true), "wallet", store.walletJson(u.wallet));
            case 6: return personalDetails(u, r);
            case 9: return myPlaylists(u);
            case 11: return followArtist(u, r, true);
            case 16: return changeEmail(u, r);
            case 17: return changePassword(u, r);
            case 18: return linkFacebook(u, r);
            case 19: return unlinkFacebook(u);
            case 20: return fullName(u, r);
            case 21: return like(u, r, true);
            case 22: return like(u, r, false);
            case 23: return followArtist(u, r, false);
            case 25: return followUserCall(u, r, true);
            case 26: return followUserCall(u, r, false);
            case 27: return deletePlaylist(u, r);
            case 30: return pushClick(u, r);
            case 24: return profile(r);
            case 28: return share(r);
            case 29: return likeStatus(u, r);
            case 33: return followUsers(u, r);
            case 34: return facebookPrivacy(u, r);
            case 36: return quality(u, r);
            default: return null;
        }
    }

    /** pid 1: e-mail sign-up (social=false) or social sign-up/sign-in after pid 4 (social=true). */
    private Map<String, Object> signUp(Backend.Req r) {
        String email = r.get("email");
        if (!isEmail(email)) return refuse("Enter a valid e-mail address");
        Store.User u = store.user(email);
        boolean social = "true".equals(r.get("social"));
        if (social) {
            String hash = r.get("generated_password");
            if (hash.isEmpty()) return refuse("Sign-in failed: no password");
            if (u != null) {
                if (!u.socialHash.isEmpty() && !u.socialHash.equals(hash)) return refuse("Sign-in failed for " + email);
                u.socialHash = hash;
                if (u.facebookId.isEmpty()) u.facebookId = r.get("facebook_id");
                if (u.googleId.isEmpty()) u.googleId = r.get("google_id");
                u.loggedIn = true;
                return state(u, "login");
            }
            if (!store.pendingSocial.containsKey(email.toLowerCase())) return refuse("Sign-in failed: verify your identity first");
        } else {
            if (u != null) return refuse("An account with " + email + " already exists");
            if (r.get("password").isEmpty()) return refuse("Enter a password");
        }
        if (store.userNameTaken(r.get("user_name"), null)) return refuse("The user name " + r.get("user_name") + " is taken");
        u = store.newUser(email, r.get("iso"));
        store.setCountry(u, r.get("iso"), r.get("country_name"), r.get("currency"));
        u.wallet.currency = u.currency;
        u.userName = r.get("user_name");
        u.firstName = r.get("first_name");
        u.lastName = r.get("last_name");
        u.identity = r.get("identity_type").isEmpty() ? "default" : r.get("identity_type");
        u.deviceSerial = r.get("device_serial");
        if (!r.get("uuid").isEmpty()) u.uuid = r.get("uuid");
        if (social) {
            u.socialHash = r.get("generated_password");
            u.genPassword = store.pendingSocial.remove(email.toLowerCase());
            u.profileImage = r.get("profile_image");
            u.facebookId = r.get("facebook_id");
            u.googleId = r.get("google_id");
            u.gender = r.get("gender");
            u.location = r.get("location");
            u.ageRange = r.get("age_range");
            u.fbFriends = r.get("facebook_friends");
            for (String id : list(r.get("follows"))) followUser(u, store.userByGenId(id));
            for (String fid : list(u.fbFriends)) {
                for (Store.User friend : store.users.values()) {
                    if (friend != u && friend.facebookId.equals(fid)) friend.feeds.add(0, Json.obj("type", "friend", "id", u.genId));
                }
            }
        } else {
            u.passwordHash = r.get("password");
        }
        u.loggedIn = true;
        return state(u, "signup");
    }

    /** The account state a sign-in or sign-up returns. */
    private Map<String, Object> state(Store.User u, String type) {
        return ok("response_message", "Welcome", "response_type", type, "user", store.userJson(u, true),
                "wallet", store.walletJson(u.wallet), "likes", store.likesJson(u), "follows", store.followsJson(u),
                "downloads", store.songsJson(u.downloads), "on_trial", store.onTrial(u) ? 1 : 0);
    }

    /** pid 2: e-mail sign-in with the password hash as the app sends it. */
    private Map<String, Object> signIn(Backend.Req r) {
        Store.User u = store.user(r.get("email"));
        if (u == null) return refuse("There is no account with the e-mail address " + r.get("email"));
        if (u.passwordHash.isEmpty()) return refuse("This account signs in with " + u.identity);
        if (!u.passwordHash.equals(r.get("password"))) return refuse("Wrong e-mail or password");
        u.loggedIn = true;
        return state(u, "login");
    }

    /** pid 4: a social identity gets a server-generated password; "existing" when the account exists. */
    private Map<String, Object> socialIdentity(Backend.Req r) {
        String email = r.get("email");
        if (!isEmail(email)) return refuse("Your " + r.get("identity") + " account did not share an e-mail address");
        Store.User u = store.user(email);
        String password;
        Map<String, Object> reply;
        if (u != null) {
            if (u.genPassword.isEmpty()) u.genPassword = store.newId("G") + Long.toHexString(Store.RANDOM.nextLong());
            password = u.genPassword;
            reply = ok("password_type", "existing", "first_name", u.firstName, "last_name", u.lastName,
                    "iso", u.iso, "country_name", u.country, "currency", u.currency);
        } else {
            password = store.pendingSocial.computeIfAbsent(email.toLowerCase(),
                    k -> store.newId("G") + Long.toHexString(Store.RANDOM.nextLong()));
            Store.User here = new Store.User();   // the country the IP look-up gives, until the user picks one
            store.setCountry(here, store.ipCountry, null, null);
            reply = ok("password_type", "new", "first_name", r.get("first_name"), "last_name", r.get("last_name"),
                    "iso", here.iso, "country_name", here.country, "currency", here.currency);
        }
        reply.putAll(Json.obj("email", email, "generated_password", password, "identity", r.get("identity"),
                "profile_image", r.get("profile_image"), "facebook_id", r.get("facebook_id"),
                "facebook_friends", r.get("facebook_friends"), "gender", r.get("gender"), "location", r.get("location"),
                "age_range", r.get("age_range"), "google_id", r.get("google_id")));
        return reply;
    }

    /** pid 7: the reset code goes to the stand-in's mailbox (stdout). */
    private Map<String, Object> sendResetCode(Backend.Req r) {
        Store.User u = store.user(r.get("email"));
        if (u == null) return refuse("There is no account with the e-mail address " + r.get("email"));
        String code = store.newCode();
        store.resetCodes.put(code, new String[]{u.email, String.valueOf(System.currentTimeMillis() + 3_600_000L)});
        store.mailbox.add(new String[]{u.email, "Password reset", code});
        System.out.println("MAILBOX to=" + u.email + " subject=\"Password reset\" code=" + code);
        System.out.flush();
        return ok("response_message", "A reset code has been sent to " + u.email);
    }

    /** pid 8: the code from pid 7 sets the new password; the reply is the user at the top level. */
    private Map<String, Object> resetPassword(Backend.Req r) {
        String[] entry = store.resetCodes.get(r.get("reset_code"));
        if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis()) return refuse("The reset code is not valid");
        if (r.get("new_password").isEmpty()) return refuse("Enter a new password");
        Store.User u = store.user(entry[0]);
        if (u == null) return refuse("The reset code is not valid");
        store.resetCodes.remove(r.get("reset_code"));
        u.passwordHash = r.get("new_password");
        u.loggedIn = true;
        Map<String, Object> reply = store.userJson(u, true);
        reply.put("region_info", Json.obj("country_name", u.country, "country_code", u.iso));
        reply.put("subscription_details", Json.obj("subscription_amount", u.planAmount, "subscription_type", u.planType,
                "subscription_plan", u.plan, "subscription_startdate", u.planStart, "subscription_enddate", u.planEnd));
        reply.putAll(ok("response_message", "Your password has been reset", "response_type", "login"));
        return reply;
    }

    private Map<String, Object> personalDetails(Store.User u, Backend.Req r) {
        if (store.userNameTaken(r.get("user_name"), u)) return refuse("The user name " + r.get("user_name") + " is taken");
        if (r.get("user_name").contains(" ")) return refuse("A user name has no spaces");
        u.firstName = r.get("first_name");
        u.lastName = r.get("last_name");
        u.userName = r.get("user_name");
        u.dob = r.get("dob");
        u.gender = r.get("gender");
        u.address = r.get("address");
        u.postCode = r.get("postCode");
        u.city = r.get("city");
        return ok("response_message", "Your details were saved");
    }

    private Map<String, Object> myPlaylists(Store.User u) {
        List<Object> l = new ArrayList<>();
        for (Store.Playlist p : store.playlistsOf(u)) l.add(store.playlistJson(p));
        return ok("playlists", l);
    }

    /** pids 21/22: like or unlike a song, album or playlist (what, content_id, title). */
    private Map<String, Object> like(Store.User u, Backend.Req r, boolean like) {
        String what = r.get("what").equals("single") ? "song" : r.get("what");
        String id = r.get("content_id");
        Object item = store.content(what.equals("song") ? "single" : what, id);
        if (item == null) return refuse("There is no " + what + " " + id);
        if (like == u.likes.containsKey(id)) return refuse(like ? "Already liked" : "Not liked");
        int step = like ? 1 : -1;
        if (what.equals("song")) store.songs.get(Store.parseLong(id)).likes += step;
        else if (what.equals("album")) store.albums.get(Store.parseLong(id)).likes += step;
        else store.playlists.get(id).likes += step;
        if (like) {
            String title = r.get("title").isEmpty() ? String.valueOf(((Map<?, ?>) item).get(what.equals("song") ? "resource_title" : "title")) : r.get("title");
            u.likes.put(id, new String[]{what, title});
        } else {
            u.likes.remove(id);
        }
        return ok("response_message", like ? "Liked" : "Unliked");
    }

    /** pids 25/26: follow or unfollow a user by generated id. */
    private Map<String, Object> followUserCall(Store.User u, Backend.Req r, boolean follow) {
        Store.User target = store.userByGenId(r.get("gen_id"));
        if (target == null || target == u) return refuse("There is no such user to follow");
        if (follow == u.follows.containsKey(target.genId)) return refuse(follow ? "Already following" : "Not following");
        if (follow) followUser(u, target);
        else u.follows.remove(target.genId);
        return ok("response_message", (follow ? "You follow " : "You no longer follow ") + target.userName,
                "follower_count", store.followers(target));
    }

    /** pid 27: one of the user's own playlists. */
    private Map<String, Object> deletePlaylist(Store.User u, Backend.Req r) {
        Store.Playlist p = store.playlists.get(r.get("playlist_id"));
        if (p == null || !u.genId.equals(p.owner)) return refuse("You have no playlist " + r.get("playlist_id"));
        store.playlists.remove(p.genId);
        return ok("response_message", "Playlist " + p.title + " deleted");
    }

    /** pid 30: a push the user opened is no longer sent in the check-up. */
    private Map<String, Object> pushClick(Store.User u, Backend.Req r) {
        for (Map<String, Object> p : store.pushes) {
            if (Store.str(p, "push_id", "").equals(r.get("push_id"))) {
                u.clickedPushes.add(r.get("push_id"));
                return ok("response_message", "Recorded");
            }
        }
        return refuse("There is no push " + r.get("push_id"));
    }

    /** pid 11 (follow) and the unfollow process: by artist name, else by the UPC of one of its albums. */
    Map<String, Object> followArtist(Store.User u, Backend.Req r, boolean follow) {
        Store.Artist a = store.artistByName(r.get("artist_name").isEmpty() ? r.get("artist") : r.get("artist_name"));
        if (a == null) {
            for (Store.Album al : store.albums.values()) {
                if (!r.get("upc").isEmpty() && al.upc.equals(r.get("upc"))) a = store.artistByName(al.artist);
            }
        }
        if (a == null) return refuse("There is no artist called " + r.get("artist_name"));
        if (follow) u.follows.put(a.name, "artist");
        else if (u.follows.remove(a.name) == null && u.follows.remove(a.genId) == null) return refuse("You do not follow " + a.name);
        return ok("response_message", (follow ? "You follow " : "You no longer follow ") + a.name,
                "follower_count", store.artistFollowers(a));
    }

    private Map<String, Object> changeEmail(Store.User u, Backend.Req r) {
        String pw = r.get("password");
        if (pw.isEmpty() || !(pw.equals(u.passwordHash) || pw.equals(u.socialHash))) return refuse("Wrong password");
        String to = r.get("new_email");
        if (!isEmail(to)) return Json.obj("response_code", 400, "response_message", "Enter a valid e-mail address");
        if (store.user(to) != null) return Json.obj("response_code", 409, "response_message", to + " is already in use");
        store.users.remove(u.email.toLowerCase());
        u.email = to;
        store.users.put(to.toLowerCase(), u);
        return ok("response_message", "Your e-mail address is now " + to);
    }

    /** Password change: email, password (current hash), new_password (hash). */
    private Map<String, Object> changePassword(Store.User u, Backend.Req r) {
        String pw = r.get("password");
        if (pw.isEmpty() || !(pw.equals(u.passwordHash) || pw.equals(u.socialHash))) return refuse("Wrong password");
        if (r.get("new_password").isEmpty()) return refuse("Enter a new password");
        u.passwordHash = r.get("new_password");
        return ok("response_message", "Your password was changed");
    }

    private Map<String, Object> linkFacebook(Store.User u, Backend.Req r) {
        String fid = r.get("facebook_id");
        if (fid.isEmpty()) return refuse("No Facebook account was given");
        for (Store.User x : store.users.values()) {
            if (x != u && fid.equals(x.facebookId)) return refuse("This Facebook account is linked to another user");
        }
        u.facebookId = fid;
        u.fbFriends = r.get("facebook_friends");
        if ("true".equals(r.get("override"))) {
            if (!r.get("first_name").isEmpty()) u.firstName = r.get("first_name");
            if (!r.get("last_name").isEmpty()) u.lastName = r.get("last_name");
            if (!r.get("profile_image").isEmpty()) u.profileImage = r.get("profile_image");
            if (!r.get("gender").isEmpty()) u.gender = r.get("gender");
            if (!r.get("location").isEmpty()) u.location = r.get("location");
            if (!r.get("age_range").isEmpty()) u.ageRange = r.get("age_range");
        }
        return ok("response_message", "Your Facebook account is linked");
    }

    private Map<String, Object> unlinkFacebook(Store.User u) {
        if (u.facebookId.isEmpty()) return refuse("No Facebook account is linked");
        u.facebookId = "";
        u.fbFriends = "";
        u.fbPrivate = false;
        return ok("response_message", "Your Facebook account is unlinked");
    }

    private Map<String, Object> facebookPrivacy(Store.User u, Backend.Req r) {
        if (u.facebookId.isEmpty()) return refuse("No Facebook account is linked");
        u.fbPrivate = "true".equals(r.get("private_data"));
        return ok("response_message", u.fbPrivate ? "Your Facebook data is private" : "Your Facebook data is shared");
    }

    private Map<String, Object> fullName(Store.User u, Backend.Req r) {
        if (r.get("first_name").isEmpty() || r.get("last_name").isEmpty()) return refuse("Enter your first and last name");
        u.firstName = r.get("first_name");
        u.lastName = r.get("last_name");
        return ok("response_message", "Your name was saved");
    }

    private Map<String, Object> profile(Backend.Req r) {
        Store.User target = store.userByAny(r.get("gen_id"));
        if (target == null) return refuse("There is no such user");
        return ok("user", store.userJson(target, true));
    }

    /** pid 28: a share of a song (what=song, song_id) or of an album/playlist (id). */
    Map<String, Object> share(Backend.Req r) {
        String id = r.get("song_id").isEmpty() ? r.get("id") : r.get("song_id");
        switch (r.get("what")) {
            case "song": case "single": {
                Store.Song s = store.songs.get(Store.parseLong(id));
                if (s == null) return refuse("There is no such song");
                s.shares++;
                return ok("share_count", s.shares);
            }
            case "album": {
                Store.Album a = store.albums.get(Store.parseLong(id));
                if (a == null) return refuse("There is no such album");
                a.shares++;
                return ok("share_count", a.shares);
            }
            case "playlist": {
                Store.Playlist p = store.playlists.get(id);
                if (p == null) return refuse("There is no such playlist");
                p.shares++;
                return ok("share_count", p.shares);
            }
            default: return refuse("Nothing to share");
        }
    }

    private Map<String, Object> likeStatus(Store.User u, Backend.Req r) {
        String id = r.get("song_id").isEmpty() ? r.get("id") : r.get("song_id");
        return ok("like_status", u.likes.containsKey(id) ? "liked" : "unliked");
    }

    /** pid 31: users who are the caller's Facebook friends first, then the most followed users. */
    private Map<String, Object> suggestedUsers(Backend.Req r) {
        List<String> friends = list(r.get("fb_friends"));
        List<Store.User> picked = new ArrayList<>();
        for (Store.User x : store.users.values()) if (!x.facebookId.isEmpty() && friends.contains(x.facebookId)) picked.add(x);
        List<Store.User> rest = new ArrayList<>(store.users.values());
        rest.removeAll(picked);
        rest.removeIf(x -> x.userName.isEmpty());
        rest.sort((a, b) -> store.followers(b) - store.followers(a));
        picked.addAll(rest);
        List<Object> l = new ArrayList<>();
        for (Store.User x : picked.subList(0, Math.min(10, picked.size()))) l.add(store.userJson(x, false));
        return ok("suggested_users", l);
    }

    private Map<String, Object> followUsers(Store.User u, Backend.Req r) {
        int n = 0;
        for (String id : list(r.get("follows"))) {
            Store.User target = store.userByGenId(id);
            if (target != null && target != u) {
                followUser(u, target);
                n++;
            }
        }
        return ok("response_message", "You follow " + n + " users", "follows", store.followsJson(u));
    }

    private Map<String, Object> quality(Store.User u, Backend.Req r) {
        String q = r.get("quality");
        if (!q.equals("192") && !q.equals("320")) return refuse("Unknown stream quality " + q);
        if (q.equals("320") && "free".equals(u.plan)) return refuse("320 kbps streaming needs a paid plan");
        u.quality = q;
        return ok("response_message", "Stream quality set to " + q + " kbps", "stream_quality", q);
    }

    /** pid 35: a stable click id for an advertising id (the install postback reports it). */
    private Map<String, Object> clickId(Backend.Req r) {
        String gaid = r.get("gaid");
        if (gaid.isEmpty()) return refuse("No advertising id");
        String id = store.clickIds.computeIfAbsent(gaid, k -> store.newId("MPC"));
        return ok("click_id", id);
    }
}
