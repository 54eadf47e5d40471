/*
 * Implements the json package's reader API over a Jackson JsonParser. Each call is forwarded to
 * the delegate, and the token results of nextToken and getCurrentToken pass through
 * JacksonFactory.convertToken, so callers never see Jackson's own token type.
 */
package json.jackson;

import json.BaseActivity;
import json.Token;

import com.fasterxml.jackson.core.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Jackson JSON parser.
 *
 */
final class JacksonParser extends BaseActivity {

    private final JsonParser delegate;
    /**
     * The creating factory, returned by getCodec so callers can reach the factory that produced
     * this parser.
     */
    final JacksonFactory factory;

    JacksonParser(JacksonFactory factory, JsonParser parser) {
        this.factory = factory;
        this.delegate = parser;
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public JacksonFactory getCodec() {
        return factory;
    }

    @Override
    public Token nextToken() {
        // If the delegate yields no token, convertToken returns null rather than NOT_AVAILABLE.
        return JacksonFactory.convertToken(delegate.m1());
    }

    @Override
    public String getCurrentName() {
        return delegate.x0();
    }

    @Override
    public String getText() {
        return delegate.N();
    }

    @Override
    public byte getByteValue() {
        return delegate.J();
    }

    @Override
    public short getShortValue() {
        return delegate.w0();
    }

    @Override
    public int getIntValue() {
        return delegate.W();
    }

    @Override
    public float getFloatValue() {
        return delegate.V();
    }

    @Override
    public long getLongValue() {
        return delegate.Z();
    }

    @Override
    public BigInteger getBigIntegerValue() {
        return delegate.E();
    }

    @Override
    public double getDoubleValue() {
        return delegate.S();
    }

    @Override
    public BigDecimal getDecimalValue() {
        return delegate.R();
    }

    @Override
    public Token getCurrentToken() {
        // Uses the same conversion as nextToken, so both methods map tokens identically.
        return JacksonFactory.convertToken(delegate.Q());
    }

    @Override
    public BaseActivity skipChildren() {
        delegate.s1();
        // Returns this wrapper, not the delegate, so chained calls stay on the json API.
        return this;
    }
}
