// Stand-in for the tracking server's account endpoints (the real server can't be had): accounts
// registered through it, login checked against the MD5 of the password, devices, password restore.
// Answers are the codes and JSON the app reads (see the app's Connection, DeviceViewModel, Country,
// RestoreViewModel).
package trackingserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import trackingserver.TrackingServer.Json;
import trackingserver.TrackingServer.Request;

import static trackingserver.TrackingServer.json;
import static trackingserver.TrackingServer.text;

public class Accounts {

    public static class Account {
        public String login, passmd, email, hostname, code;
        public boolean confirmed;
        /** Second-step code of the login; empty: no second step. */
        public String twoStep = "";
        public String token = "";
        public int balance;
        public final List<Device> devices = new ArrayList<>();
    }

    public static class Device {
        public String imei, name, dt;
        public int model, testdev;
        public boolean paid;
    }

    /** The server names of the stand-in (the monitoring platforms it knows). */
    static final String[] SITES = {"mainsite.example", "mainsite-ru.example", "apisite.example"};
    /** Tariff of every account, in cents: test trackers are free, paid ones cost TARIFF_COST a month. */
    static final int TARIFF_ID = 5, TARIFF_COST = 100;
    static final String TARIFF_NAME = "Standard", CURRENCY = "USD", COUNTRY = "us";
    static final String COUNTRIES = "[" + json("code", "us", "country", "United States", "defvlt", "USD", "vlt", new Json("[\"USD\"]"))
            + "," + json("code", "de", "country", "Germany", "defvlt", "EUR", "vlt", new Json("[\"EUR\",\"USD\"]"))
            + "," + json("code", "ru", "country", "Russia", "defvlt", "RUB", "vlt", new Json("[\"RUB\",\"USD\"]")) + "]";

    private final TrackingServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Password restores by the code given to the app: login and the code mailed to the user. */
    private final Map<String, String[]> restores = new HashMap<>();

    Accounts(TrackingServer server) {
        this.server = server;
    }

    void addEndpoints() {
        server.add("/regacc.php", this::register);
        server.add("/regaccend.php", this::confirm);
        server.add("/regaccresend.php", this::resendCode);
        server.add("/regaccchecenabled.php", this::registrationState);
        server.add("/regacccheckserver.php", this::checkServer);
        server.add("/rttcheckuser.php", this::checkUser);
        server.add("/rttinfo.php", this::info);
        server.add("/regdevice.php", this::regDevice);
        server.add("/viewer_devices.php", this::devices);
        server.add("/phpb/tparam.php", this::tparam);
    }

    public Account get(String login) {
        synchronized (server) {
            return accounts.get(login);
        }
    }

