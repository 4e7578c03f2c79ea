/*
 * Wraps three Qobuz API calls behind a lazily built Retrofit interface: login, a signed request
 * for a track's file URL, and track details. Login stores the user auth token in a volatile field.
 * An OkHttp interceptor reads that field on each request, so calls made after login carry the
 * token without rebuilding the interface. Every call goes through execute, which turns network
 * failures and non-2xx responses into the unchecked MyRetrofitException.
 */
package com.evvera.qobuz;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.evvera.common.utils.RetrofitUtils.RestException;
import com.evvera.common.utils.RetrofitUtils.RestException.RestError;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Client of the Qobuz web API (api.json/0.2): user login, signed stream URL requests and track
 * info. Every request carries the app id; requests made after login carry the user auth token.
 */
public class QobuzClient {
    static final private Logger logger = Logger.getLogger(QobuzClient.class.getName());
    private String apiUrl = "https://www.qobuz.com/api.json/0.2/";
    private static final String APP_ID = "QOBUZ_APP_ID_PLACEHOLDER";
    private static final String APP_SECRET = "QOBUZ_APP_SECRET_PLACEHOLDER";
    // 6: FLAC 16 bit, 7: FLAC 24 bit up to 96 kHz, 27: FLAC 24 bit above 96 kHz (5 is MP3 320)
    private static final List<Integer> flacFormats = Arrays.asList(6, 7, 27);

    public static class LoginException extends Exception {
        public LoginException(String msg) {
            super(msg);
        }
    }

    public static class QobuzNoStreamingRights extends Exception {
        public QobuzNoStreamingRights(String msg) {
            super(msg);
        }
    }

    public static class QobuzRestError implements RestError {
        public String status;
        public int code;
        public String message;

        @Override
        public String getUserMessage() {
            return message;
        }
    }

    /**
     * Error bodies are parsed by Gson into QobuzRestError, whose status, code and message fields
     * are filled when the JSON has keys of those names.
     */
    public static class MyRetrofitException extends RestException {
        public MyRetrofitException(Exception e) {
            super(e);
        }

        public MyRetrofitException(Response<?> response) {
            super(response, QobuzRestError.class);
        }

        /**
         * The server's message when it sent one, otherwise the HTTP status or the failure.
         */
        public String getErrorMessage() {
            RestError restError = getRestError();
            if (restError != null && !StringUtils.isEmpty(restError.getUserMessage()))
                return restError.getUserMessage();
            return getMessage();
        }
    }

    /**
     * parameters stays an untyped object because login only checks that it is present, and that
     * check decides whether the account may stream.
     */
    public static class Credential {
        public Object parameters;
    }

    public static class QobuzUser {
        public String login;
        public Credential credential;
    }

    /**
     * Field names match the JSON keys exactly, since the Gson converter is created without a
     * naming policy and maps by field name.
     */
    public static class LoginResult {
        public String user_auth_token;
        public QobuzUser user;
    }

    public static class StreamUrl {
        public String url;
        public int format_id;
        public Number bit_depth;
        public float sampling_rate;
        public String mime_type;
    }

    public static class AudioInfo {
        public Double replaygain_track_gain;
        public Double replaygain_track_peak;

        public boolean hasReplayGain() {
            return replaygain_track_gain != null && replaygain_track_peak != null;
        }
    }

    public static class QobuzTrack {
        public String id;
        public String title;
        public int duration;
        public AudioInfo audio_info;
    }

    interface QobuzApi {
        @GET("user/login")
        Call<LoginResult> login(@Query("username") String username, @Query("password") String passwordMd5);

        @GET("track/getFileUrl")
        Call<StreamUrl> getFileUrl(@Query("track_id") String trackId, @Query("format_id") String formatId, @Query("intent") String intent,
                                   @Query("request_ts") String requestTs, @Query("request_sig") String requestSig);

        @GET("track/get")
        Call<QobuzTrack> getTrack(@Query("track_id") String trackId);
    }

