// Plain stand-in for PayPal's risk component (com.paypal.android.lib.riskcomponent, not served as a jar by Maven Central).
package com.paypal.android.lib.riskcomponent;

public enum SourceApp {
    UNKNOWN
}
