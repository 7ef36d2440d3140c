// Stand-in for the platform's zip encryption method enum (mapped by name onto zip4j's).
package kd.bos.zip.model.enums;

public enum EncryptionMethod {
    ZIP_STANDARD
}
