/*
 * Persists albums as ActiveAndroid rows in the Albums table and converts between those rows and
 * the Album objects used elsewhere. Rows are found by remote_id, optionally narrowed by layer_fk:
 * albums with a layer point at a LayerModel row and are removed with it by the cascade, while
 * albums with a null layer_fk stand alone. Save helpers look for an existing row first and then
 * either insert a fresh copy or overwrite the row they found. The Album-based paths also pass the
 * album's songs to SongModel once the new row has a local id, and getSongs reads them back through
 * their album_fk column.
 */
package app.elvidex.com.meplay.model.db;

import app.elvidex.com.meplay.model.Album;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Iterator;
import java.util.List;

/**
 * Instances of this class represent an album to be saved in 'Albums' table in local database
 */
@Table( name = "Albums" )
public class AlbumModel extends Model {
    @com.activeandroid.annotation.Column(name = "title")
    private String title;

    @com.activeandroid.annotation.Column(name = "song_count")
    private int songCount;

    @com.activeandroid.annotation.Column(name = "artist_name")
    private String artistName;

    @com.activeandroid.annotation.Column(name = "artist_image")
    private String artistImage;

    @com.activeandroid.annotation.Column(name = "list_no")
    private int listNo;

    @com.activeandroid.annotation.Column(name = "upc")
    private String upc;

    /**
     * Id taken from Album.getId(); every lookup here uses this value rather than the local row id.
     */
    @com.activeandroid.annotation.Column(name = "remote_id")
    private long remoteId;

    @com.activeandroid.annotation.Column(name = "like_count")
    private int likeCount;

    @com.activeandroid.annotation.Column(name = "stream_count")
    private int streamCount;


    /**
     * Owning layer, or null for a standalone album; with CASCADE, deleting the referenced layer
     * row also deletes this album row.
     */
    @Column(name = "layer_fk", onDelete = Column.ForeignKeyAction.CASCADE)
    private LayerModel layerFk;


    public AlbumModel() {
        super();
    }


    /**
     * Builds an unsaved instance; nothing reaches the table until save() is called.
     */
    public AlbumModel( String title, int songCount, String artistName, String artistImage, int listNo, String upc, long remoteId, int likeCount, int streamCount, LayerModel layerFk ) {
        super();
        this.title = title;
        this.songCount = songCount;
        this.artistName = artistName;
        this.artistImage = artistImage;
        this.listNo = listNo;
        this.upc = upc;
        this.remoteId = remoteId;
        this.likeCount = likeCount;
        this.streamCount = streamCount;
        this.layerFk = layerFk;
    }

    /**
     * Gets album by album id
     * @param remoteId id of album to get
     * @return album instance with given id
     */
    public static AlbumModel getAlbum( long remoteId ) {
        // Not narrowed by layer, so if a layered row and a standalone row share a remote id,
        // executeSingle returns just one of them, or null when neither exists.
        return new Select().from( AlbumModel.class ).where( "remote_id = ?", remoteId ).executeSingle();
    }


    /**
     * Gets album that belongs to no layer by album remote id.
     * @param albumLayerFk remote id of album to get
     * @return album with given remote id and no layer.
     */
    public static AlbumModel getNoneLayerAlbum( long albumLayerFk ) {
        return new Select().from( AlbumModel.class ).where( "layer_fk IS NULL" ).and("remote_id = ?", albumLayerFk).executeSingle();
    }


    /**
     * layer_id is the layer's local row id (LayerModel.getId()), and both it and the remote id
     * must match.
     */
    public static AlbumModel getAlbumByFk( long layer_id, long albumLayerFk ) {
        return new Select().from( AlbumModel.class ).where( "layer_fk = ?", layer_id ).and("remote_id = ?", albumLayerFk).executeSingle();
    }

    /**
     * Update album in local database, if album was already in local db
     * @param albumModel given album to compare
     */
    public static void updateAlbum( AlbumModel albumModel ) {
        // Only overwrites a row that already exists; when none is found nothing is written. The
        // stored row keeps its own layer link.
        if ( albumModel == null ) return;
        AlbumModel oldAlbum = getAlbum( albumModel.getRemoteId() );

        if ( oldAlbum != null ) {
            oldAlbum.title = albumModel.getTitle();
            oldAlbum.songCount = albumModel.getSongCount();
            oldAlbum.artistName = albumModel.getArtistName();
            oldAlbum.artistImage = albumModel.getArtistImage();
            oldAlbum.listNo = albumModel.getListNo();
            oldAlbum.upc = albumModel.getUpc();
            oldAlbum.remoteId = albumModel.getRemoteId();
            oldAlbum.likeCount = albumModel.getLikeCount();
            oldAlbum.save();
        }
    }


