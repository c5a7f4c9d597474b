/*
 * Holds one set of startup settings as plain string fields: two server hosts, voice and
 * speech-recognition connection values, a video-on-demand URL, a login token and a few flags.
 * Every field is public and also has a getter and setter, so direct field access and the accessors
 * read and write the same state. No method checks, parses or links these values. Every field
 * except extendLoginType stays null until something assigns it.
 */
package com.zennotec.moudle;

public class ConfigData {

    /**
     * The private and public host are separate values, and neither getter falls back to the other
     * when one is null.
     */
    public String AinemoServerHost;
    public String AinemoServerPublicHost;
    public String voiceServerUrl;
    /**
     * The port is kept as text next to the URL and nothing here parses it, so a caller that builds
     * an address from the two must check its format.
     */
    public String voiceServerPort;
    public String voiceType;
    public String voiceFlag;
    public String vodUrl;
    public String AsrAppId;
    public String AsrLicenseId;
    /**
     * The private and public recognition keys are stored exactly as the setter receives them, with
     * no decoding or checks.
     */
    public String AsrPriKey;
    public String AsrPubKey;
    public String token;
    public String enterpriseId;
    /**
     * This is the only field with a default, so getExtendLoginType returns an empty string rather
     * than null until a value is set.
     */
    public String extendLoginType = "";
    public String blockChainFlag;

    public String getAinemoServerHost() {
        return AinemoServerHost;
    }

    public String getAinemoServerPublicHost() {
        return AinemoServerPublicHost;
    }

    public String getAsrAppId() {
        return AsrAppId;
    }

    public String getAsrLicenseId() {
        return AsrLicenseId;
    }

    public String getAsrPriKey() {
        return AsrPriKey;
    }

    public String getAsrPubKey() {
        return AsrPubKey;
    }

    public String getBlockChainFlag() {
        return blockChainFlag;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public String getExtendLoginType() {
        return extendLoginType;
    }

    public String getToken() {
        return token;
    }

    public String getVodUrl() {
        return vodUrl;
    }

    public String getVoiceFlag() {
        return voiceFlag;
    }

    public String getVoiceServerPort() {
        return voiceServerPort;
    }

    public String getVoiceServerUrl() {
        return voiceServerUrl;
    }

    public String getVoiceType() {
        return voiceType;
    }

    /**
     * The setter takes a lower-case parameter name and assigns the capitalised field, which keeps
     * the accessor name matching the field.
     */
    public void setAinemoServerHost(String ainemoServerHost) {
        this.AinemoServerHost = ainemoServerHost;
    }

    public void setAinemoServerPublicHost(String ainemoServerPublicHost) {
        this.AinemoServerPublicHost = ainemoServerPublicHost;
    }

    public void setAsrAppId(String asrAppId) {
        this.AsrAppId = asrAppId;
    }

    public void setAsrLicenseId(String asrLicenseId) {
        this.AsrLicenseId = asrLicenseId;
    }

    public void setAsrPriKey(String asrPriKey) {
        this.AsrPriKey = asrPriKey;
    }

    public void setAsrPubKey(String asrPubKey) {
        this.AsrPubKey = asrPubKey;
    }

    public void setBlockChainFlag(String blockChainFlag) {
        this.blockChainFlag = blockChainFlag;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public void setExtendLoginType(String extendLoginType) {
        this.extendLoginType = extendLoginType;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVodUrl(String vodUrl) {
        this.vodUrl = vodUrl;
    }

    public void setVoiceFlag(String voiceFlag) {
        this.voiceFlag = voiceFlag;
    }

    public void setVoiceServerPort(String voiceServerPort) {
        this.voiceServerPort = voiceServerPort;
    }

    public void setVoiceServerUrl(String voiceServerUrl) {
        this.voiceServerUrl = voiceServerUrl;
    }

    public void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
    }
}
