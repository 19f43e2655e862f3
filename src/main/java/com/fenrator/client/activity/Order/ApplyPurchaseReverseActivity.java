/*
 * Confirms the sale of a reverse item and submits it to the server. When no user is cached,
 * onCreate hands off to MyActivity's setSelfThis and getSettingInfo and builds no screen.
 * Otherwise it reads the item, the count and the selected ids from the Intent and shows the total
 * price. Tapping next opens a confirmation dialog whose positive button calls ok, which checks the
 * cached user and the count and then posts a signed request on a worker thread. The worker reports
 * back through handler, which runs on the main thread and either opens SuccessActivity or shows an
 * error dialog.
 */
package com.fenrator.client.activity.Order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgReverse;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.SuccessActivity;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplyPurchaseReverseActivity extends MyActivity implements ITaiHeAPP {


    /**
     * Quantity from the "count" Intent extra, defaulting to 1; ok sends the request only when it
     * is non-null and at least 1.
     */
    private Integer count;
    /**
     * Item from the "reverse" extra; its encrypted price is shown in onCreate and its id is sent
     * as "id".
     */
    private CgReverse reverse;
    private EditText paymentPassword;
    /**
     * Replaced in onCreate by the "selectId" extra; its size multiplies the unit price, and the
     * list itself is sent as JSON.
     */
    private List<String> selectId = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are assigned only in the else branch, so the sale flow relies on a cached
        // "cg_user" having existed when the screen was created.
        if (myApplication.getUser("cg_user") == null) {
            super.setSelfThis(ApplyPurchaseReverseActivity.this);
            super.getSettingInfo();
        } else {
            setContentView(R.layout.activity_apply_purchase_reverse);
            reverse = (CgReverse) this.getIntent().getSerializableExtra("reverse");
            paymentPassword = (EditText) findViewById(R.id.payment_password);
            this.count = this.getIntent().getIntExtra("count", 1);
            TextView goodsPrice = (TextView) findViewById(R.id.goods_price);
            // The price is decrypted with KeyUtil.reverse and parsed; a non-numeric result throws
            // NumberFormatException.
            Double gp = Double.valueOf(DesUtil.decryptRandom(reverse.getPrice(), KeyUtil.reverse));
            selectId = (List<String>) this.getIntent().getSerializableExtra("selectId");
            // The total is unit price times selection count, e.g. 12.5 with 3 ids shows 37.5, and
            // 5 with 2 ids shows 10.0.
            goodsPrice.setText(String.valueOf(gp * selectId.size()));
        }
    }

    private void ok() {
        Double dm;
        dm = 0.0;
        try {
            // A balance that cannot be decrypted or parsed shows a toast and stops before any
            // request is made.
            dm = Double.valueOf(DesUtil.decryptRandom(myApplication.getUser("cg_user").getBalance(), KeyUtil.balance));
        } catch (Exception e) {
            Toast.makeText(ApplyPurchaseReverseActivity.this, "余额读取失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (null == myApplication.getUser("cg_user").getBankcardInfoId()) {
            Toast.makeText(ApplyPurchaseReverseActivity.this, "请先绑定银行卡！", Toast.LENGTH_SHORT).show();
        } else {
                if (null != count && count >= 1) {
                    // Network I/O runs off the main thread; every outcome, including an empty
                    // password, goes back through handler as message 99 or as message 0 with text
                    // under "value".
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            /**
                             * 连接服务器
                             */
                            try {
                                Map<String, Object> params = new HashMap<String, Object>();
                                if (null != paymentPassword.getText() && paymentPassword.getText().toString().length() >= 1) {
                                    params.put("count", count);
                                    // The password is encrypted with KeyUtil.paymentPasswordAPP
                                    // before it is put into the request.
                                    params.put("paymentPassword", DesUtil.encryptRandom(paymentPassword.getText().toString(), KeyUtil.paymentPasswordAPP));
                                    params.put("phone", myApplication.getUser("cg_user").getPhone());
                                    params.put("id", reverse.getId());
                                    params.put("selectId", gson.toJson(selectId));
                                    try {
                                        // The signature is computed from the entries already in
                                        // params, so it must stay after them; an IOException
                                        // leaves "sign" out and the request is still sent.
                                        params.put("sign", Signature.getSignatureByDES(params));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // HTTPUtil is bound to this activity; the POST below returns
                                    // the response body as a string.
                                    HTTPUtil httpUtil = new HTTPUtil(ApplyPurchaseReverseActivity.this);
                                    // 请求连接,获取返回数据
                                    String result = httpUtil.sendPOSTRequestAutoSession("https://www.store.example/store_app/reverse/buyreverse.app", params, "utf-8");
                                    try {
                                        // A parsable CgUser replaces the cached user and signals
                                        // success; a null or unparsable body is passed unchanged
                                        // to the error dialog.
                                        CgUser user = gson.fromJson(result, CgUser.class);
                                        if (user == null) throw new Exception();
                                        myApplication.setUser(user);
                                        handler.sendEmptyMessage(99);
                                    } catch (Exception e) {
                                        Message msg = new Message();
                                        Bundle data = msg.getData();
                                        data.putString("value", result);
                                        msg.setData(data);
                                        msg.what = 0;
                                        handler.sendMessage(msg);
                                    }

                                }else{
                                    Message msg = new Message();
                                    Bundle data = msg.getData();
                                    data.putString("value","支付密码不能为空");
                                    msg.setData(data);
                                    msg.what = 0;
                                    handler.sendMessage(msg);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Message msg = new Message();
                                // An IOException from the request becomes a generic retry message.
                                msg.getData().putString("value", "网络连接失败,请重试!");
                                msg.what = 0;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(ApplyPurchaseReverseActivity.this, "数量错误！", Toast.LENGTH_SHORT).show();
                }

            } 
        }

    @Override
    public void next(View view) {
        // Only the positive button calls ok; the negative button just lets the dialog close.
        new AlertDialog.Builder(this).setTitle("确定要出售吗？").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //点击事件
                ok();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();


    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may show dialogs and start activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what){
                case 99:
                    // Success opens SuccessActivity with the sale text and finishes this screen,
                    // so Back does not return to it.
                    startActivity(new Intent(ApplyPurchaseReverseActivity.this, SuccessActivity.class).putExtra("contentText", "出售成功"));
                    finish();
                    break;
                case 0:
                    String str = msg.getData().getString("value");
                    // All spaces are removed from the message before display, e.g. "a b" becomes
                    // "ab".
                    AlertDialogUtil.showAlertDialog(ApplyPurchaseReverseActivity.this,"错误", str.replaceAll(" ",""));
            }
        }
    };
    }
