/*
 * Builds filtered responses from settings. statusMatcher and bodyMatcher turn the optional
 * statusCode and body objects of a source's JSON into transforms. buildResponse runs the source's
 * transforms over a response's status code and body. The unwrap methods return their argument
 * unchanged.
 */
package com.norsatix.android.torvovia;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseJsonUtil {

    public static JSONObject unwrapJson(JSONObject json) {
        return json;
    }

    public static JSONObject unwrapJsonStatus( JSONObject json ) {
        return json;
    }

    public static JSONObject unwrapJsonBody( JSONObject json ) {
        return json;
    }

    public static ScanTransform statusMatcher( SettingsSource obj ) {
        JSONObject statusPattern = obj.toJson().optJSONObject( "statusCode" );
        if( statusPattern != null ) {
            return new JsonTagSource( statusPattern );
        }
        return null;
    }

    public static ScanTransform bodyMatcher( SettingsSource obj ) {
        JSONObject bodyPattern = obj.toJson().optJSONObject( "body" );
        if( bodyPattern != null ) {
            return new JsonPayload( bodyPattern );
        }
        return null;
    }

    public static Message2 buildResponse( SettingsSource source, Message2 response )
            throws JSONException {
        // The response name is parsed as JSON object text, so a non-JSON name throws
        // JSONException. A transform returning null rejects the whole response, and a missing
        // transform leaves that field out. Status 200, for example, is passed to the transform as
        // "200".
        JSONObject obj = new JSONObject( response.getName() );
        ScanTransform reader = source.getSourceSettings();
        if( reader != null ) {
            String code = reader.transform( String.valueOf( response.getStatusCode() ) );
            if( code == null ) {
                return null;
            }
            obj.put( "statusCode", code );
        }
        reader = source.getTargetSettings();
        if( reader != null ) {
            String body = reader.transform( response.getBody() );
            if( body == null ) {
                return null;
            }
            obj.put( "body", body );
        }
        return new JsonBackedResponse( obj );
    }

}
