package cn.rongcloud.rce.kit.qrcode.qrcodemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR codes of the app: drawing a code, reading codes from pictures, and the group QR card whose
 * URL carries the group id and the inviter under "key".
 */
public class QRCodeManager {

    public enum QRCodeType {
        GROUP, USER
    }

    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        void onAnalyzeFailed();
    }

    /**
     * Feedback of the scanner after a successful scan.
     */
    public static class Config {
        private static boolean vibrate = true;
        private static boolean voice = true;

        public Config setVibrateMode(boolean vibrate) {
            Config.vibrate = vibrate;
            return this;
        }

        public Config setVoiceMode(boolean voice) {
            Config.voice = voice;
            return this;
        }

        public static boolean isVibrate() {
            return vibrate;
        }

        public static boolean isVoice() {
            return voice;
        }
    }

    private static final String GROUP_QR_PAGE = "/QR.html";
    private static final String GROUP_QR_KEY = "key";
    private static final String KEY_GROUP = "group";
    private static final String KEY_INVITER = "inviter";
    /**
     * Long side of the picture used for the quick decode of discernImage.
     */
    private static final int QUICK_DECODE_SIZE = 600;
    /**
     * Long side of the picture used for the thorough decode of scanningImage.
     */
    private static final int FULL_DECODE_SIZE = 1600;

    /**
     * 生成二维码图片，logo 不为空时画在中间
     */
    public static Bitmap generateImage(String content, int width, int height, Bitmap logo) {
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        // A logo hides part of the code, so the highest error correction is used then.
        hints.put(EncodeHintType.ERROR_CORRECTION, logo == null ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.H);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            int logoSize = Math.min(width, height) / 5;
            int left = (width - logoSize) / 2;
            int top = (height - logoSize) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
        }
        return bitmap;
    }

    /**
     * The "key" of a group QR card: group id and inviter, URL-safe Base64.
     */
    public static String generateEncodeGroupQR(String groupId, String userId) {
        String plain = KEY_GROUP + "=" + Uri.encode(groupId) + "&" + KEY_INVITER + "=" + Uri.encode(userId);
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static boolean isQRGroupAction(String result) {
        return !TextUtils.isEmpty(getGroupIdByEncodeString(result));
    }

    /**
     * Group id of a group QR card URL, or null for any other text.
     */
    public static String getGroupIdByEncodeString(String result) {
        return getGroupQRValue(result, KEY_GROUP);
    }

    private static String getGroupQRValue(String result, String name) {
        int page = TextUtils.isEmpty(result) ? -1 : result.indexOf(GROUP_QR_PAGE + "?");
        if (page < 0) {
            return null;
        }
        // The query of the card page is read from the text itself: the share address may put the
        // page in a URL fragment ("/mobile/#/download/QR.html?key=..."), where Uri sees no query.
        String key = Uri.parse("qr://card?" + result.substring(page + GROUP_QR_PAGE.length() + 1))
                .getQueryParameter(GROUP_QR_KEY);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String plain;
        try {
            plain = new String(Base64.decode(key, Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return Uri.parse("qr://group?" + plain).getQueryParameter(name);
    }

    /**
     * Thorough decode of a picture file (larger picture, both binarizers, try harder); null when
     * it holds no readable code. Slow: run it off the main thread.
     */
    public static Result scanningImage(String path) {
        Bitmap bitmap = loadBitmap(path, FULL_DECODE_SIZE);
        if (bitmap == null) {
            return null;
        }
        return decode(bitmap, true);
    }

    /**
     * Quick decode of a picture file on a small copy of it.
     */
    public static void discernImage(String path, AnalyzeCallback callback) {
        Bitmap bitmap = loadBitmap(path, QUICK_DECODE_SIZE);
        Result result = bitmap == null ? null : decode(bitmap, false);
        if (result != null && !TextUtils.isEmpty(result.getText())) {
            callback.onAnalyzeSuccess(bitmap, result.getText());
        } else {
            callback.onAnalyzeFailed();
        }
    }

    private static Bitmap loadBitmap(String path, int maxSize) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0) {
            return null;
        }
        int sample = 1;
        while (longSide / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Result decode(Bitmap bitmap, boolean thorough) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        if (thorough) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            if (!thorough) {
                return null;
            }
        }
        try {
            return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
