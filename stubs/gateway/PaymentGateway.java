/*
 * Stand-in for the payment gateway that the project's Retrofit service (rest.GatewayService)
 * calls: a small HTTP server on 127.0.0.1 keeping merchants, operations, BIN rules, saved cards and
 * security tokens in memory. It has its own RSA key pair: the public key goes out in the view
 * settings, the private key decrypts the card data and wallet signatures the app sends. It checks
 * what it is sent (merchant signature key, wallet SHA-512 signatures, Luhn, expiry, security code,
 * brand, operation and amount, plan and quota, the card's limit) and answers from its memory.
 * Hosts and tests start it and point EXTRA_MERCHANT_ENV at url().
 */
package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * Serves a merchant payment API over HTTP on the loopback address, keeping merchants, operations,
 * BIN rules, saved cards, security tokens and per-card spend in maps used only under the instance
 * lock. Each /api/ request is matched to a merchant by its Merchant-Id header, then routed by
 * path; operation and authorize compare the merchant's key, the wallet paths an RSA-encrypted
 * SHA-512 of their fields. A payment needs its operation created first under the same merchant and
 * number, and a token payment also needs the security token issued for that user and device.
 * Uncaught refusals set the HTTP status; caught ones answer 200 with success false.
 */
public final class PaymentGateway {

    /** A merchant the gateway knows, with the services and screen it has set up. */
    public static final class Merchant {
        public final String id;
        public final String signatureKey;
        public boolean wallet = true;
        public boolean planQuota = true;
        public boolean dynamicFields = true;
        /** Default cardholder fields: "1" hidden, "2" visible, "3" editable. */
        public String holderName = "2";
        public String document = "2";
        public String email = "2";
        public List<String> brands = new ArrayList<>(Arrays.asList("VISA", "MASTERCARD", "AMEX", "DINERS_CLUB"));
        public String businessService = "ecommerce";
        public String language = "es";

        Merchant(String id, String signatureKey) {
            this.id = id;
            this.signatureKey = signatureKey;
        }
    }

    /** What the gateway knows of a BIN: its cardholder fields and its plans and quotas. */
    private static final class Bin {
        final String[] fields;
        final List<String[]> plans = new ArrayList<>();

        Bin(String[] fields) {
            this.fields = fields;
        }
    }

    private static final class Operation {
        final JsonObject data;
        final String userCode;
        boolean paid;

        Operation(JsonObject data, String userCode) {
            this.data = data;
            this.userCode = userCode;
        }
    }

    private static final class SavedCard {
        final String merchant;
        final String user;
        final String token = hex(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)).substring(0, 32);
        final String pan;
        final String expiry;
        final String codeHash;
        final String brand;
        final List<String> devices = new ArrayList<>();
        boolean confirmed;

