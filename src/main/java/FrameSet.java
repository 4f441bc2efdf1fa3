import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameSet
{
	private int flags;
	private int paletteSize;
	private byte[] frameData;
	int frameCount;
	private byte[] offsetX;
	private byte[] offsetY;
	byte[] frameWidths;
	byte[] frameHeights;
	byte[] partCounts;
	short[] partStarts;
	byte[] partData;
	byte[] frameEntries;
	byte[] groupSizes;
	short[] groupStarts;
	byte[] groupData;
	int[][] palettes;
	int paletteCount;
	public int currentPalette;
	private short packMode;
	private byte[] pixelData;
	private short[] pixelOffsets;
	private byte[] frameExtras;
	private boolean shortEntries;
	private int currentPart;
	private int bitMask;
	private int bitShift;
	int drawFlags;
	private short[] paletteMap;
	static byte[] decodeBuffer = null;
	Image[][][] images;
	private byte[] transforms;
	private static byte[] pngHeaderTemplate;
	static byte[] pngBuffer;
	private static int pngPos;
	private static int crcStart;
	private static int idatStart;
	private static int paletteChunkLength;
	private static int[] crcTable;
	private static int[] lastPalette;
	private static int lastWidth;
	private static int lastHeight;
	private int state;
	private static int clipStart;
	private static int clipEnd;
	static int textWidth;
	static int textHeight;
	byte[] charMap;
	
	static 
	{
		FrameSet.decodeBuffer = null;
		FrameSet.pngHeaderTemplate = new byte[] { 73, 72, 68, 82, 80, 76, 84, 69, 116, 82, 78, 83, 73, 68, 65, 84, 73, 69, 78, 68, 8, 3, 0, 0, 0, -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		// Every generated image, headers included, must fit these 3072 bytes, which each build
		// shares and rewrites.
		FrameSet.pngBuffer = new byte[3072];
		lastPalette = null;
		FrameSet.clipStart = -1;
		FrameSet.clipEnd = -1;
	}
	
	FrameSet() {
		drawFlags = 0;
		paletteMap = null;
		state = 0;
	}
	
	/**
	 * Table-driven CRC-32 as used by PNG chunks over n2 bytes from offset n: start at all ones,
	 * complement at the end.
	 */
	private static int crc32(final byte[] array, int n, int n2, final int n3) {
		int n4 = -1;
		while (true) {
			final int n5 = n2;
			n2 = n5 - 1;
			if (n5 == 0) {
				break;
			}
			n4 = (FrameSet.crcTable[(n4 ^ array[n++]) & 0xFF] ^ n4 >>> 8);
		}
		return ~n4;
	}
	
	/**
	 * Adler-32 over n3 bytes from n2. Both sums are kept modulo 65521 after every byte, and the
	 * result is b << 16 | a.
	 */
	private static long adler32(final long n, final byte[] array, int n2, int n3) {
		long n4 = 1L;
		long n5 = 0L;
		while (true) {
			final int n6 = n3;
			n3 = n6 - 1;
			if (n6 <= 0) {
				break;
			}
			n5 += (n4 += (array[n2++] & 0xFF));
			n4 %= 65521L;
			n5 %= 65521L;
		}
		return n5 << 16 | n4;
	}
	
	/**
	 * Flags are read little-endian from bytes 2..5 and the frame count from bytes 6..7 at fixed
	 * positions, while later reads follow the cursor n. A parse error is swallowed, leaving
	 * whichever fields were set so far. n2 sets the palette slot count (-1 means exactly the
	 * stored count), and b keeps the six extra bytes of blank frames.
	 */
	final void load(final byte[] array, int n, final int n2, final boolean b) {
		if (FrameSet.crcTable == null) {
			FrameSet.crcTable = new int[256];
			for (int i = 0; i < 256; ++i) {
				int n3 = i;
				for (int j = 8; j > 0; --j) {
					// The reflected polynomial 0xEDB88320 gives the standard CRC-32 table, built
					// once and shared by all instances.
					n3 = ((n3 & 0x1) == 0x1) ? (n3 >>> 1 ^ 0xEDB88320) : (n3 >>>= 1);
				}
				FrameSet.crcTable[i] = n3;
			}
		}
		try {
			++n;
			++n;
			++n;
			final int n4 = array[2] & 0xFF;
			++n;
			final int n5 = n4 + ((array[3] & 0xFF) << 8);
			++n;
			final int n6 = n5 + ((array[4] & 0xFF) << 16);
			++n;
			this.flags = (n6 + ((array[5] & 0xFF) << 24));
			// This layout holds one complete image plus several palettes to patch into it.
			if ((this.flags & 0x20000000) != 0x0) {
				n = 6;
				final byte[] array2 = array;
				this.frameCount = (array2[n++] & 0xFF) + ((array2[n++] & 0xFF) << 8);
				if ((this.flags & 0x1) != 0x0 && this.frameCount > 0) {
					if ((this.flags & 0x2) != 0x0) {
						this.offsetX = new byte[this.frameCount];
						this.offsetY = new byte[this.frameCount];
					}
					this.frameWidths = new byte[this.frameCount];
					this.frameHeights = new byte[this.frameCount];
					for (int k = 0; k < this.frameCount; ++k) {
						// A first byte of 0xFF marks a 7-byte record that is skipped; that frame's
						// sizes stay 0.
						if ((array2[n] & 0xFF) == 0xFF) {
							n += 7;
						}
						else {
							if ((this.flags & 0x2) != 0x0) {
								this.offsetX[k] = array2[n++];
								this.offsetY[k] = array2[n++];
							}
							this.frameWidths[k] = array2[n++];
							this.frameHeights[k] = array2[n++];
						}
					}
				}
				if ((this.flags & 0x100) != 0x0) {
					int len;
					if ((len = (array2[n++] & 0xFF) + ((array2[n++] & 0xFF) << 8)) > 0) {
						// Bit 0x400 gives 6-byte entries here; the other layout uses 5 bytes under
						// bit 0x4000 and 4 otherwise.
						if ((this.flags & 0x400) != 0x0) {
							this.frameEntries = new byte[len * 6];
						}
						else {
							this.frameEntries = new byte[len << 2];
						}
						System.arraycopy(array2, n, this.frameEntries, 0, this.frameEntries.length);
						n += this.frameEntries.length;
					}
					if ((len = (array2[n++] & 0xFF) + ((array2[n++] & 0xFF) << 8)) > 0) {
						this.partCounts = new byte[len];
						this.partStarts = new short[len];
						for (int l = 0; l < len; ++l) {
							this.partCounts[l] = array2[n++];
							++n;
							this.partStarts[l] = (short)((array2[n++] & 0xFF) + ((array2[n++] & 0xFF) << 8));
						}
						// With bit 0x1000 set, partData stays null and getFrameBounds cannot be
						// used.
						if ((this.flags & 0x1000) == 0x0) {
							this.partData = new byte[len << 2];
							System.arraycopy(array2, n, this.partData, 0, this.partData.length);
							n += this.partData.length;
						}
					}
				}
				if ((this.flags & 0x10000) != 0x0) {
					int len;
					if ((len = (array2[n++] & 0xFF) + ((array2[n++] & 0xFF) << 8)) > 0) {
						this.groupData = new byte[len * 5];
						System.arraycopy(array2, n, this.groupData, 0, this.groupData.length);
						n += this.groupData.length;
					}
					if ((len = (array2[n++] & 0xFF) + ((array2[n++] & 0xFF) << 8)) > 0) {
						this.groupSizes = new byte[len];
						this.groupStarts = new short[len];
						for (int n8 = 0; n8 < len; ++n8) {
							this.groupSizes[n8] = array2[n++];
							++n;
							this.groupStarts[n8] = (short)((array2[n++] & 0xFF) + ((array2[n++] & 0xFF) << 8));
						}
					}
				}
				if (this.frameCount <= 0) {
					return;
				}
				if ((this.flags & 0x20000000) != 0x0) {
					final int len = (array2[n++] & 0xFF) + ((array2[n++] & 0xFF) << 8);
					System.arraycopy(array2, n, this.pixelData = new byte[len], 0, len);
					this.paletteCount = (array2[n + len] & 0xFF);
					this.paletteSize = (array2[n + len + 1] & 0xFF);
					if (this.paletteSize == 0) {
						this.paletteSize = 256;
					}
					// Each palette record is an RGB block plus 4 CRC bytes, then an alpha block
					// plus 4 CRC bytes: 16 colours take 52 + 20 = 72 bytes.
					final int n9 = this.paletteSize * 3 + 4 + this.paletteSize + 4;
					System.arraycopy(array2, n + len + 2, this.frameData = new byte[this.paletteCount * n9], 0, this.paletteCount * n9);
				}
				return;
			}
			this.shortEntries = ((this.flags & 0x4000) != 0x0);
			if ((this.flags & 0x1) != 0x0) {
				++n;
				final int n7 = array[6] & 0xFF;
				++n;
				this.frameCount = (n7 + ((array[7] & 0xFF) << 8));
				if (this.frameCount > 0) {
					if ((this.flags & 0x2) != 0x0) {
						this.offsetX = new byte[this.frameCount];
						this.offsetY = new byte[this.frameCount];
					}
					this.frameWidths = new byte[this.frameCount];
					this.frameHeights = new byte[this.frameCount];
					if (b) {
						this.frameExtras = new byte[this.frameCount * 6];
					}
					for (int k = 0; k < this.frameCount; ++k) {
						if ((this.flags & 0x2) != 0x0) {
							this.offsetX[k] = array[n++];
							this.offsetY[k] = array[n++];
						}
						this.frameWidths[k] = array[n++];
						if ((this.flags & 0x20000000) != 0x0) {
							this.frameHeights[k] = array[n++];
						}
						// A width byte of 128 or more marks a blank frame. Six extra bytes follow
						// instead of a height, and its size is zeroed so drawEntry treats it as a
						// fill or a UI slot.
						if (this.frameWidths[k] < 0) {
							if (b) {
								this.frameExtras[k * 6] = array[n++];
								this.frameExtras[k * 6 + 1] = array[n++];
								this.frameExtras[k * 6 + 2] = array[n++];
								this.frameExtras[k * 6 + 3] = array[n++];
								this.frameExtras[k * 6 + 4] = array[n++];
								this.frameExtras[k * 6 + 5] = array[n++];
							}
							else {
								n += 6;
							}
							this.frameWidths[k] = 0;
							this.frameHeights[k] = 0;
						}
						else {
							this.frameHeights[k] = array[n++];
						}
					}
				}
			}
			final int n8 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
			if (n8 > 0) {
				if (this.shortEntries) {
					this.frameEntries = new byte[n8 * 5];
				}
				else {
					this.frameEntries = new byte[n8 << 2];
				}
				System.arraycopy(array, n, this.frameEntries, 0, this.frameEntries.length);
				n += this.frameEntries.length;
			}
			final int n10 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
			if (n10 > 0) {
				this.partCounts = new byte[n10];
				this.partStarts = new short[n10];
				// Part starts are accumulated, not stored: counts 3, 2, 4 give starts 0, 3, 5.
				short n11 = 0;
				for (int k = 0; k < n10; ++k) {
					this.partCounts[k] = array[n++];
					this.partStarts[k] = n11;
					n11 += this.partCounts[k];
				}
				// Four bytes per part: signed x and y, then unsigned width and height, as read by
				// getFrameBounds.
				this.partData = new byte[n10 << 2];
				for (int k = 0; k < this.partData.length; ++k) {
					this.partData[k] = array[n++];
				}
			}
			final int n12 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
			if (n12 > 0) {
				System.arraycopy(array, n, this.groupData = new byte[n12 * 5], 0, this.groupData.length);
				n += this.groupData.length;
			}
			final int n13 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
			if (n13 > 0) {
				this.groupSizes = new byte[n13];
				this.groupStarts = new short[n13];
				short n14 = 0;
				for (int k = 0; k < n13; ++k) {
					this.groupSizes[k] = array[n++];
					this.groupStarts[k] = n14;
					n14 += this.groupSizes[k];
				}
			}
			if (this.frameCount <= 0) {
				return;
			}
			if ((this.flags & 0x1000000) != 0x0) {
				final short packMode = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
				this.paletteCount = (array[n++] & 0xFF);
				int paletteSize;
				if ((paletteSize = (array[n++] & 0xFF)) == 0) {
					paletteSize = 256;
				}
				if (n2 == -1) {
					this.palettes = new int[this.paletteCount][];
				}
				else {
					this.palettes = new int[n2][];
				}
				for (int k = 0; k < this.paletteCount; ++k) {
					this.palettes[k] = new int[paletteSize];
					// In both modes entry 0 is forced to 0, fully transparent, and its two stored
					// bytes are skipped. Mode 17476 keeps each 16-bit value sign-extended.
					if (packMode == 17476) {
						this.palettes[k][0] = 0;
						n += 2;
						for (int j = 1; j < paletteSize; ++j) {
							this.palettes[k][j] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
						}
					}
					else if (packMode == 21781) {
						this.palettes[k][0] = 0;
						n += 2;
						for (int j = 1; j < paletteSize; ++j) {
							// For example, 0x7FFF becomes 0xFFF8F8F8; the low three bits of each
							// channel stay zero.
							final int n15 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
							// RGB555 to opaque ARGB8888
							this.palettes[k][j] = (int)(0xFF000000L | (n15 & 0x7C00) << 9 | (n15 & 0x3E0) << 6 | (n15 & 0x1F) << 3);
						}
					}
				}
				this.packMode = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
				if (this.packMode == -1) {
					// bitMask covers the index bits and bitShift counts them. 16 colours give mask
					// 15 and shift 4; 256 colours give shift 8, so every byte is a single pixel.
					int j = paletteSize - 1;
					this.bitMask = 1;
					while (j != 0) {
						j >>= 1;
						this.bitMask <<= 1;
					}
					--this.bitMask;
					while ((this.bitMask & 1 << this.bitShift) != 0x0) {
						++this.bitShift;
					}
				}
				if (this.frameCount > 0) {
					// Two passes over the length-prefixed frames: the first sizes pixelData, the
					// second copies. Lengths 10, 0, 6 give offsets 0, 10, 10, 16, and the extra
					// slot holds the total. Offsets are read unsigned, so the total must stay
					// below 65536.
					this.pixelOffsets = new short[this.frameCount + 1];
					int n16 = 0;
					int n17 = n;
					for (int k = 0; k < this.frameCount; ++k) {
						final int n18 = (array[n17++] & 0xFF) + ((array[n17++] & 0xFF) << 8);
						this.pixelOffsets[k] = (short)n16;
						n17 += n18;
						n16 += n18;
					}
					this.pixelOffsets[this.frameCount] = (short)n16;
					this.pixelData = new byte[n16];
					for (int k = 0; k < this.frameCount; ++k) {
						final int n18 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
						System.arraycopy(array, n, this.pixelData, this.pixelOffsets[k] & 0xFFFF, n18);
						n += n18;
					}
				}
				// One transform byte per frame; renderFrames skips frames whose byte is 0.
				if ((this.flags & 0x40000000) != 0x0) {
					System.arraycopy(array, n, this.transforms = new byte[this.frameCount], 0, this.frameCount);
				}
			}
			if ((this.flags & 0x20000000) != 0x0) {
				final int len2 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
				System.arraycopy(array, n, this.pixelData = new byte[len2], 0, len2);
				this.paletteCount = (array[n + len2] & 0xFF);
				this.paletteSize = (array[n + len2 + 1] & 0xFF);
				if (this.paletteSize == 0) {
					this.paletteSize = 256;
				}
				final int n19 = this.paletteSize * 3 + 4 + this.paletteSize + 4;
				System.arraycopy(array, n + len2 + 2, this.frameData = new byte[this.paletteCount * n19], 0, this.paletteCount * n19);
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Builds and caches images for frames n2 through frameCount (-1 means the last frame) into
	 * images[n4], so n4 must be below paletteCount. drawFlags bits accumulate in this.drawFlags.
	 */
	final void renderFrames(final int n, final int n2, int frameCount, final int n3, final int n4, final int drawFlags) {
		this.drawFlags |= drawFlags;
		if (this.frameCount == 0) {
			return;
		}
		if (frameCount == -1) {
			frameCount = this.frameCount - 1;
		}
		if (this.images == null) {
			this.images = new Image[this.paletteCount][][];
		}
		if ((this.flags & 0x1000000) != 0x0) {
			if (this.shortEntries) {
				final int length = this.frameEntries.length;
				if (this.paletteMap == null) {
					this.paletteMap = new short[this.frameCount];
					// Five-byte entries map a frame index (byte 0) to a palette (byte 3); frames
					// with no entry keep palette 0.
					for (int i = 0; i < length; i += 5) {
						this.paletteMap[this.frameEntries[i] & 0xFF] = this.frameEntries[i + 3];
					}
				}
			}
			if (this.images[n4] == null) {
				// Slot 0 holds the plain image and slot 1 the mirrored one, matching the mirror
				// bit drawEntry uses as an index.
				this.images[n4] = new Image[this.frameCount][2];
			}
			int n5 = n;
			if (this.shortEntries) {
				n5 = 0;
			}
			final int currentPalette = this.currentPalette;
			if (this.paletteMap != null) {
				// The first frame's palette is used for the whole range, and the caller's palette
				// is restored afterwards.
				this.currentPalette = this.paletteMap[n2];
			}
			else {
				this.currentPalette = n5;
			}
			for (int j = n2; j <= frameCount; ++j) {
				final int n6 = this.frameWidths[j] & 0xFF;
				final int n7 = this.frameHeights[j] & 0xFF;
				if (n6 <= 0 || n7 <= 0) {
					continue;
				}
				if (this.transforms != null) {
					if (this.transforms[j] == 0) {
						continue;
					}
					// n9: plain image needed, n8: mirrored image needed
					int n8;
					int n9;
					// Transform 3 or drawFlags 3 builds both images; otherwise a matching
					// transform builds only the plain one and a different one only the mirrored.
					if (this.transforms[j] != 3 && drawFlags != 3) {
						n9 = ((this.transforms[j] == drawFlags) ? 1 : 0);
						n8 = ((n9 == 0) ? 1 : 0);
					}
					else {
						n9 = 1;
						n8 = 1;
					}
					// Skips decoding when every image this frame needs is already cached.
					if ((n9 != 0 && n8 == 0 && this.images[n4][j][0] != null) || (n8 != 0 && n9 == 0 && this.images[n4][j][1] != null)) {
						continue;
					}
					if (n8 != 0 && n9 != 0 && this.images[n4][j][1] != null && this.images[n4][j][0] != null) {
						continue;
					}
					this.decodeFrame(j);
					if (n9 != 0) {
						this.images[n4][j][0] = createPngImage(this.palettes[this.currentPalette], FrameSet.decodeBuffer, n6, n7, 0);
					}
					if (n8 == 0) {
						continue;
					}
					this.images[n4][j][1] = createPngImage(this.palettes[this.currentPalette], FrameSet.decodeBuffer, n6, n7, 1);
				}
				else {
					this.decodeFrame(j);
					this.images[n4][j][0] = createPngImage(this.palettes[this.currentPalette], FrameSet.decodeBuffer, n6, n7, 0);
					if ((drawFlags & 0x2) == 0x0) {
						continue;
					}
					// reuse the headers just built and rewrite only the pixel rows mirrored
					FrameSet.pngPos = FrameSet.idatStart;
					final int n10 = n6;
					int n11 = n10;
					for (int k = 0; k < n7; ++k) {
						int l = n11;
						FrameSet.pngBuffer[FrameSet.pngPos++] = 0;
						for (int n12 = 0; n12 < n6; ++n12) {
							FrameSet.pngBuffer[FrameSet.pngPos++] = FrameSet.decodeBuffer[--l];
						}
						n11 += n10;
					}
					final long adler32;
					// Adler-32 spans the same height*(width+1) bytes as the plain image: after the
					// loop n11 is width*(height+1), so n11 - n10 + n7 gives 16*9 - 16 + 8 = 136
					// for a 16x8 frame.
					writeInt((int)(adler32 = adler32(1L, FrameSet.pngBuffer, FrameSet.idatStart, n11 - n10 + n7)));
					writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
					// Skips the 12-byte closing chunk left in pngBuffer by the createPngImage call
					// just above, so this path needs that call to run immediately before with the
					// same size.
					FrameSet.pngPos += 12;
					this.images[n4][j][1] = Image.createImage(FrameSet.pngBuffer, 0, FrameSet.pngPos);
				}
			}
			this.currentPalette = currentPalette;
		}
		if ((this.flags & 0x20000000) != 0x0) {
			try {
				if (this.images[n4] == null) {
					this.images[n4] = new Image[1][1];
				}
				// Palette record n4 is copied over the colour chunk at byte 41 (33 header bytes
				// plus 8 for length and type), and its alpha data 8 bytes after that, past the
				// next chunk's length and type.
				final int n13 = this.paletteSize * 3 + 4;
				final int n14 = this.paletteSize + 4;
				System.arraycopy(this.frameData, n4 * (n13 + n14), this.pixelData, 41, n13);
				System.arraycopy(this.frameData, n4 * (n13 + n14) + n13, this.pixelData, 41 + n13 + 8, n14);
				this.images[n4][0][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private static void writeInt(final int n) {
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(n >> 24);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(n >> 16);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(n >> 8);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)n;
	}
	
	private static void writeChunk(final int n, final int i) {
		writeInt(i);
		// The CRC covers type and data but not the length, so its start is recorded after the
		// length is written.
		FrameSet.crcStart = FrameSet.pngPos;
		System.arraycopy(FrameSet.pngHeaderTemplate, n, FrameSet.pngBuffer, FrameSet.pngPos, 4);
		FrameSet.pngPos += 4;
	}
	
	// Builds a paletted PNG from 8-bit indices; headers and palette are reused when unchanged
	private static Image createPngImage(final int[] array, final byte[] array2, final int n, final int n2, final int n3) {
		final long n4 = 0L;
		FrameSet.pngPos = 0;
		// 33 bytes are skipped: 8 leading bytes plus a header chunk of 4 length, 4 type, 13 data
		// and 4 CRC bytes. Palette and size must both match, because the header holds width and
		// height.
		if (array == FrameSet.lastPalette && FrameSet.lastWidth == n && FrameSet.lastHeight == n2) {
			FrameSet.pngPos += 33;
		}
		else {
			// Copies the 8 leading file bytes from template offset 25; writeChunk takes chunk
			// types from template offsets 0, 4, 8 and 12.
			System.arraycopy(FrameSet.pngHeaderTemplate, 25, FrameSet.pngBuffer, FrameSet.pngPos, 8);
			FrameSet.pngPos += 8;
			writeChunk(0, 13);
			writeInt(n);
			writeInt(n2);
			// The five fixed header fields after width and height come from template offset 20.
			System.arraycopy(FrameSet.pngHeaderTemplate, 20, FrameSet.pngBuffer, FrameSet.pngPos, 5);
			FrameSet.pngPos += 5;
			writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
		}
		// Palettes are compared by reference, so editing entries of the array last used will not
		// refresh the bytes already in pngBuffer.
		if (array != FrameSet.lastPalette) {
			FrameSet.paletteChunkLength = FrameSet.pngPos;
			writeChunk(4, array.length * 3);
			boolean b = false;
			final byte[] array3 = new byte[array.length];
			for (int i = 0; i < array.length; ++i) {
				final int n5 = array[i];
				FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(n5 >> 16);
				FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(n5 >> 8);
				FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)n5;
				// Signed byte test: the alpha chunk is written only when some entry has alpha
				// below 128; fully opaque entries, whose top byte reads as -1, do not trigger it.
				if ((array3[i] = (byte)(n5 >> 24)) >= 0) {
					b = true;
				}
			}
			writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
			if (b) {
				writeChunk(8, array.length);
				System.arraycopy(array3, 0, FrameSet.pngBuffer, FrameSet.pngPos, array3.length);
				FrameSet.pngPos += array3.length;
				writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
			}
			// Records the span of the colour chunk plus the optional alpha chunk, so the next
			// image with the same palette can skip it even when its size differs.
			FrameSet.paletteChunkLength = FrameSet.pngPos - FrameSet.paletteChunkLength;
			FrameSet.lastPalette = array;
		}
		else {
			FrameSet.pngPos += FrameSet.paletteChunkLength;
		}
		// One filter byte starts each row: a 16x8 frame gives 8*(16+1) = 136 data bytes. The chunk
		// length adds 2 zlib header bytes, 5 stored-block header bytes and the 4-byte Adler-32,
		// hence n6 + 11.
		final int n6 = n2 * n + n2;
		writeChunk(12, n6 + 11);
		// zlib header followed by a single stored block
		FrameSet.pngBuffer[FrameSet.pngPos++] = 120;
		FrameSet.pngBuffer[FrameSet.pngPos++] = -38;
		// 1 marks a final, uncompressed block. The next four bytes are its length, little-endian,
		// and that length's ones' complement, so the whole file must still fit the 3072-byte
		// pngBuffer.
		FrameSet.pngBuffer[FrameSet.pngPos++] = 1;
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)n6;
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(n6 >>> 8);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(~n6);
		FrameSet.pngBuffer[FrameSet.pngPos++] = (byte)(~n6 >>> 8);
		// Start of the raw row data; renderFrames rewrites from here to build a mirrored copy.
		FrameSet.idatStart = FrameSet.pngPos;
		switch (n3) {
			case 0:
			{
				int n7 = 0;
				for (int i = 0; i < n2; ++i) {
					FrameSet.pngBuffer[FrameSet.pngPos++] = 0;
					System.arraycopy(array2, n7, FrameSet.pngBuffer, FrameSet.pngPos, n);
					FrameSet.pngPos += n;
					n7 += n;
				}
				break;
			}
			// Mirrored rows: each row is read from its last index back to its first.
			case 1:
			{
				int n7 = n;
				for (int i = 0; i < n2; ++i) {
					int j = n7;
					FrameSet.pngBuffer[FrameSet.pngPos++] = 0;
					for (int k = 0; k < n; ++k) {
						FrameSet.pngBuffer[FrameSet.pngPos++] = array2[--j];
					}
					n7 += n;
				}
				break;
			}
		}
		FrameSet.lastWidth = n;
		FrameSet.lastHeight = n2;
		final long adler32;
		writeInt((int)(adler32 = adler32(1L, FrameSet.pngBuffer, FrameSet.idatStart, n6)));
		writeInt(crc32(FrameSet.pngBuffer, FrameSet.crcStart, FrameSet.pngPos - FrameSet.crcStart, 0));
		// Appends the fixed 12-byte closing chunk held at offset 33 of the template.
		System.arraycopy(FrameSet.pngHeaderTemplate, 33, FrameSet.pngBuffer, FrameSet.pngPos, 12);
		FrameSet.pngPos += 12;
		return Image.createImage(FrameSet.pngBuffer, 0, FrameSet.pngPos);
	}
	
	/**
	 * Expands frame n into 8-bit palette indices in the shared decodeBuffer, which the next decode
	 * overwrites. Returns null once clearPixels has run.
	 */
	private byte[] decodeFrame(final int n) {
		if (FrameSet.decodeBuffer == null) {
			FrameSet.decodeBuffer = new byte[4096];
		}
		if (FrameSet.pngBuffer == null) {
			FrameSet.pngBuffer = new byte[3072];
		}
		if (this.pixelData != null && this.pixelOffsets != null) {
			final byte[] decodeBuffer = FrameSet.decodeBuffer;
			final byte[] pixelData = this.pixelData;
			int n2 = this.pixelOffsets[n] & 0xFFFF;
			int i = 0;
			final int n3 = (this.frameWidths[n] & 0xFF) * (this.frameHeights[n] & 0xFF);
			// A frame stored with zero bytes decodes as all index 0.
			if (this.pixelOffsets[n + 1] - this.pixelOffsets[n] == 0) {
				for (int j = 0; j < n3; ++j) {
					decodeBuffer[j] = 0;
				}
				return decodeBuffer;
			}
			if (this.packMode == -1) {
				// run-length: low bits hold the index, high bits the extra repeat count
				while (i < n3) {
					final int n4;
					// With bitShift 4, byte 0x23 writes index 3 three times.
					final int n5 = (n4 = (pixelData[n2++] & 0xFF)) & this.bitMask;
					int k;
					for (k = n4 >> this.bitShift; k >= 0; --k) {
						decodeBuffer[i++] = (byte)n5;
					}
				}
			}
			else if (this.packMode == 5632) {
				// Two 4-bit indices per byte, high nibble first; an odd pixel count writes one
				// index past width*height.
				while (i < n3) {
					decodeBuffer[i++] = (byte)((pixelData[n2] >> 4 & 0xF));
					decodeBuffer[i++] = (byte)(pixelData[n2] & 0xF);
					++n2;
				}
			}
			else if (this.packMode == 512) {
				// Eight 1-bit indices per byte, most significant bit first; up to seven indices
				// may land past width*height, inside the 4096-byte buffer.
				while (i < n3) {
					decodeBuffer[i++] = (byte)(pixelData[n2] >> 7 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[n2] >> 6 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[n2] >> 5 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[n2] >> 4 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[n2] >> 3 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[n2] >> 2 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[n2] >> 1 & 0x1);
					decodeBuffer[i++] = (byte)(pixelData[n2] & 0x1);
					++n2;
				}
			}
			return decodeBuffer;
		}
		return null;
	}
	
	/**
	 * Byte 1 of entry n2's 5-byte record in group n.
	 */
	final int getGroupEntryTime(final int n, final int n2) {
		return this.groupData[(this.groupStarts[n] + n2) * 5 + 1] & 0xFF;
	}
	
	/**
	 * Fills array with left, top, right and bottom of part n in 8.8 fixed point around n2, n3. Bit
	 * 0 of n4 mirrors about n5: with n5 = 0, x = -2 and width 8, left is n2 - 512 unflipped and n2
	 * - 1536 mirrored.
	 */
	final void getFrameBounds(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		final int n7 = n << 2;
		final int n8 = this.partData[n7];
		final int n9 = this.partData[n7 + 1];
		final int n10 = this.partData[n7 + 2] & 0xFF;
		final int n11 = this.partData[n7 + 3] & 0xFF;
		int n12;
		if ((n4 & 0x1) != 0x0) {
			n12 = n5 + (n8 + n10);
		}
		else {
			n12 = n5 - n8;
		}
		final int n13 = n6 - n9;
		array[0] = n2 - (n12 << 8);
		array[1] = n3 - (n13 << 8);
		array[2] = array[0] + (n10 << 8);
		array[3] = array[1] + (n11 << 8);
	}
	
	/**
	 * Draws every entry of part n2 at n3, n4. When n is not -1, it draws the part named by entry
	 * n2 of group n instead, moved by that entry's offsets, with its low four flag bits XORed into
	 * n5. The mirror bit negates the x offset.
	 */
	final void drawGroup(final Graphics graphics, final int n, int n2, int n3, int n4, int n5, final int n6, final int n7) {
		int n8 = 0;
		int n9 = 0;
		if (n != -1) {
			final int n10 = (this.groupStarts[n] + n2) * 5;
			n2 = (this.groupData[n10] & 0xFF);
			if ((n5 & 0x1) != 0x0) {
				n8 = n8 + this.groupData[n10 + 2];
			}
			else {
				n8 -= this.groupData[n10 + 2];
			}
			n9 -= this.groupData[n10 + 3];
			n5 ^= (this.groupData[n10 + 4] & 0xF);
			n3 -= n8;
			n4 -= n9;
		}
		final int n11 = this.partCounts[n2] & 0xFF;
		for (int i = 0; i < n11; ++i) {
			// currentPart must be set before drawEntry, because UI slots choose their content by
			// it.
			this.currentPart = i;
			this.drawEntry(graphics, n2, i, n3, n4, n5);
		}
	}
	
	/**
	 * Draws entry n2 of part n with flags n5; with n of -1, n2 is a frame index. Bit 0 of n5
	 * mirrors the frame and picks image slot 1.
	 */
	final void drawEntry(final Graphics graphics, final int n, int n2, int n3, int n4, int n5) {
		if (n != -1) {
			int n7;
			if (this.shortEntries) {
				n7 = (this.partStarts[n] + n2) * 5;
			}
			else {
				n7 = this.partStarts[n] + n2 << 2;
			}
			final int n8 = this.frameEntries[n7 + (this.shortEntries ? 4 : 3)] & 0xFF;
			// The frame index is byte 0 plus the top two bits of the flags byte as bits 8 and 9:
			// byte 0x10 with flags 0x40 gives frame 272.
			n2 = ((this.frameEntries[n7] & 0xFF) | (n8 & 0xC0) << 2);
			if ((n5 & 0x1) != 0x0) {
				// When mirrored, the x offset is negated and the frame width subtracted, so the
				// right edge lands where the left edge would be.
				final int n9 = n3 - this.frameEntries[n7 + 1];
				n3 = n9 - (this.frameWidths[n2] & 0xFF);
			}
			else {
				n3 += this.frameEntries[n7 + 1];
			}
			n4 += this.frameEntries[n7 + 2];
			n5 ^= (n8 & 0xF);
		}
		final int n6;
		if ((n6 = (n5 & 0x1)) > 1) {
			return;
		}
		final int n10 = this.frameWidths[n2] & 0xFF;
		final int n11 = this.frameHeights[n2] & 0xFF;
		if (n10 <= 0) {
			// Blank frames draw nothing without extras. With extras, a width and height of at most
			// 1 mark a UI slot; any other size gives a solid rectangle.
			if (this.frameExtras != null) {
				final int extra = n2 * 6;
				final int n12 = this.frameExtras[extra + 4] & 0xFF;
				final int n13 = this.frameExtras[extra + 5] & 0xFF;
				if (n12 <= 1 && n13 <= 1) {
					// placeholder frame: draws screen-specific UI content
					try {
						final int partIndex = this.currentPart;
						final int centerMark = this.frameExtras[extra + 2] & 0xFF;
						final int rightMark = this.frameExtras[extra] & 0xFF;
						final int y = n4;
						int x = n3;
						final Graphics obj = graphics;
						int panelFrame = -1;
						int textId = -1;
						String text = null;
						final int abilities = GameState.slots[7].abilities;
						int bold = 0;
						int anchor;
						// Graphics anchor values: 17 is HCENTER|TOP, 24 RIGHT|TOP, 20 LEFT|TOP.
						if (centerMark == 255) {
							anchor = 17;
						}
						else if (rightMark == 255) {
							anchor = 24;
						}
						else {
							anchor = 20;
						}
						obj.setClip(0, 0, 128, 140);
						if (abilities != 32 && abilities != 33) {
							if (abilities == 35 && partIndex == 2) {
								panelFrame = 8;
							}
							else if (abilities != 37 && abilities != 34 || partIndex != 2) {
								switch (GameState.screenId) {
									case 16: {
										final Character character = GameState.characters[0];
										switch (GameState.menuId) {
											case 24: {
												if (abilities == 14) {
													switch (partIndex) {
														case 8: {
															textId = 319;
															break;
														}
														case 9: {
															bold = 1;
															text = new StringBuffer().append(GloftPSNI.getText(320)).append(" ").append(GloftPSNI.getText(GameState.characters[5].stats[1])).toString();
															break;
														}
														case 10: {
															bold = 1;
															text = Character.wrapText(Character.currentText.substring(GameState.textOffsets[GameState.textIndex], GameState.textOffsets[GameState.textIndex + 1]), 128 - (x << 1) - 5);
															break;
														}
													}
												}
												break;
											}
											case 25: {
												// Built only while null; later draws reuse it.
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
												// Rows start at part 20, five per column: part 27 is
												// row 2 of column 1, shifted by the scroll offset.
												final int listIndex = (partIndex - 20) % 5 + GameState.slotOffsets[0];
												final int statIndex = GameState.visibleIndices[listIndex];
												final int column = (partIndex - 20) / 5;
												if (listIndex < GameState.visibleIndices.length) {
													if (column == 0) {
														textId = 72 + GameState.visibleIndices[listIndex];
													}
													else if (column != 1) {
														final int maxValue = Character.readData(statIndex, 3);
														final int value = GameState.characters[0].stats[statIndex];
														// The bar scales to 50 pixels: value 30 of 100 gives
														// width 15 and the middle colour, being under half
														// but not under a quarter.
														final int barWidth = 50 * Math.abs(value) / maxValue;
														obj.setColor(12434932);
														obj.fillRect(x, y, 50, 5);
														if (value < maxValue / 4) {
															obj.setColor(16736856);
														}
														else if (value < maxValue / 2) {
															obj.setColor(16773251);
														}
														else {
															obj.setColor(65463);
														}
														obj.fillRect(x, y, barWidth, 5);
														x += 60;
														obj.setClip(x, y - 1, 100, 15);
														GameState.font.drawText(obj, new StringBuffer().append(String.valueOf(value)).append(" / ").append(String.valueOf(maxValue)).toString(), x, y - 2, 0, 1);
													}
												}
												break;
											}
										}
										break;
									}
									case 17: {
										final Character character = GameState.characters[0];
										// setIndex equals stats[0]: n26 = 7 + 2*stats[0], so (n26
										// - 7) / 2 recovers it.
										final int n26 = 7 + (character.stats[0] << 1);
										final int setIndex = (n26 - 7) / 2;
										final int slotOffset = GameState.slotOffsets[1];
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
													obj.setColor(GameState.frameSets[setIndex][3].palettes[character.stats[3]][2]);
													obj.fillRect(x, y, 13, 7);
													break;
												}
												case 29: {
													obj.setColor(GameState.frameSets[setIndex][0].palettes[character.stats[5]][5]);
													obj.fillRect(x, y, 13, 7);
													break;
												}
												case 30: {
													obj.setColor(GameState.frameSets[setIndex][2].palettes[character.stats[7]][5]);
													obj.fillRect(x, y, 13, 7);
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
											GameState.sprites[0].draw(obj, x << 8, y << 8, 0);
										}
										else if (GameState.mode == 0) {
											bold = 1;
											if (partIndex == 2) {
												textId = 72;
											}
											else if (partIndex == 3) {
												panelFrame = 55 + character.stats[0];
											}
										}
										else if (GameState.mode == 1) {
											bold = 1;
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
										// Modes 2..7 pair up as n18 = 0, 0, 1, 1, 2, 2. The
										// palette choice comes from stats 3, 5 or 7 and the value
										// from stats 2, 4 or 6, matching parts 28..30 and 24..26
										// above.
										final int n18 = (GameState.mode - 2) / 2;
										if (partIndex == 4) {
											obj.setColor(GameState.frameSets[setIndex][slotOffset].palettes[character.stats[(n18 + 1 << 1) + 1]][n18 == 0 ? 2 : 5]);
											obj.fillRect(x, y, 13, 7);
											break;
										}
										if (partIndex == 5) {
											bold = 1;
											text = String.valueOf(character.stats[2 * (n18 + 1)] + 1);
										}
										break;
									}
								}
							}
							else {
								panelFrame = 9;
							}
						}
						if (textId >= 0) {
							text = GloftPSNI.getText(textId);
						}
						if (text != null) {
							GameState.font.drawText(obj, text, x, y, anchor, bold);
						}
						if (panelFrame >= 0) {
							GameState.panels[1].drawGroup(obj, panelFrame, 0, x, y, 0, 0, 0);
						}
						return;
					}
					catch (Exception ex) {
						return;
					}
				}
				if (n3 < 0) {
					n3 += 256;
				}
				if (n4 < 0) {
					n4 += 256;
				}
				// Extras hold the fill colour as blue, green, red in bytes 0..2 and its width and
				// height in bytes 4 and 5.
				graphics.setColor(this.frameExtras[extra + 2] & 0xFF, this.frameExtras[extra + 1] & 0xFF, this.frameExtras[extra] & 0xFF);
				graphics.fillRect(n3, n4, n12, n13);
			}
			return;
		}
		Image image = null;
		if ((this.flags & 0x1000000) != 0x0) {
			if (this.images != null) {
				image = this.images[this.currentPalette][n2][n6];
			}
			if (image == null) {
				final int n29 = n6;
				final int index = n2;
				this.decodeFrame(index);
				image = (this.frameWidths[index] > 0 && this.frameHeights[index] > 0) ? createPngImage(this.palettes[this.currentPalette], FrameSet.decodeBuffer, this.frameWidths[index], this.frameHeights[index], n29) : null;
				if (image == null) {
					return;
				}
				this.images[this.currentPalette][n2][n6] = image;
			}
			graphics.drawImage(image, n3, n4, 0);
		}
		if ((this.flags & 0x20000000) != 0x0) {
			if (this.images == null || this.images[this.currentPalette] == null) {
				return;
			}
			// One shared image is clipped to the frame and shifted by the frame's stored offset,
			// so the frame's area lands at n3, n4; the caller's clip is then restored.
			final Image image2 = this.images[this.currentPalette][0][0];
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			graphics.clipRect(n3, n4, n10, n11);
			graphics.drawImage(image2, n3 - (this.offsetX[n2] & 0xFF), n4 - (this.offsetY[n2] & 0xFF), 0);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
	/**
	 * After this, decodeFrame returns null.
	 */
	final void clearPixels() {
		this.pixelData = null;
		this.pixelOffsets = null;
	}
	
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
	
	final int getState() {
		return this.state;
	}
	
	final void setState(final int n) {
		this.state = 2;
	}
	
	/**
	 * Measures s into the static textWidth and textHeight, which later calls overwrite. Returns
	 * true when a '^' bold toggle is left open. Only clipStart..clipEnd is measured when those are
	 * set.
	 */
	final boolean measureText(String s) {
		final int n = this.frameWidths[0] & 0xFF;
		FrameSet.textWidth = 0;
		FrameSet.textHeight = (this.frameHeights[0] & 0xFF);
		int i;
		// Each '}' is replaced by GameState.replacement; when that is null the loop stops and any
		// remaining '}' is measured as a glyph.
		while ((i = s.indexOf(125)) != -1) {
			if (GameState.replacement != null) {
				s = new StringBuffer().append(s.substring(0, i)).append(GameState.replacement).append(s.substring(i + 1, s.length())).toString();
			}
			else {
				break;
			}
		}
		int n2 = 0;
		int n3 = 0;
		final int start = (FrameSet.clipStart >= 0) ? FrameSet.clipStart : 0;
		final int end = (FrameSet.clipEnd >= 0) ? FrameSet.clipEnd : s.length();
		for (int j = start; j < end; ++j) {
			// '^' toggles bold, adding 1 pixel per glyph; '_' is skipped. Newline and ';' end a
			// line, and ';' adds an extra line height.
			if ((i = s.charAt(j)) == 94) {
				n3 = 1 - n3;
			}
			else if (i != 95) {
				if (i != 10 && i != 59) {
					if (i > 32) {
						if (i > 255) {
							// Cyrillic letters 1040..1103 map to glyphs 128..191, and 1025 and
							// 1105 to one shared glyph. Every other character above 255 maps to
							// glyph 0.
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
						final int n5 = this.frameEntries[(this.charMap[i] & 0xFF) << 2] & 0xFF;
						// Advance = frame width + entry x offset + spacing from frameEntries[1] +
						// bold. charMap entries are read as 4-byte records, so font sets need
						// 4-byte entries.
						n2 += (this.frameWidths[n5] & 0xFF) + this.frameEntries[((this.charMap[i] & 0xFF) << 2) + 1] + this.frameEntries[1] + n3;
					}
					else if (i == 32) {
						// A space is as wide as frame 0, and a tab is eight spaces.
						n2 += n;
					}
					else if (i == 9) {
						n2 += (n << 3);
					}
				}
				else {
					final int n4 = this.frameHeights[0] & 0xFF;
					if (n2 > FrameSet.textWidth) {
						FrameSet.textWidth = n2;
					}
					n2 = 0;
					FrameSet.textHeight = (FrameSet.textHeight + Character.lineSpacing);
					if (i == 59) {
						FrameSet.textHeight += n4;
					}
				}
			}
		}
		if (n2 > FrameSet.textWidth) {
			FrameSet.textWidth = n2;
		}
		if (FrameSet.textWidth > 0) {
			// Drops the spacing added after the last glyph.
			FrameSet.textWidth -= this.frameEntries[1];
		}
		if (n3 == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Draws s at n, n2 with anchor bits n3 (1 centre, 2 vertical centre, 8 right, 32 bottom),
	 * using palette b, restored at the end.
	 */
	final void drawText(final Graphics graphics, String s, int n, int n2, final int n3, final int b) {
		final int n4 = this.frameWidths[0] & 0xFF;
		if (s == null) {
			return;
		}
		this.currentPalette = b;
		n2 -= this.frameEntries[2];
		int index;
		if (GameState.screenId == 20 && (index = s.indexOf(37)) != -1) {
			s = new StringBuffer().append(s.substring(0, index)).append("1.2.1").append(s.substring(index + 1, s.length())).toString();
		}
		int n5;
		while ((n5 = s.indexOf(125)) != -1) {
			if (GameState.replacement != null) {
				s = new StringBuffer().append(s.substring(0, n5)).append(GameState.replacement).append(s.substring(n5 + 1, s.length())).toString();
			}
			else {
				break;
			}
		}
		int n7 = 0;
		int n14 = 0;
		// Only right, bottom or vertical centring needs the whole text measured first.
		if ((n3 & 0x2A) != 0x0) {
			measureText(s);
			if ((n3 & 0x8) != 0x0) {
				n -= FrameSet.textWidth;
			}
			if ((n3 & 0x20) != 0x0) {
				n2 -= FrameSet.textHeight;
			}
			else if ((n3 & 0x2) != 0x0) {
				n2 -= FrameSet.textHeight >> 1;
			}
		}
		int n13 = n;
		int n12 = n2;
		final int n15 = this.currentPalette;
		final int start = (FrameSet.clipStart >= 0) ? FrameSet.clipStart : 0;
		final int end = (FrameSet.clipEnd >= 0) ? FrameSet.clipEnd : s.length();
		for (int i = start; i < end; ++i) {
			int n16 = s.charAt(i);
			// at the start of a centred line, measure the line and move the cursor left by half
			if (n14 == 0 && ((n3 & 0x1) != 0x0 || n16 == 43)) {
				n14 = 1;
				// '+' is a marker only at the start or right after a newline: it is consumed and
				// the line is centred on x 64. After a ';' break it is drawn as a glyph and that
				// line is not centred.
				final boolean lineMarker = n16 == 43 && (i == 0 || s.charAt(i - 1) == '\n');
				if (lineMarker) {
					++i;
					n13 = 64;
				}
				if (lineMarker || n16 != 43) {
					int indexOf2 = s.indexOf(10, i);
					final int indexOf;
					if ((indexOf = s.indexOf(59, i)) != -1 && (indexOf2 == -1 || indexOf < indexOf2)) {
						indexOf2 = indexOf;
					}
					String substring = s.substring(i, (indexOf2 != -1) ? indexOf2 : s.length());
					// While bold is open, the measured line is prefixed with '^' so its width
					// includes the extra pixel per glyph.
					if (n7 == 1) {
						substring = new StringBuffer().append("^").append(substring).toString();
					}
					this.measureText(substring);
					n13 -= FrameSet.textWidth >> 1;
				}
				n16 = s.charAt(i);
			}
			if (n16 == 94) {
				n7 = 1 - n7;
			}
			else if (n16 != 95) {
				if (n16 != 10 && n16 != 59) {
					if (n16 > 32) {
						if (n16 > 255) {
							if (n16 == 1025 || n16 == 1105) {
								n16 = 192;
							}
							else if (n16 >= 1040 && n16 <= 1103) {
								n16 = n16 - 1040 + 128;
							}
							else {
								n16 = 0;
							}
						}
						final int n18 = this.charMap[n16] & 0xFF;
						final int n19 = this.frameEntries[n18 << 2] & 0xFF;
						// Glyph n18 is entry n18 of part 0; bold draws it again 1 pixel to the
						// right.
						this.drawEntry(graphics, 0, n18, n13, n12, 0);
						if (n7 == 1) {
							this.drawEntry(graphics, 0, n18, n13 + 1, n12, 0);
						}
						n13 += (this.frameWidths[n19] & 0xFF) + this.frameEntries[(n18 << 2) + 1] + this.frameEntries[1] + n7;
					}
					else if (n16 == 32) {
						n13 += n4;
					}
					else if (n16 == 9) {
						n13 += n4 << 3;
					}
				}
				else {
					final int n17 = this.frameHeights[0] & 0xFF;
					n14 = 0;
					n13 = n;
					// A line break returns to x n and steps down by state plus the height of frame
					// 0; ';' adds another height.
					n12 += this.state + n17;
					if (n16 == 59) {
						n12 += n17;
					}
				}
			}
		}
		this.currentPalette = n15;
	}
}
