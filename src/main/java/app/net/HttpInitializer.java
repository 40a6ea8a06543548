/*
 * Fetches and decrypts an initial record from a server for a profile. load makes a fresh key pair
 * and sends its public key by POST through postRequest. fetchReply then turns the one reply line
 * into a status and a payload with splitReply and parseReply. decryptReply opens the payload with
 * a key derived from the server's public key. The keyState field links these steps, so they only
 * work in that order within one load. The loading flag rejects a load that starts while another is
 * still running.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.crypto.DataReader;
import org.bouncycastle.util.encoders.Hex;
import app.crypto.IdLabel;
import app.crypto.KeyState;
import app.crypto.RandomUtil;
import app.crypto.SealedBox;
import app.crypto.StoreV2;
import app.profile.Profile;
import app.profile.SecureRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class HttpInitializer implements Initializer {
    private Context context;
    /**
     * Replaced at the start of every load; postRequest sends its public half and decryptReply
     * derives the shared key from it.
     */
    private KeyState keyState;
    /**
     * Set only in the constructor, so requests from this class carry c2d=0.
     */
    private boolean c2dEnabled;
    private String url;
    private boolean loading;
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private int timeoutMillis;

    public HttpInitializer(Context context, String url) {
        this.context = context;
        this.url = url;
        this.loading = false;
        this.timeoutMillis = 10000;
        this.c2dEnabled = false;
    }

    /**
     * Returns the first reply line, or null when reading fails with any IOException other than a
     * timeout.
     */
    private String postRequest(String url, long code1) throws IOException {
        BufferedReader reader = null;
        OutputStreamWriter writer = null;
        String line = null;

        String pubk = URLEncoder.encode(Hex.toHexString(keyState.getPublicKey()), "UTF-8");
        String data = "PUBK=" + pubk;

        data += "&" + "c2d=" + (c2dEnabled ? "1" : "0");

        // Zero-pads code1 to ten characters, so 42 becomes 0000000042; every XXX in the URL is
        // replaced, and longer values are left unpadded.
        String position = String.valueOf(code1);
        while (position.length() < 10) position = "0" + position;
        url = url.replaceAll("XXX", position);

        URL javaUrl = new URL(url);
        URLConnection connection = javaUrl.openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setDoOutput(true);
        connection.connect();

        try {
            writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(data);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        try {
            reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream())
            );
            line = reader.readLine();
        } catch (SocketTimeoutException e) {
            throw new ServerException(-2);
        } catch (IOException ignored) {
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return line;
    }

    /**
     * Status 0 yields the hex-decoded payload; 2, 3 and 4 all map to 2, and codes 1, 5, 6 and 8
     * are passed through. Every other code maps to -1.
     */
    private byte[] parseReply(int code, String reply) throws ServerException {
        byte[] replyBytes = null;

        switch (code) {
            case 0:
                // Only hex digits are accepted, an empty payload included, before decoding.
                Pattern pattern = Pattern.compile("[0-9a-fA-F]*");
                if (pattern.matcher(reply).matches()) {
                    replyBytes = Hex.decode(reply);
                } else {
                    throw new ServerException(-1);
                }
                break;

            case 1:
                throw new ServerException(1);

            case 2:
            case 3:
            case 4:
                throw new ServerException(2);

            case 5:
                throw new ServerException(5);

            case 6:
                throw new ServerException(6);

            case 8:
                throw new ServerException(8);

            default:
                throw new ServerException(-1);
        }

        return replyBytes;
    }

    private byte[] fetchReply(String url, long code1) throws IOException {
        String message = postRequest(url, code1);

        if (message == null) {
            throw new ServerException(-1);
        }

        // parts[0] is an Integer status and parts[1] the raw payload string.
        Object[] parts = splitReply(message);

        return parseReply((Integer)parts[0], (String)parts[1]);
    }

    /**
     * The plaintext layout is a 32-byte server public key followed by the sealed message.
     */
    private byte[] decryptReply(byte[] response) throws IOException {
        if (response == null) return null;

        byte[] data = null;

        DataReader reader = new DataReader(response);
        byte[] pubkData = reader.readBytes(32);
        byte[] messageData = reader.readRemaining();
        reader.close();

        byte[] dhk = keyState.deriveKey(pubkData);

        byte[] hash = new byte[16];
        try {
            // The MD5 of the derived shared key gives the 16-byte key for SealedBox.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(dhk, 0, dhk.length);
            hash = md.digest();
        } catch (NoSuchAlgorithmException ignored) {
        }

        data = new byte[SealedBox.getPayloadLength(messageData)];
        // A failed decryption yields null, which load turns into an IOException.
        if (!SealedBox.decrypt(messageData, data, hash)) {
            data = null;
        }

        return data;
    }

    /**
     * Example: "status=0;data=AB12" splits into four tokens, giving code 0 and payload AB12. The
     * key names are not checked. Empty tokens are skipped, and any count other than four, or a
     * non-numeric second token, gives -1.
     */
    private Object[] splitReply(String response) throws ServerException {
        Object[] result = new Object[2];

        StringTokenizer tokenizer = new StringTokenizer(response, "=;");

        String[] tokens = new String[4];
        int n = 0;
        while (tokenizer.hasMoreTokens()) {
            if (n >= 4) {
                throw new ServerException(-1);
            }
            tokens[n] = tokenizer.nextToken();
            n++;
        }

        if (n != 4) {
            throw new ServerException(-1);
        }

        String reply = tokens[3];

        int code = -1;
        try {
            code = Integer.parseInt(tokens[1]);
        } catch (NumberFormatException e) {
            throw new ServerException(-1);
        }

        result[0] = code;
        result[1] = reply;

        return result;
    }

    @Override
    public SecureRecord load(Profile device, long code1) throws IOException {
        // The finally block clears the flag, so a failed load does not block later ones.
        if (loading) {
            throw new RuntimeException("InicializadorHttps.load() can't be be called while another load is in process.");
        }

        loading = true;

        try {
            keyState = new KeyState(RandomUtil.randomBytes(32));

            long start = System.currentTimeMillis();
            byte[] response = fetchReply(url, code1);
            long end = System.currentTimeMillis();
            // This takes the midpoint of the round trip by halving each time before adding, which
            // avoids long overflow. For example, 1000 and 1400 give 1200, and odd values lose at
            // most 1 ms.
            long serverTime = start / 2 + end / 2;

            byte[] data = decryptReply(response);

            if (data == null) {
                throw new IOException("Resposta inv\ufffdlida do servidor.");
            }

            DataReader reader = new DataReader(data);
            // The decrypted data begins with an 8-character sync code, and the remaining bytes
            // form the record.
            String syncCode = reader.readString(8);
            byte[] content = reader.readRemaining();
            reader.close();

            StoreV2 record = new StoreV2(content, false);

            // The sync code is stored on the device together with the estimated server time.
            device.setSyncCode(new IdLabel(serverTime, syncCode));

            return record;
        } finally {
            loading = false;
        }
    }

    @Override
    public boolean isNetworkAvailable() {
        // Returns false when there is no active network or the active one is not connected.
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }
}
