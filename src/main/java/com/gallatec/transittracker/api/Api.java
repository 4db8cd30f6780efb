/*
 * Builds Retrofit clients for the transit HTTP API and wraps its calls in static helpers that pass
 * the application's card store title as the agency path segment. createClient assembles a new
 * OkHttp client on each call, with fixed timeouts, an interceptor that signs each request with a
 * fresh JWT in the Authorization header, and a network interceptor that, when given a listener,
 * wraps the response body so reads report byte counts. The base URL comes from the api_url shared
 * preference, with a built-in fallback. Helpers return Calls that have not run; the caller
 * executes or enqueues them.
 */
package com.gallatec.transittracker.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.vending.licensing.util.Base64;
import com.google.gson.GsonBuilder;
import com.gallatec.transittracker.TransitTrackerApplication;
import com.gallatec.transittracker.model.ModelAdapterFactory;
import com.gallatec.transittracker.model.api.MessagesResponse;
import com.gallatec.transittracker.model.api.ScheduleResponse;
import com.gallatec.transittracker.model.api.SimpleResponse;
import com.gallatec.transittracker.model.api.StopsResponse;
import com.gallatec.transittracker.model.api.Token;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.UpdateAvailableResponse;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import app.history.CardStore;

/**
 * Keeps no state: every helper builds its client anew.
 */
public class Api {
    /**
     * count becomes a path segment, and the coordinates become the lat and lon query parameters.
     */
    public static Call<StopsResponse> getClosestStops(Context context, int count, double latitude,
                                                      double longitude) {
        CardStore cardStore = ((TransitTrackerApplication) context.getApplicationContext()).getCardStore();
        TransitTrackerClient client = getClient(context);
        return client.closeStops(cardStore.getTitle(), count, latitude, longitude);
    }

    /**
     * Uses createClient rather than getClient so the listener sees body bytes. Progress is
     * reported only as the caller reads the returned body, not when the call completes.
     */
    public static Call<ResponseBody> downloadDatabase(Context context, int version,
                                                      ProgressListener progressListener) {
        CardStore cardStore = ((TransitTrackerApplication) context.getApplicationContext()).getCardStore();
        TransitTrackerClient client = createClient(context, progressListener);
        return client.database(cardStore.getTitle(), version);
    }

    public static Call<UpdateAvailableResponse> checkDatabaseUpdate(Context context,
                                                                    int currentVersion) {
        CardStore cardStore = ((TransitTrackerApplication) context.getApplicationContext()).getCardStore();
        TransitTrackerClient client = getClient(context);
        return client.databaseUpdateAvailable(cardStore.getTitle(), currentVersion);
    }

    /**
     * A null listener makes the network interceptor pass responses through unchanged.
     */
    public static TransitTrackerClient getClient(Context context) {
        return createClient(context, null);
    }

    public static Call<MessagesResponse> getMessages(Context context) {
        CardStore cardStore = ((TransitTrackerApplication) context.getApplicationContext()).getCardStore();
        TransitTrackerClient client = getClient(context);
        return client.messages(cardStore.getTitle());
    }

    public static TransitTrackerClient createClient(Context context,
                                                    ProgressListener progressListener) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Allows 15 seconds to connect and 30 per read. Application interceptors run in the order
        // added, so the logging interceptor sees each request before the auth header is added. The
        // progress interceptor is a network interceptor, so it counts body bytes as they come off
        // the connection.
        OkHttpClient.Builder client = new OkHttpClient.Builder().connectTimeout(15,
                                                                                TimeUnit.SECONDS)
                                                                .readTimeout(30, TimeUnit.SECONDS)
                                                                .addInterceptor(loggingInterceptor)
                                                                .addInterceptor(
                                                                        Api::addAuthHeader)
                                                                .addNetworkInterceptor(
                                                                        chain -> trackDownloadProgress(
                                                                                progressListener,
                                                                                chain));

        OkHttpClient okHttpClient = client.build();

