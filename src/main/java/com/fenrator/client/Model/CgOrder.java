/*
 * Serializable order that links goods, buyer and optional transfer and reverse records. Several
 * getters derive their result from other fields instead of returning the stored one: price,
 * source, source user, activation status and its text, status text and held days. Setting those
 * fields has no lasting effect on what the getters return. transferStatus and reverseStatus start
 * at 0, and the getters treat only 1 as marking that route. getPrice checks reverse before
 * transfer, while getSource and getSourceUser check transfer first.
 */
package com.fenrator.client.Model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 订单对象
 *
 */
public class CgOrder implements Serializable {

    private String id;
    private Integer uid;
    private String goodsId;
    private CgGoods goods;
    private String userId;
    private CgUser user;
    private Timestamp addtime;
    private Integer status;
    private Integer transferStatus=0;
    private Integer reverseStatus=0;
    private String transferUserId;
    private Timestamp dueTime;
    private Timestamp reverseTime;
    private Timestamp activateTime;
    private String reverseUserId;
    private String source;
    private CgUser transferUser;
    private CgUser reverseUser;
    private CgUser sourceUser;
    private String statusSTR;
    private String transferId;
    private Double price;
    private CgTransfer transfer;
    private CgReverse reverse;
    /**
     * getHasBeenDays computes its value afresh and does not return this field.
     */
    private Integer hasBeenDays;
    private Integer activationStatus;
    private String activationStatusSTR;
    private String reverseId;

    public CgOrder() {
    }

    public CgOrder(Integer uid, String goodsId, String userId,
                   Timestamp addtime, Integer status) {
        this.uid = uid;
        this.goodsId = goodsId;
        this.userId = userId;
        this.addtime = addtime;
        this.status = status;
    }

    public CgOrder(Integer uid, String goodsId, String userId,
                   Timestamp addtime, Integer status, Integer transferStatus,
                   String transferUserId, Timestamp dueTime, Timestamp activateTime) {
        this.uid = uid;
        this.goodsId = goodsId;
        this.userId = userId;
        this.addtime = addtime;
        this.status = status;
        this.transferStatus = transferStatus;
        this.transferUserId = transferUserId;
        this.dueTime = dueTime;
        this.activateTime = activateTime;
    }

    /**
     * Starts from the goods price, then takes the reverse price when reverseStatus is 1, otherwise
     * the transfer price when transferStatus is 1, and writes the result into price. If both are
     * 1, the reverse price wins. goods must be set, since that read is outside the try; a failure
     * inside the try leaves the goods price in place.
     */
    public Double getPrice() {
        price = getGoods().getPriceMW();
        try {
            if (reverseStatus!=null&&reverseStatus == 1) {
                price = getReverse().getPriceMW();
            } else if (transferStatus!=null&&transferStatus == 1) {
                price = getTransfer().getPriceMW();
            }
        }catch (Exception e){
        }
        return price;
    }

