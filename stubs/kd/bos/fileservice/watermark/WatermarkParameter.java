// Stand-in for the platform's watermark settings (text, color, alpha, size, rotation); type and position are not read.
package kd.bos.fileservice.watermark;

import java.awt.Color;

public class WatermarkParameter {
    private final String text;
    private final Color color;
    private final float alpha;
    private final int size;
    private final int rotation;

    private WatermarkParameter(Builder b) {
        text = b.text;
        color = b.color;
        alpha = b.alpha;
        size = b.size;
        rotation = b.rotation;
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

    public static class Builder {
        private final String text;
        private Color color = Color.GRAY;
        private float alpha = 0.3F;
        private int size = 12;
        private int rotation;

        public Builder(int type, String text) {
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
            return this;
        }

        public WatermarkParameter build() {
            return new WatermarkParameter(this);
        }
    }
}
