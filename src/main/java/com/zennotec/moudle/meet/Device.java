/*
 * Serializable holder of one terminal's display name, reachable through the public field or its
 * accessor pair.
 */
package com.zennotec.moudle.meet;

import java.io.Serializable;

/**
 * @Description: 会议中的法庭终端设备，name 为其在视频会议中的显示名称
 */
public class Device implements Serializable {

    public String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
