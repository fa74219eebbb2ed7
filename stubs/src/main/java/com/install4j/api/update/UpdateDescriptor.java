// Small replacement of install4j's update API (install4j's runtime is not served by Maven Central): just the calls check-for-update makes.
package com.install4j.api.update;

public class UpdateDescriptor {
    private final UpdateDescriptorEntry mPossibleUpdateEntry;

    UpdateDescriptor(UpdateDescriptorEntry possibleUpdateEntry) {
        mPossibleUpdateEntry = possibleUpdateEntry;
    }

    /** The newest entry above the current version, or null when there is none. */
    public UpdateDescriptorEntry getPossibleUpdateEntry() {
        return mPossibleUpdateEntry;
    }
}
