/*
 * Holds one drawable instance of a shared SpriteFont, storing position in 8.8 fixed point and
 * tracking the current sequence, frame and frame timer. The signs of frameTime, anim and frame
 * choose between three SpriteFont draw and bounds calls. advance steps the timer, and the parent
 * chain offsets positions when drawing.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {

    // position in 8-bit fixed point
    int x;
    int y;
    int flags;
    SpriteFont sprite;
    int anim;
    int frame;
    int frameTime;
    int[] rect;
    Sprite parent;
    
    Sprite() { }

    /**
     * Pixel coordinates are shifted into fixed point, so x=5 is stored as 1280.
     */
    Sprite(SpriteFont sprite, int x, int y, Sprite parent) {
    	super();
        this.x = x << 8;
        this.y = y << 8;
        this.sprite = sprite;
        this.rect = new int[4];
        this.parent = parent;
    }
    
    /**
     * Frame and timer reset only on a real change, so passing the same sequence on every draw
     * keeps playback running.
     */
    final void setSeq(int anim) {
		if (anim != this.anim) {
		    this.anim = anim;
		    frame = 0;
		    frameTime = 0;
		}
    }
    
    /**
     * Clamps an out-of-range anim as a side effect. The frame count is the low byte of the animIds
     * entry, and a zero-duration last frame counts as ended at once.
     */
    final boolean isAtEnd() {
    	if (anim < 0) return true;
    	if (anim >= sprite.animIds.length) { anim = sprite.animIds.length - 1;}
    	if (frame != (sprite.animIds[anim] & 255) - 1) return false;
    	int duration = sprite.frameDuration(anim, frame);
    	if (duration != 0 && frameTime != duration - 1) return false;
		return true;
    }
    
    final int totalFrames(int anim) {
		int total = 0;
		for (int i = 0, count = (sprite.animIds[anim] & 255) ; i < count ; ++i) { total += sprite.frameDuration(anim, i); }
		return total;
    }
    
    final void draw(Graphics g, int px, int py, int seq) {
		setSeq(seq);
		// frameTime >= 0 draws a timed sequence frame. Otherwise anim >= 0 draws a whole sequence
		// frame, and otherwise frame >= 0 draws a lone sprite.
		if (frameTime >= 0) {
		    sprite.drawSpriteTransformed(g, anim, frame, px, py, flags, 0, 0);
		} else if (anim >= 0) {
		    sprite.drawFrame(g, anim, px, py, flags);
		} else if (frame >= 0) {
		    sprite.drawSprite(g, frame, px, py, flags, 0, 0);
		}
    }
    
    final void draw(Graphics g) {
		if (sprite == null) {
		    return;
		} else {
		    int px = x;
		    int py = y;
		    Sprite node = parent;
		    // positions are relative to the parent chain
		    while (node != null) {
				px += node.x;
				py += node.y;
				node = node.parent;
		    }
	
		    // Parent offsets are summed before dropping the fraction: 1280 plus 640 gives 1920,
		    // which becomes 7.
		    px = (px >> 8) + 0;
		    py = (py >> 8) + 0;
		    if (frameTime >= 0) {
				sprite.drawSpriteTransformed(g, anim, frame, px, py, flags, 0, 0);
		    } else if (anim >= 0) {
				sprite.drawFrame(g, anim, px, py, flags);
		    } else if (frame >= 0) {
				sprite.drawSprite(g, frame, px, py, flags, 0 ,0);
		    }
		}
    }
    
    final int[] getPoint(int pointIndex) {
    	int[] point = new int[2];
    	point[0] = x >> 8;
    	point[1] = y >> 8;
    	point = sprite.pointPosition(anim, frame, point, flags, pointIndex);
    	return point;
    }

    /**
     * With duration 3, frameTime goes 1, 2, then resets to 0 and the frame advances, wrapping to 0
     * after the last frame.
     */
    final void advance() {
		if (sprite == null) return;
		if (frameTime < 0) return;
		
		int duration = sprite.frameDuration(anim, frame);
		if (duration == 0) return;
		++frameTime;
		if (duration > frameTime) return;
		frameTime = 0;
		++frame;
		if (frame >= (sprite.animIds[anim] & 255)) { frame = 0; }
    }

    /**
     * The same rect array is returned every call, filled from raw fixed-point x and y without
     * parent offsets.
     */
    final int[] fillBuffer() {
		if (rect == null) { rect = new int[4]; }
		if (sprite != null) {
			if (frameTime >= 0) {
				sprite.computeFrameRect(rect, anim, frame, x, y, flags, 0, 0);
			}
			else if (anim >= 0) {
				sprite.computeImageRect(rect, anim, x, y);
			}
			else if (frame >= 0) {
				sprite.computeSpriteRect(rect, frame, x, y, flags, 0, 0);
			}
		}
		return rect;
    }
}
