/*
 * Stores one certification record's transaction id, content hash, date, description, tamper flag
 * and business system as strings, with plain accessors. It implements Serializable so instances
 * can pass through Java serialization.
 */
package com.zennotec.moudle.material;

import java.io.Serializable;

public class CertifyMaterial implements Serializable {

    public String txId;
    public String contHash;
    public String txDate;
    public String contDescr;
    /**
     * The tamper flag is a String, not a boolean, so callers compare its text and nothing here
     * limits which values appear.
     */
    public String isTemper;
    public String bizSys;

    public String getBizSys() {
        return bizSys;
    }

    public String getContDescr() {
        return contDescr;
    }

    public String getContHash() {
        return contHash;
    }

    public String getIsTemper() {
        return isTemper;
    }

    public String getTxDate() {
        return txDate;
    }

    public String getTxId() {
        return txId;
    }

    public void setBizSys(String bizSys) {
        this.bizSys = bizSys;
    }

    public void setContDescr(String contDescr) {
        this.contDescr = contDescr;
    }

    public void setContHash(String contHash) {
        this.contHash = contHash;
    }

    public void setIsTemper(String isTemper) {
        this.isTemper = isTemper;
    }

    public void setTxDate(String txDate) {
        this.txDate = txDate;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }
}
