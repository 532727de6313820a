/*
 * Stand-in for the payment server that CheckoutActivity posts to
 * (https://pagamentos.example/processar_pagamento.php), a billing service that can't be had here.
 * A small HTTP server on 127.0.0.1 that answers from the posted JSON: an error when the cart is
 * empty or the CPF is missing, else a PIX code text carrying the sum of carrinho[].preco and a PNG
 * QR code of that text. It never says that a charge is paid. The tests only: start() also routes
 * https://pagamentos.example/ in this JVM to it.
 */
package pagamentos;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

public final class PaymentServer {

    private static final String PORT_PROPERTY = "pagamentos.porta";

    private final HttpServer server;

    private PaymentServer(HttpServer server) {
        this.server = server;
    }

    public static synchronized PaymentServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/processar_pagamento.php", PaymentServer::answer);
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        // A JVM takes one factory; the flag is a system property because each Robolectric
        // sandbox loads this class anew.
        if (System.getProperty("pagamentos.roteado") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Route() : null);
            System.setProperty("pagamentos.roteado", "sim");
        }
        return new PaymentServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = reply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).toString();
        } catch (Exception e) {
            reply = "{\"status\":\"error\",\"message\":\"Pedido inválido\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject reply(String request) throws Exception {
        JSONObject order = new JSONObject(request);
        JSONArray cart = order.optJSONArray("carrinho");
        if (cart == null || cart.length() == 0) {
            return new JSONObject().put("status", "error").put("message", "Carrinho vazio");
        }
        if (order.optString("cpf", "").isEmpty()) {
            return new JSONObject().put("status", "error").put("message", "CPF obrigatório");
        }
        double total = 0;
        for (int i = 0; i < cart.length(); i++) {
            total += cart.getJSONObject(i).getDouble("preco");
        }
        String pix = pixCode(total);
        return new JSONObject().put("status", "success").put("qr_code_texto", pix).put("qr_code_base64", qrPng(pix));
    }

    /** A PIX "copia e cola" text (EMV BR Code): each field is id, two-digit length, value; CRC16 last. */
    private static String pixCode(double total) {
        String payload = field("00", "01")
                + field("26", field("00", "br.gov.bcb.pix") + field("01", "pagamentos@adegaselect.example"))
                + field("52", "0000") + field("53", "986")
                + field("54", String.format(Locale.ROOT, "%.2f", total))
                + field("58", "BR") + field("59", "ADEGA SELECT") + field("60", "FORTALEZA")
                + field("62", field("05", "***")) + "6304";
        return payload + String.format("%04X", crc16(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String field(String id, String value) {
        return id + String.format("%02d", value.length()) + value;
    }

    /** CRC-16/CCITT-FALSE, as the BR Code asks. */
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static String qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** Sends https://pagamentos.example/… to the stand-in's port on this machine. */
    private static final class Route extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // Once start() has set the factory, every https URL in this JVM comes here, so any
            // host other than pagamentos.example fails with this IOException, whereas the JDK's
            // own https handler would open a real connection.
            if (!"pagamentos.example".equals(url.getHost())) {
                throw new IOException("Only pagamentos.example is routed in the tests: " + url);
            }
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
            return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
        }
    }
}
