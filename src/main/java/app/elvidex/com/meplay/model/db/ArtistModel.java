/*
 * Stores artists as ActiveAndroid rows in the Artists table and converts between those rows and
 * Artist objects. Rows are found by artist_name, either alone, which matches a row in any layer,
 * or together with layer_fk pointing at a LayerModel row; layered rows are deleted with their
 * layer by the cascade. Save helpers look up first and then insert a fresh copy, update the found
 * row, or return it unchanged, querying by name again after an insert. The Artist-based standalone
 * paths pass names through Util.filterArtistName, while the layer-scoped paths keep the raw name,
 * so the two kinds of row can hold different spellings of the same artist.
 */
package app.elvidex.com.meplay.model.db;

import app.elvidex.com.meplay.model.Artist;
import app.elvidex.com.meplay.util.Util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Instances of this class represent an artist to be saved in local database
 */
@Table( name = "Artists" )
public class ArtistModel extends Model {
    @Column( name = "artist_name" )
    private String artistName;

    @Column( name = "artist_bio" )
    private String artistBio;

    @Column( name = "artist_image" )
    private String artistImage;

    @Column( name = "follower_count" )
    private int followerCount;

    @Column( name = "like_count" )
    private int likeCount;

    /**
     * Stored as an int: the conversions from Artist write 1 when isFollowing() is true and 0
     * otherwise.
     */
    @Column( name = "is_following" )
    private int isFollowing;

    @Column( name = "country" )
    private String country;

    @Column( name = "city" )
    private String city;

    @Column( name = "gender" )
    private String gender;

    @Column( name = "album_count" )
    private int albumCount;

    @Column( name = "song_count" )
    private int songCount;

    @Column( name = "generated_id" )
    private String genId;

    /**
     * Owning layer, or null for a standalone artist; with CASCADE, deleting the referenced layer
     * row deletes this row.
     */
    @Column(name = "layer_fk", onDelete = Column.ForeignKeyAction.CASCADE)
    private LayerModel layerFk;

    @Column( name = "alt_image" )
    private String altImage;


    public ArtistModel() {
        super();
    }


    /**
     * Builds an unsaved instance, with gen_id stored in genId; save() must be called to insert it.
     */
    public ArtistModel( String artistName, String artistBio, String artistImage, int followerCount, int likeCount, int isFollowing,
                        String country, String city, String gender, int albumCount, int songCount, String gen_id, String altImage, LayerModel layerFk ) {
        super();

        this.artistName = artistName;
        this.artistBio = artistBio;
        this.artistImage = artistImage;
        this.followerCount = followerCount;
        this.likeCount = likeCount;
        this.isFollowing = isFollowing;
        this.country = country;
        this.city = city;
        this.gender = gender;
        this.albumCount = albumCount;
        this.songCount = songCount;
        this.genId = gen_id;
        this.altImage = altImage;
        this.layerFk = layerFk;
    }


    /**
     * Returns rows from every layer as well as the standalone ones.
     */
    public static List<ArtistModel> getArtists() {
        return new Select().from( ArtistModel.class ).execute();
    }


    /**
     * Gets artist instance with given artist name from local database
     * @param artistName given artist name to look for
     * @return artist found by using given name
     */
    public static ArtistModel getArtist( String artistName ) {
        // Not narrowed by layer, so with the same name in several rows executeSingle returns just
        // one of them, or null when the name is absent.
        return new Select().from( ArtistModel.class ).where( "artist_name = ?", artistName ).executeSingle();
    }

    /**
     * layerId is the layer's local row id.
     */
    public static List<ArtistModel> getLayerArtists(long layerId) {
        return new Select().from( ArtistModel.class ).where( "layer_fk = ?", layerId ).execute();
    }

    /**
     * Both the name and the layer's local id must match.
     */
    public static ArtistModel getArtistByFk( String artistName, long layerId ) {
        return new Select().from( ArtistModel.class ).where( "artist_name = ?", artistName ).and("layer_fk = ?", layerId).executeSingle();
    }