    /** An account as regacc.php and regaccend.php make it, confirmed. */
    public Account add(String login, String password, String email) {
        synchronized (server) {
            Account a = new Account();
            a.login = login;
            a.passmd = md5(password);
            a.email = email;
            a.hostname = "";
            a.confirmed = true;
            accounts.put(login, a);
            return a;
        }
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isSite(String name) {
        for (String site : SITES)
            if (site.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** The account of username (or login) with the right passmd, or null. */
    private Account signedIn(Request r) {
        Account a = accounts.get(r.params.containsKey("login") ? r.get("login") : r.get("username"));
        return a != null && a.passmd.equals(r.get("passmd")) ? a : null;
    }

    private Account owner(String imei) {
        for (Account a : accounts.values())
            for (Device d : a.devices)
                if (d.imei.equals(imei)) return a;
        return null;
    }

    private Device device(Account a, String imei) {
        for (Device d : a.devices)
            if (d.imei.equals(imei)) return d;
        return null;
    }

    private Device addDevice(Account a, String imei, String name, int model, int testdev) {
        Device d = new Device();
        d.imei = imei;
        d.name = name;
        d.model = model;
        d.testdev = testdev;
        d.dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        a.devices.add(d);
        return d;
    }

    private void sendCode(Account a) {
        a.code = server.code();
        server.mail(a.email, "Registration code for " + a.login + ": " + a.code);
    }

    private byte[] register(Request r) {
        String login = r.get("username"), password = r.get("passwd"), email = r.get("email"), host = r.get("hostname");
        if (accounts.containsKey(login)) return text("1001");
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email)) return text("1002");
        if (!login.matches("[a-z0-9_.-]{3,40}")) return text("1003");
        if (password.length() < 3) return text("1004");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return text("1005");
        if (!host.isEmpty() && !isSite(host)) return text("1006");
        Account a = add(login, password, email);
        a.hostname = host;
        a.confirmed = false;
        sendCode(a);
        return text("1000");
    }

    private byte[] confirm(Request r) {
        Account a = accounts.get(r.get("username"));
        if (a == null) return text("1003");
        if (a.confirmed) return text("1004");
        if (!a.code.equals(r.get("n"))) return text("1001");
        a.confirmed = true;
        return text("1000");
    }

    private byte[] resendCode(Request r) {
        Account a = signedIn(r);
        if (a == null) return text("1001");
        if (a.confirmed) return text("1002");
        sendCode(a);
        return text("1000");
    }

    private byte[] registrationState(Request r) {
        Account a = accounts.get(r.get("username"));
        if (a == null) return text("1002");
        if (!a.passmd.equals(r.get("passmd"))) return text("1003");
        return text(a.confirmed ? "1001" : "1000");
    }

    private byte[] checkServer(Request r) {
        if (!isSite(r.get("hostname"))) return text("1001");
        if (!r.get("username").isEmpty() && signedIn(r) == null) return text("1004");
        return text("1000");
    }

    private byte[] checkUser(Request r) {
        Account a = signedIn(r);
        if (a == null) return text("1001");
        if (!a.confirmed) return text("1003");
        if (!a.twoStep.isEmpty() && !a.twoStep.equals(r.get("gapass"))) return text("1005");
        if (!a.hostname.isEmpty()) return text("1000 " + a.hostname);
        return text("1000 " + (r.host.equals("mainsite-ru.example") ? "mainsite-ru.example" : "mainsite.example"));
    }

    private int imeiState(Account a, String imei) {
        Account owner = owner(imei);
        return owner == null ? 1104 : owner == a ? 1102 : 1103;
    }

    private byte[] info(Request r) {
        Account a = signedIn(r);
        if (a == null) return text(json("result", 1001));
        return text(json("result", 1000, "tarfree", 0, "tarid", TARIFF_ID, "tarcost", TARIFF_COST, "tarname", TARIFF_NAME,
                "balance", a.balance, "vlt", CURRENCY, "cc", COUNTRY, "rst", "", "cdev", a.devices.size(),
                "checkimei", imeiState(a, r.get("imei")), "apppass", "", "tarpay", TARIFF_COST));
    }

    private byte[] regDevice(Request r) {
        String imei = r.get("imei");
        if (r.get("action").equals("checkimei")) return text(String.valueOf(imeiState(signedIn(r), imei)));
        Account a = signedIn(r);
        if (a == null) return text("1001");
        if (imei.isEmpty()) return text("1006");
        if (owner(imei) != null) return text("1002");
        if (r.get("pay").equals("1") && a.balance < TARIFF_COST) return text("1003");
        addDevice(a, imei, imei, 0, 0).paid = r.get("pay").equals("1");
        return text("1000");
    }

    private byte[] devices(Request r) {
        Account a = signedIn(r);
        if (a == null) return text(json("result", "error", "code", 1001));
        StringBuilder data = new StringBuilder("[");
        for (Device d : a.devices) {
            if (data.length() > 1) data.append(',');
            data.append(json("imei", d.imei, "name", d.name, "testdev", d.testdev, "dt", d.dt));
        }
        return text(json("result", "ok", "Data", new Json(data.append(']').toString())));
    }

    private static byte[] tparamResult(Object... pairs) {
        return text("[" + json(pairs) + "]");
    }

    private byte[] tparam(Request r) {
        String act = r.get("act");
        if (act.equals("get_countries"))
            return text("[" + json("result", 1000, "cc", COUNTRY, "defvlt", CURRENCY, "vlt", new Json("[\"USD\"]")) + "," + COUNTRIES.substring(1));
        if (act.equals("getpass")) return restorePassword(r);
        Account a = signedIn(r);
        if (act.equals("settoken")) {
            if (a == null) return text("1001");
            a.token = r.get("apptoken");
            return text("1000");
        }
        if (a == null) return tparamResult("result", 1001);
        String imei = r.get("imei");
        if (act.equals("tracker_add")) {
            if (imei.isEmpty()) return tparamResult("result", 1007);
            if (r.get("name").trim().isEmpty()) return tparamResult("result", 1008);
            if (owner(imei) != null) return tparamResult("result", 1005);
            int test = r.get("testdevice").equals("1") ? 1 : 0;
            if (test == 0 && a.balance < TARIFF_COST) return tparamResult("result", 1003);
            Device d = addDevice(a, imei, r.get("name"), Integer.parseInt(r.get("model").isEmpty() ? "0" : r.get("model")), test);
            if (test == 0) {
                a.balance -= TARIFF_COST;
                d.paid = true;
            }
            return tparamResult("result", 1000, "imei", imei, "dt", d.dt);
        }
        if (act.equals("tracker_enable")) {
            Device d = device(a, imei);
            if (d == null) return tparamResult("result", 1018);
            if (a.balance < TARIFF_COST) return tparamResult("result", 1003);
            a.balance -= TARIFF_COST;
            d.paid = true;
            d.testdev = 0;
            return tparamResult("result", 1000, "balance", a.balance);
        }
        if (act.equals("trip_save") || act.equals("trip_finish")) return server.travels.tparam(r, a);
        return tparamResult("result", 1033);
    }

    /** getpass: mod=1 sends a code to the user's e-mail and gives the app a request code; then tpassd, p, passwd. */
    private byte[] restorePassword(Request r) {
        if (r.get("mod").equals("1")) {
            String name = r.get("getusername");
            Account a = accounts.get(name);
            for (Account b : accounts.values())
                if (a == null && b.email.equalsIgnoreCase(name)) a = b;
            if (a == null) return tparamResult("result", name.contains("@") ? 1009 : 1002);
            String request = server.code() + server.code(), mailed = server.code();
            restores.put(request, new String[]{a.login, mailed});
            server.mail(a.email, "Password restore code for " + a.login + ": " + mailed);
            return tparamResult("code", request, "username", a.login, "result", 1000);
        }
        String[] restore = restores.get(r.get("tpassd"));
        if (restore == null) return tparamResult("result", 1011);
        if (!restore[1].equals(r.get("p"))) return tparamResult("result", 1010);
        if (r.get("passwd").length() < 3) return tparamResult("result", 1016);
        restores.remove(r.get("tpassd"));
        accounts.get(restore[0]).passmd = md5(r.get("passwd"));
        return tparamResult("code", "", "username", restore[0], "result", 1000);
    }
}
