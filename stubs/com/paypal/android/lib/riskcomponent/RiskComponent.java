// Plain stand-in for PayPal's risk component (com.paypal.android.lib.riskcomponent, not served as a jar by Maven Central):
// init collects nothing and answers a new pairing id each time.
package com.paypal.android.lib.riskcomponent;

import android.content.Context;
import java.util.Map;
import java.util.UUID;

public final class RiskComponent {
    private static final RiskComponent INSTANCE = new RiskComponent();

    public static RiskComponent getInstance() {
        return INSTANCE;
    }

    public String init(Context context, SourceApp sourceApp, String appVersion, Map<String, Object> additionalParams) {
        if (context == null) throw new IllegalArgumentException("context is required");
        return UUID.randomUUID().toString().replace("-", "");
    }
}
