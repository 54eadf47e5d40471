/*
 * Holds a private key decoded from a PrivateKeyInfo together with its algorithm parameters, and
 * rebuilds its PKCS#8 encoding on demand. The constructor calls load, which decodes the key and
 * passes it to initKey to set the key, the parameters and the normalized algorithm name.
 * getEncoded builds and caches the encoding, and equals and hashCode both work on that encoding.
 */
package app.crypto.keys;

import pkcs.PrivateKeyInfo;

import util.OidNames;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;

import asn1.AlgorithmParameters;

import params.PrivateKeyParams;

import util.ByteArrays;

import provider.KeyEncoder;

import factory.PrivateKeyDecoder;

public class EncodedPrivateKey implements PrivateKey, Key {
    /**
     * Transient, so Java serialization leaves all four of these fields out.
     */
    public transient AlgorithmParameters params;
    public transient PrivateKeyParams key;
    public transient String algorithm;
    public transient byte[] encoded;

    public EncodedPrivateKey(PrivateKeyInfo in) throws IOException {
        load(in);
    }

    public final void load(PrivateKeyInfo in) throws IOException {
        // The decoder result must be a PrivateKeyParams, or the cast throws ClassCastException.
        PrivateKeyParams params = (PrivateKeyParams) PrivateKeyDecoder.decode(in);
        AlgorithmParameters gostParams = in.getParameters();
        initKey(params, gostParams);
    }

    public final void initKey(PrivateKeyParams key, AlgorithmParameters params) {
        this.params = params;
        this.key = key;
        this.algorithm = OidNames.normalize(key.getParameters().getName());
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof EncodedPrivateKey) {
            EncodedPrivateKey other = (EncodedPrivateKey) obj;
            // Keys count as equal when their encodings match byte for byte, whichever objects hold
            // them.
            return ByteArrays.areEqual(getEncoded(), other.getEncoded());
        }
        return false;
    }

    @Override
    public final String getAlgorithm() {
        return algorithm;
    }

    @Override
    public byte[] getEncoded() {
        // Encoded only on the first call, and later calls reuse the cached bytes.
        if (encoded == null) {
            this.encoded = KeyEncoder.encodePrivateKey(key, params);
        }

        return ByteArrays.copy(encoded);
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }


    @Override
    public int hashCode() {
        return ByteArrays.hash(getEncoded());
    }
}
