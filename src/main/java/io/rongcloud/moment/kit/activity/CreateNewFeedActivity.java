/*
 * Screen for writing a feed post with text and up to nine images, then publishing it. Chosen image
 * URIs are kept in mUris, shown in a four-column grid that can be reordered by dragging and pruned
 * by dropping an image on a delete bar. The camera, album and preview screens each edit that same
 * list. Publishing either starts an upload thread, whose listener posts the uploaded URLs to a
 * main-looper handler, or posts a text-only message straight away. handleMessage then fetches the
 * department list, builds the FeedBean, publishes it and finishes with the new feed id as the
 * result.
 */
package io.rongcloud.moment.kit.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;

import io.rong.common.RLog;
import io.rong.imlib.RongIMClient;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.Const;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.PictureReviewAdapter;
import io.rongcloud.moment.kit.listener.FeedImageItemTouchCallback;
import io.rongcloud.moment.kit.listener.FeedImageTouchHelper;
import io.rongcloud.moment.kit.listener.OnChildDrawListener;
import io.rongcloud.moment.kit.listener.OnItemMoveListener;
import io.rongcloud.moment.kit.listener.OnSelectedChangedListener;
import io.rongcloud.moment.kit.utils.CheckPermissionUtils;
import io.rongcloud.moment.kit.utils.EmojiUtil;
import io.rongcloud.moment.kit.utils.PhotoUtils;
import io.rongcloud.moment.kit.utils.SystemUtils;
import io.rongcloud.moment.kit.views.CommentInputView;
import io.rongcloud.moment.kit.views.FeedGridLayoutManager;
import io.rongcloud.moment.kit.views.dialogs.NormalDialog;
import io.rongcloud.moment.lib.RongMomentClient;
import io.rongcloud.moment.lib.executor.UiThreadExecutor;
import io.rongcloud.moment.lib.executor.uploadfile.UploadFileService;
import io.rongcloud.moment.lib.executor.uploadfile.UploadImageListener;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedContentBean;
import io.rongcloud.moment.lib.model.FeedIdData;
import io.rongcloud.moment.lib.model.FeedStatus;
import io.rongcloud.moment.lib.model.FeedType;
import io.rongcloud.moment.lib.model.MediaData;
import io.rongcloud.moment.lib.model.MediaType;
import io.rongcloud.moment.lib.net.MomentErrorCode;
import io.rongcloud.moment.lib.net.callback.MomentCallback;
import io.rongcloud.moment.lib.net.callback.MomentUICallback;
import io.rongcloud.moment.lib.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as its own click, drag, delete and grid-item listener, so the grid, the touch helper and
 * the publish button all read and change the shared mUris list and the publish button's enabled
 * state.
 */
