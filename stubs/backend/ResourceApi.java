/*
 * Stand-in for the app's backend server: app_service/resource.php (home layers, genres, playlists, artists,
 * search, deep-link content, moods, push check-up, app version).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers catalogue and library requests by pid. Pid 40 returns the app version without a user,
 * every other pid needs me(r) to find one, and an unknown pid gives null. Reads go through Store's
 * JSON builders and Store.content, which turns a content type and id into one object or null, so
 * layers and feeds skip entries that point at nothing and deep links are refused. Writes change
 * Store state in place: new playlists, songs added to a playlist, stream counters, a user's saved
 * songs and preferred genres. Song ids arrive as strings and pass through Store.parseLong, which
 * turns text that is not a number into -1 instead of throwing.
 */
final class ResourceApi extends Api {

    ResourceApi(Backend backend) {
        super(backend);
    }

    @Override
    Map<String, Object> handle(int pid, Backend.Req r) {
        if (pid == 40) return ok("latest_version", store.appVersion);
        Store.User u = me(r);
        if (u == null) return denied();
        switch (pid) {
            case 1: return home(u);
            case 2: return genres(null);
            case 3: return savePreferences(u, r);
            case 4: return tabPlaylists();
            case 7: return artist(u, r);
            case 8: return genres(u.prefGenres);
            case 9: return content(r);
            case 13: return newPlaylist(u, r, list(r.get("song_id")));
            case 14: return newPlaylist(u, r, list(r.get("song_ids")));
            case 15: return newPlaylist(u, r, new ArrayList<>());
            case 18: return search(r.get("query"));
            case 19: return whatsNew();
            case 21: return stream(r);
            case 22: return download(u, r, true);
            case 23: return download(u, r, false);
            case 28: return genreSongs(r.get("genre"));
            case 30: return allAlbums();
            case 32: return addToPlaylist(u, r);
            case 34: return layerContents(r.get("position"));
            case 36: return checkup(u);
            case 38: return ok("moods", store.moods);
            default: return null;
        }
    }

    /** pid 1: the user's preferred genres (all when none) and every home layer with its contents. */
    private Map<String, Object> home(Store.User u) {
        List<Object> layers = new ArrayList<>();
        for (Map<String, Object> l : store.layers) {
            List<Object> contents = contents(l);
            layers.add(Json.obj("title", Store.str(l, "title", ""), "content_type", Store.str(l, "content_type", ""),
                    "content_count", String.valueOf(contents.size()), "position", Store.str(l, "position", ""),
                    "contents", contents));
        }
        List<Object> genres = new ArrayList<>();
        for (Map<String, Object> g : store.genres) {
            if (u.prefGenres.isEmpty() || u.prefGenres.contains(Store.str(g, "name", ""))) genres.add(store.genreJson(g));
        }
        return ok("pref_genres", genres, "layers", layers);
    }

    private List<Object> contents(Map<String, Object> layer) {
        List<Object> l = new ArrayList<>();
        for (Object id : Store.list(layer, "contents")) {
            Object c = store.content(Store.str(layer, "content_type", ""), id instanceof Number ? ((Number) id).longValue() : id);
            if (c != null) l.add(c);
        }
        return l;
    }

    private Map<String, Object> layerContents(String position) {
        for (Map<String, Object> l : store.layers) {
            if (Store.str(l, "position", "").equals(position)) {
                return ok("contents", contents(l), "content_type", Store.str(l, "content_type", ""), "title", Store.str(l, "title", ""));
            }
        }
        return refuse("There is no layer at position " + position);
    }

