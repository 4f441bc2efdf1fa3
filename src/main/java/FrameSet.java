/*
 * Parses a packed sprite or font resource into frame sizes, part and group entry tables, palettes
 * and packed pixel indices, and draws frames by building an uncompressed paletted PNG in a static
 * buffer that Image.createImage reads. When flag 0x20000000 is set, the resource carries one
 * prebuilt PNG whose palette chunks renderFrames patches from paletteRecords, and drawEntry shows
 * each frame as a clipped window into it. Otherwise frames are decoded on demand into decodeBuffer
 * according to packMode and cached per palette slot. Drawing runs group, then part entries, then
 * frame; text maps characters through charMap to entries of part 0. load must run first, and
 * pngBuffer, decodeBuffer, the PNG header cache and the text metrics are static, so all instances
 * share them and calls must not overlap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameSet
{
	/**
	 * Bit flags from bytes 2..5 that pick which sections load reads and which drawing path is
	 * used.
	 */
	private int flags;
	private int paletteSize;
	/**
	 * paletteCount records, each paletteSize*3+4 colour bytes followed by paletteSize+4 alpha
	 * bytes, copied into the prebuilt PNG by renderFrames.
	 */
	private byte[] paletteRecords;
	int frameCount;
	/**
	 * Per-frame offsets, present only with flag 0x2; in the prebuilt layout they give the frame's
	 * position inside the shared image.
	 */
	private byte[] offsetX;
	private byte[] offsetY;
	/**
	 * Sizes are read unsigned with & 0xFF; a zero marks a blank frame that is filled from
	 * frameExtras or skipped.
	 */
	byte[] frameWidths;
	byte[] frameHeights;
	/**
	 * Entry count of each part and the index of its first entry in frameEntries.
	 */
	byte[] partCounts;
	short[] partStarts;
	/**
	 * Four bytes per part: signed x and y, unsigned width and height, read by getFrameBounds.
	 */
	byte[] partData;
	/**
	 * Four bytes per entry, or five when shortEntries: frame low byte, signed dx, signed dy, then
	 * the flags byte last; in five-byte form byte 3 is a palette index.
	 */
	byte[] frameEntries;
	/**
	 * Group sizes and starts index 5-byte records in groupData: part index, byte 1, signed dx,
	 * signed dy, and flags whose low four bits are XORed into the draw bits.
	 */
	byte[] groupSizes;
	short[] groupStarts;
	byte[] groupData;
	int[][] palettes;
	int paletteCount;
	/**
	 * Picks both the palette and the images slot used by drawEntry; drawText overwrites it with
	 * its palette argument.
	 */
	public int currentPalette;
	/**
	 * -1 selects run-length indices, 5632 two 4-bit indices per byte, 512 eight 1-bit indices per
	 * byte.
	 */
	private short packMode;
	private byte[] pixelData;
	/**
	 * frameCount+1 start offsets, so frame k spans pixelOffsets[k] to pixelOffsets[k+1]; they are
	 * stored as shorts and read with & 0xFFFF, which caps the total at 65535 bytes.
	 */
	private short[] pixelOffsets;
	/**
	 * Six bytes per frame, kept only with keepExtras: bytes 0..2 give blue, green and red for the
	 * fill, and bytes 4 and 5 give its width and height.
	 */
	private byte[] frameExtras;
	private boolean shortEntries;
	/**
	 * Entry index that drawGroup is currently drawing, read by the placeholder branch of
	 * drawEntry.
	 */
	private int currentPart;
	/**
	 * For packMode -1, bitMask covers the palette-index bits of a packed byte and bitShift counts
	 * them.
	 */
	private int bitMask;
	private int bitShift;
	int drawFlags;
	/**
	 * Palette index per frame taken from the five-byte entries, built once on the first
	 * renderFrames.
	 */
	private short[] paletteMap;
	/**
	 * 4096 bytes, so width*height of any decoded frame must fit in it.
	 */
	static byte[] decodeBuffer = null;
	/**
	 * Indexed as [palette slot][frame][0 plain, 1 mirrored].
	 */
	Image[][][] images;
	/**
	 * One byte per frame: 0 skips the frame, 3 builds both orientations, any other value is
	 * compared with drawFlags.
	 */
	private byte[] transforms;
	private static byte[] pngHeaderTemplate;
	/**
	 * The header chunks, height*(width+1) row bytes and the trailer must all fit in 3072 bytes.
	 */
	static byte[] pngBuffer;
	private static int pngPos;
	/**
	 * Offset of the current chunk's type bytes; every CRC covers type plus data, starting here.
	 */
	private static int crcStart;
	/**
	 * Offset of the first row filter byte, shared by the Adler-32 call and the mirrored rewrite in
	 * renderFrames.
	 */
	private static int idatStart;
	/**
	 * Byte span of the colour chunk, plus the alpha chunk when written, from the last build, so an
	 * unchanged palette is skipped rather than rewritten.
	 */
	private static int paletteChunkLength;
	private static int[] crcTable;
	/**
	 * Cache key for the header and palette bytes left in pngBuffer; the palette is compared by
	 * reference, so changing its contents in place is not detected.
	 */
	private static int[] lastPalette;
	private static int lastWidth;
	private static int lastHeight;
	private int lineGap;
	/**
	 * -1 means the whole string; otherwise measureText and drawText handle only characters
	 * clipStart up to clipEnd.
	 */
	private static int clipStart;
	private static int clipEnd;
	/**
	 * Results of the last measureText call, read by drawText for anchoring.
	 */
	static int textWidth;
	static int textHeight;
	/**
	 * Maps a character code 0..255 to a glyph entry index within part 0.
	 */
	byte[] charMap;
	
	static 
	{
		FrameSet.decodeBuffer = null;
		FrameSet.pngHeaderTemplate = new byte[] { 73, 72, 68, 82, 80, 76, 84, 69, 116, 82, 78, 83, 73, 68, 65, 84, 73, 69, 78, 68, 8, 3, 0, 0, 0, -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		// Allocated eagerly; decodeFrame allocates it again only if it has been set to null.
		FrameSet.pngBuffer = new byte[3072];
		lastPalette = null;
		FrameSet.clipStart = -1;
		FrameSet.clipEnd = -1;
	}
	
	/**
	 * Table fields stay null until load fills them.
	 */
	FrameSet() {
		drawFlags = 0;
		paletteMap = null;
		lineGap = 0;
	}
	
	/**
	 * Table-driven CRC-32 as used by PNG chunks over length bytes from offset: start at all ones,
	 * complement at the end.
	 */
	private static int crc32(final byte[] data, int offset, int length, final int n3) {
		int crc = -1;
		while (true) {
			final int count = length;
			length = count - 1;
			if (count == 0) {
				break;
			}
			crc = (FrameSet.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8);
		}
		return ~crc;
	}
	
	/**
	 * Adler-32 over length bytes from offset. Both sums are kept modulo 65521 after every byte, and the
	 * result is b << 16 | a.
	 */
	private static long adler32(final long initial, final byte[] data, int offset, int length) {
		long sumA = 1L;
		long sumB = 0L;
		while (true) {
			final int count = length;
			length = count - 1;
			if (count <= 0) {
				break;
			}
			sumB += (sumA += (data[offset++] & 0xFF));
			// Reducing both sums after every byte keeps them below 65521, so the shift and OR at
			// the end form the 32-bit checksum.
			sumA %= 65521L;
			sumB %= 65521L;
		}
		return sumB << 16 | sumA;
	}
	
	/**
	 * Flags are read little-endian from bytes 2..5 and the frame count from bytes 6..7 at fixed
	 * positions, while later reads follow the cursor pos. A parse error is swallowed, leaving
	 * whichever fields were set so far. slotCount sets the palette slot count (-1 means exactly the
	 * stored count), and keepExtras keeps the six extra bytes of blank frames.
	 */
	final void load(final byte[] data, int pos, final int slotCount, final boolean keepExtras) {
		// The CRC table is built on the first load and reused by every instance; crc32 and
		// therefore createPngImage rely on at least one load having run.
		if (FrameSet.crcTable == null) {
			FrameSet.crcTable = new int[256];
			for (int i = 0; i < 256; ++i) {
				int crc = i;
				for (int j = 8; j > 0; --j) {
					crc = ((crc & 0x1) == 0x1) ? (crc >>> 1 ^ 0xEDB88320) : (crc >>>= 1);
				}
				FrameSet.crcTable[i] = crc;
			}
		}
		try {
			++pos;
			++pos;
			++pos;
			final int flags8 = data[2] & 0xFF;
			++pos;
			final int flags16 = flags8 + ((data[3] & 0xFF) << 8);
			++pos;
			final int flags24 = flags16 + ((data[4] & 0xFF) << 16);
			++pos;
			this.flags = (flags24 + ((data[5] & 0xFF) << 24));
			if ((this.flags & 0x20000000) != 0x0) {
				// The prebuilt layout restarts at byte 6 whatever pos was passed in.
				pos = 6;
				this.frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
				if ((this.flags & 0x1) != 0x0 && this.frameCount > 0) {
					if ((this.flags & 0x2) != 0x0) {
						this.offsetX = new byte[this.frameCount];
						this.offsetY = new byte[this.frameCount];
					}
					this.frameWidths = new byte[this.frameCount];
					this.frameHeights = new byte[this.frameCount];
					for (int k = 0; k < this.frameCount; ++k) {
						// A frame whose first byte is 0xFF is skipped as 7 bytes, leaving its
						// width and height 0 so the drawing code treats it as blank.
						if ((data[pos] & 0xFF) == 0xFF) {
							pos += 7;
						}
						else {
							if ((this.flags & 0x2) != 0x0) {
								this.offsetX[k] = data[pos++];
								this.offsetY[k] = data[pos++];
							}
							this.frameWidths[k] = data[pos++];
							this.frameHeights[k] = data[pos++];
						}
					}
				}
				if ((this.flags & 0x100) != 0x0) {
					int len;
					// Entries here take 6 bytes each with flag 0x400, otherwise 4.
					if ((len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
						if ((this.flags & 0x400) != 0x0) {
							this.frameEntries = new byte[len * 6];
						}
						else {
							this.frameEntries = new byte[len << 2];
						}
						System.arraycopy(data, pos, this.frameEntries, 0, this.frameEntries.length);
						pos += this.frameEntries.length;
					}
					// Each part row is 4 bytes: count, one skipped byte, and a little-endian
					// 16-bit start.
					if ((len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
						this.partCounts = new byte[len];
						this.partStarts = new short[len];
						for (int l = 0; l < len; ++l) {
							this.partCounts[l] = data[pos++];
							++pos;
							this.partStarts[l] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
						}
						// Part rectangles follow only when flag 0x1000 is clear.
						if ((this.flags & 0x1000) == 0x0) {
							this.partData = new byte[len << 2];
							System.arraycopy(data, pos, this.partData, 0, this.partData.length);
							pos += this.partData.length;
						}
					}
				}
				if ((this.flags & 0x10000) != 0x0) {
					int len;
					if ((len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
						this.groupData = new byte[len * 5];
						System.arraycopy(data, pos, this.groupData, 0, this.groupData.length);
						pos += this.groupData.length;
					}
					if ((len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
						this.groupSizes = new byte[len];
						this.groupStarts = new short[len];
						for (int i = 0; i < len; ++i) {
							this.groupSizes[i] = data[pos++];
							++pos;
							this.groupStarts[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
						}
					}
				}
				if (this.frameCount <= 0) {
					return;
				}
				if ((this.flags & 0x20000000) != 0x0) {
					// A length-prefixed PNG, then the palette count and size bytes, then the
					// records; pos is not advanced past them because nothing is read afterwards.
					final int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
					System.arraycopy(data, pos, this.pixelData = new byte[len], 0, len);
					this.paletteCount = (data[pos + len] & 0xFF);
					this.paletteSize = (data[pos + len + 1] & 0xFF);
					if (this.paletteSize == 0) {
						this.paletteSize = 256;
					}
					// With paletteSize 16 a record is 16*3+4 + 16+4 = 72 bytes; the four extra
					// bytes of each half are copied onto the four bytes that follow the chunk data
					// in the PNG.
					final int recordSize = this.paletteSize * 3 + 4 + this.paletteSize + 4;
					System.arraycopy(data, pos + len + 2, this.paletteRecords = new byte[this.paletteCount * recordSize], 0, this.paletteCount * recordSize);
				}
				return;
			}
			this.shortEntries = ((this.flags & 0x4000) != 0x0);
			if ((this.flags & 0x1) != 0x0) {
				++pos;
				final int countLow = data[6] & 0xFF;
				++pos;
				this.frameCount = (countLow + ((data[7] & 0xFF) << 8));
				if (this.frameCount > 0) {
					if ((this.flags & 0x2) != 0x0) {
						this.offsetX = new byte[this.frameCount];
						this.offsetY = new byte[this.frameCount];
					}
					this.frameWidths = new byte[this.frameCount];
					this.frameHeights = new byte[this.frameCount];
					if (keepExtras) {
						this.frameExtras = new byte[this.frameCount * 6];
					}
					for (int k = 0; k < this.frameCount; ++k) {
						if ((this.flags & 0x2) != 0x0) {
							this.offsetX[k] = data[pos++];
							this.offsetY[k] = data[pos++];
						}
						this.frameWidths[k] = data[pos++];
						if ((this.flags & 0x20000000) != 0x0) {
							this.frameHeights[k] = data[pos++];
						}
						// A width byte of 128 or more reads as negative and marks a blank frame:
						// six extra bytes follow instead of a height byte, and both sizes are then
						// zeroed.
						if (this.frameWidths[k] < 0) {
							if (keepExtras) {
								this.frameExtras[k * 6] = data[pos++];
								this.frameExtras[k * 6 + 1] = data[pos++];
								this.frameExtras[k * 6 + 2] = data[pos++];
								this.frameExtras[k * 6 + 3] = data[pos++];
								this.frameExtras[k * 6 + 4] = data[pos++];
								this.frameExtras[k * 6 + 5] = data[pos++];
							}
							else {
								pos += 6;
							}
							this.frameWidths[k] = 0;
							this.frameHeights[k] = 0;
						}
						else {
							this.frameHeights[k] = data[pos++];
						}
					}
				}
			}
			final int entryCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (entryCount > 0) {
				if (this.shortEntries) {
					this.frameEntries = new byte[entryCount * 5];
				}
				else {
					this.frameEntries = new byte[entryCount << 2];
				}
				System.arraycopy(data, pos, this.frameEntries, 0, this.frameEntries.length);
				pos += this.frameEntries.length;
			}
			// Parts store only a count byte each, and starts are running sums: counts 3, 2, 4 give
			// starts 0, 3, 5.
			final int partCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (partCount > 0) {
				this.partCounts = new byte[partCount];
				this.partStarts = new short[partCount];
				short partStart = 0;
				for (int k = 0; k < partCount; ++k) {
					this.partCounts[k] = data[pos++];
					this.partStarts[k] = partStart;
					partStart += this.partCounts[k];
				}
				this.partData = new byte[partCount << 2];
				for (int k = 0; k < this.partData.length; ++k) {
					this.partData[k] = data[pos++];
				}
			}
			final int groupEntryCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (groupEntryCount > 0) {
				System.arraycopy(data, pos, this.groupData = new byte[groupEntryCount * 5], 0, this.groupData.length);
				pos += this.groupData.length;
			}
			// Group starts are running sums of the size bytes, as with parts.
			final int groupCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (groupCount > 0) {
				this.groupSizes = new byte[groupCount];
				this.groupStarts = new short[groupCount];
				short groupStart = 0;
				for (int k = 0; k < groupCount; ++k) {
					this.groupSizes[k] = data[pos++];
					this.groupStarts[k] = groupStart;
					groupStart += this.groupSizes[k];
				}
			}
			if (this.frameCount <= 0) {
				return;
			}
			if ((this.flags & 0x1000000) != 0x0) {
				// 17476 stores each colour as a 16-bit value kept as a sign-extended short; 21781
				// stores RGB555 converted below.
				final short paletteFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				this.paletteCount = (data[pos++] & 0xFF);
				int paletteSize;
				if ((paletteSize = (data[pos++] & 0xFF)) == 0) {
					paletteSize = 256;
				}
				// A slotCount below paletteCount makes palettes[k] go out of bounds, and the catch
				// then ends the load.
				if (slotCount == -1) {
					this.palettes = new int[this.paletteCount][];
				}
				else {
					this.palettes = new int[slotCount][];
				}
				for (int k = 0; k < this.paletteCount; ++k) {
					this.palettes[k] = new int[paletteSize];
					if (paletteFormat == 17476) {
						// Entry 0 is forced to 0 and its two stored bytes are skipped; its alpha
						// byte 0 makes index 0 fully transparent in the built PNG.
						this.palettes[k][0] = 0;
						pos += 2;
						for (int j = 1; j < paletteSize; ++j) {
							this.palettes[k][j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
						}
					}
					else if (paletteFormat == 21781) {
						this.palettes[k][0] = 0;
						pos += 2;
						for (int j = 1; j < paletteSize; ++j) {
							// For example 0x7FFF becomes 0xFFF8F8F8, since each 5-bit field of all
							// ones shifts up to 0xF8.
							final int rgb555 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
							// RGB555 to opaque ARGB8888
							this.palettes[k][j] = (int)(0xFF000000L | (rgb555 & 0x7C00) << 9 | (rgb555 & 0x3E0) << 6 | (rgb555 & 0x1F) << 3);
						}
					}
				}
				this.packMode = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				if (this.packMode == -1) {
					// With paletteSize 16, j goes 15, 7, 3, 1, 0, so bitMask ends as 15 and
					// bitShift as 4; a packed byte 0x35 then gives index 5 drawn 3+1 = 4 times.
					int j = paletteSize - 1;
					this.bitMask = 1;
					while (j != 0) {
						j >>= 1;
						this.bitMask <<= 1;
					}
					--this.bitMask;
					// bitShift counts up from its current value, so this expects an instance that
					// has not been loaded before.
					while ((this.bitMask & 1 << this.bitShift) != 0x0) {
						++this.bitShift;
					}
				}
				if (this.frameCount > 0) {
					// The first pass reads only the length prefixes to size one shared array and
					// fill the offsets; the second copies the bytes. Lengths 10, 0, 6 give offsets
					// 0, 10, 10, 16.
					this.pixelOffsets = new short[this.frameCount + 1];
					int total = 0;
					int scanPos = pos;
					for (int k = 0; k < this.frameCount; ++k) {
						final int frameLength = (data[scanPos++] & 0xFF) + ((data[scanPos++] & 0xFF) << 8);
						this.pixelOffsets[k] = (short)total;
						scanPos += frameLength;
						total += frameLength;
					}
					this.pixelOffsets[this.frameCount] = (short)total;
					this.pixelData = new byte[total];
					for (int k = 0; k < this.frameCount; ++k) {
						final int frameLength = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[k] & 0xFFFF, frameLength);
						pos += frameLength;
					}
				}
				if ((this.flags & 0x40000000) != 0x0) {
					// One transform byte per frame follows the pixel data.
					System.arraycopy(data, pos, this.transforms = new byte[this.frameCount], 0, this.frameCount);
				}
			}
			if ((this.flags & 0x20000000) != 0x0) {
				final int len2 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
				System.arraycopy(data, pos, this.pixelData = new byte[len2], 0, len2);
				this.paletteCount = (data[pos + len2] & 0xFF);
				this.paletteSize = (data[pos + len2 + 1] & 0xFF);
				if (this.paletteSize == 0) {
					this.paletteSize = 256;
				}
				final int recordSize = this.paletteSize * 3 + 4 + this.paletteSize + 4;
				System.arraycopy(data, pos + len2 + 2, this.paletteRecords = new byte[this.paletteCount * recordSize], 0, this.paletteCount * recordSize);
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Builds and caches images for frames firstFrame through lastFrame (-1 means the last frame) into
	 * images[imageSlot], so imageSlot must be below paletteCount. drawFlags bits accumulate in this.drawFlags.
	 */
	final void renderFrames(final int paletteIndex, final int firstFrame, int lastFrame, final int n3, final int imageSlot, final int drawFlags) {
		// The bits accumulate even when nothing is built.
		this.drawFlags |= drawFlags;
		if (this.frameCount == 0) {
			return;
		}
		if (lastFrame == -1) {
			lastFrame = this.frameCount - 1;
		}
		if (this.images == null) {
			this.images = new Image[this.paletteCount][][];
		}
		if ((this.flags & 0x1000000) != 0x0) {
			if (this.shortEntries) {
				final int length = this.frameEntries.length;
				if (this.paletteMap == null) {
					this.paletteMap = new short[this.frameCount];
					// Each five-byte entry maps its frame (byte 0) to a palette (byte 3); a later
					// entry for the same frame overwrites an earlier one.
					for (int i = 0; i < length; i += 5) {
						this.paletteMap[this.frameEntries[i] & 0xFF] = this.frameEntries[i + 3];
					}
				}
			}
			if (this.images[imageSlot] == null) {
				this.images[imageSlot] = new Image[this.frameCount][2];
			}
			int palette = paletteIndex;
			if (this.shortEntries) {
				palette = 0;
			}
			// The palette is chosen once from firstFrame for the whole range, and currentPalette
			// is put back after the loop.
			final int savedPalette = this.currentPalette;
			if (this.paletteMap != null) {
				this.currentPalette = this.paletteMap[firstFrame];
			}
			else {
				this.currentPalette = palette;
			}
			for (int j = firstFrame; j <= lastFrame; ++j) {
				final int width = this.frameWidths[j] & 0xFF;
				final int height = this.frameHeights[j] & 0xFF;
				if (width <= 0 || height <= 0) {
					continue;
				}
				if (this.transforms != null) {
					if (this.transforms[j] == 0) {
						continue;
					}
					// needPlain: plain image needed, needMirrored: mirrored image needed
					int needMirrored;
					int needPlain;
					// transforms 1 with drawFlags 1 builds only the plain image, transforms 2 with
					// drawFlags 1 only the mirrored one, and a 3 on either side builds both.
					if (this.transforms[j] != 3 && drawFlags != 3) {
						needPlain = ((this.transforms[j] == drawFlags) ? 1 : 0);
						needMirrored = ((needPlain == 0) ? 1 : 0);
					}
					else {
						needPlain = 1;
						needMirrored = 1;
					}
					// Frames whose required images already exist are not decoded again.
					if ((needPlain != 0 && needMirrored == 0 && this.images[imageSlot][j][0] != null) || (needMirrored != 0 && needPlain == 0 && this.images[imageSlot][j][1] != null)) {
						continue;
					}
					if (needMirrored != 0 && needPlain != 0 && this.images[imageSlot][j][1] != null && this.images[imageSlot][j][0] != null) {
						continue;
					}
					this.decodeFrame(j);
					if (needPlain != 0) {
						this.images[imageSlot][j][0] = createPngImage(this.palettes[this.currentPalette], FrameSet.decodeBuffer, width, height, 0);
					}
					if (needMirrored == 0) {
						continue;
					}
					this.images[imageSlot][j][1] = createPngImage(this.palettes[this.currentPalette], FrameSet.decodeBuffer, width, height, 1);
				}
				else {
					// Without transforms the plain image is always built, and a mirrored one only
					// when drawFlags has bit 0x2.
					this.decodeFrame(j);
					this.images[imageSlot][j][0] = createPngImage(this.palettes[this.currentPalette], FrameSet.decodeBuffer, width, height, 0);
					if ((drawFlags & 0x2) == 0x0) {
						continue;
					}
					// reuse the headers just built and rewrite only the pixel rows mirrored
					FrameSet.pngPos = FrameSet.idatStart;
					final int stride = width;
					int rowEnd = stride;
					for (int k = 0; k < height; ++k) {
						int l = rowEnd;
						FrameSet.pngBuffer[FrameSet.pngPos++] = 0;
						for (int m = 0; m < width; ++m) {
							FrameSet.pngBuffer[FrameSet.pngPos++] = FrameSet.decodeBuffer[--l];
						}
						rowEnd += stride;
					}
					// Adler-32 spans the same height*(width+1) bytes as the plain image: after the
					// loop rowEnd is width*(height+1), so rowEnd - stride + height gives 16*9 - 16 + 8 = 136
					// for a 16x8 frame.
					writeInt((int)adler32(1L, FrameSet.pngBuffer, FrameSet.idatStart, rowEnd - stride + height));
					// crcStart still points at the image-data chunk type from the plain build, and
					// the header and palette bytes before idatStart are left unchanged.
					writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
					// The 12 closing bytes from the plain build are still in place, so the cursor
					// only steps over them.
					FrameSet.pngPos += 12;
					this.images[imageSlot][j][1] = Image.createImage(FrameSet.pngBuffer, 0, FrameSet.pngPos);
				}
			}
			this.currentPalette = savedPalette;
		}
		if ((this.flags & 0x20000000) != 0x0) {
			try {
				if (this.images[imageSlot] == null) {
					this.images[imageSlot] = new Image[1][1];
				}
				// Palette record imageSlot is copied over the colour chunk at byte 41 (33 header bytes
				// plus 8 for length and type), and its alpha data 8 bytes after that, past the
				// next chunk's length and type.
				final int rgbSize = this.paletteSize * 3 + 4;
				final int alphaSize = this.paletteSize + 4;
				// pixelData is modified in place, so each call overwrites the palette bytes
				// written by the previous slot.
				System.arraycopy(this.paletteRecords, imageSlot * (rgbSize + alphaSize), this.pixelData, 41, rgbSize);
				System.arraycopy(this.paletteRecords, imageSlot * (rgbSize + alphaSize) + rgbSize, this.pixelData, 41 + rgbSize + 8, alphaSize);
				this.images[imageSlot][0][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes value big-endian, the byte order PNG uses for lengths, sizes and checksums.
	 */
	private static void writeInt(final int value) {
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(value >> 24);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(value >> 16);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(value >> 8);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)value;
	}
	
	/**
	 * Writes the length, then marks crcStart at the type so the later CRC covers type and data,
	 * then copies a 4-byte type from template offset typeOffset.
	 */
	private static void writeChunk(final int typeOffset, final int length) {
		writeInt(length);
		FrameSet.crcStart = FrameSet.pngPos;
		System.arraycopy(FrameSet.pngHeaderTemplate, typeOffset, FrameSet.pngBuffer, FrameSet.pngPos, 4);
		FrameSet.pngPos += 4;
	}
	
	// Builds a paletted PNG from 8-bit indices; headers and palette are reused when unchanged
	private static Image createPngImage(final int[] palette, final byte[] pixels, final int width, final int height, final int mirror) {
		FrameSet.pngPos = 0;
		// Same palette and size means the first 33 bytes from the previous build are still valid
		// and are skipped.
		if (palette == FrameSet.lastPalette && FrameSet.lastWidth == width && FrameSet.lastHeight == height) {
			FrameSet.pngPos += 33;
		}
		else {
			// 8 leading bytes, then a chunk of 4-byte length, 4-byte type, 13 data bytes (width,
			// height, 5 template bytes) and 4-byte CRC: 8 + 4 + 4 + 13 + 4 = 33.
			System.arraycopy(FrameSet.pngHeaderTemplate, 25, FrameSet.pngBuffer, FrameSet.pngPos, 8);
			FrameSet.pngPos += 8;
			writeChunk(0, 13);
			writeInt(width);
			writeInt(height);
			System.arraycopy(FrameSet.pngHeaderTemplate, 20, FrameSet.pngBuffer, FrameSet.pngPos, 5);
			FrameSet.pngPos += 5;
			writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
		}
		// A new palette always rewrites the header as well, so the span skipped on reuse starts at
		// the same offset.
		if (palette != FrameSet.lastPalette) {
			FrameSet.paletteChunkLength = FrameSet.pngPos;
			writeChunk(4, palette.length * 3);
			boolean hasAlpha = false;
			final byte[] alpha = new byte[palette.length];
			for (int i = 0; i < palette.length; ++i) {
				final int color = palette[i];
				FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(color >> 16);
				FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(color >> 8);
				FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)color;
				// The alpha byte reads signed, so any entry with alpha 0..127 turns on the alpha
				// chunk; fully opaque entries read as negative.
				if ((alpha[i] = (byte)(color >> 24)) >= 0) {
					hasAlpha = true;
				}
			}
			writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
			if (hasAlpha) {
				writeChunk(8, palette.length);
				System.arraycopy(alpha, 0, FrameSet.pngBuffer, FrameSet.pngPos, alpha.length);
				FrameSet.pngPos += alpha.length;
				writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
			}
			// The span is measured, not computed, so a reused palette skips exactly the bytes
			// written here.
			FrameSet.paletteChunkLength = FrameSet.pngPos - FrameSet.paletteChunkLength;
			FrameSet.lastPalette = palette;
		}
		else {
			FrameSet.pngPos += FrameSet.paletteChunkLength;
		}
		// One filter byte starts each row: a 16x8 frame gives 8*(16+1) = 136 data bytes. The chunk
		// length adds 2 zlib header bytes, 5 stored-block header bytes and the 4-byte Adler-32,
		// hence dataLength + 11.
		final int dataLength = height * width + height;
		writeChunk(12, dataLength + 11);
		// zlib header followed by a single stored block
		FrameSet.pngBuffer[FrameSet.pngPos++] = 120;
		FrameSet.pngBuffer[FrameSet.pngPos++] = -38;
		FrameSet.pngBuffer[FrameSet.pngPos++] = 1;
		// Stored-block length in little-endian order, then its ones' complement; dataLength must
		// fit in 16 bits, and pngBuffer limits it further.
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)dataLength;
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(dataLength >>> 8);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(~dataLength);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(~dataLength >>> 8);
		FrameSet.idatStart = FrameSet.pngPos;
		switch (mirror) {
			case 0:
			{
				int rowStart = 0;
				for (int i = 0; i < height; ++i) {
					FrameSet.pngBuffer[FrameSet.pngPos++] = 0;
					System.arraycopy(pixels, rowStart, FrameSet.pngBuffer, FrameSet.pngPos, width);
					FrameSet.pngPos += width;
					rowStart += width;
				}
				break;
			}
			// Each row is copied in reverse: a row a, b, c, d becomes d, c, b, a.
			case 1:
			{
				int rowEnd = width;
				for (int i = 0; i < height; ++i) {
					int j = rowEnd;
					FrameSet.pngBuffer[FrameSet.pngPos++] = 0;
					for (int k = 0; k < width; ++k) {
						FrameSet.pngBuffer[FrameSet.pngPos++] = pixels[--j];
					}
					rowEnd += width;
				}
				break;
			}
		}
		FrameSet.lastWidth = width;
		FrameSet.lastHeight = height;
		// The checksum covers the filter bytes and pixels, which is dataLength bytes from
		// idatStart.
		writeInt((int)adler32(1L, FrameSet.pngBuffer, FrameSet.idatStart, dataLength));
		writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
		// The 12 closing bytes from template offset 33 end the file.
		System.arraycopy(FrameSet.pngHeaderTemplate, 33, FrameSet.pngBuffer, FrameSet.pngPos, 12);
		FrameSet.pngPos += 12;
		return Image.createImage(FrameSet.pngBuffer, 0, FrameSet.pngPos);
	}
	
	/**
	 * Expands frame into 8-bit palette indices in the shared decodeBuffer, which the next decode
	 * overwrites. Returns null once clearPixels has run.
	 */
	private byte[] decodeFrame(final int frame) {
		if (FrameSet.decodeBuffer == null) {
			FrameSet.decodeBuffer = new byte[4096];
		}
		if (FrameSet.pngBuffer == null) {
			FrameSet.pngBuffer = new byte[3072];
		}
		// After clearPixels this check fails and null is returned, but images already cached can
		// still be drawn.
		if (this.pixelData != null && this.pixelOffsets != null) {
			final byte[] decodeBuffer = FrameSet.decodeBuffer;
			final byte[] pixelData = this.pixelData;
			int pos = this.pixelOffsets[frame] & 0xFFFF;
			int i = 0;
			final int pixelCount = (this.frameWidths[frame] & 0xFF) * (this.frameHeights[frame] & 0xFF);
			// A zero-length frame decodes to index 0 throughout, which the palettes built by load
			// make transparent.
			if (this.pixelOffsets[frame + 1] - this.pixelOffsets[frame] == 0) {
				for (int j = 0; j < pixelCount; ++j) {
					decodeBuffer[j] = 0;
				}
				return decodeBuffer;
			}
			if (this.packMode == -1) {
				// run-length: low bits hold the index, high bits the extra repeat count
				while (i < pixelCount) {
					final int packed;
					final int index = (packed = (pixelData[pos++] & 0xFF)) & this.bitMask;
					int k;
					for (k = packed >> this.bitShift; k >= 0; --k) {
						decodeBuffer[i++] = (byte)index;
					}
				}
			}
			else if (this.packMode == 5632) {
				while (i < pixelCount) {
					// High nibble first, so the byte 0xA3 gives index 10 then index 3.
					decodeBuffer[i++] = (byte)((pixelData[pos] >> 4 & 0xF));
					decodeBuffer[i++] = (byte)(pixelData[pos] & 0xF);
					++pos;
				}
			}
			else if (this.packMode == 512) {
				while (i < pixelCount) {
					// Most significant bit first, eight indices per byte.
					decodeBuffer[i++] = (byte)(pixelData[pos] >> 7 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[pos] >> 6 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[pos] >> 5 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[pos] >> 4 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[pos] >> 3 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[pos] >> 2 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[pos] >> 1 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[pos] & 0x1);
					++pos;
				}
			}
			return decodeBuffer;
		}
		return null;
	}
	
	/**
	 * Byte 1 of the 5-byte record of entry in group.
	 */
	final int getGroupEntryTime(final int group, final int entry) {
		return this.groupData[(this.groupStarts[group] + entry) * 5 + 1] & 0xFF;
	}
	
	/**
	 * Fills bounds with left, top, right and bottom of part in 8.8 fixed point around posX, posY. Bit
	 * 0 of drawBits mirrors about originX: with originX = 0, x = -2 and width 8, left is posX - 512 unflipped and posX
	 * - 1536 mirrored.
	 */
	final void getFrameBounds(final int[] bounds, final int part, final int posX, final int posY, final int drawBits, final int originX, final int originY) {
		final int base = part << 2;
		final int partX = this.partData[base];
		final int partY = this.partData[base + 1];
		final int partWidth = this.partData[base + 2] & 0xFF;
		final int partHeight = this.partData[base + 3] & 0xFF;
		int leftOffset;
		if ((drawBits & 0x1) != 0x0) {
			// Mirrored, the distance from the origin is taken to the part's right edge instead of
			// its left edge.
			leftOffset = originX + (partX + partWidth);
		}
		else {
			leftOffset = originX - partX;
		}
		final int topOffset = originY - partY;
		bounds[0] = posX - (leftOffset << 8);
		bounds[1] = posY - (topOffset << 8);
		bounds[2] = bounds[0] + (partWidth << 8);
		bounds[3] = bounds[1] + (partHeight << 8);
	}
	
	/**
	 * Draws every entry of part index at x, y. When group is not -1, it draws the part named by entry
	 * index of group instead, moved by that entry's offsets, with its low four flag bits XORed into
	 * drawBits. The mirror bit negates the x offset.
	 */
	final void drawGroup(final Graphics graphics, final int group, int index, int x, int y, int drawBits, final int n6, final int n7) {
		int dx = 0;
		int dy = 0;
		if (group != -1) {
			final int entryOffset = (this.groupStarts[group] + index) * 5;
			index = (this.groupData[entryOffset] & 0xFF);
			// dx is subtracted from x, so a group offset of 5 moves the part 5 pixels right
			// normally and 5 left when mirrored.
			if ((drawBits & 0x1) != 0x0) {
				dx = dx + this.groupData[entryOffset + 2];
			}
			else {
				dx -= this.groupData[entryOffset + 2];
			}
			dy -= this.groupData[entryOffset + 3];
			drawBits ^= (this.groupData[entryOffset + 4] & 0xF);
			x -= dx;
			y -= dy;
		}
		final int entryCount = this.partCounts[index] & 0xFF;
		for (int i = 0; i < entryCount; ++i) {
			// Set before each call so the placeholder branch of drawEntry knows which entry of the
			// part it is drawing.
			this.currentPart = i;
			this.drawEntry(graphics, index, i, x, y, drawBits);
		}
	}
	
	/**
	 * Draws entry index of part with flags drawBits; with part of -1, index is a frame index. Bit 0 of drawBits
	 * mirrors the frame and picks image slot 1.
	 */
	final void drawEntry(final Graphics graphics, final int part, int index, int x, int y, int drawBits) {
		if (part != -1) {
			int entryOffset;
			if (this.shortEntries) {
				entryOffset = (this.partStarts[part] + index) * 5;
			}
			else {
				entryOffset = this.partStarts[part] + index << 2;
			}
			final int entryFlags = this.frameEntries[entryOffset + (this.shortEntries ? 4 : 3)] & 0xFF;
			// Frame indices use 10 bits: low byte 0x10 with flag bits 0x40 gives 0x10 | 0x100 =
			// 272.
			index = ((this.frameEntries[entryOffset] & 0xFF) | (entryFlags & 0xC0) << 2);
			if ((drawBits & 0x1) != 0x0) {
				// Mirrored, the frame shifts left by its offset and also by its own width, so its
				// right edge lands where its left edge would.
				x = x - this.frameEntries[entryOffset + 1] - (this.frameWidths[index] & 0xFF);
			}
			else {
				x += this.frameEntries[entryOffset + 1];
			}
			y += this.frameEntries[entryOffset + 2];
			drawBits ^= (entryFlags & 0xF);
		}
		final int mirror;
		if ((mirror = (drawBits & 0x1)) > 1) {
			return;
		}
		final int width = this.frameWidths[index] & 0xFF;
		final int height = this.frameHeights[index] & 0xFF;
		// Blank frames draw only from frameExtras: a fill of at most 1x1 is a placeholder for
		// screen content, any larger one is a filled rectangle, and without extras nothing is
		// drawn.
		if (width <= 0) {
			if (this.frameExtras != null) {
				final int extra = index * 6;
				final int fillWidth = this.frameExtras[extra + 4] & 0xFF;
				final int fillHeight = this.frameExtras[extra + 5] & 0xFF;
				if (fillWidth <= 1 && fillHeight <= 1) {
					// placeholder frame: draws screen-specific UI content
					try {
						final int partIndex = this.currentPart;
						final int centerMark = this.frameExtras[extra + 2] & 0xFF;
						final int rightMark = this.frameExtras[extra] & 0xFF;
						int panelFrame = -1;
						int textId = -1;
						String text = null;
						final int abilities = GameState.slots[7].abilities;
						int textPalette = 0;
						int anchor;
						// These values go to drawText, where bit 1 centres and bit 8 right-aligns:
						// 17 centres, 24 right-aligns, 20 draws from x.
						if (centerMark == 255) {
							anchor = 17;
						}
						else if (rightMark == 255) {
							anchor = 24;
						}
						else {
							anchor = 20;
						}
						// The clip set here is not restored before returning.
						graphics.setClip(0, 0, 128, 140);
						// Abilities 32 and 33 leave every value unset, so nothing is drawn; 35 on
						// part 2 draws panel 8, and 34 or 37 on part 2 draws panel 9.
						if (abilities != 32 && abilities != 33) {
							if (abilities == 35 && partIndex == 2) {
								panelFrame = 8;
							}
							else if (abilities != 37 && abilities != 34 || partIndex != 2) {
								switch (GameState.screenId) {
									case 16: {
										final Character character = GameState.roster[0];
										switch (GameState.menuId) {
											case 24: {
												if (abilities == 14) {
													switch (partIndex) {
														case 8: {
															textId = 319;
															break;
														}
														case 9: {
															textPalette = 1;
															text = new StringBuffer().append(GloftPSNI.getText(320)).append(" ").append(GloftPSNI.getText(GameState.roster[5].stats[1])).toString();
															break;
														}
														case 10: {
															textPalette = 1;
															// The wrap width shrinks with x: at x = 10 it is 128
															// - 20 - 5 = 103 pixels.
															text = Character.wrapText(Character.currentText.substring(GameState.textOffsets[GameState.textIndex], GameState.textOffsets[GameState.textIndex + 1]), 128 - (x << 1) - 5);
															break;
														}
													}
												}
												break;
											}
											case 25: {
												// Built once and cached in GameState: indices of
												// stats whose readData(i, 1) has bit 0 clear.
												if (GameState.visibleIndices == null) {
													// first pass counts the entries, second pass fills them
													int count = 0;
													for (int pass = 0; pass < 2; ++pass) {
														for (int statIndex = 0; statIndex < character.stats.length; ++statIndex) {
															if ((Character.readData(statIndex, 1) & 0x1) != 0x1) {
																if (pass == 1) {
																	GameState.visibleIndices[count] = statIndex;
																}
																++count;
															}
														}
														if (pass == 0) {
															GameState.visibleIndices = new int[count];
															count = 0;
														}
													}
												}
												if (partIndex == 19) {
													textId = 286;
													break;
												}
												// Parts from 20 on form five rows per column,
												// shifted by the scroll value in scratchInts[0]:
												// part 27 is row 2 of column 1.
												final int listIndex = (partIndex - 20) % 5 + GameState.scratchInts[0];
												final int statIndex = GameState.visibleIndices[listIndex];
												final int column = (partIndex - 20) / 5;
												if (listIndex < GameState.visibleIndices.length) {
													// Column 0 draws a label, column 1 draws nothing,
													// and any later column draws a 50-pixel bar with the
													// value and maximum to its right.
													if (column == 0) {
														textId = 72 + GameState.visibleIndices[listIndex];
													}
													else if (column != 1) {
														final int maxValue = Character.readData(statIndex, 3);
														final int value = GameState.roster[0].stats[statIndex];
														// Value 30 of 60 gives a 25-pixel bar; with maximum
														// 60, values below 15 and below 30 take the first
														// two colours and the rest the third.
														final int barWidth = 50 * Math.abs(value) / maxValue;
														graphics.setColor(12434932);
														graphics.fillRect(x, y, 50, 5);
														if (value < maxValue / 4) {
															graphics.setColor(16736856);
														}
														else if (value < maxValue / 2) {
															graphics.setColor(16773251);
														}
														else {
															graphics.setColor(65463);
														}
														graphics.fillRect(x, y, barWidth, 5);
														x += 60;
														graphics.setClip(x, y - 1, 100, 15);
														GameState.font.drawText(graphics, new StringBuffer().append(String.valueOf(value)).append(" / ").append(String.valueOf(maxValue)).toString(), x, y - 2, 0, 1);
													}
												}
												break;
											}
										}
										break;
									}
									case 17: {
										final Character character = GameState.roster[0];
										// setIndex equals stats[0]: animSet = 7 + 2*stats[0], so (animSet
										// - 7) / 2 recovers it.
										final int animSet = 7 + (character.stats[0] << 1);
										final int setIndex = (animSet - 7) / 2;
										final int slotOffset = GameState.scratchInts[1];
										if (abilities == 40) {
											switch (partIndex) {
												case 22: {
													textId = 290;
													break;
												}
												case 23: {
													textId = 73;
													break;
												}
												case 24: {
													text = new StringBuffer().append("").append(character.stats[2] + 1).toString();
													break;
												}
												case 25: {
													text = new StringBuffer().append("").append(character.stats[4] + 1).toString();
													break;
												}
												case 26: {
													text = new StringBuffer().append("").append(character.stats[6] + 1).toString();
													break;
												}
												case 27: {
													if (character.stats[0] == 1) {
														textId = 211;
														break;
													}
													textId = 196;
													break;
												}
												case 28: {
													// The swatches take fixed entries of character
													// palettes from GameState.frameSets, chosen by the
													// stats that parts 24..26 show as numbers.
													graphics.setColor(GameState.frameSets[setIndex][3].palettes[character.stats[3]][2]);
													graphics.fillRect(x, y, 13, 7);
													break;
												}
												case 29: {
													graphics.setColor(GameState.frameSets[setIndex][0].palettes[character.stats[5]][5]);
													graphics.fillRect(x, y, 13, 7);
													break;
												}
												case 30: {
													graphics.setColor(GameState.frameSets[setIndex][2].palettes[character.stats[7]][5]);
													graphics.fillRect(x, y, 13, 7);
													break;
												}
												case 33: {
													textId = 387;
													break;
												}
												case 35: {
													textId = 72;
													break;
												}
												case 36: {
													panelFrame = 55 + character.stats[0];
													break;
												}
											}
										}
										else if ((abilities == 41 && partIndex == 0) || (abilities == 46 && partIndex == 2)) {
											// Sprite coordinates are in 8.8 fixed point, hence the
											// shift by 8.
											GameState.sprites[0].draw(graphics, x << 8, y << 8, 0);
										}
										else if (GameState.mode == 0) {
											textPalette = 1;
											if (partIndex == 2) {
												textId = 72;
											}
											else if (partIndex == 3) {
												panelFrame = 55 + character.stats[0];
											}
										}
										else if (GameState.mode == 1) {
											textPalette = 1;
											if (partIndex == 2) {
												textId = 73;
											}
											else if (partIndex == 3) {
												if (character.stats[0] == 0) {
													GameState.replacement = GloftPSNI.getText(196);
												}
												else if (character.stats[0] == 1) {
													GameState.replacement = GloftPSNI.getText(211);
												}
												text = GameState.replacement;
											}
										}
										if (GameState.mode != 2 && GameState.mode != 3 && GameState.mode != 4 && GameState.mode != 5 && GameState.mode != 6 && GameState.mode != 7) {
											break;
										}
										// Modes 2..7 pair up as pairIndex = 0, 0, 1, 1, 2, 2. The
										// palette choice comes from stats 3, 5 or 7 and the value
										// from stats 2, 4 or 6, matching parts 28..30 and 24..26
										// above.
										final int pairIndex = (GameState.mode - 2) / 2;
										if (partIndex == 4) {
											// Pair 0 uses stats[3] and colour entry 2, pairs 1 and
											// 2 use stats[5] or stats[7] and entry 5, from the
											// frame set column in scratchInts[1].
											graphics.setColor(GameState.frameSets[setIndex][slotOffset].palettes[character.stats[(pairIndex + 1 << 1) + 1]][pairIndex == 0 ? 2 : 5]);
											graphics.fillRect(x, y, 13, 7);
											break;
										}
										if (partIndex == 5) {
											textPalette = 1;
											text = String.valueOf(character.stats[2 * (pairIndex + 1)] + 1);
										}
										break;
									}
								}
							}
							else {
								panelFrame = 9;
							}
						}
						// Text ids are looked up after the branches; text is drawn before the
						// panel group.
						if (textId >= 0) {
							text = GloftPSNI.getText(textId);
						}
						if (text != null) {
							GameState.font.drawText(graphics, text, x, y, anchor, textPalette);
						}
						if (panelFrame >= 0) {
							GameState.panels[1].drawGroup(graphics, panelFrame, 0, x, y, 0, 0, 0);
						}
						return;
					}
					catch (Exception ex) {
						return;
					}
				}
				// Negative coordinates wrap by 256: x = -3 becomes 253.
				if (x < 0) {
					x += 256;
				}
				if (y < 0) {
					y += 256;
				}
				// The extra bytes are stored in reverse: byte 2 is red, byte 1 green, byte 0 blue.
				graphics.setColor(this.frameExtras[extra + 2] & 0xFF, this.frameExtras[extra + 1] & 0xFF, this.frameExtras[extra] & 0xFF);
				graphics.fillRect(x, y, fillWidth, fillHeight);
			}
			return;
		}
		Image image = null;
		if ((this.flags & 0x1000000) != 0x0) {
			if (this.images != null) {
				// The cached image comes from slot currentPalette; on a miss the frame is decoded
				// and built now, then stored in that slot.
				image = this.images[this.currentPalette][index][mirror];
			}
			if (image == null) {
				this.decodeFrame(index);
				image = (this.frameWidths[index] > 0 && this.frameHeights[index] > 0) ? createPngImage(this.palettes[this.currentPalette], FrameSet.decodeBuffer, this.frameWidths[index], this.frameHeights[index], mirror) : null;
				if (image == null) {
					return;
				}
				this.images[this.currentPalette][index][mirror] = image;
			}
			graphics.drawImage(image, x, y, 0);
		}
		if ((this.flags & 0x20000000) != 0x0) {
			if (this.images == null || this.images[this.currentPalette] == null) {
				return;
			}
			// One shared image is clipped to the frame and shifted by the frame's stored offset,
			// so the frame's area lands at x, y; the caller's clip is then restored.
			final Image image2 = this.images[this.currentPalette][0][0];
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			// clipRect intersects with the caller's clip, so the frame never draws outside either.
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(image2, x - (this.offsetX[index] & 0xFF), y - (this.offsetY[index] & 0xFF), 0);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
	/**
	 * Frees the packed pixels; only images already built and cached remain drawable.
	 */
	final void clearPixels() {
		this.pixelData = null;
		this.pixelOffsets = null;
	}
	
	/**
	 * Drops every palette; building a new image afterwards needs load to run again.
	 */
	final void releasePalettes() {
		if (this.palettes == null) {
			return;
		}
		for (int i = 0; i < this.palettes.length; ++i) {
			if (this.palettes[i] != null) {
				this.palettes[i] = null;
			}
		}
		this.palettes = null;
	}
	
	final int getLineGap() {
		return this.lineGap;
	}
	
	final void setLineGap(final int n) {
		this.lineGap = 2;
	}
	
	final boolean measureText(String s) {
		// The space advance is the width of frame 0, and a tab is eight spaces.
		final int spaceWidth = this.frameWidths[0] & 0xFF;
		FrameSet.textWidth = 0;
		FrameSet.textHeight = (this.frameHeights[0] & 0xFF);
		int i;
		// Each '}' is replaced by GameState.replacement in turn, and the loop stops at the first
		// '}' when there is none.
		while ((i = s.indexOf(125)) != -1) {
			if (GameState.replacement != null) {
				s = new StringBuffer().append(s.substring(0, i)).append(GameState.replacement).append(s.substring(i + 1, s.length())).toString();
			}
			else {
				break;
			}
		}
		int lineWidth = 0;
		int bold = 0;
		final int start = (FrameSet.clipStart >= 0) ? FrameSet.clipStart : 0;
		final int end = (FrameSet.clipEnd >= 0) ? FrameSet.clipEnd : s.length();
		for (int j = start; j < end; ++j) {
			// '^' toggles bold, '_' takes no width, and '\n' or ';' ends a line, with ';' adding
			// one more glyph height.
			if ((i = s.charAt(j)) == 94) {
				bold = 1 - bold;
			}
			else if (i != 95) {
				if (i != 10 && i != 59) {
					if (i > 32) {
						if (i > 255) {
							// Codes above 255 are folded into the 0..255 charMap range: 1025 and
							// 1105 go to 192, 1040..1103 to 128..191 (1041 becomes 129), and any
							// other code to 0.
							if (i == 1025 || i == 1105) {
								i = 192;
							}
							else if (i >= 1040 && i <= 1103) {
								i = i - 1040 + 128;
							}
							else {
								i = 0;
							}
						}
						final int glyphFrame = this.frameEntries[(this.charMap[i] & 0xFF) << 2] & 0xFF;
						// The advance is the glyph frame's width, plus the entry's dx, plus the
						// shared spacing in entry 0's dx, plus 1 while bold.
						lineWidth += (this.frameWidths[glyphFrame] & 0xFF) + this.frameEntries[((this.charMap[i] & 0xFF) << 2) + 1] + this.frameEntries[1] + bold;
					}
					else if (i == 32) {
						lineWidth += spaceWidth;
					}
					else if (i == 9) {
						lineWidth += (spaceWidth << 3);
					}
				}
				else {
					final int glyphHeight = this.frameHeights[0] & 0xFF;
					if (lineWidth > FrameSet.textWidth) {
						FrameSet.textWidth = lineWidth;
					}
					lineWidth = 0;
					FrameSet.textHeight = (FrameSet.textHeight + Character.lineSpacing);
					if (i == 59) {
						FrameSet.textHeight += glyphHeight;
					}
				}
			}
		}
		if (lineWidth > FrameSet.textWidth) {
			FrameSet.textWidth = lineWidth;
		}
		if (FrameSet.textWidth > 0) {
			// The spacing after the last glyph is removed once: two 5-pixel glyphs with spacing 1
			// measure 6 + 6 - 1 = 11.
			FrameSet.textWidth -= this.frameEntries[1];
		}
		if (bold == 1) {
			// Returns whether bold is still on at the end, which lets a caller carry it into the
			// next line.
			return true;
		}
		return false;
	}
	
	/**
	 * Draws s at x, y with anchor bits anchor (1 centre, 2 vertical centre, 8 right, 32 bottom),
	 * using palette, restored at the end.
	 */
	final void drawText(final Graphics graphics, String s, int x, int y, final int anchor, final int palette) {
		final int spaceWidth = this.frameWidths[0] & 0xFF;
		if (s == null) {
			return;
		}
		this.currentPalette = palette;
		// The start y is moved by entry 0's dy, the same offset each glyph entry adds back.
		y -= this.frameEntries[2];
		int index;
		// On screen 20 the first '%' is replaced by a fixed string.
		if (GameState.screenId == 20 && (index = s.indexOf(37)) != -1) {
			s = new StringBuffer().append(s.substring(0, index)).append("1.2.1").append(s.substring(index + 1, s.length())).toString();
		}
		int brace;
		while ((brace = s.indexOf(125)) != -1) {
			if (GameState.replacement != null) {
				s = new StringBuffer().append(s.substring(0, brace)).append(GameState.replacement).append(s.substring(brace + 1, s.length())).toString();
			}
			else {
				break;
			}
		}
		int bold = 0;
		int lineChecked = 0;
		// 0x2A tests bits 2, 8 and 32, which all need the full text size; bit 1 centring is done
		// per line inside the loop.
		if ((anchor & 0x2A) != 0x0) {
			measureText(s);
			if ((anchor & 0x8) != 0x0) {
				x -= FrameSet.textWidth;
			}
			if ((anchor & 0x20) != 0x0) {
				y -= FrameSet.textHeight;
			}
			else if ((anchor & 0x2) != 0x0) {
				y -= FrameSet.textHeight >> 1;
			}
		}
		int penX = x;
		int penY = y;
		final int savedPalette = this.currentPalette;
		final int start = (FrameSet.clipStart >= 0) ? FrameSet.clipStart : 0;
		final int end = (FrameSet.clipEnd >= 0) ? FrameSet.clipEnd : s.length();
		for (int i = start; i < end; ++i) {
			int c = s.charAt(i);
			// at the start of a centred line, measure the line and move the cursor left by half
			if (lineChecked == 0 && ((anchor & 0x1) != 0x0 || c == 43)) {
				lineChecked = 1;
				final boolean lineMarker = c == 43 && (i == 0 || s.charAt(i - 1) == '\n');
				if (lineMarker) {
					++i;
					penX = 64;
				}
				if (lineMarker || c != 43) {
					int indexOf2 = s.indexOf(10, i);
					final int indexOf;
					// The line being measured ends at the first '\n' or ';', whichever comes
					// first.
					if ((indexOf = s.indexOf(59, i)) != -1 && (indexOf2 == -1 || indexOf < indexOf2)) {
						indexOf2 = indexOf;
					}
					String substring = s.substring(i, (indexOf2 != -1) ? indexOf2 : s.length());
					// The '^' prefix makes measureText add the bold pixel per glyph when bold
					// carries over from an earlier line.
					if (bold == 1) {
						substring = new StringBuffer().append("^").append(substring).toString();
					}
					this.measureText(substring);
					penX -= FrameSet.textWidth >> 1;
				}
				// Re-read because i may have moved past the '+'.
				c = s.charAt(i);
			}
			if (c == 94) {
				bold = 1 - bold;
			}
			else if (c != 95) {
				if (c != 10 && c != 59) {
					if (c > 32) {
						if (c > 255) {
							if (c == 1025 || c == 1105) {
								c = 192;
							}
							else if (c >= 1040 && c <= 1103) {
								c = c - 1040 + 128;
							}
							else {
								c = 0;
							}
						}
						final int glyph = this.charMap[c] & 0xFF;
						final int glyphFrame = this.frameEntries[glyph << 2] & 0xFF;
						// Glyph is entry glyph of part 0; bold draws it again 1 pixel to the
						// right.
						this.drawEntry(graphics, 0, glyph, penX, penY, 0);
						if (bold == 1) {
							this.drawEntry(graphics, 0, glyph, penX + 1, penY, 0);
						}
						// Same advance rule as measureText, so measured and drawn widths agree.
						penX += (this.frameWidths[glyphFrame] & 0xFF) + this.frameEntries[(glyph << 2) + 1] + this.frameEntries[1] + bold;
					}
					else if (c == 32) {
						penX += spaceWidth;
					}
					else if (c == 9) {
						penX += spaceWidth << 3;
					}
				}
				else {
					final int glyphHeight = this.frameHeights[0] & 0xFF;
					lineChecked = 0;
					penX = x;
					// A line break returns to x and steps down by lineGap plus the height of frame
					// 0; ';' adds another height.
					penY += this.lineGap + glyphHeight;
					if (c == 59) {
						penY += glyphHeight;
					}
				}
			}
		}
		// savedPalette was read after currentPalette was set to palette, so the palette argument
		// stays current after the call.
		this.currentPalette = savedPalette;
	}
}
