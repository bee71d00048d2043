// A small stand-in for the vendor's web services (the real server can't be had here), used by the
// start program and by tests. It serves every endpoint the app calls, as form POSTs under
// /appservices/webservices/ on 127.0.0.1, in the wire format services/ServiceManager speaks
// ({"status":"OK",...} or a refusal {"status":"ERROR"|"PHONE_NOT_FOUND"|"GROUP_FINISHED",
// "message":...}). State lives in memory, seeded from a JSON file (sample: stubs/sample-data.json),
// and each answer is computed from that state and the request.
package com.melmelor.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.melmelor.services.ServiceConstants.URL;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Seed file: {"accounts":[...], "groups":[...]}. An account is {"id" (server user id),
 * "password" (SHA-1 hex), "remoteUserId" (external token of the MMM logins), "imei", "language",
 * "user":{User fields}, "allergies":[..], "medical":[..], "importantInfo":[..],
 * "contracts":[Contract], "smsSos":[SmsSos], "caregivers":[ids of the caregiver accounts],
 * "alarms":[AlarmHistory, oldest first]}. A group holds the GGroup fields plus "members"
 * (e-mails); "idAdmin" is the admin's e-mail.
 */
public class WebServicesStandIn {
    public static final String PATH = "/appservices/webservices/";

    private final int port;
    private HttpServer server;
    private final Map<String, Function<Map<String, String>, JsonObject>> endpoints = new HashMap<>();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>(); // server id -> account
    private final List<JsonObject> groups = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>(); // session token -> account id
    private final Map<String, String> recoveryTokens = new HashMap<>(); // unused token -> account id
    private final Map<String, String> devices = new HashMap<>(); // IMEI of the last login -> account id
    private final Set<String> loggedOnce = new HashSet<>();
    private final Map<String, List<byte[]>> videos = new HashMap<>();
    private final Map<String, JsonObject> positions = new HashMap<>(); // "group/account id" -> last position
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    /** A refusal: answered as {"status":status,"message":message}. */
    private static class Refusal extends RuntimeException {
        final String status;

