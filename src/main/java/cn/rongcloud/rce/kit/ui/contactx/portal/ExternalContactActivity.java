/*
 * Lets the user add an external friend by phone number and name, sending both along with the
 * user's own mobile number as query parameters of a GET request. The request is built and sent
 * from the action bar's confirm text. The OkHttp callback runs off the main thread, so it passes
 * either the response body (arg1 = 1) or a failure (arg1 = 0) to a main-thread Handler. The
 * Handler parses the body into AddFriendInfo, shows the server message, and on code "1" starts a
 * friend sync and returns to FriendActivity. The gson field is created in setRequest and read by
 * the Handler, so a request must be sent before any message is handled.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.internal.AddFriendInfo;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ExternalContactActivity extends BaseActivity implements View.OnClickListener {
    /**
     * actionbar 右侧确定
     */
    TextView optionTextView;
    private ClearWriteEditText et_addfriend_phone;
    private ClearWriteEditText et_addfriend_name;

    /**
     * Read once when the activity is constructed; each request appends its own query parameters to
     * this base address.
     */
    private String url = RceApp.appAddExternalHostHttp;
    /**
     * Refreshed from the cache on every confirm click; the Handler later reads its user type after
     * a successful add.
     */
    private StaffInfo staffInfo;
    private  View actionBarView;
    /**
     * Assigned in setRequest before the request is enqueued, so it is set by the time the Handler
     * parses a response.
     */
    private Gson gson ;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_addfriend);
        et_addfriend_name = (ClearWriteEditText) findViewById(R.id.et_addfriend_name);
        et_addfriend_phone = (ClearWriteEditText) findViewById(R.id.et_addfriend_phone);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
         // The inflated bar holds the title, the confirm text and the back button looked up below.
         actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        TextView tvTitle = (TextView) actionBarView.findViewById(R.id.tv_custom_nav_title);
        tvTitle.setText(R.string.rce_contact_my_friends);
        optionTextView = (TextView) actionBarView.findViewById(R.id.tv_custom_nav_option);
        optionTextView.setText("确定");
        // Only this text view registers the activity as its listener, so the activity's onClick
        // runs only on confirm; the back button has its own listener.
        optionTextView.setOnClickListener(this);
        ImageButton imgBtnBack = (ImageButton) actionBarView.findViewById(R.id.imgbtn_custom_nav_back);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        staffInfo = CacheTask.getInstance().getMyStaffInfo();
        // No emptiness check is made, so an empty field is sent as an empty parameter value.
        String phone = et_addfriend_phone.getText().trim();
        String myMobile = staffInfo.getMobile();
        String friendName = et_addfriend_name.getText().trim();
        // The keyboard is closed before sending, so it does not cover the toast that reports the
        // result.
        Utils.closeKeyBoard(ExternalContactActivity.this, ExternalContactActivity.this.getWindow().getDecorView());
        Map<String,String> params = new HashMap<>();
        // The friend's phone goes under str1, the user's own mobile under str3 and the friend's
        // name under str5.
        params.put("str1", phone);
        params.put("str3", myMobile);
        params.put("str5", friendName);
        setRequest(params);
    }

    /**
     * Created without a Looper argument during activity construction, so it is bound to the main
     * thread and may show toasts and start activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String body;
            // arg1 is 1 only when onResponse read the body successfully; HTTP error statuses also
            // arrive here with their body.
            if (msg.arg1 == 1) {
                body = (String) msg.obj;
                try {
                    AddFriendInfo info =gson.fromJson(body, AddFriendInfo.class);
                    // Gson returns null for an empty body, which is reported as a failed add.
                    if (info == null) {
                        Toast.makeText(ExternalContactActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (info.getCode().equals("1")) {
                        // Friend data is re-synced for the current user type so the list reached
                        // below can show the new friend.
                        FriendTask.getInstance().onPrepareSyncData(staffInfo.getUserType(), null);

                        // The server message toast below is shown at once; the navigation runs 800
                        // ms later on this same Handler.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ExternalContactActivity.this, FriendActivity.class);
                                // If FriendActivity is already in the back stack, CLEAR_TOP
                                // removes the activities above it, and this activity also finishes
                                // itself.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }, 800);
                    }
                    // Shown for every parsed response, so both success and server-side rejections
                    // display the server's own message.
                    Toast.makeText(ExternalContactActivity.this, info.getMsg(), Toast.LENGTH_SHORT).show();

                } catch (JsonParseException e) {
                    e.printStackTrace();
                    Toast.makeText(ExternalContactActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.arg1 == 0) {
                // Reached on a network failure, because sendEmptyMessage(0) leaves arg1 at 0, and
                // also when reading the body threw, because arg1 was never set to 1.
                Toast.makeText(ExternalContactActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void setRequest(Map<String, String> params) {
        // A new client is built for each request, with 60-second connect, read and write timeouts.
        OkHttpClient client = new  OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        gson= new Gson();

        // HttpUrl.parse returns null for a string that is not a well-formed http or https URL, so
        // the configured address must be one.
        HttpUrl.Builder httpBuilder= HttpUrl.parse(url).newBuilder();
        if(params != null){
            for (Map.Entry<String, String > entry : params.entrySet()) {
                // OkHttp percent-encodes each key and value; HashMap iteration order leaves the
                // parameter order unspecified.
                httpBuilder.addQueryParameter(entry.getKey(),entry.getValue());
            }
        }

        Request request=new Request.Builder()
                .url(httpBuilder.build())
                .get()
                .addHeader("content-type", "application/json;charset:utf-8")
                .build();
        Call call = client.newCall(request);
        // enqueue runs the call on OkHttp's worker threads, so both callbacks must hand results to
        // the Handler rather than touch views.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Obtained from the message pool with arg1 at 0, which marks a failure unless the
                // body is read.
                Message message = Message.obtain();
                try {
                    message.obj = response.body().string();
                    message.arg1 = 1;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent even when reading failed, so the Handler always gets exactly one message
                // per response.
                handler.sendMessage(message);
            }
        });
    }

}