    private Map<String, Object> genres(List<String> only) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> g : store.genres) {
            if (only == null || only.contains(Store.str(g, "name", ""))) l.add(store.genreJson(g));
        }
        return ok("genres", l);
    }

    /** pid 3: preferences "[A,B]" of known genre names (any case; the app removes every space, so spaces are ignored). */
    private Map<String, Object> savePreferences(Store.User u, Backend.Req r) {
        List<String> chosen = new ArrayList<>();
        for (String name : list(r.get("preferences"))) {
            for (Map<String, Object> g : store.genres) {
                String known = Store.str(g, "name", "");
                if (known.replace(" ", "").equalsIgnoreCase(name.replace(" ", "")) && !chosen.contains(known)) chosen.add(known);
            }
        }
        u.prefGenres.clear();
        u.prefGenres.addAll(chosen);
        return ok("response_message", "Your preferences were saved", "genres", genres(chosen).get("genres"));
    }

    private Map<String, Object> tabPlaylists() {
        List<Object> l = new ArrayList<>();
        for (Store.Playlist p : store.playlists.values()) if (p.tab) l.add(store.playlistJson(p));
        return ok("playlists", l);
    }

    /** pid 7: by artist_id (generated id) or artist_name. */
    private Map<String, Object> artist(Store.User u, Backend.Req r) {
        String key = r.get("artist_id").isEmpty() ? r.get("artist_name") : r.get("artist_id");
        Store.Artist a = store.artists.get(key);
        if (a == null) a = store.artistByName(key);
        if (a == null) return refuse("There is no artist called " + key);
        return ok("artist", store.artistJson(a, u, true));
    }

    /** pid 9: deep-link content by type (single, album, playlist) and id. */
    private Map<String, Object> content(Backend.Req r) {
        String type = r.get("type");
        if (!type.equals("single") && !type.equals("album") && !type.equals("playlist")) return refuse("Unknown content type " + type);
        Object c = store.content(type, r.get("id"));
        if (c == null) return refuse("The " + type + " " + r.get("id") + " does not exist");
        return ok("type", type, type, c);
    }

    /** pids 13/14/15: a new playlist of the user, with one song, some songs or none. */
    private Map<String, Object> newPlaylist(Store.User u, Backend.Req r, List<String> songIds) {
        String name = r.get("playlist_name");
        if (name.isEmpty()) return refuse("Give the playlist a name");
        for (Store.Playlist p : store.playlistsOf(u)) {
            if (p.title.equalsIgnoreCase(name)) return refuse("You already have a playlist called " + name);
        }
        Store.Playlist p = new Store.Playlist();
        for (String id : songIds) {
            Store.Song s = store.songs.get(Store.parseLong(id));
            if (s == null) return refuse("There is no song " + id);
            if (!p.songs.contains(s.id)) p.songs.add(s.id);
        }
        p.genId = store.newId("MPP");
        p.title = name;
        p.mood = r.get("mood");
        p.owner = u.genId;
        String ext = r.get("playlist_artwork_ext");
        if (!ext.isEmpty()) p.artwork = Store.S3 + store.bucket + "/playlistcovers/" + p.genId + (ext.startsWith(".") ? ext : "." + ext);
        store.playlists.put(p.genId, p);
        return ok("response_message", "Playlist " + name + " created", "new_playlist", store.playlistJson(p));
    }

    /** pid 19: singles, newest release first. */
    private Map<String, Object> whatsNew() {
        List<Store.Song> l = new ArrayList<>(store.songs.values());
        l.sort((a, b) -> b.releaseDate.compareTo(a.releaseDate));
        List<Object> out = new ArrayList<>();
        for (Store.Song s : l) out.add(store.songJson(s));
        return ok("songs", out);
    }

    /** pid 30: every album, in catalogue order. */
    private Map<String, Object> allAlbums() {
        List<Object> l = new ArrayList<>();
        for (Store.Album a : store.albums.values()) l.add(store.albumJson(a));
        return ok("albums", l);
    }

    /** pid 21: one play of a song, counted on the song and on the playlist or album it was played from. */
    private Map<String, Object> stream(Backend.Req r) {
        Store.Song s = store.songs.get(Store.parseLong(r.get("song_id")));
        if (s == null) return refuse("There is no song " + r.get("song_id"));
        s.streams++;
        Store.Playlist p = store.playlists.get(r.get("playlist_id"));
        if (p != null) p.streams++;
        Store.Album a = store.albums.get(Store.parseLong(r.get("album_id")));
        if (a != null) a.streams++;
        return ok("stream_count", s.streams);
    }

    /** pids 22/23: the user's saved songs (the sign-in reply's downloads); saving needs a paid plan. */
    private Map<String, Object> download(Store.User u, Backend.Req r, boolean add) {
        Store.Song s = store.songs.get(Store.parseLong(r.get("song_id")));
        if (s == null) return refuse("There is no song " + r.get("song_id"));
        if (add && "free".equals(u.plan)) return refuse("Saving songs offline needs a paid plan");
        if (add == u.downloads.contains(s.id)) return refuse(add ? "Already saved" : "Not saved");
        if (add) u.downloads.add(s.id);
        else u.downloads.remove(s.id);
        return ok("response_message", add ? "Saved" : "Removed");
    }

    /** pid 32: songs (song_ids "[1, 2]") added to one of the user's own playlists. */
    private Map<String, Object> addToPlaylist(Store.User u, Backend.Req r) {
        Store.Playlist p = store.playlists.get(r.get("playlist_id"));
        if (p == null || !u.genId.equals(p.owner)) return refuse("You have no playlist " + r.get("playlist_id"));
        List<Long> add = new ArrayList<>();
        for (String id : list(r.get("song_ids"))) {
            Store.Song s = store.songs.get(Store.parseLong(id));
            if (s == null) return refuse("There is no song " + id);
            if (!p.songs.contains(s.id) && !add.contains(s.id)) add.add(s.id);
        }
        if (add.isEmpty()) return refuse("Already in " + p.title);
        p.songs.addAll(add);
        p.notified = System.currentTimeMillis();
        return ok("response_message", add.size() + " added to " + p.title, "playlist", store.playlistJson(p));
    }

    /** pid 18: a case-insensitive match on titles, names, artists, albums and moods. */
    private Map<String, Object> search(String query) {
        String q = query.trim().toLowerCase();
        List<Object> tracks = new ArrayList<>(), albums = new ArrayList<>(), playlists = new ArrayList<>(), profiles = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Store.Song s : store.songs.values()) {
                Store.Album a = store.albums.get(s.albumId);
                if (has(q, s.title, s.artist, s.genre, a != null ? a.title : "")) tracks.add(store.songJson(s));
            }
            for (Store.Album a : store.albums.values()) if (has(q, a.title, a.artist)) albums.add(store.albumJson(a));
            for (Store.Playlist p : store.playlists.values()) if (has(q, p.title, p.mood)) playlists.add(store.playlistJson(p));
            for (Store.Artist a : store.artists.values()) {
                if (has(q, a.name)) profiles.add(Json.obj("type", "artist", "artist", store.artistJson(a, null, false)));
            }
            for (Store.User x : store.users.values()) {
                if (!x.userName.isEmpty() && has(q, x.userName, x.firstName + " " + x.lastName)) {
                    profiles.add(Json.obj("type", "user", "user", store.userJson(x, false)));
                }
            }
        }
        return ok("search_result", Json.obj("playlists", playlists, "profiles", profiles, "tracks", tracks, "albums", albums));
    }

    private static boolean has(String q, String... fields) {
        for (String f : fields) if (f != null && f.toLowerCase().contains(q)) return true;
        return false;
    }

    private Map<String, Object> genreSongs(String genre) {
        List<Object> l = new ArrayList<>();
        for (Store.Song s : store.songs.values()) if (s.genre.equalsIgnoreCase(genre.trim())) l.add(store.songJson(s));
        return ok("songs", l);
    }

    /** pid 36: the pushes the user has not opened and the user's feed. */
    private Map<String, Object> checkup(Store.User u) {
        List<Object> pushes = new ArrayList<>();
        for (Map<String, Object> p : store.pushes) {
            if (!u.clickedPushes.contains(Store.str(p, "push_id", ""))) pushes.add(p);
        }
        return ok("pushes", pushes, "feeds", feeds(u), "latest_version", store.appVersion);
    }

    /** The user's feed entries in the Feed model's shape. */
    List<Object> feeds(Store.User u) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> f : u.feeds) {
            String type = Store.str(f, "type", "");
            Object id = f.get("id");
            Object c;
            String key;
            switch (type) {
                case "single": key = "new_song"; c = store.content("single", id); break;
                case "album": key = "new_album"; c = store.content("album", id); break;
                case "playlist": key = "new_playlist"; c = store.content("playlist", id); break;
                case "artist": key = "new_artist"; c = store.content("artist", id); break;
                case "follower": key = "new_follower"; c = store.content("user", id); break;
                case "friend": key = "facebook_friend"; c = store.content("user", id); break;
                case "push": {
                    key = "new_push";
                    c = null;
                    for (Map<String, Object> p : store.pushes) if (Store.str(p, "push_id", "").equals(String.valueOf(id))) c = List.of(p);
                    break;
                }
                default: continue;
            }
            if (c != null) l.add(Json.obj("type", type, key, c));
        }
        return l;
    }
}
