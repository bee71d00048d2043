/*
 * Each public method fills a form map, posts it through post and supplies an Answer. post wraps
 * that Answer in a WSRequestCallback: its parser keeps the answer only when it is a JSON object,
 * and its finish and error hops move the result onto the main thread. There dispatch reads
 * "status", runs parse and ok for OK, refused for any other status, and error otherwise.
 * ResultAnswer, listAnswer, objectAnswer and basicAnswer cover the common answer shapes, and the
 * shared GSON turns answer elements into entities.
 */
package com.melmelor.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.melmelor.database.model.ActiveAlarm;
import com.melmelor.database.model.AlarmHistory;
import com.melmelor.database.model.Beneficiary;
import com.melmelor.database.model.Caregiver;
import com.melmelor.database.model.Contract;
import com.melmelor.database.model.SmsSos;
import com.melmelor.database.model.User;
import com.melmelor.managers.WSRequestManager;
import com.melmelor.services.callbacks.CallbackBasic;
import com.melmelor.services.callbacks.CallbackGetActiveAlarm;
import com.melmelor.services.callbacks.CallbackGetAlarmHistories;
import com.melmelor.services.callbacks.CallbackGetBeneficaryAlarmHistories;
import com.melmelor.services.callbacks.CallbackGetBeneficiaries;
import com.melmelor.services.callbacks.CallbackGetBeneficiaryActiveAlarm;
import com.melmelor.services.callbacks.CallbackGetCaregivers;
import com.melmelor.services.callbacks.CallbackGetContracts;
import com.melmelor.services.callbacks.CallbackGetSmsSos;
import com.melmelor.services.callbacks.CallbackGetUserInfo;
import com.melmelor.services.callbacks.CallbackLogin;
import com.melmelor.services.callbacks.CallbackLoginMMM;
import com.melmelor.services.callbacks.CallbackRecoveryPassword;
import com.melmelor.services.callbacks.CallbackResult;
import com.melmelor.utils.DeviceInfoManager;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Web services of the app. Each call is a form POST to ServiceConstants.URL.BASE + the endpoint,
 * with the keys of the PARSE class of the same name, and the session token of the "token"
 * preference. The server answers {"status":"OK",...} or {"status":"ERROR","message":...} (see the
 * wire format); the caller's callback is called once, on the main thread.
 */
public class ServiceManager {
    private static final String TAG = ServiceManager.class.getSimpleName();

    public static final String STATUS_OK = "OK";
    /**
     * Statuses with their own callback paths in login, loginExternal and
     * ServiceGroupsManager.sendLocation; package-visible so that class can compare them too.
     */
    static final String STATUS_PHONE_NOT_FOUND = "PHONE_NOT_FOUND";
    static final String STATUS_GROUP_FINISHED = "GROUP_FINISHED";
    /**
     * Given to error when the answer is not a JSON object, when parse throws, or when a transport
     * error has no message.
     */
    public static final String UNEXPECTED_ANSWER = "Unexpected answer from the server";

    /**
     * Entities are read by their field names; byte[] (the user's photo) travels as Base64, and
     * greenDAO's session/DAO references are never part of the JSON.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                @Override
                public void write(JsonWriter out, byte[] value) throws IOException {
                    // A null array is written as JSON null, so it reads back as null rather than
                    // as an empty string.
                    if (value == null) {
                        out.nullValue();
                    } else {
                        // NO_WRAP keeps the Base64 text on one line, with no newlines inside the
                        // JSON string.
                        out.value(Base64.encodeToString(value, Base64.NO_WRAP));
                    }
                }

                @Override
                public byte[] read(JsonReader in) throws IOException {
                    // The null token must be consumed so the reader moves past it; it reads back
                    // as a null array.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    try {
                        // DEFAULT decoding accepts text with or without line breaks.
                        return Base64.decode(in.nextString(), Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        // Bad Base64 becomes a JsonParseException, a RuntimeException, so
                        // dispatch's catch turns it into UNEXPECTED_ANSWER instead of crashing.
                        throw new JsonParseException(e);
                    }
                }
            })
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Drops every field whose declared type lives in greenDAO's package, such as
                    // an entity's session or DAO reference.
                    return f.getDeclaredClass().getName().startsWith("de.greenrobot.dao.");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // Subclasses count too, so a generated DAO or DAO session is skipped wherever
                    // it appears.
                    return de.greenrobot.dao.AbstractDao.class.isAssignableFrom(clazz)
                            || de.greenrobot.dao.AbstractDaoSession.class.isAssignableFrom(clazz);
                }
            })
            .create();

    /* =============================== */
    /* ============ Users ============ */
    /* =============================== */

