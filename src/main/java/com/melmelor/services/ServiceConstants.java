/*
 * Holds only fixed values, no logic: string keys grouped under PARSE by the call each group is
 * named after, base addresses and PHP endpoint names under URL, and small code values under OS and
 * SEND_ALARM_TYPE. Every PARSE group except REGISTER_BASIC has a URL constant of the same name,
 * and that shared name is the only tie between them here. BASE and DEFAULT_MESSAGE_ERROR are the
 * only non-final fields. All other fields are compile-time constants, which Java copies into each
 * caller when it compiles, so a changed value reaches callers only once they are recompiled.
 */
package com.melmelor.services;

import com.melmelor.module.R;

/**
 * No instance is needed for anything here; every member is reached through the class name, as in
 * ServiceConstants.PARSE.LOGIN.EMAIL.
 */
public class ServiceConstants {

    /**
     * PARSE and the classes inside it are inner, not static, classes. Java accepts their static
     * fields only because each is a final field set from a string literal, so adding a non-final
     * or computed static field here needs the class made static (a limit lifted in Java 16).
     */
    public class PARSE{
        /**
         * No URL constant is named REGISTER_BASIC; the nearest is URL.BASIC_REGISTER, with the
         * words swapped.
         */
        public class REGISTER_BASIC{
            public final static String USERNAME = "userName";
            public final static String NAME = "name";
            public final static String SURNAME = "surname";
            public final static String PASSWORD = "password";
            public final static String LANG = "lang";
            public final static String PIN = "pin";
        }

        /**
         * Several keys here are all lower case (contactname, contactphone, securityquestion,
         * birthdate), while UPDATE_USER_INFO spells the same words as contactName, contactPhone,
         * securityQuestion and bornDate. These are different strings, so using one group's
         * constant for the other's call sends a different key.
         */
        public class REGISTER_FULL{
            public final static String PHONE = "telephoneNumber";
            public final static String PREFIX = "prefix";
            public final static String COUNTRY = "country";
            public final static String ACCEPTED_TERMS = "acceptedterms";

            public final static String CONTACT_NAME = "contactname";
            public final static String CONTACT_PHONE = "contactphone";
            public final static String CONTACT_ALLOW_CALL = "allowCall";
            public final static String CONTACT_LINK = "contactlink";
            public final static String CONTACT_LANGUAGE = "language";

            public final static String BIRTHDATE = "birthdate";
            public final static String GENDER = "gender";

            public final static String SECURITY_QUESTION = "securityquestion";
            public final static String SECURITY_ANSWER = "securityanswer";

            public final static String LANG = "lang";
        }

        /**
         * OS, OSVersion, Model, Maker and IMEI begin with a capital, unlike the lower camel case
         * keys around them; Java compares strings case-sensitively, so the case is part of each
         * key.
         */
        public class LOGIN{
            public final static String EMAIL = "email";
            public final static String PASSWORD = "password";
            public final static String PHONE = "phone";
            public final static String PREFIX = "prefix";
            public final static String OS = "OS";
            public final static String OSVERSION = "OSVersion";
            public final static String MODEL = "Model";
            public final static String MAKER = "Maker";
            public final static String IMEI = "IMEI";
            public final static String PUSHID = "pushid";
            public final static String LANG = "lang";
            public final static String REMOTEUSER = "remoteUserId";
        }

        /**
         * RECOVERY_PASSWORD, like REGISTER_BASIC, REGISTER_FULL and LOGIN, has no sessionToken
         * key; every other group declares its own copy of it.
         */
        public class RECOVERY_PASSWORD{
            public final static String NEW_PASSWORD = "newPassword";
            public final static String ID_USER = "idUser";
            public final static String RECOVERY_TOKEN = "recoveryToken";
            public final static String PIN = "pin";
        }

        public class USER_INFO{
            /**
             * Each group holding sessionToken declares a separate constant with the same text, so
             * renaming that key means editing every one of them; changing one leaves the rest
             * untouched.
             */
            public final static String SESSION_TOKEN = "sessionToken";
        }

        /**
         * The largest group. Some keys match REGISTER_FULL exactly (telephoneNumber, prefix,
         * country, allowCall) and others differ only in case or wording. Its ADDRESS_* strings are
         * the same text as CONTRACT's ADDRESS_* keys.
         */
        public class UPDATE_USER_INFO{
            public final static String SESSION_TOKEN = "sessionToken";

