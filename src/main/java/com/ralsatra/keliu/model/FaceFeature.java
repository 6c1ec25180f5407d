/*
 * Mutable bean that pairs a face feature vector with its fid, unid and gate id; Person holds a
 * list of these. It has no count time or channel field, and the array is kept by reference, not
 * copied.
 */
package com.ralsatra.keliu.model;

public class FaceFeature {
    private Double[] feature;
    private String fid;
    private String unid;
    private Long gateId;

    public Double[] getFeature() {
        return this.feature;
    }

    public String getFid() {
        return this.fid;
    }

    public String getUnid() {
        return this.unid;
    }

    public Long getGateId() {
        return this.gateId;
    }

    public void setFeature(final Double[] feature) {
        this.feature = feature;
    }

    public void setFid(final String fid) {
        this.fid = fid;
    }

    public void setUnid(final String unid) {
        this.unid = unid;
    }

    public void setGateId(final Long gateId) {
        this.gateId = gateId;
    }
}
