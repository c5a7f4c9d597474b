/*
 * Holds configuration values as plain strings, each read and written only through its own getter
 * and setter. There is no validation and nothing links the fields, so each one reads null until
 * its setter runs.
 */
package com.zennotec.home.model;

public class ConfigData {
    private String enterpriseId;
    private String token;
    /**
     * Flags are strings, and nothing here limits which values they take, so what a value means
     * lies with the code that reads it.
     */
    private String blockChainFlag;
    private String AinemoServerHost;
    private String AinemoServerPublicHost;
    private String AsrAppId;
    private String AsrLicenseId;
    private String AsrPriKey;
    private String AsrPubKey;
    private String voiceServerUrl;
    /**
     * The port is kept as text, so a caller needing a number must parse it and handle a null or
     * non-numeric value itself.
     */
    private String voiceServerPort;
    private String voiceFlag;
    private String voiceType;


    public String getAinemoServerHost() {
        return AinemoServerHost;
    }

    /**
     * The field starts with a capital letter and the parameter does not, so the bare assignment
     * writes the field; giving both the same name would make this a self-assignment.
     */
    public void setAinemoServerHost(String ainemoServerHost) {
        AinemoServerHost = ainemoServerHost;
    }

    public String getAinemoServerPublicHost() {
        return AinemoServerPublicHost;
    }

    public void setAinemoServerPublicHost(String ainemoServerPublicHost) {
        AinemoServerPublicHost = ainemoServerPublicHost;
    }

    public String getAsrAppId() {
        return AsrAppId;
    }

    public void setAsrAppId(String asrAppId) {
        AsrAppId = asrAppId;
    }

    public String getAsrLicenseId() {
        return AsrLicenseId;
    }

    public void setAsrLicenseId(String asrLicenseId) {
        AsrLicenseId = asrLicenseId;
    }

    public String getAsrPriKey() {
        return AsrPriKey;
    }

    public void setAsrPriKey(String asrPriKey) {
        AsrPriKey = asrPriKey;
    }

    public String getAsrPubKey() {
        return AsrPubKey;
    }

    public void setAsrPubKey(String asrPubKey) {
        AsrPubKey = asrPubKey;
    }

    public String getBlockChainFlag() {
        return blockChainFlag;
    }

    /**
     * From here on the parameter shares the field's name, so this. is required.
     */
    public void setBlockChainFlag(String blockChainFlag) {
        this.blockChainFlag = blockChainFlag;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVoiceFlag() {
        return voiceFlag;
    }

    public void setVoiceFlag(String voiceFlag) {
        this.voiceFlag = voiceFlag;
    }

    public String getVoiceServerPort() {
        return voiceServerPort;
    }

    public void setVoiceServerPort(String voiceServerPort) {
        this.voiceServerPort = voiceServerPort;
    }

    public String getVoiceServerUrl() {
        return voiceServerUrl;
    }

    public void setVoiceServerUrl(String voiceServerUrl) {
        this.voiceServerUrl = voiceServerUrl;
    }

    public String getVoiceType() {
        return voiceType;
    }

    public void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
    }
}
