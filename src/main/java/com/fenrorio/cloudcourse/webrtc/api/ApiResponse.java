/*
 * Parses a server reply into time, status, message, code and a data array. A field that is missing
 * or JSON null keeps its default: message "", code 0, the rest null. data is normalized so callers
 * always get an array: an array is kept, an object is wrapped into a one-element array, and any
 * other value leaves data null.
 */
package com.fenrorio.cloudcourse.webrtc.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ApiResponse {
    private String time;
    private String status;
    private String message = "";
    private int code;
    private JsonArray data;

    public ApiResponse() {}
    /**
     * Throws if the text is malformed or not a JSON object. For example,
     * {"code":1,"data":{"id":5}} gives code 1, message "", and data [{"id":5}].
     */
    public ApiResponse(String response) {
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(response).getAsJsonObject();

        if (json.has("time") && !json.get("time").isJsonNull()) {
            this.time = json.get("time").getAsString();
        }
        if (json.has("status") && !json.get("status").isJsonNull()) {
            this.status = json.get("status").getAsString();
        }
        if (json.has("msg") && !json.get("msg").isJsonNull()) {
            this.message = json.get("msg").getAsString();
        }
        if (json.has("code") && !json.get("code").isJsonNull()) {
            // getAsInt accepts a number or a numeric string; any other text throws
            // NumberFormatException.
            this.code = json.get("code").getAsInt();
        }

        if (json.has("data") && !json.get("data").isJsonNull()) {
            JsonElement jsonData;
            if (json.get("data").isJsonArray()) {
                jsonData = json.get("data");
            } else if (json.get("data").isJsonObject()) {
                // A single object is wrapped into a one-element array
                String jsonText = "[" + json.get("data").getAsJsonObject().toString() + "]";
                jsonData = new JsonParser().parse(jsonText);
            } else {
                // Reached when data is a string, number or boolean; it only skips setting data,
                // since the other fields are already filled.
                return;
            }
            this.data = jsonData.getAsJsonArray();
        }
    }

    public String getMessage() {
        return message;
    }

    public JsonArray getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }
}
