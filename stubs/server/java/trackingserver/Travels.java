// Stand-in for the tracking server's travel endpoints (the real server can't be had): the travels,
// their track days and their points (with photos) that an account sends are kept and given back.
// Answers are the codes, "1000 <id>" texts and JSON the app's TravelManager, HTTPThreadImpl and
// PointActivityViewModel read. Codes: 1001 wrong login, 1002 bad data (or a travel name the account
// already uses), 1004 empty file, 1005 unreadable file, 1006 a travel of another account,
// 1007 no such travel or point.
package trackingserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import trackingserver.Accounts.Account;
import trackingserver.TrackingServer.Request;

import static trackingserver.TrackingServer.json;
import static trackingserver.TrackingServer.text;

public class Travels {

    public static class Travel {
        public int id, pvt, pvtcomm, premode, premodeswitch, sendtype, interval, sendcomm, view, finished;
        public String owner, name, chatcode = "", bbox = "";
        public final List<Point> points = new ArrayList<>();
    }

    /** A track point (type 0) or a point of the travel (1, 2, text 2, photo 3). */
    public static class Point {
        public int id, type, day, begin, azimuth, icon;
        public long time;
        public double lat, lon, alt, speed;
        public String name = "", desc = "", file = "";
        public byte[] photo;
    }

    /** A zip of the legacy upload (upkmlwpt_api.php). */
    public static class Zip {
        public String owner, trackName, timeZone;
        public byte[] data;
    }

    private final TrackingServer server;
    private final List<Travel> travels = new ArrayList<>();
    public final List<Zip> zips = new ArrayList<>();
    /** Site ids of travels are above 100: the app's smaller numbers are codes. */
    private int nextTravelId = 101, nextPointId = 1;

    Travels(TrackingServer server) {
        this.server = server;
    }

    void addEndpoints() {
        server.add("/trip_app_list.php", this::list);
        server.add("/uplgtdata.php", this::upload);
        server.add("/phpb/lgtpoint.php", this::point);
        server.add("/getday.php", this::days);
        server.add("/viewer_coos_track_more.php", this::track);
        server.add("/phpb/deletePoint.php", this::deleteTrack);
        server.add("/upkmlwpt_api.php", this::zip);
    }

    /** The travels of the account, by name. */
    public List<Travel> of(String login) {
        synchronized (server) {
            List<Travel> list = new ArrayList<>();
            for (Travel t : travels)
                if (t.owner.equals(login)) list.add(t);
            return list;
        }
    }

    private Account signedIn(Request r) {
        Account a = server.accounts.get(r.get("username"));
        return a != null && a.passmd.equals(r.get("passmd")) ? a : null;
    }

    private Travel travel(int id) {
        for (Travel t : travels)
            if (t.id == id) return t;
        return null;
    }

