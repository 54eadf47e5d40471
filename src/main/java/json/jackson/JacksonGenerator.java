/*
 * Implements the json package's writer API by forwarding each write, flush and close call one to
 * one to a Jackson JsonGenerator, with no buffering, validation or state of its own. The owning
 * JacksonFactory is kept alongside the delegate.
 */
package json.jackson;

import json.AutoNextPicker;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.h_2;

import java.math.BigDecimal;
import java.math.BigInteger;

final class JacksonGenerator extends AutoNextPicker {

    /**
     * Factory that created this generator; none of the write methods use it.
     */
    final JacksonFactory factory;
    final JsonGenerator delegate;

    JacksonGenerator(JacksonFactory factory, JsonGenerator delegate) {
        this.factory = factory;
        this.delegate = delegate;
    }

    @Override
    public void writeStartArray() {
        delegate.c0();
    }

    @Override
    public void writeEndArray() {
        delegate.L();
    }

    @Override
    public void writeStartObject() {
        delegate.p0();
    }

    @Override
    public void writeEndObject() {
        delegate.f0();
    }

    @Override
    public void writeFieldName(String name) {
        delegate.o1(name);
    }

    @Override
    public void writeNull() {
        delegate.k1();
    }

    @Override
    public void writeString(String value) {
        delegate.o0(value);
    }

    @Override
    public void writeBoolean(boolean state) {
        // Boolean, long, BigInteger, float, double and BigDecimal values go to Jackson's own
        // same-named writeBoolean and writeNumber overloads.
        delegate.writeBoolean(state);
    }

    @Override
    public void writeNumber(int v) {
        delegate.x0(v);
    }

    @Override
    public void writeNumber(long v) {
        delegate.writeNumber(v);
    }

    @Override
    public void writeNumber(BigInteger v) {
        delegate.writeNumber(v);
    }

    @Override
    public void writeNumber(float v) {
        delegate.writeNumber(v);
    }

    @Override
    public void writeNumber(double v) {
        delegate.writeNumber(v);
    }

    @Override
    public void writeNumber(BigDecimal v) {
        delegate.writeNumber(v);
    }

    @Override
    public void flush() {
        // Pushes anything Jackson has buffered on to the output without closing it.
        delegate.flush();
    }
    @Override
    public void writeRawValue() {
        delegate.f1();
    }

    @Override
    public void close() throws h_2 {
        // An h_2 thrown by the delegate while closing propagates to the caller.
        delegate.close();
    }
}
