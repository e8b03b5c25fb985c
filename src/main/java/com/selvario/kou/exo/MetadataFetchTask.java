package com.selvario.kou.exo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast v1 server's page /7.html, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,title".
 */
public class MetadataFetchTask extends MetadataLoadTask<String> {

    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... url) {
        try {
            URL stream = new URL(url[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // the server sends its pages only to browsers, and the stream to anything else
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String line;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // the page is one line
                line = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
            } finally {
                connection.disconnect();
            }
            // the title may itself hold commas
            String[] fields = line == null ? new String[0] : line.replaceAll("<[^>]*>", "").split(",", 7);
            if (fields.length < 7) {
                return null;
            }
            LoadResult result = new LoadResult(fields[6].trim(), null, null, null, null);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
