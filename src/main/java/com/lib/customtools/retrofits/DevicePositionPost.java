/*
 * Carries five text values, username, code, tgst, tgsv and pass, set together by the constructor
 * and read or replaced individually through plain getters and setters.
 */
package com.lib.customtools.retrofits;

public class DevicePositionPost {
    private String username;
    private String code;
    private String tgst;
    private String tgsv;
    private String pass;

    /**
     * All five parameters are Strings, so arguments swapped by mistake still compile; the order is
     * username, code, tgst, tgsv, pass.
     */
    public DevicePositionPost(String username, String code, String tgst, String tgsv, String pass) {
        this.username = username;
        this.code = code;
        this.tgst = tgst;
        this.tgsv = tgsv;
        this.pass = pass;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTgst() {
        return tgst;
    }

    public void setTgst(String tgst) {
        this.tgst = tgst;
    }

    public String getTgsv() {
        return tgsv;
    }

    public void setTgsv(String tgsv) {
        this.tgsv = tgsv;
    }

    /**
     * Returns the pass value exactly as stored, with no masking or encoding.
     */
    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
