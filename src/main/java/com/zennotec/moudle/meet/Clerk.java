/*
 * Holds one jury member's id, reserve id, title, mark and name as strings, with plain getters and
 * setters and no checks.
 */
package com.zennotec.moudle.meet;

import java.io.Serializable;

public class Clerk implements Serializable {

    /**
     * juryId : string
     * juryReserveId : string
     * juryTitle : string
     * juryMark : string
     * juryName : string
     */


    public String juryId;
    /**
     * The reserve id is stored as given, and nothing here checks that it matches any meeting.
     */
    public String juryReserveId;
    public String juryTitle;
    public String juryMark;
    public String juryName;

    public String getJuryId() {
        return juryId;
    }

    public String getJuryMark() {
        return juryMark;
    }

    public String getJuryName() {
        return juryName;
    }

    public String getJuryReserveId() {
        return juryReserveId;
    }

    public String getJuryTitle() {
        return juryTitle;
    }

    public void setJuryId(String juryId) {
        this.juryId = juryId;
    }

    public void setJuryMark(String juryMark) {
        this.juryMark = juryMark;
    }

    public void setJuryName(String juryName) {
        this.juryName = juryName;
    }

    public void setJuryReserveId(String juryReserveId) {
        this.juryReserveId = juryReserveId;
    }

    public void setJuryTitle(String juryTitle) {
        this.juryTitle = juryTitle;
    }
}
