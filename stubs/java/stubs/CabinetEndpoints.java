/*
 * Part of the API stand-in (see ApiStub): the cabinet and FreeWiFi endpoints. Replaces the
 * operator's API methods cabinet/login, logout, profile, free-wifi/add, deferral, preferences and
 * free-wifi/ping, check_number, check_password, check_call. Accounts come from
 * data/cabinet_accounts.txt, FreeWiFi numbers from data/freewifi_numbers.txt; sessions (tokens),
 * numbers added to a cabinet, deferrals and notification settings are kept in memory.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class CabinetEndpoints {

    static final class Account {
        String login, password, account, name, balance, tariff;
        int maxDays;
        long deferralUntil;
        boolean notify;
        int money;
        long prefTime;
    }

    static final class Number {
        String number, password, callTo, owner;
        boolean registered, restore;
    }

    private static final Map<String, Account> sAccounts = new LinkedHashMap<>();
    private static final Map<String, Number> sNumbers = new LinkedHashMap<>();
    private static final Map<String, String> sTokens = new HashMap<>();

    static void register(ApiStub stub) {
        try {
            for (String line : ApiStub.lines("cabinet_accounts.txt")) {
                String[] f = line.split("\\|");
                Account a = new Account();
                a.login = f[0]; a.password = f[1]; a.account = f[2]; a.name = f[3];
                a.balance = f[4]; a.tariff = f[5]; a.maxDays = Integer.parseInt(f[6]);
                a.notify = "yes".equals(f[7]); a.money = Integer.parseInt(f[8]);
                sAccounts.put(a.login, a);
            }
            for (Number n : readNumbers()) {
                sNumbers.put(n.number, n);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        stub.register("cabinet/login", CabinetEndpoints::login);
        stub.register("cabinet/logout", r -> withAccount(r, (a, q) -> {
            synchronized (sTokens) { sTokens.remove(q.bearer); }
            return ApiStub.ok(new JSONObject());
        }));
        stub.register("cabinet/profile", r -> withAccount(r, (a, q) -> ApiStub.ok(profile(a))));
        stub.register("cabinet/free-wifi/add", r -> withAccount(r, CabinetEndpoints::addNumber));
        stub.register("cabinet/deferral", r -> withAccount(r, CabinetEndpoints::deferral));
        stub.register("cabinet/preferences", r -> withAccount(r, CabinetEndpoints::preferences));
        stub.register("free-wifi/ping", r -> ApiStub.ok(new JSONObject().put("time", System.currentTimeMillis() / 1000)));
        stub.register("free-wifi/check_number", CabinetEndpoints::checkNumber);
        stub.register("free-wifi/check_password", CabinetEndpoints::checkPassword);
        stub.register("free-wifi/check_call", CabinetEndpoints::checkCall);
    }

    /** The numbers file, also read by PortalStub for its users. */
    static java.util.List<Number> readNumbers() throws java.io.IOException {
        java.util.List<Number> list = new java.util.ArrayList<>();
        for (String line : ApiStub.lines("freewifi_numbers.txt")) {
            String[] f = line.split("\\|");
            Number n = new Number();
            n.number = f[0]; n.password = f[1]; n.registered = "yes".equals(f[2]);
            n.restore = "yes".equals(f[3]); n.callTo = "-".equals(f[4]) ? "" : f[4];
            n.owner = "-".equals(f[5]) ? null : f[5];
            list.add(n);
        }
        return list;
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    interface AccountHandler {
        String handle(Account a, ApiStub.Request r) throws Exception;
    }

    private static String withAccount(ApiStub.Request r, AccountHandler h) throws Exception {
        Account a;
        synchronized (sTokens) {
            a = r.bearer == null ? null : sAccounts.get(sTokens.get(r.bearer));
        }
        if (a == null) {
            return ApiStub.invalidToken();
        }
        synchronized (CabinetEndpoints.class) {
            return h.handle(a, r);
        }
    }

    private static String login(ApiStub.Request r) throws Exception {
        Account a = sAccounts.get(r.form.getOrDefault("login", ""));
        if (a == null || !a.password.equals(r.form.get("password"))) {
            return ApiStub.error("Wrong login or password.");
        }
        String token = UUID.randomUUID().toString();
        synchronized (sTokens) { sTokens.put(token, a.login); }
        return ApiStub.ok(new JSONObject().put("token", token));
    }

    private static JSONObject profile(Account a) throws Exception {
        JSONArray numbers = new JSONArray();
        for (Number n : sNumbers.values()) {
            if (a.login.equals(n.owner)) {
                numbers.put(new JSONObject().put("number", n.number).put("password", n.password));
            }
        }
        long left = Math.max(0, a.deferralUntil - System.currentTimeMillis() / 1000);
        return new JSONObject().put("account", a.account).put("name", a.name)
                .put("balance", a.balance).put("tariff", a.tariff).put("freewifi", numbers)
                .put("deferral", new JSONObject().put("available", a.maxDays > 0 && left == 0)
                        .put("max_days", a.maxDays).put("seconds_left", left));
    }

    /** Adds the free number whose FreeWiFi password was given to the cabinet. */
    private static String addNumber(Account a, ApiStub.Request r) throws Exception {
        String password = r.form.getOrDefault("password", "");
        for (Number n : sNumbers.values()) {
            if (n.password.equals(password)) {
                if (n.owner != null && !n.owner.equals(a.login)) {
                    return ApiStub.error("This number belongs to another cabinet.");
                }
                n.owner = a.login;
                return ApiStub.ok(new JSONObject().put("number", n.number));
            }
        }
        return ApiStub.error("No FreeWiFi number has this password.");
    }

    private static String deferral(Account a, ApiStub.Request r) throws Exception {
        if (!a.password.equals(r.form.get("password"))) {
            return ApiStub.error("Wrong password.");
        }
        long now = System.currentTimeMillis() / 1000;
        if (a.maxDays == 0 || a.deferralUntil > now) {
            return ApiStub.error("Deferred payment is not available now.");
        }
        int days;
        try {
            days = Integer.parseInt(r.form.getOrDefault("days", ""));
        } catch (NumberFormatException e) {
            days = 0;
        }
        if (days < 1 || days > a.maxDays) {
            return ApiStub.error("Payment can be deferred for 1 to " + a.maxDays + " days.");
        }
        a.deferralUntil = now + days * 86400L;
        return ApiStub.ok(new JSONObject().put("seconds", a.deferralUntil - now));
    }

    /** Keeps the newer of the stored settings and the sent ones (by their time), answers the kept. */
    private static String preferences(Account a, ApiStub.Request r) throws Exception {
        if (r.form.containsKey("time")) {
            long time = Long.parseLong(r.form.get("time"));
            if (time > a.prefTime) {
                a.prefTime = time;
                a.notify = "1".equals(r.form.get("enabled"));
                a.money = Integer.parseInt(r.form.get("money"));
            }
        }
        return ApiStub.ok(new JSONObject().put("enabled", a.notify).put("money", a.money));
    }

    private static String checkNumber(ApiStub.Request r) throws Exception {
        String number = r.form.getOrDefault("number", "").replaceAll("[^0-9]", "");
        synchronized (CabinetEndpoints.class) {
            Number n = sNumbers.get(number);
            if (n == null) {
                return ApiStub.ok(new JSONObject().put("number", number).put("registered", false).put("restore", false));
            }
            return ApiStub.ok(new JSONObject().put("number", n.number).put("registered", n.registered)
                    .put("restore", n.restore).put("call_to", n.callTo));
        }
    }

    private static String checkPassword(ApiStub.Request r) throws Exception {
        synchronized (CabinetEndpoints.class) {
            Number n = sNumbers.get(r.form.getOrDefault("number", ""));
            if (n == null || !n.registered) {
                return ApiStub.error("This number is not registered in FreeWiFi.");
            }
            if (!md5(n.password).equals(r.form.get("password"))) {
                return ApiStub.error("Wrong FreeWiFi password.");
            }
            return ApiStub.ok(new JSONObject().put("number", n.number));
        }
    }

    /** The call to call_to confirms the number: it is registered and its password handed out. */
    private static String checkCall(ApiStub.Request r) throws Exception {
        synchronized (CabinetEndpoints.class) {
            Number n = sNumbers.get(r.form.getOrDefault("number", ""));
            if (n == null || !n.restore || !n.callTo.equals(r.form.get("call_to"))) {
                return ApiStub.error("No call from this number was expected.");
            }
            n.registered = true;
            return ApiStub.ok(new JSONObject().put("number", n.number).put("password", n.password));
        }
    }
}
