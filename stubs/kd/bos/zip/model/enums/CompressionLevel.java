// Stand-in for the platform's zip compression level enum (mapped by name onto zip4j's).
package kd.bos.zip.model.enums;

public enum CompressionLevel {
    NORMAL
}
