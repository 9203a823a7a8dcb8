package com.dorvanor.conference.SPIGlobal.models;

/**
 * One row of an alphabet index: a letter and the list position it jumps to, or null for none.
 */
public class IndexScrollerModel {
    private String key;
    private Integer pos;

    public IndexScrollerModel(String key, Integer pos) {
        this.key = key;
        this.pos = pos;
    }

    public String getKey() {
        return key;
    }

    public Integer getPos() {
        return pos;
    }
}
