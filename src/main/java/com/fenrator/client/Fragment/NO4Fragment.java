/*
 * Shows the current user's personal-centre screen: balance, name, a security-level label and
 * image, and three icons for whether real-name info, phone and bank card are on record.
 * onCreateView inflates the layout, wires the clickable rows and the more and settings buttons,
 * then calls initData, which reads the user stored under "cg_user" in myApplication. initData must
 * run after inflation because every lookup goes through view, and it must find userlevelimage
 * before getUserLevel sets that image. getUserLevel also stores the label that initData reads back
 * right after it. Returning activities and the re-login handler both rerun initData to refresh the
 * screen.
 */
package com.fenrator.client.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrator.client.MainActivity;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyFragment;
import com.fenrator.client.R;
import com.fenrator.client.activity.PersonalCenter.LuckyMoneyActivity;
import com.fenrator.client.activity.PersonalCenter.ManageProject.ManageMyProjectAction;
import com.fenrator.client.activity.PersonalCenter.MoreActivity;
import com.fenrator.client.activity.PersonalCenter.PersonDataActivity;
import com.fenrator.client.activity.PersonalCenter.RechargeMoney.RechargemethodActivity;
import com.fenrator.client.activity.PersonalCenter.SettingActivity;
import com.fenrator.client.activity.PersonalCenter.WithdrawCash.ApplyWithdrawCashActivity;

