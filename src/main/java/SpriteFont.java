import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFont {
    int entryCount;

    byte[] widths;

    byte[] heights;

    byte[] partCounts; // per-sprite: number of parts

    short[] partOffsets; // per-sprite: index of the first part in partRecords

    byte[] spriteBounds; // sprite bounds (X, Y, W, H per sprite)

    byte[] partRecords;

    byte[] animIds; // animation index table

    short[] animOffsets; // offsets into animData per animation

    byte[] animData; // animation frame data (5 bytes per frame)

    short[][] palettes;

    int paletteCount;

    public int currentPalette;

    short pixelFormat;

    byte[] pixelData;

    short[] pixelOffsets;

    byte[] overlayData; // per-frame fill colour and size for frames without pixels (6 bytes each)

    boolean compact; // compact frame format flag

    int currentPart; // part being drawn, passed on to overlay drawing

    static int[] pixelBuffer = new int[6144];

    Image[][] imageCache; // [slot][frameId] cached Image per palette slot

    static int bufferOffset;

    static Image[] cachedImages = new Image[160];

    static int[] cachedKeys = new int[160];

    static int cacheSize;

    static int[] cacheStamp = new int[160];

    int baseOffset; // first key of this sprite set in the shared image cache

    int mode; // 0=Image[][] cache, 2=decode on demand, other=shared image cache

    static byte[] cacheLocked = new byte[160];

    static long lastCacheTime;

    int remapSet = -1; // sprite set used for remapped frames (-1 = none)

    byte[] remapParts = null; // per-frame index into the remapping sprite set

    // Per-palette frame remapping into another sprite set
    byte[][] remapFrames = null;

    byte[][] remapPalettes = null;

    byte[] remapSlots = null; // per-palette value passed on to the remapping sprite set

    // Display mode that load (postSelectPalette) and Actor.loadSpriteSets select: 1 = the shared
    // image cache that loadSpriteSets resets before loading the part sets
    static int loadFlags = 1;

    // Cache tracking
    int lastKey1;

    int lastKey2;

    int lastSlot1;

    int lastSlot2;

    // -- Misc --
    boolean preferFirst;

    static boolean initialized;

    static int[] cacheBudget = {0, 0, 0, 0, 8192, 0};

    // Frames to keep when compacting the pixel data
    public byte[] dirtyFlags;

    // Per-frame palette usage bitmask (bit N = used by palette N, 16 palettes max)
    short[] partMask = null;

    // Temporary palette conversion buffer (shared across createImage calls)
    static int[] paletteScratch = new int[16];

    // Text layout dimensions (set by measureText, height also used by drawTextInClip)
    static int textWidth, textHeight;

    byte[] charMap;

    private int lineSpacing = 0;

    static int textStart = -1;

    static int textEnd = -1;

    private int clipWidth;

    final void selectPalette(int displayMode) {
        setMode(displayMode, this.paletteCount);
    }

    // Modes other than 0 and 2 reserve a key range in the shared image cache
    private void setMode(int displayMode, int paletteTotal) {
        this.mode = displayMode;
        if (displayMode == 0 || displayMode == 2) {
            return;
        }
        int keyRange = this.entryCount * paletteTotal;
        this.baseOffset = bufferOffset + 1;
        bufferOffset += keyRange;
        this.remapSet = -1;
    }

    private Image createImage(int palIdx, int imgIdx) {
        int width = widths[imgIdx] & 0xFF;
        int height = heights[imgIdx] & 0xFF;
        if (width <= 0 || height <= 0) return null;

        if (pixelBuffer == null) { pixelBuffer = new int[2560]; }

        int savePalette = this.currentPalette;
        this.currentPalette = palIdx;
        int[] pixels = decodePixels(imgIdx);
        this.currentPalette = savePalette;

        Image image = null;
        while (image == null) {
            try {
                image = Image.createRGBImage(pixels, width, height, true);
            } catch (Error e) {
                // Out of memory: drop the cache and retry after a frame
                resetCache();
                GameCanvas.collectGarbage();
            }
        }
        return image;
    }

    // Returns the Image for a frame, from the per-slot cache, a remapped sprite set or the shared cache
    final Image getImage(int palette, int frameId, int slot) {
        if (this.mode == 0) {
            return this.imageCache[slot][frameId];
        }
        if (this.remapSet >= 0) {
            if (this.remapFrames[palette][frameId] > -128) {
                return GameCanvas.partSprites[this.remapSet][this.remapParts[frameId]].getImage(this.remapPalettes[palette][frameId] + 127, this.remapFrames[palette][frameId] + 127, this.remapSlots[palette]);
            }
            if (this.remapPalettes[palette][frameId] > -128) {
                palette = this.remapPalettes[palette][frameId] + 127;
            }
        }
        if (this.mode == 2) {
            return createImage(palette, frameId);
        }
        int key = palette * this.entryCount + frameId + this.baseOffset;
        boolean insertAfter = true;
        int mid = 0;
        int pos = 0;
        if (key == this.lastKey1 || key == this.lastKey2) {
            int idx = key == this.lastKey1 ? this.lastSlot1 : this.lastSlot2;
            if (cachedKeys[idx] == key) {
                return cachedImages[idx];
            }
        }
        if (cacheSize > 0) {
            if (cacheSize == 160 && GameCanvas.frameCount - lastCacheTime >= 5) {
                lastCacheTime = GameCanvas.frameCount;
                for (int j = 0; j < cacheSize; ++j) {
                    if (cacheLocked[j] != 0) continue;
                    this.lastKey1 = 0;
                    this.lastKey2 = 0;
                    cachedKeys[j] = 0;
                    cachedImages[j] = null;
                }
                int miss = 0;
                int cacheCount = cacheSize;
                for (int j = 0; j < cacheCount; ++j) {
                    if (cachedKeys[j] == 0) {
                        ++miss;
                        --cacheSize;
                    } else if (miss > 0) {
                        cachedKeys[j - miss] = cachedKeys[j];
                        cachedImages[j - miss] = cachedImages[j];
                        cachedKeys[j] = 0;
                        cachedImages[j] = null;
                    }
                    cacheLocked[j] = 0;
                }
            }
            int left = 0;
            int right = cacheSize - 1;
            while (left <= right) {
                mid = left + right >> 1;
                int midKey = cachedKeys[mid];
                if (midKey == key) {
                    cacheLocked[mid] = 1;
                    if (this.lastKey1 == key) {
                        this.lastSlot1 = mid;
                    } else if (this.lastKey2 == key) {
                        this.lastSlot2 = mid;
                    } else if (this.preferFirst) {
                        this.lastKey1 = key;
                        this.lastSlot1 = mid;
                    } else {
                        this.lastKey2 = key;
                        this.lastSlot2 = mid;
                    }
                    return cachedImages[mid];
                }
                if (midKey < key) {
                    left = mid + 1;
                    insertAfter = true;
                    continue;
                }
                right = mid - 1;
                insertAfter = false;
            }
            pos = mid;
            if (insertAfter) {
                ++pos;
            }
            if (cacheSize < 160) {
                if (pos < cacheSize) {
                    System.arraycopy(cachedKeys, pos, cachedKeys, pos + 1, cacheSize - pos);
                    System.arraycopy(cachedImages, pos, cachedImages, pos + 1, cacheSize - pos);
                } else {
                    pos = cacheSize;
                }
            } else if (pos < 159) {
                System.arraycopy(cachedKeys, pos, cachedKeys, pos + 1, 160 - pos - 1);
                System.arraycopy(cachedImages, pos, cachedImages, pos + 1, 160 - pos - 1);
            } else {
                pos = 159;
            }
            cachedKeys[pos] = 0;
            cachedImages[pos] = null;
            if (cacheSize < 160) {
                ++cacheSize;
            }
        } else {
            pos = 0;
            cacheSize = 1;
        }
        cachedImages[pos] = createImage(palette, frameId);
        cachedKeys[pos] = key;
        cacheLocked[pos] = 1;
        if (this.lastKey1 == key) {
            this.lastSlot1 = pos;
        } else if (this.lastKey2 == key) {
            this.lastSlot2 = pos;
        } else if (this.preferFirst) {
            this.lastKey1 = key;
            this.lastSlot1 = pos;
        } else {
            this.lastKey2 = key;
            this.lastSlot2 = pos;
        }
        return cachedImages[pos];
    }

    // Returns false on the first call (budget set up), true afterwards (cache cleared)
    static boolean resetCache() {
        int category;
        if (!initialized) {
            initialized = true;
            for (category = 1; category < 2; ++category) {
                bufferOffset += cacheBudget[category * 3 + 1] + cacheBudget[category * 3 + 2];
            }
            cacheBudget[0] = bufferOffset;
            cacheBudget[1] = 65534 - bufferOffset;
            cacheBudget[2] = cacheBudget[0];
            return false;
        }
        for (category = 0; category < 2; ++category) {
            int idx = category * 3;
            cacheBudget[idx] = cacheBudget[idx + 2];
        }
        for (category = 0; category < 160; ++category) {
            cachedImages[category] = null;
            cacheStamp[category] = 0;
            cachedKeys[category] = 0;
        }
        cacheSize = 0;
        return true;
    }

    // Allocates the frame remapping tables
    final void initRemap(int set) {
        int count = entryCount;
        this.remapSet = set;
        this.remapParts = new byte[count];
        this.remapFrames = new byte[this.paletteCount][];
        this.remapPalettes = new byte[this.paletteCount][];
        this.remapSlots = new byte[this.paletteCount];
    }

    final void setRemapEntry(int palette, int frame, int part, int sourcePalette, int sourceFrame, int sourceSlot) {
        if (this.remapPalettes[palette] == null) {
            this.remapPalettes[palette] = new byte[this.entryCount];
            this.remapFrames[palette] = new byte[this.entryCount];
        }
        this.remapParts[frame] = (byte) part;
        this.remapPalettes[palette][frame] = (byte) (sourcePalette - 127);
        this.remapFrames[palette][frame] = (byte) (sourceFrame - 127);
        this.remapSlots[palette] = (byte) sourceSlot;
    }

    // Compacts the pixel data of all loaded sprite sets
    static void disposeAllImages() {
        for (int i = GameCanvas.partSprites.length - 1; i >= 0; --i) {
            if (GameCanvas.partSprites[i] == null) continue;
            for (int j = GameCanvas.partSprites[i].length - 1; j >= 0; --j) {
                if (GameCanvas.partSprites[i][j] == null) continue;
                GameCanvas.partSprites[i][j].compactData();
            }
        }
    }

    final void markDirty(int slot) {
        if (this.dirtyFlags == null) {
            this.dirtyFlags = new byte[this.entryCount];
        }
        this.dirtyFlags[slot] = 1;
    }

    final void compactData() {
        int size = this.compactPixels(-1);
        this.compactPixels(size);
    }

    // Two-pass compaction: first call with -1 to compute total, then with size to copy
    private int compactPixels(int dstSize) {
        int totalSize = 0;
        if (this.dirtyFlags != null) {
            byte[] newPixelData = null;
            if (dstSize > 0) {
                newPixelData = new byte[dstSize];
            }
            short[] newPixelOffsets = null;
            if (dstSize > 0) {
                newPixelOffsets = new short[this.entryCount + 1];
            }
            for (int i = 0; i < this.entryCount; ++i) {
                if (this.dirtyFlags[i] != 0) {
                    int blockSize = i == this.entryCount - 1 ? this.pixelData.length - (this.pixelOffsets[i] & 0xFFFF) : (this.pixelOffsets[i + 1] & 0xFFFF) - (this.pixelOffsets[i] & 0xFFFF);
                    if (dstSize > 0) {
                        System.arraycopy(this.pixelData, this.pixelOffsets[i] & 0xFFFF, newPixelData, totalSize, blockSize);
                        newPixelOffsets[i] = (short) totalSize;
                    }
                    totalSize += blockSize;
                } else if (dstSize > 0) {
                    newPixelOffsets[i] = (short) totalSize;
                }
            }
            if (dstSize > 0) {
                this.pixelData = newPixelData;
                this.pixelOffsets = newPixelOffsets;
            }
        }
        if (dstSize > 0) {
            this.dirtyFlags = null;
        }
        return totalSize;
    }

    // paletteSlots: size of the palette array (-1 = paletteCount).
    // keepOverlays: keeps the overlay data of frames without pixels.
    // postSelectPalette: calls selectPalette(loadFlags) afterwards.
    final void load(byte[] data, int offset, int paletteSlots, boolean keepOverlays, boolean postSelectPalette) {
        try {
            int off = offset;

            ++off; // unused header
            ++off; // unused header
            int flags = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8) + ((data[off++] & 0xFF) << 16) + ((data[off++] & 0xFF) << 24);

            this.compact = (flags & 0x4000) != 0;

            // --- Widths + heights ---
            this.entryCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
            if (this.entryCount > 0) {
                this.widths = new byte[this.entryCount];
                this.heights = new byte[this.entryCount];
                if (keepOverlays) {
                    this.overlayData = new byte[this.entryCount * 6];
                }
                for (int i = 0; i < this.entryCount; ++i) {
                    this.widths[i] = data[off++];
                    if (this.widths[i] < 0) {
                        if (keepOverlays) {
                            this.overlayData[i * 6 + 0] = data[off++];
                            this.overlayData[i * 6 + 1] = data[off++];
                            this.overlayData[i * 6 + 2] = data[off++];
                            this.overlayData[i * 6 + 3] = data[off++];
                            this.overlayData[i * 6 + 4] = data[off++];
                            this.overlayData[i * 6 + 5] = data[off++];
                        } else {
                            off += 6;
                        }
                        this.widths[i] = 0;
                        this.heights[i] = 0;
                        continue;
                    }
                    this.heights[i] = data[off++];
                }
            }

            // --- Part data (4 or 5 bytes each: frame, xOff, yOff, flags) ---
            int recordCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
            if (recordCount > 0) {
                if (this.compact) {
                    this.partRecords = new byte[recordCount * 5];
                } else {
                    this.partRecords = new byte[recordCount << 2];
                }
                System.arraycopy(data, off, this.partRecords, 0, this.partRecords.length);
                off += this.partRecords.length;
            }

            // --- Sprite index table (count + 2 bytes per entry, then byte array) ---
            int spriteCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
            if (spriteCount > 0) {
                this.partCounts = new byte[spriteCount];
                this.partOffsets = new short[spriteCount];
                for (int i = 0; i < spriteCount; ++i) {
                    this.partCounts[i] = data[off++];
                    ++off; // padding byte
                    this.partOffsets[i] = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
                }
                int boundsLength = spriteCount << 2;
                this.spriteBounds = new byte[boundsLength];
                for (int i = 0; i < boundsLength; ++i) {
                    this.spriteBounds[i] = data[off++];
                }
            }
            // --- Animation frame data (count * 5 bytes) ---
            int animFrameCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
            if (animFrameCount > 0) {
                this.animData = new byte[animFrameCount * 5];
                System.arraycopy(data, off, this.animData, 0, this.animData.length);
                off += this.animData.length;
            }
            // --- Animation index table ---
            int animCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
            if (animCount > 0) {
                this.animIds = new byte[animCount];
                this.animOffsets = new short[animCount];
                for (int i = 0; i < animCount; ++i) {
                    this.animIds[i] = data[off++];
                    ++off;
                    this.animOffsets[i] = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
                }
            }
            // No images: nothing more to read
            if (this.entryCount <= 0) {
                return;
            }

            // --- Palette header (4 bytes) + RGB555 palette entries ---
            short paletteEncoding = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
            this.paletteCount = data[off++] & 0xFF;
            int paletteSize = data[off++] & 0xFF;
            if (paletteSize == 0) {
                paletteSize = 256;
            }
            this.palettes = paletteSlots == -1 ? new short[this.paletteCount][] : new short[paletteSlots][];
            for (int i = 0; i < this.paletteCount; ++i) {
                this.palettes[i] = new short[paletteSize];
                if (paletteEncoding == 0x4444) {
                    this.palettes[i][0] = 0;
                    off += 2; // transparent first color
                    for (int j = 1; j < paletteSize; ++j) {
                        this.palettes[i][j] = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
                    }
                    continue;
                }
                if (paletteEncoding != 0x5515) continue;
                this.palettes[i][0] = 0;
                off += 2; // transparent first color
                for (int j = 1; j < paletteSize; ++j) {
                    this.palettes[i][j] = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
                }
            }

            // --- Pixel format (2 bytes), then pixel offset table + compressed data ---
            this.pixelFormat = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
            if (this.entryCount > 0) {
                this.pixelOffsets = new short[this.entryCount + 1];
                int totalLen = 0;
                int pos = off;
                for (int i = 0; i < this.entryCount; ++i) {
                    int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                    this.pixelOffsets[i] = (short) totalLen;
                    pos += len;
                    totalLen += len;
                }
                this.pixelOffsets[this.entryCount] = (short) totalLen;
                this.pixelData = new byte[totalLen];
                for (int i = 0; i < this.entryCount; ++i) {
                    int len = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
                    System.arraycopy(data, off, this.pixelData, this.pixelOffsets[i] & 0xFFFF, len);
                    off += len;
                }
            }
        } catch (Exception exception) {
            // Malformed data: keep whatever was loaded
        }
        if (postSelectPalette) {
            this.selectPalette(loadFlags);
        }
    }

    static int rgb555ToArgb(short rgb555) {
        return 0xFF000000 | (rgb555 & 0x7C00) << 9 | (rgb555 & 0x3E0) << 6 | (rgb555 & 0x1F) << 3;
    }

    // Builds the Image[][] cache (mode 0 only).
    // palette: palette to decode (all palettes in compact mode)
    // firstFrame..lastFrame: frame range (lastFrame -1 = all)
    // sourceSlot: >=0 = copy the images of another slot, <0 = decode
    // slot: cache slot to fill
    final void buildImages(int palette, int firstFrame, int lastFrame, int sourceSlot, int slot) {
        if (this.mode != 0) {
            return;
        }
        // Skip if no frame data
        if (this.entryCount == 0) {
            return;
        }
        if (lastFrame == -1) {
            lastFrame = this.entryCount - 1;
        }
        if (pixelBuffer == null) {
            pixelBuffer = new int[2560];
        }
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount][];
        }
        // Build per-frame palette usage bitmask
        if (this.compact && this.partRecords != null) {
            int partSize = this.partRecords.length;
            if (this.partMask == null) {
                this.partMask = new short[this.entryCount];
                for (int p = 0; p < partSize; p += 5) {
                    int frameId = this.partRecords[p] & 0xFF;
                    byte partPalette = this.partRecords[p + 3];
                    this.partMask[frameId] = (short) (this.partMask[frameId] | 1 << partPalette);
                }
            }
        }
        if ((!this.compact) && this.imageCache[slot] == null) {
            this.imageCache[slot] = new Image[this.entryCount];
        }
        if (sourceSlot >= 0) {
            for (int frame = firstFrame; frame <= lastFrame; ++frame) {
                this.imageCache[slot][frame] = this.imageCache[sourceSlot][frame];
            }
        } else {
            int maxPal = palette + 1;
            int firstPal = palette;
            if (this.compact) {
                firstPal = 0;
                maxPal = this.paletteCount;
            }
            int savedPalette = this.currentPalette;
            for (int p = firstPal; p < maxPal; ++p) {
                if (this.compact && this.imageCache[slot] == null) {
                    this.imageCache[slot] = new Image[this.entryCount];
                }
                // In compact mode every palette is decoded into the same slot
                if (this.compact) {
                    this.currentPalette = p;
                } else {
                    this.currentPalette = firstPal;
                }
                for (int frame = firstFrame; frame <= lastFrame; ++frame) {
                    // Per-frame skip: if palette mask doesn't include this palette, skip
                    if (this.partMask != null && (this.partMask[frame] >> p & 1) == 0) continue;
                    int cellW = this.widths[frame] & 0xFF;
                    int cellH = this.heights[frame] & 0xFF;
                    if (cellW <= 0 || cellH <= 0) continue;
                    int[] pixels = this.decodePixels(frame);
                    if (pixels == null) continue;
                    this.imageCache[slot][frame] = Image.createRGBImage(pixels, cellW, cellH, true);
                }
            }
            this.currentPalette = savedPalette;
        }
    }

    // transform: bit0=flipX, bit1=flipY
    final void drawFrame(Graphics out, int frameId, int screenX, int screenY, int transform) {
        int frameW = this.widths[frameId] & 0xFF;
        int frameH = this.heights[frameId] & 0xFF;
        if (frameW <= 0) {
            if (this.overlayData != null) {
                int base = frameId * 6;
                int fillW = this.overlayData[base + 4] & 0xFF;
                int fillH = this.overlayData[base + 5] & 0xFF;
                if (fillW == 1 && fillH == 1) {
                    try {
                        ScriptRunner.drawHudItem(this.currentPart, this.overlayData[base + 2] & 0xFF, this.overlayData[base + 0] & 0xFF, screenX, screenY);
                    } catch (Exception exception) {
                    }
                } else {
                    out.setColor((this.overlayData[base + 2] & 0xFF), (this.overlayData[base + 1] & 0xFF), (this.overlayData[base + 0] & 0xFF));
                    out.fillRect(screenX, screenY, fillW, fillH);
                }
            }
            return;
        }
        Image image = null;
        if (this.mode == 0) {
            image = this.imageCache[this.currentPalette][frameId];
        } else {
            image = this.getImage(this.currentPalette, frameId, this.currentPalette);
        }
        // Remapped frames take their size from the other sprite set
        int dw = frameW;
        int dh = frameH;
        if (this.remapSet >= 0 && this.remapFrames[this.currentPalette][frameId] > -128) {
            SpriteFont source = GameCanvas.partSprites[this.remapSet][this.remapParts[frameId]];
            int sourceFrame = this.remapFrames[this.currentPalette][frameId] + 127;
            dw = source.widths[sourceFrame] & 0xFF;
            dh = source.heights[sourceFrame] & 0xFF;
        }
        if ((transform & 1) != 0) {
            // flipX
            if ((transform & 2) != 0) {
                // flipX + flipY = 180° rotation
                out.drawRegion(image, 0, 0, dw, dh, 3, screenX, screenY, 0);
            } else {
                out.drawRegion(image, 0, 0, dw, dh, 2, screenX, screenY, 0);
            }
        } else if ((transform & 2) != 0) {
            // flipY only
            out.drawRegion(image, 0, 0, dw, dh, 1, screenX, screenY, 0);
        } else {
            out.drawRegion(image, 0, 0, dw, dh, 0, screenX, screenY, 0);
        }
    }

    private void drawPart(Graphics out, int spriteIndex, int partIndex, int screenX, int screenY, int transform) {
        int dataOff = this.compact ? (this.partOffsets[spriteIndex] + partIndex) * 5 : this.partOffsets[spriteIndex] + partIndex << 2;
        int partFlags = this.partRecords[dataOff + (this.compact ? 4 : 3)] & 0xFF;
        int frameId = (this.partRecords[dataOff] & 0xFF) | (partFlags & 0xC0) << 2;
        int xOff = (transform & 1) != 0 ? screenX - this.partRecords[dataOff + 1] : screenX + this.partRecords[dataOff + 1];
        int yOff = (transform & 2) != 0 ? screenY - this.partRecords[dataOff + 2] : screenY + this.partRecords[dataOff + 2];
        if ((transform & 1) != 0) {
            xOff -= this.widths[frameId] & 0xFF;
        }
        if ((transform & 2) != 0) {
            yOff -= this.heights[frameId] & 0xFF;
        }
        this.drawFrame(out, frameId, xOff, yOff, transform ^ partFlags & 0xF);
    }

    // Format 0x1600 = 4 bits per pixel, high nibble first
    private int[] decodePixels(int frameId) {
        int w = this.widths[frameId] & 0xFF;
        int h = this.heights[frameId] & 0xFF;
        int[] buffer = pixelBuffer;
        // Convert palette RGB555 -> opaque ARGB8888; entry 0 is left as is
        int[] pal = paletteScratch;
        short[] srcPalette = this.palettes[this.currentPalette];
        int i = srcPalette.length - 1;
        while (i > 0) {
            short c = srcPalette[i];
            pal[i] = 0xFF000000 | c << 9 & 0xF80000 | c << 6 & 0xF800 | c << 3 & 0xF8;
            --i;
        }
        if (pal == null) {
            return null;
        }
        byte[] src = this.pixelData;
        int idx = this.pixelOffsets[frameId] & 0xFFFF;
        int dst = 0;
        int total = w * h;
        if (this.pixelFormat == 0x1600) {
            while (dst < total) { // high nibble first, then low nibble
                int hi = (src[idx] >> 4) & 0xF;
                buffer[dst++] = pal[hi];
                int lo = src[idx] & 0xF;
                buffer[dst++] = pal[lo];
                ++idx;
            }
        }
        return buffer;
    }

    final void clearImages() {
        this.imageCache = null;
    }

    final int frameDuration(int animId, int animIndex) {
        return this.animData[(this.animOffsets[animId] + animIndex) * 5 + 1] & 0xFF;
    }

    final int getPartX(int spriteIndex, int partIndex) {
        int off = this.partOffsets[spriteIndex] + partIndex << 2;
        return this.partRecords[off + 1];
    }

    final int getPartY(int spriteIndex, int partIndex) {
        int off = this.partOffsets[spriteIndex] + partIndex << 2;
        return this.partRecords[off + 2];
    }

    final void computeSpriteRect(int[] rect, int spriteIndex, int originX, int originY, int transform, int frameX, int frameY) {
        int off = spriteIndex << 2;
        byte bx = this.spriteBounds[off++];
        byte by = this.spriteBounds[off++];
        int w = this.spriteBounds[off++] & 0xFF;
        int h = this.spriteBounds[off] & 0xFF;
        int drawX = (transform & 1) != 0 ? frameX + (bx + w) : frameX - bx;
        int drawY = (transform & 2) != 0 ? frameY + (by + h) : frameY - by;
        rect[0] = originX - (drawX << 8);
        rect[1] = originY - (drawY << 8);
        rect[2] = rect[0] + (w << 8);
        rect[3] = rect[1] + (h << 8);
    }

    final void computeFrameRect(int[] rect, int animId, int animIndex, int originX, int originY, int transform, int frameX, int frameY) {
        int idx = (this.animOffsets[animId] + animIndex) * 5;
        int spriteIndex = this.animData[idx] & 0xFF;
        int x = (transform & 1) != 0 ? frameX + this.animData[idx + 2] : frameX - this.animData[idx + 2];
        int y = (transform & 2) != 0 ? frameY + this.animData[idx + 3] : frameY - this.animData[idx + 3];
        this.computeSpriteRect(rect, spriteIndex, originX, originY, transform ^ this.animData[idx + 4] & 0xF, x, y);
    }

    final void computeImageRect(int[] rect, int frameSlot, int x, int y) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + ((this.widths[frameSlot] & 0xFF) << 8);
        rect[3] = y + ((this.heights[frameSlot] & 0xFF) << 8);
    }

    final int[] pointPosition(int animId, int animIndex, int[] point, int transform, int pointIndex) {
        int idx = (this.animOffsets[animId] + animIndex) * 5;
        int spriteIndex = this.animData[idx] & 0xFF;
        point[0] = (transform & 1) != 0 ? point[0] + (-this.animData[idx + 2]) : point[0] - (-this.animData[idx + 2]);
        point[1] = (transform & 2) != 0 ? point[1] + (-this.animData[idx + 3]) : point[1] - (-this.animData[idx + 3]);
        int count = this.partCounts[spriteIndex] & 0xFF;
        for (int i = 0; i < count; ++i) {
            int partOff = this.partOffsets[spriteIndex] + i << 2;
            int partFlags = this.partRecords[partOff + 3] & 0xFF;
            int frameSlot = (this.partRecords[partOff] & 0xFF) | (partFlags & 0xC0) << 2;
            int w = this.widths[frameSlot] & 0xFF;
            int h = this.heights[frameSlot] & 0xFF;
            if (w > 0 && h > 0) continue;
            if (pointIndex == 0) {
                point[0] = (transform & 1) != 0 ? point[0] - this.partRecords[partOff + 1] : point[0] + this.partRecords[partOff + 1];
                point[1] = (transform & 2) != 0 ? point[1] - this.partRecords[partOff + 2] : point[1] + this.partRecords[partOff + 2];
                return point;
            }
            --pointIndex;
        }
        return null;
    }

    final void drawSprite(Graphics out, int spriteIndex, int x, int y, int transform, int renderX, int renderY) {
        int count = this.partCounts[spriteIndex] & 0xFF;
        for (int i = 0; i < count; ++i) {
            this.currentPart = i;
            this.drawPart(out, spriteIndex, i, x, y, transform);
        }
    }

    final void drawSpriteTransformed(Graphics out, int animId, int animIndex, int x, int y, int transform, int frameX, int frameY) {
        int idx = (this.animOffsets[animId] + animIndex) * 5;
        int spriteIndex = this.animData[idx] & 0xFF;
        int partX = (transform & 1) != 0 ? frameX + this.animData[idx + 2] : frameX - this.animData[idx + 2];
        int partY = (transform & 2) != 0 ? frameY + this.animData[idx + 3] : frameY - this.animData[idx + 3];
        this.drawSprite(out, spriteIndex, x - partX, y - partY, transform ^ this.animData[idx + 4] & 0xF, partX, partY);
    }

    final void freeMemory() {
        if (GameCanvas.currentLocation == 1) {
            return;
        }
        this.compactData();
        if (this.mode != 0) {
            return;
        }
        this.pixelData = null;
        this.pixelOffsets = null;
        System.gc();
    }

    /**
     * Drops the palettes (mode 0 only, once the images are built).
     */
    final void freePalettes() {
        if (this.mode != 0) {
            return;
        }
        if (this.palettes != null) {
            for (int i = 0; i < this.palettes.length; ++i) {
                if (this.palettes[i] == null) continue;
                this.palettes[i] = null;
            }
            this.palettes = null;
        }
        System.gc();
    }

    /**
     * Sets the pixel gap between text lines.
     */
    final void setSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    final void measureText(String text) {
        textWidth = 0;
        int maxLineH = this.heights[0] & 0xFF;
        textHeight = maxLineH;
        int lineW = 0;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        boolean bold = false;
        for (int i = start; i < end; ++i) {
            char c;
            if ((c = text.charAt(i)) == '^') {
                bold = !bold;
                continue;
            }
            if (c == '=' || c == '_') continue;
            if (c == '\n' || c == ';') {
                int lineH = this.heights[0] & 0xFF;
                if (lineW > textWidth) {
                    textWidth = lineW;
                }
                lineW = 0;
                textHeight += this.lineSpacing + lineH;
                if (c != ';') continue;
                textHeight += lineH;
                continue;
            }
            int idx = 0;
            if (c > ' ') {
                if (c > '\u00ff') {
                    c = '\u0000';
                }
                idx = this.charMap[c] & 0xFF;
            } else if (c == ' ') {
                lineW += (this.widths[0] & 0xFF) + this.partRecords[1] + (bold ? 1 : 0);
                continue;
            } else if (c == '\t') {
                lineW += ((this.widths[0] & 0xFF) + this.partRecords[1] + (bold ? 1 : 0) << 3);
                continue;
            } else if (c == '\u0001' || c != '\u0002') continue;
            else {
            	idx = text.charAt(++i);
            }
            int slot = this.partRecords[this.partOffsets[idx] << 2] & 0xFF;
            if (GameCanvas.state == 20) {
                lineW += (this.widths[slot] & 0xFF) + this.partRecords[(this.partOffsets[idx] << 2) + 1] + this.partRecords[1] + (bold ? 2 : 1);
                continue;
            }
            lineW += (this.widths[slot] & 0xFF) + this.partRecords[(this.partOffsets[idx] << 2) + 1] + this.partRecords[1] + (bold ? 3 : 1);
        }
        if (lineW > textWidth) {
            textWidth = lineW;
        }
        if (textWidth > 0) {
            textWidth -= this.partRecords[1];
        }
    }

    // '^' toggles bold, '=' toggles jitter, '\n' and ';' break lines, a leading '+' centres the line
    final void drawText(Graphics out, String text, int x, int y, int anchor, int palette) {
        int savedPalette = this.currentPalette;
        this.currentPalette = palette;
        y -= this.partRecords[2];
        boolean bold = false;
        boolean jitter = false;
        boolean centered = false;
        boolean wrapLines = false;
        if ((anchor & 0x2A) != 0) {
            this.measureText(text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            }
            if ((anchor & 0x20) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        int dx = x;
        int dy = y;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int i = start; i < end; ++i) {
            int lineH;
            if (!centered && ((anchor & 1) != 0 || text.charAt(i) == '+')) {
                centered = true;
                if (text.charAt(i) == '+') {
                    dy += 2;
                    wrapLines = true;
                    ++i;
                    dx = 88;
                }
                int lf = text.indexOf(10, i);
                int semi = text.indexOf(59, i);
                if (semi != -1 && (lf == -1 || semi < lf)) {
                    lf = semi;
                }
                this.measureText(text.substring(i, lf != -1 ? lf : text.length()));
                dx -= textWidth >> 1;
            }
            char c;
            if ((c = text.charAt(i)) == '^') {
                bold = !bold;
                continue;
            }
            if (c == '=') {
                jitter = !jitter;
                continue;
            }
            if (c == '_') {
                continue;
            }
            if (c == '\n' || c == ';') {
                if (wrapLines) {
                    --dy;
                    wrapLines = false;
                }
                lineH = this.heights[0] & 0xFF;
                centered = false;
                dy += this.lineSpacing + lineH;
                dx = x;
                if (c == ';') {
                    dy += lineH;
                }
                continue;
            }
            int idx = 0;
            if (c > ' ') {
                if (c > '\u00ff') {
                    c = '\u0000';
                }
                idx = this.charMap[c] & 0xFF;
            } else if (c == ' ') {
                dx += (this.widths[0] & 0xFF) + this.partRecords[1] + (bold ? 1 : 0);
                continue;
            } else if (c == '\t') {
                dx += ((this.widths[0] & 0xFF) + this.partRecords[1] + (bold ? 1 : 0) << 3);
                continue;
            } else {
                continue;
            }
            int slot = this.partRecords[this.partOffsets[idx] << 2] & 0xFF;
            int jitterX = 0;
            int jitterY = 0;
            if (jitter) {
                jitterX = GloftPSNI.randomInRange(0, 2);
                jitterY = GloftPSNI.randomInRange(0, 2);
            }
            this.drawSprite(out, idx, dx + jitterX, dy + jitterY, 0, 0, 0);
            if (bold) {
                this.drawSprite(out, idx, dx + 1 + jitterX, dy + jitterY, 0, 0, 0);
            }
            dx += (this.widths[slot] & 0xFF) + this.partRecords[(this.partOffsets[idx] << 2) + 1] + this.partRecords[1] + (bold ? 2 : 1);
        }
        this.currentPalette = savedPalette;
    }

    // Clips to the given area and works out how many items of a scrolled list fit;
    // returns true if totalItems lies within the visible count.
    final boolean drawTextInClip(Graphics out, int l, int t, int w, int h, int pageSize, int totalItems) {
        out.setClip(l, t, w, h);
        int scrollPixels = Actor.wrapLines;
        int elementHeight = GameCanvas.font.lineSpacing + textHeight;
        int visibleElements = scrollPixels - (h / elementHeight);
        int h1;
        if (visibleElements <= 0) {
            h1 = 0;
            w = 1;
        } else {
            w = visibleElements * pageSize;
            h1 = visibleElements * -elementHeight;
        }
        setClipRange(0, h1, w, totalItems);
        return totalItems <= w && totalItems >= 0;
    }

    // Stores min(w, h), clamped at 0
    private void setClipRange(int x, int y, int w, int h) {
    	this.clipWidth = (w <= h) ? w : h;
        if (this.clipWidth < 0) {
            this.clipWidth = 0;
        }
    }
}
