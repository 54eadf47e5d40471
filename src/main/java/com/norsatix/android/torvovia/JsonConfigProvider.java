/*
 * Declares a service descriptor whose values come back as a raw Map, plus thin typed wrappers
 * around a JSONObject. JsonWrapper only stores the object in a public field and returns it. The
 * four subclasses add no members, so their type alone marks which kind of payload the JSONObject
 * carries.
 */
package com.norsatix.android.torvovia;

import java.util.Map;

import org.json.JSONObject;

public interface JsonConfigProvider extends ServiceDescriptor {
    Map getValues();

    /**
     * JsonWrapper holds an underlying JSONObject of values.
     *
     * See {@link #getJson()}
     */
    abstract class JsonWrapper {
        public JSONObject json;

        public JsonWrapper(JSONObject json) {
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }
    }

    class BarcodeJson extends JsonWrapper {
        public BarcodeJson(JSONObject json) {
            super(json);
        }
    }

    class UploadJson extends JsonWrapper {
        public UploadJson(JSONObject json) {
            super(json);
        }
    }

    class FileRequestJson extends JsonWrapper {
        public FileRequestJson(JSONObject json) {
            super(json);
        }
    }

    class ShareJson extends JsonWrapper {
        public ShareJson(JSONObject json) {
            super(json);
        }
    }
}
