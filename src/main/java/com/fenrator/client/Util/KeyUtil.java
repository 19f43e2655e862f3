/*
 * Holds fixed string keys, one for each money or account value such as price, balance, withdrawal,
 * transfer and password, as static constants shared across the client.
 */
package com.fenrator.client.Util;

/**
 * The values are opaque literals. Changing one changes every place that reads that constant.
 */
public class KeyUtil {

    public static final String goodsPrice = "MmOSZSD0";// 商品价格
    public static final String luckyMoney = "44004123";// 红包
    public static final String rechargeMoney = "00421o31";// 充值
    public static final String balance = "5321GzGg";// 余额
    public static final String integral = "5Hncvc1";// 积分
    public static final String reverse = "76652341";
    public static final String sign = "64363431";
    public static final String withdrawCash = "m411n110";// 提现
    public static final String balanceChangeRecord = "63002ho4";// 余额变化记录
    public static final String publicWelfarePrice = "sad00132";// 公益金
    public static final String publicWelfareRecordPrice="5341xNBC";//公益金变动记录
    public static final String publicWelfareMAXPrice="9nvfds21";
    public static final String loginPasswordAPP="12bf3214";//登录密码
    public static final String paymentPasswordAPP="3432CCCz";//支付密码
    public static final String transfer="pupnnfdr";//转账
}
