/*
 * Holds one position report for a device as 48 text values and hands them back unchanged through
 * getters and setters. Values enter either all at once through the positional constructor or one
 * at a time through setters, and every getter returns the field as last stored, so null or empty
 * text passes straight through. No field is parsed, validated or derived from another, so any
 * conversion to numbers, dates or flags belongs to the caller. Four accessor pairs use names that
 * differ from their fields: lat, lng, d and t are reached through the latitude, longitude, date
 * and time accessors.
 */
package com.lib.customtools.retrofits;

/**
 * The only constructor takes every field, so Java supplies no no-argument constructor and each
 * instance must be built with all 48 values; setters can then replace single values.
 */
public class DevicePosition {
    /**
     * Each field holds exactly the text the constructor or a later setter gave it, null included;
     * nothing in this class trims or checks it.
     */
    private String code;
    private String id;
    /**
     * Read and written through getLatitude and setLatitude rather than through accessors named
     * after the field.
     */
    private String lat;
    /**
     * Read and written through getLongitude and setLongitude.
     */
    private String lng;
    private String speed;
    private String azimuth;
    /**
     * Filled from the constructor's date parameter and reached through getDate and setDate.
     */
    private String d;
    /**
     * Filled from the constructor's time parameter and reached through getTime and setTime.
     */
    private String t;
    private String altitude;
    private String battery;
    private String gpsaccuracy;
    private String mcc;
    private String mnc;
    private String lac;
    private String cellid;
    private String act;
    private String device;
    private String temper;
    private String gpslbs;
    private String gsmlevel;
    private String intsend;
    private String intsendotl;
    private String btxt;
    private String sos;
    private String repid;
    private String reptype;
    private String devid;
    /**
     * in1 to in9 are nine independent values with identical handling; none is combined with
     * another.
     */
    private String in1;
    private String in2;
    private String in3;
    private String in4;
    private String in5;
    private String in6;
    private String in7;
    private String in8;
    private String in9;
    private String utc;
    private String bigdata;
    /**
     * The underscore carries over into the accessor names getDiff_time and setDiff_time.
     */
    private String diff_time;
    /**
     * odometr, odometr1 and odometr2 are stored separately; no accessor sums or compares them.
     */
    private String odometr;
    private String odometr1;
    private String odometr2;
    private String unixtime;
    private String pid;
    private String cdev;
    private String extsbattery;
    private String inttemper;
    private String perbattery;

    public String getCode() {
        // The call before the return leaves the field unchanged, so this getter, like every other
        // one here, returns null when nothing was stored.
        setNullable(code);
        return code;
    }

    /**
     * Overwrites the previous value with no checks, so null or an empty string is stored as given;
     * every other setter behaves the same way.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String  getId() {
        setNullable(id);
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the lat field; because the accessor name and the field name differ, a search for one
     * name does not find the other.
     */
    public String getLatitude() {
        setNullable(lat);
        return lat;
    }

    public void setLatitude(String lat) {
        this.lat = lat;
    }

    /**
     * Returns the lng field as stored, with no conversion to a number.
     */
    public String getLongitude () {
        setNullable(lng);
        return lng;
    }

    public void setLongitude (String lng) {
        this.lng = lng;
    }