        SavedCard(String merchant, String user, String pan, String expiry, String code, String brand) {
            this.merchant = merchant;
            this.user = user;
            this.pan = pan;
            this.expiry = expiry;
            this.codeHash = sha512(code);
            this.brand = brand;
        }
    }

    /** Refused request: the gateway's code and message. */
    private static final class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Map<String, String> CURRENCIES = Map.of("PEN", "604", "USD", "840");

    /** The most one card may spend; a payment beyond what is left is declined. */
    public BigDecimal cardLimit = new BigDecimal("5000.00");

    private final HttpServer server;
    private final KeyPair keys;
    private final Gson gson = new Gson();
    private final Map<String, Merchant> merchants = new HashMap<>();
    private final Map<String, Bin> bins = new HashMap<>();
    private final Map<String, Operation> operations = new HashMap<>();
    private final Map<String, SavedCard> cards = new LinkedHashMap<>();
    private final Map<String, String> securityTokens = new HashMap<>();
    private final Map<String, BigDecimal> spent = new HashMap<>();
    private int authorizations;
    private int logosServed;

    private PaymentGateway(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.createContext("/logos/", this::logo);
        server.start();
    }

    /** Starts the gateway on 127.0.0.1 (port 0: any free port). */
    public static PaymentGateway start(int port) throws IOException, GeneralSecurityException {
        return new PaymentGateway(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Merchant addMerchant(String id, String signatureKey) {
        Merchant merchant = new Merchant(id, signatureKey);
        merchants.put(id, merchant);
        return merchant;
    }

    /** Cardholder fields for a BIN (six digits): "1" hidden, "2" visible, "3" editable. */
    public synchronized void addBin(String bin, String holderName, String document, String email) {
        bins.put(bin, new Bin(new String[] {holderName, document, email}));
    }

    public synchronized void addPlan(String bin, String idPlan, String namePlan, String idQuota, String nameQuota) {
        bins.get(bin).plans.add(new String[] {idPlan, namePlan, idQuota, nameQuota});
    }

    /** The saved cards of a merchant's user, as "BRAND lastPan" in the order they were saved. */
    public synchronized List<String> savedCards(String merchant, String user) {
        List<String> list = new ArrayList<>();
        for (SavedCard card : cards.values()) {
            if (card.merchant.equals(merchant) && card.user.equals(user)) {
                list.add(card.brand + " " + card.pan.substring(card.pan.length() - 4));
            }
        }
        return list;
    }

    /** How many times a merchant's logo was fetched. */
    public synchronized int logosServed() {
        return logosServed;
    }

    /** The merchant logos the gateway hosts: a plain placeholder, one solid shape. */
    private void logo(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xF2A900));
        graphics.fillRect(0, 0, 96, 48);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        synchronized (this) {
            logosServed++;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png.toByteArray());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String merchantId = exchange.getRequestHeaders().getFirst("Merchant-Id");
            String signature = exchange.getRequestHeaders().getFirst("Signature");
            JsonObject body = "POST".equals(exchange.getRequestMethod())
                    ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : null;
            synchronized (this) {
                Merchant merchant = merchants.get(merchantId);
                if (merchant == null) {
                    throw new Refusal("401", "Comercio desconocido");
                }
                if (path.equals("/api/operation")) {
                    checkKey(merchant, signature);
                    answer = createOperation(merchant, body);
                } else if (path.equals("/api/authorize")) {
                    checkKey(merchant, signature);
                    answer = authorize(merchant, body);
                } else if (path.startsWith("/api/planquota/")) {
                    answer = planQuota(merchant, path.substring(15), query(exchange, "currency"));
                } else if (path.startsWith("/api/fields/")) {
                    answer = fields(path.substring(12));
                } else if (path.equals("/api/wallet/cards")) {
                    checkSignature(signature, str(body, "device"), str(body, "user"), merchant.id);
                    answer = listCards(merchant, body);
                } else if (path.equals("/api/wallet/token")) {
                    checkSignature(signature, str(body, "cardNumber"), str(body, "securityCode"), str(body, "expirationDate"),
                            str(body, "user"), str(body, "device"), merchant.id);
                    answer = registerToken(merchant, body);
                } else if (path.equals("/api/wallet/token/delete")) {
                    checkSignature(signature, str(body, "device"), str(body, "user"), str(body, "token"), merchant.id);
                    answer = deleteToken(merchant, body);
                } else if (path.equals("/api/wallet/device")) {
                    checkSignature(signature, merchant.id, str(body, "token"), str(body, "user"), str(body, "device"));
                    answer = registerDevice(merchant, body);
                } else {
                    throw new Refusal("404", "Not found");
                }
            }
        } catch (Refusal refusal) {
            status = refusal.code.matches("\\d+") ? Integer.parseInt(refusal.code) : 400;
            answer = result(false, refusal.code, refusal.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = result(false, "400", String.valueOf(e));
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject createOperation(Merchant merchant, JsonObject body) {
        JsonObject operation = body.getAsJsonObject("operation");
        String number = str(operation, "number");
        String currency = str(operation, "currencyCode");
        if (number == null || number.isEmpty() || amount(str(operation, "amount")) == null || !CURRENCIES.containsKey(currency)) {
            return result(false, "INVALID_OPERATION", "Operacion invalida");
        }
        operation.addProperty("currencyNumeric", CURRENCIES.get(currency));
        JsonObject wallet = body.has("features") ? body.getAsJsonObject("features").getAsJsonObject("wallet") : null;
        String userCode = merchant.wallet && wallet != null && str(wallet, "userCode") != null ? str(wallet, "userCode") : "";
        operations.put(merchant.id + "/" + number, new Operation(operation, userCode));

        JsonObject answer = result(true, "00", "Operacion creada");
        JsonObject merchantOperation = new JsonObject();
        merchantOperation.add("operation", operation);
        JsonObject featuresOut = new JsonObject();
        featuresOut.add("wallet", object("userCode", userCode));
        merchantOperation.add("features", featuresOut);
        JsonObject settings = object("businessService", merchant.businessService);
        settings.addProperty("language", merchant.language);
        merchantOperation.add("settings", settings);
        answer.add("operation", merchantOperation);

        JsonObject view = object("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        JsonObject services = new JsonObject();
        services.addProperty("wallet", merchant.wallet);
        services.addProperty("planQuota", merchant.planQuota);
        services.addProperty("dynamicFields", merchant.dynamicFields);
        view.add("services", services);
        view.add("editableFields", fieldCodes(new String[] {merchant.holderName, merchant.document, merchant.email}));
        view.add("availableBrands", gson.toJsonTree(merchant.brands));
        JsonObject design = object("header", "07478E");
        design.addProperty("statusBar", "n");
        design.addProperty("button", "0A7D32");
        design.addProperty("headerIcon", "FFFFFF");
        view.add("design", design);
        view.add("layout", object("contentRightTop", url() + "/logos/" + merchant.id + ".png"));
        answer.add("viewSettings", view);
        return answer;
    }

    private JsonObject authorize(Merchant merchant, JsonObject body) {
        JsonObject operationIn = body.getAsJsonObject("operation");
        String number = str(operationIn, "number");
        JsonObject features = body.has("features") ? body.getAsJsonObject("features") : new JsonObject();
        try {
            Operation operation = operations.get(merchant.id + "/" + number);
            if (operation == null) {
                throw new Refusal("OPERATION_NOT_FOUND", "Operacion no encontrada");
            }
            if (operation.paid) {
                throw new Refusal("OPERATION_ALREADY_PAID", "Operacion ya pagada");
            }
            BigDecimal amount = amount(str(operation.data, "amount"));
            if (!amount.equals(amount(str(operationIn, "amount")))) {
                throw new Refusal("AMOUNT_MISMATCH", "El importe no corresponde a la operacion");
            }
            JsonObject payment = body.getAsJsonObject("payment");
            String token = str(payment, "token");
            String pan;
            SavedCard saved = null;
            if (token != null) {
                saved = cards.get(token);
                JsonObject wallet = features.has("wallet") ? features.getAsJsonObject("wallet") : new JsonObject();
                String device = str(wallet, "id");
                if (saved == null || !saved.merchant.equals(merchant.id) || !saved.user.equals(operation.userCode)) {
                    throw new Refusal("TOKEN_NOT_FOUND", "Tarjeta no registrada");
                }
                String expected = securityTokens.get(key(merchant.id, saved.user, device));
                if (expected == null || !saved.devices.contains(device) || !expected.equals(str(payment, "securityToken"))) {
                    throw new Refusal("INVALID_SECURITY_TOKEN", "Token de seguridad invalido");
                }
                if (str(payment, "securityCode") != null && !saved.codeHash.equals(sha512(decrypt(str(payment, "securityCode"))))) {
                    throw new Refusal("INVALID_SECURITY_CODE", "Codigo de seguridad invalido");
                }
                checkExpiry(saved.expiry);
                pan = saved.pan;
            } else {
                pan = decrypt(str(payment, "cardNumber"));
                checkCard(merchant, pan, decrypt(str(payment, "expiryDate")), decrypt(str(payment, "securityCode")));
            }
            JsonObject planQuota = features.has("planQuota") ? features.getAsJsonObject("planQuota") : null;
            if (planQuota != null && !hasPlan(merchant, pan.substring(0, 6), str(planQuota, "idPlan"), str(planQuota, "idQuota"))) {
                throw new Refusal("INVALID_PLAN_QUOTA", "Plan o cuota no disponible");
            }
            BigDecimal total = spent.getOrDefault(pan, BigDecimal.ZERO).add(amount);
            if (total.compareTo(cardLimit) > 0) {
                throw new Refusal("INSUFFICIENT_FUNDS", "Fondos insuficientes");
            }
            spent.put(pan, total);
            operation.paid = true;
            if (saved != null) {
                saved.confirmed = true;
            }
            JsonObject answer = result(true, "00", "Pago aprobado");
            JsonObject paymentOut = paymentResult(number, "00", "Aprobado");
            paymentOut.addProperty("authorizationCode", String.format("%06d", ++authorizations));
            answer.add("payment", paymentOut);
            JsonObject featuresOut = new JsonObject();
            if (planQuota != null) {
                featuresOut.add("planQuota", planQuota);
            }
            if (features.has("reserved")) {
                featuresOut.add("reserved", features.get("reserved"));
            }
            answer.add("features", featuresOut);
            return answer;
        } catch (Refusal refusal) {
            JsonObject answer = result(false, refusal.code, refusal.getMessage());
            answer.add("payment", paymentResult(number, refusal.code, "Denegado"));
            return answer;
        }
    }

    private JsonObject planQuota(Merchant merchant, String bin, String currency) {
        JsonObject answer = new JsonObject();
        Bin rules = bins.get(bin);
        if (!CURRENCIES.containsKey(currency)) {
            answer.addProperty("errorCode", "02");
            answer.addProperty("errorMessage", "Moneda no soportada");
        } else if (!merchant.planQuota || rules == null || rules.plans.isEmpty()) {
            answer.addProperty("errorCode", "01");
            answer.addProperty("errorMessage", "No hay planes para el BIN");
        } else {
            answer.addProperty("errorCode", "00");
            answer.addProperty("errorMessage", "");
            JsonArray planes = new JsonArray();
            for (String[] plan : rules.plans) {
                JsonObject row = object("idPlan", plan[0]);
                row.addProperty("namePlan", plan[1]);
                row.addProperty("idQuota", plan[2]);
                row.addProperty("nameQuota", plan[3]);
                planes.add(row);
            }
            answer.add("planes", planes);
        }
        return answer;
    }

    private JsonObject fields(String bin) {
        Bin rules = bins.get(bin);
        if (rules == null) {
            return result(false, "BIN_NOT_FOUND", "BIN no registrado");
        }
        return fieldCodes(rules.fields);
    }

    private JsonObject listCards(Merchant merchant, JsonObject body) {
        JsonObject answer = result(true, "00", "Tarjetas del usuario");
        answer.add("cards", userCards(merchant, str(body, "user"), str(body, "device"), null));
        return answer;
    }

    private JsonObject registerToken(Merchant merchant, JsonObject body) {
        String user = str(body, "user");
        String device = str(body, "device");
        try {
            if (!merchant.wallet || user == null || user.isEmpty()) {
                throw new Refusal("WALLET_DISABLED", "Billetera no habilitada");
            }
            String pan = decrypt(str(body, "cardNumber"));
            String expiry = decrypt(str(body, "expirationDate"));
            String code = decrypt(str(body, "securityCode"));
            checkCard(merchant, pan, expiry, code);
            gson.fromJson(str(body, "cardholderInformation"), JsonObject.class);
            for (SavedCard card : cards.values()) {
                if (card.merchant.equals(merchant.id) && card.user.equals(user) && card.pan.equals(pan)) {
                    throw new Refusal("CARD_ALREADY_REGISTERED", "La tarjeta ya esta registrada");
                }
            }
            SavedCard card = new SavedCard(merchant.id, user, pan, expiry, code, brand(pan));
            card.devices.add(device);
            cards.put(card.token, card);
            JsonObject answer = result(true, "00", "Tarjeta registrada");
            answer.add("cards", userCards(merchant, user, device, card.token));
            return answer;
        } catch (Refusal refusal) {
            return result(false, refusal.code, refusal.getMessage());
        }
    }

    private JsonObject deleteToken(Merchant merchant, JsonObject body) {
        SavedCard card = cards.get(str(body, "token"));
        if (card == null || !card.merchant.equals(merchant.id) || !card.user.equals(str(body, "user"))) {
            return result(false, "TOKEN_NOT_FOUND", "Tarjeta no registrada");
        }
        cards.remove(card.token);
        return result(true, "00", "Tarjeta eliminada");
    }

    private JsonObject registerDevice(Merchant merchant, JsonObject body) {
        String user = str(body, "user");
        String device = str(body, "device");
        SavedCard card = cards.get(str(body, "token"));
        try {
            if (card == null || !card.merchant.equals(merchant.id) || !card.user.equals(user)) {
                throw new Refusal("TOKEN_NOT_FOUND", "Tarjeta no registrada");
            }
            if (str(body, "securityCode") == null || !card.codeHash.equals(sha512(decrypt(str(body, "securityCode"))))) {
                throw new Refusal("INVALID_SECURITY_CODE", "Codigo de seguridad invalido");
            }
        } catch (Refusal refusal) {
            return result(false, refusal.code, refusal.getMessage());
        }
        if (!card.devices.contains(device)) {
            card.devices.add(device);
        }
        JsonObject answer = result(true, "00", "Dispositivo registrado");
        answer.add("cards", userCards(merchant, user, device, card.token));
        return answer;
    }

    /** The user's cards as the wallet shows them; withToken also carries the device's security token. */
    private JsonArray userCards(Merchant merchant, String user, String device, String withToken) {
        JsonArray list = new JsonArray();
        for (SavedCard card : cards.values()) {
            if (!card.merchant.equals(merchant.id) || !card.user.equals(user)) {
                continue;
            }
            JsonObject row = object("bin", card.pan.substring(0, 6));
            row.addProperty("lastPan", card.pan.substring(card.pan.length() - 4));
            row.addProperty("token", card.token);
            row.addProperty("codeRequired", !card.devices.contains(device));
            row.addProperty("confirmed", card.confirmed);
            row.addProperty("expired", expired(card.expiry));
            row.addProperty("brand", card.brand);
            if (card.token.equals(withToken)) {
                row.addProperty("securityToken", securityTokens.computeIfAbsent(key(merchant.id, user, device),
                        k -> hex(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8))));
            }
            list.add(row);
        }
        return list;
    }

    private void checkCard(Merchant merchant, String pan, String expiry, String code) throws Refusal {
        if (!pan.matches("\\d{12,19}") || !luhn(pan)) {
            throw new Refusal("INVALID_CARD_NUMBER", "Numero de tarjeta invalido");
        }
        String brand = brand(pan);
        if (brand == null || !merchant.brands.contains(brand)) {
            throw new Refusal("BRAND_NOT_ACCEPTED", "Marca no aceptada");
        }
        checkExpiry(expiry);
        if (!code.matches(brand.equals("AMEX") ? "\\d{4}" : "\\d{3}")) {
            throw new Refusal("INVALID_SECURITY_CODE", "Codigo de seguridad invalido");
        }
    }

    private static void checkExpiry(String expiry) throws Refusal {
        if (expired(expiry)) {
            throw new Refusal("EXPIRED_CARD", "Tarjeta vencida o fecha invalida");
        }
    }

    /** MMYY; a malformed date counts as expired. */
    private static boolean expired(String expiry) {
        if (expiry == null || !expiry.matches("(0[1-9]|1[0-2])\\d\\d")) {
            return true;
        }
        YearMonth month = YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2)));
        return month.isBefore(YearMonth.now());
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String brand(String pan) {
        if (pan.matches("3[47]\\d{13}")) return "AMEX";
        if (pan.matches("3(0[0-5]|[68]\\d)\\d{11}")) return "DINERS_CLUB";
        if (pan.matches("(5[1-5]\\d{4}|2(2[2-9]|[3-6]\\d|7[01])\\d{3}|2720\\d\\d)\\d{10}")) return "MASTERCARD";
        if (pan.matches("4\\d{12}(\\d{3}){0,2}")) return "VISA";
        return null;
    }

    private boolean hasPlan(Merchant merchant, String bin, String idPlan, String idQuota) {
        Bin rules = bins.get(bin);
        if (!merchant.planQuota || rules == null) {
            return false;
        }
        for (String[] plan : rules.plans) {
            if (plan[0].equals(idPlan) && plan[2].equals(idQuota)) {
                return true;
            }
        }
        return false;
    }

    private static void checkKey(Merchant merchant, String signature) throws Refusal {
        if (!merchant.signatureKey.equals(signature)) {
            throw new Refusal("401", "Firma del comercio invalida");
        }
    }

    /** A wallet signature is the SHA-512 of the fields, encrypted with the gateway's public key. */
    private void checkSignature(String signature, String... parts) throws Refusal {
        String digest;
        try {
            digest = decrypt(signature);
        } catch (Refusal refusal) {
            throw new Refusal("401", "Firma invalida");
        }
        if (!digest.equals(sha512(String.join("", Arrays.stream(parts).map(p -> p == null ? "" : p).toArray(String[]::new))))) {
            throw new Refusal("401", "Firma invalida");
        }
    }

    private String decrypt(String value) throws Refusal {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Refusal("INVALID_CARD_DATA", "Datos cifrados invalidos");
        }
    }

    private JsonObject fieldCodes(String[] codes) {
        JsonObject fields = result(true, "00", "Campos del tarjetahabiente");
        fields.addProperty("cardHolderName", codes[0]);
        fields.addProperty("cardHolderDocument", codes[1]);
        fields.addProperty("cardHolderEmail", codes[2]);
        return fields;
    }

    private static JsonObject paymentResult(String number, String code, String message) {
        JsonObject payment = object("operationNumber", number);
        payment.addProperty("resultCode", code);
        payment.addProperty("resultMessage", message);
        return payment;
    }

    private static JsonObject result(boolean success, String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("messageCode", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject object(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private static String str(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static BigDecimal amount(String value) {
        try {
            BigDecimal amount = new BigDecimal(value);
            return amount.signum() > 0 ? amount.setScale(2) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String key(String merchant, String user, String device) {
        return merchant + "/" + user + "/" + device;
    }

    private static String sha512(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-512").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
