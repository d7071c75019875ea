package app.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ConnectionOpener {

    private ConnectionOpener() {
    }

    /**
     * An unconnected HTTP connection to the url.
     */
    public static HttpURLConnection open(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
