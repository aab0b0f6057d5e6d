/*
 * Builds the picture grid from the MediaStore and tracks which pictures are checked. loadPictures
 * fills the static mItemMap, and onCreate wires the grid and album adapters to it. Each check
 * change from the grid passes through updateCheckListOrder into the static sCheckedList before
 * updateBottom refreshes the counter. Both static collections are shared with
 * ImagePreviewActivity, so the preview sees and changes the same modules and order.
 * onActivityResult then either finishes with that list or redraws to show the preview's changes.
 */
package io.rongcloud.moment.kit.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.Const;
import io.rongcloud.moment.kit.adapter.ShowAlbumsAdapter;
import io.rongcloud.moment.kit.adapter.ShowImageAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Album picker of the moment screens: a grid of the device's pictures, newest first, with a list
 * of albums to narrow it. Up to Const.MAX_CHECKED_SIZE pictures can be checked (in the grid or in
 * ImagePreviewActivity, which shares the static state here); "done" returns their content uris in
 * checking order under Const.KEY_SELECTED_IMAGES.
 */
public class SelectPicturesActivity extends BaseActivity implements View.OnClickListener,
        ShowImageAdapter.OnItemClickListener, ShowImageAdapter.OnItemCheckChangedListener,
        ShowAlbumsAdapter.OnItemClickListener {
    /**
     * Both the preview button and grid taps start the preview with this code, so one result
     * handler covers both.
     */
    private static final int REQUEST_CODE_PREVIEW = 201;

    /**
     * Album name to its pictures; Const.ALL_IMAGE holds every picture.
     */
    public static Map<String, List<ShowImageAdapter.ImageModule>> mItemMap = new LinkedHashMap<>();
    /**
     * Holds checked modules in the order they were checked. It is cleared in every onCreate, so
     * each new picker starts with nothing selected.
     */
    private static final List<ShowImageAdapter.ImageModule> sCheckedList = new ArrayList<>();

    /**
     * Cap taken from the caller's Const.MAX_CHECKED_SIZE extra, or 9 when the extra is absent.
     */
    private int maxCheckedSize;
    /**
     * Album shown in the grid, starting with the all-pictures album.
     */
    private String mCurrentKey = Const.ALL_IMAGE;
    private ShowImageAdapter mImageAdapter;
    private RecyclerView mAlbumList;
    private View mAlbumContainer;
    private TextView mDone;
    private TextView mPreview;
    private TextView mAlbumName;

    public static List<ShowImageAdapter.ImageModule> getCheckedModules() {
        // Returns a copy, so callers can keep or change it without altering the order kept here.
        return new ArrayList<>(sCheckedList);
    }

    public static int getCheckedCount() {
        return sCheckedList.size();
    }

    /**
     * Keeps the checked list in checking order after the module's flag changed.
     */
    public static void updateCheckListOrder(ShowImageAdapter.ImageModule module) {
        // Removing first and appending only when checked moves a re-checked picture to the end:
        // check A, check B, uncheck A, check A gives [B, A]. An unchecked module is simply
        // removed.
        sCheckedList.remove(module);
        if (module.isChecked) {
            sCheckedList.add(module);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rcm_activity_select_pictures);
        maxCheckedSize = getIntent().getIntExtra(Const.MAX_CHECKED_SIZE, 9);
        sCheckedList.clear();
        // This has to finish before the adapters below are built from mItemMap's lists.
        loadPictures();

        findViewById(R.id.btn_back).setOnClickListener(this);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.rc_picture_select_title);
        mDone = findViewById(R.id.btn_done);
        mDone.setOnClickListener(this);
        mPreview = findViewById(R.id.tv_preview);
        mPreview.setOnClickListener(this);
        mAlbumName = findViewById(R.id.tv_album_name);
        mAlbumName.setOnClickListener(this);
        mAlbumContainer = findViewById(R.id.layout_albums);
        mAlbumContainer.setOnClickListener(this);

        RecyclerView grid = findViewById(R.id.rv_pictures);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        mImageAdapter = new ShowImageAdapter(mItemMap.get(mCurrentKey), this, grid);
        mImageAdapter.setMaxCheckedSize(maxCheckedSize);
        mImageAdapter.setOnItemClickListener(this);
        mImageAdapter.setOnItemCheckedListener(this);
        grid.setAdapter(mImageAdapter);
        mImageAdapter.setSelectMode(true);

        ArrayList<ShowAlbumsAdapter.AlbumDetail> details = new ArrayList<>();
        // mItemMap is a LinkedHashMap, so the all-pictures album comes first, and folders follow
        // in the order their newest picture was read.
        for (Map.Entry<String, List<ShowImageAdapter.ImageModule>> entry : mItemMap.entrySet()) {
            List<ShowImageAdapter.ImageModule> images = entry.getValue();
            // An album's cover is its first, and thus newest, picture; an empty album gets an
            // empty cover.
            String cover = images.isEmpty() ? "" : images.get(0).uri;
            details.add(new ShowAlbumsAdapter.AlbumDetail(entry.getKey(), String.valueOf(images.size()),
                    cover, entry.getKey().equals(mCurrentKey)));
        }
        mAlbumList = findViewById(R.id.rv_albums);
        mAlbumList.setLayoutManager(new LinearLayoutManager(this));
        ShowAlbumsAdapter albumsAdapter = new ShowAlbumsAdapter(this, details, this);
        mAlbumList.setAdapter(albumsAdapter);
        ViewGroup.LayoutParams params = mAlbumList.getLayoutParams();
        params.height = albumsAdapter.getRecyclerViewHeight();
        mAlbumList.setLayoutParams(params);

        updateBottom();
    }

    /**
     * Reads the device's pictures, newest first, into the "all" album and one album per folder.
     */
    private void loadPictures() {
        // The map is static, so it is cleared here to drop albums left over from an earlier
        // picker.
        mItemMap.clear();
        List<ShowImageAdapter.ImageModule> all = new ArrayList<>();
        mItemMap.put(Const.ALL_IMAGE, all);
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor ends the loop at once and leaves the grid empty.
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String bucket = cursor.getString(1);
                // Uris are built from the row id, so the results are content uris rather than file
                // paths.
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                // One module object goes into both the all-pictures list and its folder's list, so
                // checking it in one album also shows it checked in the other.
                ShowImageAdapter.ImageModule module = new ShowImageAdapter.ImageModule(uri.toString());
                all.add(module);
                // Pictures with no folder name appear only in the all-pictures album.
                if (bucket != null) {
                    List<ShowImageAdapter.ImageModule> album = mItemMap.get(bucket);
                    if (album == null) {
                        album = new ArrayList<>();
                        mItemMap.put(bucket, album);
                    }
                    album.add(module);
                }
            }
        } catch (SecurityException e) {
            // Without the storage permission the grid stays empty.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void updateBottom() {
        int count = getCheckedCount();
        // With 3 checked out of 9, the format is filled with 3 and 9; done stays disabled at 0.
        mDone.setText(String.format(getString(R.string.rc_complete_format), count, maxCheckedSize));
        mDone.setEnabled(count > 0);
        mDone.setTextColor(getResources().getColor(count > 0
                ? R.color.rcm_picsel_toolbar_send_text_normal : R.color.rcm_picsel_toolbar_send_text_disable));
        mPreview.setEnabled(count > 0);
        // The all-pictures key shows a localized name, while folder albums show their folder name.
        mAlbumName.setText(Const.ALL_IMAGE.equals(mCurrentKey) ? getString(R.string.rc_picture_all) : mCurrentKey);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_done) {
            finishWithResult();
        } else if (id == R.id.tv_preview) {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            // Unlike a grid tap, the preview button sends the IS_PREVIEW flag and passes no album
            // key or index.
            intent.putExtra(Const.IS_PREVIEW, true);
            intent.putExtra(Const.MAX_CHECKED_SIZE, maxCheckedSize);
            startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        } else if (id == R.id.tv_album_name) {
            // Tapping the album name toggles the album panel; tapping the panel's own background
            // closes it.
            mAlbumContainer.setVisibility(mAlbumContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.layout_albums) {
            mAlbumContainer.setVisibility(View.GONE);
        }
    }

    private void finishWithResult() {
        ArrayList<String> uris = new ArrayList<>();
        // Uris are returned in sCheckedList order, which is the order of checking, not grid order.
        for (ShowImageAdapter.ImageModule module : sCheckedList) {
            uris.add(module.uri);
        }
        Intent data = new Intent();
        data.putStringArrayListExtra(Const.KEY_SELECTED_IMAGES, uris);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onItemClick(View v, int position, ShowImageAdapter.ImageModule module) {
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        // position indexes the current album's list, so the album key goes along to let the
        // preview find that same list in mItemMap.
        intent.putExtra(Const.CUR_INDEX, position);
        intent.putExtra(Const.CURRENT_ALBUM_KEY, mCurrentKey);
        intent.putExtra(Const.MAX_CHECKED_SIZE, maxCheckedSize);
        startActivityForResult(intent, REQUEST_CODE_PREVIEW);
    }

    @Override
    public void OnItemCheckChanged(View buttonView, int position, boolean isChecked, int totalSelected, ShowImageAdapter.ImageModule module) {
        // The module's isChecked flag is already updated when this arrives, and
        // updateCheckListOrder depends on that.
        updateCheckListOrder(module);
        updateBottom();
    }

    @Override
    public void onItemClick(View view, String key) {
        mCurrentKey = key;
        // Switching albums leaves sCheckedList alone, so checks made in other albums remain.
        mImageAdapter.setModuleListData(mItemMap.get(key));
        mImageAdapter.notifyDataSetChanged();
        mAlbumList.getAdapter().notifyDataSetChanged();
        mAlbumContainer.setVisibility(View.GONE);
        updateBottom();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PREVIEW) {
            if (resultCode == RESULT_OK) {
                // An OK result from the preview also ends the picker, returning the shared checked
                // list as it stands.
                finishWithResult();
            } else {
                // Otherwise the preview may have changed checks on the shared modules, so the grid
                // and the counter are redrawn.
                mImageAdapter.notifyDataSetChanged();
                updateBottom();
            }
        }
    }
}
