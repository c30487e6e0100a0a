package standin.server;

import android.graphics.Rect;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.BoundingPoly;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.FaceAnnotation;
import com.google.api.services.vision.v1.model.Landmark;
import com.google.api.services.vision.v1.model.Position;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;
import com.google.api.services.vision.v1.model.Vertex;
import com.google.api.services.vision.v1.model.WebDetection;
import com.google.api.services.vision.v1.model.WebEntity;
import com.google.api.services.vision.v1.model.WebImage;
import com.google.api.services.vision.v1.model.WebLabel;
import com.google.api.services.vision.v1.model.WebPage;
import com.google.mlkit.vision.face.FaceDetector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import standin.ImageRegions;
import standin.Tesseract;

/**
 * Stand-in of the Cloud Vision server, for tests and tries only: the JDK's HttpServer on 127.0.0.1
 * at a free port, answering POST v1/images:annotate as the client library sends it. Each image is
 * decoded with ImageIO and every requested feature is answered from its foreground regions
 * (ImageRegions): boxes named by their colour, scores from their share of the image. A malformed
 * request gets an error status with a Google JSON error body. Point the app at it with the system
 * property vision.root.url = url(). One method a feature; add more in annotate's switch. Text is
 * read by Debian's tesseract (standin.Tesseract). With no web to search, web detection finds each
 * image on this server itself: it serves every image it was sent, and a page showing it.
 */
public final class VisionServer {
    private static final GsonFactory JSON = GsonFactory.getDefaultInstance();
    /** The server's own default when a feature asks for no maximum. */
    private static final int DEFAULT_MAX_RESULTS = 10;
    /** Likelihoods from the least to the most likely. */
    private static final String[] LIKELIHOODS = {"VERY_UNLIKELY", "UNLIKELY", "POSSIBLE", "LIKELY", "VERY_LIKELY"};
    /** The images sent for web detection, by name, served back under images/ and pages/. */
    private static final Map<String, byte[]> SENT = new ConcurrentHashMap<>();

    private final HttpServer server;

    private VisionServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static VisionServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", VisionServer::handle);
        server.start();
        return new VisionServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The root URL, as the client's setRootUrl takes it. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts a server by hand and prints its root URL; it runs until the process is ended. */
    public static void main(String[] args) throws IOException {
        System.out.println("Vision stand-in at " + start().url() + " (-Dvision.root.url=...)");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] sent = SENT.get(path.substring(path.lastIndexOf('/') + 1));
            if ("GET".equals(exchange.getRequestMethod()) && sent != null && path.startsWith("/images/")) {
                send(exchange, 200, "image/jpeg", sent);
                return;
            } else if ("GET".equals(exchange.getRequestMethod()) && sent != null && path.startsWith("/pages/")) {
                String name = path.substring("/pages/".length());
                send(exchange, 200, "text/html; charset=UTF-8", ("<html><head><title>" + name + "</title></head><body><img src=\"/images/"
                        + name + "\"></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())
                    || !exchange.getRequestURI().getPath().equals("/v1/images:annotate")) {
                send(exchange, 404, error(404, "NOT_FOUND", "notFound", "Not found: " + exchange.getRequestURI().getPath()));
                return;
            }
            BatchAnnotateImagesRequest batch;
            try {
                batch = JSON.fromInputStream(exchange.getRequestBody(), StandardCharsets.UTF_8, BatchAnnotateImagesRequest.class);
            } catch (IOException | RuntimeException e) {
                throw new IllegalArgumentException("Invalid JSON payload received. " + e.getMessage());
            }
            if (batch == null || batch.getRequests() == null || batch.getRequests().isEmpty()) {
                throw new IllegalArgumentException("No requests specified.");
            }
            List<AnnotateImageResponse> responses = new ArrayList<>();
            for (AnnotateImageRequest request : batch.getRequests()) {
                responses.add(annotate(request, "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/"));
            }
            send(exchange, 200, JSON.toString(new BatchAnnotateImagesResponse().setResponses(responses)));
        } catch (IllegalArgumentException e) {
            send(exchange, 400, error(400, "INVALID_ARGUMENT", "badRequest", e.getMessage()));
        } catch (UncheckedIOException e) {
            send(exchange, 500, error(500, "INTERNAL", "backendError", e.getMessage()));
        }
    }

