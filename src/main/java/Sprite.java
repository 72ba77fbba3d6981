/**
 * 精灵对象类，支持主体及头部绘制
 */
public final class Sprite
{
	/**
	 * Raised by each constructor; release does not lower it.
	 */
	private static int instanceCount = 0;
	private PieceSprite  bodyPart;
	/**
	 * Only the two-index constructor sets the head, so drawSide(false, ...) and hideParts need
	 * that constructor.
	 */
	private PieceSprite  headPart;
	/**
	 * Set by record 0; setMode acts only on the values 1 and 2.
	 */
	private short    baseId;
	/**
	 * -1 means no visibility was read from data; 0 or 1 is the value from record 5, which
	 * reset restores.
	 */
	private byte     savedVisibility;
	public int  kind;
	public int  currentFrame;
	/**
	 * Fixed point with 8 fraction bits: setX(5) stores 1280 and getX returns 5.
	 */
	private int  posXFixed;
	private int  posYFixed;
	/**
	 * Only reset writes the speeds.
	 */
	private int  velX;
	private int  velY;

	public Sprite()
	{
		this.savedVisibility = -1;
		this.currentFrame = -1;
		++Sprite.instanceCount;
	}

	public Sprite(final int bodyIndex)
	{
		this.savedVisibility = -1;
		this.currentFrame = -1;
		++Sprite.instanceCount;
		this.bodyPart = createPart(bodyIndex);
	}

	public Sprite(final int bodyIndex, final int headIndex)
	{
		this.savedVisibility = -1;
		this.currentFrame = -1;
		++Sprite.instanceCount;
		this.bodyPart = createPart(bodyIndex);
		this.headPart = createPart(headIndex);
	}

	public Sprite(final DataReader dataReader)
	{
		this.savedVisibility = -1;
		this.currentFrame = -1;
		++Sprite.instanceCount;
		this.readData(dataReader);
	}

	/**
	 * Only the body is copied. The last step overwrites whatever frame setFrame and advance
	 * left with the source body's frame.
	 */
	public Sprite(final Sprite sprite, final int bodyFrame)
	{
		this.savedVisibility = -1;
		this.currentFrame = -1;
		++Sprite.instanceCount;
		// The part is built directly rather than through createPart, so reserve and prepare are
		// not called for this index.
		this.bodyPart = new PieceSprite(sprite.bodyPart.index);
		this.setPlaying(true);
		this.setFrame(bodyFrame);
		// advance steps the body only when it is visible, which setPlaying(true) has just ensured.
		this.advance();
		this.reset();
		this.bodyPart.frame = sprite.bodyPart.frame;
	}

	public final int getBodyIndex()
	{
		return this.bodyPart.index;
	}

	/**
	 * Zeroes position, speed and part offsets, then restores the body visibility recorded in data
	 * when savedVisibility is 0 or 1.
	 */
	public final void reset()
	{
		this.posXFixed = 0;
		this.velX = 0;
		this.posYFixed = 0;
		this.velY = 0;
		if (this.bodyPart != null)
		{
			this.bodyPart.offsetX = 0;
			this.bodyPart.offsetY = 0;
		}
		if (this.headPart != null)
		{
			this.headPart.offsetX = 0;
			this.headPart.offsetY = 0;
		}
		if (this.savedVisibility != -1)
		{
			this.bodyPart.visible = (this.savedVisibility == 1);
		}
	}

	/**
	 * Layout: an unsigned byte body index, a short record count, then a tag byte plus payload for
	 * each record. Tags 1 and 2 skip a short, tags 3, 4, 8, 9 and 10 skip a byte, and unknown tags
	 * consume no payload.
	 */
	private void readData(final DataReader dataReader)
	{
		this.bodyPart = createPart(dataReader.readByte() & 0xFF);
		this.bodyPart.frame = 0;
		short count = dataReader.readShort();
		// Runs exactly count times; zero or a negative count reads no records.
		while (--count >= 0)
		{
			switch (dataReader.readByte())
			{
				case 0:
				{
					this.baseId = dataReader.readShort();
					continue;
				}
				case 5:
				{
					final boolean visibleFlag = dataReader.readBoolean();
					this.savedVisibility = (byte) (visibleFlag ? 1 : 0);
					this.setPlaying(visibleFlag);
					continue;
				}
				case 6:
				{
					// The stored pixel value is converted to fixed point.
					this.posXFixed = dataReader.readShort() << 8;
					continue;
				}
				case 7:
				{
					this.posYFixed = dataReader.readShort() << 8;
					continue;
				}
				case 11:
				{
					this.bodyPart.frame = dataReader.readByte();
					continue;
				}
				case 12:
				{
					this.kind = dataReader.readInt();
					continue;
				}
				case 13:
				{
					this.currentFrame = dataReader.readByte();
					this.setFrame(this.currentFrame);
					continue;
				}
				case 14:
				{
					// Any nonzero flip byte is stored as 1.
					this.bodyPart.flip = (byte) ((dataReader.readByte() == 0) ? 0 : 1);
					continue;
				}
				case 1:
				{
					dataReader.readShort();
					continue;
				}
				case 2:
				{
					dataReader.readShort();
					continue;
				}
				case 3:
				{
					dataReader.readByte();
					continue;
				}
				case 4:
				{
					dataReader.readByte();
					continue;
				}
				case 8:
				{
					dataReader.readByte();
					continue;
				}
				case 9:
				{
					dataReader.readByte();
					continue;
				}
				case 10:
				{
					dataReader.readByte();
					continue;
				}
				default:
				{
					continue;
				}
			}
		}
	}

