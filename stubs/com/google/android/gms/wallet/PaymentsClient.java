/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.PaymentsClient. It decides no payment:
 * isReadyToPay answers from the request, and loadPaymentData asks for Google's payment sheet, which
 * AutoResolveHelper.resolveTask starts; whatever result the sheet returns is the payment's outcome.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {
    /** Google's payment sheet, started for a result with the request JSON under EXTRA_REQUEST. */
    public static final String ACTION_PAYMENT_SHEET = "com.google.android.gms.wallet.ACTION_LOAD_PAYMENT_DATA";
    public static final String EXTRA_REQUEST = "paymentDataRequest";

    PaymentsClient() {
    }

    /** Ready when the request allows at least one payment method. */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        try {
            JSONArray methods = new JSONObject(request.toJson()).optJSONArray("allowedPaymentMethods");
            return Tasks.forResult(methods != null && methods.length() > 0);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        Intent sheet = new Intent(ACTION_PAYMENT_SHEET).putExtra(EXTRA_REQUEST, request.toJson());
        return Tasks.forException(new SheetRequired(sheet));
    }

    /** The task's outcome until the user has answered Google's payment sheet. */
    static final class SheetRequired extends Exception {
        final Intent sheet;

        SheetRequired(Intent sheet) {
            super("the payment sheet must be shown");
            this.sheet = sheet;
        }
    }
}
