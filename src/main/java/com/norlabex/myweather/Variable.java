/*
 * Holds app-wide constants as public instance fields: yes/no flags, date patterns, alert color
 * palettes, server URL templates with %s and %d placeholders, radar image sets, preference key
 * names with their defaults, and pairs of range and color arrays for map readings. Nothing is
 * static, so each new Variable() rebuilds every array and reruns each Color.parseColor call. Java
 * runs field initialisers in textual order and rejects forward references, so the color_* strings
 * have to be declared before the arrays built from them.
 */
package com.norlabex.myweather;

import android.graphics.Color;

public class Variable {

    /**
     * Flags are the strings "1" and "0", not booleans.
     */
    public String yes = "1";
    public String no = "0";

    // !--- date format ---!
    public String date_format = "yyyy-MM-dd";
    /**
     * In these patterns MM is the month and mm the minute, and HH is the 24-hour clock, so 14:05
     * stays "14:05".
     */
    public String datetime_format = "yyyy-MM-dd HH:mm:ss";

    // !--- alert color ---!
    public String color_blue = "#66B2FF";
    public String color_white = "#FFFFFF";
    public String color_black = "#000000";
    public String color_gray = "#C0C0C0";
    public String color_red = "#FF6666";
    public String color_darkred = "#800000";
    public String color_green = "#B2FF66";
    public String color_darkgreen = "#4c9900";
    public String color_yellow = "#FFFF66";
    public String color_orange = "#FFB266";
    public String color_purple = "#B266FF";

    // !--- alert range ---!
    public String[] temp_color = {color_blue,color_blue,color_blue,color_blue,color_blue,color_blue,color_blue,
            color_green,color_green,color_green,color_yellow,color_yellow,color_orange,color_red,
            color_purple,color_purple,color_purple,color_purple,color_purple,color_purple};
    /**
     * psi_color has 10 entries and temp_color above has 20; each is a palette of color_* strings
     * picked by position, with purple filling the top positions.
     */
    public String[] psi_color = {color_blue,color_green,color_yellow,color_yellow,color_orange,color_orange,
            color_red,color_red,color_purple,color_purple};
    /**
     * Holds 20 entries, the same length as temp_color.
     */
    public String[] uv_color = {color_green,color_green,color_yellow,color_yellow,color_yellow,color_orange,
            color_orange,color_red,color_red,color_red,color_purple,color_purple,color_purple,
            color_purple,color_purple,color_purple,color_purple,color_purple,color_purple,color_purple};
    /**
     * Six entries, one per value in wind_max_speed below, so index i of each array lines up.
     */
    public String[] wind_color = {color_blue,color_green,color_yellow,color_orange,color_red,
            color_purple};
    /**
     * Ascending limits ending at 999, so the last band takes every speed above 88.
     */
    public int[] wind_max_speed = {20,31,40,62,88,999};
    /**
     * Holds 14 entries, with the last six all purple.
     */
    public String[] hotspot_color = {color_blue,color_green,color_yellow,color_yellow,color_orange,color_orange,
            color_red,color_red,color_purple,color_purple,color_purple,color_purple,
            color_purple,color_purple};
    /**
     * Holds 22 entries: only index 0 is blue and only the last is purple.
     */
    public String[] rain_mm_color = {color_blue,color_yellow,color_yellow,color_orange,color_orange,color_orange,
            color_orange,color_orange,color_orange,color_red,color_red,color_red,
            color_red,color_red,color_red,color_red,color_red,color_red,color_red,
            color_red,color_red,color_purple};

