// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.backend.ibm;

import com.lorbezo.platform.transfer.settings.TransferSettings;

public class IbmTransferSettings extends TransferSettings {}
