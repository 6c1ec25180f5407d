/*
 * Carries one incoming request: command picks the operation, rid identifies the request, and the
 * other fields are the inputs that operation may read, such as pool ids, persons, person id maps,
 * sizes and a new face feature. Fields are set through setters. Two of them differ from plain
 * setters and getters: the pool id is lower-cased on the way in, and the flush and list-all flags
 * fall back to 1 when they are read while unset.
 */
package com.ralsatra.match.entity.vo;

import com.ralsatra.keliu.model.FaceFeature;
import com.ralsatra.keliu.model.Person;
import com.ralsatra.match.enumeration.CommandEnum;

import java.util.HashMap;
import java.util.List;

public class RequestVo {
    private CommandEnum command;
    private String rid;
    private String poolId;
    private boolean useILMPolicy = false;
    private Integer poolType;
    private List<Person> personPool;
    private Integer updateType;
    /**
     * Each entry is a string-to-string map; the keys expected inside it are decided by whoever
     * reads this list.
     */
    private List<HashMap<String, String>> personIds;
    /**
     * Both flags stay null until their getter is first called; the getter then stores 1 in the
     * field and returns it.
     */
    private Integer flushPool;
    private Integer listAll;
    private Integer personType;
    private Person person;
    private String personPoolId;
    private List<String> unionPersonPoolId;
    private Integer size;
    /**
     * Starts as false, but setAgg accepts null, so getAgg can still return null after an explicit
     * null.
     */
    private Boolean agg = false;
    private FaceFeature newFaceFeature;

    /**
     * Lower-cases the id so mixed-case inputs collapse to one key, for example "PoolA" is stored
     * as "poola"; a null argument throws NullPointerException here.
     */
    public void setPoolId(String poolId) {
        this.poolId = poolId.toLowerCase();
    }

    /**
     * The getter writes as well as reads: the first call on a null field stores 1, so every later
     * read, including serialization, sees 1. An explicit 0 is kept unchanged.
     */
    public Integer getFlushPool() {
        if (flushPool == null) {
            flushPool = 1;
        }
        return flushPool;
    }

    /**
     * Same lazy default as getFlushPool: null becomes 1 and is kept in the field, while any value
     * set explicitly is returned as it is.
     */
    public Integer getListAll() {
        if (listAll == null) {
            listAll = 1;
        }
        return listAll;
    }

    public CommandEnum getCommand() {
        return this.command;
    }

    public String getRid() {
        return this.rid;
    }

    public String getPoolId() {
        return this.poolId;
    }

    public boolean isUseILMPolicy() {
        return this.useILMPolicy;
    }

    public Integer getPoolType() {
        return this.poolType;
    }

    public List<Person> getPersonPool() {
        return this.personPool;
    }

    public Integer getUpdateType() {
        return this.updateType;
    }

    public List<HashMap<String, String>> getPersonIds() {
        return this.personIds;
    }

    public Integer getPersonType() {
        return this.personType;
    }

    public Person getPerson() {
        return this.person;
    }

    public String getPersonPoolId() {
        return this.personPoolId;
    }

    public List<String> getUnionPersonPoolId() {
        return this.unionPersonPoolId;
    }

    public Integer getSize() {
        return this.size;
    }

    public Boolean getAgg() {
        return this.agg;
    }

    public FaceFeature getNewFaceFeature() {
        return newFaceFeature;
    }

    public void setCommand(final CommandEnum command) {
        this.command = command;
    }

    public void setRid(final String rid) {
        this.rid = rid;
    }

    public void setUseILMPolicy(final boolean useILMPolicy) {
        this.useILMPolicy = useILMPolicy;
    }

    public void setPoolType(final Integer poolType) {
        this.poolType = poolType;
    }

    public void setPersonPool(final List<Person> personPool) {
        this.personPool = personPool;
    }

    public void setUpdateType(final Integer updateType) {
        this.updateType = updateType;
    }

    public void setPersonIds(final List<HashMap<String, String>> personIds) {
        this.personIds = personIds;
    }

    public void setFlushPool(final Integer flushPool) {
        this.flushPool = flushPool;
    }

    public void setListAll(final Integer listAll) {
        this.listAll = listAll;
    }

    public void setPersonType(final Integer personType) {
        this.personType = personType;
    }

    public void setPerson(final Person person) {
        this.person = person;
    }

    public void setPersonPoolId(final String personPoolId) {
        this.personPoolId = personPoolId;
    }

    public void setUnionPersonPoolId(final List<String> unionPersonPoolId) {
        this.unionPersonPoolId = unionPersonPoolId;
    }

    public void setSize(final Integer size) {
        this.size = size;
    }

    public void setAgg(final Boolean agg) {
        this.agg = agg;
    }

    public void setNewFaceFeature(final FaceFeature newFaceFeature) {
        this.newFaceFeature = newFaceFeature;
    }
}
