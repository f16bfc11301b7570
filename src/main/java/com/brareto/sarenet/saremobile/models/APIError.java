/*
 * Turns an API error code into a localised message using the string resources of a context. Each
 * constructor sets context before calling getMessageByError, because the lookup reads it. The JSON
 * constructor takes the absolute value of a "code" field and falls back to -1 when that field is
 * absent or null. The code and message are then exposed through getters, setters and toString.
 */
package com.brareto.sarenet.saremobile.models;

import android.content.Context;

import com.brareto.sarenet.saremobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class APIError {
    
    private Integer     error;
    private Context     context;
    private String      message;
    
    /**
     * These are per-instance fields, not constants. getMessageByError matches literal numbers, so
     * changing a value here does not change which message is looked up.
     */
    public int AUTH_ERROR                   = 32001;
    public int AUTH_OK                      = 32002;
    public int AUTH_EXPIRED                 = 32003;
    public int AUTH_EXPIRED_MUST_LOGIN      = 32004;
    public int INVALID_REQUEST              = 32005;
    public int CALL_COUNTRY_MISSING         = 32011;
    public int CALL_COUNTRY_FORBIDDEN       = 32012;
    public int CALL_FORBIDDEN               = 32013;
    public int CALL_ERROR                   = 32014;
    public int CALL_SUCCESS                 = 32015;
    
    public APIError(Context context) {
        this.error = -1;
        this.context = context;
        this.message = getMessageByError(this.error);
    }
    
    public APIError(Context context, Integer error) {
        this.error = error;
        this.context = context;
        this.message = getMessageByError(this.error);
    }
    
    public APIError(Context context, JSONObject json) throws JSONException {
        this.context = context;
        if (checkJsonField(json, "code")) {
            // Math.abs maps a negative code such as -32001 to 32001 so that it reaches a switch
            // case. getInt throws JSONException if the value is not numeric.
            this.error = Math.abs(json.getInt("code"));
        } else {
            this.error = -1;
        }
        this.message = getMessageByError(this.error);
    }
    
    /**
     * Codes 0 and 32015 (CALL_SUCCESS), and any unlisted code, give an empty string. The switch
     * unboxes error, so a null code throws.
     */
    private String getMessageByError(Integer error) {
        String msg = "";
        
        switch(error) {
            case -1:
                msg = context.getString(R.string.error_minus);
                break;
            case 0:
                msg = "";
                break;
            case 32001:
                msg = context.getString(R.string.error_32001);
                break;
            case 32002:
                msg = context.getString(R.string.error_32002);
                break;
            case 32003:
                msg = context.getString(R.string.error_32003);
                break;
            case 32004:
                msg = context.getString(R.string.error_32004);
                break;
            case 32005:
                msg = context.getString(R.string.error_32005);
                break;
            case 32011:
                msg = context.getString(R.string.error_32011);
                break;
            case 32012:
                msg = context.getString(R.string.error_32012);
                break;
            case 32013:
                msg = context.getString(R.string.error_32013);
                break;
            case 32014:
                msg = context.getString(R.string.error_32014);
                break;
            default:
                msg = "";
                break;
        }
        
        return msg;
    }

    public Integer getError() {
        return error;
    }

    /**
     * Replaces only the code. The message keeps the text looked up at construction unless
     * setMessage is also called.
     */
    public void setError(Integer error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return error + " - " + message;
    }
    
    /**
     * Returns true only when the key exists and is not JSON null, so a body with "code": null
     * falls back to -1.
     */
    private Boolean checkJsonField(JSONObject json, String key) {
        if (json.has(key)) {
            // Comprobar que no es null
            if (!json.isNull(key)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
