// Small replacement of install4j's update API (install4j's runtime is not served by Maven Central): just the calls check-for-update makes.
package com.install4j.api.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpdateChecker {
    private static final int TIMEOUT_MILLIS = 15000;

    private UpdateChecker() {}

    /** Reads updates.xml at the URL and keeps the newest entry of the application above the current version. */
    public static UpdateDescriptor getUpdateDescriptor(String url, String applicationId, String currentVersion) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        NodeList entries;
        try (InputStream in = connection.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            entries = factory.newDocumentBuilder().parse(in).getElementsByTagName("entry");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("updates.xml is not readable: " + e.getMessage(), e);
        }
        UpdateDescriptorEntry newest = null;
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String entryApplication = entry.getAttribute("applicationId");
            if (!entryApplication.isEmpty() && !entryApplication.equals(applicationId)) {
                continue;
            }
            String version = entry.getAttribute("newVersion");
            String best = newest == null ? currentVersion : newest.getNewVersion();
            if (compareVersions(version, best) > 0) {
                NodeList urls = entry.getElementsByTagName("url");
                newest = new UpdateDescriptorEntry(version, urls.getLength() > 0 ? urls.item(0).getTextContent().trim() : null);
            }
        }
        return new UpdateDescriptor(newest);
    }

    /** Compares dotted version numbers ("1.10.2" > "1.9"); a part's non-digit tail is ignored, a missing part counts 0. */
    static int compareVersions(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Long.compare(number(left, i), number(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceFirst("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
