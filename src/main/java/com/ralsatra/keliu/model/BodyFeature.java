/*
 * Mutable bean that pairs one Double feature vector with its bid, unid, gate id, count time and
 * channel serial number; Person holds a list of these. Its setters return void, so unlike Person's
 * setters they cannot be chained.
 */
package com.ralsatra.keliu.model;

import java.util.Date;

public class BodyFeature {
    /**
     * Stored and returned by reference, so writing into the array a getter returns changes this
     * object; Utils.transferBodyFeature builds a shorter copy instead.
     */
    private Double[] feature;
    private String bid;
    private String unid;
    private Long gateId;
    private Date counttime;
    private String channelSerialNum;

    public Double[] getFeature() {
        return this.feature;
    }

    public String getBid() {
        return this.bid;
    }

    public String getUnid() {
        return this.unid;
    }

    public Long getGateId() {
        return this.gateId;
    }

    public Date getCounttime() {
        return this.counttime;
    }

    public String getChannelSerialNum() {
        return this.channelSerialNum;
    }

    public void setFeature(final Double[] feature) {
        this.feature = feature;
    }

    public void setBid(final String bid) {
        this.bid = bid;
    }

    public void setUnid(final String unid) {
        this.unid = unid;
    }

    public void setGateId(final Long gateId) {
        this.gateId = gateId;
    }

    public void setCounttime(final Date counttime) {
        this.counttime = counttime;
    }

    public void setChannelSerialNum(final String channelSerialNum) {
        this.channelSerialNum = channelSerialNum;
    }
}
