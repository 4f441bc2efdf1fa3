/*
 * Draws an isometric tile map and everything standing on it into a 176x174 view that starts 25 px
 * down the screen, and holds the map-side helpers for objects and units. renderMap collects the
 * flat sprites for the frame, redraws a wrapping back buffer with layers 0-2 through
 * drawScanlineLayer when the camera has moved, and copies that buffer in four pieces to the
 * screen. It then draws layer 3 (objects, units and the player in depth order) straight onto the
 * screen. Shared state lives in static fields of StageScreen and GameCanvas, such as camera,
 * object records, collision cells, flatSprites and walkTarget. loadTypeTable must fill
 * typeTableOffsets before readTableField is used, and layer 3 relies on the flatSprites list that
 * renderMap builds earlier in the same frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MapRenderer {

	/**
	 * Culls against the draw area that drawScanlineLayer last stored, taking x and y as the
	 * image's top-left corner; the callers in this file pass anchor 20, which is Graphics.TOP |
	 * LEFT.
	 */
	private static void drawImageInView(Graphics g, Image image, int x, int y, int anchor) {
		if (rectsOverlap(x, y, image.getWidth(), image.getHeight(), StageScreen.drawAreaX, StageScreen.drawAreaY, StageScreen.drawAreaX + StageScreen.drawAreaWidth, StageScreen.drawAreaY + StageScreen.drawAreaHeight)) {
			g.drawImage(image, x, y, anchor);
		}
	}

	/**
	 * The first rectangle is given by width and height, the second by its right and bottom edges.
	 * The far edges are asymmetric: x1 == right2 means no overlap, but x1 + w1 == x2 still counts
	 * as touching. Example: x1 0, w1 10, x2 10 passes the second test and returns true.
	 */
	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int right2, int bottom2) {
		if (x1 >= right2) {
			return false;
		}
		if (x1 + w1 < x2) {
			return false;
		}
		if (y1 >= bottom2) {
			return false;
		}
		if (y1 + h1 < y2) {
			return false;
		}
		return true;
	}

	// Draws one map layer inside the given clip area by walking the isometric tile rows it covers.
	// Layers 0 and 1 are tile images, layer 2 flat sprites, layer 3 depth-sorted objects and units.
	private static void drawScanlineLayer(Graphics g, int layer, int xLeft, int yTop, int clipW, int clipH, int clipX, int clipY) {
		StageScreen.screenGraphics.getClipWidth();
		StageScreen.screenGraphics.getClipHeight();
		// The clip and the drawArea fields describe the same rectangle, so drawImageInView and the
		// layer 2 bounds test cull against exactly what can show.
		StageScreen.screenGraphics.setClip(clipX, clipY, clipW, clipH);
		StageScreen.drawAreaX = clipX;
		StageScreen.drawAreaY = clipY;
		StageScreen.drawAreaWidth = clipW;
		StageScreen.drawAreaHeight = clipH;
		// The area walked in tiles is grown below and to the right of the clip so cells whose
		// images rise up into the clip are still visited. Images are drawn with their bottom at
		// the cell, so cells lower down reach upward. Layers 0-2 add 87 px down and 32 px right,
		// and layer 3 adds 35 px down. The fill below also uses the grown size, but the clip
		// already limits it.
		if (layer < 3) {
			clipH += 87;
			clipW += 32;
		}
		else if (layer == 3) {
			clipH += 35;
		}
		int width = clipW;
		int height = clipH;
		// Calls from renderMap may pass a width or height of 0, so the world area is made at least
		// one 32x16 tile before it is projected.
		if (width < 32) {
			width = 32;
		}
		if (height < 16) {
			height = 16;
		}
		// Only layer 0 clears the area, with ambientColor; cells without a ground tile keep that
		// colour, and layers 1 and 2 paint over it.
		if (layer == 0) {
			StageScreen.screenGraphics.setColor(StageScreen.ambientColor);
			StageScreen.screenGraphics.fillRect(clipX, clipY, clipW, clipH);
		}
		// Corners of the area in tile coordinates; each row gets a left and right span edge
		StageScreen.worldToGrid(xLeft, yTop, StageScreen.cornerTopLeft);
		StageScreen.worldToGrid(xLeft + width, yTop, StageScreen.cornerTopRight);
		StageScreen.worldToGrid(xLeft + width, yTop + height, StageScreen.cornerBottomRight);
		StageScreen.worldToGrid(xLeft, yTop + height, StageScreen.cornerBottomLeft);
		// worldToGrid yields 8.8 fixed-point grid coordinates, as the >> 8 used for unit cells
		// elsewhere shows; shifting by 8 leaves whole cells.
		StageScreen.cornerTopLeft[0] = StageScreen.cornerTopLeft[0] >> 8;
		StageScreen.cornerTopLeft[1] = StageScreen.cornerTopLeft[1] >> 8;
		StageScreen.cornerTopRight[0] = StageScreen.cornerTopRight[0] >> 8;
		StageScreen.cornerTopRight[1] = StageScreen.cornerTopRight[1] >> 8;
		StageScreen.cornerBottomRight[0] = StageScreen.cornerBottomRight[0] >> 8;
		StageScreen.cornerBottomRight[1] = StageScreen.cornerBottomRight[1] >> 8;
		StageScreen.cornerBottomLeft[0] = StageScreen.cornerBottomLeft[0] >> 8;
		StageScreen.cornerBottomLeft[1] = StageScreen.cornerBottomLeft[1] >> 8;
		// In the isometric projection the top-right corner has the smallest tile y and the
		// bottom-left the largest. Example: rows 3 and 12 give 10 rows.
		int rowCount = StageScreen.cornerBottomLeft[1] - StageScreen.cornerTopRight[1] + 1;
		// Four edge slopes in 8.8 cells of x per row: RS runs from top-right to top-left, TS from
		// top-right to bottom-right, RU from top-left to bottom-left, and TU from bottom-right to
		// bottom-left. In `a - b << 8` the subtraction binds first. Example: top-right x 10 at row
		// 3 and top-left x 4 at row 6 give (-6 << 8) / 3 = -512, that is two cells left per row.
		int slopeRS = ((StageScreen.cornerTopLeft[0] - StageScreen.cornerTopRight[0] << 8) / (StageScreen.cornerTopLeft[1] - StageScreen.cornerTopRight[1]));
		int slopeTS = ((StageScreen.cornerBottomRight[0] - StageScreen.cornerTopRight[0] << 8) / (StageScreen.cornerBottomRight[1] - StageScreen.cornerTopRight[1]));
		int slopeRU = ((StageScreen.cornerBottomLeft[0] - StageScreen.cornerTopLeft[0] << 8) / (StageScreen.cornerBottomLeft[1] - StageScreen.cornerTopLeft[1]));
		int slopeTU = ((StageScreen.cornerBottomLeft[0] - StageScreen.cornerBottomRight[0] << 8) / (StageScreen.cornerBottomLeft[1] - StageScreen.cornerBottomRight[1]));
		// Each row's span is built along two paths from the top-right corner: spanStartX (first
		// tile x) turns at the top-left corner, spanEndX (last tile x) at the bottom-right.
		// Both arrays need rowCount entries.
		for (int row = 0; row < rowCount; row++) {
			// Both span edges stay in 8.8 here and are cut to whole cells only in the drawing
			// loop.
			int tileY = row + StageScreen.cornerTopRight[1];
			if (tileY < StageScreen.cornerBottomRight[1]) {
				StageScreen.spanEndX[row] = (StageScreen.cornerTopRight[0] << 8) + (((tileY - StageScreen.cornerTopRight[1])) * slopeTS);
			}
			else {
				StageScreen.spanEndX[row] = (StageScreen.cornerBottomRight[0] << 8) + (((tileY - StageScreen.cornerBottomRight[1])) * slopeTU);
			}
			if (tileY < StageScreen.cornerTopLeft[1]) {
				StageScreen.spanStartX[row] = (StageScreen.cornerTopRight[0] << 8) + (((tileY - StageScreen.cornerTopRight[1])) * slopeRS);
			}
			else {
				StageScreen.spanStartX[row] = (StageScreen.cornerTopLeft[0] << 8) + (((tileY - StageScreen.cornerTopLeft[1])) * slopeRU);
			}
		}
		// Layer 2 skips the tile walk and draws only the priority-1 sprites that renderMap
		// gathered. dx and dy move world coordinates into this clip, which sits at a different
		// buffer position than the world area it shows.
		if (layer == 2) {
			int dx = clipX - xLeft;
			int dy = clipY - yTop;
			for (int i = 0; i < StageScreen.flatSpriteCount; i++) {
				int idx = StageScreen.flatSprites[i] & 0xFF;
				int[] bounds = StageScreen.objectBounds[idx];
				if (bounds[0] + dx < StageScreen.drawAreaX + StageScreen.drawAreaWidth && bounds[2] + dx >= StageScreen.drawAreaX && bounds[1] + dy < StageScreen.drawAreaY + StageScreen.drawAreaHeight && bounds[3] + dy >= StageScreen.drawAreaY) {
					Sprite objectSprite = StageScreen.objectSprites[idx];
					short[] data = StageScreen.objects[idx];
					// The shift binds after the addition, so the sum of offset and object x
					// becomes the 8.8 sprite position.
					objectSprite.x = dx + data[2] << 8;
					objectSprite.y = dy + data[3] << 8;
					objectSprite.sprite.currentPalette = data[5];
					objectSprite.draw(StageScreen.screenGraphics);
				}
			}
			return;
		}
		// Layer 3 never reads mapRow; it works from collision instead.
		byte[] mapRow = layer == 0 ? StageScreen.groundMap : StageScreen.overlayMap;
		// Cell x - y goes down to about -mapHeight, so adding mapHeight * 16 px keeps the left-most
		// cell at non-negative x. Example: mapHeight 20 gives 320.
		int stride = StageScreen.mapHeight * 32 / 2;
		// stableX and stableY place cell (0, 0) in clip space. From there each step in xx moves 16
		// px right and 8 px down, and each step in tileY moves 16 px left and 8 px down, as the
		// formulas further on show.
		int stableX = stride + (clipX - xLeft - 16);
		int stableY = 56 + 7 + (clipY - yTop + 16);
		Image[][] images = null;
		if (layer == 0) {
			images = StageScreen.sheets[0].imageCache;
		}
		else if (layer == 1) {
			images = StageScreen.sheets[1].imageCache;
		}
		// The player sits in slot 0, and 0 in a cell's unit bits means no unit. Layer 3 therefore
		// finds the player by the cell of its position, which stays -1, -1 while characters is
		// null.
		int unitX = -1, unitY = -1;
		if (layer == 3) {
			if (GameCanvas.characters != null) {
				Actor player = GameCanvas.characters[0];
				unitX = player.position[0] >> 8;
				unitY = player.position[1] >> 8;
			}
		}
		Actor unit = null;
		for (int row = 0; row < rowCount; row++) {
			int tileY = StageScreen.cornerTopRight[1] + row;
			if (tileY < 0 || tileY >= StageScreen.mapHeight) {
				continue;
			}
			// The span is widened by one cell on each side to cover cells cut off when the 8.8
			// edges are truncated.
			int xStart = (StageScreen.spanStartX[row] >> 8) - 1;
			int xEnd = (StageScreen.spanEndX[row] >> 8) + 1;
			// Cell (xx, tileY) of the row arrays is at tileY * mapWidth + xx + 2; collision uses
			// gridWidth as its row length instead.
			int xOffset = (tileY * StageScreen.mapWidth) + 2;
			int tileOffset = (tileY * StageScreen.gridWidth);
			for (int xx = xStart; xx <= xEnd; xx++) {
				// An exception raised for a cell, for example an array index out of range, is
				// swallowed, so only that cell is skipped and the row continues.
				try {
					if (xx >= 0 && xx < StageScreen.mapWidth) {
						if (layer == 3) {
							short value = StageScreen.collision[xx + tileOffset];
							// Cell value layout: low two bits equal to 2 mark an object list; bits
							// 2-9 pick a list of four cellObjects bytes, ended early by -1; bits
							// 10-15 hold the unit slot standing there. Example: 0x0C16 gives list
							// offset 20 and unit 3.
							if ((value & 0x03) == 2) {
								// Shifting right then left by 2 keeps value & 0x3FC, so list
								// offsets always fall on multiples of four.
								int offset = ((value & 0x3FC) >> 2) << 2;
								byte entry;
								for (int v = 0; v < 4 && (entry = StageScreen.cellObjects[offset + v]) != -1; v++) {
									int idx = entry & 0xFF;
									short[] data = StageScreen.objects[idx];
									short type = data[0];
									// typeTableOffsets holds records only for types 0-73, so higher types
									// are not drawn here.
									if (type >= 74) {
										continue;
									}
									Sprite objectSprite = StageScreen.objectSprites[idx];
									// objects[idx] holds the record fields: [4] the animation
									// slot, [6] and [7] the anchor cell, and [9] == 1 the facing
									// flag, which decides which axis the footprint runs along.
									int flipped = StageScreen.objects[idx][9] == 1 ? 1 : 0;
									short animation = StageScreen.objects[idx][4];
									// The footprint length comes from field 1 of the type record
									// for this animation slot. Values of 5 and above switch to
									// field 2, with a minimum of 1. Example: footprint 3, not
									// flipped, anchorY 10 becomes 8, so the object is drawn only
									// when tileY is 8.
									int footprint = readTableField(type, 1, animation);
									if (footprint >= 5) {
										footprint = Math.max(1, readTableField(type, 2, animation));
									}
									int anchorX = StageScreen.objects[idx][6];
									int anchorY = StageScreen.objects[idx][7];
									// An object can be listed in several cells; moving the anchor
									// footprint - 1 cells back along x (facing) or y and drawing only at
									// that cell paints it once.
									if (flipped != 0) {
										anchorX -= footprint - 1;
									}
									else {
										anchorY -= footprint - 1;
									}
									if (anchorX != xx || anchorY != tileY) {
										continue;
									}
									// The sequence's priority byte decides the draw path. Values
									// above 1 are drawn here in depth order, and value 1 is drawn
									// flat by layer 2. The highlight below runs whatever the
									// value.
									int order = objectSprite.sprite.animIds[objectSprite.anim] & 0xFF;
									if (order > 1) {
										// The view occupies screen rectangle (0, 25, 176, 174).
										// Every depth-drawn piece resets to it, because
										// drawSpritesInRect leaves a narrower clip behind.
										g.setClip(0, 25, 176, 174);
										objectSprite.x = data[2] - StageScreen.cameraX + 0 << 8;
										objectSprite.y = data[3] - StageScreen.cameraY + 25 << 8;
										objectSprite.sprite.currentPalette = data[5];
										objectSprite.draw(g);
										// After the object is drawn, flat sprites lying in front
										// of this cell are painted again within its box, so the
										// object does not cover them.
										int[] rect = objectSprite.fillBuffer();
										// fillBuffer is 8.8; drawSpritesInRect takes pixels.
										rect[0] >>= 8;
										rect[1] >>= 8;
										rect[2] >>= 8;
										rect[3] >>= 8;
										drawSpritesInRect(g, rect, xx, tileY, null);
										objectSprite.advance();
									}
									drawEntityHighlight(g, idx);
								}
							}
							// Bits 10-15 give the unit slot, so at most slots 0-63 can be
							// referenced, and 0 stands for both the player and an empty cell.
							int occupant = (value & 0xfc00) >> 10;
							boolean onPlayer = xx == unitX && tileY == unitY;
							if (occupant > 0 || onPlayer) {
								if (!onPlayer) {
									g.setClip(0, 25, 176, 174);
									// unit keeps this occupant for the second draw with true
									// further down, which runs after the bodies are painted.
									unit = GameCanvas.characters[occupant];
									unit.draw(g, false);
								}
								else if (occupant <= 0) {
									g.setClip(0, 25, 176, 174);
									// drawPlayer paints through StageScreen.screenGraphics, so
									// it is pointed at the screen first.
									StageScreen.screenGraphics = g;
									drawPlayer(false);
								}
								else {
									// Both the player and another unit stand here: draw the nearer one last
									int drawOrder = 1;
									unit = GameCanvas.characters[0];
									int playerDepth = unit.position[0] + unit.position[1];
									unit = GameCanvas.characters[occupant];
									int otherDepth = unit.position[0] + unit.position[1];
									if (otherDepth > playerDepth) {
										drawOrder = 0;
									}
									g.setClip(0, 25, 176, 174);
									for (int pass = 0; pass < 2; pass++) {
										if (pass != drawOrder) {
											g.setClip(0, 25, 176, 174);
											unit.draw(g, false);
										}
										if (pass == drawOrder) {
											g.setClip(0, 25, 176, 174);
											StageScreen.screenGraphics = g;
											drawPlayer(false);
										}
									}
								}
								// Second passes are drawn after every body in the cell, mirroring
								// drawPlayer(true).
								if (occupant > 0) {
									unit.draw(g, true);
								}
								if (onPlayer) {
									drawPlayer(true);
								}
							}
						}
						else {
							int tile;
							// The low four bits hold a 1-based tile number, with 0 meaning empty.
							// Example: xx 3 and tileY 1 put the cell 32 px right and 32 px down
							// from stableX and stableY.
							if (layer <= 2 && (tile = mapRow[xOffset + xx] & 0x0F) > 0) {
								int screenX = stableX + (((xx - tileY) * 32) >> 1);
								int screenY = stableY + (((xx + tileY) * 16) >> 1);
								int groundTile;
								if (layer == 0) {
									groundTile = tile;
								}
								else {
									groundTile = StageScreen.groundMap[xOffset + xx] & 0x0F;
								}
								// Overlay tiles take the 16 px shift of the ground tile in the
								// same cell, so both stay aligned; groundFlags is indexed by tile
								// number minus 1.
								if (groundTile > 0 && StageScreen.groundFlags[groundTile - 1] == 1) {
									screenX += 16;
								}
								// From here on, tile is a 0-based index into groundTiles,
								// groundPalettes, overlayTiles, overlayPalettes and overlayFlags.
								tile--;
								if (layer == 0) {
									int col = StageScreen.groundTiles[tile] & 0xFF;
									// The image cache is indexed [palette][column].
									Image img = images[StageScreen.groundPalettes[tile] & 0xFF][col];
									// Subtracting the image height puts the image's bottom on the
									// cell's screen y, so tall tiles rise above their cell.
									drawImageInView(StageScreen.screenGraphics, img, screenX, screenY - img.getHeight(), 20);
									int next;
									// Props are three bytes per tile from tilesetOffset; a prop-2
									// tile followed on the right by a prop-1 tile has its image
									// repeated half a cell right and down.
									if ((StageScreen.tileInfo[StageScreen.tilesetOffset + tile * 3 + 2] & 0xFF) == 2 && xx < StageScreen.mapWidth - 1 && (next = mapRow[xOffset + xx + 1] & 0x0F) > 0 && (StageScreen.tileInfo[StageScreen.tilesetOffset + (next - 1) * 3 + 2] & 0xFF) == 1) {
										drawImageInView(StageScreen.screenGraphics, img, screenX + 16, screenY - img.getHeight() + 8, 20);
									}
								}
								else {
									int col;
									// overlayTiles 255 means the tile has no overlay image.
									if (layer == 1 && (col = StageScreen.overlayTiles[tile] & 0xFF) != 255) {
										Image img = images[StageScreen.overlayPalettes[tile] & 0xFF][col];
										// overlayFlags[tile] lifts the overlay by that many pixels
										// above the default bottom-aligned spot.
										drawImageInView(StageScreen.screenGraphics, img, screenX, screenY - img.getHeight() - StageScreen.overlayFlags[tile], 20);
									}
								}
							}
						}
					}
				}
				catch (Exception e) {
				}
			}
		}
	}

	// Refreshes the wrapping background buffer where needed and blits it to the screen.
	static void renderMap(Graphics g) {
		// Layers 0-2 below draw through StageScreen.screenGraphics, so it must point at the back buffer
		// first.
		StageScreen.screenGraphics = StageScreen.bufferGraphics;
		int width = StageScreen.bufferImage.getWidth();
		int height = StageScreen.bufferImage.getHeight();
		int clipR = StageScreen.cameraX % width;
		if (clipR < 0) {
			clipR += width;
		}
		int clipB = StageScreen.cameraY % height;
		if (clipB < 0) {
			clipB += height;
		}
		int clipW = width - clipR;
		int clipH = height - clipB;
		// lastCameraX and lastCameraY hold the camera position the buffer was last drawn for.
		int dX = StageScreen.cameraX - StageScreen.lastCameraX;
		int dY = StageScreen.cameraY - StageScreen.lastCameraY;
		// flatSprites is rebuilt every frame from objects firstObject through lastObject. Records
		// with [6] == -127 or objectWidths above 7 are skipped. Objects whose bounds touch a
		// buffer-sized window at the camera get their palette set, and those of priority 1 are
		// listed. Indices are stored as bytes and read back with & 0xFF, so only 0-255 return
		// unchanged.
		StageScreen.flatSpriteCount = 0;
		for (int k = StageScreen.firstObject; k <= StageScreen.lastObject; k++) {
			try {
				Sprite sprite = StageScreen.objectSprites[k];
				short[] data = StageScreen.objects[k];
				if (data[6] == -127 || StageScreen.objectWidths[k] > 7) {
					continue;
				}
				// Sprite positions are set relative to the camera in 8.8 for every listed record
				// before the visibility test.
				sprite.x = data[2] - StageScreen.cameraX << 8;
				sprite.y = data[3] - StageScreen.cameraY << 8;
				int[] bounds = StageScreen.objectBounds[k];
				if (bounds[0] - StageScreen.cameraX < width && bounds[2] - StageScreen.cameraX >= 0 && bounds[1] - StageScreen.cameraY < height && bounds[3] - StageScreen.cameraY >= 0) {
					int priority = sprite.sprite.animIds[sprite.anim] & 0xFF;
					if (priority == 1) {
						StageScreen.flatSprites[StageScreen.flatSpriteCount] = (byte) k;
						StageScreen.flatSpriteCount++;
					}
					sprite.sprite.currentPalette = data[5];
				}
			}
			catch (Exception e) {
			}
		}
		// When the camera has not moved since the last draw, the buffer is left as it was; any
		// move takes the full redraw in the else branch.
		if (Math.abs(dX) <= 0 && Math.abs(dY) <= 0) {
			if (dX > 0 || dX < 0) {
				int imgXS, imgXE;
				if (dX > 0) {
					imgXS = clipR;
					imgXE = StageScreen.cameraX + width;
				}
				else {
					imgXS = clipR;
					imgXE = StageScreen.cameraX;
				}
				// A start column outside 0 to width - 1 gets a second pass with the column wrapped
				// by the buffer width.
				int passes = 1;
				if (imgXS < 0 || imgXS >= width) {
					passes = 2;
				}
				for (int layer = 0; layer < 3; layer++) {
					for (int pass = 0; pass < passes; pass++) {
						if (pass == 1) {
							if (imgXS < 0) {
								imgXS = width + imgXS;
							}
							else if (imgXS >= width) {
								imgXS = -(width - imgXS);
							}
						}
						drawScanlineLayer(null, layer, imgXE, StageScreen.cameraY + clipH, 0, clipB, imgXS, 0);
						drawScanlineLayer(null, layer, imgXE, StageScreen.cameraY, 0, clipH, imgXS, clipB);
					}
				}
				StageScreen.lastCameraX = StageScreen.cameraX;
			}
			if (dY > 0 || dY < 0) {
				int imgYS, imgYE;
				if (dY > 0) {
					imgYS = StageScreen.cameraY + height;
					imgYE = clipB;
				}
				else {
					imgYS = StageScreen.cameraY;
					imgYE = clipB;
				}
				int passes = 1;
				if (imgYE < 0 || imgYE >= height) {
					passes = 2;
				}
				for (int layer = 0; layer < 3; layer++) {
					for (int pass = 0; pass < passes; pass++) {
						if (pass == 1) {
							if (imgYE < 0) {
								imgYE = height + imgYE;
							}
							else if (imgYE >= height) {
								imgYE = -(height - imgYE);
							}
						}
						drawScanlineLayer(null, layer, StageScreen.cameraX, imgYS, clipW, 0, clipR, imgYE);
						drawScanlineLayer(null, layer, StageScreen.cameraX + clipW, imgYS, clipR, 0, 0, imgYE);
					}
				}
				StageScreen.lastCameraY = StageScreen.cameraY;
			}
		}
		else {
			// The four calls cover the buffer's four wrapped quadrants. The world area starting at
			// the camera goes to buffer (clipR, clipB); the areas to its right and below go to
			// column 0 or row 0. Every layer finishes all quadrants before the next layer starts.
			for (int layer = 0; layer < 3; layer++) {
				drawScanlineLayer(null, layer, StageScreen.cameraX, StageScreen.cameraY, clipW, clipH, clipR, clipB);
				drawScanlineLayer(null, layer, StageScreen.cameraX + clipW, StageScreen.cameraY + clipH, clipR, clipB, 0, 0);
				drawScanlineLayer(null, layer, StageScreen.cameraX, StageScreen.cameraY + clipH, clipW, clipB, clipR, 0);
				drawScanlineLayer(null, layer, StageScreen.cameraX + clipW, StageScreen.cameraY, clipR, clipH, 0, clipB);
			}
			// Saving the camera makes the next frame's dX and dY zero unless it moves again.
			StageScreen.lastCameraX = StageScreen.cameraX;
			StageScreen.lastCameraY = StageScreen.cameraY;
		}
		// The four copies join the wrapped buffer into one image. Example: width 200 and clipR 50
		// send buffer columns 50-199 to screen x 0-149 and columns 0-49 to screen x 150 onward,
		// trimmed at 176.
		g.setClip(0, 25, 176, 174);
		drawTileRegion(g, 0, 0, clipR, clipB, clipW, clipH);
		drawTileRegion(g, 0, clipB, clipR, clipH, clipW, 0);
		drawTileRegion(g, clipR, 0, clipW, clipB, 0, clipH);
		drawTileRegion(g, clipR, clipB, clipW, clipH, 0, 0);
		g.setClip(0, 25, 176, 174);
		// Layer 3 goes straight to the screen each frame on top of the copied buffer, so moving
		// objects and units never enter the buffer.
		drawScanlineLayer(g, 3, StageScreen.cameraX, StageScreen.cameraY, 176, 174, 0, 25);
		drawActionEffect(g);
	}

	/**
	 * Width and height are trimmed so the copy ends at the view's right and bottom edges. Empty
	 * pieces, or pieces with a negative source, are skipped. Example: dstX 150 and w 50 give w =
	 * 50 - 24 = 26.
	 */
	private static void drawTileRegion(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
		if (dstX + w >= 176) {
			w -= dstX + w - 176;
		}
		if (dstY + h >= 174) {
			h -= dstY + h - 174;
		}
		if (w <= 0 || h <= 0 || srcX < 0 || srcY < 0) {
			return;
		}
		g.drawRegion(StageScreen.bufferImage, srcX, srcY, w, h, 0, dstX + 0, dstY + 25, 20);
	}

	// Redraws the visible sprites that lie in front of the given tile inside the rectangle.
	private static void drawSpritesInRect(Graphics g, int[] rect, int anchorX, int anchorY, Actor ignore) {
		// anchorKey is the isometric depth (x + y in cells) of the cell being drawn. offX and offY
		// move world pixels into view coordinates, including the 25 px top offset.
		int anchorKey = anchorX + anchorY;
		int offX = -StageScreen.cameraX + 0;
		int offY = -StageScreen.cameraY + 25;
		for (int k = 0; k < StageScreen.flatSpriteCount; k++) {
			int idx = StageScreen.flatSprites[k] & 0xFF;
			// Objects whose objectWidths is 6 are never painted again here.
			if (StageScreen.objectWidths[idx] == 6) {
				continue;
			}
			int depth;
			int[] bounds = StageScreen.objectBounds[idx];
			short[] data = StageScreen.objects[idx];
			// The anchor cell is read as unsigned bytes.
			int tx = data[6] & 0xFF;
			int ty = data[7] & 0xFF;
			int w0 = StageScreen.objectWidths[idx];
			int h0 = StageScreen.objectHeights[idx];
			// Facing objects narrower than 5 take their depth from a far footprint corner chosen
			// by record[10]. Example: tx 4, ty 8, w0 3, h0 2 gives 4 + 2 + 7 = 13 when record[10]
			// is -1, and 4 - 2 + 9 = 11 otherwise.
			if (StageScreen.objectWidths[idx] < 5 && data[9] == 1) {
				if (data[10] == -1) {
					depth = tx + w0 - 1 + (ty - (h0 - 1));
				}
				else {
					depth = tx - (w0 - 1) + (ty + (h0 - 1));
				}
			}
			else {
				depth = tx + ty;
			}
			// && binds tighter than ||: in front when objectWidths is 7, or deeper (or equally
			// deep and facing) without lying behind on both axes, or equally deep and narrower
			// than tall. Example: (4, 5) against anchor (3, 5) has depth 9 > 8.
			boolean inFront = StageScreen.objectWidths[idx] == 7 || (data[9] == 1 && depth == anchorKey || depth > anchorKey) && (tx >= anchorX || ty >= anchorY) || depth == anchorKey && w0 < h0;
			if (!inFront) {
				continue;
			}
			// The object's world bounds are moved into view space and tested against rect, whose
			// right and bottom are exclusive.
			if (!(bounds[0] + offX < rect[2] && bounds[2] + offX >= rect[0] && bounds[1] + offY < rect[3] && bounds[3] + offY >= rect[1])) {
				continue;
			}
			int fw = StageScreen.objectWidths[idx];
			int fh = StageScreen.objectHeights[idx];
			boolean blocked = false;
			// When the redraw is for a unit, objects larger than one cell whose footprint holds
			// the unit's cell are skipped. The footprint spans x from tx over fw cells (fh when
			// not facing) and y from ty down over fh cells (fw when not facing). Example: facing,
			// tx 2, ty 6, fw 2, fh 3 covers x 2-3 and y 4-6.
			if (ignore != null && (fw > 1 || fh > 1)) {
				int ux = ignore.position[0] >> 8;
				int uy = ignore.position[1] >> 8;
				if (data[9] == 1) {
					if (ux >= tx && ux < tx + fw && uy > ty - fh && uy <= ty) {
						blocked = true;
					}
				}
				else if (ux >= tx && ux < tx + fh && uy > ty - fw && uy <= ty) {
					blocked = true;
				}
			}
			if (blocked) {
				continue;
			}
			// The clip is rect intersected with the view, so only the overlapping part is painted
			// again.
			g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
			g.clipRect(0, 25, 176, 174);
			Sprite objectSprite = StageScreen.objectSprites[idx];
			objectSprite.x = offX + data[2] << 8;
			objectSprite.y = offY + data[3] << 8;
			objectSprite.sprite.currentPalette = data[5];
			objectSprite.draw(g);
		}
	}

	/**
	 * u.bounds must already be in view pixels, as drawPlayer leaves them; the unit's cell is its
	 * 8.8 position shifted by 8.
	 */
	static void drawSpritesFor(Graphics g, Actor u) {
		int[] rect = u.bounds;
		int anchorX = u.position[0] >> 8;
		int anchorY = u.position[1] >> 8;
		drawSpritesInRect(g, rect, anchorX, anchorY, u);
	}

	/**
	 * coords are view coordinates, to which the camera is added. Only type-78 records between
	 * firstMarker and lastMarker whose 176x174 box contains the point qualify. The one whose box
	 * centre (88, 87 px in) is nearest by squared distance wins, ties keep the earlier index, and
	 * -1 means none.
	 */
	static int findNearestMarker(int[] coords) {
		short[] record = null;
		int bestIdx = -1;
		int bestDist = 10000000;
		int x0 = coords[0] + StageScreen.cameraX;
		int y0 = coords[1] + StageScreen.cameraY;
		for (int i = StageScreen.firstMarker; i <= StageScreen.lastMarker; i++) {
			if ((record = StageScreen.objects[i])[0] != 78 || x0 < record[2] || y0 < record[3] || x0 >= record[2] + 176 || y0 >= record[3] + 174) {
				continue;
			}
			int dx = x0 - (record[2] + 88);
			int dy = y0 - (record[3] + 87);
			int dist = dx * dx + dy * dy;
			if (dist < bestDist) {
				bestDist = dist;
				bestIdx = i;
			}
		}
		return bestIdx;
	}

	/**
	 * Returns the first type-78 record in the marker range whose field 1 equals id, or -1.
	 */
	static int findMarkerById(int id) {
		short[] record = null;
		for (int i = StageScreen.firstMarker; i <= StageScreen.lastMarker; i++) {
			if ((record = StageScreen.objects[i])[0] != 78 || record[1] != id) {
				continue;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Returns 0 when x is below 11, 1 when x is above 165, 2 when y is below 60, 3 when y is above
	 * 164, and -1 otherwise. x is tested first, so corners report 0 or 1. Example: (5, 200) gives
	 * 0.
	 */
	static int getScreenSide(int[] p) {
		if (p[0] < 11) {
			return 0;
		}
		if (p[0] > 165) {
			return 1;
		}
		if (p[1] - 50 < 10) {
			return 2;
		}
		if (p[1] > 164) {
			return 3;
		}
		return -1;
	}

	/**
	 * Each of the 74 records is a count byte n with n bytes, then a second count byte m with m
	 * bytes. Only the start offsets are kept. Example: bytes 02 a b 01 c make the next record
	 * start 5 bytes later.
	 */
	static void loadTypeTable() {
		StageScreen.typeTable = GloftPSNI.loadEntry(5);
		StageScreen.typeTableOffsets = new short[74];
		int pos = 0;
		for (int i = 0; i < 74; i++) {
			StageScreen.typeTableOffsets[i] = (short) pos;
			int n = StageScreen.typeTable[pos++] & 0xFF;
			pos += n;
			n = StageScreen.typeTable[pos++] & 0xFF;
			pos += n;
		}
	}

	/**
	 * typeTextIds holds each record's field-3 bytes back to back; a -1 byte gives "", and an index
	 * outside 0-73 gives null.
	 */
	static String loadStringEntry(int type, int slot) {
		int pos = 0;
		for (int i = 0; i < 74; i++) {
			// Field 3 is a record's second count. Summing it over earlier types finds where this
			// type's bytes start in typeTextIds. Example: counts 2 and 3 for types 0 and 1 put
			// type 2 at position 5.
			int len = readTableField(i, 3, -1);
			if (i != type) {
				pos += len;
				continue;
			}
			byte textId = StageScreen.typeTextIds[pos + slot];
			if (textId == -1) {
				return "";
			}
			return GloftPSNI.decodeString(textId & 0xFF);
		}
		return null;
	}

	/**
	 * Fields 1 and 2 split the slot-th byte after the first count into its top bits (>> 3) and its
	 * low three bits. Field 0 is the first count, field 3 the second count, field 4 the slot-th
	 * byte after it, and any other field gives -1. Example: byte 0x1A gives field 1 = 3 and field
	 * 2 = 2. Bytes are signed, so values from 0x80 up give a negative field 1.
	 */
	static int readTableField(int type, int field, int slot) {
		int pos = StageScreen.typeTableOffsets[type];
		int n = StageScreen.typeTable[pos++] & 0xFF;
		if (field == 0) {
			return n;
		}
		else if (field == 1) {
			return StageScreen.typeTable[pos + slot] >> 3;
		}
		else if (field == 2) {
			return StageScreen.typeTable[pos + slot] & 7;
		}
		pos += n;
		if (field == 3) {
			return StageScreen.typeTable[pos] & 0xFF;
		}
		else if (field == 4) {
			return StageScreen.typeTable[pos + 1 + slot] & 0xFF;
		}
		return -1;
	}

	/**
	 * Both passes refresh player.bounds in pixels for drawSpritesFor; false paints the player and
	 * sprites in front of it, true draws the highlight and indicator. Nothing happens in state
	 * 18.
	 */
	private static void drawPlayer(boolean overlayPass) {
		if (GameCanvas.state == 18) {
			return;
		}
		Actor player = GameCanvas.characters[0];
		Sprite playerSprite = GameCanvas.actors[0];
		if (!overlayPass) {
			player.refreshStats();
			int i;
			int[] screenPos = {0, 0};
			// With actionHidesPlayer the animation still advances, but drawing, the bounds refresh
			// and the front-sprite pass are all skipped for this pass.
			if (StageScreen.actionHidesPlayer) {
				playerSprite.advance();
				return;
			}
			// On screen 5 with no nextScreen pending, the sprite keeps the position it already has
			// instead of following the grid position.
			if (GameCanvas.screen != 5 || GameCanvas.nextScreen >= 0) {
				StageScreen.gridToScreen(player.position[0], player.position[1], screenPos);
				playerSprite.x = screenPos[0] + 0 << 8;
				playerSprite.y = screenPos[1] + 25 << 8;
			}
			playerSprite.sprite.currentPalette = 0;
			Image[] imgs = playerSprite.sprite.imageCache[0];
			int part = 0;
			// stageState[30] chooses the part images. It is cleared at stats[17] of 40 or less and
			// set for gender 0 with stats[4] equal to 6; the set is tested second, so it wins when
			// both hold.
			if (player.stats[17] <= 40) {
				StageScreen.stageState[30] = 0;
			}
			if (GameCanvas.gender == 0 && player.stats[4] == 6) {
				StageScreen.stageState[30] = 1;
			}
			// Only the first three sprite entries whose partMaps value is 5 get new images, either
			// from partSprites (palette row stats[5], column stats[4] * 3 + part) or from
			// baseImages.
			for (i = 0; i < playerSprite.sprite.entryCount; i++) {
				if (GameCanvas.partMaps[GameCanvas.gender][i] == 5) {
					if (StageScreen.stageState[30] == 1) {
						int k = player.stats[4];
						imgs[i] = GameCanvas.partSprites[GameCanvas.gender][5].imageCache[player.stats[5]][k * 3 + part];
					}
					else {
						imgs[i] = Actor.baseImages[part];
					}
					if (++part == 3) {
						break;
					}
				}
			}
			playerSprite.draw(StageScreen.screenGraphics);
		}
		// Runs in both passes, so bounds stay current for drawSpritesFor and for callers of the
		// overlay pass; fillBuffer returns 8.8 values.
		player.bounds = playerSprite.fillBuffer();
		player.bounds[0] = player.bounds[0] >> 8;
		player.bounds[1] = player.bounds[1] >> 8;
		player.bounds[2] = player.bounds[2] >> 8;
		player.bounds[3] = player.bounds[3] >> 8;
		if (overlayPass) {
			GameCanvas.graphics.setClip(0, 25, 176, 174);
			if (GameCanvas.screen == 0 && (StageScreen.hoverObject != -1 || StageScreen.targetCharacter != -1)) {
				BattleScreen.drawActorHighlight(StageScreen.screenGraphics, null, false, true, false, null);
			}
			Sprite indicator = GameCanvas.uiActors[13];
			if (Actor.highestState >= 0) {
				int indicatorAnim = Actor.highestState;
				// d is a squared pixel distance: 6400 is 80 squared and 19600 is 140 squared.
				// Example: offset (60, 50) gives 6100, so anim 114 is used.
				if (Actor.highestState == 112) {
					// Pick a closer variant of the indicator when the cursor is near the player
					int[] pnt = {0, 0};
					StageScreen.gridToWorld(player.position[0], player.position[1], pnt);
					pnt[0] -= GameCanvas.questState[5];
					pnt[1] -= GameCanvas.questState[6];
					int d = pnt[0] * pnt[0] + pnt[1] * pnt[1];
					if (d <= 6400) {
						indicatorAnim = 114;
					}
					else if (d <= 19600) {
						indicatorAnim = 113;
					}
				}
				// The sequence restarts only when it changes. With the player sprite as parent,
				// the x and y below are 8.8 offsets from it.
				if (indicator.anim != indicatorAnim) {
					indicator.anim = -1;
					indicator.setSeq(indicatorAnim);
					indicator.parent = playerSprite;
				}
				// By default the indicator sits 50 px above (-12800). During anim 56, or frames
				// 4-6 of anim 24, it moves to 35 px sideways (-8960), mirrored when the player is
				// flipped, and 32 px up (-8192).
				if (playerSprite.anim != 56 && (playerSprite.anim != 24 || playerSprite.frame < 4 || playerSprite.frame > 6)) {
					indicator.x = 0;
					indicator.y = -12800;
				}
				else {
					indicator.x = -8960;
					if ((playerSprite.flags & 1) != 0) {
						indicator.x = -indicator.x;
					}
					indicator.y = -8192;
				}
				indicator.draw(StageScreen.screenGraphics);
				// Once anim 76 has finished while countdownActive is false, the indicator holds its
				// last frame.
				if (!GameCanvas.countdownActive && indicator.anim == 76 && indicator.isAtEnd()) {}
				else {
					indicator.advance();
				}
			}
			else {
				indicator.anim = -1;
			}
		}
		if (!overlayPass) {
			drawSpritesFor(StageScreen.screenGraphics, player);
		}
		// The body animation advances only in the first pass, and not on screen 1.
		if (!overlayPass && GameCanvas.screen != 1) {
			playerSprite.advance();
		}
	}

	/**
	 * Draws only in screen 0: the cursor on this entity on the current level, or else the
	 * selected entity's highlight once until highlightDrawn is cleared.
	 */
	private static void drawEntityHighlight(Graphics g, int idx) {
		if (GameCanvas.screen != 0 || (StageScreen.highlightDrawn || idx != StageScreen.hoverObject) && (GameCanvas.questState[1] != idx || GameCanvas.questState[3] != GameCanvas.currentLocation)) {
			return;
		}
		Sprite objectSprite = StageScreen.objectSprites[idx];
		short[] record = StageScreen.objects[idx];
		g.setClip(0, 25, 176, 174);
		objectSprite.x = record[2] - StageScreen.cameraX + 0 << 8;
		objectSprite.y = record[3] - StageScreen.cameraY + 25 << 8;
		// (box[0] + box[2]) >> 9 halves the 8.8 sum to give the centre in pixels. Example: 1280
		// and 3840 give 10 px, before the questState[7] and [8] offsets are added.
		if (GameCanvas.questState[1] == idx && GameCanvas.questState[3] == GameCanvas.currentLocation && (GameCanvas.infoHidden || GameCanvas.infoUntil > GameCanvas.totalTime)) {
			int[] box = objectSprite.fillBuffer();
			GameUi.drawCursor((box[2] + box[0] >> 9) + GameCanvas.questState[7], (box[1] >> 8) + GameCanvas.questState[8], GameCanvas.questState[1] == StageScreen.hoverObject ? 110 : 103);
		}
		else if (!StageScreen.highlightDrawn && idx == StageScreen.hoverObject) {
			StageScreen.highlightDrawn = true;
			BattleScreen.drawActorHighlight(g, objectSprite, true, false, false, null);
		}
	}

	/**
	 * Draws only on screen 5 with no nextScreen pending and an active action whose attribute 10 is
	 * not 255. The effect borrows the player's sprite set with palette flags[15].
	 */
	private static void drawActionEffect(Graphics g) {
		g.setClip(0, 25, 176, 174);
		if (GameCanvas.screen != 5 || GameCanvas.nextScreen >= 0) {
			return;
		}
		if (StageScreen.activeAction <= 0 || (BattleScreen.readAttribute(StageScreen.activeAction, 10) & 0xFF) == 255) {
			return;
		}
		Sprite effect = GameCanvas.extraActors[0];
		effect.sprite = GameCanvas.actors[0].sprite;
		effect.sprite.currentPalette = GameCanvas.characters[0].flags[15];
		effect.draw(g);
		effect.advance();
	}

	/**
	 * Returns the distance in 8.8. Example: offsets 3 and 4 give sqrt(768² + 1024²) = 1280, that
	 * is 5.0. The sum of squares exceeds int range once dx² + dy² reaches 32768 cells.
	 */
	static int fixedDistance(int x, int y, int x2, int y2) {
		int dx = x - x2 << 8;
		int dy = y - y2 << 8;
		int val = dx * dx + dy * dy;
		val = GloftPSNI.integerSqrt(val);
		return val;
	}

	/**
	 * Compares field 8 of each object with actionTargetKey cast to short. A record that throws is
	 * skipped, and -1 means no match.
	 */
	static int findEntityByKey() {
		short[] data = null;
		for (int k = StageScreen.firstObject; k <= StageScreen.lastObject; k++) {
			try {
				data = StageScreen.objects[k];
				if (data[8] != (short) StageScreen.actionTargetKey) {
					continue;
				}
				return k;
			}
			catch (Exception e) {
			}
		}
		return -1;
	}

	/**
	 * Searches lo through hi inclusive by field 1 and returns the first match or -1.
	 */
	static int findObjectById(int id, int lo, int hi) {
		short[] data = null;
		for (int i = lo; i <= hi; i++) {
			data = StageScreen.objects[i];
			if (data[1] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Converts in place: removes the 25 px view offset, adds the camera, then maps world pixels to
	 * 8.8 grid.
	 */
	private static void screenToGrid(int[] p) {
		p[0] += StageScreen.cameraX - 0;
		p[1] += StageScreen.cameraY - 25;
		StageScreen.worldToGrid(p[0], p[1], p);
	}

	/**
	 * Counts ready units in slots 1-63 standing on the object's footprint, which runs from left
	 * over w cells and from top down over h cells. With any units there, and either more than 3 of
	 * them or a type other than 38, the sprite point for that count is returned. Otherwise points
	 * 0-3 are tried in turn, and the first one on a cell that is not 1 and has no unit bits wins.
	 * Callers pass the result through screenToGrid.
	 */
	static int[] computeEntityDestination(int idx) {
		short[] record = StageScreen.objects[idx];
		short type = record[0];
		short animation = record[4];
		int left = record[6];
		int top = record[7];
		int w = readTableField(type, 1, animation);
		int h = readTableField(type, 2, animation);
		int count = 0;
		for (int j = 1; j < 64; j++) {
			if (GameCanvas.characters[j] == null || !GameCanvas.characters[j].isReady()) {
				continue;
			}
			int tx = GameCanvas.characters[j].position[0] >> 8;
			int ty = GameCanvas.characters[j].position[1] >> 8;
			if (tx >= left && tx < left + w && ty <= top && ty > top - h) {
				count++;
			}
		}
		StageScreen.objectSprites[idx].x = record[2] - StageScreen.cameraX + 0 << 8;
		StageScreen.objectSprites[idx].y = record[3] - StageScreen.cameraY + 25 << 8;
		if (count != 0 && (count > 3 || type != 38)) {
			return StageScreen.objectSprites[idx].getPoint(count);
		}
		for (int boxIndex = 0; boxIndex < 4; boxIndex++) {
			int[] p = StageScreen.objectSprites[idx].getPoint(boxIndex);
			if (p == null) {
				continue;
			}
			screenToGrid(p);
			int cell = StageScreen.getCell(p[0], p[1]);
			if (cell != 1 && (cell & 0xFC00) == 0) {
				// Fetched again because screenToGrid has already rewritten p.
				return StageScreen.objectSprites[idx].getPoint(boxIndex);
			}
		}
		return null;
	}

	/**
	 * Both vectors are scaled to length 256; velocity is the move mapped through isoStepX/isoStepY.
	 * Up-screen picks upAnim, otherwise downAnim; flags 1 mirrors left-facing sprites.
	 */
	static void setFacing(Actor u, int dx, int dy, int upAnim, int downAnim) {
		// The unit's sprite is found through flags[5] as an unsigned slot, and its sequence and
		// mirror flag are set here.
		Sprite sprite = GameCanvas.actors[u.flags[5] & 0xff];
		u.moveVector[0] = dx;
		u.moveVector[1] = dy;
		normalizeVector(u.moveVector);
		u.velocity[0] = dx * StageScreen.isoStepX[0] + dy * StageScreen.isoStepY[0] >> 8;
		u.velocity[1] = dx * StageScreen.isoStepX[1] + dy * StageScreen.isoStepY[1] >> 8;
		normalizeVector(u.velocity);
		if (u.velocity[1] < 0) {
			sprite.setSeq(upAnim);
		}
		else {
			sprite.setSeq(downAnim);
		}
		if (u.velocity[0] < 0) {
			sprite.flags = 1;
		}
		else {
			sprite.flags = 0;
		}
	}

	/**
	 * The target is the centre of the object's anchor cell (+127 in 8.8). Objects 2-4 cells wide
	 * aim half their width along +x and half their height along -y. The player's position is
	 * likewise cut to its cell centre. Example: anchor (5, 9) with w 2 and h 2 gives (1663, 2175).
	 */
	static void turnTowardObject(int idx) {
		Actor u = GameCanvas.characters[0];
		short[] record = StageScreen.objects[idx];
		int x = (record[6] << 8) + 127;
		int y = (record[7] << 8) + 127;
		int animation = record[4];
		int w = readTableField(record[0], 1, animation);
		int h = readTableField(record[0], 2, animation);
		if (w > 1 && w < 5) {
			x += (w << 8) / 2;
			y -= (h << 8) / 2;
		}
		int dx = x - ((u.position[0] & 0xFFFFFF00) + 127);
		int dy = y - ((u.position[1] & 0xFFFFFF00) + 127);
		setFacing(u, dx, dy, 1, 0);
	}

	static void turnToward(Actor u, Actor target, boolean toward) {
		turnTowardPoint(u, target.position[0], target.position[1], toward);
	}

	/**
	 * With toward false the vector is reversed, so the unit turns away from the point.
	 */
	static void turnTowardPoint(Actor u, int x, int y, boolean toward) {
		int x1 = u.position[0];
		int y1 = u.position[1];
		int dx = toward ? x - x1 : x1 - x;
		int dy = toward ? y - y1 : y1 - y;
		setFacing(u, dx, dy, 1, 0);
	}

	/**
	 * Scales to length 256 and leaves a zero vector unchanged. Example: (3, 4) has length 5 and
	 * becomes (153, 204).
	 */
	static void normalizeVector(int[] vec) {
		int lenSq = vec[0] * vec[0] + vec[1] * vec[1];
		int len = GloftPSNI.integerSqrt(lenSq);
		if (len != 0) {
			vec[0] = (vec[0] << 8) / len;
			vec[1] = (vec[1] << 8) / len;
		}
	}

	/**
	 * Returns the first unit in slots 0-63 whose rank equals handle; resetLevel sets rank from
	 * each spawn's field 1.
	 */
	static Actor findHandle(int handle) {
		for (int i = 0; i < 64; i++) {
			if (GameCanvas.characters[i] == null || GameCanvas.characters[i].rank != handle) {
				continue;
			}
			return GameCanvas.characters[i];
		}
		return null;
	}

	/**
	 * Compares references, not contents.
	 */
	static int indexOf(Actor u) {
		for (int i = 0; i < 64; i++) {
			if (GameCanvas.characters[i] == u) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * With chooseDestination, stores the target destination in walkTarget, or the player's position
	 * when none is usable, then snaps there or sets nextScreen 2 and returns false. Otherwise
	 * steps toward it and returns true on arrival.
	 */
	static boolean syncMovement(boolean chooseDestination, boolean snapHome) {
		short[] record = null;
		if (StageScreen.hoverObject >= 0) {
			record = StageScreen.objects[StageScreen.hoverObject];
		}
		if (chooseDestination) {
			Actor u = GameCanvas.characters[0];
			// Attribute 9 of the chosen value picks the target. A non-negative key selects an
			// object by field 8; otherwise hoverObject is used.
			StageScreen.actionTargetKey = BattleScreen.readAttribute(StageScreen.choiceValues[GameCanvas.selection], 9);
			int[] coords = null;
			if (StageScreen.actionTargetKey >= 0) {
				int idx = findEntityByKey();
				coords = computeEntityDestination(idx);
			}
			else {
				coords = computeEntityDestination(StageScreen.hoverObject);
			}
			if (coords == null) {
				StageScreen.walkTarget[0] = u.position[0];
				StageScreen.walkTarget[1] = u.position[1];
			}
			else {
				screenToGrid(coords);
				int cell = StageScreen.getCell(coords[0], coords[1]);
				// The target is used only when its cell is not 1 and isCellBlocked rejects it for
				// slot 0; otherwise the player stays where it is.
				if (cell != 1 && !StageScreen.isCellBlocked(cell, coords[0], coords[1], 0)) {
					StageScreen.walkTarget[0] = coords[0];
					StageScreen.walkTarget[1] = coords[1];
				}
				else {
					StageScreen.walkTarget[0] = u.position[0];
					StageScreen.walkTarget[1] = u.position[1];
				}
			}
			if (snapHome) {
				u.position[0] = StageScreen.walkTarget[0];
				u.position[1] = StageScreen.walkTarget[1];
			}
			else {
				GameCanvas.nextScreen = 2;
			}
			return false;
		}
		else {
			Actor u = GameCanvas.characters[0];
			boolean done = u.stepToward(StageScreen.walkTarget);
			if (done && record != null) {
				// After arrival the player faces the centre of the object's anchor cell, but only
				// when both offsets are nonzero.
				int dx = ((int) record[6] << 8) + 127 - u.position[0];
				int dy = ((int) record[7] << 8) + 127 - u.position[1];
				if (dx != 0 && dy != 0) {
					setFacing(u, dx, dy, 1, 0);
				}
			}
			return done;
		}
	}

	// Tries the diagonal cell on one side of the unit, then the opposite one.
	static int[] findFreeSpotBeside(Actor u, int selfIndex, boolean plusXFirst) {
		int[] pos = null;
		int signX = plusXFirst ? 1 : -1;
		int signY = plusXFirst ? 1 : -1;
		int x = u.position[0];
		int y = u.position[1];
		pos = new int[]{x + signX * 160, y - signY * 160};
		int cell = StageScreen.getCell(pos[0], pos[1]);
		boolean occupied = cell == 1 || StageScreen.isCellBlocked(cell, pos[0], pos[1], selfIndex);
		if (!occupied) {
			return pos;
		}
		pos[0] = x - signX * 160;
		pos[1] = y + signY * 160;
		cell = StageScreen.getCell(pos[0], pos[1]);
		occupied = cell == 1 || StageScreen.isCellBlocked(cell, pos[0], pos[1], selfIndex);
		if (!occupied) {
			return pos;
		}
		return null;
	}

	/**
	 * Runs once per frame. targetAnimDelay counts down to 0, which starts targetAnim on the target
	 * and, on screen 9, places an effect from condData byte 9. The delay then becomes -1, which
	 * waits for the target's sequence to end before setting actionStarted and sequence 0.
	 * Separately, actionDone is set when the player's sequence ends.
	 */
	static void updateInteraction() {
		Sprite player = GameCanvas.actors[0];
		if (!StageScreen.actionStarted) {
			Actor target = GameCanvas.characters[StageScreen.targetCharacter];
			Sprite targetSprite = GameCanvas.actors[target.flags[5]];
			if (StageScreen.targetAnimDelay == 0) {
				targetSprite.anim = -1;
				targetSprite.setSeq(StageScreen.targetAnim);
				StageScreen.targetAnimDelay = -1;
				if (GameCanvas.screen == 9) {
					int entryOffset = Actor.condEntryOffset(StageScreen.actionId, StageScreen.actionVariant);
					int effectAnim = Actor.condData[entryOffset + 9] & 0xff;
					if (effectAnim != 255) {
						Actor.selectedUnit = target;
						GameCanvas.uiActors[12].setSeq(effectAnim);
						GameCanvas.uiActors[12].flags = 0;
						placeEffect(GameCanvas.uiActors[12], targetSprite, player.x > targetSprite.x);
					}
				}
			}
			else if (StageScreen.targetAnimDelay == -1) {
				if (targetSprite.isAtEnd()) {
					StageScreen.actionStarted = true;
					targetSprite.anim = -1;
					targetSprite.setSeq(0);
				}
			}
			else {
				StageScreen.targetAnimDelay--;
			}
		}
		if (!StageScreen.actionDone && player.isAtEnd()) {
			StageScreen.actionDone = true;
			player.anim = -1;
			player.setSeq(0);
		}
	}

	/**
	 * Offsets are in 8.8. The effect sits 70 px above the anchor (17920) and 10 px (2560) to one
	 * side: right and mirrored when flip is set, left otherwise.
	 */
	static void placeEffect(Sprite effect, Sprite anchor, boolean flip) {
		effect.x = anchor.x;
		effect.y = anchor.y - 12800 - 5120;
		if (flip) {
			effect.x -= -2560;
			effect.flags = 1;
			return;
		}
		effect.x -= 2560;
		effect.flags = 0;
	}

	// Moves the player next to the unit when it is adjacent and turns the unit towards the player.
	static boolean approachUnit(Actor u) {
		Actor player = GameCanvas.characters[0];
		// The side the player already occupies is tried first: plus x when the player is to the
		// right of the unit.
		int[] slot = findFreeSpotBeside(u, indexOf(player), player.position[0] > u.position[0]);
		boolean moved = false;
		// The move happens only when a free spot exists and the player is within one cell of the
		// unit on both axes. The player is placed there at once, and walkTarget matches so no walk
		// follows.
		if (slot != null && Math.abs((player.position[0] >> 8) - (u.position[0] >> 8)) <= 1
				&& Math.abs((player.position[1] >> 8) - (u.position[1] >> 8)) <= 1) {
			StageScreen.walkTarget[0] = slot[0];
			StageScreen.walkTarget[1] = slot[1];
			player.position[0] = slot[0];
			player.position[1] = slot[1];
			moved = true;
		}
		turnToward(u, player, true);
		return moved;
	}

	/**
	 * Clears every image and every palette row but leaves the imageCache array itself.
	 */
	private static void releaseImages(SpriteFont data) {
		if (data != null && data.imageCache != null) {
			for (int i = data.imageCache.length - 1; i >= 0; i--) {
				if (data.imageCache[i] != null) {
					for (int j = data.imageCache[i].length - 1; j >= 0; j--) {
						data.imageCache[i][j] = null;
					}
					data.imageCache[i] = null;
				}
			}
		}
	}

	/**
	 * Units other than slot 0 without tileKey are released and removed; spawned ones stay with
	 * counters zeroed.
	 */
	static void releaseLevelResources() {
		Sprite sprite = null;
		// Images are freed for every unit, player included, before any slot is cleared.
		for (int i = 63; i >= 0; i--) {
			if (GameCanvas.characters[i] == null) {
				continue;
			}
			sprite = GameCanvas.actors[GameCanvas.characters[i].flags[5]];
			releaseImages(sprite.sprite);
		}
		releaseImages(GameCanvas.bodySprites[0]);
		releaseImages(GameCanvas.bodySprites[1]);
		GameCanvas.extraActors[0].sprite = null;
		for (int i = 1; i < 64; i++) {
			Actor u = GameCanvas.characters[i];
			if (u == null) {
				continue;
			}
			if (u.tileKey == null) {
				u.release();
				GameCanvas.characters[i] = null;
			}
			else {
				// Units that stay keep their slot but start the level with every pathState counter
				// at 0.
				for (int j = 0; j < u.pathState.length; j++) {
					u.pathState[j] = 0;
				}
			}
		}
		for (int i = 0; i < GameCanvas.partSprites.length; i++) {
			if (GameCanvas.partSprites[i] == null) {
				continue;
			}
			for (int j = 0; j < GameCanvas.partSprites[i].length; j++) {
				releaseImages(GameCanvas.partSprites[i][j]);
			}
		}
	}

	// Places the stage's units from the spawn entries; the second pass creates units that are missing.
	static void resetLevel() {
		Actor u = null;
		short type = 0;
		int slot = 0;
		boolean firstMet = false;
		boolean secondMet = false;
		StageScreen.followerPlaced = false;
		// Palette slot counters restart, the player is placed first with size 7 + stats[0] * 2,
		// and then the counter for the player's gender starts at 1.
		Actor.nextPaletteSlot[0] = Actor.nextPaletteSlot[1] = 0;
		GameCanvas.characters[0].placeUnit(7 + GameCanvas.characters[0].stats[0] * 2, 0, true);
		Actor.nextPaletteSlot[GameCanvas.gender] = 1;
		for (int i = 0; i < 64; i++) {
			if (GameCanvas.characters[i] == null) {
				continue;
			}
			// Every unit is hidden with flags[1] cleared. flags[19] survives only for slot
			// stageState[25]. Non-player ranks become -1, so findHandle finds only units this
			// reset places.
			if (StageScreen.stageState[25] != i) {
				GameCanvas.characters[i].flags[19] = 0;
			}
			GameCanvas.characters[i].flags[1] = 0;
			GameCanvas.characters[i].visible = false;
			if (i <= 0) {
				continue;
			}
			GameCanvas.characters[i].rank = -1;
		}
		// Pass 0 places units that exist; pass 1 creates units for entries that found none (slot
		// 64).
		for (int i = 0; i < 2; i++) {
			for (int j = StageScreen.firstSpawn; j <= StageScreen.lastSpawn; j++) {
				type = StageScreen.objects[j][0];
				// Only types 74 and 75 (spawns) and 77 (follower) are handled.
				if (type != 75 && type != 74 && type != 77) {
					continue;
				}
				// The follower in slot stageState[26] is moved to this object's cell in pass 0
				// only. pendingMessage 557 is set the first time, while its flags[19] is still 0.
				if (type == 77) {
					if (StageScreen.stageState[26] <= 0 || i != 0) {
						continue;
					}
					u = GameCanvas.characters[StageScreen.stageState[26]];
					StageScreen.getObjectCell(j, u.position);
					u.setPosition(u.position[0], u.position[1]);
					u.flags[4] = u.flags[2];
					u.setRoute(0, -1, -1);
					u.placeUnit(7 + u.stats[0] * 2, StageScreen.stageState[26], true);
					if (u.flags[19] == 0) {
						StageScreen.pendingMessage = 557;
					}
					u.flags[19] = 1;
					u.flags[1] = 1;
					u.flags[12] = 0;
					u.done = false;
					StageScreen.followerPlaced = true;
				}
				else {
					short firstCondition = StageScreen.objects[j][10];
					short secondCondition = StageScreen.objects[j][11];
					// Condition values below 2 always hold; others are tested with
					// checkCondition(value - 2).
					firstMet = firstCondition >= 2 && !Actor.checkCondition(firstCondition - 2, null, false) ? false : true;
					secondMet = secondCondition >= 2 && !Actor.checkCondition(secondCondition - 2, null, false) ? false : true;
					if (!firstMet || !secondMet) {
						continue;
					}
					// Field 5 below 57 is a fixed slot, reused only when that unit exists with a
					// tileKey. A unit there with targetIndex -2 while labelCount is positive is
					// skipped. Otherwise slot 64 means not found, as it does when the 57-63 search
					// finds no tileKey matching this stage and spawn index j.
					if (StageScreen.objects[j][5] < 57) {
						u = GameCanvas.characters[StageScreen.objects[j][5]];
						if (u != null && u.tileKey != null) {
							slot = StageScreen.objects[j][5];
							if (GameCanvas.characters[slot].targetIndex == -2 && GameCanvas.labelCount > 0) {
								continue;
							}
						}
						else {
							slot = 64;
						}
					}
					else {
						for (slot = 57; slot < 64; slot++) {
							if (GameCanvas.characters[slot] == null) {
								continue;
							}
							if (GameCanvas.characters[slot].tileKey != null && GameCanvas.characters[slot].tileKey[0] == StageScreen.currentStage && (GameCanvas.characters[slot].tileKey[1] & 0xFF) == j) {
								break;
							}
						}
					}
					if (slot != 64) {
						// Pass 0 updates existing units, except the one in slot stageState[25].
						if (i == 0 && slot != StageScreen.stageState[25]) {
							u = GameCanvas.characters[slot];
							u.flags[1] = 1;
							u.rank = StageScreen.objects[j][1];
							u.walking = false;
							u.flags[14] = (byte) j;
							u.flags[3] = 0;
							u.flags[18] = -1;
							// A unit arriving from another location takes the spawn position and
							// route. A unit already here keeps its place and resumes route
							// flags[2], with route 61 or route anim 6 or 7 replaced by 20, and
							// facing taken from its sprite's flip.
							if (u.targetIndex != GameCanvas.currentLocation) {
								// A unit at level -2 while labelCount is positive keeps its
								// position.
								if (GameCanvas.labelCount <= 0 || u.targetIndex != -2) {
									StageScreen.worldToGrid(StageScreen.objects[j][2], StageScreen.objects[j][3], u.position);
								}
								u.targetIndex = GameCanvas.currentLocation;
								u.flags[20] = (byte) StageScreen.objects[j][8];
								u.setRoute(StageScreen.objects[j][4], StageScreen.objects[j][6], -1);
							}
							else {
								int routeAnim = u.flags[11] & 0xFF;
								int route = u.flags[2];
								if (route == 61 || routeAnim == 6 || routeAnim == 7) {
									route = 20;
								}
								int flipped = (GameCanvas.actors[u.flags[5] & 0xFF].flags & 1) != 0 ? 1 : 0;
								u.setRoute(route, flipped, -1);
							}
							u.setPosition(u.position[0], u.position[1]);
							u.flags[4] = -1;
							u.placeUnit(7 + u.stats[0] * 2, slot, true);
						}
					}
					else if (i == 1) {
						// Pass 1 creates the missing unit, in the fixed slot or the first empty
						// slot from 57. Only fixed-slot units get a tileKey.
						slot = StageScreen.objects[j][5] < 57 ? StageScreen.objects[j][5] : 57;
						if (slot == 57) {
							for (; slot < 64; slot++) {
								if (GameCanvas.characters[slot] == null) {
									break;
								}
							}
						}
						int spawnId = StageScreen.objects[j][5];
						u = new Actor(-1, slot, spawnId, false, true);
						if (spawnId < 57) {
							u.initTileKey();
						}
						u.rank = StageScreen.objects[j][1];
						u.flags[20] = (byte) StageScreen.objects[j][8];
						u.walking = false;
						u.flags[14] = (byte) j;
						GameCanvas.characters[slot] = u;
						u.flags[6] = (byte) slot;
						StageScreen.worldToGrid(StageScreen.objects[j][2], StageScreen.objects[j][3], u.position);
						u.setPosition(u.position[0], u.position[1]);
						u.targetIndex = GameCanvas.currentLocation;
						u.setRoute(StageScreen.objects[j][4], StageScreen.objects[j][6], -1);
					}
				}
			}
		}
		// Pairs are relinked for all units, then sprite sets are loaded.
		linkPairedUnits(-1);
		Actor.loadSpriteSets(true);
	}

	// Links units that use a paired action with the unit standing on a neighbouring diagonal cell.
	static void linkPairedUnits(int idx) {
		for (int i = 1; i < 64; i++) {
			Actor u = GameCanvas.characters[i];
			if (u != null && u.isReady()) {
				// The partner is looked for in the unit bits of the cell at (+1, -1), then at (-1,
				// +1).
				int xx = u.position[0] & 0xFFFFFF00;
				int yy = u.position[1] & 0xFFFFFF00;
				int route = u.flags[2] & 0xFF;
				int partnerRoute;
				// routeRecords entries are five bytes from offset 1; byte 2 is the partner route
				// (255 none), byte 3 a percentage.
				if ((partnerRoute = StageScreen.routeRecords[1 + route * 5 + 2] & 0xFF) != 255) {
					Actor partner = null;
					int partnerIndex = (StageScreen.getCell(xx + 256, yy - 256) & 0xFC00) >> 10;
					if (partnerIndex != 0) {
						partner = GameCanvas.characters[partnerIndex];
					}
					else {
						partnerIndex = (StageScreen.getCell(xx - 256, yy + 256) & 0xFC00) >> 10;
						if (partnerIndex != 0) {
							partner = GameCanvas.characters[partnerIndex];
						}
					}
					if (partner == null) {
						continue;
					}
					// idx -1 links every pair; otherwise only pairs where either side has flags[6]
					// equal to idx.
					if (idx == -1 || (u.flags[6] & 0xFF) == idx || (partner.flags[6] & 0xFF) == idx) {
						int percent = StageScreen.routeRecords[1 + route * 5 + 3] & 0xFF;
						// The partner is offset by percent of a cell on each axis, and its sprite
						// is moved left by 32 * percent / 200 px. Example: 50 gives 127 in 8.8 and
						// 2048 in 8.8, that is 8 px. flags[12] records each one's partner slot.
						int offset = 255 * percent / 100;
						partner.setPosition(u.position[0] + offset, u.position[1] - offset);
						u.setRoute(route, 0, partnerRoute);
						partner.setRoute(partnerRoute, 1, route);
						if (partner.sprite != null) {
							partner.sprite.x -= (32 * percent << 8) / 200;
						}
						u.flags[12] = partner.flags[6];
						partner.flags[12] = u.flags[6];
					}
				}
			}
		}
	}

	// Returns the offset in the event table after skipping groups, or of an entry of the target group.
	static int findMenuOffset(int skipGroups, int targetIndex) {
		int idx = 0;
		do {
			int count = StageScreen.interactionData[idx + 3] & 0xFF;
			int r = 0;
			if (skipGroups != 0 || targetIndex != -1) {
				idx += 4;
				for (; r < count; r++) {
					if (skipGroups == 0 && targetIndex != -1 && r == targetIndex) {
						return idx;
					}
					int count2 = StageScreen.interactionData[idx + 5] & 0xFF;
					int points = StageScreen.interactionData[idx + 6] & 0xFF;
					idx += 7;
					idx += points * 4;
					for (int c = count2; c > 0; c--) {
						idx += 4;
						idx += 1 + (StageScreen.interactionData[idx] & 0xFF) * 4;
					}
				}
				skipGroups--;
			}
		}
		while (skipGroups > 0 || skipGroups >= 0 && targetIndex != -1);
		return idx;
	}

	/**
	 * findMenuOffset reads interactionData, so this must run before it.
	 */
	static void loadInteractionData() {
		StageScreen.interactionData = GloftPSNI.loadEntry(1);
	}

	static void loadRouteRecords() {
		StageScreen.routeRecords = GloftPSNI.loadEntry(3);
	}

	static void loadInteractionIndex() {
		StageScreen.interactionIndex = GloftPSNI.loadEntry(2);
	}

	/**
	 * interactionIndex starts with a count byte and then 2-byte little-endian offsets for idx 1 to
	 * that count, so idx is 1-based. Example: bytes 0x34 0x01 give 308. From one byte past that
	 * offset it skips subIdx items, or the byte after the table when subIdx is negative. An item
	 * is its tag byte plus 1 byte for low bits 0, 2 bytes for 1, and (tag >> 2) & 63 bytes for 2.
	 */
	static int computeTableOffset(int idx, int subIdx) {
		int pos = StageScreen.interactionIndex[1 + (idx - 1) * 2] & 0xFF | (StageScreen.interactionIndex[1 + (idx - 1) * 2 + 1] & 0xFF) << 8;
		int total = StageScreen.interactionIndex[0] & 0xFF;
		int baseEnd = StageScreen.interactionIndex[1 + total * 2] & 0xFF;
		pos++;
		int count = subIdx;
		if (subIdx < 0) {
			count = baseEnd;
		}
		for (int i = 0; i < count; i++) {
			int b = StageScreen.interactionIndex[pos++];
			int t = b & 0x03;
			if (t == 0) {
				pos += 1;
			}
			else if (t == 1) {
				pos += 2;
			}
			else if (t == 2) {
				pos += (b & 0xFC) >> 2;
			}
		}
		return pos;
	}

	/**
	 * Slots below 57 map to themselves; higher ids are matched against flags[13] of slots 57-63,
	 * and -1 means none.
	 */
	static int resolveSpawnIndex(int idx) {
		if (idx < 57) {
			return idx;
		}
		for (int i = 57; i < 64; i++) {
			if (GameCanvas.characters[i] == null || GameCanvas.characters[i].flags[13] != idx) {
				continue;
			}
			return i;
		}
		return -1;
	}
}
