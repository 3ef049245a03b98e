/*
 * Fetches a stream server's status page on an AsyncTask worker, strips HTML tags and splits the
 * text into six counts and a title. uri, reply and errorCode carry state from doInBackground to
 * onPostExecute, which reports any error code before handing over the result.
 */
package com.evlalor.thebestofalanwalker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, http://host:port/7.html of the stream's server, whose body is
 * "current listeners,stream status,peak,max,unique,bitrate,song title", often inside HTML tags.
 * The result goes to the listener on the main thread, FetchResult.empty() when the page can't be
 * had or read. A listener that is a TrackInfoRequest.Callback is told why first, through onError
 * with the stream's address: -1 the server answered with something that has not the seven fields
 * of a status page, -3 it has them but a count is no number, -2 no reply could be had.
 */
public class MetadataFetchTask extends InfoTask<String, FetchResult> {
    private final IFetchResultListener listener;
    private String uri;
    private String reply;
    private int errorCode;

    public MetadataFetchTask(IFetchResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends its status pages to browsers only; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // The whole body is read into memory before parsing.
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
                reply = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return FetchResult.empty();
        }

        // The song title is the last field and may itself hold commas.
        String[] fields = reply.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A body with fewer than seven fields, such as an error page, gives code -1.
        if (fields.length < 7) {
            errorCode = -1;
            return FetchResult.empty();
        }
        FetchResult result = new FetchResult();
        try {
            // The page's field order differs from the result's field order: the second field is
            // the stream status, which is stored in online.
            result.currentListeners = Integer.parseInt(fields[0]);
            result.online = Integer.parseInt(fields[1]);
            result.peakListeners = Integer.parseInt(fields[2]);
            result.maxListeners = Integer.parseInt(fields[3]);
            result.currentUnique = Integer.parseInt(fields[4]);
            result.bitrate = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            errorCode = -3;
            return FetchResult.empty();
        }
        result.songTitle = fields[6];
        return result;
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        // onError comes first so the callback knows the cause before it receives the empty result.
        if (errorCode != 0 && listener instanceof TrackInfoRequest.Callback) {
            ((TrackInfoRequest.Callback) listener).onError(uri, errorCode);
        }
        listener.onResult(result);
    }
}
