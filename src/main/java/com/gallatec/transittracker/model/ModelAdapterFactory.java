/*
 * Plugs the API model classes into Gson by returning each class's own GsonTypeAdapter when Gson
 * asks for an adapter for exactly that class. Returning null declines the type, so Gson moves on
 * to its other factories and built-in adapters. The static create() gives a new factory for
 * registering with Gson.
 */
package com.gallatec.transittracker.model;

import com.gallatec.transittracker.model.api.Days;
import com.gallatec.transittracker.model.api.MessagesResponse;
import com.gallatec.transittracker.model.api.PolylineResponse;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.ScheduleResponse;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.SimpleResponse;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.StopsResponse;
import com.gallatec.transittracker.model.api.Token;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.UpdateAvailableResponse;
import com.gallatec.transittracker.model.api.Vehicle;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Hands Gson the hand-written GsonTypeAdapter of each API model class; other types get null, so
 * Gson falls back to its own adapters.
 */
public class ModelAdapterFactory implements TypeAdapterFactory {

    /**
     * Each call returns a new factory, and the factory holds no state.
     */
    public static TypeAdapterFactory create() {
        return new ModelAdapterFactory();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The raw class is compared with ==, so only the listed classes themselves match and a
        // subclass of one gets null. For a List<Stop> the raw type is List, so Gson builds the
        // list adapter itself and then asks this factory again for Stop.
        Class<? super T> rawType = type.getRawType();
        if (rawType == Days.class) {
            // Each adapter receives the Gson instance so it can fetch adapters for its own fields,
            // as Days does for Boolean. Gson caches the adapter it gets per type, so this runs
            // once per model class for each Gson instance.
            return (TypeAdapter<T>) new Days.GsonTypeAdapter(gson);
        } else if (rawType == MessagesResponse.class) {
            return (TypeAdapter<T>) new MessagesResponse.GsonTypeAdapter(gson);
        } else if (rawType == PolylineResponse.class) {
            return (TypeAdapter<T>) new PolylineResponse.GsonTypeAdapter(gson);
        } else if (rawType == Schedule.class) {
            return (TypeAdapter<T>) new Schedule.GsonTypeAdapter(gson);
        } else if (rawType == ScheduleResponse.class) {
            return (TypeAdapter<T>) new ScheduleResponse.GsonTypeAdapter(gson);
        } else if (rawType == Service.class) {
            return (TypeAdapter<T>) new Service.GsonTypeAdapter(gson);
        } else if (rawType == SimpleResponse.class) {
            return (TypeAdapter<T>) new SimpleResponse.GsonTypeAdapter(gson);
        } else if (rawType == Stop.class) {
            return (TypeAdapter<T>) new Stop.GsonTypeAdapter(gson);
        } else if (rawType == StopsResponse.class) {
            return (TypeAdapter<T>) new StopsResponse.GsonTypeAdapter(gson);
        } else if (rawType == Token.class) {
            return (TypeAdapter<T>) new Token.GsonTypeAdapter(gson);
        } else if (rawType == TrackResponse.class) {
            return (TypeAdapter<T>) new TrackResponse.GsonTypeAdapter(gson);
        } else if (rawType == UpdateAvailableResponse.class) {
            return (TypeAdapter<T>) new UpdateAvailableResponse.GsonTypeAdapter(gson);
        } else if (rawType == Vehicle.class) {
            return (TypeAdapter<T>) new Vehicle.GsonTypeAdapter(gson);
        }
        // Null is not an error here: it tells Gson that this factory does not handle the type.
        return null;
    }
}
