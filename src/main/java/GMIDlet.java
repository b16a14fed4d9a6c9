/*
 * MIDlet entry point plus a shared image store. The lifecycle methods create the first screen and
 * start its thread on first start, forward pause and resume as hide and show notifications, and
 * ask the screen to exit on destroy. The static helpers decode images from a data stream into the
 * images array (or a caller-given array), draw whole images or grid tiles through the shared
 * graphics, and keep a byte of option bits in settings. initImages must run before loadImage or
 * drawStoredImage use slots, and graphics must be set before drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet {

    public static final byte[] keyCodes = new byte[15];

    /**
     * Set on every startApp call.
     */
    public static GMIDlet midlet;

    public static Graphics graphics;

    public static Display display;

    /**
     * Created once on first start and reused on resume.
     */
    private static Screen screen;

    public static Image[] images;
    public static byte[] imageFlags;

    /**
     * Bit set read by getFlag and written by setFlag; 39 is bits 0, 1, 2 and 5, so getFlag(3)
     * starts at 3 and getFlag(4) at 1.
     */
    public static byte settings = 39;

    public final void startApp() throws MIDletStateChangeException {
        midlet = this;
        // A null display marks the first start.
        if(display == null) {
            display = Display.getDisplay(this);
            // Screen.gameLoop makes the canvas current; setting it here too races that call, and the
            // host then hides the canvas right after showing it.
            screen = new OptionsScreen();
            screen.startThread();
        } else {
            // Resumed after pauseApp, which hid the canvas itself: the host does not show it again.
            screen.showNotify();
        }
    }

    public final void pauseApp() {
        if(screen != null)
            screen.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        screen.requestExit();
    }

    /**
     * Allocates the shared image slots and one flag byte per slot; any earlier images are dropped.
     */
    public static final void initImages(int count) {
        images = new Image[count];
        imageFlags = new byte[images.length];
    }

    public static final int getImageWidth(int imageIndex) {
        return images[imageIndex].getWidth();
    }

    public static final int getImageHeight(int imageIndex) {
        return images[imageIndex].getHeight();
    }

    /**
     * Reads one image record: a type byte, a data length and the base image bytes, then, when type
     * flag 2 is set, a frame count and one patch per further frame. A patch is a count (an
     * unsigned byte, or a following short when that byte is 0) of short offset and byte value
     * pairs, applied to a fresh copy of the base, so frames do not build on each other. A negative
     * variant decodes every frame into consecutive slots from index; otherwise only that variant
     * is decoded, into index + variant.
     */
    public static final void loadFrameSet(DataInputStream dis, Image[] images, byte[] imageFlags, int index, int variant) throws IOException {
        boolean asVariant = true;
        short flags = 0;
        byte dataType = dis.readByte();
        short dataLength = dis.readShort();
        boolean noAnimation = (dataType & 2) == 0;
        if(noAnimation) {
            variant = 0;
        }
        // An empty record stops here, leaving the slots and the flag byte untouched.
        if(dataLength == 0)
            return;
        byte[] frameData = new byte[dataLength];
        dis.readFully(frameData);
        short frameCount = noAnimation ? 1 : dis.readShort();
        if(variant < 0) {
            int nextImage = index;
            byte[] variantData = new byte[dataLength];
            for(int frame = 0; frame < frameCount; ++frame) {
                flags |= 1 << 8 + frame;
                System.arraycopy(frameData, 0, variantData, 0, frameData.length);
                if(frame > 0) {
                    int type = Sprite.toUnsigned(dis.readByte());
                    if(type == 0)
                        type = dis.readShort();
                    while(--type >= 0)
                        variantData[dis.readShort()] = dis.readByte();
                }
                // A slot already holding an image is not decoded again, though its patch bytes
                // have still been consumed.
                if(images[nextImage] == null) {
                    images[nextImage] = Image.createImage(variantData, 0, variantData.length);
                    try {
                        Thread.sleep(50L);
                    } catch(InterruptedException interruptedexception) {
                    }
                }
                ++nextImage;
            }

        } else {
            // Shared counter: skips the patches before the wanted variant, then the ones after it
            int filterCount = 0;
            if(variant > 0) {
                // Example with 4 frames and variant 2: patch 1 is skipped here, patch 2 is applied
                // below, and the loop at the end skips patch 3.
                while(++filterCount < variant) {
                    int type = Sprite.toUnsigned(dis.readByte());
                    if(type == 0)
                        type = dis.readShort();
                    // each patch entry is a short offset plus a byte value
                    dis.skipBytes(type * 3);
                }
                int type = Sprite.toUnsigned(dis.readByte());
                if(type == 0)
                    type = dis.readShort();
                while(--type >= 0)
                    frameData[dis.readShort()] = dis.readByte();
            }
            flags |= 1 << 8 + variant;
            if((asVariant && images[index + variant] == null) || (!asVariant && images[index] == null)) {
                Image image = Image.createImage(frameData, 0, frameData.length);
                try {
                    Thread.sleep(50L);
                } catch(InterruptedException interruptedexception1) {
                }
                if(asVariant)
                    images[index + variant] = image;
                else
                    images[index] = image;
            }
            // Skipping the remaining patches leaves the stream at the start of the next record.
            while(++filterCount < frameCount) {
                int type = Sprite.toUnsigned(dis.readByte());
                if(type == 0)
                    type = dis.readShort();
                dis.skipBytes(type * 3);
            }
        }
        // The low bits hold the frame count, which loadFont uses to step to the next set; 0x80
        // marks type flag 4.
        imageFlags[index] = (byte) frameCount;
        imageFlags[index] |= flags;
        if((dataType & 4) != 0)
            imageFlags[index] |= 0x80;
    }

    /**
     * Reads a single image record (a skipped type byte, a short length, the bytes) and stores it
     * at index when index is 0 or more; the slot is cleared first, so a zero length leaves it
     * null. Returns the decoded image, or null for a zero length.
     */
    public static final Image loadImage(DataInputStream dis, int index) throws IOException {
        Image image = null;
        if(index >= 0)
            images[index] = null;
        dis.readByte();
        int imageSize = dis.readShort();
        if(imageSize > 0) {
            byte[] imageData = new byte[imageSize];
            dis.readFully(imageData, 0, imageSize);
            image = Image.createImage(imageData, 0, imageSize);
            try {
                Thread.sleep(50L);
            } catch(InterruptedException interruptedexception) {
            }
            if(index >= 0)
                images[index] = image;
        }
        return image;
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawStoredImage(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    /**
     * Draws one cell of an image split into an even grid. Example: a 64x32 image as 4x2 tiles
     * gives 16x16 cells, and cell (3, 1) is copied from 48, 16.
     */
    public static final void drawTile(
            int imageIndex,
            int x, int y,
            int horizontalTiles, int verticalTiles,
            int tileIndexH, int tileIndexV) {

        Image image = images[imageIndex];
        int tileW = image.getWidth() / horizontalTiles;
        int tileH = image.getHeight() / verticalTiles;

        graphics.drawRegion(
                image,
                tileIndexH * tileW, tileIndexV * tileH,
                tileW, tileH,
                0,
                x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Every id except 3 is a bit mask: any nonzero val becomes -1, so id & val is id and those
     * bits are set, while 0 clears them. Id 3 writes the low two bits of val as a two-bit field.
     * Example: setFlag(4, 0) turns 39 into 35.
     */
    public static final void setFlag(int id, int val) {
        if(id != 3 && val != 0)
            val = -1;
        settings = (byte) ((~id & settings) | (id & val));
    }

    /**
     * Id 3 returns the two-bit field; any other id returns 1 when any of its bits is set.
     */
    public static final int getFlag(int id) {
        if(id == 3)
            return settings & 0x3;
        return (id & settings) > 0 ? 1 : 0;
    }

    /**
     * Reads a short count followed by that many UTF strings; a count of zero gives an empty array.
     */
    public static final String[] readStrings(DataInputStream dis) throws IOException {
        int count = dis.readShort();
        String[] strings = new String[count];

        for(int i = 0; i < count; i++)
            strings[i] = dis.readUTF();

        return strings;
    }
}
