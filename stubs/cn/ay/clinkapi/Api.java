/*
 * Stand-in for the suDun protection SDK's Api (the vendor's SDK is not served). start() accepts
 * any non-empty argument; dunGetClientIP() gives this machine's first non-loopback IPv4 address
 * (127.0.0.1 if none) as a number, first byte highest, and 0 while not started.
 */
package cn.ay.clinkapi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Api {
    private boolean started;

    public int start(String arg) {
        started = arg != null && !arg.isEmpty();
        return started ? 0 : -1;
    }

    public void stop() {
        started = false;
    }

    public long dunGetClientIP() {
        if (!started) {
            return 0;
        }
        byte[] address = {127, 0, 0, 1};
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inet : Collections.list(nif.getInetAddresses())) {
                    if (inet instanceof Inet4Address && !inet.isLoopbackAddress()) {
                        return toNumber(inet.getAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // keep the loopback address
        }
        return toNumber(address);
    }

    private static long toNumber(byte[] address) {
        long ip = 0;
        for (byte b : address) {
            ip = ip * 256 + (b & 0xff);
        }
        return ip;
    }
}
