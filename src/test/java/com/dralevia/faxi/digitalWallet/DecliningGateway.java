package com.dralevia.faxi.digitalWallet;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the payment gateways (Barclaycard ePDQ, PayPal), which are billing services and
 * are not rebuilt: every payment is left unpaid. While installed, the app's own connections to
 * the gateway hosts go through a local proxy on 127.0.0.1 that answers 402 Payment Required, so
 * nothing leaves the machine; {@link #decline} then leads the payment page where the gateway
 * sends an order it declines, its cancel page.
 */
public final class DecliningGateway implements AutoCloseable {

    private final ProxySelector previous = ProxySelector.getDefault();
    private final ServerSocket socket;
    private final Thread answering;

    private DecliningGateway() throws IOException {
        socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        answering = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 402 Payment Required\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    // closed: stop answering
                }
            }
        }, "declining-gateway");
        answering.setDaemon(true);
        answering.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                boolean local = host == null || host.equals("127.0.0.1") || host.equals("localhost");
                return Collections.singletonList(local ? Proxy.NO_PROXY : proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public static DecliningGateway install() throws IOException {
        return new DecliningGateway();
    }

    /** The gateway declines the order posted to orderUrl: the page moves on to its cancel page. */
    public void decline(WebView page, String orderUrl) {
        String cancel = orderUrl.replace("orderstandard.asp", "Order_Cancel.asp");
        shadowOf(page).getWebViewClient().onPageStarted(page, cancel, null);
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previous);
        socket.close();
    }
}
