package unnamed;

import com.calterex.mesh.PacketCryptoException;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * MTL encryption of MCP packets with the network key: AES-128 in counter mode over the bytes from
 * 7 on. Bytes 0-6 (sequence, source, destination) stay in clear and start the counter block, so
 * each packet has its own key stream. The length is kept, and decrypting is the same operation.
 */
public final class NetCipher {

    public static byte[] encrypt(byte[] data, byte[] key) throws PacketCryptoException {
        return crypt(data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws PacketCryptoException {
        return crypt(data, key);
    }

    private static byte[] crypt(byte[] data, byte[] key) throws PacketCryptoException {
        if (data.length < 7 || key == null || key.length != 16) {
            throw new PacketCryptoException("Cannot encrypt " + data.length + " bytes");
        }
        byte[] counter = new byte[16];
        System.arraycopy(data, 0, counter, 0, 7);
        SICBlockCipher cipher = new SICBlockCipher(AESEngine.newInstance());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), counter));
        byte[] out = data.clone();
        cipher.processBytes(data, 7, data.length - 7, out, 7);
        return out;
    }
}
