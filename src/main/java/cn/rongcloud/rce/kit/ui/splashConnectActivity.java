/*
 * Shows a full-screen splash image before MainActivity and gives a skip control with a countdown.
 * When the stored "iscm" value is "0", it opens MainActivity after one second. Otherwise Glide
 * loads a global image, falls back to an image for the stored organization ID, and opens
 * MainActivity directly if both fail. A successful load starts the shared Timer task, which counts
 * recLen down and then opens MainActivity. It also starts a background download of the same URL,
 * and when that download yields no bitmap, Glide's caches are cleared, so a stale cached image is
 * not shown next time.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.lib.log.RceLog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class splashConnectActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private Handler handler;
    private TextView tv;
    private ImageView iv;
    private Runnable runnable;

    private SplashFragment splashFragment;

    private String zhxorgId;
    /**
     * Shared by the countdown label and the timer task. It shows 3 first, then 2 after one second,
     * and at 1 the task opens MainActivity, about two seconds after the image appears.
     */
    private int recLen = 3;//跳过倒计时
    /**
     * Made when the activity is created and cancelled when the countdown ends or skip is tapped. A
     * cancelled Timer cannot schedule tasks again.
     */
    Timer timer = new Timer();

    boolean isPermissionGranted = true;
    /**
     * Runs on the Timer's own thread, so the label update and navigation are posted to the UI
     * thread.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {      // UI thread
                @Override
                public void run() {
                    recLen--;
                    tv.setText(String.format("跳过%02d", recLen));
                    tv.setBackgroundColor(Color.parseColor("#1Affffff"));

                    // Navigation happens at 1, not 0, so "跳过01" is the last label shown.
                    // Cancelling the timer stops further ticks after finish.
                    if (recLen == 1) {

                        Intent intent;
                        intent = new Intent(splashConnectActivity.this, MainActivity.class);
                        startActivity(intent);
                        timer.cancel();
                        finish();
                    }


                }
            });
        }
    };
    private static final int REQUEST_CODE = 100;


    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // The organization ID defaults to an empty string and builds the fallback image URL below.
        zhxorgId = (String) SPUtils.get(this, "zkxOrgID", "");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.zkx_activity_splash_connect);
        initView();

    }

    private void initView() {
        tv = findViewById(R.id.tv_splashConnect);
        tv.setOnClickListener(this);
        iv = findViewById(R.id.IV_splash);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The built-in splash drawable shows while the remote image loads, and stays if both loads
        // fail.
        iv.setImageResource(R.drawable.rce_splash_bg);
        String iscm = (String) SPUtils.get(this, "iscm", "");

        RceLog.e("iscm", iscm);
        String quanjuUrl;
        String zhuzhiUrl;
        // Created on the UI thread, so runnables posted to it, including the fallback Glide load,
        // run on the main thread.
        handler = new Handler();
        // With "0", no remote image is loaded and the timer never starts; only the delayed
        // runnable leads on.
        if (iscm.equals("0")) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    intent = new Intent(splashConnectActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            };
            handler.postDelayed(runnable, 1 * 1000);
            return;
        }

        // RceApp.isPRO chooses the host. Both hosts use the same path layout, with the global
        // image and an image named after the organization ID.
        if (RceApp.isPRO) {
            quanjuUrl = getString(R.string.host_splash) + "/default/homepage/quanju.jpg";
            zhuzhiUrl = getString(R.string.host_splash) + "/default/homepage/" + zhxorgId + ".jpg";
        } else {
            quanjuUrl = getString(R.string.host_splash_test) + "/default/homepage/quanju.jpg";
            zhuzhiUrl = getString(R.string.host_splash_test) + "/default/homepage/" + zhxorgId + ".jpg";
        }
        RceLog.e("zhxorgId2", zhuzhiUrl);

        final String zhuzhiImageUrl = zhuzhiUrl;
        final String quanjuImageUrl = quanjuUrl;

        Glide.with(this)
                .load(quanjuImageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        {
                            RceLog.e("GlideException", e.getMessage());

                            // The global image failed, so the organization-specific image is tried
                            // next in the same ImageView.
                            beginOrignaUrl(zhuzhiImageUrl, iv);
                            // Returning false lets Glide go on with its own failure handling on
                            // the target.
                            return false;
                        }
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        // After a skip the activity is finishing and its timer cancelled, so no
                        // countdown starts then.
                        if (resource != null && !isFinishing()) {

                            RceLog.e("onResourceReady-quanju", resource.toString() + "-" + dataSource.name());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv.setText(String.format("跳过%02d", recLen));
                                    tv.setBackgroundColor(Color.parseColor("#1Affffff"));
                                }
                            });
                            // The countdown starts only once an image is ready, so the skip label
                            // counts time the ad is actually shown.
                            timer.schedule(task, 1000, 1000);//等待时间一秒，停顿时间一秒
                            // Checks the remote image in the background after showing it, which
                            // may have come from Glide's cache.
                            dealWithAdCache(quanjuImageUrl);
                        }
                        return false;
                    }
                }).into(iv);


    }

    public void beginOrignaUrl(final String url, final ImageView iv) {
        // Posting to the handler starts the Glide request on the main thread, since Glide needs
        // into() to be called there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(splashConnectActivity.this)
                        .load(url)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // With both images unavailable, the splash is skipped and
                                // MainActivity opens at once.
                                RceLog.e("GlideException-zhuzhi", e.getMessage());
                                Intent intent;
                                intent = new Intent(splashConnectActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                {
                                    if (resource != null && !isFinishing()) {
                                        RceLog.e("onResourceReady-zuzhi", resource.toString() + "-" + dataSource.name());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv.setText(String.format("跳过%02d", recLen));
                                                tv.setBackgroundColor(Color.parseColor("#1Affffff"));
                                            }
                                        });
                                        // Same countdown start as the global-image path. Only one
                                        // of the two paths reaches this point, because the
                                        // fallback runs only after the global load failed.
                                        timer.schedule(task, 1000, 1000);//等待时间一秒，停顿时间一秒
                                        dealWithAdCache(url);
                                    }
                                    return false;
                                }
                            }
                        })
                        .into(iv);
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Skip leaves at once and stops both possible pending navigations, the countdown timer and
        // the one-second runnable, so MainActivity is not started twice.
        if (v.getId() == R.id.tv_splashConnect) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            timer.cancel();
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * Blocking network download, so it must run off the main thread, as dealWithAdCache does. It
     * returns null on an IOException or when the stream cannot be decoded. A malformed URL is
     * thrown to the caller.
     */
    public Bitmap returnBitMap(String imageUrl) throws MalformedURLException {
        Bitmap bitmap = null;
        URL url = new URL(imageUrl);
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Downloads the image again directly, not through Glide, to check that the URL still serves a
     * decodable image.
     */
    public void dealWithAdCache(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = returnBitMap(url);

                    // 图片已失效时清除Glide缓存
                    if (bitmap == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Glide requires clearMemory on the main thread, so it is posted
                                // to the UI thread.
                                Glide.get(splashConnectActivity.this).clearMemory();
                            }
                        });

                        // clearDiskCache must run off the main thread, so it is called directly on
                        // this worker thread.
                        Glide.get(splashConnectActivity.this).clearDiskCache();

                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