        // Registers the adapters from ModelAdapterFactory with Gson, which then parses the
        // response JSON with them.
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapterFactory(
                ModelAdapterFactory.create());
        // The preference is read on every client build, so a changed api_url takes effect on the
        // next call.
        return new Retrofit.Builder().baseUrl(PreferenceManager.getDefaultSharedPreferences(context).getString("api_url", "https://api.example"))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .build()
                .create(TransitTrackerClient.class);
    }

    private static Response addAuthHeader(Interceptor.Chain chain) throws IOException {
        // A new SimpleDateFormat is made for each request because that class is not thread-safe
        // and OkHttp may call this from several threads. The timestamp is written in UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The token carries only the time claim and is signed with HS256 on each request, so every
        // request gets a new signature. The key is passed as a Base64 string of a fixed string's
        // UTF-8 bytes; getBytes can throw UnsupportedEncodingException, an IOException, which this
        // method declares.
        String token = Jwts.builder()
                .claim("time", dateFormat.format(new Date()))
                .signWith(SignatureAlgorithm.HS256,
                          Base64.encode("YOUR_JWT_SECRET".getBytes("UTF-8")))
                .compact();

        // addHeader appends, so a request that already has an Authorization header would carry
        // two.
        Request.Builder builder = chain.request()
                .newBuilder()
                .addHeader("Authorization", "Bearer " + token);
        return chain.proceed(builder.build());
    }

    //allows us to track the download progress
    private static Response trackDownloadProgress(ProgressListener progressListener,
                                                  Interceptor.Chain chain) throws IOException {
        // The request goes out first, and only the returned body is wrapped, leaving status and
        // headers as received.
        Response originalResponse = chain.proceed(chain.request());
        if (progressListener != null) {

            return originalResponse.newBuilder()
                    .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                    .build();
        }

        return originalResponse;
    }

    public static Call<ScheduleResponse> getSchedule(Context context, String id,
                                                     ProgressListener progressListener) {
        CardStore cardStore = ((TransitTrackerApplication) context.getApplicationContext()).getCardStore();
        return createClient(context, progressListener).schedule(cardStore.getTitle(), id);
    }

    public static Call<UpdateAvailableResponse> checkScheduleUpdate(Context context, String route,
                                                                    String hash) {
        CardStore cardStore = ((TransitTrackerApplication) context.getApplicationContext()).getCardStore();
        return getClient(context).scheduleUpdateAvailable(cardStore.getTitle(), route, hash);
    }

    public static Call<TrackResponse> getTrack(Context context, String type, String id) {
        CardStore cardStore = ((TransitTrackerApplication) context.getApplicationContext()).getCardStore();
        return getClient(context).track(cardStore.getTitle(), type, id);
    }

    /**
     * Called on the thread that reads the body, after every read. contentLength is -1 when the
     * response gives no length, and done is true on any read that reaches the end of the stream.
     */
    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates content type and length to the wrapped body and changes only how its bytes are
     * read.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener listener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
            this.responseBody = responseBody;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The source is built once and cached, so repeated source() calls share one buffer and
            // one running total instead of restarting the count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.

                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // For a 1000-byte body read as 600 and then 400 bytes before the end of the
                    // stream, the listener gets (600, 1000, false), (1000, 1000, false), then
                    // (1000, 1000, true).
                    listener.update(totalBytesRead,
                                    responseBody.contentLength(),
                                    bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Paths begin with a slash, so Retrofit resolves them from the host root, and any path in the
     * base URL is dropped. Most endpoints take the agency as the first segment; track puts it
     * after a fixed track segment.
     */
    public interface TransitTrackerClient {
        /**
         * No static helper wraps this call, so callers reach it through getClient. The Gson
         * converter serialises the Token into the JSON request body.
         */
        @POST("/devices")
        Call<SimpleResponse> registerDeviceToken(@Body Token token);

        @GET("/{agency}/stops/closest/{count}")
        Call<StopsResponse> closeStops(@Path("agency") String agency, @Path("count") int count,
                                       @Query("lat") double latitude,
                                       @Query("lon") double longitude);

        @GET("/{agency}/database/update-available/{version}")
        Call<UpdateAvailableResponse> databaseUpdateAvailable(@Path("agency") String agency,
                                                              @Path("version") int currentVersion);

        /**
         * The response is returned as a raw ResponseBody, not parsed, so the caller reads the
         * stream itself, and that reading drives the progress updates.
         */
        @GET("/{agency}/database/download/{version}")
        Call<ResponseBody> database(@Path("agency") String agency, @Path("version") int version);

        /**
         * The id parameter fills the route segment.
         */
        @GET("/{agency}/route/{route}/schedule")
        Call<ScheduleResponse> schedule(@Path("agency") String agency, @Path("route") String id);

        @GET("/{agency}/messages")
        Call<MessagesResponse> messages(@Path("agency") String agency);

        @GET("/{agency}/route/{route}/schedule/update-available/{hash}")
        Call<UpdateAvailableResponse> scheduleUpdateAvailable(@Path("agency") String agency,
                                                              @Path("route") String route,
                                                              @Path("hash") String hash);

        /**
         * getTrack passes the card title, then its type argument, then its id, filling these
         * three segments in that order.
         */
        @GET("/track/{agency}/{type}/{number}")
        Call<TrackResponse> track(@Path("agency") String agency, @Path("type") String type,
                                  @Path("number") String number);
    }
}
