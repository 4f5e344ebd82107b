/*
 * Stand-in for Flipboard's bottomsheet library (bottomsheet-commons ImagePickerSheetView): no registry
 * serves it. A sheet view built in code: a title over a three-column grid of square tiles, first the
 * camera tile and the picker tile when the builder asks for them, then the device's newest images from
 * MediaStore, maxItems tiles in all. As in the library, an image tile's uri is the file uri of the image's
 * MediaStore DATA path. Image tiles are filled through the ImageProvider; a tap on any tile
 * calls the OnTileSelectedListener with that tile. Without permission to read the images, the sheet
 * shows the camera and picker tiles only.
 */
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerSheetView extends LinearLayout {

    public interface ImageProvider {
        void onProvideImage(ImageView imageView, Uri imageUri, int size);
    }

    public interface OnTileSelectedListener {
        void onTileSelected(ImagePickerTile selectedTile);
    }

    /** One grid tile: the camera tile, the picker tile or a device image. */
    public static class ImagePickerTile {

        private static final int IMAGE = 1;
        private static final int CAMERA = 2;
        private static final int PICKER = 3;

        private final int tileType;
        private final Uri imageUri;

        private ImagePickerTile(int tileType, Uri imageUri) {
            this.tileType = tileType;
            this.imageUri = imageUri;
        }

        public boolean isImageTile() {
            return tileType == IMAGE;
        }

        public boolean isCameraTile() {
            return tileType == CAMERA;
        }

        public boolean isPickerTile() {
            return tileType == PICKER;
        }

        /** The image's file uri; null for the camera and picker tiles. */
        public Uri getImageUri() {
            return imageUri;
        }
    }

    public static class Builder {

        private final Context context;
        private int maxItems = 25;
        private boolean showCameraOption = true;
        private boolean showPickerOption = true;
        private ImageProvider imageProvider;
        private OnTileSelectedListener onTileSelectedListener;
        private CharSequence title;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMaxItems(int maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        public Builder setShowCameraOption(boolean showCameraOption) {
            this.showCameraOption = showCameraOption;
            return this;
        }

        public Builder setShowPickerOption(boolean showPickerOption) {
            this.showPickerOption = showPickerOption;
            return this;
        }

        public Builder setImageProvider(ImageProvider imageProvider) {
            this.imageProvider = imageProvider;
            return this;
        }

        public Builder setOnTileSelectedListener(OnTileSelectedListener onTileSelectedListener) {
            this.onTileSelectedListener = onTileSelectedListener;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public ImagePickerSheetView create() {
            return new ImagePickerSheetView(this);
        }
    }

    /**
     * The grid always has three columns here, while the library works out its column count from
     * the sheet's width and its tile size, so on wide screens this sheet shows fewer, larger
     * tiles.
     */
    private static final int COLUMNS = 3;

    private final List<ImagePickerTile> tiles = new ArrayList<>();
    private final ImageProvider imageProvider;
    private final OnTileSelectedListener onTileSelectedListener;

    private ImagePickerSheetView(Builder builder) {
        super(builder.context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        imageProvider = builder.imageProvider;
        onTileSelectedListener = builder.onTileSelectedListener;
        int padding = dp(16);

        if (builder.title != null) {
            TextView titleView = new TextView(getContext());
            titleView.setText(builder.title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setTextColor(Color.BLACK);
            titleView.setPadding(padding, padding, padding, padding);
            addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        if (builder.showCameraOption && tiles.size() < builder.maxItems) {
            tiles.add(new ImagePickerTile(ImagePickerTile.CAMERA, null));
        }
        if (builder.showPickerOption && tiles.size() < builder.maxItems) {
            tiles.add(new ImagePickerTile(ImagePickerTile.PICKER, null));
        }
        addDeviceImages(builder.maxItems);

        final GridView grid = new GridView(getContext());
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(2));
        grid.setVerticalSpacing(dp(2));
        grid.setPadding(dp(2), 0, dp(2), dp(2));
        grid.setAdapter(new TileAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onTileSelectedListener != null) {
                    onTileSelectedListener.onTileSelected(tiles.get(position));
                }
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds the newest device images until the sheet holds maxItems tiles. */
    private void addDeviceImages(int maxItems) {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA},
                    null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null) {
                return;
            }
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (tiles.size() < maxItems && cursor.moveToNext()) {
                Uri uri = Uri.fromFile(new File(cursor.getString(dataColumn)));
                tiles.add(new ImagePickerTile(ImagePickerTile.IMAGE, uri));
            }
        } catch (SecurityException e) {
            // No permission to read the images: only the camera and picker tiles are shown.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private class TileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tiles.size();
        }

        @Override
        public ImagePickerTile getItem(int position) {
            return tiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImagePickerTile tile = tiles.get(position);
            ImageView tileView = convertView instanceof SquareImageView ? (SquareImageView) convertView : new SquareImageView(getContext());
            tileView.setImageDrawable(null);
            if (tile.isCameraTile()) {
                tileView.setScaleType(ImageView.ScaleType.CENTER);
                tileView.setBackgroundColor(Color.LTGRAY);
                tileView.setImageResource(android.R.drawable.ic_menu_camera);
                tileView.setContentDescription("Camera");
            } else if (tile.isPickerTile()) {
                tileView.setScaleType(ImageView.ScaleType.CENTER);
                tileView.setBackgroundColor(Color.LTGRAY);
                tileView.setImageResource(android.R.drawable.ic_menu_gallery);
                tileView.setContentDescription("Pick image");
            } else {
                tileView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tileView.setBackgroundColor(Color.TRANSPARENT);
                tileView.setContentDescription(null);
                if (imageProvider != null) {
                    imageProvider.onProvideImage(tileView, tile.getImageUri(), ((GridView) parent).getColumnWidth());
                }
            }
            return tileView;
        }
    }

    /** A tile as tall as the column is wide. */
    private static class SquareImageView extends ImageView {

        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
