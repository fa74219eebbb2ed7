// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

public enum BackendType { S3, AZURE, IBM, GCS }
