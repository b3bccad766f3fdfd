package com.elvovia.sdk.service.utility;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;

public class PaymentsUtil {

    /** Asks the client whether Google Pay can pay, with a card ready-to-pay request. */
    public static Task<Boolean> isReadyToPay(PaymentsClient client) {
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(GooglePay.getIsReadyToPayRequest(null).toString());
        return client.isReadyToPay(request);
    }
}