    public String getTransferId() {
        return transferId;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    /**
     * Overwritten by the next getPrice call.
     */
    public void setPrice(Double price) {

        this.price = price;
    }


    /**
     * Years held (whole days from addtime to activateTime, or to now while not activated, divided
     * by 365) times the goods' deferred-give days, e.g. 730 days, 5 per year gives 10. Returns 0 on
     * any exception.
     */
    public Integer getHasBeenDays() {

        int day=0;

        // Counts to activation, or up to now while the order is not activated.
        Date endDate = activateTime;
        try {
            if (activateTime==null)
                endDate=new Date();
            day=daysBetween(addtime,endDate);
            // Integer division drops partial years: 400 days gives 1 year, and 364 gives 0.
            day=(day/365)*getGoods().getDeferredGiveDay();
        }catch (Exception e){}

        return day;

    }

    /**
     * Formatting each date to yyyy-MM-dd and parsing it back drops the time of day in the default
     * time zone, so 23:00 one day to 01:00 the next counts as 1. The millisecond difference is
     * divided by 86,400,000, and it comes out negative when bdate is earlier.
     */
    public static int daysBetween(Date smdate, Date bdate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date date=sdf.parse(sdf.format(smdate));
        Date date1=sdf.parse(sdf.format(bdate));

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        long time1 = cal.getTimeInMillis();
        cal.setTime(date1);
        long time2 = cal.getTimeInMillis();

        long between_days=(time2-time1)/(1000*3600*24);

        return Integer.parseInt(String.valueOf(between_days));
    }
    public void setHasBeenDays(Integer hasBeenDays) {
        this.hasBeenDays = hasBeenDays;
    }

    /**
     * Uses the transfer user when transferStatus is 1, else the reverse user when reverseStatus is
     * 1, else the buyer, and caches the result in sourceUser.
     */
    public CgUser getSourceUser() {
        sourceUser = user;
        if (transferStatus!=null&&transferStatus == 1) {
            sourceUser = transferUser;
        } else if (reverseStatus!=null&&reverseStatus == 1) {
            sourceUser = reverseUser;
        }
        return sourceUser;
    }

    public void setSourceUser(CgUser sourceUser) {
        this.sourceUser = sourceUser;
    }

    /**
     * The status fields are unboxed directly here, so both must be non-null. Transfer gives
     * "产品转让", reverse gives "产品求购", and neither gives "产品销售".
     */
    public String getSource() {
        source = "产品销售";
        if (transferStatus == 1) {
            source = "产品转让";
        } else if (reverseStatus==1) {
            source = "产品求购";
        }
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * 1 when activateTime is set, else 0; this overwrites whatever the setter stored.
     */
    public Integer getActivationStatus() {
        if(activateTime!=null){
            activationStatus = 1;
        }else{
            activationStatus = 0;
        }
        return activationStatus;
    }

    public void setActivationStatus(Integer activationStatus) {
        this.activationStatus = activationStatus;
    }

    /**
     * Text form of the same activateTime check.
     */
    public String getActivationStatusSTR() {
        if(activateTime!=null){
            activationStatusSTR = "已激活";
        }else{
            activationStatusSTR = "未激活";
        }
        return activationStatusSTR;
    }

    public void setActivationStatusSTR(String activationStatus) {
        this.activationStatusSTR = activationStatus;
    }

    public String getReverseId() {
        return reverseId;
    }

    public void setReverseId(String reverseId) {
        this.reverseId = reverseId;
    }

    public Integer getReverseStatus() {
        return reverseStatus;
    }

    public void setReverseStatus(Integer reverseStatus) {
        this.reverseStatus = reverseStatus;
    }

    public String getReverseUserId() {
        return reverseUserId;
    }

    public void setReverseUserId(String reverseUserId) {
        this.reverseUserId = reverseUserId;
    }

    /**
     * Maps status -2 to 2 to a label; any other value gives null, and a null status throws when it
     * is unboxed by the switch.
     */
    public String getStatusSTR() {
        String str = null;
        switch (status) {
            case -2:
                str = "已卖出";
                break;
            case -1:
                str = "转让中";
                break;
            case 0:
                str = "未付款";
                break;
            case 1:
                str = "已付款";
                break;
            case 2:
                str = "已激活";
                break;
        }
        return str;
    }

    /**
     * getStatusSTR builds its text from status, so it does not return this stored value.
     */
    public void setStatusSTR(String statusSTR) {
        this.statusSTR = statusSTR;
    }

    public CgGoods getGoods() {
        return goods;
    }

    public void setGoods(CgGoods goods) {
        this.goods = goods;
    }

    public CgUser getUser() {
        return user;
    }

    public void setUser(CgUser user) {
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Timestamp getAddtime() {
        return addtime;
    }

    public void setAddtime(Timestamp addtime) {
        this.addtime = addtime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(Integer transferStatus) {
        this.transferStatus = transferStatus;
    }

    public String getTransferUserId() {
        return transferUserId;
    }

    public void setTransferUserId(String transferUserId) {
        this.transferUserId = transferUserId;
    }

    public Timestamp getDueTime() {
        return dueTime;
    }

    public void setDueTime(Timestamp dueTime) {
        this.dueTime = dueTime;
    }

    public Timestamp getActivateTime() {
        return activateTime;
    }

    public void setActivateTime(Timestamp activateTime) {
        this.activateTime = activateTime;
    }

    public CgUser getTransferUser() {
        return transferUser;
    }

    public void setTransferUser(CgUser transferUser) {
        this.transferUser = transferUser;
    }

    public CgUser getReverseUser() {
        return reverseUser;
    }

    public void setReverseUser(CgUser reverseUser) {
        this.reverseUser = reverseUser;
    }

    public Timestamp getReverseTime() {
        return reverseTime;
    }

    public void setReverseTime(Timestamp reverseTime) {
        this.reverseTime = reverseTime;
    }

    public CgTransfer getTransfer() {
        return transfer;
    }

    public void setTransfer(CgTransfer transfer) {
        this.transfer = transfer;
    }

    public CgReverse getReverse() {
        return reverse;
    }

    public void setReverse(CgReverse reverse) {
        this.reverse = reverse;
    }
}
