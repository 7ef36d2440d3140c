// Stand-in for the platform's watermark renderer: draws the text onto an image result and leaves other content as it is.
package kd.bos.fileservice.impl;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.watermark.WatermarkParameter;

public class WatermarkService {

    public void addWatermark(Map<String, Object> result, String fileName, WatermarkParameter parameter) throws IOException {
        Object content = result.get(PreviewParams.RESULT.getEnumName());
        if (!(content instanceof InputStream) || fileName == null || !fileName.contains(".")) {
            return;
        }
        byte[] bytes = org.apache.commons.io.IOUtils.toByteArray((InputStream) content);
        result.put(PreviewParams.RESULT.getEnumName(), new ByteArrayInputStream(bytes));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        String format = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        if (image == null || !ImageIO.getImageWritersByFormatName(format).hasNext()) {
            return;
        }
        render(result, image, format, parameter);
    }

    private static void render(Map<String, Object> result, BufferedImage image, String format,
            WatermarkParameter parameter) throws IOException {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(),
                "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, parameter.getAlpha()));
        g.setColor(parameter.getColor());
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, parameter.getSize()));
        g.rotate(Math.toRadians(parameter.getRotation()), image.getWidth() / 2.0, image.getHeight() / 2.0);
        g.drawString(parameter.getText(), image.getWidth() / 4, image.getHeight() / 2);
        g.dispose();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(out, format, buf);
        result.put(PreviewParams.RESULT.getEnumName(), new ByteArrayInputStream(buf.toByteArray()));
    }
}
