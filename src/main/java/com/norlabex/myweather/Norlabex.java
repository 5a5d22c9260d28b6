/*
 * Bundles the app's client-side helpers: builders for signed server request URLs, HTTP and file
 * I/O, date formatting, preference storage, dialogs and bitmap drawing. Each URL builder reads the
 * saved account record from myDB, puts the request fields into a JSONObject and derives a check
 * key from them with get_prekey and buildkey_all. It then fills a format template from variable
 * with URL-encoded values. valid_key runs the same character-sum scheme in reverse to check a key
 * received with account data. File helpers resolve names against the static path, and the network
 * helpers return null rather than throwing.
 */
package com.norlabex.myweather;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Activity but is built with new around a host Context; the methods that show dialogs,
 * read resources, preferences, package data or the device ID go through that context, and
 * getUrlRegisterDevice and hideSoftKeyboard cast it to Activity.
 */
public class Norlabex extends Activity {
    /**
     * Names of data files; readFile and writeBinary2File append them to path, so path must end
     * with a separator.
     */
    String _cookies_filename = "cookies.dat";
    String _user_filename = "user.dat";
    String _setting_filename = "setting.dat";
    String _token_filename = "token.dat";
    String _device_filename = "device.dat";
    String _update_filename = "update.dat";
    String _receipt_filename = "receipt.dat";
    String _status_filename = "status.mp3";

    String _user_udid = "udid";
    String _user_keychain = "simspass";
    /**
     * Settings for the check key: _user_prekey is the digit count of the random prefix,
     * _user_mykey is prepended to every value before its characters are summed, and
     * _user_appendkey is summed once more whenever the total is non-zero.
     */
    int _user_prekey = 5;
    String _user_mykey = "norlabex";
    String _user_appendkey = "end";

    /**
     * Static, so every instance reads and writes files under the same directory; get_path().concat
     * throws if it is still null when a file helper runs.
     */
    static String path;
    public JSONObject jsonWeather, jsonApi;
    /**
     * Must be assigned by the caller before any URL builder or getPayload runs; their get_info()
     * result is read for "token" and for "json", a JSON text holding at least "email".
     */
    public MyDatabase myDB;
    private Context context;

    /**
     * Static, so the value set through setVideo_ads is visible to every instance.
     */
    private static String video_ads = "";
    /**
     * Its url_* fields are used as String.format templates, so their placeholders must match the
     * argument order in each builder below.
     */
    public Variable variable = new Variable();

    public Norlabex(Context context) {
        this.context = context;
    }

