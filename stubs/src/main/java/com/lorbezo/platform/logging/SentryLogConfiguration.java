// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.filter.Filter;

import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.auth.MetadataCredentials;
import com.lorbezo.platform.client.requests.CreateRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/** Sends ERROR log events to the platform's error reports (POST /api/v2/error-reports/). */
public final class SentryLogConfiguration {
    private final String mBaseUrl;
    private final MetadataCredentials mCredentials;
    private final Set<String> mFilteredMdcKeys = new HashSet<>();
    private final List<Filter<ILoggingEvent>> mFilters = new ArrayList<>();

    private SentryLogConfiguration(String baseUrl, MetadataCredentials credentials) {
        mBaseUrl = baseUrl;
        mCredentials = credentials;
    }

    public static SentryLogConfiguration toRescaleApi(String baseUrl, MetadataCredentials credentials) {
        return new SentryLogConfiguration(baseUrl, credentials);
    }

    /** An MDC key whose value is never sent. */
    public SentryLogConfiguration withFilteredMdcKey(String key) {
        mFilteredMdcKeys.add(key);
        return this;
    }

    /** Asked only for ERROR events. */
    public SentryLogConfiguration withFilter(Filter<ILoggingEvent> filter) {
        mFilters.add(filter);
        return this;
    }

    /** Adds the reporting appender to the root logger. */
    public void start() {
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        ErrorReportAppender appender = new ErrorReportAppender(
                new AuthenticatedMetadataClient(mBaseUrl, mCredentials, null, false), mFilteredMdcKeys);
        appender.setContext(root.getLoggerContext());
        appender.setName("errorReports");
        mFilters.forEach(appender::addFilter);
        appender.start();
        root.addAppender(appender);
    }

    private static final class ErrorReportAppender extends AppenderBase<ILoggingEvent> {
        private final AuthenticatedMetadataClient mClient;
        private final Set<String> mFilteredMdcKeys;

        ErrorReportAppender(AuthenticatedMetadataClient client, Set<String> filteredMdcKeys) {
            mClient = client;
            mFilteredMdcKeys = new HashSet<>(filteredMdcKeys);
        }

        /** The level check comes before the filters, so a consent filter is asked only about errors. */
        @Override
        public void doAppend(ILoggingEvent event) {
            if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
                super.doAppend(event);
            }
        }

        @Override
        protected void append(ILoggingEvent event) {
            try {
                Map<String, String> mdc = new HashMap<>(event.getMDCPropertyMap());
                mdc.keySet().removeAll(mFilteredMdcKeys);
                String throwable = event.getThrowableProxy() == null ? null : ThrowableProxyUtil.asString(event.getThrowableProxy());
                mClient.create(CreateRequest.forErrorReport(event.getFormattedMessage(), event.getLoggerName(), throwable, mdc));
            } catch (RuntimeException e) {
                // reporting must never break the program
            }
        }
    }
}
