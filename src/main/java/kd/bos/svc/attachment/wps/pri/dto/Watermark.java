/*
 * The watermark WPS draws over a read-only preview: type (1 shows it), text, fill style, font and
 * the horizontal and vertical spacing. Also cached inside WpsCacheVo, so it reads back from JSON.
 */
package kd.bos.svc.attachment.wps.pri.dto;

public class Watermark {
    private int type;
    private String value;
    private String fillstyle;
    private String font;
    private int horizontal;
    private int vertical;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFillstyle() {
        return fillstyle;
    }

    public void setFillstyle(String fillstyle) {
        this.fillstyle = fillstyle;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getHorizontal() {
        return horizontal;
    }

    public void setHorizontal(int horizontal) {
        this.horizontal = horizontal;
    }

    public int getVertical() {
        return vertical;
    }

    public void setVertical(int vertical) {
        this.vertical = vertical;
    }
}
