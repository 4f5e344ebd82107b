/*
 * Shows the signed-in user's account page from the locally stored user and handles the profile
 * picture, the edit dialogs and screens, and logout. Each time the screen comes to the front,
 * onResume refills the views from UserModel row 1. A new picture starts in the bottom sheet from
 * showSheetView. An in-sheet image goes straight to showSelectedImage, while camera and gallery
 * choices go out to another activity and come back through onActivityResult; the cameraSelected
 * and pickerSelected flags carry the chosen source across that round trip. Logout posts to the
 * server in LogoutTask, then wipes local tables and first-load flags and returns to
 * LandingActivity.
 */
package app.elvidex.com.meplay;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.fragment.EditEmailDialog;
import app.elvidex.com.meplay.fragment.EditPasswordDialog;
import app.elvidex.com.meplay.fragment.SettingsFragment;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.AlbumModel;
import app.elvidex.com.meplay.model.db.ArtistModel;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.FeedModel;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.GenreModel;
import app.elvidex.com.meplay.model.db.LayerModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.PendingFollow;
import app.elvidex.com.meplay.model.db.PendingLike;
import app.elvidex.com.meplay.model.db.PendingRemoval;
import app.elvidex.com.meplay.model.db.PendingStream;
import app.elvidex.com.meplay.model.db.PendingUnfollow;
import app.elvidex.com.meplay.model.db.PendingUnlike;
import app.elvidex.com.meplay.model.db.PlaylistModel;
import app.elvidex.com.meplay.model.db.SettingsModel;
import app.elvidex.com.meplay.model.db.SongModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.util.SharedPref;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.ImagePickerSheetView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * TAG, used by every log call here, is not declared in this class and comes from the BaseActivity
 * hierarchy.
 */
public class MyAccountActivity extends BaseActivity {

    /**
     * Intent extra key for a Serializable User: read in onCreate, and written when
     * PersonalDetailActivity is opened.
     */
    public static final String USER = "user";
    /**
     * Request codes must differ from one another so onActivityResult and
     * onRequestPermissionsResult can tell the storage, gallery and capture flows apart.
     */
    private final static int STORAGE_RC = 123;
    private final static int LOAD_IMAGE_RC = 124;
    private final static int IMAGE_CAPTURE_RC = 125;
    /**
     * Action broadcast at the end of logout, just before LandingActivity is started.
     */
    public static final String EXT_ACTION_SHUTDOWN = "app.elvidex.com.meplay.SHUTDOWN";
    /**
     * Request code for the runtime camera permission; onRequestPermissionsResult matches on it to
     * restart the capture once the permission is granted.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 9;
    /**
     * Set in onCreate to the activity being created, so getInstance hands other classes the most
     * recently created instance.
     */
    private static MyAccountActivity sActivity;

    @BindView(R.id.subscribe)
    TextView subscribe;

    @BindView(R.id.subscription_desc)
    TextView subscriptionDesc;

    @BindView(R.id.my_subscription_plan)
    TextView mySubscriptionPlan;

    @BindView(R.id.subscription)
    TextView subscription;

