package usda.weru.bootstrap.boot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * URL and connection helpers for the CSIP services.
 */
public class WepsCsipUtil {

    private static final String PROTOCOL_END = "://";

    /**
     * @return the protocol with its "://", e.g. "https://", or null when the url has none.
     */
    public static String getUrlProtocol(String url) {
        int idx = url.indexOf(PROTOCOL_END);
        return idx < 0 ? null : url.substring(0, idx + PROTOCOL_END.length());
    }

    /**
     * @return the url without its protocol, so getUrlProtocol(url) + stripUrlProtocol(url) is url.
     */
    public static String stripUrlProtocol(String url) {
        int idx = url.indexOf(PROTOCOL_END);
        return idx < 0 ? url : url.substring(idx + PROTOCOL_END.length());
    }

    /**
     * Tries again until the server answers or the time is up; a local service needs a while to start.
     *
     * @return true if the server answered.
     */
    public static boolean clientCheckConnect(String url, int timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            if (ping(url, timeoutMillis) > -1) {
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * @return the milliseconds the server took to answer a GET, or -1 when nothing answers or the
     * url is not HTTP(S).
     */
    public static long ping(String url, int timeoutMillis) {
        long start = System.currentTimeMillis();
        try {
            if (!(new URL(url).openConnection() instanceof HttpURLConnection connection)) {
                return -1;
            }
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.getResponseCode();
            connection.disconnect();
            return System.currentTimeMillis() - start;
        } catch (IOException ex) {
            return -1;
        }
    }
}
