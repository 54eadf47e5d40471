/*
 * Key factory for six fixed parameter-set OIDs that turns encoded key infos into EncodedPublicKey
 * or EncodedPrivateKey objects. The OID set is filled once in a static block and passed to
 * KeyFactorySupport by the constructor. engineGetKeySpec exports these keys back as PKCS#8 or
 * X.509 specs, and engineTranslateKey accepts only these two key classes.
 */
package app.crypto.keys;

import pkcs.PrivateKeyInfo;

import x509.PublicKeyInfo;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;

import provider.KeyFactorySupport;

import oids.KeyOids;

public class KeySpecFactory extends KeyFactorySupport {
    /**
     * Static, so every instance shares it; this raw HashSet holds the OIDs passed to the
     * superclass.
     */
    public static final Set supportedOids = new HashSet();

    static {
        supportedOids.add(KeyOids.PARAMETER_SET_1);
        supportedOids.add(KeyOids.PARAMETER_SET_2);
        supportedOids.add(KeyOids.PARAMETER_SET_3);
        supportedOids.add(KeyOids.PARAMETER_SET_4);
        supportedOids.add(KeyOids.PARAMETER_SET_5);
        supportedOids.add(KeyOids.PARAMETER_SET_6);
    }

    public KeySpecFactory() {
        super(supportedOids);
    }

    @Override
    public PublicKey createPublicKey(PublicKeyInfo publicKeyInfo) throws IOException {
        return new EncodedPublicKey(publicKeyInfo);
    }

    @Override
    public PrivateKey createPrivateKey(PrivateKeyInfo privateKeyInfo) throws IOException {
        return new EncodedPrivateKey(privateKeyInfo);
    }

    @Override
    public final KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
        if (key instanceof EncodedPrivateKey) {
            // Matches when the requested class is PKCS8EncodedKeySpec or a subclass of it; a
            // private key asked for X509EncodedKeySpec skips this and reaches the unknown
            // specification error below.
            if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return new PKCS8EncodedKeySpec(key.getEncoded());
            }
        } else if (key instanceof EncodedPublicKey) {
            if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return new X509EncodedKeySpec(key.getEncoded());
            }
        } else {
            // Only keys of neither class reach this throw; a known key with a mismatched spec
            // class falls through to the next one.
            throw new InvalidKeySpecException("Unsupported key type: " + key.getClass() + ".");
        }

        throw new InvalidKeySpecException("Unknown key specification: " + keySpec + ".");
    }

    @Override
    public final Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (key instanceof EncodedPrivateKey) {
            // Keys of the two own classes come back unchanged, and no conversion from other key
            // types is attempted.
            return key;
        }

        if (key instanceof EncodedPublicKey) {
            return key;
        }

        throw new InvalidKeyException("Unsupported key type");
    }
}
