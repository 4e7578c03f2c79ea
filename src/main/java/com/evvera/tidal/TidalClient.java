/*
 * Talks to a music streaming REST API through Retrofit and OkHttp: it refreshes an OAuth2 token,
 * opens a session, loads the subscription and the user's favorite album and track ids, and turns a
 * track's base64 playback manifest into a stream URL. The API interfaces are built lazily and
 * share one interceptor that adds the bearer token, a page limit of 50, the session header, the
 * user id and the country code. So setToken must come before any API call, and user paths also
 * need a session. loginWithRefreshToken is the main path: token refresh, then session, an optional
 * user lookup and the subscription, with failures and cancellation clearing the shared state.
 * Every call goes through the static execute, which turns any failure into MyRetrofitException.
 */
package com.evvera.tidal;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import com.evvera.common.utils.BytesCodec;
import com.evvera.common.utils.RetrofitUtils.RestException;
import com.evvera.common.utils.RetrofitUtils.RestException.RestError;
import com.evvera.common.utils.Stopwatch;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class TidalClient {
    static final private Logger logger = Logger.getLogger(TidalClient.class.getName());
    private String apiUrl = "https://api.tidal.com/v1/";
    private String authUrl = "https://auth.tidal.com/";
    private String loginUrl = "https://login.tidal.com/";
    /**
     * Only isValidSoundQuality reads this list. Matching is exact and case-sensitive.
     */
    private static final List<String> soundQualities = Arrays.asList("LOSSLESS", "HI_RES", "HI_RES_LOSSLESS");

    /**
     * Stays false until loginWithRefreshToken has loaded the subscription, and again after
     * clearSession.
     */
    public boolean hasSubscription() {
        return subscription != null && subscription.isSubscribed();
    }

    public boolean isHiResAllowed() {
        return subscription != null && subscription.isHiResSubscription();
    }

    /**
     * Gson fills urls from the decoded manifest JSON. Callers use only the first entry.
     */
    private static class PlaybackInfoManifest {
        List<String> urls;

        public String getFirstUrl() {
            return urls == null || urls.isEmpty() ? null : urls.get(0);
        }
    }

    public static class PlaybackInfo {
        public String audioQuality;
        String manifestMimeType;
        String manifest;
        public String bitDepth;
        public String sampleRate;

        /**
         * Returns null in three cases: no manifest, a mime type other than the two accepted ones,
         * or a manifest that fails base64 decoding. StreamUrl turns that null into an exception.
         */
        public PlaybackInfoManifest getManifest() {
            if (manifest == null) {
                logger.warning("tidal: null manifest");
                return null;
            }

            if (!"application/vnd.tidal.bts".equals(manifestMimeType) && !"application/vnd.tidal.emu".equals(manifestMimeType)) {
                logger.warning(String.format(Locale.ROOT, "tidal: unhandled manifest type '%s'", manifestMimeType));
                return null;
            }

            try {
                // The decoded bytes are read as UTF-8 text and then parsed as JSON into the
                // manifest object.
                String s = new String(BytesCodec.decodeBase64(manifest), StandardCharsets.UTF_8);
                return new Gson().fromJson(s, PlaybackInfoManifest.class);
            } catch (IOException e) {
                logger.warning("failed to decode base64 manifest: " + manifest);
            }

            return null;
        }
    }

    public static class Session {
        public String sessionId;
        public String userId;
        public String countryCode;

        /**
         * sessionId and userId are required and throw LoginException when empty. countryCode is
         * optional, so a bad one is dropped rather than rejected.
         */
        public Session validate() throws LoginException {
            String error = null;

            if (StringUtils.isEmpty((CharSequence) sessionId)) {
                error = "null sessionId";
            } else if (StringUtils.isEmpty((CharSequence) userId)) {
                error = "null userId";
            } else if (countryCode != null && countryCode.length() != 2) {
                logger.warning("tidal login: discarding invalid countryCode: " + countryCode);
                countryCode = null;
            }

            if (error != null)
                throw new LoginException(error);

            return this;
        }
    }

    public static class User {
        public String username;
        public String countryCode;

        public User validate() throws LoginException {
            if (StringUtils.isEmpty((CharSequence) username))
                throw new LoginException("empty username");

            return this;
        }
    }

    public static class TidalSubscriptionDetails {
        public static final String TYPE_PREMIUM_PLUS = "PREMIUM_PLUS";

        public String type;

        public boolean isPremiumPlus() {
            return TYPE_PREMIUM_PLUS.equals(type);
        }
    }

    public static class TidalSubscription {
        public String status;
        public TidalSubscriptionDetails subscription;
        public String highestSoundQuality;

        public boolean isHiResSubscription() {
            // Either a HI_RES highest quality or a PREMIUM_PLUS plan grants hi-res.
            // HI_RES_LOSSLESS, the higher quality, grants it as well.
            return "HI_RES".equals(highestSoundQuality) || "HI_RES_LOSSLESS".equals(highestSoundQuality) || (subscription != null && subscription.isPremiumPlus());
        }

        /**
         * Any status other than that literal counts as subscribed, including a null status from a
         * response that lacks the field.
         */
        public boolean isSubscribed() {
            return !"NO_SUBSCRIPTION".equals(status);
        }
    }

    String username;

    /**
     * Reads the name from the token's user, not from the username field. A null token or user
     * gives null.
     */
    public String getUsername() {
        return usernameOf(token);
    }

    public static String usernameOf(OAuth2Token token) {
        return (token != null && token.user != null) ? token.user.username : null;
    }

    /**
     * Each subclass below fixes the element type of items. offset, limit and totalNumberOfItems
     * come from BasePagedRequest.
     */
    public static class PagedRequest<T> extends BasePagedRequest {
        public List<T> items;
    }

    public static class FeaturedPlaylistsPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class FeaturedAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class FeaturedTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class FeaturedVideosPagedRequest extends PagedRequest<TidalVideo> {
    }

    public static class GenrePlaylistsPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class GenreAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class GenreTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class GenreArtistsPagedRequest extends PagedRequest<TidalArtist> {
    }

    public static class MoodPlaylistsPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class RisingTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class RisingAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class PlaylistPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class SearchTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class SearchAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class SearchArtistsPagedRequest extends PagedRequest<TidalArtist> {
    }

    public static class SearchPlaylistsPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class ArtistAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class ArtistTopTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class ArtistVideosPagedRequest extends PagedRequest<TidalVideo> {
    }

    public static class ArtistPlaylistsCreatedByPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class ArtistPlaylistsIncludingPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    /**
     * Fetches the first page at offset 0. getAllFavorites pages through the rest and returns the
     * ids newest first.
     */
    public List<TidalTrackId> getFavoriteTrackIds() {
        return getAllFavorites(execute(getTidalApi().getTrackIdFavorites(0)));
    }

    public List<TidalAlbumId> getFavoriteAlbumIds() {
        return getAllFavorites(execute(getTidalApi().getAlbumIdFavorites(0)));
    }

    public static abstract class FavoritePagedRequest<T> extends BasePagedRequest {
        public ArrayList<TidalFavoriteItem<T>> items;

        /**
         * Caps how far paging goes, whatever totalNumberOfItems the server reports.
         */
        public int getMaxItems() {
            return 5000;
        }

        /**
         * Advances the offset by one page and fetches the next page, or returns null when the new
         * offset reaches the smaller of the total and the cap. With limit 50 and a total of 120,
         * offsets 50 and 100 are fetched and 150 stops. With a total of 8000, paging stops once
         * the offset reaches 5000.
         */
        FavoritePagedRequest<T> nextPage(Tidal tidal) {
            // This changes this object's own offset before createNextRequest runs, because getPage
            // reads offset to build the next call.
            offset += limit;
            if (offset >= Math.min(totalNumberOfItems, getMaxItems()))
                return null;
            return createNextRequest(tidal);
        }

        /**
         * Each subclass fetches the page at the current offset through its matching Tidal
         * endpoint.
         */
        abstract FavoritePagedRequest<T> createNextRequest(Tidal tidal);
    }

    public static class AlbumFavoritePagedRequest extends FavoritePagedRequest<TidalAlbum> {

        /**
         * offset here has already been advanced by nextPage.
         */
        AlbumFavoritePagedRequest getPage(Tidal tidal) {
            return execute(tidal.getAlbumFavorites(offset));
        }

        @Override
        FavoritePagedRequest createNextRequest(Tidal tidal) {
            return getPage(tidal);
        }
    }

    public static class ArtistFavoritePagedRequest extends FavoritePagedRequest<TidalArtist> {

        ArtistFavoritePagedRequest getPage(Tidal tidal) {
            return execute(tidal.getArtistFavorites(offset));
        }

        @Override
        FavoritePagedRequest createNextRequest(Tidal tidal) {
            return getPage(tidal);
        }
    }

    public static class TrackFavoritePagedRequest extends FavoritePagedRequest<TidalTrack> {

        TrackFavoritePagedRequest getPage(Tidal tidal) {
            return execute(tidal.getTrackFavorites(offset));
        }

        @Override
        FavoritePagedRequest createNextRequest(Tidal tidal) {
            return getPage(tidal);
        }
    }


    /**
     * Uses the same endpoint as TrackFavoritePagedRequest, but only the id of each item is kept,
     * because Gson skips JSON fields that have no matching Java field.
     */
    public static class TrackIdFavoritePagedRequest extends FavoritePagedRequest<TidalTrackId> {

        TrackIdFavoritePagedRequest getPage(Tidal tidal) {
            return execute(tidal.getTrackIdFavorites(offset));
        }

        @Override
        FavoritePagedRequest createNextRequest(Tidal tidal) {
            return getPage(tidal);
        }
    }

    public static class AlbumIdFavoritePagedRequest extends FavoritePagedRequest<TidalAlbumId> {

        AlbumIdFavoritePagedRequest getPage(Tidal tidal) {
            return execute(tidal.getAlbumIdFavorites(offset));
        }

        @Override
        FavoritePagedRequest createNextRequest(Tidal tidal) {
            return getPage(tidal);
        }
    }

    public static class PlaylistFavoritePagedRequest extends FavoritePagedRequest<TidalPlaylist> {

        PlaylistFavoritePagedRequest getPage(Tidal tidal) {
            return execute(tidal.getPlaylistFavorites(offset));
        }

        @Override
        FavoritePagedRequest createNextRequest(Tidal tidal) {
            return getPage(tidal);
        }
    }

    public static class PromotionPagedRequest extends PagedRequest<TidalPromotion> {
    }

    public static class AlbumTracksPagedRequest extends PagedRequest<TidalTrackItem> {
    }

    public static class PlaylistTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class MusicMyMixTracksPagedRequest extends PagedRequest<TidalMusicMyMixesItem> {
    }

    public static class VideoMyMixTracksPagedRequest extends PagedRequest<TidalVideoMyMixesItem> {
    }

    /**
     * Boxed so that a field missing from the response stays null.
     */
    public static class BasePagedRequest {
        public Integer offset, limit, totalNumberOfItems;
    }

    /**
     * The field names use the JSON key spelling because Gson maps by field name.
     */
    public static class OAuth2Token {
        public String access_token, refresh_token;
        public int expires_in;
        public User user;

        /**
         * Checks access_token first and then refresh_token, so only the first missing one is
         * reported.
         */
        public OAuth2Token validate() throws LoginException {
            String error = null;

            if (StringUtils.isEmpty((CharSequence) access_token))
                error = "empty access_token";
            else if (StringUtils.isEmpty((CharSequence) refresh_token))
                error = "empty refresh_token";

            if (error != null)
                throw new LoginException(error);

            // user is optional here. loginWithRefreshToken fetches it separately when it is
            // absent.
            if (user != null)
                user.validate();

            return this;
        }
    }

    public static class TidalArtist {
        public String id, name, picture;
    }

    public static class TidalAlbumId {
        public String id;
    }

    public static class TidalAlbum extends TidalAlbumId {
        public TidalArtist artist;
        public String title, type, genre, cover, description;
        public String releaseDate;
        public Integer numberOfTracks;
        public Boolean streamReady, allowStreaming;
        public TidalMediaMetadata mediaMetadata;
    }

    public static class TidalPromotion {
        public String imageURL, artifactId, type, text, header, subHeader;
    }

    public static class TidalFeatureCategory extends TidalGenre {
    }

    public static class TidalMood extends TidalGenre {
    }

    public static class TidalGenre {
        public String name, image, path;
        public boolean hasArtists, hasAlbums, hasVideos, hasPlaylists, hasTracks;
    }

    public static class TidalPlaylist {
        public String uuid, title, image, description;
    }

    public static class TidalVideo {
        public String id, title, imageId, image, releaseDate;
        public TidalArtist artist;
        public Integer duration;
        public Boolean streamReady;
    }

    public static class TidalMediaMetadata {
        static final String TAG_HIRES_LOSSLESS = "HIRES_LOSSLESS";
        List<String> tags;
    }

    public static class TidalTrackId {
        public String id;
    }

    public static class TidalTrack extends TidalTrackId {
        public String title;
        public Integer duration, trackNumber, volumeNumber;
        public Boolean allowStreaming, streamReady;
        public TidalArtist artist;
        public TidalAlbum album;
        public Double replayGain, peak;
        public boolean explicit;
        public TidalMediaMetadata mediaMetadata;
    }

    /**
     * created is the sort key used by byCreatedDescending.
     */
    public static class TidalFavoriteItem<T> {
        public T item;
        public Date created;
    }

    /**
     * The nested Row, Module and PagedList classes follow the nesting of the JSON response, so the
     * items sit three levels down.
     */
    public static class TidalMyMixes {
        public List<Row> rows;

        static class Row {
            public List<Module> modules;
        }

        static class Module {
            public PagedList pagedList;
        }

        static class PagedList {
            public List<TidalMyMixItem> items;
        }
    }

    public static class TidalMyMixItem {
        public String id;
        public String title;
        public String mixType;
        public String subTitle;
        public TidalMyMixItemImages images;
    }

    public static class TidalMyMixItemImages {
        /**
         * The upper-case field name matches the JSON key, since Gson maps by field name.
         */
        public TidalMyMixItemImage MEDIUM;
    }

    public static class TidalMyMixItemImage {
        public String url;
    }

    public interface TidalRadio {
    }

    public static class TidalTrackSeparator extends TidalTrack {
    }


    public static class TidalContributor {
        String name;
    }

    public static class TidalCredit {
        String type;
        List<TidalContributor> contributors;
    }

    public static class TidalTrackItem {
        TidalTrack item;
        List<TidalCredit> credits;
    }


    public static class TidalMyMixesItem<T> {
        public String type;
        public T item;
    }

    public static class TidalMusicMyMixesItem extends TidalMyMixesItem<TidalTrack> {
    }

    public static class TidalVideoMyMixesItem extends TidalMyMixesItem<TidalVideo> {
    }

    public interface Tidal {
        String ALBUM_FILTER_ALL = "ALL";
        String ALBUM_FILTER_ALBUMS = "ALBUMS";
        String ALBUM_FILTER_EPSANDSINGLES = "EPSANDSINGLES";
        String ALBUM_FILTER_COMPILATIONS = "COMPILATIONS";

        String GROUP_DISCOVERY = "DISCOVERY";
        String GROUP_RISING = "RISING";
        String GROUP_NEWS = "NEWS";


        @GET("users/{userId}/favorites/playlists")
        Call<PlaylistFavoritePagedRequest> getPlaylistFavorites(@Query("offset") int offset);

        @GET("users/{userId}/favorites/albums")
        Call<AlbumFavoritePagedRequest> getAlbumFavorites(@Query("offset") int offset);

        @GET("users/{userId}/favorites/artists")
        Call<ArtistFavoritePagedRequest> getArtistFavorites(@Query("offset") int offset);

        @GET("users/{userId}/favorites/tracks")
        Call<TrackFavoritePagedRequest> getTrackFavorites(@Query("offset") int offset);

        @GET("users/{userId}/favorites/tracks")
        Call<TrackIdFavoritePagedRequest> getTrackIdFavorites(@Query("offset") int offset);

        @GET("users/{userId}/favorites/albums")
        Call<AlbumIdFavoritePagedRequest> getAlbumIdFavorites(@Query("offset") int offset);

        /**
         * getTrackStreamUrl always passes "FULL" and "STREAM" for the last two parameters.
         */
        @GET("tracks/{trackId}/playbackinfopostpaywall")
        Call<PlaybackInfo> getPlaybackInfo(@Path("trackId") String trackId, @Query("audioquality") String audioQuality, @Query("assetpresentation") String assetPresentation,
                                          @Query("playbackmode") String playbackMode);

        @GET("tracks/{trackId}")
        Call<TidalTrack> getTrackById(@Path("trackId") String trackId);
    }

    public interface TidalSearch {
        /**
         * Nothing in this class reads this constant.
         */
        int maxNumberOfItems = 500;
    }

    /**
     * Created through createApi like Tidal, so these requests also go through the interceptor with
     * limit 50 and the session parameters.
     */
    public interface TidalNoLimit {
        @GET("sessions")
        Call<Session> getSessions();

        @GET("users/{userId}")
        Call<User> getUser();

        @GET("users/{userId}/subscription")
        Call<TidalSubscription> getSubscription();

        @POST("logout")
        Call<Void> logout(@Body String json);
    }

    public static class LoginException extends Exception {
        public LoginException(String msg) {
            super(msg);
        }

        /**
         * The message is the exception's toString(), and the exception itself is kept as the
         * cause.
         */
        public LoginException(MyRetrofitException e) {
            super(e.toString(), e);
        }
    }

    /**
     * Read by hasSession and the interceptor without locking. volatile makes a newly set session
     * visible to them.
     */
    volatile Session session;
    /**
     * Holds the call in flight during loginWithRefreshToken so that its catch and finally blocks
     * can check whether it was canceled.
     */
    private volatile Call<?> currentCall;

    /**
     * True whenever a token is set, even one not yet refreshed or validated. loginWithRefreshToken needs it to
     * have a refresh token.
     */
    public synchronized boolean isLoggedIn() {
        return token != null;
    }

    public boolean hasSession() {
        return session != null;
    }

    /**
     * Drops the token too, so isLoggedIn becomes false and loginWithRefreshToken fails until
     * setToken is called again. Listeners are notified through setSession(null).
     */
    private synchronized void clearSession() {
        setSession(null);
        username = null;
        token = null;
        subscription = null;
        favoriteTrackIds.clear();
        favoriteAlbumIds.clear();
    }

    /**
     * Used as sets: every stored value is true. retrieveFavoriteIds fills them, and callers lock
     * each map on itself while it is refilled.
     */
    final Map<String, Boolean> favoriteTrackIds = new HashMap<>(), favoriteAlbumIds = new HashMap<>();

    /**
     * The session is assigned before the favorites are fetched because the interceptor takes the
     * user id from it for the favorites URLs.
     */
    private void setSession(Session session_) {
        session = session_;
        logger.info(String.format("tidal: session: %s", session_ == null ? "unset" : "set"));

        // Fetching runs synchronously on the calling thread, so the listener below is notified
        // only after the favorite maps are filled.
        if (session_ != null && retrieveFavoritesOnSession)
            retrieveFavoriteIds();

        if (sessionChangeListener != null)
            sessionChangeListener.onSessionChanged();
    }

    /**
     * Read only when a non-null session is set. disableFavoriteRetrieval must therefore run before
     * login to have any effect.
     */
    private boolean retrieveFavoritesOnSession = true;

    /**
     * Set by loginWithRefreshToken and cleared by clearSession. A null value makes hasSubscription
     * and isHiResAllowed false.
     */
    TidalSubscription subscription;

    /**
     * Retries only when the error is a 401 with sub-status 4006, waiting 2 seconds between
     * attempts. Any other error, and a manifest that StreamUrl rejects, is not retried.
     */
    public StreamUrl getTrackStreamUrl(String trackId, String audioQuality, int retrySeconds) {
        if (retrySeconds == -1)
            retrySeconds = 20;

        final int retryWaitSeconds = 2;
        int retryCount = 0;
        // With -1 the budget becomes 20 seconds and 10 retries. 5 gives 2 retries. 0 or 1 gives 0,
        // so the first failure is thrown at once.
        int maxRetryCount = retrySeconds / retryWaitSeconds;

        while (true) {
            PlaybackInfo info;

            try {
                info = execute(getTidalApi().getPlaybackInfo(trackId, audioQuality, "FULL", "STREAM"));
            } catch (MyRetrofitException e) {
                logger.warning(String.format("Tidal: %s", e.getJsonError()));

                if (maxRetryCount == 0)
                    throw e;

                // only a 401 with sub-status 4006 is retried after a short wait
                TidalRestError restError = e.getTidalRestError();
                if (restError == null || restError.status != 401 || restError.subStatus != 4006)
                    throw e;

                try {
                    logger.warning(String.format(Locale.ROOT, "getTrackStreamUrl: waiting %ds...", retryWaitSeconds));
                    Thread.sleep(retryWaitSeconds * 1000L);
                } catch (InterruptedException e2) {
                    // Interruption ends the retries as an IllegalArgumentException and is not
                    // rethrown as InterruptedException.
                    throw new IllegalArgumentException("getTrackStreamUrl: interrupted");
                }

                // The count is checked after the wait. With 10 retries there are 11 attempts at
                // most, and the last failing one still sleeps 2 seconds before the error is
                // thrown.
                if (++retryCount > maxRetryCount)
                    throw e;

                logger.warning(String.format(Locale.ROOT, "Tidal: getTrackStreamUrl: retry #%d", retryCount));
                continue;
            }

            // Throws IllegalArgumentException when the manifest is missing or has no URL.
            return new StreamUrl(info);
        }
    }

    public TidalTrack getTrack(String trackId) {
        return execute(getTidalApi().getTrackById(trackId));
    }

    public interface OnSessionChangeListener {
        void onSessionChanged();
    }

    OnSessionChangeListener sessionChangeListener;

    /**
     * Refills the album map first and then the track map. Each map is cleared and filled inside
     * its own monitor, so readers that lock the map never see it half filled. A request failure is
     * only logged.
     */
    private void retrieveFavoriteIds() {
        final Stopwatch stopwatch = new Stopwatch();

        try {
            List<TidalAlbumId> albumIds = getFavoriteAlbumIds();

            synchronized (favoriteAlbumIds) {
                favoriteAlbumIds.clear();
                for (TidalAlbumId item : albumIds)
                    favoriteAlbumIds.put(item.id, true);
            }

            // If this fetch fails, the album map has already been refreshed while the track map
            // keeps its previous content.
            List<TidalTrackId> trackIds = getFavoriteTrackIds();

            synchronized (favoriteTrackIds) {
                favoriteTrackIds.clear();
                for (TidalTrackId item : trackIds)
                    favoriteTrackIds.put(item.id, true);
            }

        } catch (MyRetrofitException e) {
            logger.warning(String.format("tidal: retrieveFavoriteIds: %s", e.getJsonError()));
        }

        stopwatch.logElapsed("tidal: retrieveFavoriteIds");
    }

    /**
     * Null or empty counts as valid. Any other value must be one of the exact names in
     * soundQualities.
     */
    public static boolean isValidSoundQuality(String soundQuality) {
        return StringUtils.isEmpty((CharSequence) soundQuality) || soundQualities.contains(soundQuality);
    }


    public static class StreamUrl {
        private final String _url;
        private final PlaybackInfo _playbackInfo;

        public String getUrl() {
            return _url;
        }

        public PlaybackInfo getPlaybackInfo() {
            return _playbackInfo;
        }

        /**
         * Fails fast with IllegalArgumentException unless the manifest decodes and its first URL
         * is non-empty. Only a usable URL is ever stored.
         */
        public StreamUrl(PlaybackInfo info) {
            final PlaybackInfoManifest manifest = info.getManifest();
            if (manifest == null)
                throw new IllegalArgumentException("Tidal: StreamUrl: null manifest");

            final String url = manifest.getFirstUrl();
            if (StringUtils.isEmpty((CharSequence) url))
                throw new IllegalArgumentException("Tidal: StreamUrl: empty playback url");

            _url = url;
            _playbackInfo = info;
        }
    }

    /**
     * Filled from the JSON error body. getTrackStreamUrl reads status and subStatus to decide
     * whether to retry.
     */
    public static class TidalRestError implements RestError {
        public int status, subStatus;
        public String userMessage;

        @Override
        public String getUserMessage() {
            return userMessage;
        }
    }

    public static class MyRetrofitException extends RestException {

        /**
         * Wraps a transport or runtime failure.
         */
        public MyRetrofitException(Exception e) {
            super(e);
        }

        /**
         * Built from an unsuccessful HTTP response. The superclass gets TidalRestError.class as
         * the type for the error body.
         */
        public MyRetrofitException(Response<?> response) {
            super(response, TidalRestError.class);
        }

        public TidalRestError getTidalRestError() {
            return (TidalRestError) super.getRestError();
        }

        /**
         * Returns the typed error, so callers of either getter get the same object.
         */
        @Override
        public RestError getRestError() {
            return getTidalRestError();
        }
    }

    /**
     * Runs the call synchronously on the calling thread. On a 2xx status it returns the body.
     * Otherwise it throws MyRetrofitException, built from either the thrown exception or the error
     * response.
     */
    public static <T> T execute(Call<T> call) {
        Response<T> response;

        try {
            response = call.execute();
        } catch (IOException | RuntimeException e) {
            throw new MyRetrofitException(e);
        }

        // The body can be null, for example for the Void logout call.
        if (response.isSuccessful())
            return response.body();

        throw new MyRetrofitException(response);
    }

    private static final byte[] encodedBytes = {};
    private OAuth2Token token;
    private OAuth2TokenApi authApi;

    private interface OAuth2TokenApi {
        @POST("v1/oauth2/token")
        @FormUrlEncoded
        Call<OAuth2Token> requestToken(@Field("refresh_token") String refreshToken, @Field("client_id") String clientId, @Field("scope") String scope, @Field("grant_type") String grantType);
    }

    private Supplier<OkHttpClient> httpClientSupplier;

    public TidalClient(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    // adds the bearer token, the page limit and the session parameters to every API request
    class MyRequestInterceptor implements Interceptor {
        final int _limit;

        public MyRequestInterceptor(int limit) {
            _limit = limit;
        }

        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder req = request.newBuilder();

            // token must be set before any API request, because every request through this client
            // reads access_token.
            req.addHeader("Authorization", String.format("Bearer %s", token.access_token));

            okhttp3.HttpUrl.Builder urlb = request.url().newBuilder();
            // The constructor argument is 50 for the shared client, and a value of 0 or below
            // would add no limit.
            if (_limit > 0)
                urlb.addQueryParameter("limit", String.valueOf(_limit));

            // Without a session, the {userId} segment stays as it is and neither the session
            // header nor countryCode is sent.
            if (hasSession()) {
                // replace the {userId} path placeholder with the session user id
                List<String> segments = request.url().pathSegments();
                // Only the first matching segment is replaced. The shown paths have at most one.
                for (int i = 0; i < segments.size(); i++) {
                    String segment = segments.get(i);

                    if ("{userId}".equals(segment)) {
                        urlb.setPathSegment(i, session.userId);
                        break;
                    }
                }

                req.addHeader("X-Tidal-SessionId", session.sessionId);

                // Session.validate has already nulled a country code whose length is not 2.
                if (!StringUtils.isEmpty((CharSequence) session.countryCode))
                    urlb.addQueryParameter("countryCode", session.countryCode);
            }

            return chain.proceed(req.url(urlb.build()).build());
        }
    }

    /**
     * Guards the lazy creation of authApi, tidalApi, tidalNoLimitApi and, through createApi, the
     * shared retrofit.
     */
    final Object lock = new Object();
    private final String clientId, clientSecret;
    private Tidal tidalApi;
    private TidalNoLimit tidalNoLimitApi;
    Retrofit retrofit;

    /**
     * The auth client has no MyRequestInterceptor, so the token request carries no bearer header.
     * This matters because at that point the token may hold only a refresh token.
     */
    private OAuth2TokenApi getAuthApi() {
        synchronized (lock) {
            if (authApi == null) {
                authApi = new Retrofit.Builder().baseUrl(authUrl).client(createHttpClientBuilder().build()).addConverterFactory(GsonConverterFactory.create()).build().create(OAuth2TokenApi.class);
            }
        }

        return authApi;
    }

    public Tidal getTidalApi() {
        synchronized (lock) {
            if (tidalApi == null)
                tidalApi = createApi(Tidal.class);
        }

        return tidalApi;
    }

    private TidalNoLimit getTidalNoLimitApi() {
        synchronized (lock) {
            if (tidalNoLimitApi == null) {
                tidalNoLimitApi = createApi(TidalNoLimit.class);
            }
        }
        return tidalNoLimitApi;
    }

    /**
     * Falls back to a plain OkHttpClient when no supplier was given. newBuilder keeps the supplied
     * client's settings, and both timeouts are then set to 10 seconds.
     */
    private OkHttpClient.Builder createHttpClientBuilder() {
        if (httpClientSupplier == null)
            httpClientSupplier = () -> new OkHttpClient.Builder().build();

        return httpClientSupplier.get().newBuilder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS);
    }

    /**
     * Only called while holding lock. retrofit is built once, so every interface it creates shares
     * the same interceptor and limit.
     */
    private <T> T createApi(Class<T> apiClass) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder().baseUrl(apiUrl).client(createHttpClientBuilder().addInterceptor(new MyRequestInterceptor(50)).build()).addConverterFactory(GsonConverterFactory.create()).build();
        }

        return retrofit.create(apiClass);
    }

    public OAuth2Token getToken() {
        return token;
    }

    /**
     * Must be called before loginWithRefreshToken, which reads refresh_token from it.
     */
    public void setToken(OAuth2Token token) {
        this.token = token;
    }

    public void disableFavoriteRetrieval() {
        retrieveFavoritesOnSession = false;
    }

    /**
     * The supplier is read only when a client is first built, so changing it after init does not
     * affect APIs already created.
     */
    public void setHttpClientSupplier(Supplier<OkHttpClient> httpClientSupplier) {
        this.httpClientSupplier = httpClientSupplier;
    }

    /**
     * Builds the auth and API clients, so the HTTP client supplier must be set before.
     */
    public void init() {
        getAuthApi();
        getTidalApi();
        getTidalNoLimitApi();
    }

    /**
     * Only sends the request. The local token, session and favorites are kept.
     */
    public void logout() {
        execute(getTidalNoLimitApi().logout(""));
    }

    /**
     * Newer items come first. If either date is missing, the pair compares as equal.
     */
    static Comparator<TidalFavoriteItem> byCreatedDescending = (o1, o2) -> {
        if (o1.created == null || o2.created == null)
            return 0;

        return -o1.created.compareTo(o2.created);
    };

    /**
     * Collects every page's items, starting with the given request, then sorts them newest first
     * and unwraps each TidalFavoriteItem. With pages of 50, 50 and 20 items, all 120 are returned
     * in one list.
     */
    public <T> List<T> getAllFavorites(FavoritePagedRequest<T> request) {
        final List<T> allFavorites = new ArrayList<>();
        final List<TidalFavoriteItem<T>> allItems = new ArrayList<>();

        // Stops on a page whose items are null, or when nextPage reports there are no more pages.
        while (request.items != null) {
            allItems.addAll(request.items);

            FavoritePagedRequest<T> nextRequest = request.nextPage(getTidalApi());
            if (nextRequest == null)
                break;

            request = nextRequest;
        }

        // Sorting after all pages are in means the order holds across page boundaries.
        allItems.sort(byCreatedDescending);

        for (TidalFavoriteItem<T> item : allItems)
            allFavorites.add(item.item);

        return allFavorites;
    }

    /**
     * Exchanges the refresh token for a new access token and opens a session.
     */
    public synchronized void loginWithRefreshToken() throws LoginException, InterruptedException {
        final Stopwatch stopwatch = new Stopwatch();

        try {
            // Requires a token from setToken, because only its refresh token is used.
            if (!isLoggedIn())
                throw new LoginException("no TIDAL account configured");

            // The token returned by the refresh request replaces the stored one and may lack a
            // refresh token. The old value is saved so it can be put back.
            String savedRefreshToken = token.refresh_token;

            {
                currentCall = getAuthApi().requestToken(savedRefreshToken, clientId, "r_usr+w_usr", "refresh_token");
                token = (OAuth2Token) execute(currentCall);
                // This restore must come before validate, which rejects an empty refresh_token.
                token.refresh_token = savedRefreshToken;
            }

            token.validate();

            {
                currentCall = getTidalNoLimitApi().getSessions();
                // setSession may fetch the favorites before it returns, so the counts logged below
                // already include them.
                setSession(((Session) execute(currentCall)).validate());
            }

            // fallback: retrieve the user when the token does not include it
            if (token.user == null) {
                logger.warning("tidal login: retrieve user fallback");
                // This call is not stored in currentCall. If it fails, the catch block checks the
                // earlier sessions call instead.
                token.user = execute(getTidalNoLimitApi().getUser()).validate();
            }

            {
                currentCall = getTidalNoLimitApi().getSubscription();
                subscription = (TidalSubscription) execute(currentCall);
            }

            logger.info(String.format("tidal login subscription info: status: %s, hasSubscription: %s, isHiResAllowed: %s",
                    subscription.status,
                    hasSubscription(),
                    isHiResAllowed()
            ));

            logger.info(String.format(Locale.ROOT, "tidal login: userId: %s, sessionId: %s, countryCode: %s, favorite tracks: %d, favorite albums: %d",
                    session.userId,
                    session.sessionId == null ? null : "***",
                    session.countryCode,
                    favoriteTrackIds.size(),
                    favoriteAlbumIds.size()
            ));

        } catch (MyRetrofitException | LoginException e) {
            // LoginExceptions from the validate calls, canceled calls and failures before any call
            // was made are rethrown unchanged.
            if (currentCall == null || currentCall.isCanceled() || !(e instanceof MyRetrofitException))
                throw e;

            MyRetrofitException re = (MyRetrofitException) e;
            // Only an HTTP error response clears the session and token. A transport failure
            // without a response keeps the token so a later attempt can reuse it.
            if (re.getResponse() != null && !re.getResponse().isSuccessful()) {
                clearSession();
            }

            throw new LoginException(re);

        } finally {
            stopwatch.logElapsed("tidal login");

            // Runs after success too. A canceled call clears all state and throws
            // InterruptedException, which replaces any exception already on its way out.
            if (currentCall != null) {
                if (currentCall.isCanceled()) {
                    logger.info("tidal: login(): canceled");
                    clearSession();
                    currentCall = null;
                    throw new InterruptedException("TIDAL login canceled");
                }

                currentCall = null;
            }
        }
    }
}