public class CreateNewFeedActivity extends BaseActivity
    implements Handler.Callback,
        View.OnClickListener,
        OnItemMoveListener,
        OnSelectedChangedListener,
        OnChildDrawListener,
        PictureReviewAdapter.OnItemClickListener {
  private static final String TAG = CreateNewFeedActivity.class.getSimpleName();
  /**
   * Handler message codes: a text-only post has a null obj, while an image post carries the
   * uploaded URL list in obj.
   */
  private static final int EVENT_SEND_ONLY_TEXT = 0;
  private static final int EVENT_SEND_CONTAIN_IMAGES = 1;

  /**
   * Extra key under which the published feed's id goes back to the caller in the RESULT_OK intent.
   */
  private static final String KEY_CREATE_SUCCESS_FEED_ID = "key_create_success_feed_id";
  private static final int REQUEST_CODE_PREVIEW_PIC = 103;

  private View llTitle, rlDelete;
  private TextView tvDelete;
  private RecyclerView mRecyclerView;
  private RelativeLayout container;
  private CommentInputView mCommentInputView;
  private EditText mContentEditText;
  private TextView mOption;

  private PhotoUtils mPhotoUtils;
  private LoadingDialog mLoadingDialog;
  private Handler mHandler;

  /**
   * Image URIs in grid order; while it holds fewer than nine images, a trailing "ADD" entry stands
   * for the add cell, so a size of 1 means no images and a size of 9 is either nine images or
   * eight plus "ADD".
   */
  private ArrayList<String> mUris;
  private PictureReviewAdapter mAdapter;
  private UploadImageListener uploadImageListener;
  /**
   * True from drag start until onClearView, so lifting a finger mid-drag does not drop the grid's
   * raised Z order.
   */
  private boolean isDragging;
  /**
   * Last keyboard state seen by the layout listener, so it reacts only when visibility actually
   * changes.
   */
  private boolean isKeyboardShow;
  /**
   * cellSize is the pixel width of one grid cell, set in initImages and used for placeholder
   * heights; maxInputCount is the content character limit.
   */
  private int cellSize, maxInputCount;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rcm_activity_create_moment);

    // May be null when the caller passed no images; initImages then replaces it with an empty
    // list.
    mUris = getIntent().getStringArrayListExtra("key_select_images");
    llTitle = findViewById(R.id.layout_title_text_option);
    if (Build.VERSION.SDK_INT >= 21) {
      llTitle.setOutlineProvider(null);
    }
    container = findViewById(R.id.placeholder_container);
    rlDelete = findViewById(R.id.rl_delete);
    tvDelete = findViewById(R.id.tv_delete_tips);
    mRecyclerView = findViewById(R.id.recyclerview_review_pictures);
    mCommentInputView = findViewById(R.id.civ_input_comment);
    // Raises the grid above the title and delete bars while a finger is down or moving, so a
    // dragged image is drawn over them; returning false lets the RecyclerView still handle the
    // touch.
    mRecyclerView.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
              ViewCompat.setTranslationZ(mRecyclerView, 2);
              ViewCompat.setTranslationZ(llTitle, 3);
              ViewCompat.setTranslationZ(rlDelete, 3);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
              if (!isDragging) {
                ViewCompat.setTranslationZ(mRecyclerView, 0);
                ViewCompat.setTranslationZ(llTitle, 0);
                ViewCompat.setTranslationZ(rlDelete, 0);
              }
            }
            return false;
          }
        });
    initEditView();

    ImageButton btnBack = findViewById(R.id.btn_back);
    TextView title = findViewById(R.id.title);
    title.setVisibility(View.GONE);
    mOption = findViewById(R.id.text_view_action);
    mOption.setText(R.string.rc_text_publish_feed);
    mOption.setVisibility(View.VISIBLE);
    mOption.setTextColor(getResources().getColorStateList(R.color.rcm_select_color_publish));
    // At this point mUris has no "ADD" entry yet, so any non-empty list means at least one real
    // image and publishing is allowed without text.
    if (mUris == null || mUris.size() == 0) {
      mOption.setEnabled(false);
    } else {
      mOption.setEnabled(true);
    }
    btnBack.setOnClickListener(this);
    mOption.setOnClickListener(this);

    initImages();
    initPlaceHolder();
    mPhotoUtils = new PhotoUtils(this);
    mLoadingDialog = LoadingDialog.create(this).setCancellable(false);

    // Bound to the main looper, so handleMessage and the publish calls it starts run on the UI
    // thread whatever thread the upload listener reports from.
    mHandler = new Handler(Looper.getMainLooper(), this);

    uploadImageListener =
        new UploadImageListener() {
          @Override
          public void uploadImageCallback(List<String> result) {
            // Hands the uploaded URLs to handleMessage as an EVENT_SEND_CONTAIN_IMAGES message.
            Message message = Message.obtain();
            message.what = EVENT_SEND_CONTAIN_IMAGES;
            message.obj = result;
            if (mHandler != null) {
              mHandler.sendMessage(message);
            }
          }

          @Override
          public void onError(final int errorCode) {
            runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    // Error code 1 shows the missing-picture message and any other code the
                    // network message; re-enabling the button and dismissing the dialog lets the
                    // user try publishing again.
                    if (errorCode == 1) {
                      SystemUtils.showMomentToast(
                          CreateNewFeedActivity.this,
                          CreateNewFeedActivity.this
                              .getResources()
                              .getString(R.string.rc_moment_picture_not_exist_error));
                    } else {
                      SystemUtils.showMomentToast(
                          CreateNewFeedActivity.this,
                          CreateNewFeedActivity.this
                              .getResources()
                              .getString(R.string.rc_moment_network_error));
                    }
                    mOption.setEnabled(true);
                    mLoadingDialog.dismiss();
                  }
                });
          }
        };

    maxInputCount = getResources().getInteger(R.integer.rcm_max_chars_count_content);
  }

  @Override
  protected void onDestroy() {
    if (mLoadingDialog != null) {
      mLoadingDialog.dismiss();
    }
    super.onDestroy();
  }

  private void initEditView() {
    // Hides the input view's own send button and edit text; it drives the external content edit
    // text set on the next lines instead.
    mCommentInputView.setVisibilityFlags(CommentInputView.FLAG_HIDE_SEND | CommentInputView.FLAG_HIDE_EDIT_TEXT);
    mContentEditText = findViewById(R.id.content_edit_text);
    mCommentInputView.setExternalEditText(mContentEditText);
    mContentEditText.addTextChangedListener(
        new TextWatcher() {
          // Range of the latest insertion, saved in onTextChanged so afterTextChanged can check
          // just the inserted text for emoji.
          private int start;
          private int count;

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.start = start;
            this.count = count;
            // More than one entry means at least one image besides "ADD", which keeps publishing
            // enabled even when the text is empty; otherwise the text alone decides.
            if (mUris != null && mUris.size() > 1) {
              mOption.setEnabled(true);
            } else if (s == null || s.length() == 0) {
              mOption.setEnabled(false);
            } else {
              mOption.setEnabled(true);
            }
          }

          @Override
          public void afterTextChanged(Editable s) {
            // Cuts the text back to the limit; for example, with a limit of 10, pasting text that
            // makes 15 characters keeps characters 0 to 9 and shows the limit toast. The return
            // skips the emoji check, whose saved range could now run past the shortened text.
            if (s.length() > maxInputCount) {
              s.delete(maxInputCount, s.length());
              String toast =
                  getResources().getString(R.string.rc_moment_limit_chars_for_content, maxInputCount);
              SystemUtils.showMomentToast(
                      CreateNewFeedActivity.this,
                      toast);
              return;
            }
            // When the inserted text is an emoji, the whole text is replaced by EmojiUtil.ensure's
            // spannable form; the watcher is removed during setText so the replacement does not
            // re-enter it, and the cursor is put back after the inserted text.
            if (EmojiUtil.isEmoji(s.subSequence(start, start + count).toString())) {
              mContentEditText.removeTextChangedListener(this);
              mContentEditText.setText(
                  EmojiUtil.ensure(s.toString()), TextView.BufferType.SPANNABLE);
              mContentEditText.setSelection(start + count);
              mContentEditText.addTextChangedListener(this);
            }
          }
        });
    mContentEditText.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
              // Gaining focus closes the emoji panel, so the panel and the soft keyboard are not
              // both shown.
              mCommentInputView.hideEmojiLayout();
            }
          }
        });

    final View content = findViewById(R.id.rl_content);
    content
        .getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // Treats the keyboard as shown when more than 15% of the root height is covered
                // below the visible frame; for example, with a root height of 2000 a frame bottom
                // of 1200 leaves 800 > 300 (shown), while 1900 leaves 100 (hidden).
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                int screenHeight = content.getRootView().getHeight();
                boolean show = screenHeight - r.bottom > screenHeight * 0.15;
                if (show == isKeyboardShow) {
                  return;
                }
                if (show) {
                  isKeyboardShow = true;
                  mCommentInputView.setVisibility(View.VISIBLE);
                } else {
                  isKeyboardShow = false;
                  // When the keyboard closes because the user switched to the emoji panel, the
                  // input view stays visible.
                  if (!mCommentInputView.isEmojiLayoutShow()) {
                    hideKeyboardAndEmoji();
                  }
                }
              }
            });
  }

  private void initImages() {
    if (mUris == null) {
      mUris = new ArrayList<>();
    }
    // The add cell is appended only below nine entries, so a grid of nine images has no add cell.
    if (mUris.size() < 9) {
      mUris.add("ADD");
    }
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // Four gaps are taken from 80% of the screen width and the rest split into four columns; for
    // example, a 1080 px screen with a 24 px gap gives (864 − 96) / 4 = 192 px cells.
    int padding = 4 * getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_8);
    cellSize = (int) ((displayMetrics.widthPixels * 0.8f - padding) / 4);
    FeedGridLayoutManager layoutManager = new FeedGridLayoutManager(this, 4, 1, false);
    mRecyclerView.setLayoutManager(layoutManager);
    mAdapter = new PictureReviewAdapter(this, cellSize, mUris);
    mAdapter.setClickListener(this);
    mRecyclerView.setAdapter(mAdapter);
    // The touch helper reports moves, drag-state changes and drops on the delete area back to this
    // activity's listener methods.
    FeedImageTouchHelper touchHelper = new FeedImageTouchHelper(new FeedImageItemTouchCallback());
    touchHelper.setOnItemMoveListener(this);
    touchHelper.setOnSelectedChangedListener(this);
    touchHelper.setOnDrawChildListener(this);
    touchHelper.attachToRecyclerView(mRecyclerView);
  }

  /**
   * Sets the top margin of the placeholder container to the grid height plus fixed spacing, by row
   * count: under 5 entries one row, 5 to 8 two rows, 9 three rows. Entries include "ADD", so four
   * images plus the add cell (5) already need two rows.
   */
  private void initPlaceHolder() {
    int height = 0;
    if (mUris.size() < 5) {
      height =
          cellSize
              + getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_160)
              + getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_18);
    }
    if (mUris.size() > 4 && mUris.size() < 9) {
      height =
          2 * cellSize
              + getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_160)
              + getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_8)
              + getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_18);
    }
    if (mUris.size() >= 9) {
      height =
          3 * cellSize
              + getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_160)
              + 2 * getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_8)
              + getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_18);
    }
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) container.getLayoutParams();
    layoutParams.topMargin = height;
    container.setLayoutParams(layoutParams);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.btn_back) {
      onBackPressed();
    } else if (id == R.id.text_view_action) {
      publishFeed();
    }
  }

  /**
   * Closes both the keyboard and the emoji panel and hides the input bar; the layout listener and
   * back handling both use it.
   */
  private void hideKeyboardAndEmoji() {
    mCommentInputView.hideInputKeyBoard();
    mCommentInputView.hideEmojiLayout();
    mCommentInputView.setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed() {
    hideKeyboardAndEmoji();
    // Any image (size above 1) or any text asks for confirmation before discarding; only the
    // dialog's OK button finishes the activity.
    if (mUris.size() > 1 || !TextUtils.isEmpty(mContentEditText.getText().toString())){
      new NormalDialog()
              .showNormalDialog(
                      this,
                      getResources().getString(R.string.rc_moment_discard_changes),
                      getResources().getString(R.string.rc_moment_cancel),
                      getResources().getString(R.string.rc_moment_quit),
                      false,
                      new NormalDialog.DialogCallback() {
                        @Override
                        public void onOkClick() {
                          finish();
                        }
                      });
    } else {
      finish();
    }
  }

  private void publishFeed() {
    // Without a network only a toast is shown. Otherwise the button is disabled and the loading
    // dialog shown until success finishes the activity or an error re-enables it, and images go
    // through the upload thread while a text-only post goes straight to the handler.
    if (SystemUtils.isNetworkConnected(this)) {
      mOption.setEnabled(false);
      mLoadingDialog.show();
      if (mUris != null && mUris.size() > 1) {
        new Thread(new UploadFileService(getApplicationContext(), mUris, uploadImageListener))
            .start();
      } else {
        mHandler.sendEmptyMessage(EVENT_SEND_ONLY_TEXT);
      }
    } else {
      SystemUtils.showMomentToast(
          this, getResources().getString(R.string.rc_moment_network_error));
    }
  }

  @Override
  public boolean onItemMove(
      RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
    // Moves happen only between items of the same view type and never involve the add cell, so
    // "ADD" stays last.
    if (srcHolder.getItemViewType() == targetHolder.getItemViewType()
        && srcHolder.getItemViewType() != PictureReviewAdapter.TYPE_ADD) {
      int fromPosition = srcHolder.getAdapterPosition();
      int toPosition = targetHolder.getAdapterPosition();
      // Shifts the item one step at a time; for example, moving from 0 to 2 swaps (0,1) then
      // (1,2), turning [a,b,c] into [b,c,a]. Returning true tells the touch helper the move was
      // accepted.
      if (fromPosition < toPosition) {
        for (int i = fromPosition; i < toPosition; i++) {
          Collections.swap(mUris, i, i + 1);
        }
      }
      if (fromPosition > toPosition) {
        for (int i = fromPosition; i > toPosition; i--) {
          Collections.swap(mUris, i, i - 1);
        }
      }
      mAdapter.notifyItemMoved(fromPosition, toPosition);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onClearView() {
    isDragging = false;
    ViewCompat.setTranslationZ(mRecyclerView, 0);
    ViewCompat.setTranslationZ(llTitle, 0);
    ViewCompat.setTranslationZ(rlDelete, 0);
  }

  @Override
  public void onStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // Drag start slides the delete bar in; returning to idle slides it out.
    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
      isDragging = true;
      showDeleteView(true);
    } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
      showDeleteView(false);
    }
  }

  @Override
  public void onChildDeleted(RecyclerView.ViewHolder childHolder) {
    childHolder.itemView.setVisibility(View.GONE);
    mUris.remove(childHolder.getAdapterPosition());
    mAdapter.notifyItemRemoved(childHolder.getAdapterPosition());
    int size = mUris.size();
    // A size of 8 with a last entry that is not "ADD" means the list held nine images and no add
    // cell, so the add cell comes back; for example, 9 images → 8 images → 8 images plus "ADD".
    if (size == 8) {
      if (!mUris.get(size - 1).equals("ADD")) {
        mUris.add("ADD");
        mAdapter.notifyItemInserted(mUris.size() - 1);
      }
    }
    // Sizes 4 and 8, measured before any re-added cell, are where the row count can drop (5→4,
    // 9→8); initPlaceHolder runs 300 ms later and uses the list size at that time.
    if (size == 4 || size == 8) {
      UiThreadExecutor.runTask(new Runnable() {
        @Override
        public void run() {
          initPlaceHolder();
        }
      }, 300L);
    }
    // Only the add cell left and no text means nothing to publish.
    if (mUris.size() == 1 && TextUtils.isEmpty(mContentEditText.getText().toString())) {
      mOption.setEnabled(false);
    }
  }

  @Override
  public void onChildDeleteState(boolean isSelected) {
    int bgColor =
        isSelected
            ? getResources().getColor(R.color.rcm_color_bg_delete_image_selected)
            : getResources().getColor(R.color.rcm_color_bg_delete_image);
    String tip =
        isSelected
            ? getResources().getString(R.string.rc_tips_delete_image_delete)
            : getResources().getString(R.string.rc_tips_delete_image);

    rlDelete.setBackgroundColor(bgColor);
    tvDelete.setText(tip);
  }

  private void showDeleteView(boolean isShow) {
    // Showing slides the bar up by its own height and fades it in; hiding slides it back and fades
    // it to transparent while leaving it VISIBLE.
    final int height = getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_63);
    if (isShow) {
      rlDelete.setVisibility(View.VISIBLE);
      ViewCompat.animate(rlDelete).translationZ(3).translationY(-height).alpha(1.0f).start();
    } else {
      ViewCompat.animate(rlDelete).translationY(0).alpha(0.0f).start();
    }
  }

  @Override
  public void onItemClick(int position) {
    RLog.d(TAG, "onItemClick " + position);
    // The add cell first asks for camera and storage permissions; when the request call reports
    // false this returns, and the outcome arrives in onRequestPermissionsResult.
    if (mUris.get(position).equals("ADD")) {
      if (!CheckPermissionUtils.requestPermissions(
          this,
          new String[] {
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
          },
          Const.REQUEST_CODE_PERMISSION)) {
        return;
      }
      // The size includes the add cell, so for example three images plus "ADD" (4) allows 9 − 4 +
      // 1 = 6 more.
      int maxCount = 9 - mUris.size() + 1;
      mPhotoUtils.setMaxCount(maxCount);
      mPhotoUtils.showGetMediaDialog();
    } else {
      Intent intent = new Intent(this, CreatePreviewPictureActivity.class);
      // The preview gets only real images: the whole list when index 8 is an image, otherwise
      // everything except the trailing "ADD".
      ArrayList<String> imageUris =
          (mUris.size() == 9 && !mUris.get(8).equals("ADD"))
              ? new ArrayList<>(mUris.subList(0, mUris.size()))
              : new ArrayList<>(mUris.subList(0, mUris.size() - 1));

      intent.putStringArrayListExtra("image_uri_all", imageUris);
      intent.putExtra("current_index", position);
      startActivityForResult(intent, REQUEST_CODE_PREVIEW_PIC);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_PREVIEW_PIC:
        if (data == null) {
          return;
        }
        // The preview returns the kept images; "ADD" is appended below nine. The list is replaced
        // only when the count changed or is 9, so a result with the same count below nine leaves
        // the grid unchanged.
        List<String> mTempUris = data.getStringArrayListExtra("selected_images");
        if (mTempUris.size() < 9) {
          mTempUris.add("ADD");
        }
        if (mTempUris.size() != mUris.size() || mTempUris.size() == 9) {
          mUris.clear();
          mUris.addAll(mTempUris);
          if (mUris.size() == 1 && TextUtils.isEmpty(mContentEditText.getText().toString())) {
            mOption.setEnabled(false);
          }
          mAdapter.notifyDataSetChanged();
          initPlaceHolder();
        }
        break;
      case Const.REQUEST_CODE_TAKE_PHOTO:
        // photo taken with the camera
        if (resultCode != RESULT_OK) {
          return;
        }
        // A camera result is used only when it is OK and a photo URI exists; the file is scanned
        // into the media store, and the scan callback's content URI is what goes into the grid.
        final Uri imageUri = mPhotoUtils.getTakePhotoUri();
        if (imageUri == null) {
          return;
        }
        File file = new File(MediaUtils.getFilePathFromContentUri(imageUri, getContentResolver()));
        if (file.exists()) {
          MediaScannerConnection.scanFile(
              this,
              new String[] {file.getAbsolutePath()},
              null,
              new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, final Uri uri) {
                  // The scan callback is not guaranteed to arrive on the main thread, so list and
                  // view updates are posted to the UI thread.
                  UiThreadExecutor.runTask(
                      new Runnable() {
                        @Override
                        public void run() {
                          // Below 2 entries the new image goes first; otherwise it goes before the
                          // last entry, which is the add cell when fewer than nine images are
                          // held.
                          if (mUris.size() < 2) {
                            mUris.add(0, uri.toString());
                          } else {
                            mUris.add(mUris.size() - 1, uri.toString());
                          }
                          // Drops every entry past index 8, keeping the grid at nine cells.
                          if (mUris.size() > 9) {
                            for (int i = mUris.size() - 1; i >= 9; i--) {
                              mUris.remove(i);
                            }
                          }
                          // A size of 5 or 9 is where a new row starts, so the placeholder is
                          // moved down.
                          if (mUris.size() == 5
                              || mUris.size() == 9) {
                            initPlaceHolder();
                          }
                          mAdapter.notifyDataSetChanged();
                          mOption.setEnabled(true);
                        }
                      });
                }
              });
        }
        break;
      case Const.REQUEST_CODE_SELECT_PHOTO:
        // images picked from the album
        if (data == null) {
          return;
        }
        List<String> mSelectedUris = data.getStringArrayListExtra("key_select_images");
        if (mSelectedUris != null && mSelectedUris.size() > 0) {
          // Rows are the ceiling of size / 4, for example 4 entries give (4 + 3) / 4 = 1 row and 5
          // give 8 / 4 = 2; the placeholder is recomputed only when the album images add a row.
          int oldRows = (mUris.size() + 3) / 4;
          if (mUris.size() < 2) {
            // Same placement rule as the camera path: first when only the add cell exists,
            // otherwise before the last entry.
            mUris.addAll(0, mSelectedUris);
          } else {
            mUris.addAll(mUris.size() - 1, mSelectedUris);
          }
          if (mUris.size() > 9) {
            for (int i = mUris.size() - 1; i >= 9; i--) {
              mUris.remove(i);
            }
          }
          int newRows = (mUris.size() + 3) / 4;
          if (newRows > oldRows) {
            initPlaceHolder();
          }
          mAdapter.notifyDataSetChanged();
          mOption.setEnabled(true);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // When not every permission was granted, each requested permission for which no rationale is
    // to be shown is listed. If any are listed, an alert names them, and its positive button opens
    // this app's system settings page with the same request code.
    if (requestCode == Const.REQUEST_CODE_PERMISSION) {
      if (!CheckPermissionUtils.allPermissionGranted(grantResults)) {
        List<String> deniePermissionList = new ArrayList<>();
        for (String permission : permissions) {
          if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            deniePermissionList.add(permission);
          }
        }
        if (deniePermissionList.size() > 0) {
          DialogInterface.OnClickListener listener =
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                      intent.setData(Uri.fromParts("package", getPackageName(), null));
                      startActivityForResult(intent, requestCode);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                      break;
                    default:
                      break;
                  }
                }
              };
          CheckPermissionUtils.showPermissionAlert(
              this,
              getResources().getString(R.string.rc_moment_grant_permissions)
                  + CheckPermissionUtils.getNotGrantedPermissionMsg(this, deniePermissionList),
              listener);
        }
      }
    }
  }

  /**
   * obj is null for a text-only post. Building and publishing wait on the department list
   * callback; the case for images falls through so both kinds of post get the edit text. Returning
   * false marks the message as not handled by this callback.
   */
  @Override
  public boolean handleMessage(Message msg) {
    final List<String> imageUrls = (List<String>) msg.obj;
    final int sendEvent = msg.what;
    RongMomentKit.getInstance()
        .getDeptList(
            new MomentCallback<List<String>>() {
              @Override
              public void onSuccess(List<String> orgIds) {
                FeedBean feedBean = new FeedBean();
                FeedContentBean feedContentBean = new FeedContentBean();
                switch (sendEvent) {
                  case EVENT_SEND_CONTAIN_IMAGES:
                    List<MediaData> mediaData = new ArrayList<>();
                    for (String imageUri : imageUrls) {
                      MediaData media =
                          new MediaData(imageUri, imageUri, "", MediaType.IMAGE.getValue());
                      mediaData.add(media);
                    }
                    feedContentBean.setMediaData(mediaData);
                    // falls through so the text is set as well
                  case EVENT_SEND_ONLY_TEXT:
                    feedContentBean.setText(mContentEditText.getText().toString());
                    break;
                  default:
                    break;
                }
                // Organisation ids are set only when the list is non-empty.
                if (orgIds != null && orgIds.size() > 0) {
                  feedBean.setOrgIds(orgIds);
                }
                feedBean.setContentBean(feedContentBean);
                // Every post, text-only ones included, is published as TYPE_IMAGE with an empty
                // POI, visible scope 0, normal status and the current user as creator.
                feedBean.setFeedType(FeedType.TYPE_IMAGE);
                feedBean.setPoi("");
                feedBean.setVisibleScope(0);
                feedBean.setFeedStatus(FeedStatus.NORMAL);
                feedBean.setCreatorId(RongIMClient.getInstance().getCurrentUserId());
                RongMomentClient.getInstance()
                    .publishFeed(
                        feedBean,
                        new MomentUICallback<FeedIdData>() {

                          @Override
                          public void onSuccessOnUiThread(FeedIdData feedIdData) {
                            // Success hands the new feed id back to the caller and closes the
                            // screen.
                            Intent intent = new Intent();
                            intent.putExtra(KEY_CREATE_SUCCESS_FEED_ID, feedIdData.getFeedId());
                            setResult(RESULT_OK, intent);
                            finish();
                          }

                          @Override
                          public void onFailOnUiThread(MomentErrorCode errorCode) {
                            // Failure re-enables publishing and dismisses the dialog; a
                            // character-limit error shows the limit message, and any other error
                            // the network message.
                            mOption.setEnabled(true);
                            mLoadingDialog.dismiss();
                            if (errorCode == MomentErrorCode.UP_TO_LIMIT_CHARS) {
                              SystemUtils.showMomentToast(CreateNewFeedActivity.this,
                                      getResources().getString(R.string.rc_moment_limit_chars_for_content, maxInputCount));
                            } else {
                              SystemUtils.showMomentToast(CreateNewFeedActivity.this,
                                      getResources().getString(R.string.rc_moment_network_error));
                            }
                          }
                        });
              }

              @Override
              public void onFail(MomentErrorCode e) {}
            });
    return false;
  }
}
