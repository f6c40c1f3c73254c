package com.welreria.developer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast stats page (7.html) of a live stream's server and reads it into a
 * {@link ResultItem}. The listener gets null when the page could not be fetched or read.
 */
public class HtmlFetchTask extends LoadTask<String, ResultItem> {

    /**
     * Listener that hears of a failed fetch apart from the result: the url that failed, with a
     * code of -1 or -3.
     */
    public interface ResultListener {
        void onResult(ResultItem result);

        void onError(String url, int code);
    }

    private final LoadTask.LoadListener listener;

    public HtmlFetchTask(LoadTask.LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResultItem doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used.
            URL streamUrl = new URL(urls[0]);
            // The page sits at the root of the stream's server, whatever the stream's own path.
            // Example: "http://localhost:8000/live" gives "http://localhost:8000/7.html".
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // A Shoutcast server sends the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 gives a null result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        // A null result is passed on as well, so the listener must handle it.
        listener.onLoadFinished(result);
    }

    /**
     * The page's text, inside its html tags, is
     * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
     * The song title is the rest of the line, so it may hold commas.
     */
    private static ResultItem parse(String html) {
        // Tags are stripped and the text is split into at most 7 parts. Example:
        // "<body>12,1,40,100,30,128,A, B</body>" gives bitrate 128 and song title "A, B".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means this is not a stats page.
        if (values.length < 7) {
            return null;
        }
        ResultItem item = new ResultItem();
        try {
            item.currentListeners = Integer.parseInt(values[0].trim());
            item.streamStatus = Integer.parseInt(values[1].trim());
            item.peakListeners = Integer.parseInt(values[2].trim());
            item.maxListeners = Integer.parseInt(values[3].trim());
            item.uniqueListeners = Integer.parseInt(values[4].trim());
            item.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            // Any of the first six fields that is not an integer rejects the whole page.
            return null;
        }
        // The title is not trimmed, so it keeps any space after its comma.
        item.songTitle = values[6];
        return item;
    }
}
