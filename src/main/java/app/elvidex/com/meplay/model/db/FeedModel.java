/*
 * Stores activity-feed entries in the ActiveAndroid "Feeds" table. Each row has a type string plus
 * a reference to one related row, a song, album, playlist, artist, user or push, chosen by that
 * type. feedsToFeedModels takes incoming Feed objects, saves each related object through its own
 * model class, and inserts a feed row only when no feed already points at that object.
 * feedModelsToFeeds turns rows back into Feed objects. The two getFeed overloads find a feed
 * either by the related row itself or by that row's key, and saveFeed and updateFeed use them to
 * insert or update. Every switch here uses "single", "album", "playlist", "follower", "friend" and
 * "push", and sends any other type to the artist column.
 */
package app.elvidex.com.meplay.model.db;

import app.elvidex.com.meplay.model.Feed;
import app.elvidex.com.meplay.model.Push;
import app.elvidex.com.meplay.util.Util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Feeds")
public class FeedModel extends Model {

    /**
     * ActiveAndroid needs a no-argument constructor to create instances when it loads rows.
     */
    public FeedModel() {
    }

    /**
     * feedsToFeedModels passes a value for only the reference that matches the type and null for
     * all the others.
     */
    public FeedModel(String type,
                     UserModel friend,
                     SongModel newSong,
                     AlbumModel newAlbum,
                     PlaylistModel newPlaylist,
                     ArtistModel newArtist,
                     UserModel newFollower,
                     PushModel newPush) {
        this.type = type;
        this.friend = friend;
        this.newSong = newSong;
        this.newAlbum = newAlbum;
        this.newPlaylist = newPlaylist;
        this.newArtist = newArtist;
        this.newFollower = newFollower;
        this.newPush = newPush;
    }

    /**
     * Chooses which reference column the getFeed, saveFeed and updateFeed switches consult. Any
     * value outside the listed cases is treated as an artist feed.
     */
    @Column(name = "type")
    private String type;

    /**
     * User reference for type "friend", matched by the "friend" branches of getFeed.
     */
    @Column(name = "facebook_friend")
    private UserModel friend;

    @Column(name = "new_song")
    private SongModel newSong;

    /**
     * With onDelete CASCADE, deleting the referenced album, playlist or follower row also deletes
     * this feed row. The friend, song, artist and push columns declare no delete action: a feed can
     * point at a home layer's song or artist, which a home load would otherwise take with it.
     */
    @Column(name = "new_album", onDelete = Column.ForeignKeyAction.CASCADE)
    private AlbumModel newAlbum;

    @Column(name = "new_playlist", onDelete = Column.ForeignKeyAction.CASCADE)
    private PlaylistModel newPlaylist;

    @Column(name = "new_artist")
    private ArtistModel newArtist;

    /**
     * User reference for type "follower"; it is a different column from the friend user, so the
     * same user can be linked in both roles.
     */
    @Column(name = "new_follower", onDelete = Column.ForeignKeyAction.CASCADE)
    private UserModel newFollower;

    @Column(name = "new_push")
    private PushModel newPush;

    /**
     * All feed rows, highest Id first.
     */
    public static List<FeedModel> getFeeds() {
        return new Select()
                .from(FeedModel.class)
                .orderBy("Id DESC")
                .execute();
    }

    /**
     * Matches the related row's database Id, not its remote key, against the column for the type;
     * a null object returns null without a query. The object must be of the class the type
     * expects: a SongModel passed with type "album" throws ClassCastException. An unknown type is
     * cast to ArtistModel.
     */
    public static FeedModel getFeed(String type, Object object) {
        FeedModel feed;

        if (object != null) {
            switch (type) {
                case "single":
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_song = ?", ((SongModel) object).getId())
                            .executeSingle();
                    break;
                case "album":
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_album = ?", ((AlbumModel) object).getId())
                            .executeSingle();
                    break;
                case "playlist":
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_playlist = ?", ((PlaylistModel) object).getId())
                            .executeSingle();
                    break;
                case "follower":
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_follower = ?", ((UserModel) object).getId())
                            .executeSingle();
                    break;
                case "friend":
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("facebook_friend = ?", ((UserModel) object).getId())
                            .executeSingle();
                    break;
                case "push":
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_push = ?", ((PushModel) object).getId())
                            .executeSingle();
                    break;
                default:
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_artist = ?", ((ArtistModel) object).getId())
                            .executeSingle();
                    break;
            }
        } else {
            feed = null;
        }

        return feed;
    }

