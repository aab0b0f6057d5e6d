/*
 * Shows a consent screen that lets an external client, named by the "client_id" intent extra, ask
 * for the signed-in user's details. Each resume binds the views, disables the confirm button and
 * fetches the client's info from the SSO host; a successful fetch puts the client name into the
 * consent text and enables confirming. Confirming sends an authorize request with the user id and
 * client id; a successful body is broadcast under action "kxyj" in extra "data", then this screen
 * and MainActivity.instance are finished. Cancel and the action bar back button send the same
 * broadcast without data. The OkHttp callbacks run off the main thread, so every UI change is
 * posted through runOnUiThread.
 */
package cn.rongcloud.rce.kit.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenSdkAuthActivity extends BaseActivity {

    /**
     * Bound in initView, which runs from onResume, so these stay null until the first resume;
     * middleTextView is set in onCreateActionBar instead.
     */
    private Button auth_cancle;
    private TextView auth_text;
    private Button auth_btn;
    private TextView middleTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_opensdk_auth);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen disables confirm again and refetches
        // the client info before it can be used.
        initView();
    }

    void initView() {
        auth_text = (TextView) this.findViewById(R.id.auth_text);
        auth_btn = (Button) this.findViewById(R.id.auth_btn);
        // Stays disabled until getClientInfo succeeds, so the user cannot authorize before the
        // client name is shown.
        auth_btn.setEnabled(false);
        auth_cancle = (Button) this.findViewById(R.id.auth_cancle);

        auth_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authRequest();
            }
        });
        auth_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // Exceptions thrown while building or enqueueing the request are swallowed here; in that
        // case the confirm button simply stays disabled.
        try {
            getClientInfo();
        } catch (Exception e) {

        }

    }

    /**
     * Reads client_id again from the launching intent and the user id from CacheTask; both are
     * appended to the URL query as they are.
     */
    void authRequest() {
        String client_id = getIntent().getStringExtra("client_id");
        String userID = CacheTask.getInstance().getUserId();
        // replace removes every occurrence of "RY", not only a prefix, so "RY1024" becomes "1024"
        // and "1RY2RY" becomes "12".
        if (userID.contains("RY")) {
            userID = userID.replace("RY", "");
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(RceApp.appSSOHostAll + "/oauthServer/custom/oauth/oauth/authorize?emp_id=" + userID + "&client_id=" + client_id)
                .get()
                .tag(this)
                .build();
        // The shared builder gets a 5 * 1000 ms = 5 second read timeout.
        Call call = Utils.createOkHttpBuilder(okHttpClient).readTimeout(5 * 1000, TimeUnit.MILLISECONDS).build().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                //子线程中更新UI操作
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OpenSdkAuthActivity.this, "失败：网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the callback thread because string() blocks; the text
                // is captured as final for the UI runnable.
                if (response.isSuccessful()) {
                    final String res = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("kxyj");
                            intent.putExtra("data", res);
                            sendBroadcast(intent);
                            finish();
                            // MainActivity.instance is finished too, and moveTaskToBack(true)
                            // sends the whole task to the background whether or not this activity
                            // is its root.
                            MainActivity.instance.finish();
                            moveTaskToBack(true);
                        }
                    });

                } else {
                    // Reading the error body consumes and closes it, which releases the
                    // connection.
                    response.body().string();
                    //子线程中更新UI操作
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OpenSdkAuthActivity.this, "失败：response.message()" + response.message(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });
    }


    /**
     * Expects a JSON object whose "client" value is the display name; any non-2xx code, network
     * failure or parse error leaves the confirm button disabled.
     */
    void getClientInfo() {
        String client_id = getIntent().getStringExtra("client_id");
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(RceApp.appSSOHostAll + "/oauthServer/custom/oauth/oauth/client?client_id=" + client_id)
                .get()
                .tag(this)
                .build();
        Call call = Utils.createOkHttpBuilder(okHttpClient).readTimeout(5 * 1000, TimeUnit.MILLISECONDS).build().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //子线程中更新UI操作
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure also hides the consent text.
                        auth_btn.setEnabled(false);
                        auth_text.setVisibility(View.GONE);
                        Toast.makeText(OpenSdkAuthActivity.this, "失败：网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // get throws JSONException when "client" is missing, which leads to the
                        // parse-error toast below.
                        final String clientName = jsonObject.get("client").toString().trim();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The %s is replaced by the trimmed client name.
                                String text = "%s 申请使用您的姓名,所属机构和手机号信息";
                                auth_text.setText(String.format(text, clientName));
                                auth_btn.setEnabled(true);
                            }

                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OpenSdkAuthActivity.this, "失败：客户端信息解析错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } else {
                    response.body().string();
                    //子线程中更新UI操作
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OpenSdkAuthActivity.this, "失败：response.message()-->" + response.message(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });
    }


    /**
     * Sends the same action as a successful authorize but with no "data" extra, so receivers can
     * tell a cancel apart by its absence; moveTaskToBack(false) only moves the task if this
     * activity is its root.
     */
    void back() {
        Intent intent = new Intent();
        intent.setAction("kxyj");
        sendBroadcast(intent);
        finish();
        MainActivity.instance.finish();
        moveTaskToBack(false);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Swaps in a custom bar that shows only the back image and a middle title.
        View customView = actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        customView.findViewById(R.id.tv_custom_nav_left).setVisibility(View.GONE);
        customView.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        customView.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        customView.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回事件处理
                back();
            }
        });
        middleTextView = (TextView) customView.findViewById(R.id.tv_custom_nav_middle_title);
        middleTextView.setText("授权");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