    /**
     * password is the SHA-1 of the user's password; phone, prefix and pushId are sent as they are.
     */
    public static void login(Context context, String email, String password, String phone, String prefix, String pushId, final CallbackLogin callback) {
        // deviceParams supplies OS, OS version, model, maker, IMEI and language; the sign-in
        // fields are added on top.
        Map<String, String> params = deviceParams(context);
        params.put(ServiceConstants.PARSE.LOGIN.EMAIL, email);
        params.put(ServiceConstants.PARSE.LOGIN.PASSWORD, password);
        params.put(ServiceConstants.PARSE.LOGIN.PHONE, phone);
        params.put(ServiceConstants.PARSE.LOGIN.PREFIX, prefix);
        params.put(ServiceConstants.PARSE.LOGIN.PUSHID, pushId);

        post(context, ServiceConstants.URL.LOGIN, params, new Answer<JsonObject>() {
            @Override
            JsonObject parse(JsonObject json) {
                // Throws when sessionToken is absent or not a primitive, so loginCorrect is never
                // reached without a token.
                return requireString(json, "sessionToken");
            }

            @Override
            void ok(JsonObject json) {
                // firstLogin may arrive as true, "true" or "1"; any other value, or no value at
                // all, reads as false.
                callback.loginCorrect(string(json, "sessionToken"), bool(json, "firstLogin"));
            }

            @Override
            void refused(String status, String message) {
                // The message handed on is the server's message, or the status text when the
                // server sent none.
                if (STATUS_PHONE_NOT_FOUND.equals(status)) {
                    callback.phoneNotFound(message);
                } else {
                    callback.error(message);
                }
            }

            @Override
            void error(String message) {
                callback.error(message);
            }
        });
    }

    /**
     * Sign-in with the token of an external account (sent as the remote user id).
     */
    public static void loginMMM(Context context, String token, CallbackLoginMMM callback) {
        loginExternal(context, ServiceConstants.URL.MMM_OAUTH_GATEWAY, token, callback);
    }

    /**
     * As loginMMM, for an external caregiver account.
     */
    public static void loginWithMMMCaregiver(Context context, String token, CallbackLoginMMM callback) {
        loginExternal(context, ServiceConstants.URL.MMM_OAUTH_CAREGIVERS_GATEWAY, token, callback);
    }

    /**
     * Shared by both external sign-ins; only the endpoint differs, and the external token replaces
     * the e-mail and password.
     */
    private static void loginExternal(Context context, String endpoint, String token, final CallbackLoginMMM callback) {
        Map<String, String> params = deviceParams(context);
        params.put(ServiceConstants.PARSE.LOGIN.REMOTEUSER, token);

        post(context, endpoint, params, new Answer<JsonObject>() {
            @Override
            JsonObject parse(JsonObject json) {
                return requireString(json, "sessionToken");
            }

            @Override
            void ok(JsonObject json) {
                // Only sessionToken is required by parse, so contractNumber is null when the
                // answer lacks it.
                callback.loginCorrect(string(json, "sessionToken"), string(json, "contractNumber"));
            }

            @Override
            void refused(String status, String message) {
                if (STATUS_PHONE_NOT_FOUND.equals(status)) {
                    callback.phoneNotFound(message);
                } else {
                    callback.error(message);
                }
            }

            @Override
            void error(String message) {
                callback.error(message);
            }
        });
    }