    /**
     * Read only when api is first built; a supplier set afterwards does not affect an interface
     * already created.
     */
    private Supplier<OkHttpClient> clientSupplier;
    private QobuzApi api;
    /**
     * volatile because the interceptor reads it on whatever thread runs a request, while login and
     * logout write it under the monitor.
     */
    private volatile String userAuthToken;
    boolean retrieveFavorites = true;

    public void setClientSupplier(Supplier<OkHttpClient> clientSupplier) {
        this.clientSupplier = clientSupplier;
    }

    public void disableFavoriteRetrieval() {
        retrieveFavorites = false;
    }

    public String getAppId() {
        return APP_ID;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public static boolean isValidFormat(int formatId) {
        return flacFormats.contains(formatId);
    }

    /**
     * Logs in with the user's email or name and clear password (sent as its MD5). An account
     * without streaming parameters cannot stream.
     */
    public synchronized void login(String username, String password) throws LoginException, QobuzNoStreamingRights {
        // The old token is dropped first, so a failed login leaves the client logged out rather
        // than still acting as the previous account.
        logout();
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password))
            throw new LoginException("missing username or password");

        // Only the MD5 hex of the password is sent. A failed HTTP call escapes as the unchecked
        // MyRetrofitException, not LoginException.
        LoginResult result = execute(getApi().login(username, DigestUtils.md5Hex(password)));
        if (result == null || StringUtils.isEmpty(result.user_auth_token))
            throw new LoginException("no user auth token");
        if (result.user == null || result.user.credential == null || result.user.credential.parameters == null)
            throw new QobuzNoStreamingRights("this account has no streaming rights");

        userAuthToken = result.user_auth_token;
        logger.info("qobuz: logged in");
    }

    public synchronized void logout() {
        userAuthToken = null;
    }

    /**
     * The request is signed with the app secret: md5 of the method name, the sorted parameters,
     * the timestamp and the secret.
     */
    public StreamUrl getStreamUrl(String trackId, String formatId) {
        String ts = String.valueOf(System.currentTimeMillis() / 1000L);
        // The signed text joins the method trackgetFileUrl, each parameter name and value in
        // alphabetical name order (format_id, intent, track_id), the timestamp and the secret. For
        // track 123, format 27 and ts 1000 it reads
        // trackgetFileUrlformat_id27intentstreamtrack_id1231000 plus the secret, so ts and intent
        // must equal what is sent.
        String sig = DigestUtils.md5Hex(String.format(Locale.ROOT, "trackgetFileUrlformat_id%sintentstreamtrack_id%s%s%s", formatId, trackId, ts, APP_SECRET));
        return execute(getApi().getFileUrl(trackId, formatId, "stream", ts, sig));
    }

    public QobuzTrack getTrack(String trackId) {
        return execute(getApi().getTrack(trackId));
    }

    /**
     * Usable with any Call. A successful response's body is returned as is and can be null, for
     * example when the body is empty.
     */
    public static <T> T execute(Call<T> call) {
        Response<T> response;
        try {
            // RuntimeException is wrapped too, so every failure leaves this method as
            // MyRetrofitException.
            response = call.execute();
        } catch (IOException | RuntimeException e) {
            throw new MyRetrofitException(e);
        }
        if (response.isSuccessful())
            return response.body();
        throw new MyRetrofitException(response);
    }

    // adds the app id and, once logged in, the user auth token to every request
    class MyRequestInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder req = chain.request().newBuilder();
            req.addHeader("X-App-Id", APP_ID);
            // Read once into a local, so the null check and the header use the same value even if
            // logout runs meanwhile.
            String token = userAuthToken;
            if (token != null)
                req.addHeader("X-User-Auth-Token", token);
            return chain.proceed(req.build());
        }
    }

    private synchronized QobuzApi getApi() {
        if (api == null) {
            // The 10 s timeouts and the interceptor go on a new client derived from the supplied
            // one, leaving that client unchanged.
            OkHttpClient client = clientSupplier == null ? new OkHttpClient() : clientSupplier.get();
            api = new Retrofit.Builder().baseUrl(apiUrl)
                    .client(client.newBuilder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS)
                            .addInterceptor(new MyRequestInterceptor()).build())
                    .addConverterFactory(GsonConverterFactory.create()).build().create(QobuzApi.class);
        }
        return api;
    }
}
