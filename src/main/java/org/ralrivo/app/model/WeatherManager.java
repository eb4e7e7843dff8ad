/*
 * Keeps a periodically refreshed forecast list, downloaded as JSON. The first call to get creates
 * the single instance, and its constructor starts a background refresh. Each refresh downloads and
 * parses the list. On success it passes the result to the UI thread, which replaces the stored
 * list and posts WEATHER_DID_CHANGE_NOTIFICATION_NAME; the refresh then schedules the next one.
 * Readers see an empty list until the first successful refresh. Temperatures arrive in Kelvin and
 * are stored in Fahrenheit.
 */
package org.ralrivo.app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ralrivo.app.util.NotificationCenter;
import org.ralrivo.app.util.ThreadUtils;
import org.ralrivo.app.util.WebUtils;

public class WeatherManager
{
    public static final String WEATHER_DID_CHANGE_NOTIFICATION_NAME = "WeatherManagerWeatherDidChange";

    private static final String TAG = "WeatherManager";
    private static final String URL = "https://weather.example/weather.json";

    public static class Weather
    {
        public Date when = new Date();
        public String weather = "";
        public String details = "";
        public double temperature = 0.0;
        public String icon = "";
    }

    private ArrayList<Weather> mCurrentWeather = new ArrayList<Weather>();

    private static WeatherManager mSingleton = null;

    /******************************************************************************/
    /*** Temperature Conversion methods
    /******************************************************************************/

    static double kelvinToCelcius(double kelvin) {
        // Example: 300 K gives 300 − 273.15 = 26.85 °C.
        final double DIFFERENCE = 273.15;
        return (kelvin - DIFFERENCE);
    }

    static double fahrenheitToCelcius(double fahrenheit) {
        // Example: 212 °F gives (212 − 32) / 1.8 = 100 °C.
        return ((fahrenheit - 32) / 1.8);
    }

    static double celciusToFahrenheit(double celsius) {
        // Inverse of the previous conversion: 100 °C gives 100 × 1.8 + 32 = 212 °F.
        return ((celsius * 1.8) + 32);
    }

    static double kelvinToFahrenheit(double kelvin) {
        // Example: 300 K gives 26.85 °C, then 26.85 × 1.8 + 32 = 80.33 °F.
        return celciusToFahrenheit(kelvinToCelcius(kelvin));
    }

    /******************************************************************************/
    /*** Public methods
    /******************************************************************************/

    /**
     * Returns the one and only WeatherManager.
     */
    public static WeatherManager get()
    {
        // Locking on the class stops two threads calling get at the same moment from both seeing
        // null. Without it, each would build an instance and start its own refresh loop.
        synchronized(WeatherManager.class)
        {
            if (mSingleton == null)
            {
                mSingleton = new WeatherManager();
            }

            return mSingleton;
        }
    }

    /**
     * Private constructor to enforce a singleton.
     */
    private WeatherManager()
    {
        // Start the refreshing process
        ThreadUtils.get().runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                refreshWeather();
            }
        });
    }


    /**
     * Returns the current list of Weather entries.
     */
    public ArrayList<Weather> getCurrentWeather()
    {
        return mCurrentWeather;
    }

    /**
     * Sets the current weather Weather array.  Should be called on the UI thread.
     */
    private void setCurrentWeather(ArrayList<Weather> weather)
    {
        // This runs inside the runnable posted to the UI thread, so the new list is in place
        // before observers receive the notification.
        mCurrentWeather = weather;
    }

    /**
     * Refreshes the weather info.  Should be called from a background thread.
     */
    private void refreshWeather()
    {
        // 5 minutes on failure, 30 minutes after a successful refresh
        int refreshInterval = 5 * 60;

        final ArrayList<Weather> weather = fetchWeather();

        if (weather != null)
        {
            // A success stretches the next wait from 5 to 30 minutes. On failure the stored list
            // is left as it was.
            refreshInterval = 30 * 60;

            ThreadUtils.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setCurrentWeather(weather);
                    // Here "this" is the anonymous Runnable, not the manager, so observers receive
                    // that runnable as the notification's object.
                    NotificationCenter.get().notifyOnUiThread(WEATHER_DID_CHANGE_NOTIFICATION_NAME, this);
                }
            });
        }

        // Every attempt reschedules itself, whether or not it succeeded, so refreshing continues
        // for the life of the process. The delay is in milliseconds: 30 × 60 × 1000 = 1,800,000
        // after a success.
        ThreadUtils.get().runInBackgroundAfterDelay(refreshInterval * 1000, new Runnable()
        {
            @Override
            public void run()
            {
                refreshWeather();
            }
        });
    }

    /**
     * Downloads and parses weather data from the weather site.  Must be
     * called from a background thread.
     *
     * @return  A new list of Weather entries, or null if the data could not be fetched.
     */
    private ArrayList<Weather> fetchWeather()
    {
        ArrayList<Weather> finalWeather = null;

        // If the download fails this returns null, and the method returns null without parsing
        // anything.
        JSONObject weatherRoot = WebUtils.get().downloadJSONOrNull(URL);
        if (weatherRoot == null)
        {
            return null;
        }

        try
        {
            ArrayList<Weather> weather = new ArrayList<Weather>();

            JSONArray weatherArray = weatherRoot.getJSONArray("list");

            for (int i = 0; i != weatherArray.length(); ++i)
            {
                JSONObject weatherEntry = weatherArray.getJSONObject(i);
                // Only the first element of each entry's "weather" array is read. An empty array
                // throws, which fails the whole fetch.
                JSONObject desc = weatherEntry.getJSONArray("weather").getJSONObject(0);
                JSONObject info = weatherEntry.getJSONObject("main");

                Weather entry = new Weather();
                // "dt" is in seconds since the epoch, while Date expects milliseconds, hence the ×
                // 1000.
                entry.when = new Date(weatherEntry.getLong("dt") * 1000);
                entry.weather = desc.getString("main");
                entry.details = desc.getString("description");
                entry.temperature = kelvinToFahrenheit(info.getDouble("temp"));
                entry.icon = desc.getString("icon");

                weather.add(entry);
            }

            finalWeather = weather;
        }
        catch (JSONException e)
        {
            // One malformed entry discards the whole list. The caller then sees null and retries
            // after 5 minutes.
            Log.e(TAG, "Fetching weather", e);

            finalWeather = null;
        }

        return finalWeather;
    }
}
