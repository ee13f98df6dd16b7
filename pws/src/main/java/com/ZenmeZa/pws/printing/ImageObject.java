package com.ZenmeZa.pws.printing;

import com.ZenmeZa.ByteListHolder;
import com.ZenmeZa.IntHolder;
import com.ZenmeZa.StringHolder;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.error.UWIRuntimeException;
import com.ZenmeZa.pws.PreProcess.test.Timer;
import com.ZenmeZa.pws.fom.FOMUtils;
import com.ZenmeZa.xfdl.FormNodeP;
import com.sun.jimi.core.InvalidOptionException;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiImage;
import com.sun.jimi.core.encoder.png.PNGEncoder;
import com.sun.jimi.core.options.PNGOptions;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The ImageObject class is a hold for an images and metadata about an image.
 * It will find the width, height, and format of a stored image based on the
 * magic numbers. If the magic numbers aren't recognized, height and width will
 * be set to 0, and the format to unknown.
 */

public class ImageObject {
    /** PNG Compression is set to the fasted */
    public static final int PNG_COMPRESSION_FAST = 2;
    /** PNG Compression is set to default */
    public static final int PNG_COMPRESSION_DEFAULT = 1;
    /** PNG Compression is set to max */
    public static final int PNG_COMPRESSION_MAX = 3;
    /** The mode to clip the image too */
    public static final int MODE_CLIP = 0;
    /** The mode to scale the image too */
    public static final int MODE_SCALE = 1;
    /** The mode to resize the image too */
    public static final int MODE_RESIZE = 2;
    /** The format of the image is unknown */
    public static final int FORMAT_UNKNOWN = 1000;
    /** The format of the image is jpg */
    public static final int FORMAT_JPG = 1001;
    /** The format of the image is png */
    public static final int FORMAT_PNG = 1002;
    /** The format of the image is bmp */
    public static final int FORMAT_BMP = 1003;
    /** The format of the image is ras */
    public static final int FORMAT_RAS = 1004;
    /** The format of the image is gif */
    public static final int FORMAT_GIF = 1005;
    /** The width of the image */
    private int width;
    /** The height of the image */
    private int height;
    /** The format of the image */
    private int format;
    /** The bytes of the image */
    private byte[] imageBytes;
    /** The cached image */
    private Image image;
    
    /**
     * Creates a new ImageObject from the given FormNode.
     * @param node The FormNode that contains the image
     */
    public ImageObject(FormNodeP node) throws UWIException {
        {
            StringHolder tempString = new StringHolder();
            IntHolder length = new IntHolder();
            node.getLiteralWithEncoding(1, tempString, length);
            if (tempString.value != null) {
                if (length.value > 0) {
                    ByteListHolder holder = new ByteListHolder();
                    FOMUtils.xfdl.decodeFromMemory(tempString.value, length.value, holder);
                    imageBytes = holder.value;
                }
            }
        }
        width = 0;
        height = 0;
        image = null;
        format = FORMAT_UNKNOWN;
        if (imageBytes != null && imageBytes.length > 0) {
            parseHeader(imageBytes);
            image = null;
        }
    }
    
    /**
     * Gets the height of the image.
     * @return The height of the image, if it is known, 0, if it is unknown.
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Gets the width of the image.
     * @return The width of the image, if it is known, 0, if it is unknown.
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * Creates an AWT Image for the contained image data.
     * @return The AWT Image for this image.
     */
    public Image getImage() {
        if (image == null) {
            image = Jimi.getImage(new ByteArrayInputStream(imageBytes), 2);
            MediaTracker tracker = new MediaTracker(new Canvas());
            tracker.addImage(image, 0);
            try {
                tracker.waitForAll();
            } catch (InterruptedException e) {
            }
        }
        return image;
    }
    
    /**
     * Gets the format of the image
     * @return Returns a constant describing the format of the image.
     */
    public int getFormat() {
        return format;
    }
    
    /**
     * Writes the image data to the output stream.
     * @param output The OutputStream to write the image data too.
     */
    public void write(OutputStream output) throws IOException {
        output.write(imageBytes);
    }
    