    /**
     * Java uses this overload only when the second argument's static type is String; model
     * arguments go to the Object overload. It makes two queries: first the related row by its key,
     * then the feed by that row's Id. Song and album keys are parsed as long remote_id, users use
     * generated_id parsed as long, and pushes use push_id as text. Only the playlist branch
     * handles a missing related row; the other branches need it to exist. An unknown type returns
     * null here, while the Object overload falls back to artist.
     */
    public static FeedModel getFeed(String type, String remoteId) {
        FeedModel feed;

        if (remoteId != null) {
            switch (type) {
                case "single":
                    SongModel songModel = new Select()
                            .from(SongModel.class)
                            .where("remote_id = ?", Long.parseLong(remoteId))
                            .executeSingle();
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_song = ?", songModel.getId())
                            .executeSingle();
                    break;
                case "album":
                    AlbumModel albumModel = new Select()
                            .from(AlbumModel.class)
                            .where("remote_id = ?", Long.parseLong(remoteId))
                            .executeSingle();
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_album = ?", albumModel.getId())
                            .executeSingle();
                    break;
                case "playlist":
                    // Playlists are stored under a "feed-" prefix: remoteId "17" searches
                    // generated_id "feed-17", the same key that feedsToFeedModels builds.
                    PlaylistModel playlistModel = new Select()
                            .from(PlaylistModel.class)
                            .where("generated_id = ?", "feed-" + remoteId)
                            .executeSingle();
                    feed = playlistModel == null ? null : new Select()
                            .from(FeedModel.class)
                            .where("new_playlist = ?", playlistModel.getId())
                            .executeSingle();
                    break;
                case "follower":
                    UserModel followerModel = new Select()
                            .from(UserModel.class)
                            .where("generated_id = ?", Long.parseLong(remoteId))
                            .executeSingle();
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_follower = ?", followerModel.getId())
                            .executeSingle();
                    break;
                case "friend":
                    UserModel userModel = new Select()
                            .from(UserModel.class)
                            .where("generated_id = ?", Long.parseLong(remoteId))
                            .executeSingle();
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("facebook_friend = ?", userModel.getId())
                            .executeSingle();
                    break;
                case "push":
                    PushModel pushModel = new Select()
                            .from(PushModel.class)
                            .where("push_id = ?", remoteId)
                            .executeSingle();
                    feed = new Select()
                            .from(FeedModel.class)
                            .where("new_push = ?", pushModel.getId())
                            .executeSingle();
                    break;
                default:
                    feed = null;
                    break;
            }
        } else {
            feed = null;
        }

        return feed;
    }

    /**
     * Finds the stored feed through the argument's reference for its type, then copies the type
     * and reference columns onto that feed and saves it. A matching feed must exist, since the
     * result is used without a null check. new_push is not among the copied columns, so the stored
     * row keeps its push reference.
     */
    public static void updateFeed(FeedModel feedModel) {
        FeedModel model;

        switch (feedModel.getType()) {
            case "single":
                model = getFeed(feedModel.getType(), feedModel.getNewSong());
                break;
            case "album":
                model = getFeed(feedModel.getType(), feedModel.getNewAlbum());
                break;
            case "playlist":
                model = getFeed(feedModel.getType(), feedModel.getNewPlaylist());
                break;
            case "follower":
                model = getFeed(feedModel.getType(), feedModel.getNewFollower());
                break;
            case "friend":
                model = getFeed(feedModel.getType(), feedModel.getFriend());
                break;
            case "push":
                model = getFeed(feedModel.getType(), feedModel.getNewPush());
                break;
            default:
                model = getFeed(feedModel.getType(), feedModel.getNewArtist());
                break;
        }

        model.type = feedModel.getType();
        model.friend = feedModel.getFriend();
        model.newSong = feedModel.getNewSong();
        model.newAlbum = feedModel.getNewAlbum();
        model.newPlaylist = feedModel.getNewPlaylist();
        model.newArtist = feedModel.getNewArtist();
        model.newFollower = feedModel.getNewFollower();
        model.save();
    }

