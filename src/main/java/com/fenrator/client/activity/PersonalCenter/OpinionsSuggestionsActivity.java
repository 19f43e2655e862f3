/*
 * Sends the text typed into the feedback box to the server and reports the outcome on the UI
 * thread. next builds a map of user id and content, adds a signature from
 * Signature.getSignatureByDES computed over those entries, and posts it on a worker thread. The
 * reply is parsed with gson into a CgOpinionsSuggestions. The handler created in onCreate turns
 * message 1 into a success toast that closes the screen, and message 0 into an error dialog
 * showing the raw reply.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgOpinionsSuggestions;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.io.IOException;
import java.util.HashMap;

public class OpinionsSuggestionsActivity extends MyActivity implements
        ITaiHeAPP {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the last parsed reply; it is written on the worker thread and only checked for null
     * there.
     */
    private CgOpinionsSuggestions opinionsSuggestions;

    private EditText content;

    /**
     * Created in onCreate through initHandler, before any click can reach next, so the worker
     * thread always finds it set.
     */
    private Handler handler;

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what 0 carries the server reply under "value", with spaces stripped before
                // display; what 1 has no payload.
                switch (msg.what) {
                    case 0:
                        String str = msg.getData().getString("value");
                        AlertDialogUtil.showAlertDialog(OpinionsSuggestionsActivity.this, "错误",
                                str.replaceAll(" ", ""));
                        break;
                    case 1:
                        success();
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opinions_suggestions);
        initHandler();
        content = (EditText) findViewById(R.id.content);
    }

    /**
     * The network call blocks, so the whole request runs on a new thread, and results reach the
     * screen only through handler messages.
     */
    @Override
    public void next(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put(
                            "userId",
                            myApplication.getUser("cg_user")
                                    .getId());
                    params.put("content", content.getText());
                    try {
                        // The sign is computed after userId and content are in the map so that it
                        // covers both; if signing throws IOException, the request is still sent
                        // without a sign entry.
                        params.put("sign", Signature
                                .getSignatureByDES(params));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String str = new HTTPUtil(OpinionsSuggestionsActivity.this)
                            .sendPOSTRequestAutoSession(
                                    "http://api.server.example/app/systembulletin/opinionsSuggestions.app", params, "utf-8");

                    // A parse failure and a reply that parses to null (for example an empty body)
                    // both take the error branch with the raw reply text.
                    try {
                        opinionsSuggestions = gson.fromJson(str,
                                CgOpinionsSuggestions.class);
                        if (opinionsSuggestions == null) throw new Exception();
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        Message msg = new Message();
                        Bundle data = msg.getData();
                        data.putString("value", str);
                        msg.setData(data);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    // An IOException from the POST itself is only logged, so the user sees neither
                    // a dialog nor a toast.
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Runs on the main thread through message 1; finish() returns to whichever screen opened the
     * form.
     */
    private void success() {
        Toast.makeText(OpinionsSuggestionsActivity.this, "反馈成功",
                Toast.LENGTH_SHORT).show();
        finish();
    }
}
