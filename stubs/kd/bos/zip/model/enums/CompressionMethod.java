// Stand-in for the platform's zip compression method enum (mapped by name onto zip4j's).
package kd.bos.zip.model.enums;

public enum CompressionMethod {
    DEFLATE
}
