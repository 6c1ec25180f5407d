/*
 * Carries the reply to one request. It echoes the caller's rid, reports the outcome through
 * success (1 or 0), errCode and description, and adds optional result fields such as pool status,
 * pool infos, matched persons and bodies, and a count. Static factories build the common replies.
 * The success factories set success to 1 and errCode to 0. The error factories set success to 0
 * with a caller-chosen code, 1 by default and 4 for a missing pool. The result fields stay unset
 * until the handler fills them through setters.
 */
package com.ralsatra.match.entity.vo;

import com.ralsatra.keliu.model.Person;
import com.ralsatra.keliu.model.Pool;
import com.ralsatra.match.entity.PoolInfo;

import java.util.List;

public class ResponseVo {
    private Integer success;
    private String description;
    private String rid;
    private Integer errCode;
    private List<Pool> personPoolStatus;
    private Integer oper;
    private Integer index;
    private Integer match;
    private List<PoolInfo> poolIds;
    private List<Person> matchPersons;
    private List<Person> matchBodies;
    /**
     * Primitive, so it reads 0 when never set, while every boxed field reads null.
     */
    private long count;

    /**
     * Sets only rid; the outcome fields stay null until a factory or setter fills them.
     */
    public ResponseVo(String rid) {
        this.rid = rid;
    }

    /**
     * Reaches the two-argument error, so the reply gets errCode 1 and the description "command not
     * found".
     */
    public static ResponseVo commandNotFound(String rid) {
        return error(rid, "command not found");
    }

    /**
     * Default error code is 1; for example error("r1", "bad") yields success=0, errCode=1,
     * description "bad".
     */
    public static ResponseVo error(String rid, String description) {
        return error(rid, 1, description);
    }

    /**
     * Every error factory ends here, so success=0 is always paired with the given errCode and
     * description.
     */
    public static ResponseVo error(String rid, Integer errCode, String description) {
        ResponseVo responseVo = new ResponseVo(rid);
        responseVo.setSuccess(0);
        responseVo.setErrCode(errCode);
        responseVo.setDescription(description);
        return responseVo;
    }

    /**
     * Uses the literal description "success"; errCode becomes 0.
     */
    public static ResponseVo success(String rid) {
        return success(rid, "success");
    }

    /**
     * Success replies always carry errCode 0 alongside success=1, so a caller can test either
     * field.
     */
    public static ResponseVo success(String rid, String description) {
        ResponseVo responseVo = new ResponseVo(rid);
        responseVo.setSuccess(1);
        responseVo.setDescription(description);
        responseVo.setErrCode(0);
        return responseVo;
    }

    /**
     * Code 4 lets callers tell a missing pool apart from the generic error code 1.
     */
    public static ResponseVo poolIdNotExists(String rid) {
        return error(rid, 4, "poolId not exists");
    }

    public Integer getSuccess() {
        return this.success;
    }

    public String getDescription() {
        return this.description;
    }

    public String getRid() {
        return this.rid;
    }

    public Integer getErrCode() {
        return this.errCode;
    }

    public List<Pool> getPersonPoolStatus() {
        return this.personPoolStatus;
    }

    public Integer getOper() {
        return this.oper;
    }

    public Integer getIndex() {
        return this.index;
    }

    public Integer getMatch() {
        return this.match;
    }

    public List<PoolInfo> getPoolIds() {
        return this.poolIds;
    }

    public List<Person> getMatchPersons() {
        return this.matchPersons;
    }

    public List<Person> getMatchBodies() {
        return this.matchBodies;
    }

    public long getCount() {
        return this.count;
    }

    public void setSuccess(final Integer success) {
        this.success = success;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setRid(final String rid) {
        this.rid = rid;
    }

    public void setErrCode(final Integer errCode) {
        this.errCode = errCode;
    }

    public void setPersonPoolStatus(final List<Pool> personPoolStatus) {
        this.personPoolStatus = personPoolStatus;
    }

    public void setOper(final Integer oper) {
        this.oper = oper;
    }

    public void setIndex(final Integer index) {
        this.index = index;
    }

    public void setMatch(final Integer match) {
        this.match = match;
    }

    public void setPoolIds(final List<PoolInfo> poolIds) {
        this.poolIds = poolIds;
    }

    public void setMatchPersons(final List<Person> matchPersons) {
        this.matchPersons = matchPersons;
    }

    public void setMatchBodies(final List<Person> matchBodies) {
        this.matchBodies = matchBodies;
    }

    public void setCount(final long count) {
        this.count = count;
    }

    /**
     * Lists every field through its getter; the list fields print through their elements' own
     * toString.
     */
    public String toString() {
        return "ResponseVo(success=" + this.getSuccess() + ", description=" + this.getDescription() + ", rid=" + this.getRid() + ", errCode=" + this.getErrCode() + ", personPoolStatus=" + this.getPersonPoolStatus() + ", oper=" + this.getOper() + ", index=" + this.getIndex() + ", match=" + this.getMatch() + ", poolIds=" + this.getPoolIds() + ", matchPersons=" + this.getMatchPersons() + ", matchBodies=" + this.getMatchBodies() + ", count=" + this.getCount() + ")";
    }
}
