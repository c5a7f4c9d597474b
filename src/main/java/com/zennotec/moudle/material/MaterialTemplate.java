/*
 * Represents one material template entry: a catalog and target string, a sort order, a selected
 * flag and several classification codes. It has plain accessors only, and nothing keeps the codes
 * consistent with each other.
 */
package com.zennotec.moudle.material;

/**
 * @Description:材料模板
 */
public class MaterialTemplate {

    public String catalog;
    public String target;
    /**
     * The order is an int that defaults to 0, so unsorted entries tie at the front of an ascending
     * sort.
     */
    public  int order;
    /**
     * The accessors are isSelected() and setSelected(), so bean-style tools see a property called
     * "selected" rather than "isSelected".
     */
    public boolean isSelected;
    //案件类型
    public String najlx;
    /**
     * These codes and the c-prefixed strings below are independent fields, and nothing ties
     * jflxCode to cjflx or najlx to cajlx.
     */
    public String jflxCode;
    public String causeCode;
    public String cay;
    public String cajlx;
    public String cjflx;

    public String getCajlx() {
        return cajlx;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getCauseCode() {
        return causeCode;
    }

    public String getCay() {
        return cay;
    }

    public String getCjflx() {
        return cjflx;
    }

    public String getJflxCode() {
        return jflxCode;
    }

    public String getNajlx() {
        return najlx;
    }

    public int getOrder() {
        return order;
    }

    public String getTarget() {
        return target;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setCajlx(String cajlx) {
        this.cajlx = cajlx;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setCauseCode(String causeCode) {
        this.causeCode = causeCode;
    }

    public void setCay(String cay) {
        this.cay = cay;
    }

    public void setCjflx(String cjflx) {
        this.cjflx = cjflx;
    }

    public void setJflxCode(String jflxCode) {
        this.jflxCode = jflxCode;
    }

    public void setNajlx(String najlx) {
        this.najlx = najlx;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
