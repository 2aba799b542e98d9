package com.meldetec.rutando.jg.download.info;

/**
 * Told the user's purchases and subscriptions after a login, a redeem or a session refresh.
 */
public interface UserListener {
    void onSyncDone(PurchaseList purchases, SubscriptionList subscriptions);
}