    /**
     * Builds the device registration URL; the checksum covers device, dt, token and action, but
     * action itself is not one of the template arguments.
     */
    public String getUrlRegisterDevice() {
        String url = variable.url_member_register_device;

        String token = myDB.get_info().getAsString("token");
        JSONObject values = new JSONObject();

        try {

            values.put("device", getMyDeviceId());
            // Local date as yyyy-MM-dd with English digits, so the hashed text and the sent text
            // stay identical on any locale.
            values.put("dt", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
            values.put("token", token);
            values.put("action", "register_device");

            // Key text is the 5-digit random prefix followed by the checksum; for example prefix
            // 48213 and checksum 5230 give "482135230".
            String key = String.format(Locale.ENGLISH, "%d%d", get_prekey(), buildkey_all(values));

            String version = getAppVersion();
            // getAppVersion returns null when the package lookup fails, so a fixed fallback keeps
            // the format argument non-null.
            if (version == null) version = "0.1";

            // Throws ClassCastException unless context is an Activity, because the display is read
            // from its window manager.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The shorter screen side, so the value reported is the same in portrait and
            // landscape.
            int width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

            // Arguments in template order: device, token, dt, key, model, version, width, SDK
            // level; version, width and SDK level are not URL-encoded.
            String parameters = String.format(url, encodeUrl(values.getString("device")), encodeUrl(values.getString("token")), encodeUrl(values.getString("dt")), encodeUrl(key), encodeUrl(Build.MODEL), version, width, Build.VERSION.SDK_INT);

            return parameters;
        } catch (JSONException e) {

            e.printStackTrace();
        }

        // Reached only when a JSON put or get fails; callers receive an empty URL, and jsonFromUrl
        // and stringFromUrl skip it.
        return "";
    }

    public String getUrlMemberRegister() {
        return variable.url_member_register;
    }

    /**
     * Builds the test-alert URL; the email comes from the stored account JSON and the token is
     * placed in the URL without encoding.
     */
    public String getUrlTestAlert() {
        String url = variable.url_alert_test;

        ContentValues values = myDB.get_info();
        String token = values.getAsString("token");

        JSONObject info = null;

        JSONObject param = new JSONObject();
        try {
            // A missing or unparsable "json" value or a missing "email" throws JSONException, so
            // the method falls through to the empty result.
            info = new JSONObject(values.getAsString("json"));
            param.put("device", getMyDeviceId());
            param.put("email", info.getString("email"));
            param.put("dt", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
            param.put("action", "test_alert");

            String k = String.format(Locale.ENGLISH, "%d%d", get_prekey(), buildkey_all(param));
            String parameters = String.format(url, encodeUrl(param.getString("email")), encodeUrl(param.getString("device")), encodeUrl(param.getString("dt")), encodeUrl(k), token);
            return parameters;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the settings download URL; the checksum covers device, email, dt and action, and the
     * token is not used.
     */
    public String getUrlSettingDownload() {
        String url = variable.url_setting_download;

        ContentValues values = myDB.get_info();
        JSONObject info = null;

        JSONObject param = new JSONObject();
        try {
            info = new JSONObject(values.getAsString("json"));
            param.put("device", getMyDeviceId());
            param.put("email", info.getString("email"));
            param.put("dt", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
            param.put("action", "download_setting");

            String k = String.format(Locale.ENGLISH, "%d%d", get_prekey(), buildkey_all(param));
            String parameters = String.format(url, encodeUrl(param.getString("email")), encodeUrl(param.getString("device")), encodeUrl(param.getString("dt")), encodeUrl(k));
            return parameters;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the settings upload URL; all five alert arguments are hashed into the checksum and
     * then also sent unencoded as template arguments.
     */
    public String getUrlSettingUpdate(String warning_alert, String rain_alert, String psi_alert, String daytime, String weekday) {
        String url = variable.url_setting_update;

        ContentValues values = myDB.get_info();
        String token = values.getAsString("token");
        JSONObject info, param = new JSONObject();

        try {
            info = new JSONObject(values.getAsString("json"));

            param.put("device", getMyDeviceId());
            param.put("email", info.getString("email"));
            param.put("rain_alert", rain_alert);
            param.put("warning_alert", warning_alert);
            param.put("psi_alert", psi_alert);
            param.put("daytime", daytime);
            param.put("weekday", weekday);

            param.put("dt", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
            param.put("action", "update_setting");

            String k = String.format(Locale.ENGLISH, "%d%d", get_prekey(), buildkey_all(param));
            // Template order: email, device, dt, warning, rain, psi, daytime, weekday, key, token;
            // the token is the only stored value that is encoded here.
            String parameters = String.format(url, encodeUrl(param.getString("email")), encodeUrl(param.getString("device")), encodeUrl(param.getString("dt")), warning_alert, rain_alert, psi_alert, daytime, weekday, encodeUrl(k), encodeUrl(token));
            return parameters;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the alert list URL; unlike the settings builders it hashes no date, so its key
     * changes only with the random prefix.
     */
    public String getUrlAlertList() {
        String url = variable.url_alert_list;

        ContentValues values = myDB.get_info();

        JSONObject info, param = new JSONObject();

        try {
            info = new JSONObject(values.getAsString("json"));

            param.put("device", getMyDeviceId());
            param.put("email", info.getString("email"));

            param.put("action", "simplekey");

            String k = String.format(Locale.ENGLISH, "%d%d", get_prekey(), buildkey_all(param));
            String parameters = String.format(url, encodeUrl(param.getString("email")), encodeUrl(param.getString("device")), encodeUrl(k));
            return parameters;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the URL that adds an alert location; id, lat and lng are hashed, but location is not.
     */
    public String getUrlAlertAdd(String id, String location, double lat, double lng) {
        String url = variable.url_alert_add;

        ContentValues values = myDB.get_info();

        JSONObject info, param = new JSONObject();

        try {
            info = new JSONObject(values.getAsString("json"));

            param.put("id", id);
            // Coordinates are stored as text, so the checksum sums the characters of their
            // Double.toString form, such as "1.3".
            param.put("lat", String.valueOf(lat));
            param.put("lng", String.valueOf(lng));

            param.put("device", getMyDeviceId());
            param.put("email", info.getString("email"));

            param.put("action", "simplekey");

            String k = String.format(Locale.ENGLISH, "%d%d", get_prekey(), buildkey_all(param));

            // Added only after the key is computed, so the location text is not part of the
            // checksum; moving this above the key line changes k.
            param.put("location", location);

            String parameters = String.format(url, encodeUrl(param.getString("email")), encodeUrl(param.getString("device")), encodeUrl(k), id, encodeUrl(param.getString("location")), param.getString("lat"), param.getString("lng"));
            return parameters;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the alert delete URL; the checksum covers id, device, email and action, and id is
     * sent unencoded.
     */
    public String getUrlAlertDelete(String id) {
        String url = variable.url_alert_delete;

        ContentValues values = myDB.get_info();

        JSONObject info, param = new JSONObject();

        try {
            info = new JSONObject(values.getAsString("json"));

            param.put("id", id);

            param.put("device", getMyDeviceId());
            param.put("email", info.getString("email"));

            param.put("action", "simplekey");

            String k = String.format(Locale.ENGLISH, "%d%d", get_prekey(), buildkey_all(param));

            String parameters = String.format(url, encodeUrl(param.getString("email")), encodeUrl(param.getString("device")), encodeUrl(k), id);
            return parameters;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the purchase URL; the receipt is part of the checksum and is sent unencoded as the
     * last template argument.
     */
    public String getUrlAdrBuy(String receipt) {
        String url = variable.url_adr_buy;

        ContentValues values = myDB.get_info();

        JSONObject info, param = new JSONObject();

        try {
            info = new JSONObject(values.getAsString("json"));

            param.put("receipt", receipt);

            param.put("device", getMyDeviceId());
            param.put("email", info.getString("email"));

            param.put("action", "buy");

            String k = String.format(Locale.ENGLISH, "%d%d", get_prekey(), buildkey_all(param));

            String parameters = String.format(url, encodeUrl(param.getString("email")), encodeUrl(param.getString("device")), encodeUrl(k), receipt);
            return parameters;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the installed versionName, or null if the package manager cannot find this package.
     */
    private String getAppVersion() {
        try {
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it; the call throws if no app can
     * take it.
     */
    public void popup(String url) {

        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(myIntent);
    }


    // Download data if network available

    private boolean isOnline() {
        boolean canDownload = false;

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // When no network is active this is null and the method call throws, so the catch
            // below reports offline; any other exception is treated the same way.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Check if wifi or mobile network is available or not. If any of them is
            // available or connected then it will return true, otherwise false;
            if (networkInfo.isConnectedOrConnecting()) {
                canDownload = true;
            }
        } catch (Exception e) {
            canDownload = false;
        }


        return canDownload;
    }

    /**
     * Reads the shared static path, so every instance resolves file names against the same
     * directory.
     */
    private String get_path() {
        return Norlabex.path;
    }


    /**
     * Returns null for a missing file, an empty file or text that is not a JSON object; parse
     * errors are only printed.
     */
    public JSONObject readJsonFrom(String filename) {
        JSONObject retval = null;
        String json = readFile(filename);
        if (json != null && !json.isEmpty()) {
            try {
                retval = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * An empty name returns "" before any file access; a missing path or name, a directory or any
     * read error also ends in "".
     */
    public String readFile(String filename) {
        if (filename.isEmpty()) return "";

        File file = new File(get_path().concat(filename));

        FileInputStream fis = null;
        try {
            if (file.exists() && file.isFile()) {
                fis = new FileInputStream(file);

                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Joins lines with a single "\n" and no trailing newline, so a file holding
                    // "a\nb\n" reads back as "a\nb".
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(line);
                }

                return sb.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Returns null for an empty URL, a failed or empty download, or a body that is not a JSON
     * object.
     */
    public JSONObject jsonFromUrl(String url) {
        JSONObject json = null;
        if (url != null && !url.isEmpty()) {
            String s = stringFromUrl(url);
            if (s != null && !s.isEmpty()) {
                try {
                    json = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    public String stringFromUrl(String url) {
        if (url == null || url.isEmpty()) return null;

        // First attempt allows 10 seconds for the connect and another 10 for each read; a null or
        // empty result triggers one retry with 20 seconds each.
        int timeout = 10000;
        String rval = getStr(url, timeout);
        if (rval == null || rval.isEmpty()) {
            timeout = 20000;
            rval = getStr(url, timeout);
        }
        return rval;
    }

    /**
     * Plain GET that asks for gzip and bypasses the cache; it returns the body text, or null on
     * any status other than 200 or 201 and on URL or I/O errors.
     */
    private String getStr(String stringURL, int timeout) {
        HttpURLConnection connection = null;
        try {

            URL url = new URL(stringURL);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-length", "0");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.connect();

            int status = connection.getResponseCode();

            if (status == 200 || status == 201) {
                String encoding = connection.getContentEncoding();
                // Wraps the stream in GZIPInputStream only when the server reports gzip content
                // encoding; otherwise the raw stream is read.
                InputStream is = (encoding != null && encoding.contains("gzip")) ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Every line, including the last, gets a trailing "\n", unlike readFile, so a
                    // JSON body still parses but string comparisons must allow for it.
                    sb.append(line).append("\n");
                }
                br.close();
                return sb.toString();
            } else {

                return null;
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return null;
    }


    /**
     * Static download of an image; it has no status check, so an error response body is handed to
     * the decoder, which returns null when it cannot decode it.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            Log.d("getBitmapFromURL", "start");
            URL url = new URL(strURL);
            connection = (HttpURLConnection)
                    url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-length", "0");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("Accept-Encoding", "gzip");

            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            Log.d("getBitmapFromURL", "download done");
            String encoding = connection.getContentEncoding();
            // The decoder needs uncompressed bytes, so a gzip-encoded response is unwrapped before
            // decoding.
            if (encoding != null && encoding.contains("gzip")) {
                Log.d("getBitmapFromURL", "gzip");
                input = new GZIPInputStream(connection.getInputStream());
            }
            Bitmap mybitmap = BitmapFactory.decodeStream(input);
            Log.d("getBitmapFromURL", "decodeStream to bitmap");
            return mybitmap;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("getBmpFromUrl error: ", e.getMessage().toString());
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sums the char codes of _user_mykey followed by str; with str "ab" the result is the sum for
     * _user_mykey plus 97 + 98, so character order and key order never affect the total.
     */
    private int buildkey_string(String str) {
        String k = _user_mykey.concat(str);
        int retval = 0;
        int size = k.length();
        for (int i = 0; i < size; i++) {
            retval += k.charAt(i);
        }
        return retval;
    }

    /**
     * Like buildkey_all but sums only whitelisted fields, so extra fields such as "key" itself do
     * not change the result; a null object gives 0.
     */
    private long buildkey_json(final JSONObject jobj) {
        long retval = 0;

        if (jobj == null) return retval;

        for (Iterator<String> iter = extracted(jobj); iter.hasNext(); ) {
            String k = iter.next();
            try {
                // Only these field names, compared ignoring case, contribute; every value is
                // summed as its String.valueOf text.
                if (k.equalsIgnoreCase("email") ||
                        k.equalsIgnoreCase("pass") ||
                        k.equalsIgnoreCase("alert_exp") ||
                        k.equalsIgnoreCase("ads_exp") ||
                        k.equalsIgnoreCase("max_device") ||
                        k.equalsIgnoreCase("max_bookmark")||
                        k.equalsIgnoreCase("dt")||
                        k.equalsIgnoreCase("device")||
                        k.equalsIgnoreCase("alert_rain")||
                        k.equalsIgnoreCase("alert_psi")||
                        k.equalsIgnoreCase("pass")||
                        k.equalsIgnoreCase("daytime")||
                        k.equalsIgnoreCase("weekday")

                        ) {
                    retval += buildkey_string(String.valueOf(jobj.get(k)));
                }
            } catch (JSONException e) {
            }
        }
        // A zero total means no field matched, and then the closing term is skipped, so an empty
        // object checks as 0.
        if (retval > 0) {
            retval += buildkey_string(_user_appendkey);
        }
        return retval;
    }

    /**
     * Checks a received key against the account JSON it came with; any missing key, a short
     * string, a non-numeric or over-int-size remainder makes the result false.
     */
    public boolean valid_key(final JSONObject info) {
        boolean retval = false;
        try {
            String k = info.getString("key");
            int s = k.length();
            // get_prekey always yields 5 digits, so this skips exactly the random prefix, whatever
            // digits it held.
            int index = String.valueOf(get_prekey()).length();
            // For "482135230" this parses "5230", which must equal the whitelisted checksum of the
            // same object.
            int kval = Integer.parseInt(k.substring(index, s));
            long myV = buildkey_json(info);
            retval = kval == myV;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        return retval;
    }

    /**
     * Sums every field of the object, in any key order, then adds the _user_appendkey term when
     * the total is non-zero; an empty object gives 0.
     */
    private long buildkey_all(final JSONObject jobj) {
        long retval = 0;
        for (Iterator<String> iter = extracted(jobj); iter.hasNext(); ) {
            String k = iter.next();
            try {
                retval += buildkey_string(String.valueOf(jobj.get(k)));
            } catch (JSONException e) {
            }
        }
        if (retval > 0) {
            retval += buildkey_string(_user_appendkey);
        }
        return retval;
    }

    /**
     * Result lies from min up to but not including max, because the fractional part is truncated
     * toward zero.
     */
    public int get_random_number_from(int min, int max) {
        return (int) (min + Math.random() * (max - min));
    }


    /**
     * Range 10000 to 99998, so the prefix always has exactly _user_prekey digits and valid_key can
     * strip it by length.
     */
    private int get_prekey() {
        return get_random_number_from((int) Math.pow(10, (_user_prekey - 1)), ((int) Math.pow(10, _user_prekey)) - 1);
    }


    /**
     * True when to is a later day than from, or when both strings are equal ignoring case;
     * differently padded spellings of the same day give false, and unparsable input gives null.
     */
    private Boolean dateCompare(String to, String from) {
        Boolean retval = null;
        try {
            retval = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(to).after(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(from));
            if (!retval) {
                retval = to.equalsIgnoreCase(from);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Date in GMT+8 shifted by diff seconds, so 86400 gives the next day; diff * 1000 is int
     * arithmetic, so keep diff within about ±2147483 seconds.
     */
    public String getDate(final int diff) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dateFormat.format(new java.util.Date(System.currentTimeMillis() + diff * 1000));
    }

    /**
     * Same shift and int range as getDate, formatted with the time of day.
     */
    public String getDateTime(final int diff) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dateFormat.format(new java.util.Date(System.currentTimeMillis() + diff * 1000));
    }

    /**
     * Multiplies by 1000L, so unlike getDate and getDateTime a shift of many days does not
     * overflow.
     */
    public String getDateFormat(final int diff, String frm) {
        DateFormat dateFormat = new SimpleDateFormat(frm);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        return dateFormat.format(new java.util.Date(System.currentTimeMillis() + diff * 1000L));
    }

    /**
     * Parses in GMT+8 with the full date-time layout when frm is null; returns null when the text
     * does not match.
     */
    public Date stringToDate(final String str, String frm) {
        if (frm == null) frm = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(frm);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Date retval = null;
        try {
            retval = formatter.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * True only when every character is an ASCII letter or digit; an empty string has nothing to
     * find and also returns true.
     */
    private boolean alphanumeric_only(final String str) {
        String pattern = "[^a-zA-Z0-9]";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(str);
        return !m.find();
    }

    /**
     * Form-encodes as UTF-8, so spaces become "+"; any exception, such as a null value, yields an
     * empty string.
     */
    public String encodeUrl(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Replaces the file's whole content and returns the file name on success or "" on failure.
     */
    private String writeBinary2File(final byte[] bs, final String filename) {
        String retval = filename;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(get_path().concat(filename));
            fos.write(bs);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            retval = "";
        } catch (IOException e) {
            e.printStackTrace();
            retval = "";
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }

    /**
     * Stores the text as UTF-8 bytes through writeBinary2File.
     */
    public String writeString2File(final String data, final String filename) {
        return writeBinary2File(data.getBytes(Charset.forName("UTF-8")), filename);
    }


    // return the device's Android ID
    public String getMyDeviceId() {
        // The ANDROID_ID from secure settings; it is both hashed into every check key and sent as
        // the device parameter.
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //// manage shared variable
    private void storeToSharedPreferences(final String key, final String value) {

        // Writes to the private "Norlabex" preference file; commit is synchronous, so the value is
        // stored before this returns.
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("Norlabex",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Storing key
        editor.putString(key, value);

        // commit changes
        editor.commit();

    }

    /**
     * Returns null when the key was never stored; a null context ends in the catch and also yields
     * null.
     */
    private String readFromSharedPreferences(String key) {
        String retval = null;
        try {
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                    "Norlabex", MODE_PRIVATE);
            retval = pref.getString(key, null);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Case-insensitive field lookup that returns the first matching value, or null when no key
     * matches.
     */
    private Object getObjectFromJson(JSONObject obj, String key) {
        Object retval = null;
        for (Iterator<String> iter = extracted(obj); iter.hasNext(); ) {
            String k = iter.next();
            try {
                if (k.equalsIgnoreCase(key)) {
                    retval = obj.get(k);
                    break;
                }
            } catch (JSONException e) {
            }
        }
        return retval;
    }

    private Iterator<String> extracted(final JSONObject obj) {
        return obj.keys();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    public static String getVideo_ads() {

        return video_ads;
    }

    public static void setVideo_ads(String videoAds) {
        video_ads = videoAds;
    }

    /**
     * Reads the email from the user file on disk rather than from myDB, returning "" when the file
     * is missing or has no email.
     */
    public String getEmail() {
        String email = "";
        JSONObject info = readJsonFrom(_user_filename);
        try {
            if (info != null)
                email = info.getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Returns 0 for text that is not an int, so callers cannot tell invalid input from "0".
     */
    public int parseInt(String myString) {
        int retval = 0;
        try {
            retval = Integer.parseInt(myString);
        }catch (NumberFormatException e){
        }
        return retval;
    }

    /**
     * Posts the dialog through runOnUiThread; the button listener is empty, so pressing it only
     * closes the dialog.
     */
    public void alert(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(context).setTitle("Message").setMessage(msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(R.drawable.ic_info_outline_black_48dp).show();
            }
        });
    }

    /**
     * Same dialog as alert, with a warning icon in place of the info icon.
     */
    public void warning(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(context).setTitle("Message").setMessage(msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(R.drawable.ic_warning_black_48dp).show();
            }
        });
    }

    /**
     * Returns a dstWidth by dstHeight copy of bitmap with a blurred shadow in shadowColor; note
     * that height comes before width in the parameters.
     */
    public Bitmap addBitmapShadow(final Bitmap bitmap, int dstHeight, int dstWidth,
                            int shadowColor, int shadowRadius, float xOffsetPx, float yOffsetPx) {

        Bitmap alphaOnly = Bitmap.createBitmap(dstWidth,
                dstHeight, Bitmap.Config.ALPHA_8);

        Matrix transform = new Matrix();
        // Fits the image, centered and aspect-kept, into the area left after the offsets, so the
        // shifted shadow still fits inside the output.
        transform.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, dstWidth - xOffsetPx, dstHeight - yOffsetPx),
                Matrix.ScaleToFit.CENTER);
        Matrix shadowTransform = new Matrix(transform);
        shadowTransform.postTranslate(xOffsetPx, yOffsetPx);
        Canvas c = new Canvas(alphaOnly);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.drawBitmap(bitmap, transform, paint);

        // SRC_OUT keeps the shifted copy only where the first draw left no alpha, so the mask
        // becomes the shadow's visible rim.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        c.drawBitmap(bitmap, shadowTransform, paint);

        // The mask is blurred and painted in shadowColor; then the original is drawn on top at the
        // unshifted transform.
        BlurMaskFilter filter =
                new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);
        Bitmap retval = Bitmap.createBitmap(dstWidth, dstHeight,
                Bitmap.Config.ARGB_8888);
        c = new Canvas(retval);
        c.drawBitmap(alphaOnly, 0, 0, paint);
        c.drawBitmap(bitmap, transform, null);
        // The mask was only needed for the draw above, so its pixel memory is released before
        // returning.
        alphaOnly.recycle();
        return retval;
    }

    /**
     * getIdentifier returns 0 when the name is not found; -1 comes back only if the lookup throws.
     */
    public int getResourceId(final String strName, final String strType, final String strPackageName) {
        int retval= -1;
        try {
            Resources resources = context.getResources();
            retval = resources.getIdentifier(strName, strType, strPackageName);
        }catch (Exception e){
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * versionName must be a plain decimal such as "1.5"; other forms throw a NumberFormatException
     * that is not caught here.
     */
    public float get_version(final Context myContext) {
        float retval = 0;

        try {
            PackageInfo pInfo = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
            retval = Float.parseFloat(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Builds an ID from "A", the current epoch milliseconds and random digits; two random numbers
     * from 11111 to 99998 give exactly ten digits.
     */
    public String getUniqueID() {
        String id;
        String timeTag = String.valueOf((new Date()).getTime());
        int aI = get_random_number_from(11111, 99999);
        int bI = get_random_number_from(11111, 99999);

        String k2 = String.valueOf(aI) + String.valueOf(bI);
        // Trims the random part so timestamp and random digits total 19; a 13-digit timestamp
        // keeps 6 random digits, giving a 20-character ID.
        k2 = k2.substring(0, 19 - timeTag.length());
        id = "A" + timeTag + k2;
        return id;
    }

    /**
     * Hides the soft keyboard
     */
    public void hideSoftKeyboard() {
        // When no view has focus, getCurrentFocus returns null and the NullPointerException is
        // swallowed, so the call does nothing.
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        try {
            inputMethodManager.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Scales uniformly to fit inside dstWidth by dstHeight while keeping the aspect ratio; a
     * 200x100 image fitted to 50x50 comes out 50x25.
     */
    public Bitmap scaleBitmap(final Bitmap bitmap, int dstWidth, int dstHeight) {
        Matrix transform = new Matrix();
        transform.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, dstWidth, dstHeight),
                Matrix.ScaleToFit.CENTER);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
    }

    /**
     * SRC_ATOP paints color c only over pixels the source covers and keeps their alpha, tinting
     * the shape; the output is a new bitmap the same size as f.
     */
    public Bitmap filterColor(Bitmap f, int c) {
        Bitmap bitmap = Bitmap.createBitmap(f.getWidth(), f.getHeight(), f.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        //Set the desired colour filter
        ColorFilter filter = new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(filter);
        canvas.drawBitmap(f, 0, 0, paint);
        return bitmap;
    }

    /**
     * Draws gText on a rounded pill whose size follows the text; any failure, such as a missing
     * drawable, returns null.
     */
    public Bitmap getBitmapMarker(Context gContext, String gText, int pixelSize, int rgb, int bgRgb) {

        try {
            Resources resources = gContext.getResources();
            float scale = resources.getDisplayMetrics().density;
            Bitmap bitmap = BitmapFactory.decodeResource(resources,
                    R.drawable.blank);
            android.graphics.Bitmap.Config bitmapConfig =
                    bitmap.getConfig();
            // set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are immutable,
            // so we need to convert it to mutable one
            bitmap = bitmap.copy(bitmapConfig, true);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // text size in pixels

            paint.setTextSize((int) (pixelSize * scale));


            // text shadow
            paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);

            // Padding of 6 density-independent pixels on each side, so at density 2 it is 12
            // pixels.
            int p = (int) (6f * scale);

            Rect bounds = new Rect();
            paint.getTextBounds(gText, 0, gText.length(), bounds);

            // Text much narrower than twice its height, such as one or two characters, is shrunk
            // to 60 percent; bounds 30 wide by 20 high qualify, while 40 by 20 do not.
            if (bounds.height() > bounds.width() /2){
                paint.setTextSize((int) (pixelSize * 0.6 * scale));
                paint.getTextBounds(gText, 0, gText.length(), bounds);
            }
            // The blank drawable is stretched to the text bounds plus padding, so text 40 by 20 at
            // density 2 yields a 64 by 44 bitmap.
            Bitmap dstBitmap =  Bitmap.createScaledBitmap(bitmap, bounds.width() + 2 * p, bounds.height() + 2 * p, true);
            Canvas canvas = new Canvas(dstBitmap);

            paint.setColor(bgRgb);
            // The paint still carries the shadow layer, so the pill also gets the dark gray
            // shadow; its corner radius is a third of the height, 14 for a height of 44.
            canvas.drawRoundRect(new RectF(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight()), dstBitmap.getHeight()/3,dstBitmap.getHeight()/3, paint);

            paint.setColor(rgb);
            // Draws the text starting p in from the left, with its baseline p below the text
            // height.
            canvas.drawText(gText, p, bounds.height() + p, paint);

            return dstBitmap;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Rotates by rotation degrees about the origin; for angles that are not multiples of 90 the
     * output grows to hold the rotated bounds.
     */
    public Bitmap rotateBitmap(final Bitmap bitmap, final int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * Builds a purchase payload key from the stored email, the product and the fixed word
     * "payload"; it returns "" if the account JSON cannot be read.
     */
    public String getPayload(String product) {

        String retval = "";
        ContentValues values = myDB.get_info();
        JSONObject info = null;
        try {
            info = new JSONObject(values.getAsString("json"));

            JSONObject payload = new JSONObject();
            payload.put("email", info.getString("email"));
            payload.put("product", product);
            payload.put("payload", "payload");
            // Same prefix-plus-checksum format as the URL keys, but without Locale.ENGLISH, so the
            // digits follow the device locale.
            retval = String.format("%d%d", get_prekey(), buildkey_all(payload));

        } catch (JSONException e) {

            e.printStackTrace();
        }


        return retval;
    }


}
