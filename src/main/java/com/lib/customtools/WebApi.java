/*
 * Builds the server URLs, document links, support addresses and social links the app opens,
 * choosing a host from the "pref_domain" value in the default shared preferences. Most endpoint
 * getters call getHttpsApiDomainPath, which calls getDomainPreference, and then append an endpoint
 * constant, logging the URL first. A stored ".ru" selects the Russian host and any other value,
 * including the ".com" default, selects the other hosts. The monitoring-platform getters read a
 * separately stored host and fall back to getDomain, while getCurrentLocale maps a numeric
 * language preference that chooses between Russian and English social links. Static helpers also
 * build TLS trust managers, or an SSLContext that trusts one X.509 certificate.
 */
package com.lib.customtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Every URL and trust helper is static, so callers use them without an instance; getInstance
 * exists alongside them and carries no state of its own.
 */
public class WebApi {
    private static final String Tag = "WebApi";
    /**
     * Set lazily by getInstance on its first call and then reused for the life of the process.
     */
    private static WebApi mInstance = null;

    // Servers
    public static final String MAIN_DOMAIN_RU = "mainsite-ru.example";
    /**
     * Main hosts are bare names with no protocol; the path helpers prefix HTTPS_PROTOCOL or
     * HTTP_PROTOCOL to them.
     */
    public static final String MAIN_DOMAIN_COM = "mainsite.example";
    /**
     * Compared against the lowercased "pref_domain" value; only this exact suffix switches the
     * helpers to the Russian host.
     */
    private static final String RU = ".ru";
    /**
     * Used as the default when no domain is stored, so a fresh install resolves to the non-Russian
     * hosts.
     */
    private static final String COM = ".com";
    private static final String NET = ".net";
    public static final String PAID_LINK = "paid";
    public static final String MAPSFORGE_DOWNLOAD_PATH = "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/";
    public static final String API_DOMAIN_RU = "mainsite-ru.example";
    public static final String API_DOMAIN_EN = "apisite.example";

    public static final String HTTPS_PROTOCOL = "https://";
    public static final String HTTP_PROTOCOL = "http://";

    // Pref
    public static final String PREF_LANG = "pref_language";
    /**
     * Preference key holding a bare host with no protocol; the monitoring getters read it and add
     * a prefix only where their names say so.
     */
    public static final String MONITORING_PLATFORM = "m_platform";

    // PHP
    public static final String MD_OPERATORS_PHP = "/api/v1.1/operators";

    // Registration
    public static final String REG_СHECK_USER_PHP = "/rttcheckuser.php";
    public static final String REG_СHECK_SERVER_PHP = "/regacccheckserver.php";
    public static final String REG_DEVICE_PHP = "/regdevice.php";
    public static final String REG_ACCOUNT_PHP = "/regacc.php";
    public static final String REG_ACCOUNT_END_PHP = "/regaccend.php";
    public static final String REG_SEND_NEW_CODE_PHP = "/regaccresend.php";
    public static final String REG_CONFIRM_PHP = "/regaccchecenabled.php";

    public static final String GET_PLATFORM_PHP = "/rttchecksite.php";
    public static final String RTT_INFO_PHP = "/rttinfo.php";
    public static final String RTT_LINK_PHP = "/rttlink2.php";
    public static final String GET_CONFIG_PHP = "/rttconfig.php";
    public static final String SET_ZONE_PHP = "/viewer_set_alarm.php";
    public static final String GET_LOG_PHP = "/rttgetlog.php";
    public static final String VIEW_DEVICE_POSITION_PHP = "/viewer_coos_s.php";

    // Stat objects
    public static final String STAT_OBJECTS_PHP = "/api/v1.1/stationary_objects";

    public static final String HIDE_TRACKER_PHP = "/devhdlist_set.php";

