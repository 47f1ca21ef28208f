/*
 * Serializable holder of seven optional profile text fields. Each field has a plain getter and
 * setter with no validation, so any field may be null until it is set.
 */
package com.elnera.mbm.model;

import java.io.Serializable;

/**
 * 扩展用户信息
 */
public class UserInfo implements Serializable {

    /**
     * Serialized instances stay readable by this class only while this value matches; change it if
     * a field change makes older serialized forms incompatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * All seven fields are free-form strings; the class imposes no format or set of allowed values
     * on them.
     */
    private String bodypart;    //三围视图
    private String car;        //座驾视图
    private String place;        //居住城市
    private String gift;        //礼物视图
    private String purpose;    //交友目的
    private String edu;        //教育水平
    private String sports;        //我爱运动

    public String getBodypart() {
        return bodypart;
    }

    public void setBodypart(String bodypart) {
        this.bodypart = bodypart;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getGift() {
        return gift;
    }

    public void setGift(String gift) {
        this.gift = gift;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getEdu() {
        return edu;
    }

    public void setEdu(String edu) {
        this.edu = edu;
    }

    public String getSports() {
        return sports;
    }

    public void setSports(String sports) {
        this.sports = sports;
    }
}
