/*
 * Sends a report about a phone call together with the device's OS version, model and SIM operator
 * code, then returns whether the server accepted it. loadInBackground calls sendReport, which
 * builds the parameters. It posts them through ApiClient.postParamsWithTimeout, passing retryLimit
 * along unchanged.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CallPhoneReportLoader extends AsyncTaskLoader {
    /**
     * success means the reply parsed; reported carries the server's result flag.
     */
    public class Result {
        public boolean success;
        public boolean reported;

        public Result(boolean _success, boolean _reported) {
            success = _success;
            reported = _reported;
        }
    }

    private Long callPhoneId;
    private String report;
    /**
     * Passed as the last argument of postParamsWithTimeout; this class never reads it otherwise.
     */
    private Integer retryLimit;

    public CallPhoneReportLoader(Context context, Long _callPhoneId, String _report, Integer _retryLimit) {
        super(context);

        callPhoneId = _callPhoneId;
        report = _report;
        retryLimit = _retryLimit;
    }

    private Result parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Only the result key is needed; its absence or an unparsable body gives success
            // false.
            boolean reported = json.getBoolean("result");

            return new Result(true, reported);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result(false, false);
        }
    }

    public Result sendReport() {
        ArrayList<NameValuePair>  params = new ArrayList<NameValuePair>();
        // callPhoneId must be non-null; sendReport has no try block, so a null throws out of
        // loadInBackground.
        params.add(new BasicNameValuePair("call_phone_id", callPhoneId.toString()));
        params.add(new BasicNameValuePair("report", report));

        // The telephony service supplies the carrier value added below.
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // os version
        params.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
        // device model
        params.add(new BasicNameValuePair("device", Build.MODEL));
        // SIM operator code
        params.add(new BasicNameValuePair("carrier", tm.getSimOperator()));

        return parseResponse(ApiClient.postParamsWithTimeout(
                "call_phone/send_call_phone_report",
                params,
                getContext(),
                retryLimit));
    }

    @Override
    public Object loadInBackground() {
        return sendReport();
    }
}