    /** The account's travel of the request's id, or the code why there is none. */
    private Object travel(Request r, Account a) {
        Travel t = travel(number(r.get("id")));
        if (t == null) return 1007;
        return t.owner.equals(a.login) ? t : (Object) 1006;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double real(String s) {
        return Double.parseDouble(s.trim());
    }

    private static byte[] error(int code) {
        return text("[" + json("result", code) + "]");
    }

    private static String travelJson(Travel t) {
        return json("id", t.id, "name", t.name, "pvt", t.pvt, "pvtcomm", t.pvtcomm, "premode", t.premode,
                "premodeswitch", t.premodeswitch, "sendtype", t.sendtype, "interval", t.interval, "sendcomm", t.sendcomm,
                "chatcode", t.chatcode, "view", t.view, "finished", t.finished, "bbox", t.bbox);
    }

    /** trip_app_list.php: the account's travels, or the one of "id". */
    private byte[] list(Request r) {
        Account a = signedIn(r);
        if (a == null) return error(1001);
        List<Travel> list = of(a.login);
        if (!r.get("id").isEmpty()) {
            Object t = travel(r, a);
            if (t instanceof Integer) return error((Integer) t);
            list = List.of((Travel) t);
        }
        StringBuilder sb = new StringBuilder("[");
        for (Travel t : list)
            sb.append(sb.length() > 1 ? "," : "").append(travelJson(t));
        return text(sb.append(']').toString());
    }

    /**
     * tparam.php act=trip_save: creates (id below 1) or changes a travel, "1000 <id>";
     * act=trip_finish: sets its finished state only.
     */
    byte[] tparam(Request r, Account a) {
        String act = r.get("act");
        int id = number(r.get("id"));
        Travel t;
        if (act.equals("trip_save") && id < 1) {
            t = new Travel();
            t.owner = a.login;
        } else {
            Object found = travel(r, a);
            if (found instanceof Integer) return text(found.toString());
            t = (Travel) found;
        }
        if (act.equals("trip_save")) {
            String name = r.get("name").trim();
            if (name.isEmpty()) return text("1002");
            for (Travel other : of(a.login))
                if (other != t && other.name.equalsIgnoreCase(name)) return text("1002");
            t.name = name;
            t.pvt = number(r.get("pvt"));
            t.pvtcomm = number(r.get("pvtcomm"));
            t.premode = number(r.get("premode"));
            t.premodeswitch = number(r.get("premodeswitch"));
            t.sendtype = number(r.get("sendtype"));
            t.interval = number(r.get("interval"));
            t.sendcomm = number(r.get("sendcomm"));
            t.view = number(r.get("view"));
            t.bbox = r.get("bbox");
            if (!r.get("chat").equals("1")) t.chatcode = "";
            else if (t.chatcode.isEmpty()) t.chatcode = server.code();
            if (t.id == 0) {
                t.id = nextTravelId++;
                travels.add(t);
            }
        }
        t.finished = number(r.get("finished"));
        return text("1000 " + t.id);
    }

    /** uplgtdata.php: track points of a travel, one "time;day;begin;lat;lon;alt;speed;azimuth" line each. */
    private byte[] upload(Request r) {
        Account a = signedIn(r);
        if (a == null) return text("1001");
        Object t = travel(r, a);
        if (t instanceof Integer) return text(t.toString());
        List<Point> points = new ArrayList<>();
        try {
            for (String line : r.get("data").split("\n")) {
                String[] f = line.split(";");
                Point p = new Point();
                p.time = Long.parseLong(f[0]);
                p.day = number(f[1]);
                p.begin = number(f[2]);
                p.lat = real(f[3]);
                p.lon = real(f[4]);
                p.alt = real(f[5]);
                p.speed = real(f[6]);
                p.azimuth = number(f[7]);
                points.add(p);
            }
        } catch (RuntimeException e) {
            return text("1002");
        }
        for (Point p : points) {
            p.id = nextPointId++;
            ((Travel) t).points.add(p);
        }
        return text("1000 " + points.size());
    }

    private Point point(Travel t, int id) {
        for (Point p : t.points)
            if (p.id == id && p.type != 0) return p;
        return null;
    }

    private String pointJson(Point p, String host) {
        return json("id", p.id, "type", p.type, "day", p.day, "time", p.time, "begin", p.begin, "lat", p.lat, "lon", p.lon,
                "alt", p.alt, "speed", p.speed, "azimuth", p.azimuth, "name", p.name, "desc", p.desc, "icon", p.icon,
                "file", p.file, "photo", p.photo == null ? "" : "https://" + host + "/phpb/lgtpoint.php?act=photo&id=" + p.id);
    }

    /**
     * lgtpoint.php: act=setpoint adds (pointid 0) or changes a point, with the photo file part "photo",
     * "1000 <pointid>"; getpoint gives it as JSON with its photo's URL; delpoint; photo gives the JPEG.
     */
    private byte[] point(Request r) {
        String act = r.get("act");
        if (act.equals("photo")) {
            for (Travel t : travels) {
                Point p = point(t, number(r.get("id")));
                if (p != null) return p.photo;
            }
            return null;
        }
        Account a = signedIn(r);
        if (a == null) return text(act.equals("getpoint") ? json("result", 1001) : "1001");
        Object found = travel(r, a);
        if (found instanceof Integer) return text(act.equals("getpoint") ? json("result", found) : found.toString());
        Travel t = (Travel) found;
        int id = number(r.get("pointid"));
        Point p = point(t, id);
        if (act.equals("setpoint")) {
            if (id != 0 && p == null) return text("1007");
            if (p == null) {
                p = new Point();
                p.id = nextPointId++;
                t.points.add(p);
            }
            try {
                p.type = number(r.get("type"));
                p.day = number(r.get("day"));
                p.time = Long.parseLong(r.get("time"));
                p.lat = real(r.get("lat"));
                p.lon = real(r.get("lon"));
                p.alt = real(r.get("alt"));
            } catch (RuntimeException e) {
                return text("1002");
            }
            p.name = r.get("name");
            p.desc = r.get("desc");
            p.icon = number(r.get("icon"));
            if (r.files.containsKey("photo")) {
                p.photo = r.files.get("photo");
                p.file = r.get("photo");
            }
            return text("1000 " + p.id);
        }
        if (p == null) return text(act.equals("getpoint") ? json("result", 1007) : "1007");
        if (act.equals("getpoint"))
            return text(pointJson(p, r.host).replaceFirst("\\{", "{\"result\":1000,"));
        if (act.equals("delpoint")) {
            t.points.remove(p);
            return text("1000");
        }
        return null;
    }

    /** getday.php: the days of a travel, [{"day":1,"points":N},...]. */
    private byte[] days(Request r) {
        Account a = signedIn(r);
        if (a == null) return error(1001);
        Object t = travel(r, a);
        if (t instanceof Integer) return error((Integer) t);
        Map<Integer, Integer> days = new TreeMap<>();
        for (Point p : ((Travel) t).points)
            days.merge(p.day, 1, Integer::sum);
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<Integer, Integer> day : days.entrySet())
            sb.append(sb.length() > 1 ? "," : "").append(json("day", day.getKey(), "points", day.getValue()));
        return text(sb.append(']').toString());
    }

