// Part of the host: the device's geocoding backend (the platform service behind android.location.Geocoder)
// under Robolectric. It answers a position's country from a small table of country bounding boxes, read
// from the seed JSON's "countries" key ([{"code":"ES","south":..,"west":..,"north":..,"east":..}]); the
// first box that holds the position wins, and a position in none has no address.
package com.melmelor.host;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class HostGeocoderShadow {
    private static final List<JsonObject> COUNTRIES = new ArrayList<>();

    /** Reads the country boxes of the seed file (none when it has no "countries"). */
    public static void load(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        COUNTRIES.clear();
        if (seed.has("countries")) {
            for (JsonElement box : seed.getAsJsonArray("countries")) COUNTRIES.add(box.getAsJsonObject());
        }
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        for (JsonObject box : COUNTRIES) {
            if (addresses.size() < maxResults
                    && latitude >= box.get("south").getAsDouble() && latitude <= box.get("north").getAsDouble()
                    && longitude >= box.get("west").getAsDouble() && longitude <= box.get("east").getAsDouble()) {
                Address address = new Address(Locale.getDefault());
                address.setCountryCode(box.get("code").getAsString());
                address.setCountryName(new Locale("", box.get("code").getAsString()).getDisplayCountry());
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                addresses.add(address);
            }
        }
        return addresses;
    }
}
