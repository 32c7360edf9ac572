/*
 * Posts a fix's latitude, longitude and accuracy through OkNetworkTask. OkNetworkTask.run calls
 * handleResponse before the answer's actions and the success listener. handleResponse turns the
 * "locations" array into CP_Location objects in the order received.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.geofence.locations.IMLocation;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the API host for the places around a fix, nearest first.
 */
public class GetLocationsNetTask extends OkNetworkTask {

    /**
     * Stays null until a successful answer is parsed; read it after run returns or from the
     * success listener.
     */
    public List<CP_Location> top_locations;

    public GetLocationsNetTask(IMLocation location) {
        super(Constants_BuildGenerated.GEOFENCE_GETLOCATIONS_PATH, body(location));
    }

    private static JSONObject body(IMLocation location) {
        JSONObject body = new JSONObject();
        try {
            body.put("latitude", location.latitude).put("longitude", location.longitude).put("accuracy", location.radius);
        } catch (JSONException e) {
            Log.GEO.e("inmarket.GetLocationsNetTask", "Bad location", e);
        }
        return body;
    }

    @Override
    protected void handleResponse(JSONObject response) throws JSONException {
        JSONArray locations = response.optJSONArray("locations");
        List<CP_Location> places = new ArrayList<>();
        // A missing array gives an empty list rather than null.
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject json = locations.getJSONObject(i);
            CP_Location place = new CP_Location();
            // id, latitude and longitude are required: a missing one throws JSONException, which
            // OkNetworkTask reports as error -1, leaving top_locations unchanged.
            place.id = json.getLong("id");
            place.name = json.optString("name");
            place.latitude = json.getDouble("latitude");
            place.longitude = json.getDouble("longitude");
            // A place without a radius gets 0.
            place.radius = json.optInt("radius", 0);
            places.add(place);
        }
        top_locations = places;
    }
}
