// Stand-in for a barcode reader (not a real device), on loopback: answers DMCC commands with their
// id and status 0, keeps SET values for GET (a name never set: status 100), and on TRIGGER ON sends
// the results of the next code it was given. Start: java stubs/servers/DmccReader.java <port> <code>...
package servers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class DmccReader {
    private static final Pattern COMMAND = Pattern.compile("\\|\\|\\d?:(\\d+)(?:;[01])?>(.*)");
    private final ServerSocket server;
    private final Queue<String> codes;
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private int nextResultId = 1;

    public DmccReader(int port, String... codes) throws IOException {
        this.codes = new ConcurrentLinkedQueue<>(Arrays.asList(codes));
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                String frame = line.toString(StandardCharsets.US_ASCII).replaceAll("\r$", "");
                line.reset();
                Matcher m = COMMAND.matcher(frame);
                if (m.matches()) {
                    answer(out, m.group(1), m.group(2).trim());
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized void answer(OutputStream out, String commandId, String command) throws IOException {
        String[] words = command.split("\\s+", 3);
        String verb = words[0].toUpperCase();
        String name = words.length > 1 ? words[1].toUpperCase() : "";
        if (verb.equals("SET") && words.length > 2) {
            settings.put(name, words[2]);
            send(out, "||:" + commandId + "[0]", null);
        } else if (verb.equals("GET") && settings.containsKey(name)) {
            send(out, "||:" + commandId + "[0]" + escape(settings.get(name)), null);
        } else if (verb.equals("GET")) {
            send(out, "||:" + commandId + "[100]", null);
        } else {
            send(out, "||:" + commandId + "[0]", null);
            String code = verb.equals("TRIGGER") && name.equals("ON") ? codes.poll() : null;
            if (code != null) {
                sendResults(out, nextResultId++, code);
            }
        }
    }

    private void sendResults(OutputStream out, int id, String code) throws IOException {
        String header = "||::" + id + "[0]";
        send(out, header + "READ_STRING " + escape(code), null);
        send(out, header + "READ_XML " + escape("<result id=\"" + id + "\"><image id=\"" + id + "\"/><full_string>" + code
                + "</full_string></result>"), null);
        byte[] png = image(code);
        send(out, header + "IMAGE " + png.length, png);
        send(out, header + "IMAGE_GRAPHICS " + escape("<svg><image id=\"" + id + "\"/><result id=\"" + id + "\"/></svg>"), null);
    }

    /** A bar pattern of the code's bits, 2 pixels a bit, 20 high. */
    private static byte[] image(String code) throws IOException {
        byte[] bits = code.getBytes(StandardCharsets.UTF_8);
        BufferedImage img = new BufferedImage(bits.length * 16, 20, BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < img.getWidth(); x++) {
            boolean black = ((bits[x / 16] >> (7 - (x % 16) / 2)) & 1) == 1;
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, black ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private static String escape(String payload) {
        return payload.replace("\\", "\\\\").replace("|", "\\|").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static void send(OutputStream out, String frame, byte[] binary) throws IOException {
        out.write((frame + "\r\n").getBytes(StandardCharsets.US_ASCII));
        if (binary != null) {
            out.write(binary);
        }
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        DmccReader reader = new DmccReader(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("DMCC reader stand-in on 127.0.0.1:" + reader.getPort());
    }
}