    // !--- App url ---!
    public String url_member_register_device = "http://forecast.example/web/user2019/register_device/?device=%s&token=%s&dt=%s&key=%s&type=adr&name=%s&version=%s&screen=%d&os=%d";
    /**
     * Like url_member_register_device, it takes six %s strings and then two %d values for screen
     * and os; String.format throws IllegalFormatConversionException if those last two are not
     * integral values.
     */
    public String url_member_register = "http://forecast.example/web/user2019/login/?device=%s&email=%s&password=%s&key=%s&type=adr&name=%s&version=%s&reg=1&screen=%d&os=%d";
    /**
     * Placeholders in order: email, device, key.
     */
    public String url_alert_list = "http://forecast.example/web/alert2019/get/?email=%s&device=%s&key=%s";
    /**
     * Seven %s placeholders: email, device, key, id, location, lat, lng.
     */
    public String url_alert_add = "http://forecast.example/web/alert2019/add/?email=%s&device=%s&key=%s&id=%s&location=%s&lat=%s&lng=%s";
    public String url_alert_delete = "http://forecast.example/web/alert2019/delete/?email=%s&device=%s&key=%s&id=%s";
    public String url_alert_test = "http://forecast.example/web/user2019/test_alert/?email=%s&device=%s&dt=%s&key=%s&type=adr&token=%s";
    /**
     * Ten %s placeholders in order: email, device, dt, warning_alert, rain_alert, psi_alert,
     * daytime, weekday, key, token.
     */
    public String url_setting_update = "http://forecast.example/web/user2019/update_setting/?email=%s&device=%s&dt=%s&warning_alert=%s&rain_alert=%s&psi_alert=%s&daytime=%s&weekday=%s&key=%s&type=adr&token=%s";
    public String url_setting_download = "http://forecast.example/web/user2019/download_setting/?email=%s&device=%s&dt=%s&key=%s";
    /**
     * Takes email, device, key and receipt; the app name and type are fixed in the template.
     */
    public String url_adr_buy = "http://billing.example/purchase/adr_buy/?email=%s&device=%s&appname=myweather&key=%s&receipt=%s&type=adr";
    /**
     * The single %s is the address, placed before the fixed ",Malaysia" suffix.
     */
    public String url_google_search = "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%s,Malaysia";
    public String url_announcement = "http://forecast.example/announcement_adr.php";

    // !--- Radar ---!
    public String weather_data = "http://forecast.example/data/forecast/today.json";
    /**
     * radar_start to radar_end span 1 to 10, and radar_default equals radar_end.
     */
    public int radar_start = 1;
    public int radar_end = 10;
    public int radar_default = 10;
    /**
     * Eleven strings in a fixed layout shared with radar_east and radar_west: index 0 an image
     * URL, indexes 1 to 7 numbers stored as strings, index 8 a "dt" image URL, and indexes 9 and
     * 10 templates whose %d takes an integer.
     */
    public String[] radar_big = {
            "http://forecast.example/data/8_msia_radar.gif","1801","783","7.679","99.511","-0.945","119.309","10",
            "http://forecast.example/data/10_dt_msia_radar.gif",
            "http://forecast.example/data/%d_msia_radar.gif",
            "http://forecast.example/data/%d_dt_msia_radar.gif"};
    /**
     * Same layout as radar_big, with index 7 again "10", equal to radar_end.
     */
    public String[] radar_east = {
            "http://forecast.example/data/animap/0_radar_east.gif","1356","1020","8.645165","107.670319","-1.189182","120.791504","10",
            "http://forecast.example/data/animap/dt_0_radar_east.gif",
            "http://forecast.example/data/animap/%d_radar_east.gif",
            "http://forecast.example/data/animap/dt_%d_radar_east.gif"};
    public String[] radar_west = {
            "http://forecast.example/data/animap/0_radar_peninsular.gif","1008","1164","8.873581","97.690598","-0.725078","106.005348","10",
            "http://forecast.example/data/animap/dt_0_radar_peninsular.gif",
            "http://forecast.example/data/animap/%d_radar_peninsular.gif",
            "http://forecast.example/data/animap/dt_%d_radar_peninsular.gif"};
    /**
     * Preference key under which one of the two value_radar_* strings below is kept.
     */
    public String param_radar_region = "param_radar_region";
    public String value_radar_east = "value_radar_east";
    public String value_radar_west = "value_radar_west";
    public String api_data = "http://airquality.example/data/api_myair.json";
    public String param_api_data = "myapi";

