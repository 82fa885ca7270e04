/*
 * Stand-in for the HTTP verification service that the library talks to, which can't be had here.
 * JDK only; start it with: java stubs/VerificationServer.java PORT KEY_ID SECRET
 *
 * It listens on 127.0.0.1, checks each request's "TV <keyId>:<signature>" header, keeps images, jobs
 * and transactions in memory, and encrypts every answer as the service does. The service's
 * recognition can't be rebuilt, so results follow plain rules on the input: faces match when both
 * images have the same bytes; liveness holds for two or more images, all different; an image is
 * sane when it is a JPEG; a card is tampered with when the second image equals it; card information
 * is the "key: value" lines of the card image read as text. A polled job on an empty image fails.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VerificationServer {

    private static final String[] POLLED_PATHS = {"/v1/compare_faces", "/v1/read_id_card_info",
            "/v1/verify_face_liveness", "/v1/verify_portrait_sanity", "/v1/verify_id_card_sanity"};
    private static final Pattern CARD_LINE = Pattern.compile("^\\s*([^:\\r\\n]+?)\\s*:\\s*(.*?)\\s*$", Pattern.MULTILINE);

    private final String mKeyId;
    private final String mSecret;
    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private final Map<String, Job> mJobs = new HashMap<>();
    private final Map<String, Map<String, Object>> mTransactions = new HashMap<>();
    private final Map<String, String> mChannels = new HashMap<>();
    private int mLastId;
    private volatile String mLastLine;

    public static void main(String[] args) throws IOException {
        VerificationServer server = new VerificationServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Verification stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    /**
     * Starts at once; port 0 takes a free one.
     */
    public VerificationServer(int port, String keyId, String secret) throws IOException {
        mKeyId = keyId;
        mSecret = secret;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The line printed for the latest request: method, path, status and its X-TV-* headers.
     */
    public String getLastLine() {
        return mLastLine;
    }

    private void respond(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        String type = "application/json";
        Object answer;
        try {
            checkSignature(exchange, method, path);
            Object data = route(method, path, exchange);
            type = data instanceof byte[] ? "image/jpeg" : type;
            answer = data instanceof byte[] ? data : object("data", data);
        } catch (Failure failure) {
            status = failure.mStatus;
            answer = object("errors", Arrays.asList(failure.mError));
        } catch (RuntimeException e) {
            status = 400;
            answer = object("errors", Arrays.asList(error("invalid_input", "Request could not be read: " + e, null)));
        }
        byte[] body = encrypt(answer instanceof byte[] ? (byte[]) answer : toJson(answer).getBytes(StandardCharsets.UTF_8));
        StringBuilder line = new StringBuilder(method + " " + path + " " + status);
        for (Map.Entry<String, List<String>> header : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
            if (header.getKey().toLowerCase().startsWith("x-tv-")) {
                line.append(' ').append(header.getKey().toLowerCase()).append('=').append(header.getValue().get(0));
            }
        }
        mLastLine = line.toString();
        System.out.println(mLastLine);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();

    }

    private void checkSignature(HttpExchange exchange, String method, String path) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String timestamp = exchange.getRequestHeaders().getFirst("X-TV-Timestamp");
        String expected = "TV " + mKeyId + ":" + sign(method + path + timestamp);
        if (authorization == null || timestamp == null || !MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), authorization.getBytes(StandardCharsets.UTF_8))) {
            throw new Failure(401, error("unauthorized", "Wrong key id or signature", null));
        }
    }

    private Object route(String method, String path, HttpExchange exchange) throws Failure, IOException {
        if ("GET".equals(method)) {
            if (path.equals("/v1/client_settings")) {
                return object("settings", object("api_key_id", mKeyId));
            }
            int slash = path.lastIndexOf('/');
            String base = path.substring(0, slash);
            String id = path.substring(slash + 1);
            if (base.equals("/v1/images")) {
                return image(id);
            }
            if (Arrays.asList(POLLED_PATHS).contains(base)) {
                return check(base, id);
            }
        } else if ("POST".equals(method)) {
            if (path.equals("/v1/images")) {
                return upload(exchange);
            }
            byte[] body = read(exchange.getRequestBody());
            Map<String, Object> in = asMap(new JsonReader(new String(body, StandardCharsets.UTF_8)).value());
            if (Arrays.asList(POLLED_PATHS).contains(path)) {
                return submit(path, in);
            }
            if (path.startsWith("/v1/transactions/") && path.endsWith("/finish")) {
                return finishTransaction(path.substring("/v1/transactions/".length(), path.length() - "/finish".length()));
            }
            switch (path) {
                case "/v1/transactions":
                    return startTransaction(in);
                case "/v1/verify_face_liveness_sync":
                    List<byte[]> images = new ArrayList<>();
                    List<String> ids = new ArrayList<>();
                    for (Object image : asList(in.get("images"))) {
                        images.add(syncImage(image));
                        ids.add((String) asMap(image).get("id"));
                    }
                    return liveness(ids, images);
                case "/v1/compare_faces_sync":
                    return compare(syncImage(in.get("image1")), syncImage(in.get("image2")));
                case "/v1/verify_id_card_sanity_sync":
                    return sanity("card_sanity", syncImage(in.get("image1")));
                case "/v1/verify_portrait_sanity_sync":
                    return sanity("portrait_sanity", syncImage(in.get("image")));
                case "/v1/read_id_card_info_sync":
                    return cardInformation(syncImage(in.get("image1")),
                            in.get("image2") == null ? null : syncImage(in.get("image2")));
                case "/v1/detect_id_card_tampering_sync":
                    return tampering(syncImage(in.get("image")),
                            in.get("image2") == null ? null : syncImage(in.get("image2")));
                default:
                    break;
            }
        }
        throw notFound("No such path: " + method + " " + path);
    }

    private Map<String, Object> upload(HttpExchange exchange) throws Failure, IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            throw invalid("An upload is a multipart form");
        }
        String delimiter = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(delimiter))) {
            int end = part.indexOf("\r\n\r\n");
            if (end >= 0 && part.substring(0, end).contains(" name=\"file\"")) {
                String id = "img-" + (++mLastId);
                mImages.put(id, part.substring(end + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1));
                return object("image_id", id);
            }
        }
        throw invalid("An upload needs a file");
    }

    private byte[] image(String id) throws Failure {
        if (id == null) {
            throw invalid("An image id is needed");
        }
        byte[] image = mImages.get(id);
        if (image == null) {
            throw new Failure(404, error("image_not_found", "Image not found", object("image_id", id)));
        }
        return image;
    }

    /**
     * A TVSyncImage, given by the id of an uploaded image or inline as base64.
     */
    private byte[] syncImage(Object value) throws Failure {
        Map<String, Object> image = asMap(value);
        byte[] bytes = image.get("id") != null ? image((String) image.get("id"))
                : Base64.getDecoder().decode(String.valueOf(image.get("base64") == null ? "" : image.get("base64")));
        if (bytes.length == 0) {
            throw invalid("The image is empty");
        }
        return bytes;
    }

    private Map<String, Object> submit(String path, Map<String, Object> in) throws Failure {
        List<byte[]> images = new ArrayList<>();
        Map<String, Object> result;
        if (path.equals("/v1/compare_faces")) {
            images.add(image((String) in.get("image1_id")));
            images.add(image((String) in.get("image2_id")));
            result = compare(images.get(0), images.get(1));
        } else if (path.equals("/v1/read_id_card_info")) {
            images.add(image((String) in.get("image1_id")));
            if (in.get("image2_id") != null) {
                images.add(image((String) in.get("image2_id")));
            }
            result = cardInformation(images.get(0), images.size() > 1 ? images.get(1) : null);
        } else if (path.equals("/v1/verify_face_liveness")) {
            List<String> ids = new ArrayList<>();
            for (Object id : asList(in.get("image_ids"))) {
                ids.add((String) id);
                images.add(image((String) id));
            }
            result = liveness(ids, images);
        } else {
            // Both sanity checks answer under "portrait_sanity" when polled.
            images.add(image((String) in.get("image_id")));
            result = sanity("portrait_sanity", images.get(0));
        }
        for (byte[] image : images) {
            if (image.length == 0) {
                result = object("status", "failure");
            }
        }
        String requestId = "req-" + (++mLastId);
        mJobs.put(requestId, new Job(path, result));
        return object("request_id", requestId);
    }

    private Map<String, Object> check(String path, String requestId) throws Failure {
        Job job = mJobs.get(requestId);
        if (job == null || !job.mPath.equals(path)) {
            throw notFound("No such request: " + requestId);
        }
        return job.mChecks++ == 0 ? object("status", "processing") : job.mResult;
    }

    /**
     * Faces match only on byte-for-byte equality here. A face comparison service judges likeness,
     * so two different photos of one person never match in this class.
     */
    private Map<String, Object> compare(byte[] image1, byte[] image2) {
        return verdict("is_matched", Arrays.equals(image1, image2));
    }

    private Map<String, Object> liveness(List<String> ids, List<byte[]> images) {
        boolean live = images.size() >= 2;
        for (int i = 0; i < images.size(); i++) {
            for (int j = i + 1; j < images.size(); j++) {
                live &= !Arrays.equals(images.get(i), images.get(j));
            }
        }
        List<Object> perImage = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> one = verdict("is_live", live);
            one.put("id", id);
            perImage.add(one);
        }
        Map<String, Object> result = verdict("is_live", live);
        result.put("images", perImage);
        return result;
    }

    private Map<String, Object> sanity(String key, byte[] image) {
        // Sanity is only a check for the two-byte JPEG start marker, with no judgement of image
        // quality; any JPEG passes.
        boolean good = image.length >= 2 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8;
        Map<String, Object> result = object("status", "success");
        result.put(key, verdict("is_good", good));
        return result;
    }

    private Map<String, Object> tampering(byte[] card, byte[] second) {
        return verdict("is_tampered", Arrays.equals(card, second));
    }

    /**
     * A yes-or-no result with its score.
     */
    private static Map<String, Object> verdict(String key, boolean value) {
        Map<String, Object> result = object("status", "success");
        result.put(key, value);
        result.put("score", value ? 1.0 : 0.0);
        return result;
    }

    private Map<String, Object> cardInformation(byte[] front, byte[] back) {
        Map<String, Object> information = new LinkedHashMap<>();
        for (byte[] side : new byte[][] {front, back == null ? new byte[0] : back}) {
            Matcher line = CARD_LINE.matcher(new String(side, StandardCharsets.UTF_8));
            while (line.find()) {
                information.put(line.group(1), line.group(2));
            }
        }
        Map<String, Object> result = object("status", "success");
        result.put("card_information", information);
        return result;
    }

    private Map<String, Object> startTransaction(Map<String, Object> in) {
        String channelName = String.valueOf(in.get("channel_name"));
        if (!mChannels.containsKey(channelName)) {
            mChannels.put(channelName, "ch-" + (mChannels.size() + 1));
        }
        Map<String, Object> transaction = object("id", "txn-" + (++mLastId));
        transaction.put("reference_id", in.get("reference_id"));
        transaction.put("channel_id", mChannels.get(channelName));
        transaction.put("status", "started");
        mTransactions.put((String) transaction.get("id"), transaction);
        return transaction;
    }

    private Map<String, Object> finishTransaction(String id) throws Failure {
        Map<String, Object> transaction = mTransactions.get(id);
        if (transaction == null) {
            throw notFound("No such transaction: " + id);
        }
        transaction.put("status", "finished");
        return transaction;
    }

    private String sign(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 16 random IV bytes, then the AES/CBC/PKCS5Padding ciphertext; the key is SHA-256 of the secret.
     */
    private byte[] encrypt(byte[] plain) {
        try {
            byte[] iv = new byte[16];
            mRandom.nextBytes(iv);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(mSecret.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher.doFinal(plain));
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, Object> object(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static Map<String, Object> error(String code, String message, Object detail) {
        Map<String, Object> error = object("code", code);
        error.put("message", message);
        if (detail != null) {
            error.put("detail", detail);
        }
        return error;
    }

    private static Failure invalid(String message) {
        return new Failure(400, error("invalid_input", message, null));
    }

    private static Failure notFound(String message) {
        return new Failure(404, error("not_found", message, null));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) throws Failure {
        if (!(value instanceof Map)) {
            throw invalid("A JSON object was expected");
        }
        return (Map<String, Object>) value;
    }

    private static List<?> asList(Object value) throws Failure {
        if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
            throw invalid("A list of images is needed");
        }
        return (List<?>) value;
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Collection) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Collection<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(toJson(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    /**
     * An error answer: its status and the entry of its "errors" list.
     */
    private static class Failure extends Exception {
        final int mStatus;
        final Map<String, Object> mError;

        Failure(int status, Map<String, Object> error) {
            super(String.valueOf(error.get("message")));
            mStatus = status;
            mError = error;
        }
    }

    /**
     * A submitted job: answers "processing" to its first check, then its result.
     */
    private static class Job {
        final String mPath;
        final Map<String, Object> mResult;
        int mChecks;

        Job(String path, Map<String, Object> result) {
            mPath = path;
            mResult = result;
        }
    }

    /**
     * Reads JSON into maps, lists, strings, doubles, booleans and nulls.
     */
    private static class JsonReader {
        private final String mText;
        private int mPos;

        JsonReader(String text) {
            mText = text;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                mPos++;
                Map<String, Object> map = new LinkedHashMap<>();
                while (next() != '}') {
                    if (mText.charAt(mPos) == ',') {
                        mPos++;
                    }
                    String key = (String) value();
                    expect(':');
                    map.put(key, value());
                }
                mPos++;
                return map;
            }
            if (c == '[') {
                mPos++;
                List<Object> list = new ArrayList<>();
                while (next() != ']') {
                    if (mText.charAt(mPos) == ',') {
                        mPos++;
                    }
                    list.add(value());
                }
                mPos++;
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (mPos++; (c = mText.charAt(mPos++)) != '"'; ) {
                    if (c == '\\') {
                        c = mText.charAt(mPos++);
                        int at = "bfnrt".indexOf(c);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
                            mPos += 4;
                        } else if (at >= 0) {
                            c = "\b\f\n\r\t".charAt(at);
                        }
                    }
                    out.append(c);
                }
                return out.toString();
            }
            int start = mPos;
            while (mPos < mText.length() && ",}] \t\r\n".indexOf(mText.charAt(mPos)) < 0) {
                mPos++;
            }
            String word = mText.substring(start, mPos);
            return word.equals("null") ? null : word.equals("true") || word.equals("false")
                    ? Boolean.valueOf(word) : (Object) Double.valueOf(word);
        }

        private char next() {
            while (Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
            return mText.charAt(mPos);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("Expected " + c + " at " + mPos);
            }
            mPos++;
        }
    }
}