    /**
     * The user and the allergies, medical and important-info lists, for the session token given.
     */
    public static void getUserInfo(Context context, String token, final CallbackGetUserInfo callback) {
        // The token comes from the caller, not from the "token" preference that sessionParams
        // reads.
        Map<String, String> params = new HashMap<>();
        params.put(ServiceConstants.PARSE.USER_INFO.SESSION_TOKEN, token);

        post(context, ServiceConstants.URL.USER_INFO, params, new Answer<UserInfo>() {
            @Override
            UserInfo parse(JsonObject json) {
                UserInfo info = new UserInfo();
                // An answer without "user" gives a null user; an entity field of the wrong type
                // throws and ends in error.
                info.user = GSON.fromJson(json.get("user"), User.class);
                // Each list is empty, never null, when its key is missing.
                info.allergies = list(json, "userAllergies", String.class);
                info.healthMedical = list(json, "userMedicalHistory", String.class);
                info.healthInfo = list(json, "userMedicalInfo", String.class);
                return info;
            }

            @Override
            void ok(UserInfo info) {
                callback.finish(info.user, info.allergies, info.healthMedical, info.healthInfo);
            }

            @Override
            void error(String message) {
                callback.error(message);
            }
        });
    }

    /**
     * The parts of the USER_INFO answer.
     */
    private static class UserInfo {
        /**
         * Filled by parse and read by ok, because an Answer carries a single value between the
         * two.
         */
        User user;
        ArrayList<String> allergies;
        ArrayList<String> healthMedical;
        ArrayList<String> healthInfo;
    }

