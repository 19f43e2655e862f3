/*
 * Serializable holder for home-page data: an id, a head image URL, the latest system bulletin and
 * news, an add time, the new goods image URL and a goods object. Each is exposed through plain
 * getters and setters with no checks or derived values.
 */
package com.fenrator.client.Model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 主页数据
 */
public class CgHomePageData implements Serializable {

    /**
     * A boxed Integer, so it stays null until it is set.
     */
    private Integer id;

    private String headImageUrl;

    private CgSystemBulletin newSystemBulletin;
    private CgSystemNews newSystemNews;
    /**
     * Held as a java.sql.Timestamp, like the other model times.
     */
    private Timestamp addtime;

    // 新投资产品的图片
    private String newGoodsImageUrl;

    private CgGoods cgGoods;

    public CgSystemBulletin getNewSystemBulletin() {
        return newSystemBulletin;
    }

    public CgSystemNews getNewSystemNews() {
        return newSystemNews;
    }

    public void setNewSystemNews(CgSystemNews newSystemNews) {
        this.newSystemNews = newSystemNews;
    }

    public void setNewSystemBulletin(CgSystemBulletin newSystemBulletin) {
        this.newSystemBulletin = newSystemBulletin;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public Timestamp getAddtime() {
        return addtime;
    }

    public void setAddtime(Timestamp addtime) {
        this.addtime = addtime;
    }

    public String getNewGoodsImageUrl() {
        return newGoodsImageUrl;
    }

    public void setNewGoodsImageUrl(String newGoodsImageUrl) {
        this.newGoodsImageUrl = newGoodsImageUrl;
    }

    public CgGoods getCgGoods() {
        return cgGoods;
    }

    public void setCgGoods(CgGoods cgGoods) {
        this.cgGoods = cgGoods;
    }
}
