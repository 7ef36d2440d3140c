// Stand-in for the platform's watermark settings (type, text, color, alpha, size, rotation, position).
package kd.bos.fileservice.watermark;

import java.awt.Color;

public class WatermarkParameter {
    private final int type;
    private final String text;
    private final Color color;
    private final float alpha;
    private final int size;
    private final int rotation;
    private final String position;

    private WatermarkParameter(Builder b) {
        type = b.type;
        text = b.text;
        color = b.color;
        alpha = b.alpha;
        size = b.size;
        rotation = b.rotation;
        position = b.position;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Color getColor() {
        return color;
    }

    public float getAlpha() {
        return alpha;
    }

    public int getSize() {
        return size;
    }

    public int getRotation() {
        return rotation;
    }

    public String getPosition() {
        return position;
    }

    public static class Builder {
        private final int type;
        private final String text;
        private Color color = Color.GRAY;
        private float alpha = 0.3F;
        private int size = 12;
        private int rotation;
        private String position = "";

        public Builder(int type, String text) {
            this.type = type;
            this.text = text;
        }

        public Builder setColor(Color color) {
            this.color = color;
            return this;
        }

        public Builder setAlpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setPosition(String position) {
            this.position = position;
            return this;
        }

        public WatermarkParameter build() {
            return new WatermarkParameter(this);
        }
    }
}
