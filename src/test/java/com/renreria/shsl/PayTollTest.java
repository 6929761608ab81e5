/*
 * Parses small JSON arrays built by toll() with PayToll.getAllFromJson, then checks the converted
 * coordinates, the route and distance fields, and the failure when a key is missing.
 */
package com.renreria.shsl;

import org.json.JSONException;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** PayToll's parsing of the toll stations' data. */
public class PayTollTest {

    static String toll(String id, String latitude, String route) {
        // The route text is spliced in just before detectionRadius, so it must end with ", " or be
        // empty, and an empty one leaves the route key out.
        return "{\"id\": \"" + id + "\", \"name\": \"Toll " + id + "\", \"location\": {\"latitude\": \"" + latitude
                + "\", \"longitude\": \"22-30-00\"}, \"distanceFromOrigin\": 1.5, " + route + "\"detectionRadius\": 200}";
    }

    @Test
    public void degreesMinutesSecondsBecomeDecimalDegrees() throws Exception {
        ArrayList<PayToll> tolls = PayToll.getAllFromJson("[" + toll("1", "40-30-36", "\"route\": 2, ") + "]");
        // 40 + 30/60 + 36/3600 = 40.51.
        assertEquals(40.51, tolls.get(0).location.latitude, 1e-9);
        // 22-30-00 gives 22 + 30/60 = 22.5.
        assertEquals(22.5, tolls.get(0).location.longitude, 1e-9);
        assertEquals(2, tolls.get(0).route);
        assertEquals(1.5, tolls.get(0).distanceFromOrigin, 0);
        // A southern latitude: the sign holds for the minutes and seconds too.
        assertEquals(-33.45, PayToll.getAllFromJson("[" + toll("2", "-33-27-00", "\"route\": 2, ") + "]").get(0).location.latitude, 1e-9);
    }

    @Test
    public void oneEntryWithoutAKeyFailsTheWholeParse() {
        try {
            // The second entry has no route key, and the JSONException aborts the whole array
            // rather than returning a partial list.
            PayToll.getAllFromJson("[" + toll("1", "40-30-36", "\"route\": 2, ") + ", " + toll("2", "40-31-00", "") + "]");
            fail();
        } catch (JSONException expected) {
        }
    }
}
