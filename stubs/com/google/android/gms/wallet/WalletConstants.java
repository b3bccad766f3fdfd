/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.WalletConstants: the constant this SDK uses.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_TEST = 3;

    private WalletConstants() {
    }
}