    /** viewer_coos_track_more.php: all points of one day of a travel, by time. */
    private byte[] track(Request r) {
        Account a = signedIn(r);
        if (a == null) return error(1001);
        Object t = travel(r, a);
        if (t instanceof Integer) return error((Integer) t);
        List<Point> points = new ArrayList<>();
        for (Point p : ((Travel) t).points)
            if (p.day == number(r.get("day"))) points.add(p);
        points.sort((p, q) -> Long.compare(p.time, q.time));
        StringBuilder sb = new StringBuilder("[");
        for (Point p : points)
            sb.append(sb.length() > 1 ? "," : "").append(pointJson(p, r.host));
        return text(sb.append(']').toString());
    }

    /** deletePoint.php: removes the track points (type 0) of one day, "1000 <count>". */
    private byte[] deleteTrack(Request r) {
        Account a = signedIn(r);
        if (a == null) return text("1001");
        Object t = travel(r, a);
        if (t instanceof Integer) return text(t.toString());
        int before = ((Travel) t).points.size();
        ((Travel) t).points.removeIf(p -> p.type == 0 && p.day == number(r.get("day")));
        return text("1000 " + (before - ((Travel) t).points.size()));
    }

    /** upkmlwpt_api.php: the legacy zip upload, file part "filename". */
    private byte[] zip(Request r) {
        Account a = signedIn(r);
        if (a == null) return text("1001");
        byte[] data = r.files.get("filename");
        if (data == null || data.length == 0) return text("1004");
        if (data.length < 4 || data[0] != 'P' || data[1] != 'K') return text("1005");
        Zip zip = new Zip();
        zip.owner = a.login;
        zip.trackName = r.get("track_name");
        zip.timeZone = r.get("timezone");
        zip.data = data;
        zips.add(zip);
        return text("1000");
    }
}
