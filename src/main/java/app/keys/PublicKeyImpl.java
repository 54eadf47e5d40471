package app.keys;

import keystructure.PublicKeyStructure;

import x509.PublicKeyInfo;

import keysupport.KeyEncoder;

import util.ByteArrays;

import util.OidNames;

import keycodec.PublicKeyDecoder;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;

/**
 * Public key backed by a decoded public-key structure, encoded
 * in the X.509 format.
 */
public class PublicKeyImpl implements PublicKey, Key {

    /** Holds the encoding of the constructed public key information. */
    public transient byte[] encoding;

    /** Indicates the constructed public key information. */
    public transient PublicKeyStructure keyInfo;

    /** Name of the algorithm. */
    public transient String algorithm;

    /**
     * Constructs the key by decoding the specified public-key information.
     */
    public PublicKeyImpl(final PublicKeyInfo publicKeyInfo)
            throws IOException {
        // Decode the public-key information.
        decode(publicKeyInfo);
    }

    /**
     * Stores the given key structure and derives the algorithm name
     * from its algorithm identifier.
     */
    public final void setKeyInfo(PublicKeyStructure keyStructure) {
        // Define each internal part of the public-key structure.
        this.keyInfo = keyStructure;

        // Define the name of the algorithm.
        this.algorithm = OidNames.nameOf(
                keyInfo.getAlgorithmId().getOid());
    }

    /*
     * Decodes the provided public-key information and stores the
     * resulting key structure.
     */
    public final void decode(final PublicKeyInfo publicKeyInfo)
            throws IOException {
        // This local shadows the field, which is set only through setKeyInfo so that the algorithm
        // name is always updated with it.
        final PublicKeyStructure keyInfo =
                (PublicKeyStructure) PublicKeyDecoder.decode(publicKeyInfo);
        setKeyInfo(keyInfo);
    }

    /**
     * Compares the given object to the constructed key object.
     *
     * @param obj the specified object.
     *
     * @return true if both keys have the same encoding, false otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof PublicKeyImpl) {
            PublicKeyImpl other = (PublicKeyImpl)obj;
            // Both keys fill their own encoding cache as a side effect of this comparison.
            return ByteArrays.areEqual(getEncoded(), other.getEncoded());
        }

        return false;
    }

    /**
     * Gets the corresponding name of the key algorithm.
     *
     * @return the algorithm name.
     */
    @Override
    public final String getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns a copy of the encoded form of this key, computing and
     * caching the encoding on first use.
     */
    @Override
    public byte[] getEncoded() {
        // Encode, if not already encoded.
        if (encoding == null) {
            // The key is encoded lazily on the first call, and later calls reuse the cached bytes.
            encoding = KeyEncoder.encode(keyInfo);
        }

        // Callers get the result of ByteArrays.copyOf rather than the cached array itself.
        return ByteArrays.copyOf(encoding);
    }

    /**
     * Returns the format used for external encoding, "X.509".
     */
    @Override
    public String getFormat() {
        // This is the standard format name and matches the X509EncodedKeySpec that the factory
        // builds for this class.
        final String name = "X.509";
        return name;
    }

    /**
     * Returns a hash code value for this key.
     */
    @Override
    public int hashCode() {
        // The hash uses the same encoding as equals, so equal keys hash alike.
        return ByteArrays.hash(getEncoded());
    }
}
