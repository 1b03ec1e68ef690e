/*
 * Serves only the "data" scheme: for any other protocol it returns null, which leaves URL to use
 * its default handler. Each connection parses its URL into a DataURL once, in openConnection, and
 * answers content type and body from that object. No network or file access happens.
 */
package dalvotro.protocol.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import com.dalvotro.main.DataURL;

/** Serves RFC 2397 "data:" URLs once installed with URL.setURLStreamHandlerFactory. */
public class DataStreamHandlerFactory implements URLStreamHandlerFactory {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"data".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                final DataURL dataUrl = new DataURL(url.toString());
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                        // No I/O is needed here because the payload was already parsed from the
                        // URL, so connecting only sets the flag.
                        connected = true;
                    }

                    @Override
                    public String getContentType() {
                        return dataUrl.getProperty("Content-Type");
                    }

                    @Override
                    public InputStream getInputStream() {
                        // Each call builds a new stream, so every read starts at the first byte of
                        // getData's result.
                        return new ByteArrayInputStream(dataUrl.getData());
                    }
                };
            }
        };
    }
}
