/*
 * Builds TLS sockets from a context whose only trust manager accepts every certificate chain, then
 * hands each socket-factory call to the factory that context produces. All methods use the factory
 * stored by the constructor.
 */
package com.selnolia.jload.load;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// SSL sockets that accept every server certificate (ssl.relaxCertChecking=true)
public class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * Set once by the constructor; every method below forwards to it.
     */
    private SSLSocketFactory factory;

    public MySSLSocketFactory() {
        // The check methods are empty and throw nothing, so any client or server chain passes; the
        // issuer list is empty.
        TrustManager[] trustAll = { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } };
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers and null randomness let the platform defaults apply.
            ctx.init(null, trustAll, null);
            factory = ctx.getSocketFactory();
        }
        catch (GeneralSecurityException e) {
            // Turns the checked failure into an unchecked one, keeping only its message text, not
            // the cause.
            throw new RuntimeException(e.toString());
        }
    }

    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }

}
