/*
 * Collects device, locale, app, storage and telephony attributes into one object, replacing empty
 * or failed readings with the text "NULL", and converts it to and from JSON by reflection. The
 * private constructor reads the build, screen, locale, package and storage values once through
 * initFields, and getFinger keeps that object in a static field for later calls. Telephony,
 * network and hardware-address values are read lazily by their getters and cached in fields on the
 * first call. complete() starts two asynchronous identifier lookups, each bounded by a
 * three-second timer, and calls its listener once both are counted. toJsonStrong and
 * FromJsonString walk the same non-static, non-final declared fields, so each field name is its
 * JSON key.
 */
package com.valderia.core.utils.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.IPublic;
import com.valderia.core.func.base.AdvertisingIdHelper;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.app.NetworkUtil;
import com.valderia.core.utils.app.PackageUtil;
import com.valderia.core.utils.app.StorageUtil;
import com.valderia.core.utils.app.ThreadUtil;
import com.valderia.core.utils.io.FileUtils;
import com.valderia.core.utils.io.PreferencesUtil;
import com.valderia.core.utils.text.StringUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

public class FingerInfo {
    /**
     * Static and volatile, so they are shared by every instance and thread; the timers in complete
     * and getOAIdAsync read null here as "the lookup has not reported yet". Once a lookup sets one
     * of them it is never reset to null.
     */
    public static volatile String tmpIdfa;
    public static volatile String tmpOaid;
    /**
     * Number of identifier lookups settled inside complete(), by result or by timeout; 2 means
     * both are done. It is never reset, so once it reaches 2 every later complete call returns at
     * once. Being final, it is left out of the JSON.
     */
    private final AtomicInteger completeCount = new AtomicInteger(0);
    String voicemailNumber;
    String networkCountryIso;
    String networkOperator;
    String networkOperatorName;
    String networkType;
    String wifiAddress;
    String bluetoothAddress;
    String screensize;
    String screendensity;
    String wifi;
    /**
     * Not assigned by the constructor path, so it stays 0 unless FromJsonString fills it.
     */
    float mPkgName;
    String board;
    String bootloader;
    String country;
    String lang;
    String selfPackageName;
    String selfVersionCode;
    String idfa;
    String installNonMarketApps;
    String fgAv;
    String cid;
    String lac;
    String externalStoragePermissionState;
    String locale;
    String uid;
    String brand;
    private String customUid;
    String model;
    String serialNo;
    String androidId;
    String os_release;
    String min_sdk;
    String os_bid;
    String manufacturer;
    String product;
    String device;
    String cpu_abi;
    String rom_display;
    String fingerprint;
    String imei;
    String imsi;
    String deviceSoftwareVersion;
    String phoneNum;
    String phoneType;
    String simSerialNumber;
    String simCountryIso;
    String simOperator;
    String simOperatorName;
    String simState;
    /**
     * The four storage sizes start at 0 and stay 0 when the matching StorageUtil call throws.
     */
    long innerSDcardTotalSize = 0;
    long innerSDcardAvailableSize = 0;
    long extSDcardTotalSize = 0;
    /**
     * Null until setOAId runs; getOAIdAsync treats null as "not fetched yet" and starts a lookup.
     */
    private volatile String oaid = null;
    long extSDcardAvailableSize = 0;
    /**
     * Cached by getMacAddress; volatile so a value written on one thread is seen by others.
     */
    private volatile String macAddress = null;
    /**
     * The shared object built on the first getFinger call.
     */
    private static FingerInfo instance;

