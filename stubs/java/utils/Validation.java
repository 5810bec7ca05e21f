// Stand-in for the iPay checkout SDK's utils.Validation (not served here: a local AAR with no
// Maven coordinates): checks of the checkout fields, order-id generation and the HMAC signature
// of the checkout data. It checks and signs only; it pays nothing.
package utils;

import android.content.Context;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Currency;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Validation {

    /** Fields of a checkout details array: live, mer, oid, ttl, tel, eml, vid, curr, cst, crl, chnl, cbk, hsk, p1..p4. */
    private static final int DETAILS_LENGTH = 17;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Validation() {
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || s.trim().equals("null");
    }

    public static boolean dataLength(Context context, String[] details) {
        return details != null && details.length >= DETAILS_LENGTH;
    }

    /** A positive decimal amount. */
    public static boolean amountValidation(String amount) {
        if (blank(amount)) return false;
        try {
            return new BigDecimal(amount.trim()).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** An ISO 4217 currency code, any case. */
    public static boolean currValidation(String currency) {
        if (blank(currency) || currency.trim().length() != 3) return false;
        try {
            Currency.getInstance(currency.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean vidValidation(String vendorId) {
        return !blank(vendorId);
    }

    public static boolean hashkeyValidation(String hashKey) {
        return !blank(hashKey);
    }

    /** A fresh order id: the vendor id, the time and a random part. */
    public static String orderID(String vendorId, String hashKey) {
        return vendorId.trim() + System.currentTimeMillis() + (100 + RANDOM.nextInt(900));
    }

    /** Lower-case hex HMAC of data under key with the given algorithm (e.g. "HmacSHA1"). */
    public static String hashing(String data, String key, String algorithm) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(raw.length * 2);
            for (byte b : raw) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot sign with " + algorithm, e);
        }
    }
}
