/*
 * Fetches and parses a Shoutcast status page in the background. It leaves the failure code and the
 * raw page in fields, and onPostExecute reads them to choose whether to call onResponse before
 * onTrackInfo. doInBackground builds the /7.html URL from the stream URL's scheme, host and port
 * and reads a bounded page through readPage. It strips the markup with bodyText, then splits the
 * line and parses its seven fields. Every failure path sets responseCode negative and returns the
 * shared empty info, while success leaves responseCode at 0.
 */
package com.rennono.baby.crying.sounds;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html at the server's root, whose
 * body holds one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may itself hold commas). Executed with the stream's URL.
 *
 * A parsed page goes to Listener.onTrackInfo. A page that cannot be used goes to
 * Listener.onResponse(html, code) with one of these codes, and then onTrackInfo gets
 * ShoutcastInfo.empty() so that the basic info is shown:
 *   -1 (NO_BODY)     the page has no text in its body; html is the page as read;
 *   -2 (NOT_REACHED) the page could not be fetched: a URL that is not http(s), no connection, or
 *                    an HTTP status other than 200; html is "";
 *   -3 (BAD_LINE)    the body text is not the status line: fewer than seven fields, or a count
 *                    that is not a number; html is the page as read.
 * Both calls come on the main thread. A cancelled task reports nothing.
 */
final class ShoutcastInfoTask extends MetadataLoadTask<String, ShoutcastInfo> {

    interface Listener {
        void onTrackInfo(ShoutcastInfo info);

        void onResponse(String html, int responseCode);
    }

    static final int NO_BODY = -1;
    static final int NOT_REACHED = -2;
    static final int BAD_LINE = -3;

    // A Shoutcast server answers /7.html only to a browser; to other clients it sends the stream.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 10000;
    // The status page is a few hundred characters; a longer answer is not it, and this also
    // stops reading a server that sends audio instead.
    private static final int MAX_PAGE_CHARS = 16 * 1024;

    private final Listener listener;
    // Written by doInBackground, read by onPostExecute (AsyncTask orders the two).
    private String html = "";
    /**
     * 0 on success, otherwise one of the negative codes above.
     */
    private int responseCode;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(params[0]);
            final URLConnection urlConnection = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            // An https URL still yields an HttpURLConnection subclass; a scheme such as ftp or
            // file does not, and it is reported without connecting.
            if (!(urlConnection instanceof HttpURLConnection)) {
                responseCode = NOT_REACHED;
                return ShoutcastInfo.empty();
            }
            connection = (HttpURLConnection)urlConnection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                responseCode = NOT_REACHED;
                return ShoutcastInfo.empty();
            }
            html = readPage(connection);
        }
        catch (IOException e) {
            // A malformed or unsupported URL, a null URL included, throws MalformedURLException,
            // an IOException, and ends here as NOT_REACHED too.
            e.printStackTrace();
            responseCode = NOT_REACHED;
            return ShoutcastInfo.empty();
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }

        // Parsing happens after the finally block, so the connection is already closed.
        final String line = bodyText(html);
        if (line.length() == 0) {
            responseCode = NO_BODY;
            return ShoutcastInfo.empty();
        }
        // The limit of 7 keeps commas in the song title inside the last field:
        // "3,1,10,100,5,128,A, B" gives fields[6] "A, B".
        final String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            responseCode = BAD_LINE;
            return ShoutcastInfo.empty();
        }
        try {
            // The line's field order differs from the constructor's parameters: field 1 is the
            // status and field 4 the unique listeners.
            final int currentListeners = Integer.parseInt(fields[0].trim());
            final int status = Integer.parseInt(fields[1].trim());
            final int peakListeners = Integer.parseInt(fields[2].trim());
            final int maxListeners = Integer.parseInt(fields[3].trim());
            final int uniqueListeners = Integer.parseInt(fields[4].trim());
            final int bitrate = Integer.parseInt(fields[5].trim());
            return new ShoutcastInfo(status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate, fields[6].trim());
        }
        catch (NumberFormatException e) {
            responseCode = BAD_LINE;
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Success leaves responseCode at 0, so only failures reach onResponse, and always before
        // onTrackInfo.
        if (responseCode < 0)
            listener.onResponse(html, responseCode);
        listener.onTrackInfo(info);
    }

    /**
     * The page in the charset that its Content-Type names, UTF-8 when it names none.
     */
    private static String readPage(HttpURLConnection connection) throws IOException {
        Charset charset = Charset.forName("UTF-8");
        final String contentType = connection.getContentType();
        if (contentType != null) {
            final int at = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (at >= 0) {
                try {
                    // For "text/html; Charset=\"ISO-8859-1\"; x=y" the name read is ISO-8859-1:
                    // the text after "charset=" is cut at the next semicolon and its quotes are
                    // stripped.
                    charset = Charset.forName(contentType.substring(at + 8).split(";")[0].replace("\"", "").trim());
                }
                catch (IllegalArgumentException e) {
                    // an unknown or malformed charset name: keep UTF-8
                }
            }
        }
        final Reader reader = new InputStreamReader(connection.getInputStream(), charset);
        try {
            final StringBuilder page = new StringBuilder();
            final char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the page can end up at most 1023 chars
            // longer than MAX_PAGE_CHARS.
            while ((page.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) != -1))
                page.append(buffer, 0, count);
            return page.toString();
        }
        finally {
            // Closing the reader also closes the connection's input stream.
            reader.close();
        }
    }

    /**
     * The text of the page's body (the whole page when it has no body tag), without tags and with
     * entities such as &amp;amp; resolved, trimmed.
     */
    private static String bodyText(String page) {
        final String lower = page.toLowerCase(Locale.US);
        String body = page;
        final int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            // If the tag never closes, indexOf gives -1 and start is 0, so the whole page is kept.
            final int start = lower.indexOf('>', bodyTag) + 1;
            if (start > 0) {
                final int end = lower.indexOf("</body", start);
                // Without a closing tag, everything after the opening tag is kept.
                body = page.substring(start, (end >= 0) ? end : page.length());
            }
        }
        // fromHtml drops the tags and decodes the entities; trim then removes the whitespace and
        // line breaks around the line.
        return Html.fromHtml(body).toString().trim();
    }
}