    /**
     * Saves artist by using new information, if artist is already in local database
     * @param newArtist instance of new artist
     */
    public static void updateArtist( ArtistModel newArtist ) {
        // Matches by name only, so the row found may belong to any layer; that row keeps its own
        // layer link when overwritten.
        if ( newArtist == null ) return;

        ArtistModel oldArtist = getArtist( newArtist.getArtistName() );
        if ( oldArtist != null ) {
            oldArtist.artistName = newArtist.getArtistName();
            oldArtist.artistBio = newArtist.getArtistBio();
            oldArtist.artistImage = newArtist.getArtistImage();
            oldArtist.followerCount = newArtist.getFollowerCount();
            oldArtist.likeCount = newArtist.getLikeCount();
            oldArtist.isFollowing = newArtist.getIsFollowing();
            oldArtist.country = newArtist.getCountry();
            oldArtist.city = newArtist.getCity();
            oldArtist.gender = newArtist.getGender();
            oldArtist.albumCount = newArtist.getAlbumCount();
            oldArtist.songCount = newArtist.getSongCount();
            oldArtist.genId = newArtist.getGenId();
            oldArtist.save();
        }
    }


    /**
     * Saves new artist, if artist was not already in local database
     * @param newArtist artist instance we want to save
     */
    public static boolean saveArtist( ArtistModel newArtist ) {
        // newArtist must be non-null. The inserted copy has a null layer and stores the name
        // exactly as given, without filtering.
        ArtistModel oldArtist = getArtist( newArtist.getArtistName() );
        if ( oldArtist == null ) {
            new ArtistModel( newArtist.getArtistName(), newArtist.getArtistBio(), newArtist.getArtistImage(),
                    newArtist.getFollowerCount(), newArtist.getLikeCount(), newArtist.getIsFollowing(), newArtist.getCountry(),
                    newArtist.getCity(), newArtist.getGender(), newArtist.getAlbumCount(), newArtist.getSongCount(), newArtist.getGenId(), newArtist.getAltImage(),null ).save();
            // True when some row with this name can be read back, whichever layer it belongs to.
            return (getArtist( newArtist.getArtistName() ) != null);
        }
        else {
            updateArtist( newArtist );
            return true;
        }
    }

    /**
     * Save artist of the given layer to local db, if not already there
     */
    public static boolean saveArtist( ArtistModel newArtist, LayerModel layerModel ) {
        // layerModel must be non-null and already saved, since its local id scopes the lookup.
        ArtistModel oldArtist = getArtistByFk( newArtist.getArtistName(), layerModel.getId() );
        if ( oldArtist == null ) {
            new ArtistModel( newArtist.getArtistName(), newArtist.getArtistBio(), newArtist.getArtistImage(),
                    newArtist.getFollowerCount(), newArtist.getLikeCount(), newArtist.getIsFollowing(), newArtist.getCountry(),
                    newArtist.getCity(), newArtist.getGender(), newArtist.getAlbumCount(), newArtist.getSongCount(), newArtist.getGenId(), newArtist.getAltImage(), layerModel).save();
            return (getArtistByFk( newArtist.getArtistName(), layerModel.getId() ) != null);
        }
        else {
            // An existing row is left unchanged here, whereas the single-argument overload
            // overwrites it.
            return true;
        }
    }


    /**
     * Save new artists to local db, if artist was not already in local database
     * @param newArtists list of new artists
     */
    public static void saveArtists( List<ArtistModel> newArtists ) {
        // Applies the saveArtist rule to each element without reporting results; a null list
        // throws.
        for ( ArtistModel newArtist : newArtists ) {
            ArtistModel oldArtist = getArtist( newArtist.getArtistName() );
            if ( oldArtist == null ) {
                new ArtistModel( newArtist.getArtistName(), newArtist.getArtistBio(), newArtist.getArtistImage(),
                        newArtist.getFollowerCount(), newArtist.getLikeCount(), newArtist.getIsFollowing(), newArtist.getCountry(),
                        newArtist.getCity(), newArtist.getGender(), newArtist.getAlbumCount(), newArtist.getSongCount(), newArtist.getGenId(), newArtist.getAltImage(),
                        null ).save();
            }
            else {
                updateArtist( newArtist );
            }
        }
    }

