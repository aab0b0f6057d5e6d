/*
 * Shows a group QR code card and lets the user either save the card as a PNG on external storage
 * or forward it as an image message. onCreate reads the group's name, id, portrait and member
 * count from the intent. It then builds a URL from the configured QR base address plus a key
 * encoded from the target id and the current user id, and renders that URL into the QR image view.
 * onClick first requires storage permissions, then captures the card into a bitmap and writes it
 * to a file. Saving just confirms with a toast, while transferring wraps the file URI in an
 * ImageMessage for ForwardActivity. onCreate retitles mActionBar, so it relies on
 * onCreateActionBar having stored the action bar already.
 */
package cn.rongcloud.rce.kit.qrcode;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.qrcode.qrcodemanager.QRCodeManager;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class QRCodeGenerateActivity extends BaseActivity implements View.OnClickListener{
    private ImageView icon;
    private TextView memberCount;
    private TextView saveButton;
    private Button transferButton;
    private LinearLayout card;
    /**
     * Holds the intent's type string, which is compared against the String.valueOf form of
     * QRCodeType values.
     */
    private String type;
    private String name;
    private String targetId;
    ActionBar mActionBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_qrcode_generate);

        ImageView qrcode = (ImageView) findViewById(R.id.rce_qr_code);
        TextView viewName = (TextView) findViewById(R.id.rce_qr_name);
        icon = (ImageView) findViewById(R.id.rce_qr_icon);
        memberCount = (TextView) findViewById(R.id.rce_qr_number);
        saveButton = (TextView) findViewById(R.id.rce_qr_save_phone);
        transferButton = (Button) findViewById(R.id.rce_qr_transfer);
        card = (LinearLayout) findViewById(R.id.rce_qr_code_card);
        saveButton.setOnClickListener(this);
        transferButton.setOnClickListener(this);

        type = getIntent().getStringExtra(Const.QR_CODE_TYPE);
        // The extra must equal the enum constant's name exactly, for example "GROUP", for this
        // branch to run.
        if(String.valueOf(QRCodeManager.QRCodeType.GROUP).equals(type)){
            mActionBar.setTitle(getResources().getString(R.string.rce_qrcode_group));

            name = getIntent().getStringExtra(Const.GROUP_NAME);
            targetId = getIntent().getStringExtra(Const.TARGET_ID);
            String portrait = getIntent().getStringExtra(Const.GROUP_PORTRAIT);
            // A missing member count defaults to 0 and is shown as 0 followed by the person-count
            // string.
            int size = getIntent().getIntExtra(Const.GROUP_MEMBER_SIZE, 0);
            ImageLoader.getInstance().displayImage(portrait, icon);
            memberCount.setText(size + getResources().getString(R.string.rce_person_count));
        } else if(String.valueOf(QRCodeManager.QRCodeType.USER).equals(type)){
        }
      viewName.setText(name);

      String addressURL = FeatureConfigManager.getInstance().getQRCodeUrl();
      // With no configured base address, no QR code can be built, so the activity shows an error
      // toast and closes; the return stops the rest of onCreate from running.
      if (TextUtils.isEmpty(addressURL)) {
        Toast.makeText(this, R.string.rce_unknown_error, Toast.LENGTH_SHORT).show();
        finish();
        return;
      }

      // Removes one trailing slash so that appending "/QR.html" does not produce "//QR.html".
      if (addressURL.endsWith("/")) {
        addressURL = addressURL.substring(0, addressURL.length() - 1);
      }
      String qrContent =
          addressURL + "/QR.html?key=" + QRCodeManager.generateEncodeGroupQR(targetId,CacheTask.getInstance().getUserId());

      // Uses the declared layout sizes, because the view has not been measured yet during
      // onCreate.
      Bitmap bitmap = QRCodeManager.generateImage(qrContent, qrcode.getLayoutParams().width,
          qrcode.getLayoutParams().height,null);
      qrcode.setImageBitmap(bitmap);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        mActionBar = actionBar;
        mActionBar.setTitle(getResources().getString(R.string.rce_qrcode));
        mActionBar.setOptionVisible(View.GONE);
    }

    @Override
    public void onClick(View v) {

        // Both buttons need storage access. Without it, the permissions are requested, this click
        // is dropped, and the user must tap again.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionCheckUtil.checkPermissions(this, permissions)) {
            PermissionCheckUtil.requestPermissions(this, permissions);
            return;
        }
        if(v.getId() == R.id.rce_qr_save_phone){
            if (!TextUtils.isEmpty(viewSaveToImage(card, true))) {
                Toast.makeText(this, R.string.rce_save_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.rce_unknown_error, Toast.LENGTH_SHORT).show();
            }
        }else if(v.getId() == R.id.rce_qr_transfer){
            String imagePath = viewSaveToImage(card, false);
            // An empty path means viewSaveToImage failed, so nothing is
            // forwarded.
            if(!TextUtils.isEmpty(imagePath)){
                imagePath = "file://" + imagePath;
                Uri imageUri = Uri.parse(imagePath);
                ImageMessage imageMessage = ImageMessage.obtain(imageUri, imageUri);

                final Message message = Message.obtain(null, Conversation.ConversationType.PRIVATE, imageMessage);
                Intent intent = new Intent(this, ForwardActivity.class);
                intent.putExtra(ForwardConst.FORWARD_MESSAGE, message);
                intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
                intent.putExtra(ForwardConst.IS_FROM_QRCODE_GROUP, true);
                startActivityForResult(intent, 53);
            }
        }
    }

    /**
     * Writes the view's snapshot to the root of external storage, named after the current time in
     * milliseconds. It returns the absolute path, or "" if it failed;
     * exceptions are only printed, never rethrown.
     */
    private String viewSaveToImage(View view, boolean saveInLocal){
        Bitmap cachebmp = getBitmapFromView(view);
        String filePath = "";
        FileOutputStream fos;
        try {
            // Throwing here sends control to the catch block, so the method returns "" when
            // storage is not mounted.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                throw new Exception("Create file failed!");
            }
            File path = Environment.getExternalStorageDirectory();
            String imageName = Calendar.getInstance().getTimeInMillis() + ".png";
            File file = new File(path, imageName);
            fos = new FileOutputStream(file);
            // The path is recorded as soon as the stream opens; a later failure while
            // compressing resets it to "" in the catch block.
            filePath = file.getAbsolutePath();

            // PNG is lossless, so the quality value 90 does not change the output.
            if (!cachebmp.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                throw new Exception("Write file failed!");
            }
            fos.flush();
            fos.close();

            // Only a local save triggers a media scan, once the image has been written.
            if (file.exists() && saveInLocal) {
                MediaScannerConnection.scanFile(this, new String[] {path.getPath() + File.separator + imageName}, null, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            filePath = "";
        }

        RceLog.e("save", "imagePath=" + filePath);
        return filePath;
    }

    /**
     * The view must already be laid out, because a zero width or height makes Bitmap.createBitmap
     * throw.
     */
    private Bitmap getBitmapFromView(View view) {  
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(returnedBitmap);
        // Painting the background, or white when there is none, first keeps transparent parts of
        // the card from turning transparent in the PNG; view.draw then paints the card on top.
        Drawable bgDrawable = view.getBackground();  
        if (bgDrawable != null)   
            bgDrawable.draw(canvas);   
        else   
            canvas.drawColor(Color.WHITE);   
        view.draw(canvas);   
        return returnedBitmap;
    }

}
