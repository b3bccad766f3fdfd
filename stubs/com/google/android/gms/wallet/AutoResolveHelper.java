/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.AutoResolveHelper: starts the payment
 * sheet that a task asks for, and reads the status from the sheet's result.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    /** The sheet's result carries its Status under this extra when it ends with RESULT_ERROR. */
    public static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(done -> {
            if (done.getException() instanceof PaymentsClient.SheetRequired) {
                activity.startActivityForResult(((PaymentsClient.SheetRequired) done.getException()).sheet, requestCode);
            }
        });
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
    }
}