    /**
     * Convert Artist and find or save in local db to have artist model
     */
    public static ArtistModel saveArtistModelFromArtist(Artist artist) {
        if (artist == null) return null;

        // Stored names are compared with the filtered form of the incoming name, and the insert
        // below stores that same filtered form.
        ArtistModel model = ArtistModel.getArtist(Util.filterArtistName(artist.getArtistName()));

        // The row found is returned as is, with its stored fields not refreshed.
        if (model != null) {
            return model;
        }

        // The lookup ignores layers, so when a layered row already has this filtered name no
        // standalone row is inserted.
        new ArtistModel(
                Util.filterArtistName(artist.getArtistName()),
                artist.getArtistBio(),
                artist.getArtistImage(),
                artist.getFollowerCount(),
                artist.getLikeCount(),
                (artist.isFollowing()) ? 1 : 0,
                artist.getCountry(),
                artist.getCity(),
                artist.getGender(),
                artist.getAlbumCount(),
                artist.getSongCount(),
                artist.getGenId(),
                artist.getAltImage(),
                null
        ).save();

        // Re-read by the filtered name just stored.
        return ArtistModel.getArtist(Util.filterArtistName(artist.getArtistName()));
    }


    /**
     * Uses the raw name for both lookup and insert, unlike the filtered standalone overload; layer
     * must be non-null.
     */
    public static ArtistModel saveArtistModelFromArtist(Artist artist, LayerModel layer) {
        if (artist == null) return null;

        ArtistModel model = ArtistModel.getArtistByFk(artist.getArtistName(), layer.getId());

        if (model != null) {
            return model;
        }

        new ArtistModel(
                artist.getArtistName(),
                artist.getArtistBio(),
                artist.getArtistImage(),
                artist.getFollowerCount(),
                artist.getLikeCount(),
                (artist.isFollowing()) ? 1 : 0,
                artist.getCountry(),
                artist.getCity(),
                artist.getGender(),
                artist.getAlbumCount(),
                artist.getSongCount(),
                artist.getGenId(),
                artist.getAltImage(),
                layer
        ).save();

        // Returns the row just inserted, or null if it cannot be read back.
        return ArtistModel.getArtistByFk(artist.getArtistName(), layer.getId());
    }


    /**
     * Delete the given artist from layer "7" in local db, if found there
     */
    public static void deleteArtist(Artist artist) {
        // The layer must exist, because getId() is called on the result; the artist is matched by
        // its raw, unfiltered name.
        LayerModel layerModel = LayerModel.getLayer("7");
        ArtistModel model = ArtistModel.getArtistByFk(artist.getArtistName(), layerModel.getId());
        if (model != null) {
            model.delete();
        }
    }


    /**
     * Update found artist in local db, not found, save a new one
     * @param artist artist with the new information
     * @return updated artist model
     */
    public static ArtistModel updateArtistModelFromArtist(Artist artist) {
        if (artist == null) return null;

        ArtistModel model = ArtistModel.getArtist(Util.filterArtistName(artist.getArtistName()));

        // The row may be layered, since the lookup ignores layer_fk; its layer link is kept while
        // the other listed fields are overwritten and saved.
        if (model != null) {
            model.artistName = Util.filterArtistName(artist.getArtistName());
            model.artistBio = artist.getArtistBio();
            model.artistImage = artist.getArtistImage();
            model.followerCount = artist.getFollowerCount();
            model.likeCount = artist.getLikeCount();
            model.isFollowing = (artist.isFollowing()) ? 1 : 0;
            model.country = artist.getCountry();
            model.city = artist.getCity();
            model.gender = artist.getGender();
            model.albumCount = artist.getAlbumCount();
            model.songCount = artist.getSongCount();
            model.genId = artist.getGenId();

            model.save();

            return model;
        }

        // With no row under the filtered name, the insert path runs and repeats the lookup before
        // inserting.
        return saveArtistModelFromArtist(artist);
    }


