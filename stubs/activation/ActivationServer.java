/*
 * STAND-IN of the bank's activation server, for tests and tries on this machine (the real one can't be
 * had). It registers activation codes, answers the app's activation request with
 * the project's own crypto, and prints what the bank's back office keeps and sends the user by another
 * channel: the token's reference and key, its code 2, and resync codes.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=activation.ActivationServer -Dexec.args=8089
 * then type "register 0" (CMAC token) or "register 1" (HOTP token), "resync REFERENCE SLOTS_AHEAD" or "quit".
 * The app reaches it through the JVM proxy setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089.
 */
package activation;

import app.crypto.Authenticator;
import app.crypto.KeyState;
import app.crypto.Packer;
import app.crypto.RandomUtil;
import app.crypto.SealedBox;
import app.crypto.SquareEngine;
import app.flags.time.TimeSlots;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.util.encoders.Hex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivationServer {

    /** What the back office keeps of an activated token. */
    public static class Issued {
        public final long reference;
        public final byte[] key;
        public final String code2;

        Issued(long reference, byte[] key, String code2) {
            this.reference = reference;
            this.key = key;
            this.code2 = code2;
        }
    }

    /** Gives access to the check digits that the app's Authenticator verifies. */
    static class CheckDigits extends Authenticator {
        String of(String prefix) {
            return computeDigest(prefix, (byte) 0xFF);
        }
    }

    private static final Pattern PATH = Pattern.compile(".*/(\\d{10})\\.iphone");
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> registered = new HashMap<>();
    private final Map<String, Issued> used = new HashMap<>();
    private final Map<Long, Issued> tokens = new HashMap<>();
    private final HttpServer server;

    public ActivationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers an activation: codeKind 0 gives a CMAC token, 1 an HOTP token. Returns code 1. */
    public synchronized String register(int codeKind) {
        String code1;
        do {
            code1 = String.format("%010d", (random.nextLong() & Long.MAX_VALUE) % 10_000_000_000L);
        } while (registered.containsKey(code1) || used.containsKey(code1));
        registered.put(code1, codeKind);
        System.out.println("code 1: " + code1 + " (code kind " + codeKind + ")");
        return code1;
    }

    /** The token issued for a code 1, once it was used. */
    public synchronized Issued issuedFor(String code1) {
        return used.get(code1);
    }

    /** A resync code: the slot some slots ahead of now, encrypted with the token's key. */
    public synchronized String resyncCode(long reference, int slotsAhead) {
        String code = encryptSlot(tokens.get(reference).key, TimeSlots.currentSlot(0) + slotsAhead);
        System.out.println("resync code for " + reference + ": " + code);
        return code;
    }

    /** The slot, encrypted so that Packer.decrypt24 decrypts it, as 8 digits. */
    static String encryptSlot(byte[] key, int slot) {
        byte[] block = new byte[3];
        Packer.int24ToBytes(slot & 0xFFFFFF, block);
        SquareEngine engine = new SquareEngine();
        engine.makeKey(Packer.tailMultiple6(java.util.Arrays.copyOf(key, 16)), false);
        engine.encryptBlock(block);
        return String.format("%08d", Packer.bytesToInt24(block));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            reply = "status=1;data=0";
        } else {
            reply = activate(m.group(1), parsePublicKey(body));
        }
        byte[] out = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] parsePublicKey(String body) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.startsWith("PUBK="))
                return Hex.decode(URLDecoder.decode(pair.substring(5), "UTF-8"));
        }
        return null;
    }

    private synchronized String activate(String code1, byte[] appKey) throws IOException {
        if (used.containsKey(code1))
            return "status=6;data=0";
        Integer codeKind = registered.remove(code1);
        if (codeKind == null)
            return "status=1;data=0";
        if (appKey == null || appKey.length != 32)
            return "status=2;data=0";

        byte[] key = new byte[32];
        random.nextBytes(key);
        long reference;
        do {
            reference = 10_000_000L + random.nextInt(90_000_000);
        } while (tokens.containsKey(reference));

        // the 19 low bits of the key's first 16 bytes reach the user as code 2
        int ticket = ((key[13] & 7) << 16) | ((key[14] & 0xFF) << 8) | (key[15] & 0xFF);
        String prefix = String.format("%06d", ticket);
        Issued issued = new Issued(reference, key, prefix + new CheckDigits().of(prefix));
        byte[] primary = key.clone();
        primary[13] &= (byte) 0xF8;
        primary[14] = 0;
        primary[15] = 0;

        ByteBuffer data = ByteBuffer.allocate(8 + 45);
        data.put(encryptSlot(key, TimeSlots.currentSlot(0)).getBytes(StandardCharsets.US_ASCII));
        data.putLong(reference).putShort(codeKind.shortValue()).put((byte) 16).put(primary).putShort((short) 109);

        byte[] serverPrivate = RandomUtil.randomBytes(32);
        KeyState keyState = new KeyState(serverPrivate);
        byte[] sealed = new byte[SealedBox.getSealedLength(data.array())];
        SealedBox.encrypt(data.array(), sealed, md5(keyState.deriveKey(appKey)),
                RandomUtil.randomBytes(96), RandomUtil.randomBytes(16));

        used.put(code1, issued);
        tokens.put(reference, issued);
        System.out.println("token " + reference + ": key " + Hex.toHexString(key)
                + ", code kind " + codeKind + ", code 2: " + issued.code2);
        return "status=0;data=" + Hex.toHexString(keyState.getPublicKey()) + Hex.toHexString(sealed);
    }

    private static byte[] md5(byte[] in) {
        try {
            return MessageDigest.getInstance("MD5").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ActivationServer server = new ActivationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("activation stand-in on 127.0.0.1:" + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] cmd = line.trim().split("\\s+");
            try {
                if (cmd[0].equals("register"))
                    server.register(cmd.length > 1 ? Integer.parseInt(cmd[1]) : 0);
                else if (cmd[0].equals("resync"))
                    server.resyncCode(Long.parseLong(cmd[1]), Integer.parseInt(cmd[2]));
                else if (!cmd[0].isEmpty())
                    System.out.println("commands: register 0|1, resync REFERENCE SLOTS_AHEAD, quit");
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
    }
}
