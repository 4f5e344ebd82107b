/*
 * Builds the dialog in which the user creates a playlist: a name, a mood from a spinner and,
 * optionally, a cover image, which are posted to the server. A factory stores a song id or an
 * album in the arguments, and onCreateView copies them into the shared statics songId and album.
 * The create button runs createNewPlaylist, which picks one of three AsyncTasks from those
 * statics; each task posts a form with OkHttp and hands the JSON reply to
 * handleNewPlaylistResponse on the main thread. The cover flow goes from pickPlaylistImage through
 * the permission checks and showChooser to a gallery or camera activity, and onActivityResult
 * records chosenImagePath. createNewPlaylist reads that path for the extension it sends, and the
 * response handler reads it to copy and upload the file. Touching the mood spinner starts
 * GetMoodsTask, whose reply replaces the spinner's entries.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.dialog.dialogplus.OnDismissListener;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.Util;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Which request the create button sends depends on how the instance was built: the song factory,
 * the album factory, or the plain constructor for an empty playlist.
 */
public class CreateNewPlaylistDialog extends DialogFragment {
    /**
     * Used as the log tag throughout, including from the inner tasks.
     */
    public final static String TAG = "CreateNewPlaylistDialog";
    /**
     * Argument keys written by the factories and read back in onCreateView.
     */
    public final static String SONG_ID = "song_id";
    public final static String ALBUM = "album";
    
    /**
     * Looked up once, when the fragment object is constructed; a null user or an empty email makes
     * the create and mood paths shut the app down and finish the activity.
     */
    UserModel user = UserModel.getUser(1);
    RecyclerView.Adapter listAdapter;
    TextInputEditText playlistName;
    Spinner playlistMood;
    ProgressBar progressBar;
    Button create;
    ImageView close;
    
    /**
     * Being static, these two are shared by every instance of the dialog, and the last write wins;
     * onCreateView overwrites both from the current instance's arguments before any create request
     * can read them.
     */
    static long songId;
    static Album album;
    
    /**
     * Request codes must stay distinct: onActivityResult and onRequestPermissionsResult tell their
     * results apart by these values alone, and any other code goes to super.
     */
    private static final int STORAGE_RC = 123;
    private static final int LOAD_IMAGE_RC = 124;
    private static final int IMAGE_CAPTURE_RC = 125;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 9;
    
    private String imageExt = "";
    /**
     * Null means no cover was chosen; otherwise a file-system path from onActivityResult whose
     * text after the last dot is used as the artwork extension.
     */
    private String chosenImagePath = null;
    private boolean allowEmailChange = true;
    /**
     * Set in the chooser's click handler to record which source gave the cover;
     * handleNewPlaylistResponse picks its upload-then-copy or copy-then-upload order by these
     * flags.
     */
    private boolean cameraSelected = false;
    private boolean pickerSelected = false;
    /**
     * Filled before the camera is launched on M and later; onActivityResult parses cameraImagePath
     * to find the captured photo.
     */
    private Uri cameraImageUri = null;
    private String cameraImagePath = "";
    
    /**
     * The framework re-creates fragments through a public no-argument constructor; with no
     * arguments, onCreateView sets songId to 0 and album to null, so the empty-playlist request is
     * sent.
     */
    public CreateNewPlaylistDialog() {
        super();
    }
    
    public static CreateNewPlaylistDialog newInstance(final long selectedSongId) {
        // The song id is kept in a static as well as in the arguments; onCreateView sets the
        // static again from the arguments, and createNewPlaylist reads it.
        songId = selectedSongId;
        // createNewPlaylist treats a songId of 0 as no song, so a real song id must be non-zero
        // for the song request to be chosen.
        final Bundle args = new Bundle();
        args.putLong(SONG_ID, selectedSongId);
        final CreateNewPlaylistDialog fragment = new CreateNewPlaylistDialog();
        fragment.setArguments(args);
        return fragment;
    }
    