    /**
     * Sends the user's fields (null ones are left out) and the three lists, which replace the
     * stored ones. The password is not sent here: it changes through updateUserPassword.
     */
    public static void updateUserInfo(Context context, User user, ArrayList<String> allergies, ArrayList<String> medical, ArrayList<String> importantInfo, CallbackBasic callback) {
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.UPDATE_USER_INFO.SESSION_TOKEN);
        if (user != null) {
            // The user's map for Dart has the form's keys and values; null ones are left out.
            for (Map.Entry<String, String> field : user.toHashMap().entrySet()) {
                // The password key is dropped even when the user's map holds one, and null values
                // are dropped too.
                if (field.getValue() != null && !ServiceConstants.PARSE.UPDATE_USER_INFO.PASSWORD.equals(field.getKey())) {
                    params.put(field.getKey(), field.getValue());
                }
            }
        }
        if (allergies != null) {
            // Each list is sent as JSON array text, for example ["dust","pollen"]; a null list
            // adds no key, while an empty one is sent as [].
            params.put(ServiceConstants.PARSE.UPDATE_USER_INFO.USER_ALLERGIES, GSON.toJson(allergies));
        }
        if (medical != null) {
            params.put(ServiceConstants.PARSE.UPDATE_USER_INFO.USER_MEDICAL_HISTORY, GSON.toJson(medical));
        }
        if (importantInfo != null) {
            params.put(ServiceConstants.PARSE.UPDATE_USER_INFO.USER_MEDICAL_INFO, GSON.toJson(importantInfo));
        }
        post(context, ServiceConstants.URL.UPDATE_USER_INFO, params, basicAnswer(callback));
    }

    public static void updateUserQA(Context context, String question, String answer, CallbackBasic callback) {
        // Same endpoint and token key as updateUserInfo; only the two security keys are added.
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.UPDATE_USER_INFO.SESSION_TOKEN);
        params.put(ServiceConstants.PARSE.UPDATE_USER_INFO.SECURITY_QUESTION, question);
        params.put(ServiceConstants.PARSE.UPDATE_USER_INFO.SECURITY_ANSWER, answer);
        post(context, ServiceConstants.URL.UPDATE_USER_INFO, params, basicAnswer(callback));
    }

    public static void updateUserLanguage(Context context, String language, CallbackBasic callback) {
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.UPDATE_USER_INFO.SESSION_TOKEN);
        params.put(ServiceConstants.PARSE.UPDATE_USER_INFO.USER_LANGUAGE, language);
        post(context, ServiceConstants.URL.UPDATE_USER_INFO, params, basicAnswer(callback));
    }

    /**
     * password is the SHA-1 of the new password.
     */
    public static void updateUserPassword(Context context, String password, CallbackBasic callback) {
        // Sent on the same endpoint as the profile updates; the hash is computed by the caller.
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.UPDATE_USER_INFO.SESSION_TOKEN);
        params.put(ServiceConstants.PARSE.UPDATE_USER_INFO.PASSWORD, password);
        post(context, ServiceConstants.URL.UPDATE_USER_INFO, params, basicAnswer(callback));
    }

    /**
     * First step of the password recovery: the e-mail and pin give a recovery token.
     */
    public static void recoveryPassword(Context context, String email, String pin, final CallbackRecoveryPassword callback) {
        // The form carries no session token: the e-mail and pin alone go out.
        Map<String, String> params = new HashMap<>();
        params.put(ServiceConstants.PARSE.RECOVERY_PASSWORD.ID_USER, email);
        params.put(ServiceConstants.PARSE.RECOVERY_PASSWORD.PIN, pin);

        post(context, ServiceConstants.URL.RECOVERY_PASSWORD, params, new Answer<JsonObject>() {
            @Override
            JsonObject parse(JsonObject json) {
                // A successful answer without recoveryToken is treated as malformed and ends in
                // error.
                return requireString(json, "recoveryToken");
            }

            @Override
            void ok(JsonObject json) {
                callback.onSuccess(string(json, "recoveryToken"));
            }

            @Override
            void error(String message) {
                callback.error(message);
            }
        });
    }

    /**
     * Second step of the password recovery: password (SHA-1) becomes the password of the account
     * the recovery token was given for.
     */
    public static void newPassword(Context context, String password, String recoveryToken, CallbackBasic callback) {
        // Same endpoint as recoveryPassword, with the new password and the recovery token in place
        // of the e-mail and pin.
        Map<String, String> params = new HashMap<>();
        params.put(ServiceConstants.PARSE.RECOVERY_PASSWORD.NEW_PASSWORD, password);
        params.put(ServiceConstants.PARSE.RECOVERY_PASSWORD.RECOVERY_TOKEN, recoveryToken);
        post(context, ServiceConstants.URL.RECOVERY_PASSWORD, params, basicAnswer(callback));
    }

    /* =============================== */
    /* ====== Contracts and SMS ====== */
    /* =============================== */

    /**
     * On success the download time (seconds) is saved as "lastGetContractTimestamp", which
     * MelmeLorApplication.userHaveContractValid reads.
     */
    public static void getContracts(final Context context, final CallbackGetContracts callback) {
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.GET_CONTRACTS.SESSION_TOKEN);

        post(context, ServiceConstants.URL.GET_CONTRACTS, params, new ResultAnswer<ArrayList<Contract>>(callback) {
            @Override
            ArrayList<Contract> parse(JsonObject json) {
                return list(json, "contracts", Contract.class);
            }

            @Override
            void ok(ArrayList<Contract> contracts) {
                // Stored before super.ok so that code run by the callback already sees the new
                // time; milliseconds are cut to seconds, for example 12345678 ms becomes 12345.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putLong("lastGetContractTimestamp", System.currentTimeMillis() / 1000).apply();
                super.ok(contracts);
            }
        });
    }

    public static void getSmsSos(Context context, final CallbackGetSmsSos callback) {
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.GET_SMS_SOS.SESSION_TOKEN);

        // The callback gets an empty list when "smsSos" is missing.
        post(context, ServiceConstants.URL.GET_SMS_SOS, params, listAnswer("smsSos", SmsSos.class, callback));
    }

    /* =============================== */
    /* ============ Alarms =========== */
    /* =============================== */

    public static void getActiveAlarm(Context context, final CallbackGetActiveAlarm callback) {
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.GET_ACTIVE_ALARM.SESSION_TOKEN);

        // The callback gets null when the answer has no "activeAlarm".
        post(context, ServiceConstants.URL.GET_ACTIVE_ALARM, params, objectAnswer("activeAlarm", ActiveAlarm.class, callback));
    }

    public static void getAlarmHistories(Context context, final CallbackGetAlarmHistories callback) {
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.GET_ALARM_HISTORY.SESSION_TOKEN);

        post(context, ServiceConstants.URL.GET_ALARM_HISTORY, params, listAnswer("alarms", AlarmHistory.class, callback));
    }

    /**
     * terminal is the beneficiary's id.
     */
    public static void getBeneficiaryAlarmHistories(Context context, String terminal, final CallbackGetBeneficaryAlarmHistories callback) {
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.GET_ALARM_HISTORY.SESSION_TOKEN);
        // Same token key as getAlarmHistories, plus the beneficiary id, posted to the beneficiary
        // endpoint.
        params.put(ServiceConstants.PARSE.GET_ALARM_HISTORY.BENEFICIARY_ID, terminal);

        post(context, ServiceConstants.URL.GET_BENEFICIARY_ALARM_HISTORY, params, listAnswer("alarms", AlarmHistory.class, callback));
    }

    /**
     * terminal is the beneficiary's id.
     */
    public static void getBeneficiaryActiveAlarm(Context context, String terminal, final CallbackGetBeneficiaryActiveAlarm callback) {
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.GET_ACTIVE_ALARM.SESSION_TOKEN);
        params.put(ServiceConstants.PARSE.GET_ACTIVE_ALARM.BENEFICIARY_ID, terminal);

        post(context, ServiceConstants.URL.GET_BENEFICIARY_ACTIVE_ALARMS, params, objectAnswer("activeAlarm", ActiveAlarm.class, callback));
    }

    /* =============================== */
    /* ==== Caregivers/beneficiaries === */
    /* =============================== */

    public static void getCaregivers(Context context, final CallbackGetCaregivers callback) {
        // This endpoint takes its token under USER_INFO's session key.
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.USER_INFO.SESSION_TOKEN);

        post(context, ServiceConstants.URL.GET_CAREGIVERS, params, listAnswer("caregivers", Caregiver.class, callback));
    }

    public static void getBeneficiaries(Context context, final CallbackGetBeneficiaries callback) {
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.USER_INFO.SESSION_TOKEN);

        post(context, ServiceConstants.URL.GET_BENEFICIARIES, params, listAnswer("beneficiaries", Beneficiary.class, callback));
    }

    /* =============================== */
    /* ============ Video ============ */
    /* =============================== */

    /**
     * Sends the file at path, Base64 encoded. A file that can't be read is an error without a
     * request.
     */
    public static void sendVideo(String path, Context context, final CallbackBasic callback) {
        byte[] data;
        try {
            // The whole file is read into memory, and the Base64 text below is about a third
            // larger, for example 3 MB of video becomes about 4 MB of text.
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "sendVideo: ", e);
            final String message = "Video file could not be read: " + path;
            // The failure still reaches the callback on the main thread, as post's answers do, and
            // no request is made.
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(message);
                }
            });
            return;
        }
        Map<String, String> params = sessionParams(context, ServiceConstants.PARSE.SEND_VIDEO.SESSION_TOKEN);
        params.put(ServiceConstants.PARSE.SEND_VIDEO.DATA_VIDEO, Base64.encodeToString(data, Base64.NO_WRAP));
        post(context, ServiceConstants.URL.SEND_VIDEO, params, basicAnswer(callback));
    }

    /* =============================== */
    /* =========== Requests ========== */
    /* =============================== */

    /**
     * What one request does with the answer. parse runs first and may throw on a malformed
     * answer (which then ends in error); then exactly one of ok, refused or error runs.
     */
    abstract static class Answer<T> {
        /**
         * The value parse returns is what ok receives; a RuntimeException thrown here becomes
         * error(UNEXPECTED_ANSWER).
         */
        abstract T parse(JsonObject json);

        abstract void ok(T result);

        /**
         * A status other than OK. Only some endpoints have special statuses.
         */
        void refused(String status, String message) {
            // By default every refusal becomes a plain error; login, loginExternal and
            // sendLocation override this.
            error(message);
        }

        abstract void error(String message);
    }

    /**
     * Posts the form to BASE + endpoint and hands the answer to answer, once, on the main thread.
     */
    static <T> void post(Context context, String endpoint, Map<String, String> params, final Answer<T> answer) {
        // One callback per request: parser stores the answer in json, and finish reads it
        // afterwards.
        WSRequestCallback requestCallback = new WSRequestCallback() {
            private JsonObject json;

            @Override
            public void parser(Reader reader) {
                try {
                    JsonElement element = JsonParser.parseReader(reader);
                    // An array or primitive answer leaves json null, which dispatch reports as
                    // UNEXPECTED_ANSWER.
                    if (element.isJsonObject()) {
                        json = element.getAsJsonObject();
                    }
                } catch (JsonParseException e) {
                    // Unreadable JSON is only logged; json stays null, and finish then reports
                    // UNEXPECTED_ANSWER.
                    Log.e(TAG, "parser: ", e);
                }
            }

            @Override
            public void finish() {
                // Captures the parsed answer as it stands when finish runs, for the runnable
                // posted to the main thread.
                final JsonObject answerJson = json;
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(answerJson, answer);
                    }
                });
            }

            @Override
            public void error(int code, final String message) {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The HTTP code is not passed on; only the message reaches the caller.
                        answer.error(message != null ? message : UNEXPECTED_ANSWER);
                    }
                });
            }
        };
        WSRequestManager.getInstance(context).post(context, ServiceConstants.URL.BASE + endpoint, params, requestCallback, "The request could not be made");
    }

    /**
     * Traces: {"status":"OK",...} runs parse then ok; {"status":"ERROR"} with no message calls
     * refused("ERROR","ERROR"), which by default is error("ERROR"); {"message":"m"} with no status
     * calls error("m").
     */
    private static <T> void dispatch(JsonObject json, Answer<T> answer) {
        if (json == null) {
            answer.error(UNEXPECTED_ANSWER);
            return;
        }
        // A status that is missing or not a primitive reads as null and falls to the error branch
        // below.
        String status = string(json, "status");
        if (STATUS_OK.equals(status)) {
            T result;
            try {
                // Only parse sits inside the try: an exception thrown by ok reaches the caller and
                // is not turned into a second callback through error.
                result = answer.parse(json);
            } catch (RuntimeException e) {
                Log.e(TAG, "Malformed answer: " + json, e);
                answer.error(UNEXPECTED_ANSWER);
                return;
            }
            answer.ok(result);
        } else {
            String message = string(json, "message");
            if (status == null) {
                answer.error(message != null ? message : UNEXPECTED_ANSWER);
            } else {
                answer.refused(status, message != null ? message : status);
            }
        }
    }

    public static void onMainThread(Runnable runnable) {
        // Already on the main thread the runnable runs at once, so a callback can run before the
        // method that triggered it returns, as in sendVideo's read failure.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // A Handler bound to the main looper queues the runnable on the main thread.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * An answer that hands the parsed value to callback.finish and failures to callback.error.
     */
    abstract static class ResultAnswer<T> extends Answer<T> {
        private final CallbackResult<T> callback;

        ResultAnswer(CallbackResult<T> callback) {
            this.callback = callback;
        }

        @Override
        void ok(T result) {
            // Failures take the error path below, so finish only ever receives a parsed value.
            callback.finish(result);
        }

        @Override
        void error(String message) {
            callback.error(message);
        }
    }

    /**
     * Hands the array under key, as a list of cls, to callback.
     */
    static <E> Answer<ArrayList<E>> listAnswer(final String key, final Class<E> cls, CallbackResult<ArrayList<E>> callback) {
        return new ResultAnswer<ArrayList<E>>(callback) {
            @Override
            ArrayList<E> parse(JsonObject json) {
                // A key holding something other than an array makes Gson throw, which dispatch
                // turns into UNEXPECTED_ANSWER.
                return list(json, key, cls);
            }
        };
    }

    /**
     * Hands the object under key, as a cls, to callback: null when the answer has none.
     */
    static <T> Answer<T> objectAnswer(final String key, final Class<T> cls, CallbackResult<T> callback) {
        return new ResultAnswer<T>(callback) {
            @Override
            T parse(JsonObject json) {
                // Gson answers null for an absent key or a JSON null; a value of the wrong shape
                // throws and ends in error.
                return GSON.fromJson(json.get(key), cls);
            }
        };
    }

    static Answer<JsonObject> basicAnswer(final CallbackBasic callback) {
        return new Answer<JsonObject>() {
            @Override
            JsonObject parse(JsonObject json) {
                // Nothing is extracted: for these calls the OK status alone means success.
                return json;
            }

            @Override
            void ok(JsonObject json) {
                callback.finish();
            }

            @Override
            void error(String message) {
                callback.error(message);
            }
        };
    }

    /**
     * A new form holding the session token of the "token" preference under key.
     */
    public static Map<String, String> sessionParams(Context context, String key) {
        Map<String, String> params = new HashMap<>();
        // No check is made here: when the preference is missing, an empty token is sent and the
        // server decides.
        params.put(key, PreferenceManager.getDefaultSharedPreferences(context).getString("token", ""));
        return params;
    }

    /**
     * The device description that the sign-ins send.
     */
    private static Map<String, String> deviceParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put(ServiceConstants.PARSE.LOGIN.OS, ServiceConstants.OS.ANDROID);
        params.put(ServiceConstants.PARSE.LOGIN.OSVERSION, DeviceInfoManager.getOSVersion());
        params.put(ServiceConstants.PARSE.LOGIN.MODEL, DeviceInfoManager.getModel());
        params.put(ServiceConstants.PARSE.LOGIN.MAKER, DeviceInfoManager.getManufacturer());
        params.put(ServiceConstants.PARSE.LOGIN.IMEI, DeviceInfoManager.getIMEI(context));
        // The two-letter language code of the device's default locale, for example "es".
        params.put(ServiceConstants.PARSE.LOGIN.LANG, Locale.getDefault().getLanguage());
        return params;
    }

    static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonPrimitive()) {
            // Numbers and booleans come back as text, so 5 gives "5" and true gives "true";
            // objects, arrays and JSON null give null.
            return element.getAsString();
        }
        return null;
    }

    private static boolean bool(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            String text = primitive.getAsString();
            // Traces: true, "1", "TRUE" and "true" give true; 0, "0", "yes" and false give false.
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return false;
    }

    private static JsonObject requireString(JsonObject json, String key) {
        if (string(json, key) == null) {
            // The throw lets dispatch route an incomplete OK answer to error instead of to ok.
            throw new JsonParseException("Missing " + key);
        }
        return json;
    }

    /**
     * The array under key as a list of cls; an absent or null array is an empty list.
     */
    static <E> ArrayList<E> list(JsonObject json, String key, Class<E> cls) {
        // The list type is built at run time because the element class is only known from cls; an
        // absent or JSON-null key gives null here.
        List<E> result = GSON.fromJson(json.get(key), TypeToken.getParameterized(ArrayList.class, cls).getType());
        return result != null ? new ArrayList<>(result) : new ArrayList<E>();
    }
}
