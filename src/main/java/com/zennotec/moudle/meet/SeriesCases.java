/*
 * Holds one case in a series: ajbs, ah, am, ay, jflxmz, jflxmc and a selected flag, with plain
 * accessors. It implements Serializable so instances can pass through Java serialization.
 */
package com.zennotec.moudle.meet;

import java.io.Serializable;

public class SeriesCases implements Serializable {

    public String ajbs;
    public String ah;
    public String am;
    /**
     * ay, jflxmz and jflxmc default to "", while ajbs, ah and am stay null until set.
     */
    public String ay ="";
    public String jflxmz ="";
    public String jflxmc ="";
    /**
     * Selection starts false and is local to this object, exposed as a "selected" bean property
     * through isSelected() and setSelected().
     */
    public boolean isSelected=false;

    public String getAh() {
        return ah;
    }

    public String getAjbs() {
        return ajbs;
    }

    public String getAm() {
        return am;
    }

    public String getAy() {
        return ay;
    }
    public String getJflxmc() {
        return jflxmc;
    }

    public String getJflxmz() {
        return jflxmz;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setAh(String ah) {
        this.ah = ah;
    }

    public void setAjbs(String ajbs) {
        this.ajbs = ajbs;
    }

    public void setAm(String am) {
        this.am = am;
    }

    public void setAy(String ay) {
        this.ay = ay;
    }

    public void setJflxmc(String jflxmc) {
        this.jflxmc = jflxmc;
    }

    public void setJflxmz(String jflxmz) {
        this.jflxmz = jflxmz;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
