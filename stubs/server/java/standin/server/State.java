// Stand-in for the dispatcher server's data: accounts, watches, chats, events, locations and privileges, answering /japi requests.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class State {
    static final String FILES_URL = "https://api.vendor.example:8020/files/";
    private static final long MIN = 60000L, DAY = 86400000L;

    private final JSONObject accounts = new JSONObject();   // username -> account
    private final JSONObject watches = new JSONObject();    // device id -> watch
    private final Map<String, JSONObject> factory = new HashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int counter;
    /** Message ids are numbers in milliseconds, as the app's own (it sums them to spot a changed history). */
    private long lastMsgId;
    VideoSignal video;

    /** A refused request: its message is the reply's "msg". */
    static class Refusal extends RuntimeException {
        Refusal(String msg) { super(msg); }
    }

    State(JSONObject data) throws Exception {
        JSONArray list = data.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            addAccount(a.getString("username"), a.getString("password"), a.optString("name"), a.optString("phone"));
        }
        list = data.getJSONArray("watches");
        for (int i = 0; i < list.length(); i++) {
            JSONObject w = list.getJSONObject(i);
            factory.put(w.getString("id"), w);
            watches.put(w.getString("id"), fresh(w));
        }
    }

    synchronized JSONObject handle(JSONObject r) {
        try {
            return answer(r);
        } catch (Refusal e) {
            return error(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return error("Internal error");
        }
    }

    private JSONObject answer(JSONObject r) throws Exception {
        String type = r.optString("type");
        String id = r.optString("wid");
        JSONObject w, a;
        String user;
        switch (type) {
            // Account
            case "getSecureToken": {
                a = login(id, r.optString("token"));
                if (a.optLong("exp") * 1000 < System.currentTimeMillis()) {
                    a.put("token", UUID.randomUUID().toString().replace("-", ""));
                    a.put("exp", System.currentTimeMillis() / 1000 + 30 * 86400);
                }
                return ok("secureToken").put("sToken", a.getString("token")).put("exp", a.getLong("exp"));
            }
            case "registerAccount":
                if (accounts.has(id)) throw new Refusal("Username already exists");
                addAccount(id, r.optString("newToken").substring(id.length() + 1), "", "");
                return ok("accountRegistered");
            case "resetPass":
                a = accounts.optJSONObject(id);
                if (a == null) throw new Refusal("Incorrect data supplied");
                if (a.optBoolean("resetPending")) throw new Refusal("Password is already reset!");
                a.put("resetPending", true);
                return ok("ok");
            case "changePassword":
                a = login(id, r.optString("token"));
                a.put("password", r.getString("newPassword")).put("resetPending", false);
                return ok("ok");
            case "deleteAccount":
                user = user(r, "sToken");
                accounts.remove(user);
                for (Iterator<String> it = watches.keys(); it.hasNext(); ) {
                    w = watches.getJSONObject(it.next());
                    if (user.equals(w.optString("owner"))) w.remove("owner");
                    w.getJSONObject("shares").remove(user);
                    w.getJSONObject("requests").remove(user);
                }
                return ok("ok");
            case "getSettings":
                user = user(r, "sToken");
                if (!r.has("xid")) return userSettings(user);
                w = watch(id, user, "any");
                return new JSONObject(w.getJSONObject("settings").toString()).put("type", "settings").put("serial", w.optInt("serial"));
            case "nameMe":
                a = accounts.getJSONObject(user(r, "sToken"));
                a.put("name", r.optString("name")).put("phone", r.optString("phone"));
                if (r.has("b64_png")) a.put("image", image(r.getString("b64_png"), "me.png"));
                return ok("ok").put("image", a.optJSONObject("image"));
            case "setSetting":
                user = user(r, "sToken");
                if (!r.has("xid")) {
                    accounts.getJSONObject(user).put(r.getString("var"), r.opt("val"));
                    return ok("ok");
                }
                w = watch(id, user, "modify");
                setSetting(w, r.getString("var"), r.opt("val"));
                return ok("ok");
            case "getSystemSettings":
                user(r, "sToken");
                return ok("systemSettings").put("tokenStoreTimeout", 32000);
            case "hello":
                user(r, "sToken");
                return ok("ok");
            // Device lifecycle
            case "registerDevice":
                user = user(r, "newSToken");
                w = known(id);
                if (w.has("owner") && !user.equals(w.optString("owner"))) throw new Refusal("Device already registered");
                if (!w.optString("pin").equals(r.optString("pin"))) throw new Refusal("Wrong pin");
                w.put("owner", user);
                if (r.optString("name").length() > 0) w.getJSONObject("settings").put("name", r.getString("name"));
                w.getJSONObject("settings").put("regTS", System.currentTimeMillis() / 1000);
                return ok("ok");
            case "setPin":
                user = user(r, "sToken");
                w = known(id);
                if (w.has("owner") && !user.equals(w.optString("owner"))) throw new Refusal("Device already registered");
                if (!"cwa".equals(w.optString("server"))) throw new Refusal("Cwa is not present");
                reachable(w);
                w.put("pinShown", true);
                return ok("ok");
            case "findDevice": {
                user(r, "sToken");
                w = known(r.getJSONObject("data").optString("deviceId"));
                return ok("ok").put("data", new JSONObject().put("location", w.optString("server")).put("online", w.optBoolean("online"))
                        .put("registered", w.has("owner")).put("moved", false).put("serverUrl", ""));
            }
            case "setWhitelist":
                w = watch(id, user(r, "sToken"), "modify");
                w.getJSONObject("phonebook").put("whitelist", r.optJSONArray("data"));
                return ok("ok");
            case "unregisterDevice":
                w = watch(id, user(r, "sToken"), "owner");
                watches.put(id, fresh(factory.get(id)));
                watches.getJSONObject(id).remove("owner");
                return ok("ok");
            case "removeDevice":
                user = user(r, "sToken");
                w = known(r.optString("devId"));
                w.getJSONObject("shares").remove(user);
                w.getJSONObject("requests").remove(user);
                return ok("ok");
            case "nameMyDevice":
                w = watch(r.optString("devID"), user(r, "sToken"), "modify");
                w.getJSONObject("settings").put("name", r.optString("name"));
                if (r.has("b64_png")) w.getJSONObject("settings").put("image", image(r.getString("b64_png"), "device.png").getString("url"));
                w.put("serial", w.optInt("serial") + 1);
                return ok("ok").put("image", w.getJSONObject("settings").optString("image"));
            case "otaUpdate":
                w = watch(id, user(r, "sToken"), "modify");
                w.put("pendingOta", r.optString("url"));
                deliverOta(w);
                return ok("ok").put("online", w.optBoolean("online"));
            // Device data
            case "getStatus":
                return status(watch(id, user(r, "sToken"), "track"));
            case "isOnline":
                w = watch(id, user(r, "sToken"), "any");
                return ok("ok").put("online", w.optBoolean("online"));
            case "getPhonebook": {
                w = watch(id, user(r, "sToken"), "any");
                JSONObject pb = new JSONObject(w.getJSONObject("phonebook").toString());
                // the app shows a CWA watch's whitelist from the contacts of group "Whitelist"
                JSONArray list = pb.optJSONArray("whitelist");
                for (int i = 0; list != null && i < list.length(); i++) {
                    pb.getJSONObject("contacts").put("w" + i, new JSONObject().put("msisdn", list.getString(i)).put("group", "Whitelist").put("index", i));
                }
                return pb.put("type", "phonebook");
            }
            case "setPhonebook": {
                w = watch(id, user(r, "sToken"), "modify");
                JSONObject sent = r.getJSONObject("phonebook");
                w.getJSONObject("phonebook").put("serial", sent.optInt("serial")).put("contacts", sent.optJSONObject("contacts"));
                return ok("ok");
            }
            case "setPhonebookContact": {
                w = watch(id, user(r, "sToken"), "modify");
                JSONObject pb = w.getJSONObject("phonebook");
                pb.getJSONObject("contacts").put(r.getString("contactId"), r.getJSONObject("contact"));
                pb.getJSONObject("approveList").remove(r.getString("contactId"));
                pb.put("serial", pb.optInt("serial") + 1);
                return ok("ok");
            }
            case "deletePhonebookContact": {
                w = watch(id, user(r, "sToken"), "modify");
                JSONObject pb = w.getJSONObject("phonebook");
                JSONObject contacts = pb.getJSONObject("contacts");
                if (r.has("contactId") && contacts.remove(r.getString("contactId")) == null) throw new Refusal("Contact not found");
                if (r.has("username")) {
                    pb.getJSONObject("approveList").remove(r.getString("username"));
                    for (String key : keys(contacts)) {
                        if (r.getString("username").equals(contacts.getJSONObject(key).optString("username"))) contacts.remove(key);
                    }
                }
                pb.put("serial", pb.optInt("serial") + 1);
                return ok("ok");
            }
            case "uploadContactImg": {
                w = watch(id, user(r, "sToken"), "modify");
                JSONObject contact = w.getJSONObject("phonebook").getJSONObject("contacts").optJSONObject(r.optString("contact"));
                if (contact == null) throw new Refusal("Contact not found");
                JSONObject img = image(r.getString("b64_data"), "contact.png");
                contact.put("image", img);
                return ok("ok").put("mtime", img.getLong("mtime"));
            }
            case "setSettings": {
                w = watch(id, user(r, "sToken"), "modify");
                JSONObject set = r.getJSONObject("settings");
                for (String key : keys(set)) setSetting(w, key, set.get(key));
                return ok("ok");
            }
            case "setSafeZone": {
                w = watch(id, user(r, "sToken"), "modify");
                int zone = r.optInt("safeZoneId");
                if (zone < 1) throw new Refusal("Invalid safeZoneId");
                JSONObject zones = w.getJSONObject("settings").getJSONObject("safeZones");
                JSONObject sent = r.optJSONObject("safeZone");
                if (sent == null || sent.length() == 0) {
                    zones.remove(String.valueOf(zone));
                } else {
                    JSONObject kept = zones.optJSONObject(String.valueOf(zone));
                    if (kept == null) zones.put(String.valueOf(zone), kept = new JSONObject());
                    for (String key : keys(sent)) kept.put(key, sent.get(key));
                    kept.put("id", zone);
                }
                w.put("serial", w.optInt("serial") + 1);
                return ok("ok");
            }
            case "devCmd":
                return devCmd(watch(id, user(r, "sToken"), "modify"), r.optJSONObject("data"));
            case "locate":
                w = watch(id, user(r, "sToken"), "track");
                reachable(w);
                JSONObject last = lastLoc(w);
                if (last != null) w.getJSONArray("track").put(new JSONObject(last.toString()).put("time", System.currentTimeMillis() / 1000));
                return ok("ok");
            case "getLocHistory": {
                w = watch(id, user(r, "sToken"), "track");
                return ok("locHistory").put("locs", between(w.getJSONArray("track"), r.optLong("fromTime") / 1000, r.optLong("toTime") / 1000));
            }
            case "getEventHistory":
                w = watch(id, user(r, "sToken"), "track");
                return ok("eventHistory").put("events", between(w.getJSONArray("events"), r.optLong("fromTime") / 1000, r.optLong("toTime") / 1000));
            case "getAllCallHistory": {
                w = watch(id, user(r, "sToken"), "track");
                JSONArray calls = new JSONArray();
                for (int i = 0; i < w.getJSONArray("calls").length(); i++) {
                    JSONObject c = w.getJSONArray("calls").getJSONObject(i);
                    long t = iso().parse(c.getString("tstamp")).getTime() / 1000;
                    if (t >= r.optLong("tstampFr") && t <= r.optLong("tstampTo")) calls.put(c);
                }
                return ok("allCallHistory").put("calls", calls);
            }
            case "getAllEventDates":
                return eventDates(watch(id, user(r, "sToken"), "track"), r.optJSONArray("eventTypes"));
            case "getAllChatHistory":
            case "getMyChatHistory": {
                user = user(r, "sToken");
                w = watch(id, user, "chat");
                JSONArray msgs = new JSONArray();
                for (int i = 0; i < w.getJSONArray("chat").length(); i++) {
                    JSONObject m = w.getJSONArray("chat").getJSONObject(i);
                    if (type.equals("getAllChatHistory") || user.equals(m.optString("from")) || user.equals(m.optString("to")) || m.optString("to").isEmpty()) msgs.put(m);
                }
                return ok(type.equals("getAllChatHistory") ? "allChatHistory" : "myChatHistory").put("msgs", msgs);
            }
            case "chatMsg": {
                user = user(r, "sToken");
                w = watch(id, user, "chat");
                String dlr = w.optBoolean("online") ? "received" : "sent";
                w.getJSONArray("chat").put(new JSONObject().put("msgid", r.optString("msgid")).put("from", user).put("to", id)
                        .put("time", System.currentTimeMillis()).put("dlr", dlr).put("data", r.optJSONObject("data")));
                return ok("chatDlr").put("dlr", dlr).put("msgid", r.optString("msgid"));
            }
            case "chatDlr": {
                w = watch(id, user(r, "sToken"), "chat");
                for (int i = 0; i < w.getJSONArray("chat").length(); i++) {
                    JSONObject m = w.getJSONArray("chat").getJSONObject(i);
                    if (m.optString("msgid").equals(r.optString("msgid"))) m.put("dlr", r.optString("dlr"));
                }
                return ok("ok");
            }
            case "uploadFile":
                watch(r.optString("devID"), user(r, "sToken"), "chat");
                return ok("fileUploaded").put("url", file(r.getString("b64_data"), r.optString("filename")));
            // Privileges and sharing
            case "getPrivileges":
                w = watch(id, user(r, "sToken"), null);
                return ok("privileges").put("privileges", privileges(w, r.optString("xid")));
            case "requestPrivileges": {
                user = user(r, "sToken");
                w = known(r.optString("to"));
                if (!contains(w.getJSONArray("adp"), "ADP:" + w.getString("id") + ":" + r.optString("pin"))) throw new Refusal("Wrong pin");
                w.getJSONObject("requests").put(user, new JSONObject().put("privileges", r.optJSONObject("privileges")).put("mtime", System.currentTimeMillis() / 1000));
                return ok("ok").put("name", w.getJSONObject("settings").optString("name")).put("image", w.getJSONObject("settings").optString("image"));
            }
            case "adpPin":
                w = watch(id, user(r, "sToken"), "owner");
                w.getJSONArray("adp").put(r.getString("pin"));
                return ok("gotAdpPin");
            case "setPrivileges": {
                w = watch(id, user(r, "sToken"), "owner");
                String to = r.getString("toUser");
                JSONObject privs = r.optJSONObject("privileges");
                w.getJSONObject("requests").remove(to);
                if (privs == null || privs.length() == 0) {
                    w.getJSONObject("shares").remove(to);
                } else if (accounts.has(to)) {
                    privs.remove("owner");
                    w.getJSONObject("shares").put(to, privs);
                } else {
                    throw new Refusal("User unreachable");
                }
                return ok("ok");
            }
            case "getPrivilegedUsers": {
                user = user(r, "sToken");
                w = watch(id, user, "any");
                JSONObject users = new JSONObject();
                List<String> names = keys(w.getJSONObject("shares"));
                if (w.has("owner")) names.add(w.getString("owner"));
                for (String u : names) {
                    a = accounts.optJSONObject(u);
                    if (u.equals(user) || a == null) continue;
                    users.put(u, new JSONObject().put("name", a.optString("name")).put("phone", a.optString("phone"))
                            .put("privileges", privileges(w, u)).put("image", a.optJSONObject("image")));
                }
                return ok("privilegedUsers").put("users", users);
            }
            // Video call
            case "videoCall":
                w = watch(r.optString("to"), user(r, "sToken"), "chat");
                reachable(w);
                w.put("call", video.open(w.getString("id"), id, false));
                return ok("ok");
            case "videoCallAccept": {
                w = watch(r.optString("from"), user(r, "sToken"), "chat");
                JSONObject call = w.optJSONObject("call");
                if (call == null || !call.optBoolean("fromWatch")) throw new Refusal("No valid video session!");
                call.put("user", id);
                return ok("videoCallAccepted").put("uri", call.getString("uri")).put("turn", call.getString("turn"));
            }
            case "videoCallReject":
            case "videoCallAbort":
                w = watch(r.optString(type.equals("videoCallReject") ? "from" : "to"), user(r, "sToken"), "chat");
                endCall(w.getString("id"), 0);
                return ok("ok");
            default:
                throw new Refusal("Invalid request");
        }
    }

    // -- Accounts --

    synchronized void addAccount(String username, String password, String name, String phone) throws Exception {
        accounts.put(username, new JSONObject().put("password", password).put("name", name).put("phone", phone)
                .put("lang", "en").put("marketing", false).put("exp", 0).put("fcm", new JSONArray()));
    }

    private JSONObject login(String username, String token) {
        JSONObject a = accounts.optJSONObject(username);
        if (a == null || !token.equals(username + ":" + a.optString("password"))) throw new Refusal("Incorrect data supplied");
        return a;
    }

    /** The user whose valid token the request carries in the given field. */
    private String user(JSONObject r, String field) {
        String token = r.optString(field);
        for (String u : keys(accounts)) {
            JSONObject a = accounts.optJSONObject(u);
            if (token.length() > 0 && token.equals(a.optString("token")) && a.optLong("exp") * 1000 > System.currentTimeMillis()) return u;
        }
        throw new Refusal("wrong security token");
    }

    private JSONObject userSettings(String user) throws Exception {
        JSONObject a = accounts.getJSONObject(user);
        JSONObject devices = new JSONObject();
        JSONArray requests = new JSONArray();
        for (String id : keys(watches)) {
            JSONObject w = watches.getJSONObject(id);
            JSONObject privs = privileges(w, user);
            if (privs.length() == 0 && !w.getJSONObject("requests").has(user)) continue;
            JSONObject settings = w.getJSONObject("settings");
            int unread = 0;
            for (int i = 0; i < w.getJSONArray("chat").length(); i++) {
                JSONObject m = w.getJSONArray("chat").getJSONObject(i);
                if (id.equals(m.optString("from")) && !"seen".equals(m.optString("dlr"))) unread++;
            }
            devices.put(id, new JSONObject().put("deviceCode", settings.optString("deviceCode")).put("name", settings.optString("name"))
                    .put("image", settings.optString("image")).put("privileges", privs).put("unreadMessages", unread)
                    .put("approveListSize", w.getJSONObject("phonebook").getJSONObject("approveList").length()).put("settings", settings));
            if (!user.equals(w.optString("owner"))) continue;
            for (String requester : keys(w.getJSONObject("requests"))) {
                JSONObject ra = accounts.optJSONObject(requester);
                if (ra == null) continue;
                requests.put(new JSONObject().put("wid", id).put("rWid", requester).put("rName", ra.optString("name")).put("rPhone", ra.optString("phone"))
                        .put("rImage", ra.optJSONObject("image")).put("mtime", w.getJSONObject("requests").getJSONObject(requester).optLong("mtime")));
            }
        }
        return ok("settings").put("name", a.optString("name")).put("phone", a.optString("phone")).put("image", a.optJSONObject("image"))
                .put("lang", a.optString("lang")).put("marketing", a.opt("marketing")).put("tokenStoreTimeout", 32000)
                .put("privRequests", requests).put("devices", devices);
    }

    // -- Watches --

    private JSONObject known(String id) {
        JSONObject w = watches.optJSONObject(id);
        if (w == null) throw new Refusal("No such device");
        return w;
    }

    /** The watch, if the user holds the privilege: owner, track, chat, modify, any (some) or null (none needed). */
    private JSONObject watch(String id, String user, String need) throws Exception {
        JSONObject w = known(id);
        JSONObject privs = privileges(w, user);
        if (need != null && ("any".equals(need) ? privs.length() == 0 : !privs.optBoolean(need))) throw new Refusal("Permission denied");
        return w;
    }

    private JSONObject privileges(JSONObject w, String user) throws Exception {
        if (user.equals(w.optString("owner"))) {
            return new JSONObject().put("owner", true).put("track", true).put("chat", true).put("modify", true);
        }
        JSONObject shared = w.getJSONObject("shares").optJSONObject(user);
        return shared == null ? new JSONObject() : new JSONObject(shared.toString());
    }

    private static void reachable(JSONObject w) {
        if (!w.optBoolean("online")) throw new Refusal("device unreachable");
    }

    private void setSetting(JSONObject w, String var, Object val) throws Exception {
        w.getJSONObject("settings").put(var, val);
        if ("audioProfile".equals(var)) w.getJSONObject("status").put("audioProfileSetting", val);
        if ("batterySaveMode".equals(var)) w.getJSONObject("status").put("batterySaveMode", ((JSONObject) val).optBoolean("enabled"));
        w.put("serial", w.optInt("serial") + 1);
    }

    private JSONObject devCmd(JSONObject w, JSONObject data) throws Exception {
        String cmd = data == null ? "" : data.optString("type");
        if (cmd.isEmpty()) throw new Refusal("No command given");
        reachable(w);
        JSONObject status = w.getJSONObject("status");
        switch (cmd) {
            case "liveLocation":
            case "stopLiveLocation":
                status.put("locationLiveMode", cmd.equals("liveLocation"));
                break;
            case "plaYsound":
            case "stopPlayingSound":
                status.put("playingSound", cmd.equals("plaYsound"));
                break;
            case "shuTdown":
                w.put("online", false);
                break;
            case "rebOot":
                w.getJSONArray("events").put(new JSONObject().put("type", "reboot").put("reason", "app").put("time", System.currentTimeMillis() / 1000));
                break;
            case "factorYreset":
                JSONObject settings = fresh(factory.get(w.getString("id"))).getJSONObject("settings");
                settings.put("name", w.getJSONObject("settings").optString("name"));
                w.put("settings", settings);
                break;
            case "calLme":
                break;
            default:
                throw new Refusal("Unsupported command!");
        }
        w.getJSONArray("commands").put(data);
        return ok("ok");
    }

    private void deliverOta(JSONObject w) throws Exception {
        JSONObject ota = w.optJSONObject("ota");
        if (w.optBoolean("online") && ota != null && otaUrl(w).equals(w.optString("pendingOta"))) {
            w.getJSONObject("settings").put("fwVersion", String.valueOf(ota.getLong("version")));
            w.remove("pendingOta");
        }
    }

    private static String otaUrl(JSONObject w) {
        return "https://ota.vendor.example/files/" + w.optString("id") + "_" + w.optJSONObject("ota").optLong("version") + ".zip";
    }

    /** The OTA server's answer for GET /api/latestZip/<id>/<deviceCode>. */
    synchronized JSONObject ota(String id) throws Exception {
        JSONObject w = watches.optJSONObject(id);
        if (w == null || w.optJSONObject("ota") == null) return new JSONObject().put("errors", new JSONObject().put("no_data", "No update"));
        JSONObject ota = w.getJSONObject("ota");
        return new JSONObject().put("data", new JSONObject().put("version", ota.getLong("version")).put("size", ota.optLong("size"))
                .put("url", otaUrl(w)).put("description", ota.optString("description")));
    }

    private JSONObject status(JSONObject w) throws Exception {
        JSONObject s = new JSONObject(w.getJSONObject("status").toString()).put("type", "status").put("online", w.optBoolean("online"));
        JSONObject loc = lastLoc(w);
        if (loc != null) {
            s.put("loc", loc).put("timeStamp", loc.getLong("time"));
            JSONArray in = new JSONArray();
            JSONObject zones = w.getJSONObject("settings").optJSONObject("safeZones");
            for (String key : keys(zones)) {
                JSONObject z = zones.getJSONObject(key);
                boolean seen = z.has("ssid") && s.optJSONArray("wifis") != null && contains(s.getJSONArray("wifis"), z.optString("ssid"));
                if (z.optBoolean("on") && (seen || z.has("lat") && distance(z, loc) <= z.optDouble("radius", 50))) in.put(Integer.parseInt(key));
            }
            s.put("inSafeZones", in);
        }
        return s;
    }

    private static double distance(JSONObject a, JSONObject b) {
        double dLat = Math.toRadians(b.optDouble("lat") - a.optDouble("lat"));
        double dLon = Math.toRadians(b.optDouble("lon") - a.optDouble("lon")) * Math.cos(Math.toRadians(a.optDouble("lat")));
        return 6371000 * Math.sqrt(dLat * dLat + dLon * dLon);
    }

    private static JSONObject lastLoc(JSONObject w) throws Exception {
        JSONObject last = null;
        JSONArray track = w.getJSONArray("track");
        for (int i = 0; i < track.length(); i++) {
            if (last == null || track.getJSONObject(i).getLong("time") >= last.getLong("time")) last = track.getJSONObject(i);
        }
        return last == null ? null : new JSONObject(last.toString());
    }

    private static JSONArray between(JSONArray items, long from, long to) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            long t = items.getJSONObject(i).getLong("time");
            if (t >= from && t <= to) found.add(items.getJSONObject(i));
        }
        found.sort((x, y) -> Long.compare(x.optLong("time"), y.optLong("time")));
        return new JSONArray(found);
    }

    private JSONObject eventDates(JSONObject w, JSONArray types) throws Exception {
        JSONArray wanted = types == null ? new JSONArray() : types;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Map<String, JSONObject> dates = new TreeMap<>();
        JSONArray all = new JSONArray(w.getJSONArray("events").toString());
        for (int i = 0; i < w.getJSONArray("calls").length(); i++) {
            JSONObject c = w.getJSONArray("calls").getJSONObject(i);
            all.put(new JSONObject().put("type", "call").put("time", iso().parse(c.getString("tstamp")).getTime() / 1000));
        }
        for (int i = 0; i < w.getJSONArray("track").length(); i++) {
            all.put(new JSONObject().put("type", "loc").put("time", w.getJSONArray("track").getJSONObject(i).getLong("time")));
        }
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (wanted.length() > 0 && !contains(wanted, e.getString("type"))) continue;
            String date = day.format(new Date(e.getLong("time") * 1000));
            JSONObject d = dates.computeIfAbsent(date, k -> new JSONObject());
            d.put("date", date).put("count", d.optInt("count") + 1);
            if (d.optJSONArray("events") == null) d.put("events", new JSONArray());
            if (!contains(d.getJSONArray("events"), e.getString("type"))) d.getJSONArray("events").put(e.getString("type"));
        }
        return ok("allEventDates").put("dates", new JSONArray(dates.values()));
    }

    /** A watch as it leaves the factory: its data file entry with times made absolute (seconds). */
    private JSONObject fresh(JSONObject src) throws Exception {
        JSONObject w = new JSONObject(src.toString());
        String id = w.getString("id");
        JSONObject settings = w.getJSONObject("settings");
        settings.put("deviceCode", w.getString("deviceCode"));
        if (!settings.has("image")) settings.put("image", "");
        if (!settings.has("safeZones")) settings.put("safeZones", new JSONObject());
        w.put("serial", 1).put("shares", new JSONObject()).put("requests", new JSONObject()).put("adp", new JSONArray()).put("commands", new JSONArray())
                .put("phonebook", new JSONObject().put("serial", 1).put("contacts", w.has("contacts") ? w.remove("contacts") : new JSONObject())
                        .put("approveList", w.has("approveList") ? w.remove("approveList") : new JSONObject()).put("whitelist", new JSONArray()));
        for (String list : new String[]{"track", "events"}) {
            JSONArray items = w.optJSONArray(list);
            if (items == null) w.put(list, items = new JSONArray());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                item.put("time", at(item) / 1000);
                item.remove("ago");
                item.remove("day");
            }
        }
        JSONArray calls = new JSONArray();
        for (int i = 0; w.optJSONArray("calls") != null && i < w.getJSONArray("calls").length(); i++) {
            JSONObject c = w.getJSONArray("calls").getJSONObject(i);
            calls.put(new JSONObject().put("type", "call").put("tstamp", iso().format(new Date(at(c)))).put("xid", c.optString("xid")).put("data", c.opt("data")));
        }
        w.put("calls", calls);
        JSONArray chat = new JSONArray();
        for (int i = 0; w.optJSONArray("chat") != null && i < w.getJSONArray("chat").length(); i++) {
            JSONObject m = w.getJSONArray("chat").getJSONObject(i);
            chat.put(message(id, "", at(m), m.getString("type"), m.getString("content")));
        }
        w.put("chat", chat);
        return w;
    }

    private JSONObject message(String from, String to, long time, String type, String content) throws Exception {
        lastMsgId = Math.max(time, lastMsgId + 1);
        return new JSONObject().put("msgid", String.valueOf(lastMsgId)).put("from", from).put("to", to).put("time", time)
                .put("dlr", "received").put("data", new JSONObject().put("type", type).put("content", content));
    }

    /** ago: minutes before now (when the watch is made), squeezed into today before noon; day: days back, ago then counts from that day's end. */
    private long at(JSONObject o) {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long midnight = c.getTimeInMillis();
        if (o.has("day")) return midnight - (o.optInt("day") - 1) * DAY - o.optLong("ago") * MIN;
        return now - o.optLong("ago") * Math.min(MIN, Math.max(0, now - midnight - MIN) / 720);
    }

    private static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    // -- Video calls --

    /** Ends the watch's call; a positive duration is the talk time, 0 a refused call. */
    synchronized void endCall(String id, int duration) {
        try {
            JSONObject w = known(id);
            JSONObject call = (JSONObject) w.remove("call");
            if (call == null) return;
            w.getJSONArray("calls").put(new JSONObject().put("type", "call").put("tstamp", iso().format(new Date()))
                    .put("xid", call.optString("user")).put("data", new JSONObject().put("type", call.optBoolean("fromWatch") ? "voipIn" : "voipOut").put("duration", duration)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -- Files and notifications --

    private JSONObject image(String b64, String name) throws Exception {
        return new JSONObject().put("url", file(b64, name)).put("mtime", System.currentTimeMillis() / 1000);
    }

    private String file(String b64, String name) {
        String clean = b64.replace('-', '+').replace('_', '/');
        String key = (++counter) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(key, Base64.getMimeDecoder().decode(clean));
        return FILES_URL + key;
    }

    /** FCM register/unregister (POST body as the app sends it): keeps the registrations per user. */
    synchronized JSONObject fcm(String action, String body) throws Exception {
        JSONObject sent = new JSONObject(body);
        JSONObject a = accounts.optJSONObject(sent.optString("username"));
        if (a == null) return error("User unreachable");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < a.getJSONArray("fcm").length(); i++) {
            JSONObject old = a.getJSONArray("fcm").getJSONObject(i);
            if (!old.optString("uuid").equals(sent.optString("uuid"))) kept.put(old);
        }
        if ("register".equals(action)) kept.put(sent);
        a.put("fcm", kept);
        return ok("ok");
    }

    // -- The tests' view (StandInServer.Hook): op name and JSON text in, JSON text out --

    synchronized String hook(String op, String arg) {
        try {
            JSONObject o = arg.startsWith("{") ? new JSONObject(arg) : new JSONObject();
            switch (op) {
                case "account":
                    return String.valueOf(accounts.optJSONObject(arg));
                case "addAccount":
                    addAccount(o.getString("username"), o.getString("password"), o.optString("name"), o.optString("phone"));
                    return "{}";
                case "watch":
                    return String.valueOf(watches.optJSONObject(arg));
                case "setOnline":
                    known(o.getString("id")).put("online", o.getBoolean("online"));
                    if (o.getBoolean("online")) deliverOta(known(o.getString("id")));
                    return "{}";
                case "chatFromWatch": {
                    JSONObject w = known(o.getString("id"));
                    // a photo or voice message comes as its file (base64), which the watch uploads first
                    String content = o.getString("type").matches("pic|audio") ? file(o.getString("content"), o.getString("type").equals("pic") ? "watch.jpg" : "watch.mp3") : o.getString("content");
                    JSONObject m = message(w.getString("id"), o.optString("to"), System.currentTimeMillis(), o.getString("type"), content);
                    w.getJSONArray("chat").put(m);
                    return m.toString();
                }
                case "callFromWatch": {
                    JSONObject w = known(arg);
                    w.put("call", video.open(arg, w.optString("owner"), true));
                    return w.getJSONObject("call").toString();
                }
                case "hangUp":
                    video.hangUp(arg);
                    return "{}";
                case "addEvent":
                    known(o.getString("id")).getJSONArray("events").put(o.getJSONObject("event"));
                    return "{}";
                case "request":
                    return handle(o).toString();
                case "share":
                    known(o.getString("id")).getJSONObject("shares").put(o.getString("user"), o.getJSONObject("privileges"));
                    return "{}";
                case "token": {
                    JSONObject a = accounts.getJSONObject(arg);
                    return answer(new JSONObject().put("type", "getSecureToken").put("wid", arg).put("token", arg + ":" + a.getString("password"))).toString();
                }
                case "newWatch": {
                    // a copy of a known watch under an id of its own (the template's with a new tail), owned by "owner" if given
                    String template = o.getString("template");
                    String id;
                    do {
                        String tail = String.valueOf(10000 + ++counter);
                        id = template.substring(0, template.length() - tail.length()) + tail;
                    } while (watches.has(id));
                    JSONObject src = new JSONObject(factory.get(template).toString()).put("id", id);
                    if (template.equals(src.getJSONObject("settings").optString("imei"))) src.getJSONObject("settings").put("imei", id);
                    factory.put(id, src);
                    JSONObject w = fresh(src);
                    if (o.has("owner")) w.put("owner", o.getString("owner"));
                    watches.put(id, w);
                    return w.toString();
                }
                default:
                    throw new IllegalArgumentException(op);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // -- Helpers --

    private static JSONObject ok(String type) throws Exception {
        return new JSONObject().put("type", type);
    }

    static JSONObject error(String msg) {
        try {
            return new JSONObject().put("type", "error").put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) list.add(it.next());
        return list;
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.optString(i))) return true;
        }
        return false;
    }
}
