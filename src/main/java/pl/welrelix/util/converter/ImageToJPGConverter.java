package pl.welrelix.util.converter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;

/**
 * Rescales an image and encodes it as JPEG or PNG.
 * 
 */
public class ImageToJPGConverter
{
    private static final Logger logger = Logger.getLogger(ImageToJPGConverter.class);
    /**
     * Name of the parameter representing the upper bound for the output image's width.
     */
    public static final String KEY_WIDTH_BOUND = "boundWidth";

    /**
     * Name of the parameter representing the upper bound for the output image's height.
     */
    public static final String KEY_HEIGHT_BOUND = "boundHeight";

    /**
     * Name of the parameter specifying whether or not scaling should make use of the slicing
     * capability. If this parameter is set to true, the scaled image is cropped so that it fills
     * the bounds exactly.
     */
    public static final String KEY_SLICE = "slice";

    public static final String KEY_IMAGE_FORMAT = "imageFormat";

    /**
     * The default value for the {@link #KEY_WIDTH_BOUND} parameter. Used if the scaler does not
     * dispose of a corresponding entry in its parameter map.
     */
    public static final int DEFAULT_WIDTH_BOUND = 100;

    /**
     * The default value for the {@link #KEY_HEIGHT_BOUND} parameter. Used if the scaler does not
     * dispose of a corresponding entry in its parameter map.
     */
    public static final int DEFAULT_HEIGHT_BOUND = 100;

    /**
     * The default value for the {@link #KEY_SLICE} parameter. Used if the scaler does not dispose of
     * a corresponding entry in its parameter map.
     */
    public static final boolean DEFAULT_SLICE = false;

    /**
     * MIME type for JPEG output; the default value for the {@link #KEY_IMAGE_FORMAT} parameter. Used
     * if the scaler does not dispose of a corresponding entry in its parameter map.
     */
    public static final String JPG_FORMAT = "image/jpeg";

    /**
     * MIME type for PNG output, a supported value for the {@link #KEY_IMAGE_FORMAT} parameter.
     */
    public static final String PNG_FORMAT = "image/png";

    private float encodingQuality;

    private int widthBound;

    private int heightBound;

    private boolean slice;

    private String imageFormat = JPG_FORMAT;

    /**
     * Prepares the instance for use. Initializes the fields using the parameters passed.
     * 
     * @param parameters
     *            a {@link Map} of parameters which shape the behaviour of the
     *            conversion. If they are valid, the fields of this instance are initialized
     *            according to the values of the parameters. Otherwise, if parameters are non-
     *            existent, default values are assumed. The encoding quality is always set to 1.
     * 
     */
    private void init(Map<String, Object> parameters)
    {
        widthBound = DEFAULT_WIDTH_BOUND;
        heightBound = DEFAULT_HEIGHT_BOUND;
        slice = DEFAULT_SLICE;
        imageFormat = JPG_FORMAT;
        encodingQuality = 1.0f;
        // Every field is reset first, so a value from an earlier convert call never carries over.
        // A present value of the wrong type fails the cast with ClassCastException.
        if (parameters.get(KEY_WIDTH_BOUND) != null)
            widthBound = (Integer) parameters.get(KEY_WIDTH_BOUND);
        if (parameters.get(KEY_HEIGHT_BOUND) != null)
            heightBound = (Integer) parameters.get(KEY_HEIGHT_BOUND);
        if (parameters.get(KEY_SLICE) != null)
            slice = (Boolean) parameters.get(KEY_SLICE);
        String imgFormat = (String) parameters.get(KEY_IMAGE_FORMAT);
        //check img format
        if (imgFormat != null)
        {
        	// An unknown format string is ignored, and the output stays JPEG.
        	if (JPG_FORMAT.equals(imgFormat) || PNG_FORMAT.equals(imgFormat))
                this.imageFormat = imgFormat;
        }
    }

