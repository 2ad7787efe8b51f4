/*
 * Stream and HTTPS helpers. ReadToEnd reads a whole UTF-8 stream into a string. AppendTimeStamp
 * adds a ts query parameter holding the current epoch milliseconds to a URL. SSLSocketFactoryImp
 * subclasses the Apache SSLSocketFactory and routes both of its socket-creating overrides to a TLS
 * context of its own, built from the trust store passed in.
 */
package cbo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class StreamHelper {
    private static final String TAG = "StreamHelper";

    /**
     * Reads in 8192-char chunks until read returns -1. The finally block closes the caller's
     * stream even when decoding or reading throws. A null stream yields "" without throwing.
     */
    public static String ReadToEnd(InputStream inputStream) throws IOException {
        if (inputStream == null)
            return "";

        Writer writer = new StringWriter();
        char[] buffer = new char[8192];
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }
        return writer.toString();
    }

    /**
     * Picks the separator by whether a query string already exists. For example, "a/b" becomes
     * "a/b?ts=<millis>" and "a/b?x=1" becomes "a/b?x=1&ts=<millis>".
     */
    private static String AppendTimeStamp(String url) {
        if (url.indexOf("?") < 0) {
            return url + "?ts=" + new Date().getTime();
        } else {
            return url + "&ts=" + new Date().getTime();
        }
    }

    public static class SSLSocketFactoryImp extends SSLSocketFactory {
        /**
         * Initialised after super(truststore) returns but before the constructor body. Its
         * NoSuchAlgorithmException is covered by the constructor's throws clause.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryImp(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
            super(truststore);

            // Validate server certificates against the given trust store (system default when null)
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            // Null key managers mean no client certificate is offered. Null SecureRandom lets the
            // provider choose its own.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, closing it with the TLS socket when
            // autoClose is true.
            return sslContext.getSocketFactory().createSocket(socket, host, port,
                    autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket from the same context, for the caller to connect.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