	/**
	 * Records the sequence for getFrame before passing it to the body.
	 */
	public final void setFrame(final int sequence)
	{
		this.currentFrame = sequence;
		this.bodyPart.setFrame(sequence);
	}

	/**
	 * Unlike updateParts, this needs a non-null body.
	 */
	public final void advance()
	{
		if (!this.bodyPart.visible)
		{
			return;
		}
		this.bodyPart.update();
	}

	public final void updateParts()
	{
		if (this.bodyPart != null && this.bodyPart.visible)
		{
			this.bodyPart.update();
		}
		if (this.headPart != null && this.headPart.visible)
		{
			this.headPart.update();
		}
	}

	public final int getX() {
		return this.posXFixed >> 8;
	}

	public final int getY() {
		return this.posYFixed >> 8;
	}

	/**
	 * Draws the body at the current pixel position offset by (dx, dy).
	 */
	public final void drawAt(final int dx, final int dy)
	{
		this.bodyPart.drawAt(dx + (this.posXFixed >> 8), dy + (this.posYFixed >> 8));
	}

	/**
	 * The offsets are ignored; a false body argument draws the head, which must exist.
	 */
	public final void drawSide(final boolean body, final int unusedX, final int unusedY)
	{
		if (body)
		{
			this.bodyPart.drawAt(this.posXFixed >> 8, this.posYFixed >> 8);
			return;
		}
		this.headPart.drawAt(this.posXFixed >> 8, this.posYFixed >> 8);
	}

	/**
	 * Reserves and prepares the index, then makes the part visible and steps it once at frame 0 so
	 * it holds a ready frame.
	 */
	private static PieceSprite createPart(final int index)
	{
		final PieceSprite part = new PieceSprite(index);
		PieceSprite.reserve(index);
		PieceSprite.prepare();
		part.visible = true;
		part.setFrame(0);
		part.update();
		return part;
	}

	public final void setPlaying(final boolean visible)
	{
		this.bodyPart.visible = visible;
	}

	public final boolean isBodyVisible()
	{
		return this.bodyPart.visible;
	}

	/**
	 * Hides both parts whatever the arguments are, so both parts must exist.
	 */
	public final void hideParts(final boolean unusedBody, final boolean unusedHead)
	{
		this.bodyPart.visible = false;
		this.headPart.visible = false;
	}

	public final boolean isActive()
	{
		return this.bodyPart.visible;
	}

	/**
	 * Mode 1 shows baseId 1 and hides baseId 2. Mode 2 hides baseId 1 and shows baseId 2. Other
	 * baseIds keep their state in modes 1 and 2, and any other mode shows the body
	 * unconditionally.
	 */
	public final void setMode(final int mode)
	{
		switch (mode)
		{
			case 1:
			{
				if (this.baseId == 1)
				{
					this.bodyPart.visible = true;
				}
				if (this.baseId == 2)
				{
					this.bodyPart.visible = false;
				}
				return;
			}
			case 2:
			{
				if (this.baseId == 1)
				{
					this.bodyPart.visible = false;
				}
				if (this.baseId != 2) {
					return;
				}
                break;
			}
		}
		this.bodyPart.visible = true;
	}

	/**
	 * Frees each reserved index and drops the parts; methods that use the body without a null
	 * check need a new body afterwards.
	 */
	public final void release()
	{
		if (this.bodyPart != null)
		{
			PieceSprite.free(this.bodyPart.index);
		}
		this.bodyPart = null;
		if (this.headPart != null)
		{
			PieceSprite.free(this.headPart.index);
		}
		this.headPart = null;
	}

	public final void setX(final int x)
	{
		this.posXFixed = x << 8;
	}

	public final void setPosition(final int x, final int y)
	{
		this.posXFixed = x << 8;
		this.posYFixed = y << 8;
	}

	public final void setY(final int y)
	{
		this.posYFixed = y << 8;
	}

	/**
	 * Only the vertical position moves; dx is not applied.
	 */
	public final void moveBy(final int dx, final int dy)
	{
		this.posYFixed += dy << 8;
	}

	public final int getFrameCount()
	{
		return this.bodyPart.frameCount;
	}

	/**
	 * The sequence id last given to setFrame (or record 13), -1 if none.
	 */
	public final int getFrame()
	{
		return this.currentFrame;
	}
}
