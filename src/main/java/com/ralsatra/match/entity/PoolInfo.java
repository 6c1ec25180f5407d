/*
 * Holds one pool's id, type and person count as a plain getter/setter bean, which ResponseVo
 * carries in its poolIds list.
 */
package com.ralsatra.match.entity;

public class PoolInfo {
    private String poolId;
    private Integer poolType;
    /**
     * Boxed, so a count that was never set stays null rather than reading as zero.
     */
    private Long personCount;

    public String getPoolId() {
        return this.poolId;
    }

    public Integer getPoolType() {
        return this.poolType;
    }

    public Long getPersonCount() {
        return this.personCount;
    }

    public void setPoolId(final String poolId) {
        this.poolId = poolId;
    }

    public void setPoolType(final Integer poolType) {
        this.poolType = poolType;
    }

    public void setPersonCount(final Long personCount) {
        this.personCount = personCount;
    }
}
