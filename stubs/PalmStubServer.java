// Stand-in for S3 (PUT and GET /<bucket>/<key>) and the palm API (POST /palm/identify), which
// can't be had here. For LOVE, WISDOM and LIFE, each in its band of rows, the path is the darkest
// pixel of each column that is clearly darker than the band.
// Start: java stubs/PalmStubServer.java [port]   (8099, the app's default)
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class PalmStubServer {
    static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    static final String[] LINES = {"LOVE", "WISDOM", "LIFE"};

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = new byte[0];
            int code = 200;
            if (exchange.getRequestMethod().equals("PUT")) {
                // Any PUT is stored under its full path with no credential check and no check that
                // the bucket exists, unlike S3, which verifies the request's authorization and
                // answers 404 for a missing bucket.
                objects.put(path, body);
            } else if (exchange.getRequestMethod().equals("GET") && objects.containsKey(path)) {
                answer = objects.get(path);
            } else if (path.equals("/palm/identify")) {
                answer = identify(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else {
                // Any other request gets a 404 with an empty body, while S3 error responses carry
                // an XML error document.
                code = 404;
            }
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("PalmStubServer on 127.0.0.1:" + port);
    }

    static String identify(String request) throws IOException {
        byte[] stored = objects.get("/" + field(request, "bucket") + "/" + field(request, "key"));
        BufferedImage image = stored == null ? null : ImageIO.read(new ByteArrayInputStream(stored));
        if (image == null) return status("NOT_FOUND", false) + "}";
        int w = image.getWidth(), h = image.getHeight();
        StringBuilder infos = new StringBuilder();
        for (int line = 0; line < 3; line++) {
            int top = h * (line + 1) / 5, bottom = h * (line + 2) / 5;
            double mean = 0;
            for (int y = top; y < bottom; y++) for (int x = 0; x < w; x++) mean += luma(image, x, y);
            mean /= (double) w * (bottom - top);
            StringBuilder points = new StringBuilder();
            int found = 0;
            double depth = 0;
            for (int x = 0; x < w; x++) {
                int darkest = top, least = 255;
                for (int y = top; y < bottom; y++) {
                    int l = luma(image, x, y);
                    if (l < least) {
                        least = l;
                        darkest = y;
                    }
                }
                double d = mean - least;
                if (d < 40) continue;
                points.append(found++ == 0 ? "" : ",").append("[").append(x).append(",").append(darkest).append("]");
                depth += d;
            }
            if (found == 0) return status("DECTECT_FAIL", false) + "}";
            double cover = (double) found / w;
            double score = Math.round(10 * (40 + 45 * cover + Math.min(14, depth / found / 10))) / 10.0;
            infos.append(line == 0 ? "" : ",").append(String.format(
                "{\"hand_line\":\"%s\",\"totalScore\":%s,\"contents\":[\"Your %s line runs across %d%% of your palm.\"],\"points\":[%s]}",
                LINES[line], score, LINES[line].toLowerCase(), Math.round(cover * 100), points));
        }
        return status("SUCCESS", true) + ",\"handle_infos\":[" + infos + "]}";
    }

    static String status(String code, boolean success) {
        return "{\"status_result\":{\"status_code\":\"" + code + "\",\"isSuccess\":" + success + "}";
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static int luma(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        return ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
    }
}