    // Trips
    public static final String TRIP_APP_PHP = "/trip_app_list.php";
    /**
     * getUpLgtDataPhpPath resolves this against the main host rather than the API host that its
     * neighbours use.
     */
    public static final String UP_LGT_DATA_PHP = "/uplgtdata.php";
    public static final String LGT_POINT_PHP = "/phpb/lgtpoint.php";
    public static final String TPARAM_PHP = "/phpb/tparam.php";
    public static final String SEND_ZIP_PHP = "/upkmlwpt_api.php";
    public static final String TRACKER_GET_PARKING_PHP = "/getParkingPoint.php";
    public static final String TRACKER_GET_TRACK_PHP = "/viewer_coos_track_more.php";
    public static final String TRACKER_DELETE_POINTS_PHP = "/phpb/deletePoint.php";
    public static final String TRACKER_GET_DAYS_PHP = "/getday.php";
    public static final String TRACKER_SAVE_SETTINGS_PHP = "/tracker_saveSettings.php";
    public static final String TRACKER_GET_ALARM_PHP = "/viewer4_get_alarm.php";
    public static final String TRACKER_SAVE_ZONE_PHP = "/tracker_saveZone.php";
    // Viewer devices
    public static final String VIEW_DEVICE_PHP = "/viewer_devices.php";
    /**
     * Document paths are joined to the main host from getDomain, not to the API host.
     */
    public static final String TERMS_OF_USE = "/docs/TermsOfUse.html";
    public static final String OFERTA_RU = "/docs/oferta.pdf";
    public static final String OFERTA_EN = "/docs/oferta.pdf";
    public static final String TELEGRAM_BOT_TG = "tg://resolve?domain=example_bot";
    public static final String TELEGRAM_BOT_WEB = "http://www.telegram.me/example_bot";
    public static final String VIBER_BOT = "viber://pa?chatURI=example_bot";
    public static final String VKONTAKTE_BOT = "https://vk.com/im?media=&sel=-0000000";

    /**
     * getSupportMail joins SUPPORT_MAIL, this divider and a domain to form the address.
     */
    public static final String MAIL_DIVIDER = "@";
    public static final String SUPPORT_MAIL = "support";
    public static final String SUPPORT_MAIL_DOMAIN = "mainsite.example";

    // Social
    public static final int VK = 0;
    /**
     * Social type codes passed to getSocialUrl; each of the values 0 to 6 selects the matching _RU
     * or _EN link.
     */
    public static final int FACEBOOK = 1;
    public static final int INSTAGRAM = 2;
    public static final int TWITTER = 3;
    public static final int TELEGRAM = 4;
    public static final int YOUTUBE = 5;
    public static final int OK = 6;
    public static final String VK_RU = "https://vk.com/example_group";
    public static final String FACEBOOK_RU = "https://www.facebook.com/example-page-ru";
    public static final String INSTAGRAM_RU = "https://www.instagram.com/example_account_ru/";
    public static final String TWITTER_RU = "https://twitter.com/example_account_ru";
    public static final String TELEGRAM_RU = "tg://resolve?domain=example_channel_ru";
    public static final String YOUTUBE_RU = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_RU";
    public static final String OK_RU = "https://ok.ru/example_group";

    /**
     * The English VK and OK links are empty, and getSocialUrl's English branch has no case for
     * either code, so both give "" there.
     */
    public static final String VK_EN = "";
    public static final String FACEBOOK_EN = "https://www.facebook.com/example-page-en";
    public static final String INSTAGRAM_EN = "https://www.instagram.com/example_account_en/";
    public static final String TWITTER_EN = "https://twitter.com/example_account_en";
    public static final String TELEGRAM_EN = "tg://resolve?domain=example_channel_en";
    public static final String YOUTUBE_EN = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_EN";
    public static final String OK_EN = "";

    /**
     * Display names returned by getMonitoringPlatformName according to the domain preference.
     */
    public static final String MONITORING_PLATFORM_NAME_RU = "MainSite-RU.example";
    public static final String MONITORING_PLATFORM_NAME_COM = "MainSite.example";

    private static OkHttpClient.Builder httpClientBuilder;

    private Retrofit retrofit;

    /**
     * Builds the instance only when none exists yet; later calls return the stored object and
     * ignore the Context passed in.
     */
    public static WebApi getInstance(Context context){
        if(mInstance==null){
            mInstance = new WebApi(context);
        }
        return mInstance;
    }

