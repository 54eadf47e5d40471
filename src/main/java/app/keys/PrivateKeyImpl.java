package app.keys;

import pkcs.PrivateKeyInfo;

import keystructure.PrivateKeyStructure;

import util.ByteArrays;

import util.OidNames;

import keycodec.PrivateKeyDecoder;

import keycodec.PrivateKeyEncoder;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;

import asn1.AlgorithmParameters;

/**
 * Private key backed by a decoded private-key structure, encoded
 * in the PKCS#8 format.
 */
public class PrivateKeyImpl implements PrivateKey, Key {

    /** Indicates the algorithm and its parameters that are
     * associated with the key. */
    public transient AlgorithmParameters params;

    /** Indicates the structure of the associated private key
     * information. */
    public transient PrivateKeyStructure keyInfo;

    /** Reference to the name of the algorithm. */
    public transient String algorithm;

    /**
     * Constructs the key by decoding the given private-key information.
     */
    public PrivateKeyImpl(final PrivateKeyInfo info) throws IOException {

        // Parse the attributes of the private-key information.
        parse(info);
    }

    /**
     * Parses the data fields of the private-key information.
     */
    public final void parse(final PrivateKeyInfo info) throws IOException {
        // Read the algorithm parameters.
        params = info.getAlgorithmParameters();

        // Decode the private-key information.
        keyInfo = (PrivateKeyStructure)PrivateKeyDecoder.decode(info);

        // Resolve the algorithm name from the key's algorithm identifier.
        this.algorithm = OidNames.nameOf(keyInfo.getAlgorithmId().getOid());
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
        // Identity shortcut that skips encoding both keys.
        if (obj == this)
            return true;

        if (obj instanceof PrivateKeyImpl) {
            PrivateKeyImpl other = (PrivateKeyImpl)obj;
            // Equality rests on freshly encoded bytes, so separately built keys with the same
            // content compare equal.
            return ByteArrays.areEqual(getEncoded(), other.getEncoded());
        }

        return false;
    }

    /**
     * Gets the algorithm's name.
     *
     * @return the algorithm's name.
     */
    @Override
    public final String getAlgorithm() {
        return algorithm;
    }

    /**
     * Encodes the constructed key information using the given
     * parameters.
     *
     * @return the encoded private-key information on success,
     * null otherwise.
     */
    @Override
    public byte[] getEncoded() {
        // The result stays null when encoding throws IOException, so equals and hashCode can see
        // null.
        byte[] result = null;
        try {
            PrivateKeyInfo privateKeyInfo;
            // Nothing is cached here, so every call encodes again from keyInfo and params.
            privateKeyInfo = PrivateKeyEncoder.encode(keyInfo, params);
            result = privateKeyInfo.getEncoded();
        } catch (IOException ex) {
            // Swallow the exception.
        }
        return result;
    }

    /**
     * Gets the name PKCS#8.
     * @return the iconic name of the format.
     */
    @Override
    public String getFormat() {
        // This is the standard format name and matches the PKCS8EncodedKeySpec that the factory
        // builds for this class.
        String name = "PKCS#8";
        return name;
    }

    /**
     * Gets the hash code of the constructed key.
     *
     * @return the hash code on success.
     */
    @Override
    public int hashCode() {
        // The hash is taken from the same encoding that equals compares, so equal keys hash alike.
        return ByteArrays.hash(getEncoded());
    }
}
