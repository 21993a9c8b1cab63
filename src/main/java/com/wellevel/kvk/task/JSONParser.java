/*
 * Reads the backend's reply envelope, a JSON object whose "response" holds a "succes" flag, a
 * "content" value and an "error" object. getContent checks the flag with getSucces before it
 * returns the content. getError and getErrorMessage read out the error, while the create methods
 * parse raw text and return null on bad input.
 */
package com.wellevel.kvk.task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    public JSONObject createJSONObject(String json) {
        JSONObject result = null;
        try {
           result =  new JSONObject(json);
        }catch(JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the content only when succes is true, and throws Exception("SERVER_ERROR") when it
     * is false. When the text cannot be parsed, getSucces gives null and unboxing it in the if
     * throws NullPointerException, which leaves through the same throws clause. A true flag with
     * no content key returns null.
     */
    public Object getContent(String json) throws Exception {
        Object result = null;
        JSONObject response;

        try {
            Boolean success = this.getSucces(json);
            if(success){
                response = new JSONObject(json);
                JSONObject jsonResponse = response.getJSONObject("response");
                result = jsonResponse.get("content");
            } else {
                throw new Exception("SERVER_ERROR");
            }

        }catch(JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null instead of throwing when any level of the envelope is missing.
     */
    public Object getError(String json) {
        Object result = null;
        JSONObject response;
        JSONObject jsonResponse;

        try {
            response = new JSONObject(json);
            jsonResponse = response.getJSONObject("response");
            result = jsonResponse.getJSONObject("error");
        }catch(JSONException ex) {
            // do nothing
        }

        return result;
    }

    public String getErrorMessage(String json) {
        String result = null;
        JSONObject response;
        JSONObject jsonResponse;

        try {
            response = new JSONObject(json);
            jsonResponse = response.getJSONObject("response");
            result = jsonResponse.getJSONObject("error").getString("message");
        }catch(JSONException ex) {
            // do nothing
        }

        return result;
    }


    /**
     * Returns null, not false, when the text is no envelope, so callers have to tell null apart
     * from false.
     */
    public Boolean getSucces(String json) {
        Boolean result = null;
        JSONObject response;
        JSONObject  jsonResponse;

        try{
            response = new JSONObject(json);
            jsonResponse = response.getJSONObject("response");
            result = jsonResponse.getBoolean("succes");
        }catch(JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public JSONArray createJSONArray(String json) {
        JSONArray result = null;
        try {
            result =  new JSONArray(json);
        }catch(JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
