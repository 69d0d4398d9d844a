/*
 * Draws a solid red 150x100 picture as PNG, converts it with different parameter maps, and reads
 * each output back to check its format, size, fitting or slicing, and background. A single
 * converter and a single map are reused, and the map is changed step by step. Each conversion
 * therefore inherits the earlier steps' settings.
 */
package pl.welrelix.util.converter;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageToJPGConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File source;

	private final ImageToJPGConverter converter = new ImageToJPGConverter();

	@Before
	public void drawSource() throws Exception {
		BufferedImage image = new BufferedImage(150, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 150, 100);
		g.dispose();
		source = tmp.newFile("source.png");
		ImageIO.write(image, "png", source);
	}

	/**
	 * Converts the source into a new temporary file, detects the written format from the file's
	 * content, and returns the first image decoded from it.
	 */
	private BufferedImage convert(Map<String, Object> parameters, String expectedFormat) throws Exception {
		File out = tmp.newFile();
		converter.convert(parameters, source.toURI().toURL(), ImageIO.createImageOutputStream(out));
		try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			// ImageIO readers report format names such as "jpeg" and "png", lowercased here.
			assertEquals(expectedFormat, reader.getFormatName().toLowerCase());
			reader.setInput(in);
			return reader.read(0);
		}
	}

	@Test
	public void fitsSlicesAndWritesPng() throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		BufferedImage fit = convert(parameters, "jpeg");
		// With no bounds the output is 100 by 100; scaled to 100 columns the picture is about 67
		// rows tall, so the rows near the top are background.
		assertEquals(100, fit.getWidth());
		assertEquals(100, fit.getHeight());
		// OR-ing with 0x0f0f0f turns any channel at 0xF0 or above into 0xFF, so small JPEG
		// deviations from white still match.
		assertEquals(Color.WHITE.getRGB(), fit.getRGB(50, 5) | 0x0f0f0f);
		// Red within 16 of 255 allows for JPEG compression error.
		assertEquals(255, new Color(fit.getRGB(50, 50)).getRed(), 16);

		parameters.put(ImageToJPGConverter.KEY_SLICE, true);
		parameters.put(ImageToJPGConverter.KEY_WIDTH_BOUND, 40);
		parameters.put(ImageToJPGConverter.KEY_HEIGHT_BOUND, 60);
		// With slicing and bounds 40x60, the output is exactly 40x60 and red already at row 5, so
		// the picture fills the box with no background band.
		BufferedImage slice = convert(parameters, "jpeg");
		assertEquals(40, slice.getWidth());
		assertEquals(60, slice.getHeight());
		assertEquals(255, new Color(slice.getRGB(20, 5)).getRed(), 16);

		parameters.put(ImageToJPGConverter.KEY_SLICE, false);
		parameters.put(ImageToJPGConverter.KEY_IMAGE_FORMAT, ImageToJPGConverter.PNG_FORMAT);
		// Slicing is off but the 40x60 bounds remain, so the picture is fitted again, now as PNG
		// with a transparent background.
		BufferedImage png = convert(parameters, "png");
		assertEquals(40, png.getWidth());
		assertEquals(60, png.getHeight());
		// Alpha 0 near the top means the background is transparent rather than white.
		assertEquals(0, png.getRGB(20, 2) >>> 24);
		assertEquals(Color.RED.getRGB(), png.getRGB(20, 30));
		// 150x100 fitted into 40 columns keeps its aspect ratio: 27 rows are drawn, the rest stay transparent
		int drawn = 0;
		for (int y = 0; y < png.getHeight(); y++) {
			if (png.getRGB(20, y) >>> 24 != 0)
				drawn++;
		}
		// 40 × 100 / 150 is 26.67, which rounds to the 27 rows counted with non-zero alpha in
		// column 20.
		assertEquals(27, drawn);

		// the same converter called with no format falls back to JPEG
		parameters.remove(ImageToJPGConverter.KEY_IMAGE_FORMAT);
		convert(parameters, "jpeg");
	}
}