    /**
     * Writes the image data to the output stream in the given format.
     * @param format The format to convert the image too.
     * @param output The OutputStream to write the image data too.
     */
    public void write(int format, OutputStream output) {
        if (format == FORMAT_PNG) {
            if (image == null) {
                getImage();
            }
            ImageObject.imageToPNG(image, output, false, PNG_COMPRESSION_DEFAULT);
        } else {
            throw new IllegalStateException("Only PNG conversion is supported");
        }
    }
    
    /**
     * Adjusts the given bounds to reflect the image size and the given mode. Does not Resize
     * the image to fit the adjusted bounds.
     * @param bounds The bounds that need to be adjusted.
     * @param mode The mode to use in adjusting the bounds to the image.
     * @return Returns a Rectangle with the bounds defining the area to display the image.
     */
    public Rectangle adjustBoundsForPrinting(Rectangle bounds, int mode) {
        Rectangle tempRect = new Rectangle(0, 0, width, height);
        adjustParameters(bounds, mode, tempRect);
        if (mode == MODE_CLIP) {
            if (width > bounds.width) {
                tempRect.width = bounds.width;
            }
            if (height > bounds.height) {
                tempRect.y = height - bounds.height;
                tempRect.height = bounds.height;
            }
        }
        return tempRect;
    }
    
    /**
     * Will return a String representation of this ImageObject, including the width, height, and format.
     * @return The String equivalent to this ImageObject.
     */
    public String toString() {
        return getClass().getName() + ": format: " + format + " width: " + width + " height: " + height;
    }
    
    /**
     * Encodes the given image as a PNG, or as a GIF if gif is set, and outputs it to the given stream.
     */
    public static void imageToPNG(Image image, OutputStream out, boolean gif, int compression) {
        Timer timer = new Timer();
        timer.start("output image encoding");
        try {
            if (gif) {
                new GIFEncoder(image).write(out);
            } else {
                JimiImage img = Jimi.createRasterImage(image.getSource());
                PNGEncoder encoder = new PNGEncoder();
                PNGOptions opt = new PNGOptions();
                opt.setCompressionType(compression);
                img.setOptions(opt);
                encoder.setAlpha(Boolean.FALSE);
                encoder.encodeImage(img, out);
            }
        } catch (InvalidOptionException e) {
            throw new UWIRuntimeException(e);
        } catch (JimiException e) {
            throw new UWIRuntimeException(e);
        } catch (IOException e) {
            throw new UWIRuntimeException(e);
        }
        timer.end("output image encoding");
    }
    
    /**
     * Adjusts the size of the bounds for the different print modes.
     * @param bounds The bounds originally supplied for displaying the image.
     * @param mode The mode the image is to be displayed. One of MODE_CLIP,
     * MODE_RESIZE, or MODE_SCALE.
     * @param img The bounds describing the image to be printed.
     */
    private void adjustParameters(Rectangle bounds, int mode, Rectangle img) {
        if (mode == MODE_RESIZE) {
            // the bounds are used as given
        } else if (mode == MODE_SCALE) {
            double widthDiff = img.getWidth() / bounds.width;
            double heightDiff = img.getHeight() / bounds.height;
            if (bounds.width != img.getWidth() || bounds.height != img.getHeight()) {
                if (widthDiff < heightDiff) {
                    int w = (int) (1.0 * img.getWidth() / heightDiff);
                    bounds.x = bounds.x + ((bounds.width - w) / 2);
                    bounds.width = w;
                } else {
                    int h = (int) (1.0 * img.getHeight() / widthDiff);
                    bounds.y = bounds.y + ((bounds.height - h) / 2);
                    bounds.height = h;
                }
            }
        } else if (mode == MODE_CLIP) {
            if (bounds.width > img.getWidth()) {
                bounds.x = (int) (bounds.x + (bounds.width - img.getWidth()) / 2.0);
                bounds.width = img.width;
            }
            if (bounds.height > img.getHeight()) {
                bounds.y = (int) (bounds.y + (bounds.height - img.getHeight()) / 2.0);
                bounds.height = img.height;
            }
        }
    }
    