        Refusal(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    public WebServicesStandIn(Path seedFile) throws IOException {
        this(seedFile, 0);
    }

    /** port 0 takes a free port. */
    public WebServicesStandIn(Path seedFile, int port) throws IOException {
        this.port = port;
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : array(seed, "accounts")) {
            JsonObject account = e.getAsJsonObject().deepCopy();
            for (String list : new String[]{"allergies", "medical", "importantInfo", "contracts", "smsSos", "caregivers", "alarms"}) {
                if (!account.has(list) || !account.get(list).isJsonArray()) account.add(list, new JsonArray());
            }
            if (!account.has("user")) account.add("user", new JsonObject());
            accounts.put(str(account, "id"), account);
            for (JsonElement alarm : account.getAsJsonArray("alarms")) {
                nextId = Math.max(nextId, parseInt(str(alarm.getAsJsonObject(), "id"), 0) + 1);
            }
        }
        for (JsonElement e : array(seed, "groups")) groups.add(e.getAsJsonObject().deepCopy());

        endpoints.put(URL.LOGIN, this::login);
        endpoints.put(URL.MMM_OAUTH_GATEWAY, f -> loginMMM(f, false));
        endpoints.put(URL.MMM_OAUTH_CAREGIVERS_GATEWAY, f -> loginMMM(f, true));
        endpoints.put(URL.GET_TOKEN, this::getToken);
        endpoints.put(URL.USER_INFO, this::userInfo);
        endpoints.put(URL.UPDATE_USER_INFO, this::updateUser);
        endpoints.put(URL.RECOVERY_PASSWORD, this::recoveryPassword);
        endpoints.put(URL.GET_CONTRACTS, f -> ok("contracts", account(f).get("contracts").deepCopy()));
        endpoints.put(URL.GET_SMS_SOS, f -> ok("smsSos", account(f).get("smsSos").deepCopy()));
        endpoints.put(URL.SEND_ALARM, f -> sendAlarm(f, false));
        endpoints.put(URL.SEND_CAREGIVER_ALARM, f -> sendAlarm(f, true));
        endpoints.put(URL.GET_ALARM_HISTORY, f -> ok("alarms", history(account(f))));
        endpoints.put(URL.GET_ACTIVE_ALARM, f -> ok("activeAlarm", activeAlarm(account(f))));
        endpoints.put(URL.GET_BENEFICIARY_ALARM_HISTORY, f -> ok("alarms", history(beneficiary(f, "idBeneficiary"))));
        endpoints.put(URL.GET_BENEFICIARY_ACTIVE_ALARMS, f -> ok("activeAlarm", activeAlarm(beneficiary(f, "idBeneficiary"))));
        endpoints.put(URL.GET_CAREGIVERS, f -> ok("caregivers", people(caregivers(account(f)))));
        endpoints.put(URL.GET_BENEFICIARIES, f -> ok("beneficiaries", people(beneficiaries(account(f)))));
        endpoints.put(URL.SEND_VIDEO, this::sendVideo);
        endpoints.put(URL.GET_GROUPS_USER, this::getGroupsUser);
        endpoints.put(URL.GET_ADMIN_LOCATION, this::getAdminLocation);
        endpoints.put(URL.SEND_LOCATION, this::sendLocation);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/appservices/webservices/", the value for ServiceConstants.URL.BASE. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    /* ----- probes for the start program and tests ----- */

    /** The newest alarm raised for the account with this e-mail (active or not), or null. */
    public synchronized JsonObject getLastAlarm(String email) {
        JsonArray alarms = byEmail(email) == null ? new JsonArray() : byEmail(email).getAsJsonArray("alarms");
        return alarms.size() == 0 ? null : alarms.get(alarms.size() - 1).getAsJsonObject().deepCopy();
    }

    /** The last position the account with this e-mail sent for the group, or null. */
    public synchronized JsonObject getPosition(int idGroup, String email) {
        JsonObject position = positions.get(idGroup + "/" + str(byEmail(email), "id"));
        return position == null ? null : position.deepCopy();
    }

    /** The videos the account with this e-mail sent, oldest first. */
    public synchronized List<byte[]> getVideos(String email) {
        return new ArrayList<>(videos.getOrDefault(str(byEmail(email), "id"), new ArrayList<>()));
    }

    /** Marks the group finished (state 1): its next SEND_LOCATION answers GROUP_FINISHED. */
    public synchronized void finishGroup(int idGroup) {
        if (group(idGroup) != null) group(idGroup).addProperty("state", 1);
    }

    /* ----- HTTP ----- */

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        Function<Map<String, String>, JsonObject> endpoint = endpoints.get(name);
        byte[] body;
        int code = 200;
        if (endpoint == null) {
            code = 404;
            body = ("No such web service: " + name).getBytes(StandardCharsets.UTF_8);
        } else {
            JsonObject answer;
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = refusal("ERROR", "Only POST is served");
            } else {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    try {
                        answer = endpoint.apply(form);
                    } catch (Refusal r) {
                        answer = refusal(r.status, r.getMessage());
                    }
                }
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /* ----- sessions and accounts ----- */

    private JsonObject login(Map<String, String> f) {
        String email = f.getOrDefault("email", "").trim();
        String password = f.getOrDefault("password", "");
        if (email.isEmpty()) throw refuse("E-mail is empty");
        if (password.isEmpty()) throw refuse("Password is empty");
        JsonObject account = byEmail(email);
        if (account == null) throw refuse("No account with the e-mail " + email);
        if (!password.equalsIgnoreCase(str(account, "password"))) throw refuse("Wrong password");
        JsonObject user = account.getAsJsonObject("user");
        String phone = f.getOrDefault("phone", "");
        if (str(user, "phone").isEmpty()) {
            if (phone.matches("0*")) throw new Refusal("PHONE_NOT_FOUND", "The account has no phone number");
            user.addProperty("phone", phone);
            user.addProperty("phonePrefix", f.getOrDefault("prefix", ""));
        }
        String id = str(account, "id");
        rememberDevice(f.get("IMEI"), id);
        JsonObject answer = ok();
        answer.addProperty("sessionToken", newSession(id));
        answer.addProperty("firstLogin", loggedOnce.add(id));
        return answer;
    }

    private JsonObject loginMMM(Map<String, String> f, boolean caregiver) {
        String remote = f.getOrDefault("remoteUserId", "");
        if (remote.isEmpty()) throw refuse("External user id is empty");
        JsonObject account = null;
        for (JsonObject a : accounts.values()) if (remote.equals(str(a, "remoteUserId"))) account = a;
        if (account == null) throw refuse("Unknown external user");
        if (caregiver && beneficiaries(account).isEmpty()) throw refuse("The account is nobody's caregiver");
        if (str(account.getAsJsonObject("user"), "phone").isEmpty()) throw new Refusal("PHONE_NOT_FOUND", "The account has no phone number");
        String id = str(account, "id");
        rememberDevice(f.get("IMEI"), id);
        JsonObject answer = ok();
        answer.addProperty("sessionToken", newSession(id));
        JsonObject contract = contractInForce(account);
        answer.addProperty("contractNumber", contract == null ? "" : str(contract, "contract_id"));
        return answer;
    }

    private JsonObject getToken(Map<String, String> f) {
        String imei = f.getOrDefault("imei", "");
        if (imei.isEmpty()) throw refuse("Device id is empty");
        String id = devices.get(imei);
        for (JsonObject a : accounts.values()) if (id == null && imei.equals(str(a, "imei"))) id = str(a, "id");
        if (id == null) throw refuse("Unknown device " + imei);
        JsonObject answer = ok();
        answer.addProperty("sessionToken", newSession(id));
        answer.addProperty("email", str(accounts.get(id).getAsJsonObject("user"), "email"));
        return answer;
    }

    private void rememberDevice(String imei, String id) {
        if (imei != null && !imei.isEmpty()) devices.put(imei, id);
    }

    private String newSession(String id) {
        String token = newToken();
        sessions.put(token, id);
        return token;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** The account of the form's session token; refused when it is missing or unknown. */
    private JsonObject account(Map<String, String> f) {
        String id = sessions.get(f.getOrDefault("sessionToken", ""));
        if (id == null) throw refuse("Invalid session token");
        return accounts.get(id);
    }

    private JsonObject byEmail(String email) {
        for (JsonObject a : accounts.values()) {
            if (str(a.getAsJsonObject("user"), "email").equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    /* ----- profile and password ----- */

    /** Form key of UPDATE_USER_INFO -> User field. */
    private static final String[][] PROFILE = {{"userName", "email"}, {"name", "name"}, {"surname", "surname"},
            {"pin", "pin"}, {"telephoneNumber", "phone"}, {"prefix", "phonePrefix"}, {"country", "country"},
            {"gender", "gender"}, {"bornDate", "birthdate"}, {"contactName", "contactName"},
            {"contactPhone", "contactPhone"}, {"contactPrefixPhone", "contactPhonePrefix"},
            {"contactLink", "contactLink"}, {"contactLanguage", "contactLanguage"}, {"contactEmail", "contactEmail"},
            {"securityQuestion", "securityQuestion"}, {"securityAnswer", "securityAnswer"}, {"photo", "photo"},
            {"addressCity", "addressCity"}, {"addressStreet", "addressStreet"},
            {"addressPostalCode", "addressPostalCode"}, {"addressLadder", "addressLadder"},
            {"addressFloor", "addressFloor"}, {"addressDoor", "addressDoor"}, {"userHeight", "height"},
            {"userWeight", "weight"}, {"userComplexion", "complexion"}, {"userOtherInfo", "moreInfoMorphological"},
            {"userHairColor", "colorHair"}, {"userEyeColor", "colorEyes"}, {"userSkinColor", "colorSkin"},
            {"userMedicalCenter", "medicalCenter"}, {"userMeasurementSystem", "measurementSystem"}};
    /** Form key of a list -> account list. */
    private static final String[][] LISTS = {{"userAllergies", "allergies"}, {"userMedicalHistory", "medical"},
            {"userMedicalInfo", "importantInfo"}};

    private JsonObject updateUser(Map<String, String> f) {
        JsonObject account = account(f);
        // Everything is checked before anything changes, so a refusal leaves the account as it was.
        JsonObject changes = new JsonObject();
        for (String[] k : PROFILE) {
            String value = f.get(k[0]);
            if (value == null) continue;
            if (k[1].equals("birthdate") || k[1].equals("height") || k[1].equals("weight")) {
                try {
                    changes.add(k[1], value.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(
                            k[1].equals("birthdate") ? String.valueOf(Long.parseLong(value)) : String.valueOf(Double.parseDouble(value))));
                } catch (NumberFormatException e) {
                    throw refuse(k[0] + " is not a number: " + value);
                }
            } else {
                changes.addProperty(k[1], value);
            }
        }
        if (changes.has("email")) {
            String email = changes.get("email").getAsString();
            if (email.trim().isEmpty()) throw refuse("E-mail is empty");
            JsonObject other = byEmail(email);
            if (other != null && other != account) throw refuse("The e-mail " + email + " is used by another account");
        }
        Map<String, JsonArray> lists = new HashMap<>();
        for (String[] k : LISTS) {
            String value = f.get(k[0]);
            if (value == null) continue;
            try {
                lists.put(k[1], value.isEmpty() ? new JsonArray() : JsonParser.parseString(value).getAsJsonArray());
            } catch (JsonParseException | IllegalStateException e) {
                throw refuse(k[0] + " is not a JSON list");
            }
        }
        String password = f.get("password");
        if (password != null && password.isEmpty()) throw refuse("Password is empty");

        JsonObject user = account.getAsJsonObject("user");
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) user.add(e.getKey(), e.getValue());
        for (Map.Entry<String, JsonArray> e : lists.entrySet()) account.add(e.getKey(), e.getValue());
        if (f.containsKey("userLanguage")) account.addProperty("language", f.get("userLanguage"));
        if (password != null) account.addProperty("password", password.toLowerCase());
        return ok();
    }

    private JsonObject userInfo(Map<String, String> f) {
        JsonObject account = account(f);
        JsonObject user = account.getAsJsonObject("user").deepCopy();
        user.remove("id");
        user.remove("password");
        JsonObject answer = ok();
        answer.add("user", user);
        answer.add("userAllergies", account.get("allergies").deepCopy());
        answer.add("userMedicalHistory", account.get("medical").deepCopy());
        answer.add("userMedicalInfo", account.get("importantInfo").deepCopy());
        answer.addProperty("userLanguage", str(account, "language"));
        return answer;
    }

    private JsonObject recoveryPassword(Map<String, String> f) {
        if (f.containsKey("recoveryToken")) {
            String token = f.get("recoveryToken");
            String password = f.getOrDefault("newPassword", "");
            if (token.isEmpty()) throw refuse("Recovery token is empty");
            String id = recoveryTokens.get(token);
            if (id == null) throw refuse("Unknown or used recovery token");
            if (password.isEmpty()) throw refuse("New password is empty");
            recoveryTokens.remove(token);
            accounts.get(id).addProperty("password", password.toLowerCase());
            return ok();
        }
        String email = f.getOrDefault("idUser", "");
        String pin = f.getOrDefault("pin", "");
        if (email.trim().isEmpty()) throw refuse("E-mail is empty");
        JsonObject account = byEmail(email);
        if (account == null) throw refuse("No account with the e-mail " + email);
        if (pin.isEmpty()) throw refuse("PIN is empty");
        if (!pin.equals(str(account.getAsJsonObject("user"), "pin"))) throw refuse("Wrong PIN");
        String token = newToken();
        recoveryTokens.put(token, str(account, "id"));
        JsonObject answer = ok();
        answer.addProperty("recoveryToken", token);
        return answer;
    }

    /** The account's contract in force now, or null (the rule of DatabaseHelper.getContractsActive). */
    private static JsonObject contractInForce(JsonObject account) {
        for (JsonElement e : account.getAsJsonArray("contracts")) {
            JsonObject c = e.getAsJsonObject();
            // state 1 = valid; a missing date leaves that side open.
            if (parseInt(str(c, "state"), -1) == 1 && parseLong(str(c, "dateIni"), Long.MIN_VALUE) <= now()
                    && now() <= parseLong(str(c, "dateEnd"), Long.MAX_VALUE)) return c;
        }
        return null;
    }

    /* ----- alarms, caregivers, videos ----- */

    private JsonObject sendAlarm(Map<String, String> f, boolean forBeneficiary) {
        JsonObject caller = account(f);
        String type = f.getOrDefault("type", "");
        JsonObject target = caller;
        if (forBeneficiary) {
            target = beneficiary(f, "beneficiary_id");
            type = "9";
        } else if (!type.matches("\\d+")) {
            throw refuse("Alarm type is empty or not a number: " + type);
        }
        JsonArray alarms = target.getAsJsonArray("alarms");
        for (JsonElement e : alarms) e.getAsJsonObject().addProperty("ha_finalizado", "1");
        String id = String.valueOf(nextId++);
        JsonObject alarm = new JsonObject();
        alarm.addProperty("id", id);
        alarm.addProperty("id_user_original", str(caller, "id"));
        alarm.addProperty("opened", "1");
        alarm.addProperty("lat", f.getOrDefault("latitude", ""));
        alarm.addProperty("lon", f.getOrDefault("longitude", ""));
        alarm.addProperty("estado", "0");
        alarm.addProperty("type", type);
        alarm.addProperty("ha_finalizado", "0");
        alarm.addProperty("validada", "0");
        alarm.addProperty("epoch", String.valueOf(now()));
        alarm.addProperty("chatRoom", "room-" + id);
        alarm.addProperty("batt", f.getOrDefault("batt", ""));
        alarm.addProperty("precision", f.getOrDefault("precision", ""));
        alarm.addProperty("idDev", f.getOrDefault("idDev", ""));
        alarms.add(alarm);
        JsonObject answer = ok();
        answer.addProperty("alarmId", id);
        return answer;
    }

    private static JsonArray history(JsonObject account) {
        JsonArray alarms = account.getAsJsonArray("alarms");
        JsonArray newestFirst = new JsonArray();
        for (int i = alarms.size() - 1; i >= 0; i--) newestFirst.add(alarms.get(i).deepCopy());
        return newestFirst;
    }

    private static JsonElement activeAlarm(JsonObject account) {
        JsonArray alarms = account.getAsJsonArray("alarms");
        for (int i = alarms.size() - 1; i >= 0; i--) {
            JsonObject alarm = alarms.get(i).getAsJsonObject();
            if ("0".equals(str(alarm, "ha_finalizado"))) {
                JsonObject copy = alarm.deepCopy();
                if (!copy.has("chatRoom")) copy.addProperty("chatRoom", "room-" + str(alarm, "id"));
                return copy;
            }
        }
        return JsonNull.INSTANCE;
    }

    private List<JsonObject> caregivers(JsonObject account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : account.getAsJsonArray("caregivers")) {
            if (accounts.containsKey(id.getAsString())) list.add(accounts.get(id.getAsString()));
        }
        return list;
    }

    private List<JsonObject> beneficiaries(JsonObject account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : accounts.values()) if (caregivers(a).contains(account)) list.add(a);
        return list;
    }

    /** The beneficiary named by the form key, refused unless the caller is its caregiver. */
    private JsonObject beneficiary(Map<String, String> f, String key) {
        JsonObject caller = account(f);
        String id = f.getOrDefault(key, "");
        JsonObject beneficiary = accounts.get(id);
        if (beneficiary == null || !caregivers(beneficiary).contains(caller)) {
            throw refuse("No beneficiary " + id + " in your care");
        }
        return beneficiary;
    }

    /** Caregiver/Beneficiary JSON of the accounts. */
    private static JsonArray people(List<JsonObject> list) {
        String[][] keys = {{"nombre", "name"}, {"apellidos", "surname"}, {"prefijo", "phonePrefix"},
                {"telefono", "phone"}, {"email", "email"}, {"genero", "gender"}, {"pais_residencia", "country"},
                {"user_complexion", "complexion"}, {"user_other_info", "moreInfoMorphological"},
                {"user_hair_color", "colorHair"}, {"user_eye_color", "colorEyes"},
                {"user_medical_center", "medicalCenter"}, {"contactname", "contactName"},
                {"contactphone", "contactPhone"}, {"contactlink", "contactLink"}, {"photo", "photo"}};
        JsonArray people = new JsonArray();
        for (JsonObject account : list) {
            JsonObject user = account.getAsJsonObject("user");
            JsonObject p = new JsonObject();
            p.addProperty("id", str(account, "id"));
            for (String[] k : keys) if (user.has(k[1]) && !user.get(k[1]).isJsonNull()) p.add(k[0], user.get(k[1]).deepCopy());
            p.addProperty("id_remote", str(account, "remoteUserId"));
            p.addProperty("idioma", str(account, "language"));
            p.addProperty("nacimiento", parseLong(str(user, "birthdate"), 0));
            p.addProperty("user_height", (int) Double.parseDouble(str(user, "height").isEmpty() ? "0" : str(user, "height")));
            p.addProperty("user_weight", (int) Double.parseDouble(str(user, "weight").isEmpty() ? "0" : str(user, "weight")));
            p.addProperty("user_allergies", join(account.getAsJsonArray("allergies")));
            p.addProperty("user_medical_history", join(account.getAsJsonArray("medical")));
            p.addProperty("user_medical_info", join(account.getAsJsonArray("importantInfo")));
            people.add(p);
        }
        return people;
    }

    private JsonObject sendVideo(Map<String, String> f) {
        JsonObject account = account(f);
        String data = f.getOrDefault("upfile", "");
        if (data.isEmpty()) throw refuse("The video is empty");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw refuse("The video is not Base64");
        }
        videos.computeIfAbsent(str(account, "id"), k -> new ArrayList<>()).add(bytes);
        JsonObject answer = ok();
        answer.addProperty("videoId", String.valueOf(nextId++));
        return answer;
    }

    /* ----- groups ----- */

    private JsonObject getGroupsUser(Map<String, String> f) {
        JsonObject account = account(f);
        JsonArray active = new JsonArray();
        JsonArray history = new JsonArray();
        for (JsonObject g : groups) {
            if (!isMember(g, account)) continue;
            JsonObject copy = g.deepCopy();
            copy.remove("members");
            (parseInt(str(g, "state"), 0) == 0 ? active : history).add(copy);
        }
        JsonObject answer = ok("active", active);
        answer.add("history", history);
        return answer;
    }

    private JsonObject getAdminLocation(Map<String, String> f) {
        JsonObject group = memberGroup(f, "idGrupo");
        JsonObject admin = byEmail(str(group, "idAdmin"));
        JsonObject position = admin == null ? null : positions.get(str(group, "idGGroup") + "/" + str(admin, "id"));
        JsonObject location = null;
        if (position != null) {
            location = new JsonObject();
            location.add("latitude", position.get("latitude"));
            location.add("longitude", position.get("longitude"));
        }
        return ok("location", location == null ? JsonNull.INSTANCE : location);
    }

    private JsonObject sendLocation(Map<String, String> f) {
        JsonObject account = account(f);
        JsonObject group = memberGroup(f, "idGroup");
        boolean repeats = false;
        for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
            repeats |= "true".equals(str(group, "repeat" + day));
        }
        if (parseInt(str(group, "state"), 0) != 0
                || (!repeats && parseLong(str(group, "timestampEnd"), Long.MAX_VALUE) < now())) {
            throw new Refusal("GROUP_FINISHED", "Group finished");
        }
        JsonObject position = new JsonObject();
        try {
            position.addProperty("latitude", Double.parseDouble(f.getOrDefault("latitude", "")));
            position.addProperty("longitude", Double.parseDouble(f.getOrDefault("longitude", "")));
        } catch (NumberFormatException e) {
            throw refuse("Latitude or longitude is not a number");
        }
        position.addProperty("userInRange", "1".equals(f.get("userInRange")));
        position.addProperty("time", now());
        positions.put(str(group, "idGGroup") + "/" + str(account, "id"), position);
        return ok();
    }