    /**
     * Does all the eager reads, so every field that initFields sets is ready once getFinger
     * returns.
     */
    private FingerInfo(Context context) {
        initFields(context);
    }
    /**
     * Leaves every field at its default so that FromJsonString sets only the keys present in the
     * JSON.
     */
    FingerInfo() {
    }
    /**
     * Queries a system settings provider for one key, needs a first row with at least two columns,
     * and parses column 1 as a decimal long returned in hex, e.g. "255" becomes "ff". A missing
     * provider, no row, or a non-numeric or null value gives null. The cursor is closed on every
     * path: by the finally block after parsing, or in the else branch.
     */
    private String getGsfAndroidId(Context context) {
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";

        // The key goes in the selection-arguments slot with no selection string, and all columns
        // are requested.
        Cursor gservicesCursor = context.getContentResolver().query(URI, null, null,
                new String[]{ID_KEY}, null);
        if (gservicesCursor == null) {
            return null;
        }
        String idStr = null;
        if (gservicesCursor.moveToFirst() && gservicesCursor.getColumnCount() >= 2) {
            try {
                idStr = gservicesCursor.getString(1);
                return Long.toHexString(Long.parseLong(idStr));
            } catch (NumberFormatException e) {
                return null;
            } finally {
                gservicesCursor.close();
            }
        } else {
            gservicesCursor.close();
            return null;
        }
    }
    /**
     * Reads column 0 ("value") of the first row whose name equals the key. It returns an empty
     * string, not null, when the provider is missing or has no such row, and closes the cursor
     * whenever one was returned.
     */
    private String getPartnerLoggingId(Context context) {
        Uri URI = Uri.parse("content://com.google.settings/partner");
        String SERIAL_ID_KEY = "logging_id2";
        String loggingId;
        Cursor partnerCursor = context.getContentResolver().query(URI,new String[]{"value"},"name=?", new String[]{SERIAL_ID_KEY}, null);
        if (partnerCursor != null && partnerCursor.moveToNext()) {
            loggingId = partnerCursor.getString(0);
        }else{
            loggingId="";
        }
        if (partnerCursor != null) {
            partnerCursor.close();
        }
        return loggingId;
    }
    /**
     * Each reading sits in its own try block so that one failure does not stop the rest; most
     * string fields turn both an empty result and an exception into "NULL". Order matters twice:
     * selfPackageName must be set before selfVersionCode uses it, and dm is filled in the
     * screen-size block before the density block reads it.
     */
    private void initFields(final Context context) {
        Context c = context;
        LogUtil.i("utils","initFinger");
        try {
            brand = android.os.Build.BRAND;
            if (TextUtils.isEmpty(brand)) {
                brand = "NULL";
            }
        } catch (Exception e) {
            brand = "NULL";
        }

        try {
            model = android.os.Build.MODEL;
            if (TextUtils.isEmpty(model)) {
                model = "NULL";
            }
        } catch (Exception e) {
            model = "NULL";
        }

        try {
            // Language and country joined by a dash, e.g. "en-US"; with an empty country it ends
            // in a bare dash ("en-"). On an exception this field stays null, unlike the fields
            // around it.
            locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            os_release = android.os.Build.VERSION.RELEASE;
            if (TextUtils.isEmpty(os_release)) {
                os_release = "NULL";
            }
        } catch (Exception e) {
            os_release = "NULL";
        }

        try {
            // Holds the running platform's SDK_INT as text, e.g. "33", despite its name.
            min_sdk = String.valueOf(android.os.Build.VERSION.SDK_INT);
            if (TextUtils.isEmpty(min_sdk)) {
                min_sdk = "NULL";
            }
        } catch (Exception e) {
            min_sdk = "NULL";
        }

        try {
            os_bid = android.os.Build.ID;
            if (TextUtils.isEmpty(os_bid)) {
                os_bid = "NULL";
            }
        } catch (Exception e) {
            os_bid = "NULL";
        }


        try {
            manufacturer = android.os.Build.MANUFACTURER;
            if (TextUtils.isEmpty(manufacturer)) {
                manufacturer = "NULL";
            }
        } catch (Exception e) {
            manufacturer = "NULL";
        }

        try {
            product = android.os.Build.PRODUCT;
            if (TextUtils.isEmpty(product)) {
                product = "NULL";
            }
        } catch (Exception e) {
            product = "NULL";
        }

        try {
            cpu_abi = android.os.Build.CPU_ABI;
            if (TextUtils.isEmpty(cpu_abi)) {
                cpu_abi = "NULL";
            }
        } catch (Exception e) {
            cpu_abi = "NULL";
        }

        try {
            rom_display = android.os.Build.DISPLAY;
            if (TextUtils.isEmpty(rom_display)) {
                rom_display = "NULL";
            }
        } catch (Exception e) {
            rom_display = "NULL";
        }

        try {
            device = android.os.Build.DEVICE;
            if (TextUtils.isEmpty(device)) {
                device = "NULL";
            }
        } catch (Exception e) {
            device = "NULL";
        }

        try {
            fingerprint = android.os.Build.FINGERPRINT;
            if (TextUtils.isEmpty(fingerprint)) {
                fingerprint = "NULL";
            }
        } catch (Exception e) {
            fingerprint = "NULL";
        }

        // Built as SDK level, a dash, then whether storage write permission is granted, e.g.
        // "30-true" or "30-false". Below API 23 there is no runtime check, so a device on 22 gives
        // "22-true".
        externalStoragePermissionState = android.os.Build.VERSION.SDK_INT + "-";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            externalStoragePermissionState += context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            externalStoragePermissionState += "true";
        }

        try {
            // "1" when NetworkUtil reports a Wi-Fi connection, "0" otherwise or on any exception.
            wifi = NetworkUtil.isWifiConnected(c) ? "1" : "0";
        } catch (Exception e) {
            wifi = "0";
        }

