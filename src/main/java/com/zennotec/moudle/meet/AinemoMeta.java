/*
 * Holds a conference number and password for a meeting, with plain accessors.
 */
package com.zennotec.moudle.meet;

import java.io.Serializable;

public class AinemoMeta implements Serializable {

    /**
     * AinemoNumber : string
     * AinemoPassword : string
     */


    public String AinemoNumber;
    /**
     * The password defaults to an empty string while the number stays null until set.
     */
    public String AinemoPassword = "";

    public String getAinemoNumber() {
        return AinemoNumber;
    }

    public String getAinemoPassword() {
        return AinemoPassword;
    }

    public void setAinemoNumber(String ainemoNumber) {
        AinemoNumber = ainemoNumber;
    }

    public void setAinemoPassword(String ainemoPassword) {
        AinemoPassword = ainemoPassword;
    }
}
