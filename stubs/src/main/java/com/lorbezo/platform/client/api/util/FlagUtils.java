// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.util;

import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.api.model.DjangoFlag;
import com.lorbezo.platform.client.requests.ReadRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlagUtils {
    private static final Logger LOG = LoggerFactory.getLogger(FlagUtils.class);

    private FlagUtils() {}

    /** The platform's flags, or an empty list when they cannot be read. */
    public static List<DjangoFlag> getFlagsQuietly(AuthenticatedMetadataClient client) {
        try {
            List<DjangoFlag> flags = new ArrayList<>();
            client.get(ReadRequest.forFlags()).forEach(flags::add);
            return flags;
        } catch (RuntimeException e) {
            LOG.debug("Could not read the flags", e);
            return Collections.emptyList();
        }
    }
}