    private JsonObject group(int idGroup) {
        for (JsonObject g : groups) if (parseInt(str(g, "idGGroup"), -1) == idGroup) return g;
        return null;
    }

    /** The group named by the form key, refused unless the caller is its admin or a member. */
    private JsonObject memberGroup(Map<String, String> f, String key) {
        JsonObject account = account(f);
        JsonObject group = group(parseInt(f.getOrDefault(key, ""), -1));
        if (group == null || !isMember(group, account)) throw refuse("No group " + f.get(key) + " of yours");
        return group;
    }

    private static boolean isMember(JsonObject group, JsonObject account) {
        String email = str(account.getAsJsonObject("user"), "email");
        if (email.equalsIgnoreCase(str(group, "idAdmin"))) return true;
        for (JsonElement m : array(group, "members")) if (email.equalsIgnoreCase(m.getAsString())) return true;
        return false;
    }

    /* ----- JSON helpers ----- */

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        return answer;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject answer = ok();
        answer.add(key, value);
        return answer;
    }

    private static JsonObject refusal(String status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        return answer;
    }

    private static Refusal refuse(String message) {
        return new Refusal("ERROR", message);
    }

    /** The value as text ("" when absent or null). */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String join(JsonArray list) {
        List<String> items = new ArrayList<>();
        for (JsonElement e : list) items.add(e.getAsString());
        return String.join(", ", items);
    }

    /** Wall-clock time, as the host's clock (java.time, which a Robolectric sandbox leaves as it is). */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static long parseLong(String s, long otherwise) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