    /**
     * Save new album, if album was not already in local database
     * @param newAlbum given album
     * @return true if given album get saved or was already in database, false if not
     */
    public static boolean saveAlbum( AlbumModel newAlbum ) {
        // newAlbum must be non-null because it is read before any check.
        AlbumModel oldAlbum = getAlbum( newAlbum.getRemoteId() );

        if ( oldAlbum == null ) {
            // A fresh instance is inserted, so newAlbum itself is not bound to the new row.
            new AlbumModel(
                    newAlbum.getTitle(),
                    newAlbum.getSongCount(),
                    newAlbum.getArtistName(),
                    newAlbum.getArtistImage(),
                    newAlbum.getListNo(),
                    newAlbum.getUpc(),
                    newAlbum.getRemoteId(),
                    newAlbum.getLikeCount(),
                    newAlbum.getStreamCount(),
                    newAlbum.getLayerFk()
            ).save();

            // Re-queries to confirm the insert; true means a row with this remote id can now be
            // read back.
            return (getAlbum( newAlbum.getRemoteId() ) != null);
        }
        else {
            // An existing row is overwritten, and true is returned without re-reading it.
            updateAlbum( newAlbum );
            return true;
        }
    }


    /**
     * Save new albums, if album was not already in local database
     * @param newAlbums list of new albums
     */
    public static void saveAlbums( List<AlbumModel> newAlbums ) {
        // Same insert-or-update rule as saveAlbum applied to each element, with no result
        // reported; a null list throws.
        for ( AlbumModel newAlbum : newAlbums ) {
            AlbumModel oldAlbum = getAlbum( newAlbum.getRemoteId() );

            if ( oldAlbum == null ) {
                new AlbumModel(
                        newAlbum.getTitle(),
                        newAlbum.getSongCount(),
                        newAlbum.getArtistName(),
                        newAlbum.getArtistImage(),
                        newAlbum.getListNo(),
                        newAlbum.getUpc(),
                        newAlbum.getRemoteId(),
                        newAlbum.getLikeCount(),
                        newAlbum.getStreamCount(),
                        newAlbum.getLayerFk()
                ).save();
            }
            else {
                updateAlbum( newAlbum );
            }
        }
    }


    /**
     * convert Album[] to AlbumModel[]
     */
    public static AlbumModel[] albumsToAlbumModels( Album[] alist , String type, LayerModel layerFk) {
        // Returns one model per input, even for albums already stored. A model is saved only when
        // no matching row exists; otherwise its array element stays unsaved. For example, with two
        // albums where only the first is already under layerFk, both appear in the array but only
        // the second is inserted and has its songs stored.
        if ( alist == null ) return null;
        AlbumModel[] aModels = new AlbumModel[alist.length];

        int i = 0;

        for ( Album a : alist ) {
            // type must be non-null; any value other than "layer" takes the standalone branch.
            if(type.equals("layer")) {
                aModels[i] = new AlbumModel( a.getTitle(), a.getSongCount(), a.getArtistName(), a.getArtistImage(),  a.getListNo(), a.getUpc(), a.getId(), a.getLikeCount(), a.getStreamCount(), layerFk);

                // layerFk must be non-null on this branch, since its local id is read.
                AlbumModel albumModel = AlbumModel.getAlbumByFk(layerFk.getId(), a.getId());
                if(albumModel == null) {
                    aModels[i].save();
                    // Re-reads the row just inserted so SongModel receives a saved album whose id
                    // can serve as the songs' album_fk.
                    albumModel = AlbumModel.getAlbumByFk(layerFk.getId(), a.getId());
                    // Songs are stored only for newly inserted albums; an album that already
                    // existed keeps whatever songs it had.
                    SongModel.songsToSongModels(a.getSongs(), "album", albumModel);
                }
            }
            else {
                aModels[i] = new AlbumModel( a.getTitle(), a.getSongCount(), a.getArtistName(), a.getArtistImage(),  a.getListNo(), a.getUpc(), a.getId(), a.getLikeCount(), a.getStreamCount(), null);

                AlbumModel albumModel = AlbumModel.getNoneLayerAlbum(a.getId());
                if(albumModel == null) {
                    aModels[i].save();
                    albumModel = AlbumModel.getNoneLayerAlbum(a.getId());
                    SongModel.songsToSongModels(a.getSongs(), "album", albumModel);
                }
            }

            i++;
        }

        return aModels;
    }

    /**
     * convert AlbumModel[] to Album[]
     */
    public static Album[] albumModelsToAlbums( AlbumModel[] alist ) {
        if ( alist == null ) return null;
        Album[] aList = new Album[alist.length];

        int i = 0;
        for ( AlbumModel a : alist ) {
            // Each element runs its own song query through getSongs, so the cost grows with the
            // array length.
            aList[i] = new Album( a.getTitle(), a.getSongCount(), a.getArtistName(), a.getArtistImage(), SongModel.songModelsToSongs(a.getSongs()), a.getListNo(), a.getUpc(), a.getRemoteId(), a.getLikeCount(), a.getStreamCount() );
            i++;
        }

        return aList;
    }