    public String url_haze_bounds = "http://haze.example/data/haze_bounds.kml";
    public String url_haze_hotspots = "http://haze.example/data/haze_hotspots.kml";
    public String url_haze_wind = "http://haze.example/data/wind.kml";
    public String url_haze_satellite = "http://haze.example/data/satellite.kml";
    public String url_haze_dt = "http://haze.example/data/hazedt.txt";
    public String url_storm = "http://www.met.gov.my/data/AmaranRibutPetir.jpg";
    public String url_heavyrain = "http://www.met.gov.my/data/AmaranHujanLebat.jpg";
    /**
     * Each transparency default sits next to the preference key its value is stored under.
     */
    public float radar_transparency = 0.2f;
    public String param_radar_transparency = "param_radar_transparency";
    public float marker_transparency = 0.2f;
    public String param_marker_transparency = "param_marker_transparency";
    public float overlay_transparency = 0.2f;
    public String param_overlay_transparency = "param_overlay_transparency";
    public String param_weather_json = "weather_json";
    public String param_radar_speed = "radar_speed";
    /**
     * The three animation numbers are plain ints with no unit given here; the default 600 is twice
     * radar_animate_unit.
     */
    public int radar_animate_unit = 300;
    public int radar_animate_default = 600;
    public int radar_animate_delay = 3000;
    public String param_text_speed = "text_speed";
    /**
     * Slow has the largest value and stop is 0.
     */
    public int value_text_speed_slow = 30000;
    public int value_text_speed_medium = 20000;
    public int value_text_speed_fast = 10000;
    public int value_text_speed_stop = 0;
    /**
     * The default zoom of 11 falls inside the 8 to 21 range.
     */
    public float map_minzoom = 8f;
    public float map_maxzoom = 21f;
    public float map_zoom = 11f;
    /**
     * Default map centre when no saved map_lat or map_lng is present.
     */
    public double map_lat = 3.148977;
    public double map_lng = 101.713223;
    public String param_map_lat = "map_lat";
    public String param_map_lng = "map_lng";
    public String param_map_zoom = "map_zoom";
    public String param_fullscreen = "fullscreen";
    public String param_forecast_radar = "forecast_radar";
    public String param_prevmovement_radar = "prev_radar";
    public String param_3hr = "3hr";
    public String param_temperature = "temperature";
    public String param_rain = "rain";
    public String param_humidity = "humidity";
    public String param_wind = "wind";
    public String param_visibility = "visibility";
    public String param_1hrpm25 = "1hrpm25";
    public String param_1hrpsi = "1hrpsi";
    public String param_animation_radar = "animation_radar";
    public String param_offline_map = "offline_map";
    public String param_selected_town = "selected_town";
    /**
     * Default value for the selected_town preference.
     */
    public String value_default_town = "LOCATION:49";
    /**
     * The %s takes a town identifier for its JSON file name.
     */
    public String url_town_forecast = "http://forecast.example/data/forecast/%s.json";
    /**
     * Eight compass points ordered clockwise from N, 45 degrees apart.
     */
    public String[] param_wind_direction = {"N","NE","E","SE","S","SW","W","NW"};

    /**
     * Seven bounds paired by index with the seven colors below.
     */
    public float[] temperature_range = {0.1f,20f,27f,30f,34f,37f,100f};
    public int[] temperature_color = {Color.LTGRAY,Color.parseColor("#CCFFFF"),Color.CYAN,Color.GREEN,Color.YELLOW,Color.parseColor("#FF3333"),Color.parseColor("#FF66FF")};

    /**
     * Six bounds paired by index with six colors.
     */
    public float[] rainfall_range = {0.1f,2f,5f,10f,20f,1000f};
    public int[] rainfall_color = {Color.LTGRAY,Color.CYAN,Color.GREEN,Color.YELLOW,Color.parseColor("#FF3333"),Color.parseColor("#FF66FF")};

    /**
     * Six bounds paired with six colors; the top bound 101 sits just above 100.
     */
    public float[] humidity_range = {1f,40f,70f,85f,95f,101f};
    public int[] humidity_color = {Color.LTGRAY,Color.parseColor("#FF3333"),Color.GREEN,Color.parseColor("#66B2FF"),Color.parseColor("#0080FF"),Color.parseColor("#0066FF")};

    /**
     * Eight bounds and eight colors; the thresholds 31, 40, 62 and 88 are also in wind_max_speed.
     */
    public float[] windspeed_range = {0.1f,10f,20f,31f,40f,62f,88f,1000f};
    public int[] windspeed_color = {Color.BLACK,Color.CYAN,Color.parseColor("#66B2FF"),Color.GREEN,Color.YELLOW,Color.rgb(255,99,0),Color.parseColor("#FF3333"),Color.parseColor("#FF66FF")};

    /**
     * Three bounds paired with three colors, from red at the lowest bound to green at the highest.
     */
    public float[] visibility_range = {1f,5f,100f};
    public int[] visibility_color = {Color.parseColor("#FF3333"),Color.YELLOW,Color.GREEN};

    /**
     * Seven integer bounds stored as floats, paired with seven colors.
     */
    public float[] api_range = {1,51,101,201,301,401,1000};
    public int[] api_color = {Color.LTGRAY,Color.parseColor("#CCFFFF"),Color.parseColor("#B2FF66"),Color.parseColor("#FFFF66"),Color.parseColor("#FFB266"),Color.parseColor("#FF6666"),Color.parseColor("#B266FF")};

    /**
     * Six bounds paired by index with six colors.
     */
    public float[] pm25_range = {1f,56f,151f,251f,350f,1000f};
    public int[] pm25_color = {Color.LTGRAY,Color.parseColor("#B2FF66"),Color.parseColor("#FFFF66"),Color.parseColor("#FFB266"),Color.parseColor("#FF6666"),Color.parseColor("#B266FF")};
}