    /**
     * Rescales and converts an image, reading it from the URL provided and writing the results to
     * the ImageOutputStream passed.
     * 
     * @param parameters
     *            a {@link Map} instance holding the parameters in "key-value" pairs: the bounds
     *            as Integers, the slice flag as a Boolean and the image format as a String
     * @param imgFileURL
     *            the URL to read the image from
     * @param outputStream
     *            the stream to write the image to; it is closed when the method returns
     */
    public void convert(Map<String, Object> parameters, URL imgFileURL, ImageOutputStream outputStream) throws IOException
    {
        try
        {
            init(parameters);
            if (logger.isDebugEnabled())
                logger.debug("URL : " + imgFileURL);
            BufferedImage image = ImageIO.read(imgFileURL);
            if (logger.isDebugEnabled())
                logger.debug("Image is null : " + (image == null));
            // ImageIO.read returns null when no registered reader recognises the data.
            if (image == null)
                throw new IOException("No image reader recognises " + imgFileURL);
            /* Rescaling calculations */
            int width = image.getWidth();
            // Scale factors as percentages of the bounds. For a 400x200 image with 100x100 bounds,
            // widthPercent is 25 and heightPercent is 50.
            float widthPercent = (widthBound * 100f) / width;
            int height = image.getHeight();
            float heightPercent = (heightBound * 100f) / height;
            int cropX = 0;
            int cropY = 0;
            int cropWidth = 0;
            int cropHeight = 0;
            boolean transparent = PNG_FORMAT.equals(imageFormat);
            Rectangle drawSize = null;
            BufferedImage canvas;
            // Slice scales by the larger percentage so the image covers both bounds, then crops
            // the overflow evenly from both sides.
            if (slice)
            {
                if (widthPercent < heightPercent)
                {
                    height = heightBound;
                    width = Math.round(width * (heightPercent / 100));
                }
                else if (widthPercent > heightPercent)
                {
                    height = Math.round(height * (widthPercent / 100));
                    width = widthBound;
                }
                else
                {
                    width = widthBound;
                    height = heightBound;
                }
                // Only the axis that overflows is cropped. For 400x200 into 100x100 the image is
                // scaled to 200x100, so cropWidth is 100 and cropX is 50.
                if (height > heightBound)
                {
                    cropHeight = heightBound;
                    cropY = (height - heightBound) / 2;
                    cropX = 0;
                    cropWidth = width;
                }
                else if (width > widthBound)
                {
                    cropWidth = widthBound;
                    cropX = (width - widthBound) / 2;
                    cropY = 0;
                    cropHeight = height;
                }
                else
                {
                    cropX = 0;
                    cropY = 0;
                    cropWidth = width;
                    cropHeight = height;
                }
                drawSize = new Rectangle(cropWidth, cropHeight);
                // The slice canvas is always opaque RGB, so sliced PNG output has no transparency.
                canvas = new BufferedImage((int) drawSize.getWidth(), (int) drawSize.getHeight(), BufferedImage.TYPE_INT_RGB);
            }
            else
            {
                // fit
                if (widthPercent > heightPercent)
                {
                    // Fit scales by the smaller percentage so the whole image fits, and centres it
                    // on the bounds-sized canvas. For 400x200 into 100x100 the image is drawn at
                    // 100x50 with cropY 25.
                    height = heightBound;
                    width = Math.round(width * (heightPercent / 100));
                    cropX = Math.round((widthBound - width) / 2);
                }
                else if (widthPercent < heightPercent)
                {
                    height = Math.round(height * (widthPercent / 100));
                    width = widthBound;
                    cropY = Math.round((heightBound - height) / 2);
                }
                else
                {
                    width = widthBound;
                    height = heightBound;
                }
                drawSize = new Rectangle(width, height);
                // PNG gets an alpha canvas so the margins left around a fitted image stay
                // transparent.
                if (transparent)
                {
                    canvas = new BufferedImage(widthBound, heightBound, BufferedImage.TYPE_INT_ARGB);
                }
                else
                {
                    canvas = new BufferedImage(widthBound, heightBound, BufferedImage.TYPE_INT_RGB);
                }
            }
            /* Scaling and slicing */
            Graphics2D graphics = (Graphics2D) canvas.getGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Drawing at negative offsets moves the centred crop window onto the canvas origin.
            if (slice)
                graphics.drawImage(image, -cropX, -cropY, width, height, new Color(1.0f, 1.0f, 1.0f), null);
            else
            {
                Color bgColor;
                if (transparent)
                    bgColor = new Color(1.0f, 1.0f, 1.0f, 0.0f);
                else
                {
                    // JPEG has no alpha, so the whole canvas is painted white before drawing, and
                    // the margins come out white.
                    bgColor = Color.WHITE;
                    graphics.setColor(bgColor);
                    graphics.fillRect(0, 0, widthBound, heightBound);
                }
                graphics.drawImage(image, cropX, cropY, (int) drawSize.getWidth(), (int) drawSize.getHeight(), bgColor, null);
            }
            graphics.dispose();
            /* Encoding and writing to the OutputStream */
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(imageFormat);
            // next() throws NoSuchElementException if no writer is registered for the MIME type.
            ImageWriter writer = writers.next();
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            if (JPG_FORMAT.equals(imageFormat))
            {
                // The compression mode must be explicit before setCompressionQuality, or the call
                // throws IllegalStateException.
                writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                writeParam.setCompressionQuality(encodingQuality);
            }
            writer.setOutput(outputStream);
            IIOImage iioImage = new IIOImage(canvas, null, null);
            writer.write(null, iioImage, writeParam);
            writer.dispose();
        }
        finally
        {
            // The stream is closed even when reading or encoding fails, so the caller must not
            // write to it afterwards.
            outputStream.close();
        }
    }
}