    /**
     * Keeps no reference to the Context and sets no fields, so the instance carries no state.
     */
    private WebApi(Context context) {
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trusted
     * CAs. If the default algorithm or key store is unavailable, the stack trace is printed and
     * null is returned, so callers must check for null before using the array.
     */
    public static TrustManager[] getTrustManager() {
        TrustManagerFactory trustManagerFactory;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a "TLS" SSLContext whose trust managers accept server chains that lead to the single
     * X.509 certificate read from the stream. The stream is closed in the finally block even when
     * parsing throws, so the caller hands it over and must not reuse it. Parse, key store and
     * context failures propagate as the declared checked exceptions.
     */
    private static SSLContext createCertificate(InputStream certificate) throws CertificateException, IOException,
            KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate ca;
        try {
            ca = certificateFactory.generateCertificate(certificate);
        } finally {
            certificate.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) initialises an empty key store in memory; setCertificateEntry throws
        // KeyStoreException on a store that was never loaded.
        keyStore.load(null, null);
        // The key store holds this one entry under the alias "ca", so it is the only trust anchor
        // the resulting factory knows.
        keyStore.setCertificateEntry("ca", ca);


        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
        // Initialising with the custom key store replaces the platform defaults, so certificates
        // issued by other CAs are not trusted by this factory.
        trustManagerFactory.init(keyStore);


        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom make SSLContext use its defaults for those
        // two; only the trust managers are supplied here.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * Returns the platform's default X509TrustManager. It throws IllegalStateException, with the
     * array text in the message, unless the default factory yields exactly one trust manager and
     * that one is an X509TrustManager. Any GeneralSecurityException is turned into an unchecked
     * AssertionError, so callers never handle a checked exception.
     */
    private static X509TrustManager systemDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
    }

    public static String getLgtPointPhpPath(Context context) {
        // Each getter's log line computes the URL with its own getHttpsApiDomainPath call, so the
        // domain preference is read from storage twice per getter.
        Logger.d(Tag, "Get uplgtdata script path - " + getHttpsApiDomainPath(context) + LGT_POINT_PHP, false);
        return getHttpsApiDomainPath(context) + LGT_POINT_PHP;
    }

    public static String getUpLgtDataPhpPath(Context context) {
        Logger.d(Tag, "Get uplgtdata script path - " + getHttpsApiDomainPath(context) + UP_LGT_DATA_PHP, false);
        return getHttpsDomainPath(context) + UP_LGT_DATA_PHP;
    }

    public static String getTripAppPhpPath(Context context) {
        Logger.d(Tag, "Get trip app script path - " + getHttpsApiDomainPath(context) + TRIP_APP_PHP, false);
        return getHttpsApiDomainPath(context) + TRIP_APP_PHP;
    }

    public static String getSendZipPhpPath(Context context) {
        Logger.d(Tag, "Get send zip script path - " + getHttpsApiDomainPath(context) + SEND_ZIP_PHP, false);
        return getHttpsApiDomainPath(context) + SEND_ZIP_PHP;
    }

    public static String getParkingPhpPath(Context context) {
        Logger.d(Tag, "Get parking script path - " + getHttpsApiDomainPath(context) + TRACKER_GET_PARKING_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_GET_PARKING_PHP;
    }

    public static String getTrackPhpPath(Context context) {
        Logger.d(Tag, "Get track points script path - " + getHttpsApiDomainPath(context) + TRACKER_GET_TRACK_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_GET_TRACK_PHP;
    }

    public static String getDeletePointsPhpPath(Context context) {
        Logger.d(Tag, "Get delete track points script path - " + getHttpsApiDomainPath(context) + TRACKER_DELETE_POINTS_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_DELETE_POINTS_PHP;
    }

    public static String getDaysPhpPath(Context context) {
        Logger.d(Tag, "Get track days script path - " + getHttpsApiDomainPath(context) + TRACKER_GET_DAYS_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_GET_DAYS_PHP;
    }

    public static String getSaveSettingsPhpPath(Context context) {
        Logger.d(Tag, "Get tracker alarm script path - " + getHttpsApiDomainPath(context) + TRACKER_SAVE_SETTINGS_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_SAVE_SETTINGS_PHP;
    }

    public static String getAlarmPhpPath(Context context) {
        Logger.d(Tag, "Get tracker alarm script path - " + getHttpsApiDomainPath(context) + TRACKER_GET_ALARM_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_GET_ALARM_PHP;
    }

    public static String getTrackerSaveZonePhpPath(Context context) {
        Logger.d(Tag, "Get tracker save zone script path - " + getHttpsApiDomainPath(context) + TRACKER_SAVE_ZONE_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_SAVE_ZONE_PHP;
    }

    /**
     * Compares case-insensitively with the two main hosts only, e.g. "MainSite.example" gives true
     * and "apisite.example" gives false. A null platform throws NullPointerException because
     * equalsIgnoreCase is called on it.
     */
    public static boolean equalMainDomain(String platform) {
        if (platform.equalsIgnoreCase(MAIN_DOMAIN_COM) || (platform.equalsIgnoreCase(MAIN_DOMAIN_RU))) {
            Logger.d(Tag, "Equal platform " + platform + " with servers is true", false);
            return true;
        } else {
            Logger.d(Tag, "Equal platform " + platform + " with servers is false", false);
            return false;
        }
    }

    /**
     * Stationary objects use the versioned REST-style path, so the result has no ".php" suffix.
     */
    public static String getStatObjectsPhpPath(Context context) {
        Logger.d(Tag, "Get stat objects script path - " + getHttpsApiDomainPath(context) + STAT_OBJECTS_PHP, false);
        return getHttpsApiDomainPath(context) + STAT_OBJECTS_PHP;
    }

    public static String getHideTrackerPhpPath(Context context) {
        Logger.d(Tag, "Get hide tracker script path - " + getHttpsApiDomainPath(context) + HIDE_TRACKER_PHP, false);
        return getHttpsApiDomainPath(context) + HIDE_TRACKER_PHP;
    }

    public static String getViewDevicePositionPhpPath(Context context) {
        Logger.d(Tag, "Get device position script path - " + getHttpsApiDomainPath(context) + VIEW_DEVICE_POSITION_PHP, false);
        return getHttpsApiDomainPath(context) + VIEW_DEVICE_POSITION_PHP;
    }

    public static String getLogPhpPath(Context context) {
        Logger.d(Tag, "Get log script path - " + getHttpsApiDomainPath(context) + GET_LOG_PHP, false);
        return getHttpsApiDomainPath(context) + GET_LOG_PHP;
    }

    public static String getConfigPhpPath(Context context) {
        Logger.d(Tag, "Get config script path - " + getHttpsApiDomainPath(context) + GET_CONFIG_PHP, false);
        return getHttpsApiDomainPath(context) + GET_CONFIG_PHP;
    }

    /**
     * Ignores the Context and joins SUPPORT_MAIL with SUPPORT_MAIL_DOMAIN, so the result does not
     * follow the domain preference.
     */
    public static String getSupportMail(Context context) {
        String mail = SUPPORT_MAIL + MAIL_DIVIDER + SUPPORT_MAIL_DOMAIN;
        Logger.d(Tag, "Get support mail - " + mail, false);
        return mail;
    }

    /**
     * Returns null instead of an address when domainLocale is empty, so callers must handle null;
     * a null argument throws NullPointerException at equals.
     */
    public static String getSupportMail(String domainLocale) {
        if (!domainLocale.equals("")) {
            String mail = SUPPORT_MAIL + MAIL_DIVIDER + domainLocale;
            Logger.d(Tag, "Get support mail - " + mail, false);
            return mail;
        } else {
            Logger.d(Tag, "Get support mail - domainLocale is empty, mail is null", false);
            return null;
        }
    }

    public static String getZonePhpPath(Context context) {
        Logger.d(Tag, "Get rtt zone script path - " + getHttpsApiDomainPath(context) + SET_ZONE_PHP, false);
        return getHttpsApiDomainPath(context) + SET_ZONE_PHP;
    }

    public static String getPlatformPhpPath(Context context) {
        Logger.d(Tag, "Get rtt platform script path - " + getHttpsApiDomainPath(context) + GET_PLATFORM_PHP, false);
        return getHttpsApiDomainPath(context) + GET_PLATFORM_PHP;
    }

    public static String getRttInfoPhpPath(Context context) {
        Logger.d(Tag, "Get rtt info script path - " + getHttpsApiDomainPath(context) + RTT_INFO_PHP, false);
        return getHttpsApiDomainPath(context) + RTT_INFO_PHP;
    }

    public static String getLinkPhpPath(Context context) {
        Logger.d(Tag, "Get rtt link script path - " + getHttpsApiDomainPath(context) + RTT_LINK_PHP, false);
        return getHttpsApiDomainPath(context) + RTT_LINK_PHP;
    }

    public static String getCheckUserPhpPath(Context context) {
        Logger.d(Tag, "Get check user script path - " + getHttpsApiDomainPath(context) + REG_СHECK_USER_PHP, false);
        return getHttpsApiDomainPath(context) + REG_СHECK_USER_PHP;
    }

    public static String getCheckServerPhpPath(Context context) {
        Logger.d(Tag, "Get check server script path - " + getHttpsApiDomainPath(context) + REG_СHECK_SERVER_PHP, false);
        return getHttpsApiDomainPath(context) + REG_СHECK_SERVER_PHP;
    }

    public static String getRegDevicePhpPath(Context context) {
        Logger.d(Tag, "Get reg device script path - " + getHttpsApiDomainPath(context) + REG_DEVICE_PHP, false);
        return getHttpsApiDomainPath(context) + REG_DEVICE_PHP;
    }

    /**
     * Reads "pref_country" with "ru" as the default and lowercases it, so a stored "RU" is
     * returned as "ru".
     */
    public static String getCountryPreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentCountry = prefs.getString("pref_country", "ru").toLowerCase();
        Logger.d(Tag, "Current country return - " + currentCountry, false);
        return currentCountry;
    }

    /**
     * Lowercasing lets a stored ".RU" still match RU in the callers; with nothing stored the
     * result is ".com". Every domain helper calls this on each use, so a changed preference takes
     * effect on the next call without any cache to clear.
     */
    public static String getDomainPreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentDomain = prefs.getString("pref_domain", COM).toLowerCase();
        Logger.d(Tag, "Current domain return - " + currentDomain, false);
        return currentDomain;
    }

    /**
     * Only an exact ".ru" selects the Russian host; ".com", ".net" and any other value fall back
     * to the com main host.
     */
    public static String getDomain(Context context) {
        if (getDomainPreference(context).equals(RU)) {
            Logger.d(Tag, "Get main domain - " + MAIN_DOMAIN_RU, false);
            return MAIN_DOMAIN_RU;
        } else {
            Logger.d(Tag, "Get main domain - " + MAIN_DOMAIN_COM, false);
            return MAIN_DOMAIN_COM;
        }
    }

    /**
     * Main host with https, used for pages such as the privacy policy; the Russian branch returns
     * the same host as MAIN_DOMAIN_RU.
     */
    public static String getHttpsDomainPath(Context context) {
        if (getDomainPreference(context).equals(RU)) {
            Logger.d(Tag, "Get main domain path - " + HTTPS_PROTOCOL + MAIN_DOMAIN_RU, false);
            return HTTPS_PROTOCOL + "mainsite-ru.example";
        } else {
            Logger.d(Tag, "Get main domain path - " + HTTPS_PROTOCOL + "mainsite.example", false);
            return HTTPS_PROTOCOL + "mainsite.example";
        }
    }

    public static String getHttpsApiDomainPath(Context context) {
        if (getDomainPreference(context).equals(RU)) {
            Logger.d(Tag, "Get api domain path - " + HTTPS_PROTOCOL + MAIN_DOMAIN_RU, false);
            return HTTPS_PROTOCOL + "mainsite-ru.example";
        } else {
            Logger.d(Tag, "Get api domain path - " + HTTPS_PROTOCOL + "apisite.example", false);
            return HTTPS_PROTOCOL + "apisite.example";
        }
    }

    /**
     * Same host choice as getHttpsApiDomainPath but with the plain http prefix.
     */
    public static String getHttpApiDomainPath(Context context) {
        if (getDomainPreference(context).equals(RU)) {
            Logger.d(Tag, "Get api domain path - " + HTTP_PROTOCOL + MAIN_DOMAIN_RU, false);
            return HTTP_PROTOCOL + "mainsite-ru.example";
        } else {
            Logger.d(Tag, "Get api domain path - " + HTTP_PROTOCOL + "apisite.example", false);
            return HTTP_PROTOCOL + "apisite.example";
        }
    }

    /**
     * Same host choice as getHttpsDomainPath but with the plain http prefix.
     */
    public static String getHttpDomainPath(Context context) {
        if (getDomainPreference(context).equals(RU)) {
            Logger.d(Tag, "Get main domain path - " + HTTP_PROTOCOL + MAIN_DOMAIN_RU, false);
            return HTTP_PROTOCOL + "mainsite-ru.example";
        } else {
            Logger.d(Tag, "Get main domain path - " + HTTP_PROTOCOL + "mainsite.example", false);
            return HTTP_PROTOCOL + "mainsite.example";
        }
    }

    /**
     * Falls back to getDomain's host when no platform is stored. The fallback argument is
     * evaluated before getString runs, so getDomain reads the domain preference and logs even when
     * a stored value exists.
     */
    public static String getMonitoringPlatform(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String platform = prefs.getString(MONITORING_PLATFORM, WebApi.getDomain(context));
        Logger.d(Tag, "Get monitoring platform. Current value is " + platform, false);
        return platform;
    }

    /**
     * Chooses the display name from the domain preference, not from the stored monitoring
     * platform.
     */
    public static String getMonitoringPlatformName(Context context) {
        if (getDomainPreference(context).equals(RU)) {
            Logger.d(Tag, "Get monitoring platform name - " + MONITORING_PLATFORM_NAME_RU, false);
            return MONITORING_PLATFORM_NAME_RU;
        } else {
            Logger.d(Tag, "Get monitoring platform name - " + MONITORING_PLATFORM_NAME_COM, false);
            return MONITORING_PLATFORM_NAME_COM;
        }
    }

    /**
     * Same lookup with a caller-chosen fallback; if that fallback is null and nothing is stored,
     * null is returned.
     */
    public static String getMonitoringPlatform(Context context, String defaultPlatform) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String platform = prefs.getString(MONITORING_PLATFORM, defaultPlatform);
        Logger.d(Tag, "Get monitoring platform. Current value is " + platform, false);
        return platform;
    }

    public static String getHttpsMonitoringPlatform(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String platform = prefs.getString(MONITORING_PLATFORM, WebApi.getDomain(context));
        Logger.d(Tag, "Get monitoring platform path - " + HTTPS_PROTOCOL + platform, false);
        return HTTPS_PROTOCOL + platform;
    }

    /**
     * Reads the logo_name string resource through the given Context, so the value follows the
     * app's resource configuration.
     */
    public static String getLogoName(Context context) {
        String logoName = context.getString(R.string.logo_name);
        Logger.d(Tag, "Get monitoring platform. Current value is " + logoName, false);
        return logoName;
    }

    public static String getHttpMonitoringPlatform(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String platform = prefs.getString(MONITORING_PLATFORM, WebApi.getDomain(context));
        Logger.d(Tag, "Get monitoring platform path - " + HTTP_PROTOCOL + platform, false);
        return HTTPS_PROTOCOL + platform;
    }

    /**
     * The language preference is stored as a string and parsed to a number. A missing value
     * defaults to "1", and unparsable text also falls back to 1, giving "en"; 2 gives "ru", and
     * any other number gives an empty string, which getSocialUrl treats like English.
     */
    public static String getCurrentLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int languageChoice;
        try {
            languageChoice = Integer.valueOf(prefs.getString(PREF_LANG, "1"));
        } catch (NumberFormatException ne) {
            languageChoice = 1;
        }

        String language;
        switch (languageChoice) {
            case 1:
                language = "en";
                break;
            case 2:
                language = "ru";
                break;
            default:
                language = "";
        }
        Logger.d(Tag, "Get current locale - " + language, false);
        return language;
    }

    public static String getOfertaPath(Context context) {
        if (getCurrentLocale(context).equals("en")) {
            Logger.d(Tag, "Get oferta path - " + HTTPS_PROTOCOL + getDomain(context) + OFERTA_RU, false);
            return HTTPS_PROTOCOL + getDomain(context) + OFERTA_RU;
        } else {
            Logger.d(Tag, "Get oferta path - " + HTTPS_PROTOCOL + getDomain(context) + OFERTA_RU, false);
            return HTTPS_PROTOCOL + getDomain(context) + OFERTA_RU;
        }
    }

    /**
     * Builds the terms page on the main host chosen by getDomain.
     */
    public static String getTermsPath(Context context) {
        Logger.d(Tag, "Get oferta path - " + HTTPS_PROTOCOL + getDomain(context) + TERMS_OF_USE, false);
        return HTTPS_PROTOCOL + getDomain(context) + TERMS_OF_USE;
    }

    /**
     * Appends param as a URL fragment after "#" without encoding, e.g. param "privacy" gives
     * ".../docs/TermsOfUse.html#privacy".
     */
    public static String getTermsPath(Context context, String param) {
        Logger.d(Tag, "Get oferta path - " + HTTPS_PROTOCOL + getDomain(context) + TERMS_OF_USE, false);
        return HTTPS_PROTOCOL + getDomain(context) + TERMS_OF_USE + "#" + param;
    }

    /**
     * Uses the https main host, so a ".ru" preference gives the Russian site's policy page and any
     * other value gives the com site's.
     */
    public static String getPrivacyPolicyPath(Context context) {
        String privacyPolicyPath = getHttpsDomainPath(context) + "/docs/privacy-policy.html";
        Logger.d(Tag, "Get policy path - " + privacyPolicyPath, false);
        return privacyPolicyPath;
    }

    public static String getRegConfirmPhpPath(Context context) {
        Logger.d(Tag, "Get registration confirm script path - " + getHttpsApiDomainPath(context) + REG_CONFIRM_PHP, false);
        return getHttpsApiDomainPath(context) + REG_CONFIRM_PHP;
    }

    /**
     * The registration getters all resolve against the API base, so a domain change moves the
     * whole registration flow to the other host.
     */
    public static String getRegAccountPhpPath(Context context) {
        Logger.d(Tag, "Get registration account script path - " + getHttpsApiDomainPath(context) + REG_ACCOUNT_PHP, false);
        return getHttpsApiDomainPath(context) + REG_ACCOUNT_PHP;
    }

    public static String getRegAccountEndPhpPath(Context context) {
        Logger.d(Tag, "Get end registration account script path - " + getHttpsApiDomainPath(context) + REG_ACCOUNT_END_PHP, false);
        return getHttpsApiDomainPath(context) + REG_ACCOUNT_END_PHP;
    }

    public static String getResendCodePhpPath(Context context) {
        Logger.d(Tag, "Get send new code script path - " + getHttpsApiDomainPath(context) + REG_SEND_NEW_CODE_PHP, false);
        return getHttpsApiDomainPath(context) + REG_SEND_NEW_CODE_PHP;
    }

    public static String getParamPhpPath(Context context) {
        Logger.d(Tag, "Get tparam script path - " + getHttpsApiDomainPath(context) + TPARAM_PHP, false);
        return getHttpsApiDomainPath(context) + TPARAM_PHP;
    }

    /**
     * type goes into the "app" query parameter as given, without encoding, e.g. type "x" gives the
     * API base plus "/ver.php?app=x".
     */
    public static String getVersionAppPhpPath(Context context, String type) {
        Logger.d(Tag, "Get version script path - " + getHttpsApiDomainPath(context) + TPARAM_PHP, false);
        return getHttpsApiDomainPath(context) + "/ver.php?app=" + type;
    }

    public static String getViewDevicePhpPath(Context context) {
        Logger.d(Tag, "Get view device script path - " + getHttpsApiDomainPath(context) + VIEW_DEVICE_PHP, false);
        return getHttpsApiDomainPath(context) + VIEW_DEVICE_PHP;
    }

    /**
     * Only the locale "ru" picks the Russian links; "en" and the empty locale both take the
     * English branch. An unknown type code leaves result as "", as do VK and OK in the English
     * branch, so callers should check for an empty string before opening a link.
     */
    public static String getSocialUrl(Context context, int type) {
        boolean isRussianLanguage = getCurrentLocale(context).equals("ru");
        String result = "";
        if (isRussianLanguage) {
            switch (type) {
                case VK:
                    result = VK_RU;
                    break;
                case FACEBOOK:
                    result = FACEBOOK_RU;
                    break;
                case INSTAGRAM:
                    result = INSTAGRAM_RU;
                    break;
                case TWITTER:
                    result = TWITTER_RU;
                    break;
                case TELEGRAM:
                    result = TELEGRAM_RU;
                    break;
                case YOUTUBE:
                    result = YOUTUBE_RU;
                    break;
                case OK:
                    result = OK_RU;
                    break;
            }
        } else {
            switch (type) {
                case FACEBOOK:
                    result = FACEBOOK_EN;
                    break;
                case INSTAGRAM:
                    result = INSTAGRAM_EN;
                    break;
                case TWITTER:
                    result = TWITTER_EN;
                    break;
                case TELEGRAM:
                    result = TELEGRAM_EN;
                    break;
                case YOUTUBE:
                    result = YOUTUBE_EN;
                    break;
            }
        }

        return result;
    }

    public static String getOperatorsPhp(Context context) {
        Logger.d(Tag, "Get operators script path - " + getHttpsApiDomainPath(context) + MD_OPERATORS_PHP, false);
        return getHttpsApiDomainPath(context) + MD_OPERATORS_PHP;
    }

}
