/*
 * Renders one square tile with slanted text onto a bitmap and wraps it in a drawable set to repeat
 * in both directions, for use as a tiled background. The constructor is private, so instances come
 * only from Builder.build. build fills in empty content from the cached own-staff record, then
 * draws the tile once. The resulting drawable is held and returned as is.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.model.StaffInfo;

/**
 * A tiled background with the viewer's name written at a slant, so screenshots show who took them.
 * The text defaults to the current user's name and staff number.
 */
public class WaterMark {

    private final BitmapDrawable drawable;

    private WaterMark(Context context, String content, int contentColor, int backgroundColor) {
        float density = context.getResources().getDisplayMetrics().density;
        // Tile side scales with screen density. At density 3 the tile is 480px square and the text
        // below is 42px.
        int size = (int) (160 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(contentColor);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // The rotation turns the canvas about the tile center, so the text drawn at the center is
        // slanted while staying centered in the tile.
        canvas.rotate(-30, size / 2f, size / 2f);
        canvas.drawText(content, size / 2f, size / 2f, paint);
        drawable = new BitmapDrawable(context.getResources(), bitmap);
        // REPEAT on both axes lets one small tile cover a view of any size.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    public BitmapDrawable getBitmapDrawable() {
        return drawable;
    }

    public static class Builder {
        private final Context context;
        private String content;
        /**
         * Default text color is mid-gray at alpha 0x33, about 20% opacity, so the text stays faint
         * over content.
         */
        private int contentColor = Color.argb(0x33, 0x80, 0x80, 0x80);
        private int backgroundColor = Color.TRANSPARENT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setContentColor(int color) {
            this.contentColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public WaterMark build() {
            String text = content;
            // Both null and "" fall back to the user's own cached staff info.
            if (TextUtils.isEmpty(text)) {
                StaffInfo me = CacheTask.getInstance().getMyStaffInfo();
                text = "";
                // With no cached staff record the text stays "", and the tile shows only the
                // background color. Given a name and staff number, the text is the name, a space,
                // and the number. A missing name contributes "".
                if (me != null) {
                    text = (me.getName() == null ? "" : me.getName())
                            + (TextUtils.isEmpty(me.getStaffNo()) ? "" : " " + me.getStaffNo());
                }
            }
            return new WaterMark(context, text, contentColor, backgroundColor);
        }
    }
}
