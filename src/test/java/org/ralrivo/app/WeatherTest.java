/*
 * Tests WeatherManager's fetch cycle. The app starts against a missing folder, so the first
 * weather.json download fails. The test then writes a feed into a temporary folder, points
 * minirest.base there and moves the clock with ContentUpdateTest.idle. It checks the retry and
 * refresh delays, the conversion from Kelvin to Fahrenheit and the change notifications. The
 * observer counts WEATHER_DID_CHANGE notifications, which is how the test tells that a fetch has
 * landed.
 */
package org.ralrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.ralrivo.app.model.WeatherManager;
import org.ralrivo.app.util.NotificationCenter;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private void serve(String entries) throws Exception {
        // Overwrites the feed each time, wrapping the entries in {"list": [...]} and writing them
        // as UTF-8.
        Files.write(new File(served.getRoot(), "weather.json").toPath(), ("{\"list\": [" + entries + "]}").getBytes("UTF-8"));
    }

    /**
     * dt is in seconds. The description is the main word in lower case followed by " sky", and
     * temp is in Kelvin.
     */
    private static String entry(long dt, String main, double kelvin) {
        return "{\"dt\": " + dt + ", \"weather\": [{\"main\": \"" + main + "\", \"description\": \"" + main.toLowerCase()
                + " sky\", \"icon\": \"01d\"}], \"main\": {\"temp\": " + kelvin + "}}";
    }

    @Test
    public void weatherIsFetchedConvertedPublishedAndRefreshed() throws Exception {
        TestApp.start("file:/nonexistent/");
        ContentUpdateTest.waitForFailedDownload("weather.json");
        List<String> published = new ArrayList<>();
        NotificationCenter.get().addObserver((name, sender) -> published.add(name),
                WeatherManager.WEATHER_DID_CHANGE_NOTIFICATION_NAME, null);
        WeatherManager manager = WeatherManager.get();

        // The failed fetch is tried again after 5 minutes.
        serve(entry(1749913200, "Clear", 300.0) + "," + entry(1749924000, "Snow", 273.15));
        System.setProperty("minirest.base", served.getRoot().toURI().toString());
        // 298 s is 2 s short of the retry, so no weather is known yet.
        ContentUpdateTest.idle(5 * 60 - 2);
        assertEquals(0, manager.getCurrentWeather().size());
        ContentUpdateTest.waitFor(() -> published.size() == 1);
        List<WeatherManager.Weather> weather = manager.getCurrentWeather();
        assertEquals(2, weather.size());
        // Seconds from the feed become milliseconds: 1749913200 becomes 1749913200000.
        assertEquals(1749913200000L, weather.get(0).when.getTime());
        assertEquals("Clear/clear sky/01d", weather.get(0).weather + "/" + weather.get(0).details + "/" + weather.get(0).icon);
        // 300 K gives (300 − 273.15) × 9/5 + 32 = 26.85 × 1.8 + 32 = 80.33 °F.
        assertEquals(80.33, weather.get(0).temperature, 0.005);

        // After a success the next fetch comes 30 minutes later.
        serve(entry(1749934800, "Rain", 290.0));
        ContentUpdateTest.idle(30 * 60 - 10);
        // 10 s before the refresh is due, the same list object is still held.
        assertSame(weather, manager.getCurrentWeather());
        ContentUpdateTest.waitFor(() -> published.size() == 2);
        assertEquals("Rain", manager.getCurrentWeather().get(0).weather);

        // One malformed entry keeps the previous list.
        weather = manager.getCurrentWeather();
        // The second entry has only dt. The whole fetch is rejected: the list object stays the
        // same and no notification is published.
        serve(entry(1749945600, "Clouds", 288.0) + ", {\"dt\": 1749956400}");
        ContentUpdateTest.idle(30 * 60 + 10);
        assertSame(weather, manager.getCurrentWeather());
        assertEquals(2, published.size());
    }
}