    public static CreateNewPlaylistDialog newInstance(final Album selectedAlbum) {
        // The album is also kept in a static, set again from the arguments in onCreateView. While it
        // is non-null, createNewPlaylist takes the album branch, whatever songId holds.
        album = selectedAlbum;
        final Bundle args = new Bundle();
        // putSerializable accepts Album only because Album is Serializable; the same object is
        // cast back in onCreateView.
        args.putSerializable(ALBUM, selectedAlbum);
        final CreateNewPlaylistDialog fragment = new CreateNewPlaylistDialog();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        // attachToRoot is false because the DialogFragment places the returned view in its own
        // dialog.
        final View view = layoutInflater.inflate(R.layout.fragment_create_playlist, viewGroup, false);
        
        playlistName = view.findViewById(R.id.playlist_name);
        playlistMood = view.findViewById(R.id.playlist_mood);
        create = view.findViewById(R.id.create);
        close = view.findViewById(R.id.ic_close);
        // Tapping the cover area starts the image flow; the permission request or the chooser
        // opens from here.
        view.findViewById(R.id.playlist_cover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPlaylistImage();
            }
        });
        progressBar = view.findViewById(R.id.progress_bar);
        // The song or album comes from this instance's arguments; the plain constructor (the new
        // playlist button) has none, so no earlier song or album carries over.
        songId = getArguments() == null ? 0 : getArguments().getLong(SONG_ID, 0);
        album = getArguments() == null ? null : (Album) getArguments().getSerializable(ALBUM);
        
        // The spinner starts with the moods from a local array resource; a successful GetMoodsTask
        // swaps in the server's list with the choose_mood placeholder at index 0.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.moods,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playlistMood.setAdapter(adapter);
        playlistMood.setSelection(0);
        playlistMood.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // reload the moods from the server whenever the spinner is touched
                getPlaylistMoods();
                // Returning false leaves the touch event to the spinner, so its drop-down still
                // opens while the moods are reloaded.
                return false;
            }
        });
        
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewPlaylist();
            }
        });
        
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        
        return view;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    

    /**
     * Below Android 10 without storage permission, the request goes out and the chooser opens
     * later from onRequestPermissionsResult once it is granted; otherwise the chooser opens at
     * once.
     */
    public void pickPlaylistImage() {
        final int permissionCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From Android 10 the cover goes through the app's own files, which need no storage permission.
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
            // request permission
            requestStoragePermission();
        } else {
            showChooser();
        }
    }
    
    /**
     * An empty or missing email is treated as a broken session: the app is shut down, the host
     * activity finished and the dialog dismissed before any request is made.
     */
    public void getPlaylistMoods() {
        final String email = user == null ? null : user.getEmail();
        if ( TextUtils.isEmpty(email) ) {
            Log.e(TAG, "empty email in " + TAG);
            Util.shutdown(getContext());
            getActivity().finish();
            dismiss();
            return;
        }
        
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new GetMoodsTask(email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "https://api.service-host.example/app_service/resource.php?process_id=38");
    }
    
    /**
     * Reads the form and, if the create gate is open and the name is non-empty, sends exactly one
     * of three create requests; the reply arrives later in handleNewPlaylistResponse.
     */
    public void createNewPlaylist() {
        final String name = playlistName.getText().toString();
        String mood = playlistMood.getSelectedItem().toString();
        // The placeholder entry is not a real mood, so choosing it sends an empty mood.
        if ( mood.equals(getString(R.string.choose_mood)) ) mood = "";
        
        // The button label acts as a gate: each create task's onPreExecute changes it to the
        // creating text, so further taps do nothing until a failure sets it back to the create
        // text.
        if ( create.getText().toString().equals(getString(R.string.create)) ) {
            if ( TextUtils.isEmpty(name) ) {
                Toast.makeText(getActivity(), getString(R.string.supply_name), Toast.LENGTH_SHORT).show();
                playlistName.requestFocus();
            } else {
                // connectivity check
                if ( !connectionAvailable() ) {
                    Toast.makeText(getContext(), getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
                    return;
                }
                // proceed
                final UserModel user = this.user;
                if ( user != null ) {
                    final String email = user.getEmail();
                    if ( TextUtils.isEmpty(email) ) {
                        Log.e(TAG, "empty email in " + TAG);
                        Util.shutdown(getContext());
                        getActivity().finish();
                        dismiss();
                        return;
                    }
                    // The same country code is passed as both country and network country; each
                    // task constructor cuts the network copy to its first two characters.
                    final String country = user.getCountryCode();
                    String imageExt = "";
                    if ( chosenImagePath == null ) {
                        imageExt = "";
                    } else {
                        // The extension keeps its dot, for example "/sdcard/Pictures/cover.png"
                        // gives ".png"; with no cover an empty extension is sent.
                        imageExt = chosenImagePath.substring(chosenImagePath.lastIndexOf('.'));
                    }
                    
                    // Precedence is album first, then a non-zero songId, then an empty playlist,
                    // so an album argument wins even if a song id was also set.
                    if ( album != null ) {
                        // Song ids are collected in the album's own order and sent as one list.
                        final long[] songIds = new long[album.getSongs().length];
                        for ( int i = 0; i < album.getSongs().length; i++ ) {
                            songIds[i] = album.getSongs()[i].getId();
                        }
                        new NewAlbumPlaylistTask(email, country, country, name, imageExt, songIds, mood).executeOnExecutor(AsyncTask
                                .THREAD_POOL_EXECUTOR, "https://api.service-host.example/app_service/resource.php?process_id=14");
                        
                    } else if ( songId != 0 ) {
                        new NewSongPlaylistTask(email, country, country, name, imageExt, songId, mood).executeOnExecutor(AsyncTask
                                .THREAD_POOL_EXECUTOR, "https://api.service-host.example/app_service/resource.php?process_id=13");
                    } else {
                        new NewEmptyPlaylistTask(email, country, country, name, imageExt, mood).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "https://api.service-host.example/app_service/resource.php?process_id=15");
                    }
                } else {
                    // A null user is handled like an empty email: the dialog closes, the user is
                    // told, and the app shuts down.
                    dismiss();
                    Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "null user observed");
                    Util.shutdown(getContext());
                    getActivity().finish();
                }
            }
        }
    }
    
    public void onCloseClicked() {
        dismiss();
    }

    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void requestStoragePermission() {
        // The cast needs the fragment's context to be an Activity; requestPermissions on the
        // fragment itself routes the answer to this fragment's onRequestPermissionsResult with
        // STORAGE_RC.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //Requesting permission
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_RC);
        } else {
            //just request the permission
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_RC);
        }
    }
    
    private void showChooser() {
        // The fragment's dialog is hidden while the bottom chooser is open. The dismiss listener
        // shows it again, however the chooser closes.
        getDialog().hide();
        // The bottom sheet shows the gallery and camera choices; the click listener tells them
        // apart by view id.
        DialogPlus.newDialog(getContext())
                .setContentHolder(new app.elvidex.com.meplay.dialog.dialogplus.ViewHolder(R.layout.fragment_bottom_dialog))
                .setCancelable(true)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        getDialog().show();
                    }
                })
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final DialogPlus dialog, View view) {
                        // Gallery: the flags record the picker as the source before any activity
                        // starts.
                        if ( view.getId() == R.id.gallery ) {
                            pickerSelected = true;
                            cameraSelected = false;
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                                final Intent photoGallery = createPickIntent();
                                if ( photoGallery != null ) {
                                    // On M and later, a private temp file is created and passed
                                    // as the output. chosenImagePath is set only from the picker
                                    // result, as before M.
                                    final File photoFile = Util.getTempPrivateImageFile(getContext(), ".jpg");
                                    // The authority must match a FileProvider declared in the
                                    // manifest, or getUriForFile throws IllegalArgumentException.
                                    final Uri photoURI = FileProvider.getUriForFile(getContext(), "app.elvidex.com.meplay" + ".fileprovider",
                                            photoFile);
                                    Log.e(TAG, "Picked Image path: " + photoURI.getPath());
                                    
                                    if ( photoURI != null ) {
                                        photoGallery.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                        startActivityForResult(photoGallery, LOAD_IMAGE_RC);
                                    } else {
                                        Toast.makeText(getContext(), "photoURI is null", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                        return;
                                    }
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.no_gallery), Toast.LENGTH_LONG).show();
                                }
                                // The chooser is dismissed on every gallery outcome; dismissing
                                // fires the listener above, which shows the fragment's dialog
                                // again.
                                dialog.dismiss();
                            } else {
                                final Intent photoGallery = createPickIntent();
                                if ( photoGallery != null ) {
                                    // start picker to choose photo from gallery
                                    startActivityForResult(photoGallery, LOAD_IMAGE_RC);
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.no_gallery), Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            }
                        } else if ( view.getId() == R.id.camera ) {
                            // Camera: flags record the camera as the source; the capture, or the
                            // permission request, starts from dispatchTakePictureIntent.
                            pickerSelected = false;
                            cameraSelected = true;
                            dispatchTakePictureIntent();
                            dialog.dismiss();
                        }
                    }
                }).create().show();
    }
    
    @Nullable
    private Intent createCameraIntent() {
        Intent takePictureIntent = null;
        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if ( takePictureIntent.resolveActivity(getContext().getPackageManager()) != null ) {
            return takePictureIntent;
        }
        return null;
    }
    
    
    @Nullable
    private Intent createPickIntent() {
        Intent pickImageIntent = null;
        pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if ( pickImageIntent.resolveActivity(getContext().getPackageManager()) != null ) {
            return pickImageIntent;
        }
        return null;
    }
    
    /**
     * On M and later, the capture goes to a private temp file exposed through the FileProvider,
     * and its path is remembered for onActivityResult; below M no output is set, and
     * onActivityResult looks up the newest image in MediaStore instead.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = createCameraIntent();
        if ( takePictureIntent != null ) {
            // Create the File where the photo should go
            File photoFile = Util.getTempPrivateImageFile(getContext(), ".jpg");
            Uri photoURI;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                photoURI = FileProvider.getUriForFile(getContext(), "app.elvidex.com.meplay" + ".fileprovider", photoFile);
                Log.e(TAG, "Captured Image path: " + photoURI.getPath());
                // Stored as a plain file path: onActivityResult runs Uri.parse on it and getPath
                // returns the same path, for example "/data/files/x.jpg" stays
                // "/data/files/x.jpg".
                cameraImagePath = photoFile.getPath();
                cameraImageUri = photoURI;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
            // check for camera permission
            int camPermissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            // Without camera permission the capture is not launched here;
            // onRequestPermissionsResult rebuilds the intent and launches it once the permission
            // is granted.
            if ( camPermissionCheck != PackageManager.PERMISSION_GRANTED ) {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    // When the system suggests an explanation, the request is sent only after the
                    // user taps OK in the message dialog.
                    if ( shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ) {
                        CustomDialog.showMessageOKCancel(getContext(), getResources().getString(R.string.camera_permi_explan),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.e(TAG, "Permission request sent");
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                                    }
                                });
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                    }
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                }
            } else {
                startActivityForResult(takePictureIntent, IMAGE_CAPTURE_RC);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.no_camera), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Decodes the file at the URI's path with the given options and re-encodes it in memory;
     * options.inSampleSize must be at least 1, since quality is 100 divided by it.
     */
    private byte[] getImageBytes(Uri uri, BitmapFactory.Options options) {
        byte[] bytes = new byte[0];
        final Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // The extension is matched in upper case, so "cover.Png" gives "PNG" and PNG format;
        // anything unmatched falls back to JPEG.
        final String extension = uri.getPath().substring(uri.getPath().lastIndexOf('.') + 1).toUpperCase();
        switch ( extension ) {
            case "JPEG":
                format = Bitmap.CompressFormat.JPEG;
                break;
            case "JPG":
                format = Bitmap.CompressFormat.JPEG;
                break;
            case "PNG":
                format = Bitmap.CompressFormat.PNG;
                break;
            case "WEBP":
                format = Bitmap.CompressFormat.WEBP;
                break;
            default:
                format = Bitmap.CompressFormat.JPEG;
                break;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality shrinks with the sample size: inSampleSize 1 gives 100, 2 gives 50, 4 gives 25.
        bitmap.compress(format, 100 / options.inSampleSize, baos);
        bytes = baos.toByteArray();
        // The bitmap is recycled once its bytes are copied out, so it must not be used after this
        // point.
        bitmap.recycle();
        try {
            baos.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return bytes;
    }
    
    /**
     * Makes a uniquely named file in the public Pictures folder: the prefix is "JPEG_", a
     * yyyyMMdd_HHmmss timestamp and "_", then createTempFile adds random digits and ".jpg";
     * cameraImageUri is set to its file URI.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        final String imageFileName = "JPEG_" + timeStamp + "_";
        final File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );
        cameraImageUri = Uri.fromFile(image);
        return image;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and any earlier chosenImagePath stays as it
        // was.
        if ( resultCode == Activity.RESULT_OK ) {
            // Gallery result: the returned content URI is queried for its DATA column to get a
            // file path.
            if ( requestCode == LOAD_IMAGE_RC && data != null ) {
                if ( data.getData() == null ) {
                    Toast.makeText(getContext(), getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
                } else {
                    final Uri photoUri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Query the Uri to get the real path
                    Cursor cursor = getContext().getContentResolver().query(photoUri, filePathColumn, null, null, null);
                    // An empty cursor gives -1, so picturePath becomes null and the failure toast
                    // is shown.
                    final int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                    
                    //Get the path
                    final String picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                    cursor.close();
                    // Remember the picked image path
                    if ( picturePath == null ) {
                        Toast.makeText(getContext(), getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        // Parsing a plain path and calling getPath returns the path unchanged, so
                        // this stores the file path itself.
                        chosenImagePath = Uri.parse(picturePath).getPath();
                    }
                }
            } else if ( requestCode == IMAGE_CAPTURE_RC ) {
                Uri photoUri;
                // On M and later the camera wrote to the file made before launch, whose path was
                // kept in cameraImagePath.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    photoUri = Uri.parse(cameraImagePath);
                } else {
                    // Below M the capture is taken to be the newest row in the external images
                    // table, sorted by _ID descending.
                    String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
                    Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                            MediaStore.Images.ImageColumns._ID + " DESC");
                    cursor.moveToFirst();
                    String imageLocation = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    cursor.close();
                    photoUri = Uri.parse(imageLocation);
                }
                
                Log.e(TAG, "Uri returned from capture image intent: " + photoUri);
                chosenImagePath = photoUri.getPath();
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if ( requestCode == STORAGE_RC ) {
            // The storage request asks for one permission, so exactly one granted result is needed
            // before the chooser opens.
            if ( grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                showChooser();
            } else {
                Toast.makeText(getContext(), getString(R.string.grant_permissions), Toast.LENGTH_SHORT).show();
            }
        } else if ( requestCode == CAMERA_PERMISSION_REQUEST_CODE ) {
            // If request is cancelled, the result arrays are empty.
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                Log.e(TAG, "Permission granted");
                // Repeats the intent and output-file setup of dispatchTakePictureIntent, minus the
                // permission check, since the permission has just been granted.
                Intent takePictureIntent = createCameraIntent();
                if ( takePictureIntent != null ) {
                    // Create the File where the photo should go
                    File photoFile = Util.getTempPrivateImageFile(getContext(), ".jpg");
                    Uri photoURI;
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        photoURI = FileProvider.getUriForFile(getContext(), "app.elvidex.com.meplay" + ".fileprovider", photoFile);
                        Log.e(TAG, "Captured Image path: " + photoURI.getPath());
                        cameraImagePath = photoFile.getPath();
                        cameraImageUri = photoURI;
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    }
                    startActivityForResult(takePictureIntent, IMAGE_CAPTURE_RC);
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_camera), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.grant_permissions), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * A new DataConnection is built on every call, so the answer reflects the network at the
     * moment of the tap.
     */
    private boolean connectionAvailable() {
        final DataConnection connection = new DataConnection(getContext());
        return connection.isConnected();
    }
    
    /////////////////////////////////////////// inner class ////////////////////////////////////////
    
    private class GetMoodsTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        
        public GetMoodsTask(String email) {
            this.email = email;
        }
        
        @Override
        protected JSONObject doInBackground(String... params) {
            // In OkHttp a timeout of 0 means no timeout, so a stalled server keeps the task
            // waiting.
            final OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS);
            final OkHttpClient client = builder.build();
            final FormBody formBody = new FormBody.Builder().add("api_client_code", "MPL3")
                    .add("email", email)
                    .build();
            final Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                // isSuccessful covers 2xx codes only; other codes are turned into an IOException,
                // which the catch below turns into a null result.
                if ( !response.isSuccessful() ) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                // The body can be read only once, so it is parsed straight into the result before
                // the response is closed.
                final JSONObject result = new JSONObject(response.body()
                        .string());
                response.close();
                return result;
            } catch ( Exception e ) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is hidden and the progress bar shown while loading; onPostExecute
            // reverses both before handing the result on.
            playlistMood.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            playlistMood.setVisibility(View.VISIBLE);
            handleGetMoodsResponse(result);
        }
    }
    
    /**
     * Sends the create request for a playlist with no songs; the reply, or null on any failure,
     * goes to handleNewPlaylistResponse.
     */
    private class NewEmptyPlaylistTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String country;
        private String networkCountry;
        private String name;
        private String imageExt;
        private String mood;
        
        public NewEmptyPlaylistTask(String email, String country, String networkCountry, String name, String imageExt, String mood) {
            this.email = email;
            this.country = country;
            // Keeps at most two characters: "ABC" becomes "AB", while "AB" and shorter values pass
            // through unchanged.
            this.networkCountry = (networkCountry.length() > 2) ? networkCountry.substring(0, 2) : networkCountry;
            this.name = name;
            this.imageExt = imageExt;
            this.mood = mood;
        }
        
        @Override
        protected JSONObject doInBackground(String... params) {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS);
            final OkHttpClient client = builder.build();
            // playlist_artwork_ext is empty when no cover was chosen, and mood is empty when the
            // placeholder was selected.
            final FormBody formBody = new FormBody.Builder().add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", networkCountry)
                    .add("playlist_name", name)
                    .add("playlist_artwork_ext", imageExt)
                    .add("mood", mood)
                    .build();
            final Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                if ( !response.isSuccessful() ) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                final JSONObject result = new JSONObject(response.body()
                        .string());
                response.close();
                return result;
            } catch ( Exception e ) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Changing the label closes the gate in createNewPlaylist until the reply is handled.
            create.setText(getString(R.string.creating_ellipsis));
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            handleNewPlaylistResponse(result);
        }
    }
    
    /**
     * Same request as the empty-playlist task plus song_id, sent as the decimal text of the id.
     */
    private class NewSongPlaylistTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String country;
        private String networkCountry;
        private String name;
        private String imageExt;
        private long songId;
        private String mood;
        
        public NewSongPlaylistTask(String email, String country, String networkCountry, String name, String imageExt, long songId, String mood) {
            this.email = email;
            this.country = country;
            this.networkCountry = (networkCountry.length() > 2) ? networkCountry.substring(0, 2) : networkCountry;
            this.name = name;
            this.imageExt = imageExt;
            this.songId = songId;
            this.mood = mood;
        }
        
        @Override
        protected JSONObject doInBackground(String... params) {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS);
            final OkHttpClient client = builder.build();
            final FormBody formBody = new FormBody.Builder().add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", networkCountry)
                    .add("playlist_name", name)
                    .add("playlist_artwork_ext", imageExt)
                    .add("song_id", String.valueOf(songId))
                    .add("mood", mood)
                    .build();
            final Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                if ( !response.isSuccessful() ) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                final JSONObject result = new JSONObject(response.body()
                        .string());
                response.close();
                return result;
            } catch ( Exception e ) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            create.setText(getString(R.string.creating_ellipsis));
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            handleNewPlaylistResponse(result);
        }
    }
    
    /**
     * Same request as the empty-playlist task plus song_ids, the whole array as one text value.
     */
    private class NewAlbumPlaylistTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String country;
        private String networkCountry;
        private String name;
        private String imageExt;
        private long[] ids;
        private String mood;
        
        public NewAlbumPlaylistTask(String email, String country, String networkCountry, String name, String imageExt, long[] ids, String mood) {
            this.email = email;
            this.country = country;
            this.networkCountry = (networkCountry.length() > 2) ? networkCountry.substring(0, 2) : networkCountry;
            this.ids = ids;
            this.name = name;
            this.imageExt = imageExt;
            this.mood = mood;
        }
        
        @Override
        protected JSONObject doInBackground(String... params) {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS);
            final OkHttpClient client = builder.build();
            final FormBody formBody = new FormBody.Builder().add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", networkCountry)
                    .add("playlist_name", name)
                    .add("playlist_artwork_ext", imageExt)
                    .add("song_ids", Arrays.toString(ids))
                    .add("mood", mood)
                    .build();
            final Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                if ( !response.isSuccessful() ) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                final JSONObject result = new JSONObject(response.body()
                        .string());
                response.close();
                return result;
            } catch ( Exception e ) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            create.setText(getString(R.string.creating_ellipsis));
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            handleNewPlaylistResponse(result);
        }
    }
    
    /**
     * Shared by all three create tasks: status 200 means created, 403 ends the session, 201 means
     * the server refused, and anything else, including a null result, is shown as a network error.
     */
    private void handleNewPlaylistResponse(JSONObject result) {
        // A reply that lands after the dialog has closed is dropped.
        if ( !isAdded() ) return;
        // optInt returns 0 when response_code is missing or not a number, so such a reply counts
        // as a failure.
        if ( result != null && 200 == result.optInt("response_code", 0) ) {
            Toast.makeText(getContext(), getString(R.string.new_playlist_created, playlistName.getText()
                    .toString()), Toast.LENGTH_LONG)
                    .show();
            // The server's new playlist id names both the local cover copy and the upload.
            final String id = result.optJSONObject("new_playlist")
                    .optString("generated_id");
            if ( chosenImagePath != null ) {
                final String ext = chosenImagePath.substring(chosenImagePath.lastIndexOf('.'));
                File newFile;
                // The local copy is named id plus extension, for example id "42" and ".jpg" give
                // "42.jpg", in the no-backup folder on Lollipop and later, else in the plain files
                // folder.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    newFile = new File(getContext().getNoBackupFilesDir(), id + ext);
                } else {
                    newFile = new File(getContext().getFilesDir(), id + ext);
                }
                // For a picked or captured cover, the original path is uploaded with the id and
                // extension and then copied; otherwise the copy is made first and its path
                // uploaded.
                if ( cameraSelected || pickerSelected ) {
                    Util.uploadPlaylistCoverToS3(getContext(), chosenImagePath, id, ext);
                    Util.copyFile(new File(chosenImagePath), newFile);
                } else {
                    Util.copyFile(new File(chosenImagePath), newFile);
                    Util.uploadPlaylistCoverToS3(getContext(), newFile.getPath());
                }
            }
            // The dashboard's playlist list is reloaded before the dialog closes, so the new
            // playlist appears there.
            DashboardActivity.getInstance().reloadMyPlaylist();
            dismiss();
        } else {
            // A 403 shows the server's message, then shuts the app down and finishes the host
            // activity.
            if ( result != null && 403 == result.optInt("response_code", 0) ) {
                Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
                Util.shutdown(getContext());
                getActivity().finish();
            } else if ( result != null && 201 == result.optInt("response_code", 0) ) {
                Toast.makeText(getContext(), getString(R.string.failed_to_create_, playlistName.getText()
                        .toString()), Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(getContext(), getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            }
            // The gate in createNewPlaylist opens again, so the user can retry.
            create.setText(getString(R.string.create));
            Log.e(TAG, "failed to create new playlist");
        }
    }
    /**
     * On status 200 the moods array is read with Gson into strings and shown with the choose_mood
     * placeholder first, the entry createNewPlaylist maps to an empty mood; other codes follow the
     * same 403, 201 and network-error split as the create reply.
     */
    private void handleGetMoodsResponse(JSONObject result) {
        if ( !isAdded() ) return;
        if ( result != null && 200 == result.optInt("response_code", 0) ) {
            Log.e(TAG, result.toString());
            Gson gson = new Gson();
            String[] moods = gson.fromJson(result.optJSONArray("moods").toString(), String[].class);
            ArrayList<String> list = new ArrayList<>();
            list.addAll(Arrays.asList(moods));
            list.add(0, getString(R.string.choose_mood));
            // A new adapter replaces the previous one, so the resource moods or an earlier server
            // list are dropped entirely.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                    list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            playlistMood.setAdapter(adapter);
        } else {
            if ( result != null && 403 == result.optInt("response_code", 0) ) {
                Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
                Util.shutdown(getContext());
                getActivity().finish();
            } else if ( result != null && 201 == result.optInt("response_code", 0) ) {
                Toast.makeText(getContext(), getString(R.string.failed_to_get_moods), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "failed to create new playlist");
        }
    }
    
    
    /**
     * Shows the drawables listed in colors in the item_genre layout; the adapter itself is the
     * click listener of every row container, and each container carries its drawable id as a tag.
     */
    class PlaylistIconAdapter extends RecyclerView.Adapter<PlaylistIconAdapter.ViewHolder> implements View.OnClickListener {
        
        /**
         * Entries are drawable resource ids; their count sets getItemCount, and each position
         * shows the entry at that index.
         */
        int[] colors = new int[]{
                R.drawable.proflie_thumbnail1,
                R.drawable.proflie_thumbnail_2,
                R.drawable.proflie_thumbnail_3,
                R.drawable.proflie_thumbnail_4,
                R.drawable.proflie_thumbnail_3_large,
                R.drawable.proflie_thumbnail_1_large,
                R.drawable.proflie_thumbnail_2_large,
                R.drawable.proflie_thumbnail_4_large};
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genre, parent, false));
        }
        
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(colors[position]);
        }
        
        @Override
        public int getItemCount() {
            return colors.length;
        }
        
        @Override
        public void onClick(View v) {
            // The tag is the drawable id set in bind, so an Integer tag identifies the tapped
            // row's image.
            Object object = v.getTag();
            if ( object instanceof Integer ) {
                Integer color = (Integer) object;
            }
        }
        
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView lower;
            LinearLayout container;
            
            /**
             * Each row's container reports clicks to the enclosing adapter instead of a listener
             * of its own.
             */
            ViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                container.setOnClickListener(PlaylistIconAdapter.this);
                image = (ImageView) view.findViewById(R.id.image);
                lower = view.findViewById(R.id.lower);
            }
            
            /**
             * Tags the container with the same resource id it displays, which is what onClick
             * reads back.
             */
            public void bind(int color) {
                container.setTag(color);
                image.setImageResource(color);
            }
        }
    }
}