    /**
     * Uses the same lookup as updateFeed. If no feed exists, it saves a new copy of the argument's
     * values; otherwise it hands off to updateFeed, which runs the lookup again. The argument
     * object itself is never saved.
     */
    public static void saveFeed(FeedModel feedModel) {
        FeedModel model;

        switch (feedModel.getType()) {
            case "single":
                model = getFeed(feedModel.getType(), feedModel.getNewSong());
                break;
            case "album":
                model = getFeed(feedModel.getType(), feedModel.getNewAlbum());
                break;
            case "playlist":
                model = getFeed(feedModel.getType(), feedModel.getNewPlaylist());
                break;
            case "follower":
                model = getFeed(feedModel.getType(), feedModel.getNewFollower());
                break;
            case "friend":
                model = getFeed(feedModel.getType(), feedModel.getFriend());
                break;
            case "push":
                model = getFeed(feedModel.getType(), feedModel.getNewPush());
                break;
            default:
                model = getFeed(feedModel.getType(), feedModel.getNewArtist());
                break;
        }

        if (model == null) {
            new FeedModel(feedModel.getType(),
                    feedModel.getFriend(),
                    feedModel.getNewSong(),
                    feedModel.getNewAlbum(),
                    feedModel.getNewPlaylist(),
                    feedModel.getNewArtist(),
                    feedModel.getNewFollower(),
                    feedModel.getNewPush()).save();
        } else {
            updateFeed(feedModel);
        }
    }


