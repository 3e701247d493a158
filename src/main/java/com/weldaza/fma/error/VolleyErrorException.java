/*
 * Turns a Volley error into a dialog message. The text is a generic network-error string unless
 * the response body parses as an ErrorResponse with a login-related code.
 */
package com.weldaza.fma.error;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.realfc.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class VolleyErrorException extends MessageDialog {
    public VolleyErrorException(VolleyError error) {
        super(getErrorMessage(error));
    }

    private static String getErrorMessage(VolleyError error) {
        String message = Application.getInstance().getString(R.string.network_operation_error);
        if (error != null && error.networkResponse != null) {
            ErrorResponse errorResponse = parseResponse(error.networkResponse);

            if (errorResponse != null) {
                // Login codes replace the generic text; any other code keeps it.
                switch (errorResponse.getErrorCode()) {

                    case UNAUTHORIZED_CLIENT:
                    case INVALID_GRANT:
                        message = Application.getInstance().getString(R.string.dialog_invalid_login_message);
                        break;
                    case USER_LOCKED_OUT:
                        String lockedOutDate = formatDateTime(errorResponse);
                        message = Application.getInstance().getString(R.string.dialog_invalid_login_locked_out_message, lockedOutDate);
                        break;
                }
            }
        }

        return message;
    }

    private static ErrorResponse parseResponse(NetworkResponse response) {
        ErrorResponse error = null;
        // An absent or empty body, or JSON that fails to parse, gives null, so the generic message
        // stays; the bytes are decoded with the platform default charset.
        if (response != null && response.data != null && response.data.length != 0) {
            Gson gson = new Gson();
            String json = new String(response.data);
            try {
                error = gson.fromJson(json, ErrorResponse.class);
            } catch (JsonSyntaxException e) {
                error = null;
            }
        }

        return error;
    }

    public static String formatDateTime(ErrorResponse errorResponse) {
        Date date = errorResponse.getDate();
        // Formats as short date and time in the default locale, or as an empty string when the
        // response has no date.
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
    }
}
