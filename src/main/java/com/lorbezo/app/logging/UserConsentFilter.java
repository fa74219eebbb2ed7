/*
 * Logback filter that lets events pass on to the next filters only while the user consents and
 * drops them otherwise; the first event checked may trigger the consent prompt.
 */
package com.lorbezo.app.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class UserConsentFilter extends Filter<ILoggingEvent> {

    private final UserConsent mUserConsent;

    public UserConsentFilter(UserConsent userConsent) {
        mUserConsent = userConsent;
    }

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (mUserConsent.hasConsent()) {
            return FilterReply.NEUTRAL;
        } else {
            return FilterReply.DENY;
        }
    }
}