    /**
     * Returns an array the same length as the input, or null for null input. Slot i holds the feed
     * newly inserted for feeds[i], or null if a feed for that related object already existed, so
     * existing rows are not returned. For [new single, already-stored album] the result is
     * [FeedModel, null].
     */
    public static FeedModel[] feedsToFeedModels(Feed[] feeds) {
        int index = 0;
        FeedModel[] feedModels;

        if (feeds != null) {
            feedModels = new FeedModel[feeds.length];

            for (Feed feed : feeds) {
                if (feed.getType().equals("single")) {
                    // If the song is not stored yet, songModel is null and getFeed returns null
                    // without querying, so a new feed is inserted. saveSongModelFromSong runs
                    // while the feed is built, so the song row is written before the feed row that
                    // refers to it.
                    SongModel songModel = SongModel.getSongByRemoteId(feed.getNewSong().getId());
                    FeedModel model = FeedModel.getFeed(feed.getType(), songModel);

                    if (model == null) {
                        feedModels[index] = new FeedModel(feed.getType(),
                                null,
                                SongModel.saveSongModelFromSong(feed.getNewSong()),
                                null,
                                null,
                                null,
                                null,
                                null);
                        feedModels[index].save();
                    }
                } else if (feed.getType().equals("album")) {
                    AlbumModel albumModel = AlbumModel.getAlbum(feed.getNewAlbum().getId());
                    FeedModel model = FeedModel.getFeed(feed.getType(), albumModel);

                    if (model == null) {
                        feedModels[index] = new FeedModel(feed.getType(),
                                null,
                                null,
                                AlbumModel.saveAlbumModelFromAlbum(feed.getNewAlbum()),
                                null,
                                null,
                                null,
                                null);
                        feedModels[index].save();
                    }
                } else if (feed.getType().equals("playlist")) {
                    // Looks the playlist up under the "feed-" prefix, matching the "feed" tag
                    // passed to savePlaylistModelFromPlaylist below.
                    PlaylistModel playlistModel = PlaylistModel.getPlaylist("feed-" + feed.getNewPlaylist().getPlaylistId());
                    FeedModel model = FeedModel.getFeed(feed.getType(), playlistModel);

                    if (model == null) {
                        feedModels[index] = new FeedModel(feed.getType(),
                                null,
                                null,
                                null,
                                PlaylistModel.savePlaylistModelFromPlaylist(feed.getNewPlaylist(), "feed"),
                                null,
                                null,
                                null);
                        feedModels[index].save();
                    }
                } else if (feed.getType().equals("follower")) {
                    // Followers and friends are both found through getUserByGenId but checked
                    // against different columns.
                    UserModel followerModel = UserModel.getUserByGenId(feed.getNewFollower().getGenid());
                    FeedModel model = FeedModel.getFeed(feed.getType(), followerModel);

                    if (model == null) {
                        feedModels[index] = new FeedModel(feed.getType(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                UserModel.saveUserModel(feed.getNewFollower()),
                                null);
                        feedModels[index].save();
                    }
                } else if (feed.getType().equals("friend")) {
                    UserModel userModel = UserModel.getUserByGenId(feed.getFriend().getGenid());
                    FeedModel model = FeedModel.getFeed(feed.getType(), userModel);

                    if (model == null) {
                        feedModels[index] = new FeedModel(feed.getType(),
                                UserModel.saveUserModel(feed.getFriend()),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
                        feedModels[index].save();
                    }
                } else if (feed.getType().equals("push")) {
                    // A push entry can carry several pushes, and each one not yet linked gets its
                    // own feed row. They all write to the same slot, so the slot ends up holding
                    // the last one inserted. A null or empty push array leaves the slot null.
                    if (feed.getNewPush() != null && feed.getNewPush().length != 0) {
                        for (Push push : feed.getNewPush()) {
                            PushModel pushModel = PushModel.getPushById(push.getId());
                            FeedModel model = FeedModel.getFeed(feed.getType(), pushModel);
                            if (model == null) {
                                feedModels[index] = new FeedModel(feed.getType(),
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        PushModel.savePushModelFromPush(push));
                                feedModels[index].save();
                            }
                        }
                    }
                } else {
                    // Artists are matched by their name after Util.filterArtistName, not by an id.
                    // Any type not handled above lands here.
                    ArtistModel artistModel = ArtistModel.getArtist(Util.filterArtistName(feed.getNewArtist().getArtistName()));
                    FeedModel model = FeedModel.getFeed(feed.getType(), artistModel);

                    if (model == null) {
                        feedModels[index] = new FeedModel(feed.getType(),
                                null,
                                null,
                                null,
                                null,
                                ArtistModel.saveArtistModelFromArtist(feed.getNewArtist()),
                                null,
                                null);
                        feedModels[index].save();
                    }
                }

                // Advances once per input entry, whether or not a row was inserted, so each slot
                // stays at the same position as its input entry.
                index++;
            }
        } else {
            feedModels = null;
        }

        return feedModels;
    }

    /**
     * Every element must be non-null. Null references stay null, and the others are converted by
     * their model class's helper. The single stored push is wrapped in a one-element array because
     * Feed holds pushes as an array.
     */
    public static Feed[] feedModelsToFeeds(FeedModel[] feedModels) {
        Feed[] feeds;

        if (feedModels != null) {
            feeds = new Feed[feedModels.length];
            int index = 0;

            for (FeedModel feedModel : feedModels) {
                Feed feed = new Feed(feedModel.getType(),
                        feedModel.getFriend() == null ? null : UserModel.toUser(feedModel.getFriend()),
                        feedModel.getNewSong() == null ? null : SongModel.songModelToSong(feedModel.getNewSong()),
                        feedModel.getNewAlbum() == null ? null : AlbumModel.albumModelToAlbum(feedModel.getNewAlbum()),
                        feedModel.getNewPlaylist() == null ? null : PlaylistModel.playlistModelToPlaylist(feedModel.getNewPlaylist()),
                        feedModel.getNewArtist() == null ? null : ArtistModel.artistModelToArtist(feedModel.getNewArtist()),
                        feedModel.getNewFollower() == null ? null : UserModel.toUser(feedModel.getNewFollower()),
                        feedModel.getNewPush() == null ? null : new Push[]{PushModel.pushModelToPush(feedModel.getNewPush())});

                feeds[index++] = feed;
            }
        } else {
            feeds = null;
        }

        return feeds;
    }

    /**
     * Deletes feed rows one at a time. The delete actions declared on the columns run from a
     * referenced row to the feed, so removing feeds leaves the referenced songs, albums,
     * playlists, artists, users and pushes in place.
     */
    public static void clear() {
        List<FeedModel> feedModels = FeedModel.getFeeds();

        for (FeedModel feedModel : feedModels) {
            feedModel.delete();
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public UserModel getFriend() {
        return friend;
    }

    public void setFriend(UserModel friend) {
        this.friend = friend;
    }

    public SongModel getNewSong() {
        return newSong;
    }

    public void setNewSong(SongModel newSong) {
        this.newSong = newSong;
    }

    public AlbumModel getNewAlbum() {
        return newAlbum;
    }

    public void setNewAlbum(AlbumModel newAlbum) {
        this.newAlbum = newAlbum;
    }

    public PlaylistModel getNewPlaylist() {
        return newPlaylist;
    }

    public void setNewPlaylist(PlaylistModel newPlaylist) {
        this.newPlaylist = newPlaylist;
    }

    public ArtistModel getNewArtist() {
        return newArtist;
    }

    public void setNewArtist(ArtistModel newArtist) {
        this.newArtist = newArtist;
    }

    public UserModel getNewFollower() {
        return newFollower;
    }

    public void setNewFollower(UserModel newFollower) {
        this.newFollower = newFollower;
    }

    public PushModel getNewPush() {
        return newPush;
    }

    public void setNewPush(PushModel newPush) {
        this.newPush = newPush;
    }

}
