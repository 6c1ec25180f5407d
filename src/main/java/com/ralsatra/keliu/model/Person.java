/*
 * Mutable bean for one person record: scalar attributes, time and channel fields, three Float
 * score fields, a pool id, and lists of FaceFeature and BodyFeature objects. Each setter stores
 * its argument and returns the same Person, so a value can be built in one chained expression.
 * Getters return the stored references unchanged, and no field is checked against or derived from
 * another.
 */
package com.ralsatra.keliu.model;

import java.util.Date;
import java.util.List;

public class Person {
    private String personId;
    /**
     * Boxed types let each field stay null until it is set, so an unset age or score can be told
     * apart from 0. Unboxing such a getter's result into an int or float throws
     * NullPointerException.
     */
    private Integer age;
    private String gender;
    private Date counttime;
    private String direction;
    private Integer bodyType;
    /**
     * The single serial number and the list of them are two independent fields: setting one leaves
     * the other as it was, so a reader must choose which one applies.
     */
    private String channelSerialNum;
    private List<String> channelSerialNums;
    /**
     * These gate ids are not tied to the gateId carried by each FaceFeature or BodyFeature; the
     * two are stored and read separately.
     */
    private List<Long> gateIdIn;
    private String personUnid;
    private String compareDirection;
    /**
     * Nothing here relates these bounds to each other or to counttime, so whoever fills them
     * decides their order.
     */
    private Date counttimeGTE;
    private Date counttimeLTE;
    private Float faceMinScore;
    private Float bodyMinScore;
    private Float score;
    private String personPoolId;
    /**
     * The lists are kept by reference: adding to the list a getter returns changes this Person,
     * and a list shared by two Persons changes for both.
     */
    private List<FaceFeature> faceFeatures;
    private List<BodyFeature> bodyFeatures;

    public String getPersonId() {
        return this.personId;
    }

    public Integer getAge() {
        return this.age;
    }

    public String getGender() {
        return this.gender;
    }

    public Date getCounttime() {
        return this.counttime;
    }

    public String getDirection() {
        return this.direction;
    }

    public Integer getBodyType() {
        return this.bodyType;
    }

    public String getChannelSerialNum() {
        return this.channelSerialNum;
    }

    public List<String> getChannelSerialNums() {
        return this.channelSerialNums;
    }

    public List<Long> getGateIdIn() {
        return this.gateIdIn;
    }

    public String getPersonUnid() {
        return this.personUnid;
    }

    public String getCompareDirection() {
        return this.compareDirection;
    }

    public Date getCounttimeGTE() {
        return this.counttimeGTE;
    }

    public Date getCounttimeLTE() {
        return this.counttimeLTE;
    }

    public Float getFaceMinScore() {
        return this.faceMinScore;
    }

    public Float getBodyMinScore() {
        return this.bodyMinScore;
    }

    public Float getScore() {
        return this.score;
    }

    public String getPersonPoolId() {
        return this.personPoolId;
    }

    public List<FaceFeature> getFaceFeatures() {
        return this.faceFeatures;
    }

    public List<BodyFeature> getBodyFeatures() {
        return this.bodyFeatures;
    }

    /**
     * Returns this for chaining, e.g. new Person().setPersonId(id).setAge(30) sets both fields on
     * one object. java.beans.Introspector expects void setters, so it does not treat methods like
     * this as write methods.
     */
    public Person setPersonId(final String personId) {
        this.personId = personId;
        return this;
    }

    public Person setAge(final Integer age) {
        this.age = age;
        return this;
    }

    public Person setGender(final String gender) {
        this.gender = gender;
        return this;
    }

    public Person setCounttime(final Date counttime) {
        this.counttime = counttime;
        return this;
    }

    public Person setDirection(final String direction) {
        this.direction = direction;
        return this;
    }

    public Person setBodyType(final Integer bodyType) {
        this.bodyType = bodyType;
        return this;
    }

    public Person setChannelSerialNum(final String channelSerialNum) {
        this.channelSerialNum = channelSerialNum;
        return this;
    }

    public Person setChannelSerialNums(final List<String> channelSerialNums) {
        this.channelSerialNums = channelSerialNums;
        return this;
    }

    public Person setGateIdIn(final List<Long> gateIdIn) {
        this.gateIdIn = gateIdIn;
        return this;
    }

    public Person setPersonUnid(final String personUnid) {
        this.personUnid = personUnid;
        return this;
    }

    public Person setCompareDirection(final String compareDirection) {
        this.compareDirection = compareDirection;
        return this;
    }

    public Person setCounttimeGTE(final Date counttimeGTE) {
        this.counttimeGTE = counttimeGTE;
        return this;
    }

    public Person setCounttimeLTE(final Date counttimeLTE) {
        this.counttimeLTE = counttimeLTE;
        return this;
    }

    public Person setFaceMinScore(final Float faceMinScore) {
        this.faceMinScore = faceMinScore;
        return this;
    }

    public Person setBodyMinScore(final Float bodyMinScore) {
        this.bodyMinScore = bodyMinScore;
        return this;
    }

    public Person setScore(final Float score) {
        this.score = score;
        return this;
    }

    public Person setPersonPoolId(final String personPoolId) {
        this.personPoolId = personPoolId;
        return this;
    }

    public Person setFaceFeatures(final List<FaceFeature> faceFeatures) {
        this.faceFeatures = faceFeatures;
        return this;
    }

    public Person setBodyFeatures(final List<BodyFeature> bodyFeatures) {
        this.bodyFeatures = bodyFeatures;
        return this;
    }
}
