/*
 * Mutable bean that pairs a person pool id with an Integer status, which is null until set; Person
 * refers to a pool by the same id string.
 */
package com.ralsatra.keliu.model;

public class Pool {
    private String personPoolId;
    private Integer status;

    public String getPersonPoolId() {
        return this.personPoolId;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setPersonPoolId(final String personPoolId) {
        this.personPoolId = personPoolId;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }
}
