/*
 * Holds sprite animation data read from binary streams and plays it: each frame is a byte array
 * with a five-byte header (orientation mode, then left, top, right and bottom bounds) followed by
 * four-byte fragment references into the static fragment table, and each script is a short array
 * whose first nine slots hold playback state ahead of its steps. Each tick, update runs the
 * current and effect scripts, which set velocity and variant, then moves the sprite; draw then
 * derives the facing and blits each enabled fragment. Static arrays share images across all
 * sprites. retainImage and releaseImage adjust per-image reference counts, and refreshImages then
 * frees or loads images to match. allocateSprites and allocateImages must run before copyFrom,
 * loadFragments and the image calls.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Prototype per sprite index. copyFrom counts the copies made from each one in its
     * instanceCount, and retainImage and releaseImage walk its frames.
     */
    public static Sprite[] sprites;
    // 5 bytes per fragment: source x, source y, width, height, image index
    public static byte[] fragmentTable;
    /**
     * Per sprite index, raised only from 0 and lowered only above 0, so these methods keep it at 0
     * or 1 and repeated retains count once.
     */
    private static int[] refCounts;
    /**
     * Indexed by base image index plus palette slot; the palette versions of one image sit in
     * consecutive slots.
     */
    private static Image[] images;
    /**
     * Low 7 bits give the number of palette slots; bit 0x80 doubles the count of slots cleared
     * when refreshImages frees the image.
     */
    private static byte[] imageFlags;
    /**
     * Set by loadFragments for every image some fragment uses; refreshImages considers only these
     * indexes.
     */
    private static boolean[] imageLoaded;
    /**
     * Number of fragment references from retained sprites; a fragment placed twice in a frame
     * counts twice.
     */
    private static int[] imageRefCounts;
    /**
     * One byte array per variant, laid out as described at load.
     */
    public byte[][] frameData;
    public short[][] scripts;
    public int spriteIndex;
    public int paletteIndex;
    public int variant;
    /**
     * 0 up, 1 right, 2 down, 3 left, as computeOrientation maps negative velocityY to 0 and
     * negative velocityX to 3.
     */
    public int orientation;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public short hitX;
    public short hitY;
    public short stepX;
    public short stepY;
    public short startX;
    public short startY;
    public int lifetime;
    public int scriptTicks;
    /**
     * Counted by update and compared with loopLimit; -1 in loopLimit means the sprite is never
     * stopped this way.
     */
    public int frameCounter;
    public boolean scriptFinished;
    /**
     * Drives scriptIndex and velocity; effectScript runs after it in the same tick and can
     * overwrite what it set.
     */
    public short[] currentScript;
    public short[] effectScript;
    public int loopLimit;
    public boolean playing;
    public boolean active;
    public int idleDelay;
    public int anchorX;
    public int anchorY;
    public int speed;
    /**
     * -1 lets computeOrientation derive the facing from velocity; any value of 0 or more is used
     * as is.
     */
    public int forcedOrientation;
    public int bufferSize;
    public byte layer;
    public int priority;
    public int scriptIndex;
    private boolean pendingDraw;
    public int instanceCount;
    /**
     * Bit i enables the i-th fragment of a frame; the default -1 has all bits set, so all
     * fragments are drawn.
     */
    public int fragmentMask;
    /**
     * Per-frame alternative masks from the stream; draw uses entry selectedFragment of the current
     * variant instead of fragmentMask when selectedFragment is 0 or more.
     */
    public int[][] fragmentIds;
    public int fragmentSlot;
    public int selectedFragment;

    /**
     * Sets playback defaults only; frameData and scripts stay null until load or copyFrom fills
     * them.
     */
    public Sprite()
    {
        this.forcedOrientation = -1;
        this.anchorX = 0;
        this.anchorY = 0;
        this.idleDelay = 200;
        this.speed = 5;
        this.loopLimit = -1;
        this.frameCounter = 0;
        this.active = true;
        this.stepX = 0;
        this.stepY = 0;
        this.startX = 0;
        this.startY = 0;
        this.lifetime = 100;
        this.layer = 1;
        this.priority = 0;
        this.bufferSize = 512;
        this.playing = false;
        this.pendingDraw = false;
        this.scriptIndex = -1;
        this.instanceCount = 0;
        this.fragmentMask = -1;
        this.fragmentSlot = -1;
        this.selectedFragment = -1;
        this.scriptTicks = 0;
    }

    /**
     * Applies the same defaults as the no-argument constructor, then copyFrom, which throws when
     * the source's spriteIndex lies outside the allocated sprites array.
     */
    public Sprite(final Sprite sprite)
    {
        this.forcedOrientation = -1;
        this.anchorX = 0;
        this.anchorY = 0;
        this.idleDelay = 200;
        this.speed = 5;
        this.loopLimit = -1;
        this.frameCounter = 0;
        this.active = true;
        this.stepX = 0;
        this.stepY = 0;
        this.startX = 0;
        this.startY = 0;
        this.lifetime = 100;
        this.layer = 1;
        this.priority = 0;
        this.bufferSize = 512;
        this.playing = false;
        this.pendingDraw = false;
        this.scriptIndex = -1;
        this.instanceCount = 0;
        this.fragmentMask = -1;
        this.fragmentSlot = -1;
        this.selectedFragment = -1;
        this.scriptTicks = 0;
        this.copyFrom(sprite);
    }

    /**
     * Reads the frames, then the scripts. Frame reading depends on bit 0 of the header long, which
     * places a mask list between each frame's header and its fragments.
     */
    public void load(final DataInputStream dataInputStream) throws IOException
    {
        // The two leading shorts are read and discarded.
        dataInputStream.readShort();
        dataInputStream.readShort();
        final boolean hasFragmentMasks = (dataInputStream.readLong() & 0x1L) != 0x0L;
        final short frameCount = dataInputStream.readShort();
        this.frameData = new byte[frameCount][];
        for (int frame = 0; frame < frameCount; ++frame) {
            final short fragmentCount = dataInputStream.readShort();
            // 5 header bytes, then 4 bytes per fragment: x, y, fragment index (big-endian short)
            final byte[] frameData = new byte[5 + fragmentCount * 4];
            // The mask list sits between the five header bytes and the fragment records, so the
            // two parts are read separately around it.
            if (hasFragmentMasks) {
                dataInputStream.readFully(frameData, 0, 5);
                final short maskCount = dataInputStream.readShort();
                if (maskCount > 0) {
                    // Allocated on the first frame that has masks; frames without masks keep a
                    // null entry.
                    if (this.fragmentIds == null) {
                        this.fragmentIds = new int[frameCount][];
                    }
                    this.fragmentIds[frame] = new int[maskCount];
                    for (int i = 0; i < maskCount; ++i) {
                        this.fragmentIds[frame][i] = dataInputStream.readInt();
                    }
                }
                if (fragmentCount > 0) {
                    dataInputStream.readFully(frameData, 5, frameData.length - 5);
                }
            }
            else {
                dataInputStream.readFully(frameData);
            }
            this.frameData[frame] = frameData;
        }
        this.scripts = new short[dataInputStream.readShort()][];
        for (int index = 0; index < this.scripts.length; ++index) {
            final short stepCount = dataInputStream.readShort();
            final int mode = dataInputStream.readByte();
            // Header is 9 shorts; each step takes 4 shorts (duration, dx, dy, variant), 3 when
            // the mode lacks bit 0x10 (no variant), or 2 in mode 4 (duration, variant), which has
            // no movement deltas.
            final short[] script = new short[9 + stepCount * ((mode == 4) ? 2 : ((mode & 0x10) != 0) ? 4 : 3)];
            // Header slots: 0 is the read position (-1 here, so runScript ignores the script until
            // startScript), 1 the step countdown, 2 the completed loops, 3 the loop limit, 4 the
            // mode and 5 the flags acted on at the end. For example, three steps in mode 0x10 give
            // 9 + 3*4 = 21 shorts, mode 0 gives 18 and mode 4 gives 15.
            script[4] = (short)mode;
            script[3] = (short)dataInputStream.readByte();
            script[5] = (short)dataInputStream.readByte();
            script[1] = -1;
            script[0] = -1;
            for (int j = 9; j < script.length; ++j) {
                script[j] = dataInputStream.readShort();
            }
            script[6] = 32767;
            this.scripts[index] = script;
        }
    }

    public void stop()
    {
        this.playing = false;
    }

    /**
     * Axis-aligned box test, with each sprite's box offset by its position plus the given offset.
     * Edges are inclusive, so boxes that only touch collide: right1 = 10 and left2 = 10 counts as
     * a hit.
     */
    public static boolean collides(final Sprite first, final int firstX, final int firstY, final Sprite second, final int secondX, final int secondY)
    {
        final int left1 = firstX + first.posX + first.getBoundsLeft();
        final int right1 = firstX + first.posX + first.getBoundsRight();
        final int top1 = firstY + first.posY + first.getBoundsTop();
        final int bottom1 = firstY + first.posY + first.getBoundsBottom();
        final int left2 = secondX + second.posX + second.getBoundsLeft();
        final int right2 = secondX + second.posX + second.getBoundsRight();
        final int top2 = secondY + second.posY + second.getBoundsTop();
        return right1 >= left2 && left1 <= right2 && bottom1 >= top2 && top1 <= (secondY + second.posY + second.getBoundsBottom());
    }

    /**
     * Draws only while playing and active. It stores the derived orientation, picks a region
     * transform from it and the frame mode, chooses the fragment mask, then walks the frame's
     * four-byte fragment records, skipping those whose mask bit is clear.
     */
    public boolean draw(final int offsetX, final int offsetY)
    {
        if (!this.playing || !this.active) {
            return false;
        }
        final int baseX = offsetX + this.posX;
        final int baseY = offsetY + this.posY;
        this.orientation = this.computeOrientation();
        // The value stays 0 (TRANS_NONE) unless a case below applies; 1 is TRANS_MIRROR_ROT180, a
        // vertical flip for mode 3 facing down, and 2 is TRANS_MIRROR, a horizontal flip for mode
        // 2 facing left.
        int transform = 0;
        final byte[] frame = this.frameData[this.variant];
        final byte orientationMode = frame[0];
        // Mode 4 art faces up and turns clockwise with the facing: the MIDP region transforms 5,
        // 3 and 6 are TRANS_ROT90, TRANS_ROT180 and TRANS_ROT270.
        switch (this.orientation) {
            case 1: {
                if (orientationMode == 4) {
                    transform = 5;
                    break;
                }
                break;
            }
            case 2: {
                if (orientationMode == 3) {
                    transform = 1;
                    break;
                }
                if (orientationMode == 4) {
                    transform = 3;
                    break;
                }
                break;
            }
            case 3: {
                if (orientationMode == 2) {
                    transform = 2;
                    break;
                }
                if (orientationMode == 4) {
                    transform = 6;
                    break;
                }
                break;
            }
        }
        int mask;
        if (this.selectedFragment >= 0 && this.fragmentIds[this.variant] != null) {
            mask = this.fragmentIds[this.variant][this.selectedFragment];
        }
        else {
            mask = this.fragmentMask;
        }
        int pos = 5;
        int bit = 1;
        while (pos < frame.length) {
            if ((mask & bit) != 0x0) {
                bit <<= 1;
                int dx = frame[pos++];
                int dy = frame[pos++];
                // Big-endian fragment index times 5 gives the entry's offset: bytes 0x01 0x02 give
                // index 258 and offset 1290.
                int entry = ((short)((short)(frame[pos++] & 0xFF) << 8) | (short)(frame[pos++] & 0xFF)) * 5;
                // Source coordinates go through toUnsigned so they cover 0 to 255; width and
                // height are used as signed bytes.
                final int srcX = toUnsigned(Sprite.fragmentTable[entry++]);
                final int srcY = toUnsigned(Sprite.fragmentTable[entry++]);
                final byte width = Sprite.fragmentTable[entry++];
                final byte height = Sprite.fragmentTable[entry++];
                final byte imageIndex = Sprite.fragmentTable[entry];
                final byte flags = Sprite.imageFlags[imageIndex];
                // Falls back to palette 0 when the image has fewer slots than paletteIndex needs.
                final int palette = (this.paletteIndex < (flags & 0x7F)) ? this.paletteIndex : 0;
                Image currentImage = Sprite.images[imageIndex + palette];
                // Reflects the offset about the sprite origin to match the flip: dx = 4 with width
                // 10 becomes -14, so the fragment spans -14 to -4 instead of 4 to 14.
                if (orientationMode == 2 || orientationMode == 4 || orientationMode == 8) {
                    switch (this.orientation) {
                        case 2: {
                            dy = -dy - height;
                            break;
                        }
                        case 3: {
                            dx = -dx - width;
                            break;
                        }
                    }
                }
                final int drawX = dx + baseX;
                final int drawY = dy + baseY;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the draw point is the fragment's
                // top-left corner.
                GMIDlet.graphics.drawRegion(currentImage, srcX, srcY, width, height, transform, drawX, drawY, 20);
            }
            else {
                bit <<= 1;
                pos += 4;
            }
        }
        this.pendingDraw = false;
        return false;
    }

    /**
     * A forced orientation is stored in the field and returned. Otherwise the result comes from
     * the current variant's frame mode and velocity, and only the caller stores it. Mode 2 uses
     * velocityX and defaults to 3. Mode 3 uses velocityY and defaults to 0. Mode 4 uses the larger
     * axis, with ties going to vertical: velocity (3, -3) gives 0. Zero velocity and other modes
     * keep the last orientation.
     */
    public int computeOrientation()
    {
        if (this.forcedOrientation >= 0) {
            return this.orientation = this.forcedOrientation;
        }
        int orientation = this.orientation;
        switch (this.frameData[this.variant][0]) {
            case 2: {
                if (this.velocityX != 0) {
                    orientation = ((this.velocityX >= 0) ? 1 : 3);
                    break;
                }
                if (orientation != 1 && orientation != 3) {
                    orientation = 3;
                    break;
                }
                break;
            }
            case 3: {
                if (this.velocityY != 0) {
                    orientation = ((this.velocityY >= 0) ? 2 : 0);
                    break;
                }
                if (orientation != 2 && orientation != 0) {
                    orientation = 0;
                    break;
                }
                break;
            }
            case 4: {
                if (Math.abs(this.velocityY) >= Math.abs(this.velocityX)) {
                    if (this.velocityY != 0) {
                        orientation = ((this.velocityY >= 0) ? 2 : 0);
                        break;
                    }
                    break;
                }
                else if (this.velocityX != 0) {
                    orientation = ((this.velocityX >= 0) ? 1 : 3);
                    break;
                }
                break;
            }
        }
        return orientation;
    }

    /**
     * Scripts run before the position moves, so a velocity set by this tick's steps applies in the
     * same tick. With loopLimit 5, the sixth update deactivates and stops the sprite.
     */
    public void update()
    {
        if (!this.playing) {
            return;
        }
        ++this.scriptTicks;
        this.runScript(this.currentScript);
        this.runScript(this.effectScript);
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        ++this.frameCounter;
        if (this.loopLimit > 0 && this.frameCounter > this.loopLimit) {
            this.setActive(false);
            this.stop();
        }
    }

    /**
     * Sets read position 9, countdown 0 and loop count 0, so the next runScript reads the first
     * step at once. State lives in the shared array, so sprites that share scripts restart
     * together. Effect scripts leave scriptIndex alone.
     */
    public void startScript(final int index, final boolean effect)
    {
        this.scriptTicks = 0;
        this.scriptFinished = false;
        final short[] script = this.scripts[index];
        script[0] = 9;
        script[2] = (script[1] = 0);
        if (effect) {
            this.effectScript = script;
        }
        else {
            this.currentScript = script;
            this.scriptIndex = index;
        }
    }

    /**
     * Reads the variant of step slot without touching playback state; modes without a variant
     * field leave variant unchanged. For example, slot 2 in mode 0x10 reads script[9 + 3 + 8] =
     * script[20].
     */
    public void selectVariant(final int index, final int slot)
    {
        final short[] script = this.scripts[index];
        if ((script[4] & 0x10) > 0 || script[4] == 4) {
            int offset;
            if (script[4] != 4) {
                offset = 3 + slot * 4;
            }
            else {
                offset = 1 + slot * 2;
            }
            this.variant = script[9 + offset];
        }
    }

    /**
     * Number of steps, or 0 when the mode stores no variants. For example, length 21 in mode 0x10
     * gives 1 + (21 - 12) / 4 = 3, and length 15 in mode 4 gives 1 + (15 - 10) / 2 = 3.
     */
    public int getVariantCount(final int index)
    {
        final short[] script = this.scripts[index];
        if ((script[4] & 0x10) <= 0 && script[4] != 4) {
            return 0;
        }
        final int length = script.length;
        int count;
        if (script[4] != 4) {
            count = 1 + (length - 9 - 3) / 4;
        }
        else {
            count = 1 + (length - 9 - 1) / 2;
        }
        return count;
    }

    /**
     * Each call lowers the countdown and reads steps until it is no longer negative. A step of
     * duration d holds for d ticks: d = 2 read at tick t gives 1, then 0 at t+1, then -1 at t+2,
     * which reads the next step. A step with duration 0 is applied and passed in the same call.
     */
    public void runScript(final short[] script)
    {
        if (script == null) {
            return;
        }
        if (script[0] <= 0) {
            return;
        }
        while (--script[1] < 0) {
            // Past the last step. Loops restart until the completed count reaches the limit; a
            // limit of 0 or less loops forever. With a limit of 3, the first two completions
            // restart and the third ends the script.
            if (script[0] == script.length) {
                if (++script[2] < script[3] || script[3] <= 0) {
                    script[0] = 9;
                    // Modes 2 and 3 leave the countdown at -1 and other modes set it to 0; either
                    // way it passes below zero at once and the first step is read in the same tick.
                    if (script[4] != 2 && script[4] != 3) {
                        script[1] = 0;
                    }
                    continue;
                }
                else {
                    // Position 0 halts the script. Flag 0x2 deactivates the sprite, 0x4 stops
                    // playback and 0x10 halts the effect script.
                    script[0] = 0;
                    if ((script[5] & 0x2) > 0) {
                        this.setActive(false);
                    }
                    if ((script[5] & 0x4) > 0) {
                        this.stop();
                    }
                    if ((script[5] & 0x10) > 0) {
                        stopScript(this.effectScript);
                    }
                    this.scriptFinished = true;
                    return;
                }
            }
            script[1] = script[script[0]++];
            int deltaX = 0;
            short deltaY = 0;
            if (script[4] != 4) {
                deltaX = script[script[0]++];
                deltaY = script[script[0]++];
            }
            if ((script[4] & 0x10) > 0 || script[4] == 4) {
                this.variant = script[script[0]++];
            }
            // For horizontal frames facing left, the x delta is negated so scripted movement
            // follows the facing. The facing is taken from the velocity before this step sets it.
            if (this.frameData[this.variant][0] == 2 && this.computeOrientation() == 3) {
                deltaX = -deltaX;
            }
            // Low nibble 0 replaces the velocity and 1 adds to it; other values, mode 4 among
            // them, change only timing and variant.
            switch (script[4] & 0xF) {
                case 0: {
                    this.velocityX = deltaX;
                    this.velocityY = deltaY;
                    continue;
                }
                case 1: {
                    this.velocityX += deltaX;
                    this.velocityY += deltaY;
                    continue;
                }
            }
        }
    }

    /**
     * Read position -1 makes runScript return at once; startScript is the only shown way to
     * resume.
     */
    public static final void stopScript(final short[] script)
    {
        if (script != null) {
            script[0] = -1;
        }
    }

    public void setActive(final boolean active)
    {
        this.active = active;
    }

    /**
     * Facing left (3) swaps and negates the left and right bounds, mirroring the box: bounds -4
     * and 10 become -10 and 4. This reads the stored orientation, which draw refreshes.
     */
    public int getBoundsLeft()
    {
        if (this.variant >= this.frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        }
        final int orient = (this.forcedOrientation != -1) ? this.forcedOrientation : this.orientation;
        if (orient == 3) {
            return -this.frameData[this.variant][3];
        }
        return this.frameData[this.variant][1];
    }

    public int getBoundsTop()
    {
        if (this.variant >= this.frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        }
        return this.frameData[this.variant][2];
    }

    public int getBoundsRight()
    {
        if (this.variant >= this.frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        }
        final int orient = (this.forcedOrientation != -1) ? this.forcedOrientation : this.orientation;
        if (orient == 3) {
            return -this.frameData[this.variant][1];
        }
        return this.frameData[this.variant][3];
    }

    public int getBoundsBottom()
    {
        if (this.variant >= this.frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        }
        // Stored bottom is exclusive; subtracting 1 makes it inclusive like the other edges, as
        // collides expects.
        return this.frameData[this.variant][4] - 1;
    }

    public static void allocateSprites(final int count)
    {
        Sprite.sprites = new Sprite[count];
        Sprite.refCounts = new int[count];
    }

    /**
     * Frame data is always shared with the source. Scripts are shared only by the first instance
     * counted on the prototype at spriteIndex, which must already be set in sprites.
     */
    public void copyFrom(final Sprite source)
    {
        this.spriteIndex = source.spriteIndex;
        if (this.spriteIndex < 0 || this.spriteIndex >= Sprite.sprites.length) {
            throw new IllegalArgumentException("ERROR: sprite index " + this.spriteIndex + " nenalezen");
        }
        this.paletteIndex = source.paletteIndex;
        this.frameData = source.frameData;
        this.active = source.active;
        this.posX = source.posX;
        this.posY = source.posY;
        this.velocityX = source.velocityX;
        this.velocityY = source.velocityY;
        this.hitX = source.hitX;
        this.hitY = source.hitY;
        this.anchorX = source.anchorX;
        this.anchorY = source.anchorY;
        this.idleDelay = source.idleDelay;
        this.speed = source.speed;
        this.lifetime = source.lifetime;
        this.loopLimit = source.loopLimit;
        this.instanceCount = ++Sprite.sprites[this.spriteIndex].instanceCount;
        // later instances get their own script copies, since scripts keep playback state
        if (this.instanceCount > 1) {
            this.scripts = new short[source.scripts.length][];
            for (int i = 0; i < this.scripts.length; ++i) {
                this.scripts[i] = new short[source.scripts[i].length];
                System.arraycopy(source.scripts[i], 0, this.scripts[i], 0, this.scripts[i].length);
            }
        }
        else {
            this.scripts = source.scripts;
        }
    }

    /**
     * Maps a signed byte to 0 to 255: -1 becomes 255.
     */
    public static int toUnsigned(final byte value)
    {
        if (value < 0) {
            return value + 256;
        }
        return value;
    }

    /**
     * All four arrays get the same length; refreshImages loops over imageRefCounts' length.
     */
    public static void allocateImages(final int count)
    {
        Sprite.images = new Image[count];
        imageLoaded = new boolean[count];
        imageRefCounts = new int[count];
        imageFlags = new byte[count];
    }

    /**
     * Reads groups of fragments that share one image. Each fragment takes four bytes from the
     * stream, then the group's image index is stored as its fifth byte. Requires allocateImages
     * first, because it marks imageLoaded.
     */
    public static void loadFragments(final DataInputStream dataInputStream) throws IOException
    {
        Sprite.fragmentTable = new byte[dataInputStream.readShort() * 5];
        int offset = 0;
        int groupCount = dataInputStream.readShort();
        while (groupCount > 0) {
            final int count = dataInputStream.readShort();
            final byte imageIndex = dataInputStream.readByte();
            int remaining = count;
            while (remaining > 0) {
                dataInputStream.readFully(Sprite.fragmentTable, offset, 4);
                offset += 4;
                Sprite.fragmentTable[offset++] = imageIndex;
                Sprite.imageLoaded[imageIndex] = true;
                --remaining;
            }
            --groupCount;
        }
    }

    public int getWidth()
    {
        return this.getBoundsRight() - this.getBoundsLeft();
    }

    /**
     * The bottom bound is inclusive, so stored top 0 and bottom 16 give 15.
     */
    public int getHeight()
    {
        return this.getBoundsBottom() - this.getBoundsTop();
    }

    /**
     * Fragment 2 has its record at byte 13 and its index bytes at 15 and 16. Unlike draw,
     * paletteIndex is used without falling back to 0.
     */
    public Image getFragmentImage(final int fragment)
    {
        final byte[] frame = this.frameData[this.variant];
        int pos = 5 + 4 * fragment;
        DebugLog.logMessage(pos > 0 && pos < frame.length, "illegal fragmentId");
        pos += 2;
        final int entry = ((short)((short)(frame[pos++] & 0xFF) << 8) | (short)(frame[pos++] & 0xFF)) * 5;
        final byte imageIndex = Sprite.fragmentTable[entry + 4];
        final int slotCount = Sprite.imageFlags[imageIndex] & 0x7F;
        DebugLog.check(slotCount > 0 && this.paletteIndex < slotCount);
        return Sprite.images[imageIndex + this.paletteIndex];
    }

    /**
     * Counts the sprite's fragment references on its images; the images themselves are loaded only
     * by a later refreshImages.
     */
    public static void retainImage(final int index)
    {
        if (Sprite.refCounts[index] == 0) {
            ++Sprite.refCounts[index];
            Sprite.sprites[index].adjustAllRefs(1);
        }
    }

    public static void releaseImage(final int index)
    {
        if (Sprite.refCounts[index] > 0) {
            --Sprite.refCounts[index];
            Sprite.sprites[index].adjustAllRefs(-1);
        }
    }

    private void adjustAllRefs(final int delta)
    {
        for (int i = 0; i < this.frameData.length; ++i) {
            this.adjustFragmentRef(i, delta);
        }
    }

    /**
     * Each fragment record adds delta once, so a fragment used in several frames or places is
     * counted each time.
     */
    private void adjustFragmentRef(final int frameIndex, final int delta)
    {
        final byte[] frame = this.frameData[frameIndex];
        int pos = 5;
        while (pos < frame.length) {
            pos += 2;
            final int entry = (short)((short)(frame[pos++] & 0xFF) << 8) | (short)(frame[pos++] & 0xFF);
            final byte imageIndex = Sprite.fragmentTable[5 * entry + 4];
            Sprite.imageRefCounts[imageIndex] += delta;
        }
    }

    /**
     * The first pass frees marked images with no references, clearing their palette slots and
     * flags. The second loads images that are referenced but absent, so releases and retains made
     * before a call are settled together.
     */
    public static void refreshImages()
    {
        final int length = Sprite.imageRefCounts.length;
        // drop images no longer referenced
        for (int i = 0; i < length; ++i) {
            if (Sprite.imageLoaded[i] && Sprite.imageRefCounts[i] == 0 && Sprite.images[i] != null) {
                Sprite.images[i] = null;
                int slotCount = Sprite.imageFlags[i] & 0x7F;
                if ((Sprite.imageFlags[i] & 0x80) != 0x0) {
                    slotCount *= 2;
                }
                Sprite.imageFlags[i] = 0;
                for (int j = 0; j < slotCount; ++j) {
                    Sprite.images[i + j] = null;
                }
            }
        }
        // load referenced images that are missing
        final Class midletClass = GMIDlet.midlet.getClass();
        for (int k = 0; k < length; ++k) {
            if (Sprite.imageLoaded[k] && Sprite.imageRefCounts[k] > 0 && Sprite.images[k] == null) {
                // The resource name is "/s" followed by the image index; the stream, the arrays
                // and index k go to GMIDlet.loadFrameSet.
                final DataInputStream dataInputStream = new DataInputStream(midletClass.getResourceAsStream("/s" + k));
                try {
                    GMIDlet.loadFrameSet(dataInputStream, Sprite.images, Sprite.imageFlags, k, -1);
                    dataInputStream.close();
                }
                catch (IOException e) {}
            }
        }
    }
}