    /**
     * Convert an artistModel instance to an artist instance
     */
    public static Artist artistModelToArtist( ArtistModel artist ) {
        // Returns null for a null model; the stored int follow flag is passed on unchanged.
        if ( artist != null ) {
            return new Artist(
                    artist.getArtistName(),
                    artist.getArtistBio(),
                    artist.getArtistImage(),
                    artist.getFollowerCount(),
                    artist.getLikeCount(),
                    null,
                    null,
                    artist.getIsFollowing(),
                    artist.getCountry(),
                    artist.getCity(),
                    artist.getGender(),
                    artist.getAlbumCount(),
                    artist.getSongCount(),
                    artist.getGenId(),
                    artist.getAltImage()
            );
        }

        return null;
    }


    /**
     * Convert array of ArtistModel instance to array of Artist instance
     */
    public static Artist[] artistModelsToArtists( ArtistModel[] artist_arr ) {
        // A null array gives null, but every element must be non-null; reading the isFollowing
        // field directly yields the same value as its getter.
        if ( artist_arr != null ) {
            Artist[] new_artists = new Artist[artist_arr.length];
            int i = 0;

            for ( ArtistModel artist : artist_arr ) {
                new_artists[i] = new Artist(
                        artist.getArtistName(),
                        artist.getArtistBio(),
                        artist.getArtistImage(),
                        artist.getFollowerCount(),
                        artist.getLikeCount(),
                        null,
                        null,
                        artist.isFollowing,
                        artist.getCountry(),
                        artist.getCity(),
                        artist.getGender(),
                        artist.getAlbumCount(),
                        artist.getSongCount(),
                        artist.getGenId(),
                        artist.getAltImage()
                );

                i++;
            }

            return new_artists;
        }

        return null;
    }



    public String getArtistName() {
        return artistName;
    }

    public void setArtistName( String artistName ) {
        this.artistName = artistName;
    }


    public String getArtistBio() {
        return artistBio;
    }

    public void setArtistBio( String artistBio ) {
        this.artistBio = artistBio;
    }


    public String getArtistImage() {
        return artistImage;
    }

    public void setArtistImage( String artistImage ) {
        this.artistImage = artistImage;
    }


    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount( int followerCount ) {
        this.followerCount = followerCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount( int likeCount ) {
        this.likeCount = likeCount;
    }


    public int getIsFollowing() {
        return isFollowing;
    }

    public void setIsFollowing( int isFollowing ) {
        this.isFollowing = isFollowing;
    }


    public String getCountry() {
        return country;
    }

    public void setCountry( String country ) {
        this.country = country;
    }


    public String getCity() {
        return city;
    }

    public void setCity( String city ) {
        this.city = city;
    }


    public String getGender() {
        return gender;
    }

    public void setGender( String gender ) {
        this.gender = gender;
    }


    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount( int albumCount ) {
        this.albumCount = albumCount;
    }


    public int getSongCount() {
        return songCount;
    }

    public void setSongCount( int songCount ) {
        this.songCount = songCount;
    }


    public String getGenId() {
        return genId;
    }

    public void setGenId( String genId ) {
        this.genId = genId;
    }


    public String getAltImage() {
        return altImage;
    }

    public void setAltImage( String altImage ) {
        this.altImage = altImage;
    }

    /**
     * Deletes every row, layered and standalone, one at a time.
     */
    public static void clear() {
        for (ArtistModel artist : getArtists()) {
            artist.delete();
        }
    }

}