            public final static String NAME = "name";
            public final static String SURNAME = "surname";
            public final static String USERNAME = "userName";
            public final static String PASSWORD = "password";
            public final static String COUNTRY = "country";
            public final static String GENDER = "gender";
            public final static String BORN_DATE = "bornDate";
            public final static String PHONE = "telephoneNumber";
            public final static String CONTACT_PHONE = "contactPhone";
            public final static String CONTACT_PHONE_PREFIX = "contactPrefixPhone";
            public final static String PREFIX = "prefix";
            public final static String CONTACT_NAME = "contactName";
            public final static String CONTACT_LINK = "contactLink";
            public final static String PHOTO = "photo";

            public final static String ADDRESS_CITY = "addressCity";
            public final static String ADDRESS_POSTAL_CODE = "addressPostalCode";
            public final static String ADDRESS_DOOR = "addressDoor";
            public final static String ADDRESS_STREET = "addressStreet";
            public final static String ADDRESS_FLOOR = "addressFloor";
            public final static String ADDRESS_LADDER = "addressLadder";

            public final static String PROFILE_PERCENTAGE = "profilePercentage";
            public final static String SECURITY_QUESTION = "securityQuestion";
            public final static String SECURITY_ANSWER = "securityAnswer";
            public final static String PIN = "pin";
            public final static String CONTACT_LANGUAGE = "contactLanguage";
            public final static String CONTACT_EMAIL = "contactEmail";
            public final static String CONTACT_ALLOW_CALL = "allowCall";

            public final static String USER_MEDICAL_INFO = "userMedicalInfo";
            public final static String USER_COMPLEXION = "userComplexion";
            public final static String USER_EYES_COLOR = "userEyeColor";
            public final static String USER_HAIR_COLOR = "userHairColor";
            public final static String USER_SKIN_COLOR = "userSkinColor";
            public final static String USER_MEASUREMENT_SYSTEM = "userMeasurementSystem";
            public final static String USER_HEIGHT = "userHeight";
            public final static String USER_WEIGHT = "userWeight";
            public final static String USER_MEDICAL_HISTORY = "userMedicalHistory";
            public final static String USER_OTHER_INFO = "userOtherInfo";
            public final static String USER_MEDICAL_CENTER = "userMedicalCenter";

            public final static String USER_LANGUAGE = "userLanguage";

            public final static String USER_ALLERGIES = "userAllergies";
        }

        /**
         * latitude and longitude are the same strings in SEND_ALARM and SEND_LOCATION, while
         * CREATE_GROUP uses latitudePosition and longitudePosition instead.
         */
        public class POIS_LIST{
            public final static String LATITUDE = "latitude";
            public final static String LONGITUDE = "longitude";
            public final static String SESSION_TOKEN = "sessionToken";
        }

        /**
         * ID_BENEFICIARY's value is snake case (beneficiary_id), whereas GET_ALARM_HISTORY and
         * GET_ACTIVE_ALARM spell their beneficiary key idBeneficiary. BATTERY's key is the short
         * batt.
         */
        public class SEND_ALARM{
            public final static String ID_BENEFICIARY = "beneficiary_id";
            public final static String ID_DEV = "idDev";
            public final static String TYPE = "type";
            public final static String BATTERY = "batt";
            public final static String LATITUDE = "latitude";
            public final static String LONGITUDE = "longitude";
            public final static String PRECISION = "precision";
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String CARDIO = "cardio";
        }

        public class SEND_AUDIO{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String FILE_ID = "fileid";
            public final static String ORDER = "order";
            public final static String DATA_AUDIO = "dataAudio";
        }

        public class SEND_VIDEO{
            public final static String SESSION_TOKEN = "sessionToken";
            /**
             * The constant is named for video, but its value is the generic upfile, so the key
             * sent differs from the constant's name.
             */
            public final static String DATA_VIDEO = "upfile";
        }