    /**
     * Works only on standalone rows (null layer). A row that already exists is returned as is,
     * without its fields being refreshed.
     */
    public static AlbumModel saveAlbumModelFromAlbum(Album album) {
        if (album == null) return null;
        AlbumModel model = getNoneLayerAlbum(album.getId());
        if (model != null) {
            return model;
        }

        new AlbumModel( album.getTitle(), album.getSongCount(), album.getArtistName(), album.getArtistImage(),  album.getListNo(), album.getUpc(), album.getId(), album.getLikeCount(), album.getStreamCount(), null).save();
        model =  getNoneLayerAlbum(album.getId());

        // Songs are skipped when the array is null or empty, so SongModel is called only with at
        // least one song.
        if (album.getSongs() != null && album.getSongs().length > 0)
            SongModel.songsToSongModels(album.getSongs(), "album", model);

        return model;
    }


    public static AlbumModel updateAlbumModelFromAlbum(Album album) {
        if (album == null) return null;
        AlbumModel model = getNoneLayerAlbum(album.getId());

        // The found row is standalone, so its null layer stays unchanged; its songs are not
        // touched on this path.
        if (model != null) {
            model.title = album.getTitle();
            model.songCount = album.getSongCount();
            model.artistName = album.getArtistName();
            model.artistImage = album.getArtistImage();
            model.listNo = album.getListNo();
            model.upc = album.getUpc();
            model.remoteId = album.getId();
            model.likeCount = album.getLikeCount();
            model.save();

            return model;
        }

        // With no stored row, the insert path runs, and it also stores the songs.
        return saveAlbumModelFromAlbum(album);
    }


    /**
     * convert AlbumModel to Album
     */
    public static Album albumModelToAlbum( AlbumModel a ) {
        // Unlike the array version there is no null check, so a must be non-null.
        return new Album( a.getTitle(), a.getSongCount(), a.getArtistName(), a.getArtistImage(), SongModel.songModelsToSongs(a.getSongs()), a.getListNo(), a.getUpc(), a.getRemoteId(), a.getLikeCount(), a.getStreamCount() );
    }


    public static List<AlbumModel> getLayerAlbums( long layerFk ) {
        // layerFk is the layer's local row id, not a remote id.
        return new Select().from( AlbumModel.class ).where( "layer_fk = ?", layerFk ).execute();
    }


    /**
     * Increase like count of liked album
     * @param remoteId remote id of an album to find
     */
    public static void incAlbumLikeCount( long remoteId ) {
        // Loads every album and changes each row whose remote id matches, so a layered and a
        // standalone copy both go up by one.
        List<AlbumModel> alist = AlbumModel.getAlbums();
        for ( AlbumModel a : alist ) {
            if ( a.getRemoteId() == remoteId ) {
                a.likeCount++;
                a.save();
            }
        }
    }


    /**
     * Decrease like count of unliked album
     * @param remoteId remote id of an album to find
     */
    public static void decAlbumLikeCount( long remoteId ) {
        // Changes every matching row the same way as the increment; there is no lower bound, so
        // the count can fall below zero.
        List<AlbumModel> alist = AlbumModel.getAlbums();
        for ( AlbumModel a : alist ) {
            if ( a.getRemoteId() == remoteId ) {
                a.likeCount--;
                a.save();
            }
        }
    }



    public static List<AlbumModel> getAlbums() {
        return new Select().from( AlbumModel.class ).execute();
    }

    /**
     * Deletes rows one at a time through Model.delete(), across all layers.
     */
    public static void clear() {
        List<AlbumModel> alist = AlbumModel.getAlbums();
        for ( AlbumModel am : alist ) {
            am.delete();
        }
    }



    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }


    public int getSongCount() {
        return songCount;
    }

    public void setSongCount( int songCount ) {
        this.songCount = songCount;
    }


    public String getArtistName() {
        return artistName;
    }

    public void setArtistName( String artistName ) {
        this.artistName = artistName;
    }


    public String getArtistImage() {
        return artistImage;
    }

    public void setArtistImage( String artistImage ) {
        this.artistImage = artistImage;
    }


    public int getListNo() {
        return listNo;
    }

    public void setListNo( int listNo ) {
        this.listNo = listNo;
    }


    public String getUpc() {
        return upc;
    }

    public void setUpc( String upc ) {
        this.upc = upc;
    }


    public long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId( long remoteId ) {
        this.remoteId = remoteId;
    }


    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount( int likeCount ) {
        this.likeCount = likeCount;
    }


    public int getStreamCount() {
        return streamCount;
    }

    public void setStreamCount( int streamCount ) {
        this.streamCount = streamCount;
    }


    public LayerModel getLayerFk() {
        return layerFk;
    }
    public void setLayerFk(LayerModel layerFk) {
        this.layerFk = layerFk;
    }

    public SongModel[] getSongs() {

        // Songs are linked by this row's local id and ordered by their own Id ascending, which is
        // the order they were inserted.
        java.util.List<SongModel> songs = new Select().from(SongModel.class).where("album_fk = ?", getId()).orderBy("Id" + " ASC").execute();

        int numOfSong = 0;
        // The array is sized from the query result, so when there are no songs an empty array is
        // returned, never null.
        SongModel[] models = new SongModel[songs.size()];

        Iterator iterator = songs.iterator();
        while (iterator.hasNext()) {

            SongModel model = (SongModel)iterator.next();
            models[numOfSong] = model;

            numOfSong++;
        }

        return models;
    }

}