    /**
     * Parses the header to determine the format and other information based on the
     * header and structure of the image.
     */
    private void parseHeader(byte[] bytes) {
        try {
            if (readBEdword(bytes, 0) == 0x59a66a95) {
                //its a ras file
                format = FORMAT_RAS;
                parseRASinfo(bytes);
            } else if (readBEdword(bytes, 0) == 0x89504e47 && readBEdword(bytes, 4) == 0x0d0a1a0a) {
                //its a png file
                format = FORMAT_PNG;
                parsePNGinfo(bytes);
            } else if (readBEword(bytes, 0) == 0xffd8) {
                //jpeg/jfi/jfif images
                format = FORMAT_JPG;
                parseJPGinfo(bytes);
            } else if (readBEword(bytes, 0) == 0x424d) {
                //its a bitmap file, return the width and height
                format = FORMAT_BMP;
                parseBMPinfo(bytes);
            } else if (readBEword(bytes, 0) == 0x4749 && (readBEdword(bytes, 2) == 0x46383761 || readBEdword(bytes, 2) == 0x46383961)) {
                //its a gif file
                format = FORMAT_GIF;
                parseGIFinfo(bytes);
            } else {
                format = FORMAT_UNKNOWN;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            format = FORMAT_UNKNOWN;
        }
    }
    
    /**
     * Parses the ras header.
     */
    private void parseRASinfo(byte[] bytes) {
        width = readBEdword(bytes, 4);
        height = readBEdword(bytes, 8);
    }
    
    /**
     * Parses the png header.
     */
    private void parsePNGinfo(byte[] bytes) {
        width = readBEdword(bytes, 16);
        height = readBEdword(bytes, 20);
    }
    
    /**
     * Parses the jpg header.
     */
    private void parseJPGinfo(byte[] bytes) {
        int loc = 0;
        int len = 0;
        int val = 0;
        do {
            loc += len + 2;
            val = readBEword(bytes, loc);
            len = readBEword(bytes, loc + 2);
        } while (val < 0xffc0 || val > 0xffcf || val == 0xffc4 || val == 0xffc8);
        height = readBEword(bytes, loc + 5);
        width = readBEword(bytes, loc + 7);
    }
    
    /**
     * Parses a gif header.
     */
    private void parseGIFinfo(byte[] bytes) {
        width = readLEword(bytes, 6);
        height = readLEword(bytes, 8);
    }
    
    /**
     * Parses a bmp header.
     */
    private void parseBMPinfo(byte[] bytes) {
        width = readLEdword(bytes, 18);
        height = readLEdword(bytes, 22);
    }
    
    /**
     * Reads a double word from the stream, with big endian byte order.
     * @param data The byte array to read from.
     * @param offset The current offset to read from.
     * @return Returns the dword read.
     */
    private static int readBEdword(byte[] data, int offset) {
        int ret = 0;
        ret += ((data[offset++]&0xff) << 24);
        ret += ((data[offset++]&0xff) << 16);
        ret += ((data[offset++]&0xff) << 8);
        ret += (data[offset++]&0xff);
        return ret;
    }
    
    /**
     * Reads a word from the stream, with big endian byte order.
     * @param data The byte array to read from.
     * @param offset The current offset to read from.
     * @return Returns the word read.
     */
    private static int readBEword(byte[] data, int offset) {
        int ret = 0;
        ret += ((data[offset++]&0xff) << 8);
        ret += (data[offset++]&0xff);
        return ret;
    }
    
    /**
     * Reads a double word from the stream, with little endian byte order.
     * @param data The byte array to read from.
     * @param offset The current offset to read from.
     * @return Returns the dword read.
     */
    private static int readLEdword(byte[] data, int offset) {
        int ret = 0;
        ret += (data[offset++]&0xff);
        ret += ((data[offset++]&0xff) << 8);
        ret += ((data[offset++]&0xff) << 16);
        ret += ((data[offset++]&0xff) << 24);
        return ret;
    }
    
    /**
     * Reads a word from the stream, with little endian byte order.
     * @param data The byte array to read from.
     * @param offset The current offset to read from.
     * @return Returns the word read.
     */
    private static int readLEword(byte[] data, int offset) {
        int ret = 0;
        ret += (data[offset++]&0xff);
        ret += ((data[offset++]&0xff) << 8);
        return ret;
    }
}
