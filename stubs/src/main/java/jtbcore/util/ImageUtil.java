// Stand-in for the maker's framework (jtbcore): image scaling (bilinear) and JPEG writing with a chosen quality.
package jtbcore.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

public class ImageUtil {

	/** The image scaled to exactly w x h (bilinear); IOException when there is no image (e.g. ImageIO could not read it). */
	public static BufferedImage resize(BufferedImage img, int w, int h) throws IOException {
		if (img == null)
			throw new IOException("No image to resize");
		int type = img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage out = new BufferedImage(w, h, type);
		Graphics2D g = out.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(img, 0, 0, w, h, null);
		} finally {
			g.dispose();
		}
		return out;
	}

	/** Writes img as JPEG with quality 0..1 to out (out stays open); transparency is laid on white. */
	public static void writeAsJpegToOutputStream(BufferedImage img, float quality, OutputStream out) throws IOException {
		BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
			g.drawImage(img, 0, 0, null);
		} finally {
			g.dispose();
		}

		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext())
			throw new IOException("No JPEG writer available");
		ImageWriter writer = writers.next();
		JPEGImageWriteParam param = new JPEGImageWriteParam(null);
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(rgb, null, null), param);
			ios.flush();
		} finally {
			writer.dispose();
		}
	}
}