        // Created outside the try so the density block can still read it when getMetrics throws;
        // in that case the density comes from the unfilled object.
        DisplayMetrics dm = new DisplayMetrics();
        try {
            ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            // Width and height in pixels joined by "*", e.g. "1080*2400".
            screensize = dm.widthPixels + "*" + dm.heightPixels;
            if (TextUtils.isEmpty(screensize)) {
                screensize = "NULL";
            }

        } catch (Exception e) {
            screensize = "NULL";
        }

        try {
            screendensity = Float.toString(dm.density);
            if (TextUtils.isEmpty(screendensity)) {
                screendensity = "NULL";
            }

        } catch (Exception e) {
            screendensity = "NULL";
        }

        try {
            // Any exception from Puid.getPuid leaves "NULL".
            uid = Puid.getPuid(c);

        } catch (Exception e) {
            uid = "NULL";
        }

        try {
            board = android.os.Build.BOARD;
            if (TextUtils.isEmpty(board)) {
                board = "NULL";
            }

        } catch (Exception e) {
            board = "NULL";
        }

        try {
            bootloader = android.os.Build.BOOTLOADER;
            if (TextUtils.isEmpty(bootloader)) {
                bootloader = "NULL";
            }

        } catch (Exception e) {
            bootloader = "NULL";
        }

        try {
            Locale l = Locale.getDefault();
            country = l.getCountry();
            lang = l.getLanguage();

            if (TextUtils.isEmpty(country)) {
                country = "NULL";
            }

            if (TextUtils.isEmpty(lang)) {
                lang = "NULL";
            }
        } catch (Exception e) {
            country = "NULL";
            lang = "NULL";
        }

        try {
            selfPackageName = c.getPackageName();
        } catch (Exception e) {
            selfPackageName = "NULL";
        }

        try {
            // requireNonNull turns a missing package info into an exception, so that case also
            // ends as "NULL".
            selfVersionCode = String.valueOf(Objects.requireNonNull(PackageUtil.getPackageInfo(c,
                    selfPackageName)).versionCode);
        } catch (Exception e) {
            selfVersionCode = "NULL";
        }

        try {
            // The secure setting read as an int with 0 as its default, stored as text; a failed
            // read also gives "0".
            installNonMarketApps = String.valueOf(Settings.Secure.
                    getInt(context.getContentResolver(),
                            Settings.Secure.INSTALL_NON_MARKET_APPS, 0));
        } catch (Exception e) {
            installNonMarketApps = "0";
        }

