/*
 * Adapts the Jackson streaming library to the json package's factory API. Each create method wraps
 * a Jackson generator or parser, obtained from one shared and configured JsonFactory, in a
 * JacksonGenerator or JacksonParser that keeps a reference back to this factory. The parser
 * wrapper passes every token it reads through convertToken, so callers see only json.Token values.
 */
package json.jackson;

import json.AutoNextPicker;
import json.BaseActivity;
import json.BaseJsonFactory;
import json.Token;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.google.api.client.util.x_2;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * JSON factory for Jackson.
 *
 */
public final class JacksonFactory extends BaseJsonFactory {

    /**
     * Jackson JSON factory.
     *
     */
    private final JsonFactory jsonFactory = new JsonFactory();

    {
        // open JSON content is not closed automatically when the generator is closed
        jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT, false);
    }

    /**
     * Convert Jackson's token to the JSON token.
     *
     */
    public static Token convertToken(JsonToken tok) {
        // A null Jackson token stays null here rather than becoming NOT_AVAILABLE, so callers can
        // tell it apart from an unmapped token.
        if (tok == null) {
            return null;
        }
        switch (tok) {
            case START_OBJECT:
                return Token.START_OBJECT;
            case END_OBJECT:
                return Token.END_OBJECT;
            case START_ARRAY:
                return Token.START_ARRAY;
            case END_ARRAY:
                return Token.END_ARRAY;
            case FIELD_NAME:
                return Token.FIELD_NAME;
            case VALUE_STRING:
                return Token.VALUE_STRING;
            case VALUE_NUMBER_INT:
                return Token.VALUE_NUMBER_INT;
            case VALUE_NUMBER_FLOAT:
                return Token.VALUE_NUMBER_FLOAT;
            case VALUE_TRUE:
                return Token.VALUE_TRUE;
            case VALUE_FALSE:
                return Token.VALUE_FALSE;
            case VALUE_NULL:
                return Token.VALUE_NULL;
            // Any Jackson token without a counterpart above, such as VALUE_EMBEDDED_OBJECT, maps
            // to NOT_AVAILABLE.
            default:
                return Token.NOT_AVAILABLE;
        }
    }

    @Override
    public AutoNextPicker createGenerator(OutputStream out, Charset enc) {
        // The generator keeps this factory as its owner alongside the Jackson delegate.
        return new JacksonGenerator(this, jsonFactory.A(out, JsonEncoding.UTF8));
    }

    @Override
    public BaseActivity createParser(InputStream in) {
        x_2.d(in);
        // Each parser wraps its own Jackson parser but shares this factory, which the parser
        // returns from getCodec.
        return new JacksonParser(this, jsonFactory.B(in));
    }

    @Override
    public BaseActivity createParser(InputStream in, Charset charset) {
        x_2.d(in);
        // the charset is not used
        return new JacksonParser(this, jsonFactory.B(in));
    }

    @Override
    public BaseActivity createParser(String value) {
        x_2.d(value);
        return new JacksonParser(this, jsonFactory.D(value));
    }

    @Override
    public BaseActivity createParser(Reader r) {
        x_2.d(r);
        // The Reader overload reaches JacksonParser the same way as the stream and string
        // overloads.
        return new JacksonParser(this, jsonFactory.C(r));
    }
}
