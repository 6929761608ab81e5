package com.renreria.shsl;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayToll {
    public String id;
    public String name;
    public LatLng location;
    public double distanceFromOrigin;
    public int route;
    public double detectionRadius;

    public boolean isSelected;

    public PayToll(String id, String name, LatLng location, double distanceFromOrigin, int route, double detectionRadius) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.distanceFromOrigin = distanceFromOrigin;
        this.route = route;
        this.detectionRadius = detectionRadius;
    }

    /**
     * Every field is required: a missing key or wrong type throws JSONException rather than
     * leaving a default.
     */
    public static PayToll getFromJson(JSONObject jPayToll) throws JSONException {
        String id = jPayToll.getString("id");
        String name = jPayToll.getString("name");

        // Coordinates are given as "degrees-minutes-seconds"
        JSONObject jLocation = jPayToll.getJSONObject("location");
        // A leading minus (south, west) stays on the degrees: only a dash after a digit splits.
        String[] sLat = jLocation.getString("latitude").split("(?<=\\d)-");
        String[] sLon = jLocation.getString("longitude").split("(?<=\\d)-");
        // Each part is parsed as a plain number and scaled, so "40-30-36" gives 40 + 0.5 + 0.01 =
        // 40.51. The degrees' sign is carried into the minutes and seconds, so "-40-30-36" gives
        // -40.51, and fewer than three parts throws ArrayIndexOutOfBoundsException.
        double latDegrees = Double.valueOf(sLat[0]);
        double lat = latDegrees + Math.copySign((Double.valueOf(sLat[1]) / 60.0) + (Double.valueOf(sLat[2]) / 3600.0), latDegrees);
        double lonDegrees = Double.valueOf(sLon[0]);
        double lon = lonDegrees + Math.copySign((Double.valueOf(sLon[1]) / 60.0) + (Double.valueOf(sLon[2]) / 3600.0), lonDegrees);
        LatLng location = new LatLng(lat, lon);

        double dist = jPayToll.getDouble("distanceFromOrigin");
        int route = jPayToll.getInt("route");
        double radius = jPayToll.getDouble("detectionRadius");

        return new PayToll(id, name, location, dist, route, radius);
    }

    /**
     * Input must be a top-level JSON array; an empty array yields an empty list. One bad entry
     * aborts the whole parse, so no partial list is returned.
     */
    public static ArrayList<PayToll> getAllFromJson(String json) throws JSONException, NumberFormatException {
        JSONArray jPayTolls = new JSONArray(json);
        ArrayList<PayToll> payTolls = new ArrayList<>();
        for (int i=0; i<jPayTolls.length(); i++) {
            payTolls.add(getFromJson(jPayTolls.getJSONObject(i)));
        }
        return payTolls;
    }
}