    public String getSpeed() {
        setNullable(speed);
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getAzimuth() {
        setNullable(azimuth);
        return azimuth;
    }

    public void setAzimuth(String azimuth) {
        this.azimuth = azimuth;
    }

    /**
     * Returns the d field, which the constructor fills from its date argument.
     */
    public String getDate() {
        setNullable(d);
        return d;
    }

    public void setDate(String date) {
        this.d = date;
    }

    /**
     * Returns the t field, which the constructor fills from its time argument.
     */
    public String getTime() {
        setNullable(t);
        return t;
    }

    public void setTime(String time) {
        this.t = time;
    }

    public String getAltitude() {
        setNullable(altitude);
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getBattery() {
        setNullable(battery);
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getGpsaccuracy() {
        setNullable(gpsaccuracy);
        return gpsaccuracy;
    }

    public void setGpsaccuracy(String gpsaccuracy) {
        this.gpsaccuracy = gpsaccuracy;
    }

    /**
     * Returns mcc as text; mnc, lac and cellid have matching accessors and are likewise stored
     * without being combined.
     */
    public String getMcc() {
        setNullable(mcc);
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        setNullable(mnc);
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getLac() {
        setNullable(lac);
        return lac;
    }

    public void setLac(String lac) {
        this.lac = lac;
    }

    public String getCellid() {
        setNullable(cellid);
        return cellid;
    }

    public void setCellid(String cellid) {
        this.cellid = cellid;
    }

    public String getAct() {
        setNullable(act);
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getDevice() {
        setNullable(device);
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getTemper() {
        setNullable(temper);
        return temper;
    }

    public void setTemper(String temper) {
        this.temper = temper;
    }

    public String getGpslbs() {
        setNullable(gpslbs);
        return gpslbs;
    }

    public void setGpslbs(String gpslbs) {
        this.gpslbs = gpslbs;
    }

    public String getGsmlevel() {
        setNullable(gsmlevel);
        return gsmlevel;
    }

    public void setGsmlevel(String gsmlevel) {
        this.gsmlevel = gsmlevel;
    }

    public String getIntsend() {
        setNullable(intsend);
        return intsend;
    }

    public void setIntsend(String intsend) {
        this.intsend = intsend;
    }

    public String getIntsendotl() {
        setNullable(intsendotl);
        return intsendotl;
    }

    public void setIntsendotl(String intsendotl) {
        this.intsendotl = intsendotl;
    }

    public String getBtxt() {
        setNullable(btxt);
        return btxt;
    }

    public void setBtxt(String btxt) {
        this.btxt = btxt;
    }

    public String getSos() {
        setNullable(sos);
        return sos;
    }

    public void setSos(String sos) {
        this.sos = sos;
    }

    public String getRepid() {
        setNullable(repid);
        return repid;
    }

    public void setRepid(String repid) {
        this.repid = repid;
    }

    public String getReptype() {
        setNullable(reptype);
        return reptype;
    }

    public void setReptype(String reptype) {
        this.reptype = reptype;
    }

    /**
     * Returns devid, which is kept separately from id, device and cdev; no code here keeps them in
     * agreement.
     */
    public String getDevid() {
        setNullable(devid);
        return devid;
    }

    public void setDevid(String devid) {
        this.devid = devid;
    }

    /**
     * Returns in1 untouched; getIn2 through getIn9 follow the same pattern for their own fields.
     */
    public String getIn1() {
        setNullable(in1);
        return in1;
    }

    public void setIn1(String in1) {
        this.in1 = in1;
    }

    public String getIn2() {
        setNullable(in2);
        return in2;
    }

    public void setIn2(String in2) {
        this.in2 = in2;
    }

    public String getIn3() {
        setNullable(in3);
        return in3;
    }

    public void setIn3(String in3) {
        this.in3 = in3;
    }

    public String getIn4() {
        setNullable(in4);
        return in4;
    }

    public void setIn4(String in4) {
        this.in4 = in4;
    }

    public String getIn5() {
        setNullable(in5);
        return in5;
    }

    public void setIn5(String in5) {
        this.in5 = in5;
    }

    public String getIn6() {
        setNullable(in6);
        return in6;
    }

    public void setIn6(String in6) {
        this.in6 = in6;
    }

    public String getIn7() {
        setNullable(in7);
        return in7;
    }

    public void setIn7(String in7) {
        this.in7 = in7;
    }

    public String getIn8() {
        setNullable(in8);
        return in8;
    }

    public void setIn8(String in8) {
        this.in8 = in8;
    }

    public String getIn9() {
        setNullable(in9);
        return in9;
    }

    public void setIn9(String in9) {
        this.in9 = in9;
    }

    public String getUtc() {
        setNullable(utc);
        return utc;
    }

    public void setUtc(String utc) {
        this.utc = utc;
    }

    public String getBigdata() {
        setNullable(bigdata);
        return bigdata;
    }

    public void setBigdata(String bigdata) {
        this.bigdata = bigdata;
    }

    public String getDiff_time() {
        setNullable(diff_time);
        return diff_time;
    }

    public void setDiff_time(String diff_time) {
        this.diff_time = diff_time;
    }

    public String getOdometr() {
        setNullable(odometr);
        return odometr;
    }

    public void setOdometr(String odometr) {
        this.odometr = odometr;
    }

    public String getOdometr1() {
        setNullable(odometr1);
        return odometr1;
    }

    public void setOdometr1(String odometr1) {
        this.odometr1 = odometr1;
    }

    public String getOdometr2() {
        setNullable(odometr2);
        return odometr2;
    }

    public void setOdometr2(String odometr2) {
        this.odometr2 = odometr2;
    }

    /**
     * Returns the unixtime text as stored; nothing here converts it or relates it to utc, date or
     * time.
     */
    public String getUnixtime() {
        setNullable(unixtime);
        return unixtime;
    }

    public void setUnixtime(String unixtime) {
        this.unixtime = unixtime;
    }

    public String getPid() {
        setNullable(pid);
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCdev() {
        setNullable(cdev);
        return cdev;
    }

    public void setCdev(String cdev) {
        this.cdev = cdev;
    }

    public String getExtsbattery() {
        setNullable(extsbattery);
        return extsbattery;
    }

    public void setExtsbattery(String extsbattery) {
        this.extsbattery = extsbattery;
    }

    public String getInttemper() {
        setNullable(inttemper);
        return inttemper;
    }

    public void setInttemper(String inttemper) {
        this.inttemper = inttemper;
    }

    public String getPerbattery() {
        setNullable(perbattery);
        return perbattery;
    }

    public void setPerbattery(String perbattery) {
        this.perbattery = perbattery;
    }

    /**
     * Assigns all 48 arguments to fields by position, in the same order as the field declarations.
     * Because every parameter is a String, passing two arguments in the wrong order still
     * compiles: swapping the date and time arguments, for example, stores the time text in d, so
     * getDate later returns the time.
     */
    public DevicePosition(String code, String id, String lat, String lng, String speed, String azimuth, String date, String time, String altitude, String battery, String gpsaccuracy, String mcc, String mnc, String lac, String cellid, String act, String device, String temper, String gpslbs, String gsmlevel, String intsend, String intsendotl, String btxt, String sos, String repid, String reptype, String devid, String in1, String in2, String in3, String in4, String in5, String in6, String in7, String in8, String in9, String utc, String bigdata, String diff_time, String odometr, String odometr1, String odometr2, String unixtime, String pid, String cdev, String extsbattery, String inttemper, String perbattery) {
        // Each argument is stored directly as the given reference, with no null check.
        this.code = code;
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.speed = speed;
        this.azimuth = azimuth;
        // The date and time parameters land in the short-named fields d and t, so these parameter
        // names do not match the fields they fill.
        this.d = date;
        this.t = time;
        this.altitude = altitude;
        this.battery = battery;
        this.gpsaccuracy = gpsaccuracy;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cellid = cellid;
        this.act = act;
        this.device = device;
        this.temper = temper;
        this.gpslbs = gpslbs;
        this.gsmlevel = gsmlevel;
        this.intsend = intsend;
        this.intsendotl = intsendotl;
        this.btxt = btxt;
        this.sos = sos;
        this.repid = repid;
        this.reptype = reptype;
        this.devid = devid;
        this.in1 = in1;
        this.in2 = in2;
        this.in3 = in3;
        this.in4 = in4;
        this.in5 = in5;
        this.in6 = in6;
        this.in7 = in7;
        this.in8 = in8;
        this.in9 = in9;
        this.utc = utc;
        this.bigdata = bigdata;
        this.diff_time = diff_time;
        this.odometr = odometr;
        this.odometr1 = odometr1;
        this.odometr2 = odometr2;
        this.unixtime = unixtime;
        this.pid = pid;
        this.cdev = cdev;
        this.extsbattery = extsbattery;
        this.inttemper = inttemper;
        this.perbattery = perbattery;
    }

    // Does nothing; values are returned as they are.
    private void setNullable(String str) {
    }
}
