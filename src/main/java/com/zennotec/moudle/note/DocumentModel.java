/*
 * Plain holder for five string attributes of a document, each reachable both as a public field and
 * through a getter and setter pair, so callers can use either; nothing is checked, converted or
 * defaulted, so an unset attribute stays null.
 */
package com.zennotec.moudle.note;

public class DocumentModel {
    public String type;
    public String publish;
    public String typeName;
    public String authority;
    public String personSignStatus;

    public String getAuthority() {
        return authority;
    }

    public String getPersonSignStatus() {
        return personSignStatus;
    }

    public String getPublish() {
        return publish;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public void setPersonSignStatus(String personSignStatus) {
        this.personSignStatus = personSignStatus;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

}
