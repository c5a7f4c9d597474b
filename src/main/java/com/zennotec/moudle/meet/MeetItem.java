/*
 * Describes one meeting: its ids and case codes, name and content, start and end times, defaults
 * such as reservePattern 2 and series 2, conference credentials, and lists of devices,
 * participants, clerks and NoteStatus entries. Every field is public and also has accessors.
 * Setters store the given references, so later changes to a caller's list or Date show up here.
 */
package com.zennotec.moudle.meet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @Description: 会议
 */
public class MeetItem implements Serializable {

    /**
     * Only this list starts non-null, so getStatusList() returns an empty list by default, while
     * devices, participants and clerk return null until set.
     */
    public List<NoteStatus> statusList = new ArrayList<>();
    public String ajbs;
    public String ajbh;
    public String reserveId;
    /**
     * Text fields such as source, catalog, target, causeCode, jbfy, jflxmc and jflxmz default to
     * "", while ajbs, ajbh, reserveId, content and name default to null.
     */
    public String source = "";
    public int status;

    public String content;
    public String name;

    /**
     * Nothing checks that startTime precedes endTime, and either may be null.
     */
    public Date startTime;
    public Date endTime;
    public String catalog = "";
    public String target = "";
    public String causeCode = "";
    public String jbfy = "";
    /**
     * Both reservePattern and series start at 2 unless a setter or direct assignment changes them.
     */
    public int reservePattern = 2;
    public String jflxmc = "";
    public String jflxmz = "";
    public  int series = 2;
    /**
     * This is null until set, so code reading the meeting number or password must check it first.
     */
    public AinemoMeta ainemoMeta;
    public List<Device> devices;
    public List<Participant> participants;
    public List<Clerk> clerk;

    public AinemoMeta getAinemoMeta() {
        return ainemoMeta;
    }

    public String getAjbh() {
        return ajbh;
    }

    public String getAjbs() {
        return ajbs;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getCauseCode() {
        return causeCode;
    }

    public List<Clerk> getClerk() {
        return clerk;
    }

    public String getContent() {
        return content;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getJbfy() {
        return jbfy;
    }

    public String getJflxmc() {
        return jflxmc;
    }

    public String getJflxmz() {
        return jflxmz;
    }

    public String getName() {
        return name;
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public String getReserveId() {
        return reserveId;
    }

    public int getReservePattern() {
        return reservePattern;
    }

    public int getSeries() {
        return series;
    }

    public String getSource() {
        return source;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getStatus() {
        return status;
    }

    public List<NoteStatus> getStatusList() {
        return statusList;
    }

    public String getTarget() {
        return target;
    }

    public void setAinemoMeta(AinemoMeta ainemoMeta) {
        this.ainemoMeta = ainemoMeta;
    }

    public void setAjbh(String ajbh) {
        this.ajbh = ajbh;
    }

    public void setAjbs(String ajbs) {
        this.ajbs = ajbs;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setCauseCode(String causeCode) {
        this.causeCode = causeCode;
    }

    public void setClerk(List<Clerk> clerk) {
        this.clerk = clerk;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setJbfy(String jbfy) {
        this.jbfy = jbfy;
    }

    public void setJflxmc(String jflxmc) {
        this.jflxmc = jflxmc;
    }

    public void setJflxmz(String jflxmz) {
        this.jflxmz = jflxmz;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    public void setReserveId(String reserveId) {
        this.reserveId = reserveId;
    }

    public void setReservePattern(int reservePattern) {
        this.reservePattern = reservePattern;
    }

    public void setSeries(int series) {
        this.series = series;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Passing null here replaces the default empty list, so getStatusList() can then return null.
     */
    public void setStatusList(List<NoteStatus> statusList) {
        this.statusList = statusList;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
