/*
 * Holds a public key decoded from a PublicKeyInfo and rebuilds its X.509 encoding on demand. load
 * decodes and casts the key, and initKey stores it and derives the normalized algorithm name from
 * its parameters. The encoding is computed on first use and then cached, and equality and the hash
 * code both compare it.
 */
package app.crypto.keys;

import x509.PublicKeyInfo;

import util.OidNames;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;

import params.PublicKeyParams;

import util.ByteArrays;

import provider.KeyEncoder;

import factory.PublicKeyDecoder;

public class EncodedPublicKey implements PublicKey, Key {
    public transient PublicKeyParams key;
    public transient String algorithm;
    public transient byte[] encoded;

    public EncodedPublicKey(PublicKeyInfo keyInfo) throws IOException {
        load(keyInfo);
    }

    public final void load(PublicKeyInfo in) throws IOException {
        // Throws ClassCastException if the decoder returns anything but PublicKeyParams.
        PublicKeyParams pubParams = (PublicKeyParams) PublicKeyDecoder.decode(in);
        initKey(pubParams);
    }

    public final void initKey(PublicKeyParams pubParams) {
        this.key = pubParams;
        this.algorithm = OidNames.normalize(key.getParameters().getName());
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof EncodedPublicKey) {
            EncodedPublicKey other = (EncodedPublicKey) obj;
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
        // Built only on the first call, and later calls reuse the cached bytes.
        if (encoded == null) {
            this.encoded = KeyEncoder.encodePublicKey(key);
        }
        return ByteArrays.copy(encoded);
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public int hashCode() {
        return ByteArrays.hash(getEncoded());
    }
}
