/*
 * Serializable value object that holds an array of digest type names, set through the constructor
 * or the setter and read back unchanged.
 */
package kd.bos.svc.attachment.wps.v3.dto;

import java.io.Serializable;

/**
 * 数字摘要类型
 */
public class DigestTypeVo implements Serializable {
    private static final long serialVersionUID = 7705489199168879562L;

    private String[] digest_types;

    public DigestTypeVo(String[] digest_types) {
        this.digest_types = digest_types;
    }

    public String[] getDigest_types() {
        return digest_types;
    }

    public void setDigest_types(String[] digestTypes) {
        this.digest_types = digestTypes;
    }
}