        /**
         * COUNTRY's value here is contractCountry, not the plain country used by
         * GET_PRICE_CONTRACTS, REGISTER_FULL and UPDATE_USER_INFO. The ADDRESS_ACCOMODATION_* keys
         * form a second address set beside the ADDRESS_* ones. ADDRESS_POSTALCODE holds the same
         * text as UPDATE_USER_INFO.ADDRESS_POSTAL_CODE despite the different constant name.
         */
        public class CONTRACT{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ADDRESS_CITY = "addressCity";
            public final static String ADDRESS_POSTALCODE = "addressPostalCode";
            public final static String ADDRESS_DOOR = "addressDoor";
            public final static String ADDRESS_STREET = "addressStreet";
            public final static String ADDRESS_FLOOR = "addressFloor";
            public final static String ADDRESS_LADDER = "addressLadder";
            public final static String ADDRESS_ACCOMODATION_CITY = "addressAccomodationCity";
            public final static String ADDRESS_ACCOMODATION_POSTALCODE = "addressAccomodationPostalCode";
            public final static String ADDRESS_ACCOMODATION_DOOR = "addressAccomodationDoor";
            public final static String ADDRESS_ACCOMODATION_STREET = "addressAccomodationStreet";
            public final static String ADDRESS_ACCOMODATION_FLOOR = "addressAccomodationFloor";
            public final static String ADDRESS_ACCOMODATION_LADDER = "addressAccomodationLadder";
            public final static String ALARM_CENTER = "alarmCenter";
            public final static String COLLECTIVE_ID = "collectiveId";
            public final static String PAYPAL_AUTHORIZATION = "paypal_authorization_code";
            public final static String PAYPAL_METADATA_ID = "paypal_metadata_id";
            public final static String PAYPAL_ENVIRONMENT = "paypal_environment";
            public final static String IDENTIFICATION_NUMBER = "identificationNumber";
            public final static String IDENTIFICATION_TYPE = "identificationType";
            public final static String COUNTRY = "contractCountry";
            public final static String DATE_INI = "dateIni";
            public final static String DATE_END = "dateEnd";
            public final static String PHOTO = "photo";
            public final static String TYPE = "type";
            public final static String SECURITY_COMPANY = "securityCompany";
            public final static String PROMOTIONAL_CODE = "promotionalCode";
        }

        /**
         * GET_CONTRACTS, GET_SMS_SOS and GET_GROUPS_USER, like USER_INFO, carry only sessionToken.
         */
        public class GET_CONTRACTS{
            public final static String SESSION_TOKEN = "sessionToken";
        }

        public class GET_SMS_SOS{
            public final static String SESSION_TOKEN = "sessionToken";
        }

        public class GET_PRICE_CONTRACTS{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String COUNTRY = "country";
            public final static String CONTRACT_TYPE = "contractType";
        }

        public class REMOVE_CONTRACT{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_CONTRACT = "idContract";
        }

        public class CODE_CONTRACT{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String CODE = "code";
        }

        /**
         * Constant names shorten words that their values spell out in full, such as USER_NOT_CONN
         * holding userNotConnectivity, so search by value when tracing a key.
         */
        public class CREATE_GROUP{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String NAME = "name";
            public final static String ID_USER = "idUser";
            public final static String TIMESTAMP_INIT = "timeStampInit";
            public final static String TIMESTAMP_END = "timeStampEnd";
            public final static String POSITION_TYPE = "positionType";
            public final static String LATITUDE_POSITION = "latitudePosition";
            public final static String LONGITUDE_POSITION = "longitudePosition";
            public final static String ADMIN_VISIBLE = "adminVisible";
            public final static String ADMIN_NOT_HELP_ME = "adminNotHelpMe";
            public final static String USER_NOT_RANGE = "userNotRange";
            public final static String ADMIN_NOT_RANGE = "adminNotRange";
            public final static String USER_NOT_CONN = "userNotConnectivity";
            public final static String ADMIN_NOT_CONN = "adminNotConnectivity";
            /**
             * The value ends in a literal [xxx] segment, as does ACCEPT_REQUEST.ID_USER. Nothing
             * in this class replaces that segment, so whatever handling it gets happens where the
             * key is consumed.
             */
            public final static String DAYS_REPEAT = "daysRepeat[xxx]";
            public final static String ACTION_RANGE = "actionRange";
        }

        public class JOIN_GROUP{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_GROUP = "idGroup";
        }

        public class GET_GROUPS{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_ADMIN = "idUserAdmin";
        }

        public class GET_REQUESTS{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_GROUP = "idGroup";
        }

        /**
         * ID_GROUP here and in GET_ADMIN_LOCATION holds idGrupo, while every other group's
         * ID_GROUP holds idGroup; swapping one group's constant for the other's changes the key
         * sent.
         */
        public class GET_LOCATIONS{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_GROUP = "idGrupo";
        }

        public class GET_ADMIN_LOCATION{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_GROUP = "idGrupo";
        }

        public class ACCEPT_REQUEST{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_GROUP = "idGroup";
            /**
             * Unlike DISSOCIATE_GROUP.ID_USER and CREATE_GROUP.ID_USER, which are plain idUser,
             * this value carries the [xxx] segment.
             */
            public final static String ID_USER = "idUser[xxx]";
            public final static String ID_ADMIN = "idUserAdmin";
        }

