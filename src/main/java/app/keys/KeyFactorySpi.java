/*
 * Converts between encoded key information and key objects for a fixed set of signature and key
 * algorithm identifiers, which are registered once in a static set and passed to the
 * KeyFactorySupport superclass. toPublicKey and toPrivateKey build PublicKeyImpl and
 * PrivateKeyImpl from X.509 and PKCS#8 key information. engineGetKeySpec goes the other way and
 * wraps a key's getEncoded bytes in the matching encoded spec. engineGetKeySpec and
 * engineTranslateKey accept only these two key classes.
 */
package app.keys;

import pkcs.PrivateKeyInfo;

import x509.PublicKeyInfo;

import signature.SignatureOids;

import keysupport.KeyFactorySupport;

import keyalgorithm.KeyOids;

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

/**
 * Provides a private-key and public-key helper to decode and encode
 * specifications (keys) into their encoded representations and vice
 * versa.
 */
public class KeyFactorySpi extends KeyFactorySupport {

    /** Set of the algorithms supported by this factory. */
    public static final Set algorithms = new HashSet();

    /** Initializes the static part of the key factory helper. */
    static {
        // The static block fills the shared set before any constructor can run, so every instance
        // hands the same identifiers to the superclass; equal constants among the six add calls
        // would collapse into one entry.
        algorithms.add(SignatureOids.firstVariant);
        algorithms.add(SignatureOids.secondVariant);
        algorithms.add(SignatureOids.thirdVariant);
        algorithms.add(KeyOids.firstVariant);
        algorithms.add(KeyOids.secondVariant);
        algorithms.add(KeyOids.thirdVariant);
    }

    /**
     * Constructs the super class with the set of supported algorithms.
     */
    public KeyFactorySpi() {
        super(algorithms);
    }

    @Override
    public PublicKey toPublicKey(final PublicKeyInfo publicKeyInfo)
            throws IOException {
        PublicKey key = null;

        // Decoding happens in the key's constructor, so an IOException from malformed input
        // propagates to the caller.
        key = new PublicKeyImpl(publicKeyInfo);

        return key;
    }

    @Override
    public PrivateKey toPrivateKey(final PrivateKeyInfo privateKeyInfo)
            throws IOException {
        PrivateKey key = null;

        key = new PrivateKeyImpl(privateKeyInfo);

        return key;
    }

    @Override
    public final KeySpec engineGetKeySpec(final Key key,
                                          final Class keySpecClass)
            throws InvalidKeySpecException {
        KeySpec result = null;

        if (key instanceof PrivateKeyImpl) {
            // isAssignableFrom is true only for PKCS8EncodedKeySpec or a subclass. So asking a
            // private key for KeySpec.class or EncodedKeySpec.class leaves result null and ends in
            // the unknown-specification exception.
            if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpecClass)) {
                result = new PKCS8EncodedKeySpec(key.getEncoded());
            }
        } else if (key instanceof PublicKeyImpl) {
            if (X509EncodedKeySpec.class.isAssignableFrom(keySpecClass)) {
                result = new X509EncodedKeySpec(key.getEncoded());
            }
        } else {
            throw new InvalidKeySpecException("Unsupported key type: " +
                    key.getClass() + ".");
        }

        // This is reached when the key type is supported but the requested class does not match
        // it. For example, a PublicKeyImpl asked for PKCS8EncodedKeySpec fails the X.509 check and
        // throws here.
        if (result == null)
            throw new InvalidKeySpecException("Unknown key specification: " +
                    keySpecClass + ".");

        return result;
    }

    @Override
    public final Key engineTranslateKey(final Key key)
            throws InvalidKeyException {
        // The own key types are returned as the same object, while any other key is rejected
        // rather than converted. A null key fails both instanceof tests and also throws
        // InvalidKeyException.
        if (key instanceof PrivateKeyImpl) {
            return (PrivateKeyImpl)key;
        } else if (key instanceof PublicKeyImpl) {
            return (PublicKeyImpl)key;
        } else {
            throw new InvalidKeyException("Unsupported key type");
        }
    }
}
