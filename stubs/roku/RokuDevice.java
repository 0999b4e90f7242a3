// Stand-in for Roku devices (a device is not rebuilt here): a small program that answers SSDP
// M-SEARCH for roku:ecp on a UDP port of 127.0.0.1 and serves Roku's External Control Protocol
// over HTTP on 127.0.0.1, one HTTP port per device. It prints one line for each request.
//
//   java stubs/roku/RokuDevice.java --ssdp 51900 --device 8060,SERIAL1,Den,X1 \
//        --device 8061,SERIAL2,Bedroom,Y2 --channel 12,Netflix --channel 837,YouTube
//
// --device port,serial,name,model (port 0 takes a free one); --channel id,name (every device has
// every channel).
package roku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class RokuDevice {
    /** Every request received, as printed: "serial METHOD /path?query" or "SSDP M-SEARCH st". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> locations = new ArrayList<>();
    private DatagramSocket ssdp;

    public static void main(String[] args) throws IOException {
        start(args);
    }

    public static RokuDevice start(String... args) throws IOException {
        RokuDevice roku = new RokuDevice();
        int ssdpPort = 1900;
        List<String[]> devices = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String[] value = args[i + 1].split(",");
            if (args[i].equals("--ssdp")) ssdpPort = Integer.parseInt(value[0]);
            else if (args[i].equals("--device")) devices.add(value);
            else if (args[i].equals("--channel")) roku.channels.put(value[0], value[1]);
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        for (String[] device : devices) roku.serve(device[0], device[1], device[2], device[3]);
        roku.ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ssdpPort));
        Thread answering = new Thread(roku::answerSearches, "ssdp");
        answering.start();
        System.out.println("Roku stand-in: SSDP on 127.0.0.1:" + ssdpPort + ", devices at " + roku.locations);
        return roku;
    }

    public void stop() {
        ssdp.close();
        for (HttpServer server : servers) server.stop(0);
    }

    private void log(String line) {
        requests.add(line);
        System.out.println(line);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String search = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                String target = "";
                for (String line : search.split("\r\n")) {
                    if (line.toUpperCase().startsWith("ST:")) target = line.substring(3).trim();
                }
                log("SSDP M-SEARCH " + target);
                if (!search.startsWith("M-SEARCH") || !(target.equals("roku:ecp") || target.equals("ssdp:all"))) continue;
                for (String location : locations) {
                    // The answer lacks the USN and Server headers that a Roku sends, so a client
                    // that reads the serial from USN finds none here.
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\nEXT:\r\n"
                            + "LOCATION: " + location + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!ssdp.isClosed()) System.out.println("SSDP error: " + e);
            }
        }
    }

    private void serve(String port, String serial, String name, String model) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            log(serial + " " + exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            String get = exchange.getRequestMethod().equals("GET") ? path : "";
            String post = exchange.getRequestMethod().equals("POST") ? path : "";
            if (get.equals("/query/device-info")) {
                // Only serial, name and model are given here; a Roku's device-info reply carries
                // many more fields.
                reply(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n<serial-number>"
                        + xml(serial) + "</serial-number>\n<user-device-name>" + xml(name) + "</user-device-name>\n<model-name>"
                        + xml(model) + "</model-name>\n</device-info>\n").getBytes(StandardCharsets.UTF_8));
            } else if (get.equals("/query/apps")) {
                StringBuilder apps = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
                for (Map.Entry<String, String> channel : channels.entrySet()) {
                    apps.append("<app id=\"").append(xml(channel.getKey())).append("\" type=\"appl\" version=\"1.0.0\">")
                            .append(xml(channel.getValue())).append("</app>\n");
                }
                reply(exchange, 200, "text/xml", apps.append("</apps>\n").toString().getBytes(StandardCharsets.UTF_8));
            } else if (get.startsWith("/query/icon/") && channels.containsKey(get.substring(12))) {
                reply(exchange, 200, "image/png", icon(get.substring(12)));
            } else if (post.startsWith("/launch/") && !channels.containsKey(post.substring(8))) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else if (post.startsWith("/keypress/") || post.startsWith("/launch/") || post.startsWith("/input")) {
                reply(exchange, 200, "text/plain", new byte[0]);
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
        servers.add(server);
        locations.add("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** A plain square in a colour of the channel's own. */
    private static byte[] icon(String id) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
