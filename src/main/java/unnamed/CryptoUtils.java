package unnamed;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys and primitives of the mesh:
 * - named 128-bit keys derived from a passphrase and a salt (the first 16 bytes of SHA-256 over
 *   passphrase then salt);
 * - the 8-byte MTL MAC (HMAC-SHA-256 cut to 8 bytes);
 * - this side's P-192 key pair and the ECDH session key of a MASP association (the first 16 bytes
 *   of SHA-256 over the shared X coordinate), the confirmation values (HMAC-SHA-256 keyed by the
 *   random) and the association encryption (XOR with HMAC-SHA-256(key, label), so it is its own
 *   inverse);
 * - the 31-bit UUID hash (SHA-256, first 4 bytes).
 * The static members serve the app; those taking a key pair or a key let a device run the same
 * protocol.
 */
public final class CryptoUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final ECDomainParameters P192;
    private static final Map<String, byte[]> keys = new ConcurrentHashMap<String, byte[]>();
    private static AsymmetricCipherKeyPair keyPair;

    static {
        X9ECParameters curve = CustomNamedCurves.getByName("secp192r1");
        P192 = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    public static void addKey(String name, String passphrase, String salt) {
        keys.put(name, deriveKey(passphrase, salt));
    }

    public static byte[] deriveKey(String passphrase, String salt) {
        return Arrays.copyOf(sha256((passphrase + salt).getBytes(UTF_8)), 16);
    }

    /** Throws IndexOutOfBoundsException when no key has the name. */
    public static byte[] getKey(String name) {
        byte[] key = keys.get(name);
        if (key == null) {
            throw new IndexOutOfBoundsException("No key " + name);
        }
        return key;
    }

    static void initialize() {
        keyPair = newKeyPair();
    }

    public static AsymmetricCipherKeyPair newKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(P192, new SecureRandom()));
        return generator.generateKeyPair();
    }

    /** The MAC under the named key, or null when there is no such key. */
    static byte[] computeMac(String keyName, byte[] data) {
        byte[] key = keys.get(keyName);
        return key == null ? null : mac(key, data);
    }

    public static byte[] mac(byte[] key, byte[] data) {
        return Arrays.copyOf(hmac(key, data), 8);
    }

    static byte[] getPublicKeyX() {
        return publicKey(keyPair, true);
    }

    static byte[] getPublicKeyY() {
        return publicKey(keyPair, false);
    }

    /** X (or Y) of the pair's public key, 24 bytes big-endian. */
    public static byte[] publicKey(AsymmetricCipherKeyPair pair, boolean x) {
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        return BigIntegers.asUnsignedByteArray(24, (x ? q.getAffineXCoord() : q.getAffineYCoord()).toBigInteger());
    }

    static byte[] computeSharedSecret(byte[] y, byte[] x) {
        return sharedSecret(keyPair, y, x);
    }

    /** The session key with the other side's public key, or null when that key is not on the curve. */
    public static byte[] sharedSecret(AsymmetricCipherKeyPair own, byte[] y, byte[] x) {
        try {
            ECPoint q = P192.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y));
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(own.getPrivate());
            BigInteger secret = agreement.calculateAgreement(new ECPublicKeyParameters(q, P192));
            return Arrays.copyOf(sha256(BigIntegers.asUnsignedByteArray(24, secret)), 16);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return null;
        }
    }

    public static byte[] computeConfirmation(byte[] input, byte[] random, int length) throws InvalidKeyException {
        if (random == null || random.length == 0) {
            throw new InvalidKeyException("No random");
        }
        return Arrays.copyOf(hmac(random, input), length);
    }

    /** Encrypts (and decrypts) up to 32 bytes under a session key; the length is kept. */
    public static byte[] encrypt(byte[] data, byte[] key, String label) throws InvalidKeyException {
        if (key == null || key.length == 0) {
            throw new InvalidKeyException("No session key");
        }
        byte[] stream = hmac(key, label.getBytes(UTF_8));
        byte[] out = new byte[data.length];
        for (int k = 0; k < data.length; k++) {
            out[k] = (byte) (data[k] ^ stream[k]);
        }
        return out;
    }

    /** A positive 31-bit hash of the 16 UUID bytes, taken in reverse order when reverse is set. */
    public static int uuidHash31(byte[] uuid, boolean reverse) {
        byte[] bytes = new byte[uuid.length];
        ByteUtils.copy(uuid, 0, bytes, 0, uuid.length, reverse);
        return ByteUtils.readInt(sha256(bytes), 0, 4, false) & 0x7FFFFFFF;
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        HMac hmac = new HMac(new SHA256Digest());
        hmac.init(new KeyParameter(key));
        hmac.update(data, 0, data.length);
        byte[] out = new byte[32];
        hmac.doFinal(out, 0);
        return out;
    }

    private static byte[] sha256(byte[] data) {
        SHA256Digest digest = new SHA256Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
