/*
 * Takes a picture from a Uri or a file path, decodes it on a new background thread and returns to
 * the main thread through the Handler to act on the text. decodeUri first copies the content into
 * the cache, and both entry points end in decodeSync. decodeSync tries the quick decode, then the
 * thorough one, and posts the text to postResult. postResult either toasts "not found" or calls
 * handleResult, which plays the feedback, sets RESULT_OK with the text, opens the matching screen
 * and finishes the scanner activity.
 */
package cn.rongcloud.rce.kit.qrcode.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.qrcode.IntentIntegrator;
import cn.rongcloud.rce.kit.qrcode.QRCodeResultActivity;
import cn.rongcloud.rce.kit.qrcode.qrcodemanager.QRCodeManager;
import cn.rongcloud.rce.kit.ui.RceWebActivity;
import cn.rongcloud.rce.kit.ui.group.JoinGroupStatusActivity;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;

import com.google.zxing.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Work of the scanner screen: decodes a picture off the main thread, gives the scan feedback and
 * acts on the text (a group card opens the group or the join screen, a web address opens the web
 * page, anything else is shown as text). The scan result is also handed back to the caller.
 */
public class CaptureManager {
    private final Activity activity;
    /**
     * Bound to the main looper, so results posted from the decode threads touch the UI and the
     * activity only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CaptureManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Decodes a content Uri (e.g. a picture picked from the album) through a copy in the cache.
     */
    public void decodeUri(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses one fixed cache file name, so each pick overwrites the previous copy.
                File copy = new File(activity.getCacheDir(), "capture_image");
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.close();
                } catch (Exception e) {
                    // A failed copy reports a null text, which postResult turns into the "no code
                    // found" toast.
                    postResult(null);
                    return;
                }
                decodeSync(copy.getAbsolutePath());
            }
        }).start();
    }

    /**
     * Decodes a picture that is already on disk, on a new thread, with no copy step.
     */
    public void decodeImage(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                decodeSync(path);
            }
        }).start();
    }

    private void decodeSync(String path) {
        // The one-element array lets the anonymous callback hand back its result. This works
        // because discernImage calls the callback before it returns.
        final String[] text = new String[1];
        QRCodeManager.discernImage(path, new QRCodeManager.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                text[0] = result;
            }

            @Override
            public void onAnalyzeFailed() {
            }
        });
        // The quick pass runs on a small copy of the picture. Only when it finds nothing does the
        // slower, larger decode run.
        if (text[0] == null) {
            Result result = QRCodeManager.scanningImage(path);
            text[0] = result == null ? null : result.getText();
        }
        postResult(text[0]);
    }

    private void postResult(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the result if the scanner is already finishing, so no toast or new screen
                // follows a closed screen.
                if (activity.isFinishing()) {
                    return;
                }
                // Covers both null (failed copy or no code) and an empty decode.
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(activity, R.string.rce_qr_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    handleResult(text);
                }
            }
        });
    }

    /**
     * Handles a group card, a web address or plain text, in that order of checks. Every branch
     * finishes the scanner, the group branch only after the server answers.
     */
    public void handleResult(final String result) {
        feedback();
        Intent data = new Intent();
        data.putExtra(IntentIntegrator.SCAN_RESULT, result);
        // The result is set before any screen opens, so a caller that started the scanner for a
        // result gets the text under SCAN_RESULT.
        activity.setResult(Activity.RESULT_OK, data);

        if (QRCodeManager.isQRGroupAction(result)) {
            final String groupId = QRCodeManager.getGroupIdByEncodeString(result);
            // Asks the server whether the current user already belongs to the group before
            // choosing between the chat and the join screen.
            GroupTask.getInstance().getGroupMemberFromServer(groupId, CacheTask.getInstance().getUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
                @Override
                public void onSuccessOnUiThread(GroupSingleMemberInfo member) {
                    if (member != null && member.getStatus() == GroupSingleMemberInfo.GroupMemberStatus.MEMBER) {
                        GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDb(groupId);
                        // Uses the group name from the local database, or the group id when the
                        // group is not stored.
                        IMTask.IMKitApi.startGroupChat(activity, groupId, groupInfo != null ? groupInfo.getName() : groupId);
                    } else {
                        startJoinGroup(result);
                    }
                    activity.finish();
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    // "Member not found" means the user is not in the group, so it leads to the
                    // join screen. Any other error just shows the scanned text.
                    if (errorCode == RceErrorCode.GROUP_MEMBER_NOT_FOUND) {
                        startJoinGroup(result);
                    } else {
                        showText(result);
                    }
                    activity.finish();
                }
            });
        } else if (result.startsWith("http://") || result.startsWith("https://")) {
            Intent intent = new Intent(activity, RceWebActivity.class);
            intent.putExtra("url", result);
            activity.startActivity(intent);
            activity.finish();
        } else {
            showText(result);
            activity.finish();
        }
    }

    /**
     * Passes the whole scanned text, not only the group id, to the join screen.
     */
    private void startJoinGroup(String result) {
        Intent intent = new Intent(activity, JoinGroupStatusActivity.class);
        intent.putExtra("INTENT_JOIN_RESULT", result);
        activity.startActivity(intent);
    }

    private void showText(String result) {
        Intent intent = new Intent(activity, QRCodeResultActivity.class);
        intent.putExtra("qr_result", result);
        activity.startActivity(intent);
    }

    private void feedback() {
        if (QRCodeManager.Config.isVibrate()) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        }
        if (QRCodeManager.Config.isVoice()) {
            try {
                // Plays a 150 ms beep at volume 80 on the notification stream.
                final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                // The generator is released 300 ms later, after the beep has ended; releasing it
                // at once would cut the tone off.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tone.release();
                    }
                }, 300);
            } catch (RuntimeException e) {
                // No audio output available.
            }
        }
    }

    /**
     * AES-encrypts the text with the app key (used as the key when it is 16, 24 or 32 bytes long,
     * else through its MD5 digest) and returns URL-safe Base64, ready to be put into a URL.
     */
    public static String encrypt(String plain, String appKey) {
        // A key of another length goes through MD5, which always gives 16 bytes, so a 10-byte key
        // becomes an AES-128 key. Any failure, including a null argument, comes out as
        // IllegalStateException.
        try {
            byte[] keyBytes = appKey.getBytes(StandardCharsets.UTF_8);
            if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
                keyBytes = MessageDigest.getInstance("MD5").digest(keyBytes);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }
}
