/*
 * The file info WPS v3 reads through its file callback; cached inside WpsCacheVo.
 */
package kd.bos.svc.attachment.wps.v3.dto;

/**
 * Mutable bean with a getter and setter for every field; unset strings stay null and unset numbers
 * stay 0, so a partly filled object still reads without errors.
 */
public class FileInfoVo {
    private String id;
    private String name;
    private int version;
    /**
     * size is an int, so it holds at most Integer.MAX_VALUE bytes, about 2 GB; a larger length
     * does not fit.
     */
    private int size;
    private String creator_id;
    /**
     * Times are plain ints with no conversion here; an unset time stays 0.
     */
    private int create_time;
    private String modifier_id;
    private int modify_time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }

    public int getCreate_time() {
        return create_time;
    }

    public void setCreate_time(int create_time) {
        this.create_time = create_time;
    }

    public String getModifier_id() {
        return modifier_id;
    }

    public void setModifier_id(String modifier_id) {
        this.modifier_id = modifier_id;
    }

    public int getModify_time() {
        return modify_time;
    }

    public void setModify_time(int modify_time) {
        this.modify_time = modify_time;
    }
}
