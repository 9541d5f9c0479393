/*
 * Builds RbmApi clients that talk to the feed host over HTTP. Schedules are fetched as an XML list
 * through SimpleXmlHttpClient. Bookmarks and sign-in are posted as forms through one shared OkHttp
 * client. Each client keeps its own credentials, and every post sends them as Basic authorization
 * once setCredentials has been called. A bookmark reply is parsed into a Bookmark, and any failure
 * becomes a BookmarkDAOException.
 */
package com.calravel.model.rbm.impl;

import android.util.Log;

import androidx.annotation.Nullable;

import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.exception.BookmarkDAOException;
import com.calravel.model.rbm.Credentials;
import com.calravel.model.rbm.RbmApi;
import com.calravel.model.rbm.data.Bookmark;
import com.calravel.model.rbm.data.Schedule;
import com.calravel.utils.TimeUtils;
import com.calravel.utils.xml.ListResponse;
import com.calravel.utils.xml.SimpleXmlHttpClient;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

/**
 * Makes clients of the feed's API, on the feed host.
 */
public class RbmApiFactory {
    /**
     * Shared by every client that create returns, so OkHttp's connection pool and threads exist
     * only once.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Each call gives a new client that starts without credentials.
     */
    public RbmApi create() {
        return new HttpRbmApi();
    }

    /**
     * The inline list means schedule elements sit directly under the schedules root.
     */
    @Root(name = "schedules", strict = false)
    static class ScheduleList extends ListResponse<Schedule> {
        @ElementList(inline = true, entry = "schedule", required = false)
        private List<Schedule> schedules;

        @Override
        protected List<Schedule> getItems() {
            return schedules;
        }
    }

    private static class HttpRbmApi implements RbmApi {
        /**
         * Stays null until setCredentials is called, and post sends no Authorization header while
         * it is null.
         */
        @Nullable private Credentials mCredentials;

        @Override
        public void setCredentials(@Nullable Credentials credentials) {
            mCredentials = credentials;
        }

        @Override
        public List<Schedule> getSchedules(int stationId, Date date) {
            // Covers the whole local day that holds date. For example, 14:30 on some day gives
            // from = that day at 00:00:00 and to = the next day at 00:00:00. The day is added on
            // the calendar, so a day of 23 or 25 hours still ends at midnight.
            Calendar from = Calendar.getInstance();
            from.setTime(date);
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.DAY_OF_MONTH, 1);
            String url = AndroidPullStationsDAO.HOST + "/v2/stations/" + stationId + "/schedules.xml?start_date="
                    + TimeUtils.getDateFormat().format(from.getTime()) + "&end_date=" + TimeUtils.getDateFormat().format(to.getTime());
            return SimpleXmlHttpClient.doRequestForList(ScheduleList.class, url);
        }

        @Override
        public Bookmark createBookmark(int accountId, int programId, int segmentId) throws BookmarkDAOException {
            return postBookmark(new FormBody.Builder().add("account_id", String.valueOf(accountId))
                    .add("program_id", String.valueOf(programId)).add("segment_id", String.valueOf(segmentId)));
        }

        @Override
        public Bookmark createBookmark(int stationId, String guid) throws BookmarkDAOException {
            return postBookmark(new FormBody.Builder().add("station_id", String.valueOf(stationId)).add("guid", guid));
        }

        @Override
        public Bookmark createBookmark(int accountId, int stationId, Date time) throws BookmarkDAOException {
            return postBookmark(new FormBody.Builder().add("account_id", String.valueOf(accountId))
                    .add("station_id", String.valueOf(stationId)).add("time", TimeUtils.getDateFormat().format(time)));
        }

        @Override
        public boolean signIn(String login, String password, String name, int stationId) throws IOException {
            FormBody body = new FormBody.Builder().add("login", login).add("password", password)
                    .add("name", name).add("station_id", String.valueOf(stationId)).build();
            try (Response response = post("/v2/users/sign_in", body)) {
                // Returns false only for 401, which means the login was refused. Any other failed
                // status throws an IOException. The credentials are not stored in the client by
                // this call.
                if (response.code() == 401) return false;
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " from sign-in");
                return true;
            }
        }

        /**
         * @throws BookmarkDAOException when the feed cannot be reached or refuses, with its message
         */
        private Bookmark postBookmark(FormBody.Builder form) throws BookmarkDAOException {
            // The body is read before the status check, so a refusal's text becomes the exception
            // message. An empty refusal with status 500, for example, gives "HTTP 500".
            try (Response response = post("/v2/bookmarks.xml", form.build())) {
                String body = response.body().string();
                if (!response.isSuccessful()) throw new BookmarkDAOException(body.isEmpty() ? "HTTP " + response.code() : body);
                return new Persister(new AnnotationStrategy()).read(Bookmark.class, body);
            } catch (BookmarkDAOException e) {
                // Rethrown as it is, so the generic catch below does not wrap it a second time.
                throw e;
            } catch (Exception e) {
                // Network errors and XML parse failures end up here; they are logged and then
                // wrapped with their cause.
                Log.w("RbmApi", "Bookmark failed", e);
                throw new BookmarkDAOException(e);
            }
        }

        private Response post(String path, FormBody body) throws IOException {
            Request.Builder request = new Request.Builder().url(AndroidPullStationsDAO.HOST + path).post(body);
            if (mCredentials != null) {
                // Basic auth built from the stored username and password.
                request.header("Authorization", okhttp3.Credentials.basic(mCredentials.username, mCredentials.password));
            }
            // The caller owns the Response and must close it; both callers use try-with-resources.
            return CLIENT.newCall(request.build()).execute();
        }
    }
}