public class NO4Fragment extends MyFragment {
    private TextView name;
    /**
     * Root of the inflated layout; initData and bandinfo find every child view through it, so they
     * need onCreateView to have run first.
     */
    private View view;
    /**
     * Host activity captured in onCreateView; the click listeners use it as the Intent context.
     */
    private Activity self;
    private ImageView bindcard;
    private ImageView bindphone;
    private ImageView realneme;
    private ImageView userlevelimage;
    // 按条目 tag 下标跳转：0 页面跳转（个人资料），1 页面跳转（我的项目）
    private Activity[] activitys = {new PersonDataActivity(),
            new ManageMyProjectAction(), new RechargemethodActivity(),
            new ApplyWithdrawCashActivity(), new LuckyMoneyActivity()};

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 999:
                // The host must be a MainActivity here, or the cast throws.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.gotoHome();
                break;
            case 0:
                initData();
                break;
            case 1:
                initData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from dismissing the dialog is swallowed so that teardown still completes.
        try {
            loadingDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void initData() {

        // Assigned before getUserLevel runs, because getUserLevel sets its image.
        userlevelimage = (ImageView) view.findViewById(R.id.iv_no4_userlevelimage);
        ((TextView) view.findViewById(R.id.balance)).setText(myApplication.getUser(
                "cg_user").getBalanceMW());
        // getUserLevel both returns the numeric score stored here and writes the text label that
        // the next lines display.
        myApplication.setUserSecurityLevelNumber(getUserLevel(myApplication
                .getUser("cg_user")));
        TextView userlevel = (TextView) view.findViewById(R.id.userlevel);

        userlevel.setText(myApplication.getUserSecurityLevel());
        userlevel.setBackgroundColor(Color.RED);
        name = (TextView) view.findViewById(R.id.name);
        // Only a null name falls back to "consumer"; an empty name is shown as it is.
        name.setText(myApplication.getUser("cg_user").getName() == null ? "consumer"
                : myApplication.getUser("cg_user").getName());
        bandinfo();

    }

    /**
     * Each of the three icons shows its "1" drawable when the matching user field is null and its
     * "2" drawable otherwise; phone is checked here but does not count towards the level.
     */
    private void bandinfo() {
        realneme = (ImageView) view.findViewById(R.id.iv_no4_realneme);
        bindphone = (ImageView) view.findViewById(R.id.iv_no4_bindphone);
        bindcard = (ImageView) view.findViewById(R.id.iv_no4_bindcard);
        if (myApplication.getUser("cg_user").getRealInfoId() == null) {
            realneme.setImageResource(R.drawable.icon_mine_id1);
        } else {
            realneme.setImageResource(R.drawable.icon_mine_id2);
        }
        if (myApplication.getUser("cg_user").getPhone() == null) {
            bindphone.setImageResource(R.drawable.icon_mine_mobile1);
        } else {
            bindphone.setImageResource(R.drawable.icon_mine_mobile2);
        }
        if (myApplication.getUser("cg_user").getBankcardInfoId() == null) {
            bindcard.setImageResource(R.drawable.icon_mine_bank_card1);
        } else {
            bindcard.setImageResource(R.drawable.icon_mine_bank_card2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_no4, container, false);
        LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
        int count = content.getChildCount();
        self = getActivity();
        // Only direct children of content are scanned, so a row nested deeper gets no listener.
        for (int i = 0; i < count; i++) {
            View v = content.getChildAt(i);
            // Only children whose content description is exactly "arr" become clickable; a null
            // description is skipped.
            if (v.getContentDescription() != null
                    && "arr".equals(v.getContentDescription().toString())) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's tag must parse as an int from 0 to 4 to index activitys; the
                        // array element is used only for its class.
                        int index = Integer.parseInt(v.getTag().toString());
                        // Rows 0, 2 and 3 start with request code 1, so coming back can reach
                        // onActivityResult and refresh; rows 1 and 4 start without a result.
                        if (index == 0 || index == 2 || index == 3) {
                            startActivityForResult(new Intent(self,
                                            activitys[index].getClass()),
                                    1);
                        } else {
                            startActivity(new Intent(self,
                                    activitys[index].getClass()));
                        }
                    }
                });
            }
        }
        view.findViewById(R.id.more).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(self,
                                MoreActivity.class), 1);
                    }
                });
        view.findViewById(R.id.ib_no4_setting).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(self,
                                SettingActivity.class), 1);
                    }
                });
        // Runs after the listeners are set, with view already inflated.
        initData();
        againLogin(handler, 110);//重新登录后重新加载数据
        return view;
    }

    /**
     * Ignores the message contents, so any message it receives reloads the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 重新登录后重新加载数据
            initData();
        }

    };

    /**
     * Scores the user: +1 for a non-empty name, +1 for real-name info, +1 for a bank card, and +2
     * only when email, backup phone, location and address are all non-empty, for at most 5. For
     * example, a name plus a bank card gives 2, which is labelled "中".
     */
    private int getUserLevel(CgUser user) {
        int level = 0;

        try {
            if (user.getName() != null && !user.getName().isEmpty()) {
                level++;

            }
            if (user.getRealInfoId() != null) {
                level++;

            }
            if (user.getBankcardInfoId() != null) {
                level++;
            }
            if (user.getEmail() != null && !user.getEmail().isEmpty()
                    && user.getBackupPhone() != null && !user.getBackupPhone().isEmpty()
                    && user.getLocation() != null && !user.getLocation().isEmpty()
                    && user.getAddress() != null && !user.getAddress().isEmpty()) {
                level = level + 2;
            }
            if (level == 0) {
                myApplication.setUserSecurityLevel("低");
            }
            // 0 gives "低", 1 to 4 give "中", and only the full 5 gives "高".
            if (level > 0 && level < 5) {
                myApplication.setUserSecurityLevel("中");
            }
            if (level >= 5) {
                myApplication.setUserSecurityLevel("高");
            }
            // Chooses the image from the stored label, so the else branch covers "低" and any other
            // label.
            if (myApplication.getUserSecurityLevel().equals("中")) {
                userlevelimage.setImageResource(R.drawable.icon_mine_grade_zhong);
            } else if (myApplication.getUserSecurityLevel().equals("高")) {
                userlevelimage.setImageResource(R.drawable.icon_mine_grade_gao);
            } else {
                userlevelimage.setImageResource(R.drawable.icon_mine_grade_di);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return level;
    }

}
