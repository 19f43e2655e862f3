/*
 * Changes the user's nickname. modify sends three values in one signed request on a worker thread:
 * the phone number, the stored payment password re-encrypted with the payment key, and the text
 * from the name field. A reply that parses into a CgUser replaces the stored user and posts 100 to
 * handler, which shows a toast, sets result 1 and closes the screen. Any other reply is shown as a
 * toast via code 50. No input check runs first, so an empty field is sent as an empty name.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.io.IOException;
import java.util.HashMap;

/****************************************************************************************
 *@category 修改昵称<br>
 ***************************************************************************************
 */
public class ModifynameActivity extends MyActivity {
	private LinearLayout view;
    private EditText username;
    private TextView initname;
    private CgUser user;
    /**
     * The message codes match those posted by the worker in modify: 100 for success, and 50 with
     * text under "value".
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage( Message msg) {
            switch (msg.what) {
                case 100:
                    success();
                    break;
                case 50:
                    String str = msg.getData().getString("value");

                    Toast.makeText(ModifynameActivity.this, str,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyname);
		initview();
	}

	private void initview() {
		view = (LinearLayout)findViewById(R.id.content_modifyname);
        username = (EditText)findViewById(R.id.et_username);
        initname = (TextView)view.findViewWithTag(initname);
	}

    public void modify(View view){

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // 模块发出请求
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("phone", myApplication.getUser("cg_user").getPhone());  //手机号码
                    // The payment password kept on the stored user is encrypted with the
                    // payment-password key before sending.
                    params.put("paymentPassword",DesUtil.encryptRandom(myApplication.getUser("cg_user").getPaymentPassword(),KeyUtil.paymentPasswordAPP)); //支付密码
                    params.put("name",username.getText().toString());  //用户昵称
                    try {
                        // If signing throws an IOException, the request still goes out, only
                        // without a "sign" entry.
                        String sign = Signature.getSignatureByDES(params);
                        params.put("sign", sign);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    HTTPUtil httpUtil = new HTTPUtil(
                            ModifynameActivity.this);
                    String jsonString = httpUtil.sendPOSTRequestAutoSession(
                            "https://www.app-host.example/app_api/main/updateUserName.app", params, "utf-8");
                    try {
                        user = gson.fromJson(jsonString, CgUser.class);
                        // A null parse result is forced into the catch block so it is reported the
                        // same way as malformed JSON.
                        if (user == null) throw new Exception();
                        myApplication.setUser(user);
                        handler.sendEmptyMessage(100);
                    } catch (Exception e) {
                        Message msg = new Message();
                        Bundle b = msg.getData();
                        // A null reply falls back to a fixed error text, so the toast always has a
                        // message.
                        b.putString("value", jsonString==null?"操作错误":jsonString);
                        msg.what = 50;
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Failures while building or sending the request only print a stack trace, and
                    // no message reaches handler.
                    e.printStackTrace();
                }

            }

        }).start();

    }
    private void success(){
        Toast.makeText(ModifynameActivity.this, "设置完毕", Toast.LENGTH_SHORT).show();
        // Result code 1 tells the caller that the name changed.
        setResult(1);
        finish();
    }
}
