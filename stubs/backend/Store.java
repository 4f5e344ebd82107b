/*
 * Stand-in for the app's backend server: the in-memory state (catalogue seeded from seed.json, the users
 * that sign up, wallets, subscriptions, S3 objects) and the JSON shapes the app's Gson models read.
 */
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final String S3 = "https://s3.amazonaws.com/";
    static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        String email, genId, passwordHash = "", socialHash = "", genPassword = "";
        String firstName = "", lastName = "", userName = "", profileImage = "", city = "", country = "";
        String iso = "", currency = "", gender = "", address = "", postCode = "", dob = "", quality = "192";
        String identity = "default", facebookId = "", googleId = "", fbFriends = "", location = "", ageRange = "";
        String uuid = "", deviceSerial = "";
        boolean fbPrivate, loggedIn, doneTrial;
        String plan = "free", planType = "free", planId = "";
        double planAmount;
        long planStart, planEnd, created = System.currentTimeMillis();
        final Map<String, String[]> likes = new LinkedHashMap<>();   // content id -> {type, title}
        final Map<String, String> follows = new LinkedHashMap<>();   // user genid / artist name -> "user"|"artist"
        final List<String> prefGenres = new ArrayList<>();
        final List<Map<String, Object>> feeds = new ArrayList<>();   // feed specs: type + ref
        final List<Map<String, Object>> history = new ArrayList<>();
        final Set<String> coupons = new HashSet<>();
        final Set<String> clickedPushes = new HashSet<>();
        final List<Long> downloads = new ArrayList<>();
        Wallet wallet;
    }

    static final class Wallet {
        double balance;
        String currency, genId;
        long created = System.currentTimeMillis(), modified = created;
    }

    static final class Song {
        long id, albumId;
        String title, artist, genre, duration, label, releaseDate, upc, parental, cover;
        int likes, streams, shares, millis;
        double hz;
        volatile boolean noFile;                                        // listed with no audio file paths
    }

    static final class Album {
        long id;
        String title, artist, upc, cover, genre;
        final List<Long> songs = new ArrayList<>();
        int likes, streams, shares;
    }

    static final class Artist {
        String genId, name, bio, image, country, city, gender;
        int followers, likes;
    }

    static final class Playlist {
        String genId, title, mood = "", artwork = "", owner;   // owner: the creator's generated id
        boolean admin, tab;
        final List<Long> songs = new ArrayList<>();
        int likes, streams, shares;
        long created = System.currentTimeMillis(), notified = created;
    }

    final Map<String, User> users = new LinkedHashMap<>();            // by lower-case e-mail
    final Map<Long, Song> songs = new LinkedHashMap<>();
    final Map<Long, Album> albums = new LinkedHashMap<>();
    final Map<String, Artist> artists = new LinkedHashMap<>();        // by generated id
    final Map<String, Playlist> playlists = new LinkedHashMap<>();    // by generated id
    final List<Map<String, Object>> genres = new ArrayList<>();
    final List<Map<String, Object>> layers = new ArrayList<>();
    final List<Map<String, Object>> seedFeeds = new ArrayList<>();
    final List<Map<String, Object>> pushes = new ArrayList<>();
    final List<Object> moods = new ArrayList<>();
    final List<Map<String, Object>> plans = new ArrayList<>();
    final Map<String, Map<String, Object>> coupons = new HashMap<>();
    final Map<String, Map<String, Object>> countries = new LinkedHashMap<>();
    final Map<String, String[]> resetCodes = new HashMap<>();         // code -> {email, expiry ms}
    final Map<String, String> pendingSocial = new HashMap<>();        // e-mail -> generated password
    final Map<String, Map<String, Object>> transactions = new LinkedHashMap<>();
    final Map<String, S3Object> objects = new HashMap<>();            // "bucket/key" -> object
    final List<String> postbacks = new ArrayList<>();
    final List<String[]> mailbox = new ArrayList<>();                 // {to, subject, code}
    volatile boolean adsOn = false;                                     // the ad host answers with an ad
    final Map<String, String> clickIds = new HashMap<>();             // advertising id -> click id
    String appVersion = "1.6.3", ipCountry = "NG", bucket = "example-bucket", mediaBase = "https://api.example/media/";
    private long nextId = 1000;

    static final class S3Object {
        final byte[] data;
        final String type;
        final long modified = System.currentTimeMillis();

        S3Object(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    // ---------------------------------------------------------------- seed

    static String readSeed() throws IOException {
        String prop = System.getProperty("backend.seed");
        if (prop != null) return Files.readString(Paths.get(prop));
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path local = Paths.get("stubs", "backend", "seed.json");
        if (Files.exists(local)) return Files.readString(local);
        throw new IOException("seed.json not found: set -Dbackend.seed=<path>");
    }

    @SuppressWarnings("unchecked")
    void load(Map<String, Object> seed) {
        appVersion = str(seed, "app_version", appVersion);
        ipCountry = System.getProperty("backend.country", str(seed, "ip_country", ipCountry));
        bucket = str(seed, "bucket", bucket);
        mediaBase = str(seed, "media_base", mediaBase);
        for (Object o : list(seed, "countries")) {
            Map<String, Object> c = (Map<String, Object>) o;
            countries.put(str(c, "code", ""), c);
        }
        for (Object o : list(seed, "genres")) genres.add((Map<String, Object>) o);
        for (Object o : list(seed, "artists")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Artist a = new Artist();
            a.genId = str(m, "id", "");
            a.name = str(m, "name", "");
            a.bio = str(m, "bio", "");
            a.country = str(m, "country", "");
            a.city = str(m, "city", "");
            a.gender = str(m, "gender", "");
            a.followers = (int) num(m, "followers", 0);
            a.likes = (int) num(m, "likes", 0);
            a.image = putImage("artists/" + a.genId + ".png", (int) num(m, "colour", 0x607D8B));
            artists.put(a.genId, a);
        }
        for (Object o : list(seed, "albums")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Album a = new Album();
            a.id = (long) num(m, "id", 0);
            a.title = str(m, "title", "");
            a.artist = str(m, "artist", "");
            a.upc = str(m, "upc", "");
            a.genre = str(m, "genre", "");
            a.cover = putImage("artwork/album-" + a.id + ".png", (int) num(m, "colour", 0x3F51B5));
            albums.put(a.id, a);
        }
        for (Object o : list(seed, "songs")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Song s = new Song();
            s.id = (long) num(m, "id", 0);
            s.title = str(m, "title", "");
            s.albumId = (long) num(m, "album", 0);
            Album album = albums.get(s.albumId);
            s.artist = str(m, "artist", album != null ? album.artist : "");
            s.genre = str(m, "genre", album != null ? album.genre : "");
            s.label = str(m, "label", "Stand-in Records");
            s.releaseDate = str(m, "release_date", "2020-01-01");
            s.upc = str(m, "upc", album != null ? album.upc : "");
            s.parental = str(m, "parental_warning", "NotExplicit");
            s.millis = (int) num(m, "millis", 3000);
            s.hz = num(m, "hz", 440);
            s.duration = String.format("%02d:%02d", s.millis / 60000, s.millis / 1000 % 60);
            s.streams = (int) num(m, "streams", 0);
            s.likes = (int) num(m, "likes", 0);
            s.cover = album != null ? album.cover
                    : putImage("artwork/song-" + s.id + ".png", (int) num(m, "colour", 0x009688));
            if (album != null) album.songs.add(s.id);
            songs.put(s.id, s);
        }
        for (Object o : list(seed, "users")) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = newUser(str(m, "email", ""), str(m, "iso", ipCountry));
            u.userName = str(m, "user_name", "");
            u.firstName = str(m, "first_name", "");
            u.lastName = str(m, "last_name", "");
            u.city = str(m, "city", "");
            u.gender = str(m, "gender", "");
            u.facebookId = str(m, "facebook_id", "");
            u.passwordHash = str(m, "password_hash", "");
            for (Object f : list(m, "follows")) u.follows.put(String.valueOf(f), "artist");
        }
        for (Object o : list(seed, "playlists")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Playlist p = new Playlist();
            p.genId = str(m, "id", "");
            p.title = str(m, "title", "");
            p.mood = str(m, "mood", "");
            User owner = user(str(m, "owner", ""));
            p.owner = owner != null ? owner.genId : null;
            p.admin = bool(m, "admin");
            p.tab = bool(m, "tab");
            p.likes = (int) num(m, "likes", 0);
            p.streams = (int) num(m, "streams", 0);
            p.artwork = putImage("playlistcovers/" + p.genId + ".png", (int) num(m, "colour", 0x8BC34A));
            for (Object id : list(m, "songs")) p.songs.add(((Number) id).longValue());
            playlists.put(p.genId, p);
        }
        for (Object o : list(seed, "layers")) layers.add((Map<String, Object>) o);
        for (Object o : list(seed, "feeds")) seedFeeds.add((Map<String, Object>) o);
        long now = System.currentTimeMillis();
        for (Object o : list(seed, "pushes")) {
            Map<String, Object> p = new LinkedHashMap<>((Map<String, Object>) o);
            p.put("date_created", String.valueOf(now - (long) num(p, "age_minutes", 0) * 60000));
            p.remove("age_minutes");
            p.put("banner_url", putImage("pushbanners/" + str(p, "push_id", "") + ".png", (int) num(p, "colour", 0xFF9800)));
            p.remove("colour");
            pushes.add(p);
        }
        moods.addAll(list(seed, "moods"));
        for (Object o : list(seed, "plans")) plans.add((Map<String, Object>) o);
        for (Object o : list(seed, "coupons")) {
            Map<String, Object> c = (Map<String, Object>) o;
            coupons.put(str(c, "code", "").toUpperCase(), c);
        }
    }

    private String putImage(String key, int rgb) {
        objects.put(bucket + "/" + key, new S3Object(Media.png(64, rgb), "image/png"));
        return S3 + bucket + "/" + key;
    }

    // ---------------------------------------------------------------- users and wallets

    User user(String email) {
        if (email == null) return null;
        User u = users.get(email.trim().toLowerCase());
        if (u != null) expire(u);
        return u;
    }

    User userByGenId(String genId) {
        for (User u : users.values()) if (u.genId.equals(genId)) return u;
        return null;
    }

    /** Finds a user by e-mail, user name or generated id (a transfer recipient, a follow target). */
    User userByAny(String who) {
        if (who == null || who.trim().isEmpty()) return null;
        String w = who.trim();
        User u = user(w);
        if (u != null) return u;
        for (User x : users.values()) if (x.userName.equalsIgnoreCase(w) || x.genId.equals(w)) return x;
        return null;
    }

    boolean userNameTaken(String name, User except) {
        if (name == null || name.isEmpty()) return false;
        for (User x : users.values()) if (x != except && x.userName.equalsIgnoreCase(name)) return true;
        return false;
    }

    User newUser(String email, String iso) {
        User u = new User();
        u.email = email.trim();
        u.genId = "MPU" + (nextId++);
        u.uuid = java.util.UUID.randomUUID().toString();
        setCountry(u, iso, null, null);
        u.wallet = new Wallet();
        u.wallet.currency = u.currency;
        u.wallet.genId = "MPW" + (nextId++);
        for (Map<String, Object> f : seedFeeds) u.feeds.add(f);
        users.put(u.email.toLowerCase(), u);
        return u;
    }

    void setCountry(User u, String iso, String name, String currency) {
        String code = iso == null || iso.isEmpty() ? ipCountry : iso.toUpperCase();
        if (code.length() > 2) code = code.substring(0, 2);
        Map<String, Object> c = countries.getOrDefault(code, Json.obj());
        u.iso = code;
        u.country = name == null || name.isEmpty() ? str(c, "name", code) : name;
        u.currency = currency == null || currency.isEmpty() ? str(c, "currency", "USD") : currency;
    }

    /** A subscription whose end date has passed falls back to the free plan. */
    void expire(User u) {
        if (!"free".equals(u.plan) && u.planEnd > 0 && u.planEnd < System.currentTimeMillis()) {
            u.plan = "free";
            u.planType = "free";
            u.planAmount = 0;
            u.planId = "";
        }
    }

    boolean onTrial(User u) {
        return "free_trial".equals(u.plan);
    }

    void record(User u, String type, String activity, double amount, double before) {
        u.wallet.modified = System.currentTimeMillis();
        u.history.add(0, Json.obj("activity_type", type, "activity", activity, "created", u.wallet.modified,
                "trans_currency", u.wallet.currency, "trans_amount", amount,
                "last_balance", before, "current_balance", u.wallet.balance));
    }

    static long addInterval(long from, String freq, int days) {
        ZonedDateTime t = Instant.ofEpochMilli(from).atZone(ZoneOffset.UTC);
        switch (freq == null ? "" : freq.toLowerCase()) {
            case "daily": t = t.plusDays(1); break;
            case "weekly": t = t.plusWeeks(1); break;
            case "monthly": t = t.plusMonths(1); break;
            case "quarterly": t = t.plusMonths(3); break;
            case "yearly": t = t.plusYears(1); break;
            default: t = t.plusDays(days);
        }
        return t.toInstant().toEpochMilli();
    }

    Map<String, Object> plan(String id) {
        for (Map<String, Object> p : plans) if (str(p, "plan_id", "").equals(id)) return p;
        return null;
    }

    String newCode() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    // ---------------------------------------------------------------- catalogue look-ups

    Artist artistByName(String name) {
        if (name == null) return null;
        String n = name.trim();
        for (Artist a : artists.values()) if (a.name.equalsIgnoreCase(n) || a.genId.equals(n)) return a;
        for (Artist a : artists.values()) {
            String lower = a.name.toLowerCase();
            if (!n.isEmpty() && (lower.startsWith(n.toLowerCase()) || n.toLowerCase().startsWith(lower))) return a;
        }
        return null;
    }

    int artistFollowers(Artist a) {
        int n = a.followers;
        for (User u : users.values()) if (u.follows.containsKey(a.name) || u.follows.containsKey(a.genId)) n++;
        return n;
    }

    int followers(User target) {
        int n = 0;
        for (User u : users.values()) if (u.follows.containsKey(target.genId)) n++;
        return n;
    }

    int following(User u) {
        return u.follows.size();
    }

    List<Playlist> playlistsOf(User u) {
        List<Playlist> l = new ArrayList<>();
        for (Playlist p : playlists.values()) if (u.genId.equals(p.owner)) l.add(p);
        return l;
    }

    // ---------------------------------------------------------------- JSON shapes (Gson model names)

    Map<String, Object> songJson(Song s) {
        Album a = albums.get(s.albumId);
        return Json.obj("id", s.id, "resource_title", s.title, "artist_name", s.artist,
                "album_name", a != null ? a.title : "", "genre", s.genre, "duration", s.duration,
                "label", s.label, "release_date", s.releaseDate, "parental_warning_type", s.parental,
                "upc", s.upc, "list_no", 0, "artwork_file_path", s.cover,
                "audio_file_path_192", s.noFile ? "" : mediaBase + "audio/192/" + s.id + ".wav",
                "audio_file_path_320", s.noFile ? "" : mediaBase + "audio/320/" + s.id + ".wav",
                "like_count", s.likes, "stream_count", s.streams);
    }

    List<Object> songsJson(List<Long> ids) {
        List<Object> l = new ArrayList<>();
        for (Long id : ids) {
            Song s = songs.get(id);
            if (s != null) l.add(songJson(s));
        }
        return l;
    }

    Map<String, Object> albumJson(Album a) {
        Artist ar = artistByName(a.artist);
        return Json.obj("id", a.id, "title", a.title, "artist_name", a.artist,
                "artist_image", ar != null ? ar.image : "", "song_count", a.songs.size(),
                "songs", songsJson(a.songs), "list_no", 0, "upc", a.upc,
                "like_count", a.likes, "stream_count", a.streams);
    }

    Map<String, Object> artistJson(Artist a, User viewer, boolean full) {
        List<Object> songList = new ArrayList<>();
        List<Object> albumList = new ArrayList<>();
        for (Song s : songs.values()) if (s.artist.equalsIgnoreCase(a.name)) songList.add(songJson(s));
        for (Album al : albums.values()) if (al.artist.equalsIgnoreCase(a.name)) albumList.add(albumJson(al));
        boolean following = viewer != null && (viewer.follows.containsKey(a.name) || viewer.follows.containsKey(a.genId));
        Map<String, Object> m = Json.obj("generated_id", a.genId, "artist_name", a.name, "artist_bio", a.bio,
                "artist_image", a.image, "alt_image", a.image, "follower_count", artistFollowers(a),
                "like_count", a.likes, "is_following", following ? 1 : 0, "country", a.country, "city", a.city,
                "gender", a.gender, "album_count", albumList.size(), "song_count", songList.size());
        if (full) {
            m.put("songs", songList);
            m.put("albums", albumList);
        }
        return m;
    }

    Map<String, Object> playlistJson(Playlist p) {
        User owner = p.owner == null ? null : userByGenId(p.owner);
        return Json.obj("generated_id", p.genId, "title", p.title, "song_count", p.songs.size(),
                "creator", owner != null ? userJson(owner, false) : null, "songs", songsJson(p.songs),
                "like_count", p.likes, "stream_count", p.streams, "share_count", p.shares,
                "artwork_path", p.artwork, "admin_created", p.admin ? 1 : 0, "list_no", 0, "mood", p.mood,
                "creation_date", date(p.created), "notification_date", date(p.notified));
    }

    /** The user object; with playlists only when full (profile replies), to keep creators flat. */
    Map<String, Object> userJson(User u, boolean full) {
        expire(u);
        String image = u.profileImage;
        for (String ext : new String[]{"jpg", "png"}) {
            String key = bucket + "/profilepics/" + u.email + "_profile_pic." + ext;
            if (image.isEmpty() && objects.containsKey(key)) image = S3 + key;
        }
        Map<String, Object> m = Json.obj("email", u.email, "generated_id", u.genId, "user_name", u.userName,
                "first_name", u.firstName, "last_name", u.lastName, "profile_image", image,
                "city", u.city, "country_name", u.country, "country_code", u.iso,
                "iso", u.iso, "currency", u.currency, "gender", u.gender, "address", u.address,
                "post_code", u.postCode, "date_of_birth", u.dob, "stream_quality", u.quality,
                "identity_type", u.identity, "facebook_id", u.facebookId, "google_id", u.googleId,
                "is_facebook_linked", u.facebookId.isEmpty() ? 0 : 1, "is_facebook_private", u.fbPrivate ? 1 : 0,
                "location", u.location, "age_range", u.ageRange, "uuid", u.uuid,
                "follower_count", followers(u), "following_count", following(u));
        m.putAll(subscriptionJson(u));
        if (full) {
            List<Object> l = new ArrayList<>();
            for (Playlist p : playlistsOf(u)) l.add(playlistJson(p));
            m.put("playlists", l);
        }
        return m;
    }

    Map<String, Object> subscriptionJson(User u) {
        expire(u);
        return Json.obj("subscription_plan", u.plan, "subscription_type", u.planType,
                "subscription_amount", u.planAmount, "subscription_start_date", u.planStart,
                "subscription_end_date", u.planEnd, "plan_id", u.planId, "done_trial", u.doneTrial);
    }

    Map<String, Object> walletJson(Wallet w) {
        return Json.obj("balance", w.balance, "currency", w.currency, "generated_id", w.genId,
                "created", date(w.created), "modified", date(w.modified));
    }

    Map<String, Object> genreJson(Map<String, Object> g) {
        String name = str(g, "name", "");
        String text = str(g, "text_colour", "#FFFFFF");
        String bg = str(g, "background_colour", "#3F51B5");
        return Json.obj("name", name, "title", name, "text_colour", text, "background_colour", bg);
    }

    List<Object> likesJson(User u) {
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, String[]> e : u.likes.entrySet()) {
            l.add(Json.obj("liked_content_id", e.getKey(), "liked_content_type", e.getValue()[0],
                    "liked_content_title", e.getValue()[1]));
        }
        return l;
    }

    List<Object> followsJson(User u) {
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, String> e : u.follows.entrySet()) l.add(Json.obj("follow_id", e.getKey(), "what", e.getValue()));
        return l;
    }

    /** A layer/feed/search item by content type and id, or null when it does not exist. */
    Object content(String type, Object id) {
        String key = String.valueOf(id);
        switch (type) {
            case "single": {
                Song s = songs.get(parseLong(key));
                return s == null ? null : songJson(s);
            }
            case "album": {
                Album a = albums.get(parseLong(key));
                return a == null ? null : albumJson(a);
            }
            case "playlist": {
                Playlist p = playlists.get(key);
                return p == null ? null : playlistJson(p);
            }
            case "artist": {
                Artist a = artists.get(key);
                return a == null ? null : artistJson(a, null, false);
            }
            case "user": {
                User u = userByAny(key);
                return u == null ? null : userJson(u, false);
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- small helpers

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String str(Map<String, Object> m, String k, String def) {
        Object v = m.get(k);
        return v == null ? def : String.valueOf(v);
    }

    static double num(Map<String, Object> m, String k, double def) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) return Double.parseDouble((String) v);
        return def;
    }

    static boolean bool(Map<String, Object> m, String k) {
        return Boolean.TRUE.equals(m.get(k));
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }
}
