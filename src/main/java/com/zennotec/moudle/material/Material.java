/*
 * Describes one material file through its ids, local File, name, size, upload progress, uploader,
 * status and several reference codes. Every field is public and most also have getters and
 * setters, so both paths reach the same state. There is no logic here beyond defaults: empty ids,
 * index 0, disprove "2" and status "approving".
 */
package com.zennotec.moudle.material;

import java.io.File;

/**
 * @Description: 材料
 */
public class Material {

    //id
    public String fileId = "";
    /**
     * Starts at 0, so an item whose index was never set is indistinguishable from a real first
     * position.
     */
    public int index = 0;
    public String name;
    /**
     * Size and uploaded size are ints, so they only cover values up to 2147483647.
     */
    public int size = 0;
    //文件在本地路径
    public File file;
    /**
     * This is kept apart from fileId, and both start as empty strings, so an empty value means
     * "not assigned" rather than null.
     */
    public String uploadFileId = "";
    public String target = "";
    public String participantId = "";
    public String reserveId = "";
    /**
     * The field name is capitalised, and setUploadedSize assigns it without "this.", which works
     * because the parameter name differs in case.
     */
    public int UploadedSize;
    //文件来源
    public int ascription;
    //是否是证据 1：存在证据 2：不是证据,默认为2
    public String disprove = "2";
    //上传时间
    public long uploadtime = 0L;
    //上传人
    public String uploader = "";

    public String process;
    /**
     * A new material starts with the text "approving" until setStatus replaces it, and any other
     * values are defined by callers.
     */
    public String status = "approving";
    //其他来源
    public int source;
    public String suffix;
    public String pdfurl;
    public String ajbh;
    //所属会议（reserveId）
    public String groupId;
    //上传人（参会人）
    public String memberId;
    //文件标识，下载时以此区分
    public String wjbs;
    //原文件地址
    public String originalFileUrl;
    //上传时间（毫秒），列表按此排序
    public long time;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getWjbs() {
        return wjbs;
    }

    public String getOriginalFileUrl() {
        return originalFileUrl;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getAjbh() {
        return ajbh;
    }

    public int getAscription() {
        return ascription;
    }

    public String getDisprove() {
        return disprove;
    }

    public File getFile() {
        return file;
    }

    public String getFileId() {
        return fileId;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getPdfurl() {
        return pdfurl;
    }

    public String getProcess() {
        return process;
    }

    public String getReserveId() {
        return reserveId;
    }

    public int getSize() {
        return size;
    }

    public int getSource() {
        return source;
    }

    public String getStatus() {
        return status;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getTarget() {
        return target;
    }

    public String getUploadFileId() {
        return uploadFileId;
    }

    public int getUploadedSize() {
        return UploadedSize;
    }

    public String getUploader() {
        return uploader;
    }

    public long getUploadtime() {
        return uploadtime;
    }

    public void setAjbh(String ajbh) {
        this.ajbh = ajbh;
    }

    public void setAscription(int ascription) {
        this.ascription = ascription;
    }

    public void setDisprove(String disprove) {
        this.disprove = disprove;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public void setPdfurl(String pdfurl) {
        this.pdfurl = pdfurl;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setReserveId(String reserveId) {
        this.reserveId = reserveId;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setUploadFileId(String uploadFileId) {
        this.uploadFileId = uploadFileId;
    }

    public void setUploadedSize(int uploadedSize) {
        UploadedSize = uploadedSize;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public void setUploadtime(long uploadtime) {
        this.uploadtime = uploadtime;
    }
}
