// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.api.model;

public class HardwareSettings {
    public enum Role { INTERACTIVE, MPI }

    private String mCoreType;
    private Integer mCoresPerSlot;
    private Integer mMinSlots;
    private Integer mMaxSlots;
    private Integer mWalltime;
    private Role mRole;

    public HardwareSettings withCoreType(String coreType) { mCoreType = coreType; return this; }

    public HardwareSettings withCoresPerSlot(Integer coresPerSlot) { mCoresPerSlot = coresPerSlot; return this; }

    public HardwareSettings withMinSlots(Integer minSlots) { mMinSlots = minSlots; return this; }

    public HardwareSettings withMaxSlots(Integer maxSlots) { mMaxSlots = maxSlots; return this; }

    public HardwareSettings withWalltime(Integer walltime) { mWalltime = walltime; return this; }

    public HardwareSettings withRole(Role role) { mRole = role; return this; }
}