        public class SEND_LOCATION{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_GROUP = "idGroup";
            public final static String USER_IN_RANGE = "userInRange";
            public final static String LATITUDE = "latitude";
            public final static String LONGITUDE = "longitude";
        }

        public class GET_GROUPS_USER{
            public final static String SESSION_TOKEN = "sessionToken";
        }

        public class DISSOCIATE_GROUP{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_GROUP = "idGroup";
            public final static String ID_USER = "idUser";
        }

        public class FINISH_GROUP{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_GROUP = "idGroup";
        }

        public class GET_ACTIONS{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_GROUP = "idGroup";
        }

        public class SMART_CONTROL_GET_ACCIONS{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String SLAVE_UUID = "slaveuuid";
        }

        public class SMART_CONTROL_GET_DEVICES{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String ID_USER = "idUser";
        }

        public class SMART_CONTROL_LOGIN_GUEST{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String EMAIL = "email";
            public final static String PASSWORD = "password";
        }

        public class SMART_CONTROL_START{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String DEVICE_ID = "idDevice";
        }

        /**
         * GET_ALARM_HISTORY and GET_ACTIVE_ALARM hold identical keys; only the class they sit in,
         * and the URL constant of the same name, tells them apart.
         */
        public class GET_ALARM_HISTORY{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String BENEFICIARY_ID = "idBeneficiary";
        }

        public class GET_ACTIVE_ALARM{
            public final static String SESSION_TOKEN = "sessionToken";
            public final static String BENEFICIARY_ID = "idBeneficiary";
        }
    }

    /**
     * URL is declared static, unlike PARSE and its nested classes, which is what allows the
     * non-final static BASE below; an inner class could not declare it before Java 16.
     */
    public static class URL{

        /**
         * Three values against five base strings, and nothing in this class ties an enum value to
         * a base or to the int ids below.
         */
        public enum ENVIRONMENTS {
            PROD,
            PREPROD,
            LOCAL
        }

        /**
         * The only mutable address: it starts with the same text as BASE_PRO and can be reassigned
         * at run time, and since it is not a constant, each read sees its current value. Every
         * base ends in a slash and no endpoint name begins with one, so plain concatenation such
         * as BASE + LOGIN yields exactly one slash before DRS_001_LOGIN.php.
         */
        public static String BASE = "https://api-prod.example/appservices/webservices/";
        public final static String BASE_LOCAL = "http://192.168.254.66:8080/appservices/webservices/";
        public final static String BASE_PRE = "https://api-pre.example/appservices/webservices/";
        public final static String BASE_PRE2 = "https://api-pre2.example/appservices/webservices/";
        public final static String BASE_PRE3 = "https://api-pre3.example:49004/appservices/webservices/";
        public final static String BASE_PRO = "https://api-prod.example/appservices/webservices/";

        /**
         * Two distinct ints, 1 and 2, named after BASE_PRE and BASE_PRO; BASE_LOCAL, BASE_PRE2 and
         * BASE_PRE3 have no id here.
         */
        public final static int BASE_PRE_ID = 1;
        public final static int BASE_PRO_ID = 2;