        // Runs only while fgAv is empty, which is always the case on the constructor path. It
        // looks for an FG_AV file first in the app's data directory and then in its cache
        // directory; since the cache file is read second, its non-empty content wins over the
        // first. A file that exists but is empty or unreadable gives "InV", no file gives
        // "notInV", and an exception outside the inner reads gives "unknow".
        try {
            if (TextUtils.isEmpty(fgAv)) {
                boolean hasInv = false;
                File file = new File("/data/data/" + context.getPackageName(),
                        "FG_AV");
                if (file.exists()) {
                    hasInv = true;
                    try {
                        String sreadAv = FileUtils.readFileAsString(file
                                .getAbsolutePath());
                        if (!TextUtils.isEmpty(sreadAv)) {
                            fgAv = sreadAv;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                file = new File(context.getCacheDir(), "FG_AV");
                if (file.exists()) {
                    hasInv = true;
                    try {
                        String sreadAv = FileUtils.readFileAsString(file
                                .getAbsolutePath());
                        if (!TextUtils.isEmpty(sreadAv)) {
                            fgAv = sreadAv;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (TextUtils.isEmpty(fgAv)) {
                    if (hasInv) {
                        fgAv = "InV";
                    } else {
                        fgAv = "notInV";
                    }
                }
            }
        } catch (Exception e) {
            fgAv = "unknow";
        }

        try {
            innerSDcardTotalSize = StorageUtil.
                    getInnerSDcardTotalSize(c);
        } catch (Exception e) {
            innerSDcardTotalSize = 0;
        }

        try {
            innerSDcardAvailableSize = StorageUtil.
                    getInnerSDcardAvailableSize(c);
        } catch (Exception e) {
            innerSDcardAvailableSize = 0;
        }

        try {
            extSDcardTotalSize = StorageUtil.
                    getExtSDcardTotalSize(c);
        } catch (Exception e) {
            extSDcardTotalSize = 0;
        }

        try {
            extSDcardAvailableSize = StorageUtil.
                    getExtSDcardAvailableSize(c);
        } catch (Exception e) {
            extSDcardAvailableSize = 0;
        }
    }


    /**
     * Builds the object on the first call only; the context passed on later calls is not used, and
     * the fields read eagerly are not refreshed.
     */
    public static FingerInfo getFinger(Context context) {
        if (instance == null) {
            instance = new FingerInfo(context);
        }
        return instance;

    }

    public static FingerInfo fromJson(String json) {
        return FingerInfo.FromJsonString(json);
    }

    /**
     * When the counter already reads 2, the listener runs at once on the caller's thread.
     * Otherwise three background tasks start: an IDFA lookup, an OAID lookup, and a waiter that
     * calls the listener on its own background thread once the counter reaches 2. The paired flags
     * allow each lookup one increment, whether from its timer or from its result, so the counter
     * stops at exactly 2.
     */
    public void complete(Context context, CompleteListener<FingerInfo> listener) {
        if (this.completeCount.get() == 2) {
            listener.onFinish(this);
            return;
        }
        // Each lookup is counted once, by its timer or by its own end, whichever comes first.
        AtomicBoolean idfaCounted = new AtomicBoolean();
        AtomicBoolean oaidCounted = new AtomicBoolean();
        ThreadUtil.runInBackground(() -> {
            ThreadUtil.runOnMainThread(() -> {
                // The timer counts only if the lookup has not yet set tmpIdfa and has not already
                // been counted. Example: a lookup taking 5 s is counted by the timer at 3 s with
                // idfa "NULL". At 5 s, setIdfa on the line after the try still writes the real
                // value, but the second compareAndSet fails, so the counter is not raised again.
                if (tmpIdfa == null && idfaCounted.compareAndSet(false, true)) {
                    LogUtil.i("utils","get idfa timeout");
                    setIdfa("NULL");
                    completeCount.getAndIncrement();
                }
            }, 3000);
            try {
                LogUtil.i("utils","start get idfa");
                // A blank ID or any Throwable from the helper becomes "NULL", so tmpIdfa is never
                // null after this block.
                String idfa = AdvertisingIdHelper.obtain(context).getId();
                if (StringUtil.isBlank(idfa)) {
                    tmpIdfa = "NULL";
                } else {
                    tmpIdfa = idfa;
                }
            } catch (Throwable e) {
                tmpIdfa = "NULL";
            }
            // Runs even when the timer has already counted this lookup, so a late result replaces
            // the timeout's "NULL", possibly after the listener has fired.
            setIdfa(tmpIdfa);
            LogUtil.i("utils","finish get idfa");
            if (idfaCounted.compareAndSet(false, true)) {
                completeCount.getAndIncrement();
            }
        });
        ThreadUtil.runInBackground(() -> {
            ThreadUtil.runOnMainThread(() -> {
                // Same guard as the IDFA timer: it counts only while tmpOaid is null and this
                // lookup has not been counted.
                if (tmpOaid == null && oaidCounted.compareAndSet(false, true)) {
                    LogUtil.i("utils","get oaid timeout");
                    setOAId("NULL");
                    completeCount.getAndIncrement();
                }
            }, 3000);
            // The callback maps an empty result to "NULL", stores it, and counts the lookup only
            // if the timer has not already done so.
            MsaHelper_v2 helper = new MsaHelper_v2(oaid -> {
                LogUtil.i("utils","finish get oaid");
                if (StringUtil.isEmpty(oaid)) {
                    tmpOaid = "NULL";
                } else {
                    tmpOaid = oaid;
                }
                setOAId(tmpOaid);
                if (oaidCounted.compareAndSet(false, true)) {
                    completeCount.getAndIncrement();
                }
            });
            helper.getDeviceIds(context);
        });
        ThreadUtil.runInBackground(() -> {
            while (completeCount.get() < 2) ;
            LogUtil.i("utils","FingerInfo completed get:"+completeCount.get());
            listener.onFinish(this);
        });

    }

    /**
     * Returns the cached value when it is not blank; otherwise it reads the secure ANDROID_ID
     * setting. A blank result or the sentinel below falls back to a stored preference. If that is
     * also blank, the method generates "uu" plus the 32 hex digits of a random UUID with dashes
     * removed (34 characters), saves it under the same preference key, and so returns the same
     * value in later calls and runs.
     */
    public String getAndroid_id(final Context context) {

        if (StringUtil.isBlank(androidId)) {
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                LogUtil.e("utils","getAndroidId error");
            }
        }
        // 部分设备无法获取android id，如miui 13
        if ("0000000000000000".equals(androidId) || StringUtil.isBlank(androidId)) {
            androidId = PreferencesUtil.getString(context, "miui13_android_id");
            if (StringUtil.isBlank(androidId)) {
                androidId = "uu" + UUID.randomUUID().toString().replace("-", "");
                PreferencesUtil.putString(context, "miui13_android_id", androidId);
            }
        }
        return androidId;

    }

    /**
     * 获取蓝牙地址
     */
    public String getBluetoothAddress() {
        // Reads the default adapter's address once. A null adapter throws and is caught, so that
        // case also caches "NULL".
        if (TextUtils.isEmpty(bluetoothAddress)) {
            try {
                bluetoothAddress = BluetoothAdapter.getDefaultAdapter()
                        .getAddress();
                if (TextUtils.isEmpty(bluetoothAddress)) {
                    bluetoothAddress = "NULL";
                }
            } catch (Exception e) {
                bluetoothAddress = "NULL";
            }
        }
        return bluetoothAddress;
    }

    public String getBoard() {
        return this.board;
    }

    public String getBootloader() {
        return this.bootloader;
    }

    public String getBrand() {
        return this.brand;
    }
    /**
     * Casts the cell location to the GSM type. A null location or a non-GSM type throws and is
     * caught, giving "NULL". Because "NULL" is non-empty, it is cached like a real value and the
     * lookup is not retried; the other lazy telephony getters follow the same pattern.
     */
    public String getCid(Context context) {
        if (TextUtils.isEmpty(cid)) {
            try {
                GsmCellLocation location = (GsmCellLocation) ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getCellLocation();
                cid = Integer.toString(location.getCid());
                if (TextUtils.isEmpty(cid)) {
                    cid = "NULL";
                }
            } catch (Exception e) {
                cid = "NULL";
            }
        }
        return this.cid;
    }

    public String getCountry() {
        return this.country;
    }

    public String getCpu_abi() {
        return this.cpu_abi;
    }

    /**
     * Set only through setCustomUid, yet it is still written to JSON because it is neither static
     * nor final.
     */
    public String getCustomUid() {
        return this.customUid;
    }

    public String getDevice() {
        return this.device;
    }

    /**
     * Lazily reads the telephony device software version, caching "NULL" for an empty result or an
     * exception.
     */
    public String getDsws(Context context) {

        if (TextUtils.isEmpty(this.deviceSoftwareVersion)) {
            try {
                this.deviceSoftwareVersion = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceSoftwareVersion();
                if (TextUtils.isEmpty(this.deviceSoftwareVersion)) {
                    this.deviceSoftwareVersion = "NULL";
                }
            } catch (Exception e) {
                this.deviceSoftwareVersion = "NULL";
            }
        }
        return this.deviceSoftwareVersion;
    }

    public long getExtSDcardAvailableSize() {
        return this.extSDcardAvailableSize;
    }

    public long getExtSDcardTotalSize() {
        return this.extSDcardTotalSize;
    }

    public String getExternalStoragePermissionState() {
        return this.externalStoragePermissionState;
    }

    public String getFingerprint() {
        return this.fingerprint;
    }

    public String getIdfa() {
        return this.idfa;
    }

    /**
     * A previously cached or set value is returned unchanged. On API 29 and above, or without
     * READ_PHONE_STATE, the method caches "NULL" without querying. Below API 23 it calls
     * getDeviceId; otherwise it calls getImei by reflection. A reflection failure leaves the field
     * as it was (empty), so the next call tries again instead of returning a cached "NULL".
     */
    public String getImei(Context context) {
        if (StringUtil.isBlank(imei)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                LogUtil.e("utils", "The system version does not support obtaining imei");
                imei = "NULL";
                return imei;
            }
            boolean permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (!permission) {
                LogUtil.e("utils", "READ_PHONE_STATE permission is not granted, imei cannot be obtained");
                imei = "NULL";
                return imei;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                imei = telephonyManager.getDeviceId();
            } else {
                try {
                    Method getImeiMethod = telephonyManager.getClass().getMethod("getImei");
                    imei = (String) getImeiMethod.invoke(telephonyManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return imei;
    }

    public String getImsi(Context context) {

        if (TextUtils.isEmpty(this.imsi)) {
            try {
                this.imsi = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
                if (TextUtils.isEmpty(this.imsi)) {
                    this.imsi = "NULL";
                }
            } catch (Exception e) {
                this.imsi = "NULL";
            }
        }
        return this.imsi;
    }

    public long getInnerSDcardAvailableSize() {
        return this.innerSDcardAvailableSize;
    }

    public long getInnerSDcardTotalSize() {
        return this.innerSDcardTotalSize;
    }

    /**
     * Same GSM cast and caching as getCid, but reads the location area code.
     */
    public String getLac(Context context) {

        if (TextUtils.isEmpty(this.lac)) {
            try {
                GsmCellLocation location = (GsmCellLocation) ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getCellLocation();
                this.lac = Integer.toString(location.getLac());
                if (TextUtils.isEmpty(this.lac)) {
                    this.lac = "NULL";
                }
            } catch (Exception e) {
                this.lac = "NULL";
            }
        }
        return this.lac;
    }

    public String getLang() {
        return this.lang;
    }

    public String getLocale() {
        return this.locale;
    }

    /**
     * Scans the network interfaces for one named "wlan0", ignoring case, that has a non-empty
     * hardware address. Each byte is formatted as two uppercase hex digits followed by a colon,
     * and the trailing colon is removed; bytes 0x1A 0x2B 0x3C 0x4D 0x5E 0x6F give
     * "1A:2B:3C:4D:5E:6F". If several interfaces match, the last one wins. A SocketException gives
     * "NULL".
     */
    public String getMacAddress() {
        if (TextUtils.isEmpty(macAddress)) {
            LogUtil.i("utils", "getMacAddress");

            try {
                final List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (final NetworkInterface ni : list) {
                    if (ni == null) {
                        continue;
                    }
                    if (TextUtils.isEmpty(ni.getName())) {
                        continue;
                    }
                    if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                        continue;
                    }
                    final byte[] hardwareAddress = ni.getHardwareAddress();
                    if (hardwareAddress == null || hardwareAddress.length <= 0) {
                        continue;
                    }
                    final StringBuilder buf = new StringBuilder();
                    for (final byte b : hardwareAddress) {
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    macAddress = buf.toString();
                    if (TextUtils.isEmpty(macAddress)) {
                        macAddress = "NULL";
                    }
                }
            } catch (SocketException e) {
                macAddress = "NULL";
            }

        }
        // Covers the case where no interface matched, so an empty result is always returned as
        // "NULL".
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = "NULL";
        }
        return macAddress;

    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getMin_sdk() {
        return this.min_sdk;
    }

    public String getModel() {
        return this.model;
    }

    public String getNetworkCountryIso(Context context) {

        if (TextUtils.isEmpty(this.networkCountryIso)) {
            try {
                this.networkCountryIso = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
                if (TextUtils.isEmpty(this.networkCountryIso)) {
                    networkCountryIso = "NULL";
                }
            } catch (Exception e) {
                networkCountryIso = "NULL";
            }
        }
        return networkCountryIso;
    }

    public String getNetworkOperator(Context context) {

        if (TextUtils.isEmpty(this.networkOperator)) {
            try {
                this.networkOperator = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();

                if (TextUtils.isEmpty(this.networkOperator)) {
                    this.networkOperator = "NULL";
                }
            } catch (Exception e) {
                this.networkOperator = "NULL";
            }
        }
        return this.networkOperator;
    }

    public String getNetworkOperatorName(Context context) {

        if (TextUtils.isEmpty(this.networkOperatorName)) {
            try {
                this.networkOperatorName = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

                if (TextUtils.isEmpty(this.networkOperatorName)) {
                    this.networkOperatorName = "NULL";
                }
            } catch (Exception e) {
                this.networkOperatorName = "NULL";
            }
        }
        return this.networkOperatorName;
    }

    /**
     * Stores the integer network type code as decimal text, e.g. "13"; the same conversion is used
     * for phone type and SIM state.
     */
    public String getNetworkType(Context context) {

        if (TextUtils.isEmpty(this.networkType)) {
            try {
                networkType = Integer.toString(((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType());

                if (TextUtils.isEmpty(this.networkType)) {
                    this.networkType = "NULL";
                }
            } catch (Exception e) {
                this.networkType = "NULL";
            }
        }
        return this.networkType;
    }

    /**
     * Returns null until setOAId has run, either from complete, getOAIdAsync or a caller.
     */
    public String getOAId() {
        LogUtil.i("utils","getOAId");
        return this.oaid;
    }

    /**
     * If oaid is already set, the listener is called at once on the caller's thread. Otherwise one
     * lookup runs with a three-second main-thread timer, and the reported flag lets only the first
     * of the two report. A timeout stores "NULL" in both tmpOaid and oaid; a later result still
     * overwrites oaid but does not call the listener again.
     */
    public void getOAIdAsync(Context context, CompleteListener<String> listener) {
        if (oaid == null) {
            // The listener hears once, from the timer or from the lookup, whichever comes first.
            AtomicBoolean reported = new AtomicBoolean();
            ThreadUtil.runInBackground(() -> {
                ThreadUtil.runOnMainThread(() -> {
                    // The timer reports only if no OAID lookup has set tmpOaid yet; a value left
                    // in tmpOaid by an earlier lookup on any instance also suppresses it.
                    if (tmpOaid == null && reported.compareAndSet(false, true)) {
                        LogUtil.i("utils","get oaid async timeout");
                        tmpOaid = "NULL";
                        setOAId(tmpOaid);
                        listener.onFinish(getOAId());
                    }
                }, 3000);
                MsaHelper_v2 helper = new MsaHelper_v2(oaid -> {
                    LogUtil.i("utils","finish get oaid async");
                    if (StringUtil.isEmpty(oaid)) {
                        tmpOaid = "NULL";
                    } else {
                        tmpOaid = oaid;
                    }
                    setOAId(tmpOaid);
                    if (reported.compareAndSet(false, true)) {
                        listener.onFinish(getOAId());
                    }
                });
                helper.getDeviceIds(context);
            });

        } else {
            listener.onFinish(oaid);
        }

    }

    public String getOs_bid() {
        return this.os_bid;
    }

    public String getOs_release() {
        return this.os_release;
    }

    public String getPhoneNum(Context context) {

        if (TextUtils.isEmpty(this.phoneNum)) {
            try {
                this.phoneNum = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                if (TextUtils.isEmpty(this.phoneNum)) {
                    this.phoneNum = "NULL";
                }
            } catch (Exception e) {
                this.phoneNum = "NULL";
            }
        }
        return this.phoneNum;
    }

    public String getPhoneType(Context context) {
        if (TextUtils.isEmpty(this.phoneType)) {
            try {
                this.phoneType = Integer.toString(((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType());

                if (TextUtils.isEmpty(this.phoneType)) {
                    this.phoneType = "NULL";
                }
            } catch (Exception e) {
                this.phoneType = "NULL";
            }
        }
        return this.phoneType;
    }

    public String getProduct() {
        return this.product;
    }


    public String getRom_display() {
        return this.rom_display;
    }

    public String getScreendensity() {
        return this.screendensity;
    }

    public String getScreensize() {
        return this.screensize;
    }

    public String getSelfpn() {
        return this.selfPackageName;
    }

    public String getSelfvc() {
        return this.selfVersionCode;
    }

    /**
     * Calls the static SystemProperties.get by reflection with the key "ro.serialno"; the receiver
     * passed to invoke is ignored for a static method. An empty result or any exception, including
     * a missing class or method, caches "NULL".
     */
    public String getSerialNo() {
        if (TextUtils.isEmpty(serialNo)) {
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getMethod("get", new Class[]{String.class});
                serialNo = (String) method.invoke(clazz, new Object[]{"ro.serialno"});
                if (TextUtils.isEmpty(serialNo)) {
                    serialNo = "NULL";
                }

            } catch (Exception e) {
                this.serialNo = "NULL";
            }
        }
        return this.serialNo;
    }

    public String getSimCountryIso(Context context) {
        if (TextUtils.isEmpty(this.simCountryIso)) {
            try {
                this.simCountryIso = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
                if (TextUtils.isEmpty(this.simCountryIso)) {
                    this.simCountryIso = "NULL";
                }
            } catch (Exception e) {
                this.simCountryIso = "NULL";
            }
        }
        return this.simCountryIso;
    }

    public String getSimOperator(Context context) {

        if (TextUtils.isEmpty(this.simOperator)) {
            try {
                this.simOperator = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
                if (TextUtils.isEmpty(this.simOperator)) {
                    this.simOperator = "NULL";
                }
            } catch (Exception e) {
                this.simOperator = "NULL";
            }
        }
        return this.simOperator;
    }

    public String getSimOperatorName(Context context) {

        if (TextUtils.isEmpty(this.simOperatorName)) {
            try {
                this.simOperatorName = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
                if (TextUtils.isEmpty(this.simOperatorName)) {
                    this.simOperatorName = "NULL";
                }
            } catch (Exception e) {
                this.simOperatorName = "NULL";
            }
        }
        return this.simOperatorName;
    }

    public String getSimSerialNumber(Context context) {
        if (TextUtils.isEmpty(this.simSerialNumber)) {
            try {
                this.simSerialNumber = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
                if (TextUtils.isEmpty(this.simSerialNumber)) {
                    this.simSerialNumber = "NULL";
                }
            } catch (Exception e) {
                this.simSerialNumber = "NULL";
            }
        }
        return this.simSerialNumber;
    }

    public String getSimState(Context context) {

        if (TextUtils.isEmpty(this.simState)) {
            try {
                this.simState = Integer.toString(((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getSimState());

                if (TextUtils.isEmpty(this.simState)) {
                    this.simState = "NULL";
                }
            } catch (Exception e) {
                this.simState = "NULL";
            }
        }
        return this.simState;
    }

    /**
     * The context is not used; the method returns the value that initFields read through Puid.
     */
    public String getUid(Context c) {
        return this.uid;
    }

    public String getVoicemailNumber(Context context) {

        if (TextUtils.isEmpty(this.voicemailNumber)) {
            try {
                this.voicemailNumber = ((TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getVoiceMailNumber();

                if (TextUtils.isEmpty(this.voicemailNumber)) {
                    this.voicemailNumber = "NULL";
                }
            } catch (Exception e) {
                this.voicemailNumber = "NULL";
            }
        }
        return this.voicemailNumber;
    }

    public String getWifi() {
        return this.wifi;
    }

    /**
     * Without ACCESS_FINE_LOCATION the method caches "NULL" and returns at once. Because that
     * cached value is non-empty, a permission granted later has no effect on this object. With the
     * permission, it reads the MAC address from the current Wi-Fi connection info.
     */
    public String getWifiAddress(Context context) {
        if (TextUtils.isEmpty(wifiAddress)) {
            boolean permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!permission) {
                LogUtil.e("utils", "ACCESS_FINE_LOCATION permission is not granted, imei cannot be obtained");
                wifiAddress = "NULL";
                return wifiAddress;
            }
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiAddress = wifiManager.getConnectionInfo().getMacAddress();
                if (TextUtils.isEmpty(wifiAddress)) {
                    wifiAddress = "NULL";
                }
            } catch (Exception e) {
                wifiAddress = "NULL";
            }
        }
        return wifiAddress;
    }

    public float getmPkgName() {
        return this.mPkgName;
    }

    /**
     * Works out the diagonal in inches as sqrt((width/xdpi)^2 + (height/ydpi)^2), using float
     * division, and treats 7 or more as a tablet. Example: 1600x2560 at 320 dpi gives 5 and 8
     * inches, sqrt(89) ≈ 9.43, so true. 1080x2400 at 400 dpi gives 2.7 and 6.0, sqrt(43.29) ≈
     * 6.58, so false.
     */
    public boolean isPad(Context pContext) {
        WindowManager wm = (WindowManager) pContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        if (screenInches >= 7.0) {

            return true;
        }
        return false;
    }

    /**
     * Reports true for the first interface that is up, has at least one address, and is named
     * exactly "tun0" or "ppp0"; this name match is case-sensitive. A null enumeration or any
     * Throwable gives false.
     */
    public boolean isVpnConnected() {
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setCustomUid(String customUid) {
        this.customUid = customUid;
    }

    /**
     * Also called by complete() with either the looked-up value or "NULL" on timeout.
     */
    public void setIdfa(String idfa) {
        this.idfa = idfa;

    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Also called by both lookups and their timeouts, so oaid ends as either a value or "NULL".
     */
    public void setOAId(String oaid) {
        this.oaid = oaid;
    }

    /**
     * Serializes this object through the same reflective walk that FromJsonString reverses.
     */
    public String toJson() {

        return toJsonStrong(this);
    }

    /**
     * Walks the declared fields, skipping the static ones (tmpIdfa, tmpOaid, instance) and the
     * final one (completeCount), and puts each remaining field under its own name. Under org.json,
     * putting a null value removes the key, so fields still null, such as an unread imsi, do not
     * appear. Longs and the float are stored as numbers and the rest as strings. The key order
     * follows getDeclaredFields and is not guaranteed.
     */
    public String toJsonStrong(FingerInfo fingerInfo) {
        JSONObject jSon = new JSONObject();
        for (Field field : FingerInfo.class
                .getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);

            String key = field.getName();
            try {
                jSon.put(key, field.get(fingerInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return jSon.toString();
    }

    /**
     * Creates an object with the no-arg constructor, so none of the eager reads run, then copies
     * each JSON value whose key matches a non-static, non-final field name. Missing keys leave
     * defaults. Malformed JSON throws before the loop, so the method returns an object with every
     * field at its default. A small number parsed as Integer can still be set into a long storage
     * field, because Field.set unwraps it and widens int to long.
     */
    public static FingerInfo FromJsonString(String jsonStr) {
        FingerInfo fInfo = new FingerInfo();
        try {
            JSONObject jSon = new JSONObject(jsonStr);
            for (Field field : FingerInfo.class
                    .getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (Modifier.isFinal(field.getModifiers())) {
                    continue;
                }

                field.setAccessible(true);

                String key = field.getName();
                if (jSon.has(key)) {
                    Object obj = jSon.get(key);

                    try {
                        field.set(fInfo, obj);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fInfo;
    }

    /**
     * A single-callback listener. Whether onFinish runs on the caller's thread, a background
     * thread or the main thread depends on which path in complete or getOAIdAsync reaches it.
     */
    public interface CompleteListener<T> extends IPublic{

        void onFinish(T t);
    }


}
