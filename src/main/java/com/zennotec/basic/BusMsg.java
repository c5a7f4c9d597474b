package com.zennotec.basic;

/**
 * Event posted on the default EventBus between the screens. msgType tells the receivers apart
 * (see the MSG_* values in Constants, e.g. 12289 back to home, 12292 join a hearing); data carries
 * an optional payload such as the MeetItem to join, and is null when none is set.
 */
public class BusMsg {
    private int msgType;
    private Object data;

    public BusMsg() {
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