        /**
         * Endpoint names are bare file names with no scheme or host, so each needs a base in front
         * to form a full address.
         */
        public final static String LOGIN = "DRS_001_LOGIN.php";
        public final static String REGISTER_FULL = "DRS_027_COMPLETE_REGISTER.php";
        public final static String BASIC_REGISTER = "DRS_002_REGISTER.php";
        public final static String RECOVERY_PASSWORD = "DRS_023_RECOVERY_PASSWORD.php";
        public final static String USER_INFO = "DRS_003_GET_USER_INFO.php";
        public final static String UPDATE_USER_INFO = "DRS_004_PROFILE_UPDATE.php";
        public final static String POIS_LIST = "DRS_006_MAP_POI_LIST.php";
        public final static String SEND_ALARM = "DRS_020_SEND_ALARM.php";
        public final static String SEND_AUDIO = "DRS_021_SEND_AUDIO.php";
        public final static String SEND_VIDEO = "DRS_039_SEND_VIDEO.php";
        public final static String CONTRACT = "DRS_005_REGISTER_HELP_ME.php";
        public final static String GET_CONTRACTS = "DRS_028_GET_CONTRACTS.php";
        public final static String GET_SMS_SOS = "DRS_033_GET_SMS_LIST.php";
        public final static String GET_PRICE_CONTRACTS = "DRS_034_GET_HM_PRICES.php";
        public final static String REMOVE_CONTRACT = "DRS_035_CANCEL_CONTRACT.php";
        public final static String CODE_CONTRACT = "DRS_029_ACTIVATION_CODE.php";
        public final static String CREATE_GROUP = "DRS_009_GROUP_CREATE_GROUP.php";
        public final static String JOIN_GROUP = "DRS_010_JOIN_TO_GROUP.php";
        public final static String GET_GROUPS = "DRS_019_GET_GROUPS_JOIN.php";
        public final static String GET_REQUESTS = "DRS_011_GET_ALL_REQUESTS.php";
        public final static String GET_LOCATIONS = "DRS_014_GET_ALL_LOCATIONS.php";
        public final static String GET_ADMIN_LOCATION = "DRS_015_GET_ADMIN_LOCATION.php";
        public final static String ACCEPT_REQUEST = "DRS_012_ACCEPT_REQUEST.php";
        public final static String SEND_LOCATION = "DRS_013_SEND_LOCATION.php";
        public final static String GET_GROUPS_USER = "DRS_016_GET_GROUPS.php";
        public final static String DISSOCIATE_GROUP = "DRS_017_DISSOCIATE_GROUP.php";
        public final static String FINISH_GROUP = "DRS_018_FINISH_GROUP.php";
        public final static String GET_ACTIONS = "DRS_031_GET_GROUPS_ACTION.php";
        public final static String SMART_CONTROL_GET_ACCIONS = "DRS_022_RECIEVE_HISTORY_LOG.php";
        public final static String SMART_CONTROL_GET_DEVICES = "DRS_024_GET_DEVICES.php";
        public final static String SMART_CONTROL_LOGIN_GUEST = "DRS_025_LOGIN_SMART_CONTROL.php";
        public final static String SMART_CONTROL_START = "DRS_026_INICIAR_SMART_CONTROL.php";
        /**
         * GET_TOKEN, TEST_APP and all the caregiver and MMM endpoints below have no PARSE group of
         * the same name. GET_TOKEN and the MMM names also use SDK_ and TM_ prefixes instead of
         * DRS_.
         */
        public final static String GET_TOKEN = "SDK_002_GET_TOKEN.php";
        public final static String TEST_APP = "DRS_036_TESTAPP.php";
        public final static String GET_ALARM_HISTORY = "DRS_042_GET_ALARM_HISTORY.php";
        public final static String GET_ACTIVE_ALARM = "DRS_043_ACTIVE_ALARMS.php";

        //Caregiver
        public final static String GET_CAREGIVERS = "DRS_045_GET_CAREGIVERS.php";
        public final static String SEND_CAREGIVER_ALARM = "DRS_044_SEND_CAREGIVER_ALARM.php";
        public final static String GET_BENEFICIARY_ALARM_HISTORY = "DRS_047_GET_BENEFICIARY_ALARM_HISTORY.php";
        public final static String GET_BENEFICIARY_ACTIVE_ALARMS = "DRS_048_GET_BENEFICIARY_ACTIVE_ALARMS.php";
        public final static String GET_BENEFICIARIES = "DRS_046_GET_BENEFICIARIES.php";

        //MMM
        public final static String MMM_OAUTH_GATEWAY = "TM_001_MMM_OAUTH_GATEWAY.php";
        public final static String MMM_OAUTH_CAREGIVERS_GATEWAY = "TM_004_MMM_OAUTH_CAREGIVERS_GATEWAY.php";
    }

    /**
     * These codes are held as strings, unlike SEND_ALARM_TYPE's ints, so they are compared with
     * equals.
     */
    public class OS{
        public final static String ANDROID = "0";
        public final static String IOS = "1";
    }

    /**
     * Nine distinct int codes covering 0 to 8 with no gaps; as compile-time constants they can be
     * used as switch case labels.
     */
    public class SEND_ALARM_TYPE{
        public final static int SOS = 0;
        public final static int TIMER = 1;
        public final static int HEADPHONES = 2;
        public final static int DECELERATION = 3;
        public final static int ABRUPT_BLOW = 4;
        public final static int REPEATED_BLOW = 5;
        public final static int BLUETOOTH = 6;
        public final static int HEART_RATE = 7;
        public final static int ASSISTANCE = 8;
    }

    /**
     * Holds an Android string resource id, not the message text; a Context's getString turns it
     * into text. It is not final, so code can replace the default id at run time.
     */
    public static int DEFAULT_MESSAGE_ERROR = R.string.error_341;
}