    /** The pixels of one request's image, decoded once for all its features. */
    static final class Picture {
        final byte[] bytes;
        final int width, height;
        final int[] argb;

        Picture(byte[] bytes, BufferedImage image) {
            this.bytes = bytes;
            width = image.getWidth();
            height = image.getHeight();
            argb = image.getRGB(0, 0, width, height, null, 0, width);
        }
    }

    private static AnnotateImageResponse annotate(AnnotateImageRequest request, String root) {
        if (request.getImage() == null || request.getImage().getContent() == null) {
            throw new IllegalArgumentException("No image content.");
        }
        byte[] bytes = request.getImage().decodeContent();
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            image = null;
        }
        if (image == null || request.getFeatures() == null || request.getFeatures().isEmpty()) {
            throw new IllegalArgumentException(image == null ? "Bad image data." : "No features specified.");
        }
        Picture picture = new Picture(bytes, image);
        AnnotateImageResponse response = new AnnotateImageResponse();
        for (Feature feature : request.getFeatures()) {
            int max = feature.getMaxResults() == null || feature.getMaxResults() <= 0
                    ? DEFAULT_MAX_RESULTS : feature.getMaxResults();
            String type = String.valueOf(feature.getType());
            switch (type) {
                case "LABEL_DETECTION":
                    response.setLabelAnnotations(orNull(labels(picture, max)));
                    break;
                case "LOGO_DETECTION":
                    response.setLogoAnnotations(orNull(logos(picture, max)));
                    break;
                case "LANDMARK_DETECTION":
                    response.setLandmarkAnnotations(orNull(landmarks(picture, max)));
                    break;
                case "FACE_DETECTION":
                    response.setFaceAnnotations(orNull(faces(picture, max)));
                    break;
                case "TEXT_DETECTION":
                    text(picture, response);
                    break;
                case "WEB_DETECTION":
                    response.setWebDetection(web(picture, max, root));
                    break;
                case "SAFE_SEARCH_DETECTION":
                    response.setSafeSearchAnnotation(safeSearch(picture));
                    break;
                default:
                    throw new IllegalArgumentException("Invalid value at 'requests[0].features[0].type' (" + type + ")");
            }
        }
        return response;
    }

    /** One label a colour: the largest region of that colour gives its box and score. */
    private static List<EntityAnnotation> labels(Picture picture, int max) {
        List<EntityAnnotation> labels = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (ImageRegions.Region region : ImageRegions.regions(picture.argb, picture.width, picture.height)) {
            if (labels.size() < max && names.add(region.name)) {
                labels.add(entity(region, region.name));
            }
        }
        return labels;
    }

    /** Every region is a logo named by its colour, in English. */
    private static List<EntityAnnotation> logos(Picture picture, int max) {
        List<EntityAnnotation> logos = new ArrayList<>();
        for (ImageRegions.Region region : ImageRegions.regions(picture.argb, picture.width, picture.height)) {
            if (logos.size() < max) {
                logos.add(entity(region, region.name + " logo").setLocale("en"));
            }
        }
        return logos;
    }

    /**
     * The text as tesseract reads it: first the whole of it, in English, then each word, each with
     * its box. Nothing read leaves them out.
     */
    private static void text(Picture picture, AnnotateImageResponse response) {
        Tesseract.Result result;
        try {
            result = Tesseract.recognize(picture.argb, picture.width, picture.height);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Tesseract.Word> words = result.words();
        if (words.isEmpty()) {
            return;
        }
        List<EntityAnnotation> texts = new ArrayList<>();
        int left = picture.width, top = picture.height, right = 0, bottom = 0;
        for (Tesseract.Word word : words) {
            texts.add(new EntityAnnotation().setDescription(word.text).setBoundingPoly(box(word.left, word.top, word.right, word.bottom)));
            left = Math.min(left, word.left);
            top = Math.min(top, word.top);
            right = Math.max(right, word.right);
            bottom = Math.max(bottom, word.bottom);
        }
        texts.add(0, new EntityAnnotation().setDescription(result.text()).setLocale("en").setBoundingPoly(box(left, top, right, bottom)));
        response.setTextAnnotations(texts);
    }

    /**
     * Web entities as labels are found (one a colour); the largest region's colour is the best
     * guess; the image itself, kept and served here, is the full matching image, and a page of this
     * server showing it the page with a matching image. A plain image is still found on the web.
     */
    private static WebDetection web(Picture picture, int max, String root) {
        List<WebEntity> entities = new ArrayList<>();
        for (EntityAnnotation label : labels(picture, max)) {
            entities.add(new WebEntity().setDescription(label.getDescription()).setScore(label.getScore()));
        }
        String name = Integer.toHexString(Arrays.hashCode(picture.bytes)) + ".jpg";
        SENT.put(name, picture.bytes);
        List<WebImage> images = Arrays.asList(new WebImage().setUrl(root + "images/" + name).setScore(1f));
        return new WebDetection().setWebEntities(orNull(entities))
                .setBestGuessLabels(entities.isEmpty() ? null : Arrays.asList(new WebLabel().setLabel(entities.get(0).getDescription()).setLanguageCode("en")))
                .setFullMatchingImages(images)
                .setPagesWithMatchingImages(Arrays.asList(new WebPage().setUrl(root + "pages/" + name).setPageTitle(name)
                        .setScore(1f).setFullMatchingImages(images)));
    }

    /** Every region is a landmark named by its colour, with its box. */
    private static List<EntityAnnotation> landmarks(Picture picture, int max) {
        List<EntityAnnotation> landmarks = new ArrayList<>();
        for (ImageRegions.Region region : ImageRegions.regions(picture.argb, picture.width, picture.height)) {
            if (landmarks.size() < max) {
                landmarks.add(entity(region, region.name + " landmark"));
            }
        }
        return landmarks;
    }

    /** Face landmark types with their place in the face box (x, y as shares of its width and height). */
    private static final String[] FACE_POINTS = {"LEFT_EYE", "RIGHT_EYE", "MIDPOINT_BETWEEN_EYES", "FOREHEAD_GLABELLA",
            "NOSE_TIP", "NOSE_BOTTOM_CENTER", "MOUTH_LEFT", "MOUTH_RIGHT", "MOUTH_CENTER", "UPPER_LIP", "LOWER_LIP",
            "CHIN_GNATHION", "LEFT_EAR_TRAGION", "RIGHT_EAR_TRAGION"};
    private static final float[] FACE_PLACES = {0.68f, 0.4f, 0.32f, 0.4f, 0.5f, 0.4f, 0.5f, 0.3f, 0.5f, 0.55f,
            0.5f, 0.6f, 0.62f, 0.75f, 0.38f, 0.75f, 0.5f, 0.75f, 0.5f, 0.72f, 0.5f, 0.78f, 0.5f, 0.95f, 0.95f, 0.5f,
            0.05f, 0.5f};

    /**
     * Every region is a face: its box, landmarks at fixed points of it, likelihoods from its pixels
     * (joy: the mouth band unlike the face's colour; surprise: the eyes; anger and sorrow: a red or
     * blue face; under-exposed: a dark one; headwear: foreground just above the box; no blur is
     * seen), pan and tilt by how far the box stands from the image's centre.
     */
    private static List<FaceAnnotation> faces(Picture picture, int max) {
        List<FaceAnnotation> faces = new ArrayList<>();
        int background = ImageRegions.background(picture.argb, picture.width, picture.height);
        for (ImageRegions.Region region : ImageRegions.regions(picture.argb, picture.width, picture.height)) {
            if (faces.size() == max) {
                break;
            }
            int w = region.right - region.left, h = region.bottom - region.top;
            List<Landmark> points = new ArrayList<>();
            for (int t = 0; t < FACE_POINTS.length; t++) {
                points.add(new Landmark().setType(FACE_POINTS[t]).setPosition(new Position()
                        .setX(region.left + FACE_PLACES[2 * t] * w).setY(region.top + FACE_PLACES[2 * t + 1] * h).setZ(0f)));
            }
            int r = region.color >> 16 & 0xff, g = region.color >> 8 & 0xff, b = region.color & 0xff;
            float eyes = unlike(picture, region.color, region.left + w / 4, region.top + h * 3 / 10, w / 2, h / 5);
            int headTop = Math.max(0, region.top - h / 4);
            faces.add(new FaceAnnotation().setFdBoundingPoly(box(region))
                    .setBoundingPoly(box(region.left, headTop, region.right, region.bottom))
                    .setLandmarks(points)
                    .setRollAngle(0f)
                    .setPanAngle(60 * ((region.left + region.right) / 2f / picture.width - 0.5f))
                    .setTiltAngle(60 * (0.5f - (region.top + region.bottom) / 2f / picture.height))
                    .setDetectionConfidence(Math.min(1f, 0.5f + region.share))
                    .setLandmarkingConfidence(Math.min(1f, 0.5f + region.share))
                    .setJoyLikelihood(likelihood(unlike(picture, region.color, region.left + w * 3 / 10, region.top + h * 7 / 10, w * 2 / 5, h / 10)))
                    .setSurpriseLikelihood(likelihood(eyes))
                    .setAngerLikelihood(likelihood((r - (g + b) / 2f) / 255f))
                    .setSorrowLikelihood(likelihood((b - (r + g) / 2f) / 255f))
                    .setUnderExposedLikelihood(likelihood(1 - Math.max(r, Math.max(g, b)) / 255f))
                    .setHeadwearLikelihood(likelihood(unlike(picture, background, region.left, headTop, w, region.top - headTop)))
                    .setBlurredLikelihood(LIKELIHOODS[0]));
        }
        return faces;
    }

    /** The share of a window's pixels whose colour is far from the given one: FaceDetector's over the whole window. */
    private static float unlike(Picture picture, int color, int left, int top, int width, int height) {
        return FaceDetector.unlike(picture.argb, picture.width, color, new Rect(left, top, left + width, top + height), 0.5f, 0.5f, 0.5f, 0.5f);
    }

    /** A share from 0 to 1 as one of the five likelihoods. */
    private static String likelihood(float share) {
        return LIKELIHOODS[Math.max(0, Math.min(4, (int) (share * 5)))];
    }

    /**
     * Each likelihood from the share of the image that regions of some colours cover: skin-like
     * (orange, pink, brown) for adult and racy, red for violence, cyan and white for medical,
     * grey levels (drawings, print) for spoof. Under 5% is very unlikely, from 50% very likely.
     */
    private static SafeSearchAnnotation safeSearch(Picture picture) {
        List<ImageRegions.Region> regions = ImageRegions.regions(picture.argb, picture.width, picture.height);
        String skin = likelihood(regions, "orange", "pink", "brown");
        return new SafeSearchAnnotation().setAdult(skin).setRacy(skin).setViolence(likelihood(regions, "red"))
                .setMedical(likelihood(regions, "cyan", "white")).setSpoof(likelihood(regions, "black", "gray"));
    }

    private static String likelihood(List<ImageRegions.Region> regions, String... names) {
        float share = 0;
        for (ImageRegions.Region region : regions) {
            share += Arrays.asList(names).contains(region.name) ? region.share : 0;
        }
        return LIKELIHOODS[share < 0.05f ? 0 : share < 0.15f ? 1 : share < 0.3f ? 2 : share < 0.5f ? 3 : 4];
    }

    /** An annotation of a region: its name, its share of the image as score, its box. */
    static EntityAnnotation entity(ImageRegions.Region region, String description) {
        return new EntityAnnotation().setDescription(description).setScore(region.share)
                .setTopicality(region.share).setBoundingPoly(box(region));
    }

    /** The region's box as four vertices, clockwise from the top left. */
    static BoundingPoly box(ImageRegions.Region region) {
        return box(region.left, region.top, region.right, region.bottom);
    }

    static BoundingPoly box(int left, int top, int right, int bottom) {
        return new BoundingPoly().setVertices(Arrays.asList(new Vertex().setX(left).setY(top),
                new Vertex().setX(right).setY(top), new Vertex().setX(right).setY(bottom), new Vertex().setX(left).setY(bottom)));
    }

    /** Like the real server, a feature with nothing found is left out of the response. */
    static <T> List<T> orNull(List<T> list) {
        return list.isEmpty() ? null : list;
    }

    private static String error(int code, String status, String reason, String message) {
        return "{\"error\": {\"code\": " + code + ", \"message\": " + quote(message) + ", \"errors\": [{\"message\": "
                + quote(message) + ", \"domain\": \"global\", \"reason\": \"" + reason + "\"}], \"status\": \"" + status + "\"}}";
    }

    static String quote(String text) {
        return new com.google.gson.Gson().toJson(String.valueOf(text));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
