package com.zennotec.basic.socket;

import java.util.HashMap;
import java.util.Map;

/**
 * The "content" part of a socket message: its type (START, END, MUTE, VOICEINFO ...) and its
 * data. Parsed by fastjson from incoming messages and posted on the default EventBus; also built
 * to send. data is never null: a new instance, or a message without data, has an empty mutable
 * map, so getData().put(..) and getData().containsKey(..) always work.
 */
public class ContentSocket {
    private String type;
    private Map<String, Object> data = new HashMap<>();

    public ContentSocket() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Null is replaced by a new empty map.
     */
    public void setData(Map<String, Object> data) {
        this.data = data == null ? new HashMap<String, Object>() : data;
    }
}
