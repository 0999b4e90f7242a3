// Stand-in for the Connect SDK's SSDPDiscoveryProvider (not served here): one SSDP M-SEARCH to the
// address in the system property ssdp.address (host:port, by default the multicast group
// 239.255.255.250:1900), collecting the LOCATION of every answer.
package com.connectsdk.discovery.provider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

public class SSDPDiscoveryProvider {
    private static final int WAIT_MILLIS = 1500;

    private final String searchTarget;

    public SSDPDiscoveryProvider(String searchTarget) {
        this.searchTarget = searchTarget;
    }

    /**
     * A blocking search that returns the LOCATION values gathered within 1.5 seconds. The Connect
     * SDK's provider has no such call: it is started and stopped, and it reports what it finds to
     * listeners.
     */
    public Set<String> search() throws IOException {
        String address = System.getProperty("ssdp.address", "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                + searchTarget + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        Set<String> locations = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(request, request.length,
                    InetAddress.getByName(address.substring(0, colon)), Integer.parseInt(address.substring(colon + 1))));
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            byte[] buffer = new byte[2048];
            for (long left = WAIT_MILLIS; left > 0; left = end - System.currentTimeMillis()) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                for (String line : new String(buffer, 0, answer.getLength(), StandardCharsets.US_ASCII).split("\r\n")) {
                    if (line.toUpperCase().startsWith("LOCATION:")) locations.add(line.substring(9).trim());
                }
            }
        }
        return locations;
    }
}