    @BindView(R.id.subscription_label)
    TextView subscriptionLabel;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.change_password)
    TextView changePassword;

    @BindView(R.id.change_email)
    TextView changeEmail;

    @BindView(R.id.personal_info)
    TextView personalInfo;

    @BindView(R.id.back_button)
    ImageView backButton;

    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomSheetLayout;

    /**
     * Gates the change_email click: while false, tapping that row does nothing.
     */
    private boolean allowEmailChange = true;

    @BindView(R.id.user_icon)
    ImageView userIcon;

    @BindView(R.id.user_info_wrapper)
    LinearLayout userInfoWrapper;

    @BindView(R.id.user_id)
    TextView userId;

    @BindView(R.id.user_name)
    TextView userName;

    @BindView(R.id.email)
    public TextView email;

    @BindView(R.id.gender)
    TextView gender;

    /**
     * Taken from the launching intent; here it only supplies the email that LogoutTask posts.
     */
    User user;

    /**
     * Track whether the selected image came from the camera or from the gallery picker
     */
    private boolean cameraSelected = false, pickerSelected = false;

    /**
     * On API 23 and up, dispatchTakePictureIntent and the camera permission callback set both
     * fields. The path is read back in onActivityResult because the capture writes to the
     * EXTRA_OUTPUT file rather than returning the image.
     */
    private Uri cameraImageUri = null;
    private String cameraImagePath = "";

    public static MyAccountActivity getInstance() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        bottomSheetLayout.setPeekOnDismiss(true);

        Intent intent = getIntent();
        // This user's email is the one sent when logging out. PersonalDetailActivity gets the stored
        // user, which holds the details saved there.
        user = (User) intent.getSerializableExtra(USER);
        sActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Lets the settings screen reload the profile picture and details that may have changed
        // here before this screen goes away; skipped when no SettingsFragment instance exists.
        if(SettingsFragment.getInstance() != null) {
            SettingsFragment.getInstance().loadLocalProfileImage();
            SettingsFragment.getInstance().refresh();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the single locally stored user under id 1; running in onResume means edits made in
        // dialogs or PersonalDetailActivity show up on return.
        UserModel userModel = UserModel.getUser(1);
        if(userModel != null) {
            if(!TextUtils.isEmpty(userModel.getProfileImage())) {
                new Util().downloadProfileImageBitmap(this, userModel.getProfileImage(), 4, userIcon);
            }
            // An empty or null user name hides the row instead of showing a blank line.
            if((userModel.getUserName() != null) && !(userModel.getUserName().isEmpty()))
                userName.setText(userModel.getUserName());
            else
                userName.setVisibility(View.GONE);

            email.setText(userModel.getEmail());
            gender.setText(userModel.getGender());
            userId.setText(userModel.getGenid());



            subscription.setText(userModel.getSubscriptionPlan());
            // The plan string "free" shows the subscribe button and the upgrade text; any other
            // plan hides the button and shows currency, amount and period.
            if(userModel.getSubscriptionPlan().equals("free")) {
                subscribe.setVisibility(View.VISIBLE);
                subscriptionDesc.setText(getString(R.string.upgrade_subscription_plan));
            } else {
                subscribe.setVisibility(View.GONE);
                // A plan with '|' shows its second segment as the period: "premium|month" becomes
                // "premium/month", then splits to "month". Other plans, e.g. "free_trial", show whole.
                subscriptionDesc.setText(getString(R.string.timely_subscription_plan, userModel.getCurrency(),
                        userModel.getSubscriptionAmount(), userModel.getSubscriptionPlan().contains("|") ? userModel.getSubscriptionPlan().replace("|", "/").split("/")[1] : userModel.getSubscriptionPlan()));
            }
        } else {
            // Without a stored user the page cannot be shown, so the app is shut down through Util
            // and this screen is closed.
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(this);
            finish();
        }
    }

    @OnClick({R.id.change_password, R.id.personal_info, R.id.change_email, R.id.gender, R.id.email, R.id.user_id, R.id.user_name,
            R.id.my_subscription_plan, R.id.subscribe, R.id.subscription, R.id.subscription_label, R.id.subscription_desc,
            R.id.logout_btn, R.id.user_icon, R.id.title})
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.user_icon:
                // The picker sheet reads the device image store, so the storage permission is
                // asked for first; when it is granted, onRequestPermissionsResult opens the sheet.
                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                } else {
                    showSheetView();
                }
                break;
            case R.id.change_password:
                DialogFragment passwordDialog = new EditPasswordDialog();
                passwordDialog.show(getSupportFragmentManager(), "EditPswd");
                break;
            case R.id.change_email:
                // The edit-email dialog appears only while allowEmailChange is true.
                if (allowEmailChange) {
                    DialogFragment dialogFragment = new EditEmailDialog();
                    dialogFragment.show(getSupportFragmentManager(), "EditEmail");
                }
                break;
            case R.id.personal_info:
            case R.id.gender:
            case R.id.email:
            case R.id.user_id:
            case R.id.user_name:
                Intent intent = new Intent(this, PersonalDetailActivity.class);
                // Builds a fresh User from the stored row rather than reusing the intent's user,
                // so the detail screen gets the latest saved values.
                intent.putExtra(USER, (java.io.Serializable) UserModel.toUser(UserModel.getUser(1L)));
                startActivity(intent);
                break;
            case R.id.my_subscription_plan:
            case R.id.subscription:
            case R.id.subscription_label:
                // Tapping the plan rows only shows a message; upgrading goes through the subscribe
                // and description rows below.
                Toast.makeText(this, getString(R.string.on_free_plan), Toast.LENGTH_SHORT).show();
                break;
            case R.id.subscribe:
            case R.id.subscription_desc:
                Intent subscriptionUpgradeIntent = new Intent(this, SubscriptionUpgradeActivity.class);
                startActivity(subscriptionUpgradeIntent);
                break;
            case R.id.logout_btn:
                // Confirmation dialog: only the positive button starts logout, and every button
                // press dismisses the dialog.
                new DialogManager(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The endpoint string is the task's single parameter and is read
                                // as url[0] in doInBackground; the thread pool executor lets the
                                // task run alongside other AsyncTasks.
                                new LogoutTask(user.getEmail()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://musicservice.example/app_service/user.php?process_id=3");
                                break;
                        }
                        dialog.dismiss();
                    }
                }).createDialog(getString(R.string.logout_certain), getString(R.string.cancel), getString(R.string.ok), getString(R.string.account));
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void requestStoragePermission() {
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The answer arrives in onRequestPermissionsResult under STORAGE_RC.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_RC);
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_RC);
        }

    }

    private void showSheetView() {
        // The camera and picker tiles are offered only when some installed app resolves the
        // matching intent, and the sheet lists at most 30 recent images.
        ImagePickerSheetView sheetView = new ImagePickerSheetView.Builder(this)
                .setMaxItems(30)
                .setShowCameraOption(createCameraIntent() != null)
                .setShowPickerOption(createPickIntent() != null)
                .setImageProvider(new ImagePickerSheetView.ImageProvider() {
                    @Override
                    public void onProvideImage(ImageView imageView, Uri imageUri, int size) {
                        // Thumbnails for the sheet are loaded through Glide with a cross-fade.
                        Glide.with(MyAccountActivity.this)
                                .load(imageUri)
                                .transition(new DrawableTransitionOptions().crossFade())
                                .into(imageView);
                    }
                })
                .setOnTileSelectedListener(new ImagePickerSheetView.OnTileSelectedListener() {
                    @Override
                    public void onTileSelected(ImagePickerSheetView.ImagePickerTile selectedTile) {
                        // Tile handlers set the two source flags that showSelectedImage and
                        // onActivityResult later branch on. For camera and picker, setting them
                        // just after launching is enough, because the result only arrives later
                        // through onActivityResult.
                        bottomSheetLayout.dismissSheet();
                        if (selectedTile.isCameraTile()) {
                            dispatchTakePictureIntent();
                            cameraSelected = true;
                            pickerSelected = false;
                        } else if (selectedTile.isPickerTile()) {
                            startActivityForResult(createPickIntent(), LOAD_IMAGE_RC);
                            cameraSelected = false;
                            pickerSelected = true;
                        } else if (selectedTile.isImageTile()) {
                            // Both flags false marks an image chosen inside the sheet, which is
                            // handled at once without another activity.
                            cameraSelected = false;
                            pickerSelected = false;
                            showSelectedImage(selectedTile.getImageUri());
                        } else {
                            Toast.makeText(MyAccountActivity.this, getString(R.string.request_failed),Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setTitle(getString(R.string.choose_image))
                .create();

        bottomSheetLayout.showWithSheetView(sheetView);
    }

    @Nullable
    private Intent createCameraIntent() {
        // Returns null when no app can take a picture; showSheetView and the capture code both use
        // that null to mean no camera.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            return takePictureIntent;
        }
        return null;
    }

    @Nullable
    private Intent createPickIntent() {
        // Gallery pick on the external images store; null when nothing can handle it.
        Intent picImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if((picImageIntent.resolveActivity(getPackageManager())) != null) {
            return picImageIntent;
        }
        return null;
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = createCameraIntent();
        if (takePictureIntent != null) {
            // Fresh private temp file that the camera writes into when given EXTRA_OUTPUT.
            File imgFile = Util.getTempPrivateImageFile(this, ".jpg");

            if(Build.VERSION.SDK_INT >= 23) {       // hand the camera a FileProvider uri for the output
                Uri photoURI = FileProvider.getUriForFile(this, "app.elvidex.com.meplay.fileprovider", imgFile);
                Log.e(TAG, "Captured Image path: " + photoURI.getPath());
                // The plain file path is kept because onActivityResult rebuilds the image uri from
                // it; the content uri only goes to the camera app.
                cameraImagePath = imgFile.getPath();
                cameraImageUri = photoURI;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }

            // Capture starts only with the camera permission held; otherwise the permission is
            // requested, and onRequestPermissionsResult repeats this setup and starts the capture.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(takePictureIntent, IMAGE_CAPTURE_RC);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        // When a rationale is due, the request is sent only after the user presses
                        // OK in the explanation dialog.
                        CustomDialog.showMessageOKCancel(this, getResources().getString(R.string.camera_permi_explan),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.e(TAG, "Permission request sent");
                                        ActivityCompat.requestPermissions(MyAccountActivity.this, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                                    }
                                });
                    } else {
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                    }
                } else {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                }
            }
        } else {
            // No camera app was found, so nothing is launched and the flags already set stay as
            // they are.
            Toast.makeText(MyAccountActivity.this, getString(R.string.no_camera), Toast.LENGTH_LONG).show();
        }
    }

    private void showSelectedImage(final Uri uri) {

        try {
            Log.e(TAG, "Selected image uri: " + uri);
            // A camera photo is decoded at a quarter of each dimension and re-encoded by
            // getImageBytes before Glide shows it, keeping the full-size capture out of memory.
            if(cameraSelected) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;

                try {
                    Glide.with(MyAccountActivity.this).load(getImageBytes(uri, options))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(userIcon);
                } catch (NullPointerException e) {
                    // image could not be decoded; leave the current icon
                }
            } else if(pickerSelected){
                // For a gallery pick, onActivityResult has already turned the choice into a file
                // path, so the image is loaded as a File.
                File picture = new File(uri.getPath());
                Glide.with(MyAccountActivity.this).load(picture)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(userIcon);

            } else {
                Glide.with(MyAccountActivity.this).load(uri).diskCacheStrategy(DiskCacheStrategy.NONE).into(userIcon);
            }
        } catch (OutOfMemoryError e) {
            // Fallback after running out of memory: the same quarter-scale decode used for camera
            // photos, with nothing cached on disk.
            Toast.makeText(MyAccountActivity.this, getString(R.string.image_too_large), Toast.LENGTH_LONG).show();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            try {
                Glide.with(MyAccountActivity.this).load(getImageBytes(uri, options))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(userIcon);
            } catch (NullPointerException e1) {
                // image could not be decoded; leave the current icon
            }
        }

        String imgExt = uri.getPath().substring(uri.getPath().lastIndexOf('.'));
        File imageFile;
        // getNoBackupFilesDir() is only available from API 21
        if(Build.VERSION.SDK_INT >= 21) {
            imageFile = new File(getNoBackupFilesDir(), email.getText() + "_profile_pic" + imgExt);
        } else {
            imageFile = new File(getFilesDir(), email.getText() + "_profile_pic" + imgExt);
        }


        // For an in-sheet image the file is first copied into private storage and uploaded from
        // that copy. For camera and gallery images the upload reads the source path with name and
        // extension passed separately, and the copy follows. Either way the settings screen is
        // refreshed afterwards.
        if(!cameraSelected && !pickerSelected) {
            Util.copyFile(new File(uri.getPath()), imageFile);
            Util.uploadProfileImageToS3(this, imageFile.getPath());
            SettingsFragment.getInstance().refresh();
        } else {
            Util.uploadProfileImageToS3(this, uri.getPath(), email.getText() + "_profile_pic", imgExt);
            Util.copyFile(new File(uri.getPath()), imageFile);
            SettingsFragment.getInstance().refresh();
        }
    }

    private byte[] getImageBytes(Uri uri, BitmapFactory.Options options) {
        // decodeFile returns null when the file cannot be decoded, and the compress call below
        // then throws the NullPointerException that showSelectedImage catches.
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
        Bitmap.CompressFormat compressFormat;
        // Picks the encoder from the extension, ignoring case. For example, "/x/photo.Jpeg" gives
        // "JPEG", so JPEG is used. A path without a dot makes lastIndexOf return -1, so the whole
        // path is compared and the default JPEG applies.
        switch (uri.getPath().substring(uri.getPath().lastIndexOf('.') + 1).toUpperCase()){
            case "JPEG":
            case "JPG":
                compressFormat = Bitmap.CompressFormat.JPEG;
                break;
            case "WEBP":
                compressFormat = Bitmap.CompressFormat.WEBP;
                break;
            case "PNG":
                compressFormat = Bitmap.CompressFormat.PNG;
                break;
            default:
                compressFormat = Bitmap.CompressFormat.JPEG;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality falls as the sample size grows: with inSampleSize 4 this is 100/4 = 25. PNG is
        // lossless, so the quality value does not affect it.
        bitmap.compress(compressFormat, 100/options.inSampleSize, out);
        byte[] bytes = out.toByteArray();
        // The bitmap can be recycled at this point because the encoded bytes are now held in the
        // output stream.
        bitmap.recycle();
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        cameraImageUri = Uri.fromFile(image);
        return image;
    }

    /**
     * Turns a gallery pick or a camera capture into a file-path Uri and hands it to
     * showSelectedImage, where the source flags decide how it is shown and stored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed activity is ignored, so the current icon and the flags stay as
        // they are.
        if(resultCode == RESULT_OK) {
            Uri uri = null;
            if (requestCode == LOAD_IMAGE_RC && data != null) {
                if(data.getData() == null) {
                    Toast.makeText(this, getString(R.string.request_failed),Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Resolves the picked content uri to a file path through the DATA column. Finding
                // no row, no such column or a null value counts as a failed request.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                String picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                cursor.close();
                if(picturePath == null) {
                    Toast.makeText(this, getString(R.string.request_failed),Toast.LENGTH_SHORT).show();
                    return;
                }
                // The Uri wraps a plain path, which is why showSelectedImage can read getPath() as
                // a file location.
                uri = Uri.parse(picturePath);
            } else if(requestCode == IMAGE_CAPTURE_RC) {
                String imagePath;
                if(Build.VERSION.SDK_INT >= 23) {
                    // On API 23 and up, the capture was written to the temp file chosen before
                    // launch.
                    imagePath = cameraImagePath;
                } else {
                    // Below API 23 no output file was given, so the newest entry in the image
                    // store, ordered by _ID descending, is taken to be the new photo.
                    String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, null, null, MediaStore.Images.Media._ID + " DESC");
                    cursor.moveToFirst();
                    imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    cursor.close();
                }
                uri = Uri.parse(imagePath);

                Log.e(TAG, "Uri returned from capture image intent: " + uri);

            }
            showSelectedImage(uri);
        }
    }

    @Override
    @OnClick(R.id.back_button)
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == STORAGE_RC) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With storage access now granted, the sheet opens just as a direct tap on the
                // icon would.
                showSheetView();
            } else {
                Toast.makeText(this, getString(R.string.grant_permissions),Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permission granted");
                Intent takePictureIntent = createCameraIntent();
                if (takePictureIntent != null) {
                    // Repeats the capture setup from dispatchTakePictureIntent without another
                    // permission check, since the permission has just been granted.
                    File imgFile = Util.getTempPrivateImageFile(this, ".jpg");

                    if(Build.VERSION.SDK_INT >= 23) {       // hand the camera a FileProvider uri for the output
                        Uri photoURI = FileProvider.getUriForFile(this, "app.elvidex.com.meplay.fileprovider", imgFile);
                        Log.e(TAG, "Captured Image path: " + photoURI.getPath());
                        cameraImagePath = imgFile.getPath();
                        cameraImageUri = photoURI;
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    }
                    startActivityForResult(takePictureIntent, IMAGE_CAPTURE_RC);
                } else {
                    Toast.makeText(MyAccountActivity.this, getString(R.string.no_camera), Toast.LENGTH_LONG).show();
                }
            } else {
                Log.e(TAG, "Permission not granted");
                Toast.makeText(MyAccountActivity.this, getString(R.string.grant_permissions), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Request codes this activity does not own go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Posts the logout request off the main thread, then wipes local state and leaves for the
     * landing screen whatever the server returned.
     */
    private class LogoutTask extends AsyncTask<String, Void, JSONObject> {

        private String email;
        private Response response;

        public LogoutTask(String email) {
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... url) {
            // In OkHttp a timeout of 0 means no limit, so the call waits until the server answers
            // or the connection fails.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .build();
            // The Authorization header value comes from Util; the form carries the client code and
            // the user's email.
            Request request = new Request.Builder()
                    .url(url[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            try {
                response = httpClient.newCall(request).execute();
                // A non-2xx reply is closed and turned into an exception, so it ends in the same
                // catch as network and JSON errors.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                String responseBody = response.body().string();
                JSONObject jsonResponse = new JSONObject(responseBody);
                response.close();
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            // Tables are cleared on a separate thread so database work stays off the main thread;
            // the broadcast and navigation that follow do not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    /**
                     * Clear all local db tables and reset the first-load flags
                     */
                    FeedModel.clear();
                    SongModel.clear();
                    PlaylistModel.clear();
                    UserModel.clear();
                    AlbumModel.clear();
                    LayerModel.clear();
                    DownloadModel.clear();
                    ArtistModel.clear();
                    FollowModel.clear();
                    GenreModel.clear();
                    LikeModel.clear();
                    PendingFollow.clear();
                    PendingLike.clear();
                    PendingRemoval.clear();
                    PendingStream.clear();
                    PendingUnfollow.clear();
                    PendingUnlike.clear();
                    SettingsModel.clear();
                    WalletModel.clear();
                    // Resetting these flags to true makes the home and playlist screens treat
                    // their next load as a first load.
                    SharedPref.set(MyAccountActivity.this, "Home_Load_FirstTime", true);
                    SharedPref.set(MyAccountActivity.this, "TabPlaylist_Load_FirstTime", true);
                    SharedPref.set(MyAccountActivity.this, "MyPlaylist_Load_FirstTime", true);
                }
            }).start();

            /**
             * Broadcast the shutdown action so other open activities can close
             */
            sendBroadcast(new Intent(EXT_ACTION_SHUTDOWN));
            // Opens the landing screen and closes this one so the account page is not left on the
            // back stack.
            startActivity(new Intent(MyAccountActivity.this, LandingActivity.class));
            finish();
        }
    }
}
