/*
 * Holds one meeting participant's details: reserve id, order, name, contact and identity strings,
 * title fields, a set of material type codes and one linked ParticipantMeta. Every field is public
 * and also has accessors. Only phone, idNumber and materialType have non-null defaults.
 */
package com.zennotec.moudle.meet;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * @Description:会议参与人员
 */
public class Participant implements Serializable {

    public String reserveId;
    /**
     * The order is kept as text, so any ordering by it compares characters; for example, "10"
     * sorts before "9".
     */
    public String participantOrder;
    public String name;
    public String address;
    public String title;
    public String sex;
    public String birthday;
    public String faceUrl;
    /**
     * Phone and id number default to empty strings, so an unset value reads as "" rather than
     * null.
     */
    public String phone = "";
    public String idNumber = "";
    public String mark;
    public String company;
    public String titleNumber;
    /**
     * The title group is an int that defaults to 0 until assigned.
     */
    public int titleGroup;
    /**
     * A HashSet drops duplicate codes and keeps no insertion order; adding 3 twice leaves one
     * entry.
     */
    public  Set<Integer> materialType= new HashSet<>();

    /**
     * Despite its name, this holds a single ParticipantMeta, which is null until set.
     */
    public ParticipantMeta participantMetaList;
    public String id;
    public Set<Integer> getMaterialType() {
        return materialType;
    }

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCompany() {
        return company;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getId() {
        return id;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getMark() {
        return mark;
    }

    public String getName() {
        return name;
    }

    public ParticipantMeta getParticipantMetaList() {
        return participantMetaList;
    }

    public String getParticipantOrder() {
        return participantOrder;
    }

    public String getPhone() {
        return phone;
    }

    public String getReserveId() {
        return reserveId;
    }

    public String getSex() {
        return sex;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleGroup() {
        return titleGroup;
    }

    public String getTitleNumber() {
        return titleNumber;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    /**
     * This replaces the default set with the given reference, and passing null makes
     * getMaterialType() return null.
     */
    public void setMaterialType(Set<Integer> materialType) {
        this.materialType = materialType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipantMetaList(ParticipantMeta participantMetaList) {
        this.participantMetaList = participantMetaList;
    }

    public void setParticipantOrder(String participantOrder) {
        this.participantOrder = participantOrder;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setReserveId(String reserveId) {
        this.reserveId = reserveId;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGroup(int titleGroup) {
        this.titleGroup = titleGroup;
    }

    public void setTitleNumber(String titleNumber) {
        this.titleNumber = titleNumber;
    }
}
