/*
 * Runs a timed splash sequence as a state machine driven by repeated update then paint calls:
 * update stamps frameStart, requests a repaint and moves state, frameIndex and timers, while paint
 * draws the current state and then sleeps so each frame lasts at least 100 ms. State -2 shows each
 * logo from a resource pack for about two seconds, then state -1 waits for LoadProgress.done
 * before endSplash clears the canvas's splashActive flag. The other states fade in, flicker and
 * layer images loaded on demand into frameImages. The pack index, icon and fade counters are
 * static and shared by all instances.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoSplash
{
	/**
	 * Seven slots: slots 0 to 5 hold layers that are swapped as the state changes, and slot 6
	 * holds the image that renderVignette repeats.
	 */
	private Image[] frameImages;
	private static DataInputStream packStream;
	private static int[] resourceSizes;
	private Image[] logoImages;
	private int logoCount;
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private long introStart;
	private static int[] bgColors;
	/**
	 * -2 cycles logos, -1 waits for loading, 0 to 5 are animation steps and 9 draws a loading bar.
	 */
	private int state;
	private int repeatCount;
	private boolean blinkOn;
	private int frameIndex;
	private long frameStart;
	/**
	 * Set at the end of each paint and read by update, so timing in state -2 lags by one paint.
	 */
	private long now;
	/**
	 * In state 2 this lifts the sprite's bottom edge; in state 3 it is the height of the top and
	 * bottom bars.
	 */
	private int bounceOffset;
	private boolean visible;
	private boolean finished;
	private int timer;
	/**
	 * Index of the backdrop slot drawn in state 2.
	 */
	private int pose;
	private static Image iconImage;
	private static int fadeTick;
	private static int fadeAlpha;
	private short[] spritePositions;
	private byte[] spriteFlags;
	/**
	 * Starts in state -2 only when PurchaseScreen.channel (the logo count) is positive, otherwise goes
	 * straight to -1.
	 * The icon is shared by all instances and loaded once; a failed load leaves it null.
	 */
	public LogoSplash()
	{
		this.frameImages = new Image[7];
		this.state = -2;
		this.repeatCount = 0;
		this.introStart = 0L;
		this.visible = true;
		this.finished = false;
		this.timer = 0;
		this.pose = 0;
		this.logoCount = PurchaseScreen.channel;
		if (this.logoCount > 0)
		{
			this.loadPack();
		}
		else
		{
			this.state = -1;
		}
		if (LogoSplash.iconImage == null)
		{
			try
			{
				LogoSplash.iconImage = Image.createImage("/icond.png");
			}
			catch (final Exception ex) {}
		}
	}
	/**
	 * Reads the pack header: a short base offset, a short entry count, then for each entry a UTF
	 * name, an int offset stored with the base added, and a short byte size. Any earlier stream is
	 * closed first. logoImages is sized by the count read so far, so a failure before the count
	 * leaves it empty; each logo<i>.png that fails to load stays null.
	 */
	private void loadPack()
	{
		int count = 0;
		try
		{
			if (LogoSplash.packStream != null)
			{
				LogoSplash.packStream.close();
			}
			LogoSplash.packStream = new DataInputStream(this.getClass().getResourceAsStream("/logo.pak"));
			final short baseOffset = LogoSplash.packStream.readShort();
			LogoSplash.resourceNames = new String[count = LogoSplash.packStream.readShort()];
			LogoSplash.resourceOffsets = new int[count];
			LogoSplash.resourceSizes = new int[count];
			for (int i = 0; i < count; ++i)
			{
				LogoSplash.resourceNames[i] = LogoSplash.packStream.readUTF();
				LogoSplash.resourceOffsets[i] = LogoSplash.packStream.readInt() + baseOffset;
				LogoSplash.resourceSizes[i] = LogoSplash.packStream.readShort();
			}
			LogoSplash.packStream.close();
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
		this.logoImages = new Image[count];
		try
		{
			for (int i = 0; i < count; ++i)
			{
				try
				{
					final byte[] resource = readResource(new StringBuffer().append("logo").append(i).append(".png").toString());
					this.logoImages[i] = Image.createImage(resource, 0, resource.length);
				}
				catch (final Exception ignored) {}
			}
		}
		catch (final Exception ignored) {}
		this.frameIndex = 0;
	}
	/**
	 * Finds the name by linear search and reads exactly its recorded size from the separate
	 * resource "/_<index>", undoing the shift on the first byte. Returns null for an unknown name;
	 * packStream is null after a read.
	 */
	private static byte[] readResource(final String name) throws IOException
	{
		for (int i = 0; i < LogoSplash.resourceNames.length; ++i)
		{
			if (name.equals(LogoSplash.resourceNames[i]))
			{
				LogoSplash.packStream = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/_").append(i).toString()));
				final byte[] data = new byte[LogoSplash.resourceSizes[i]];
				LogoSplash.packStream.readFully(data);
				LogoSplash.packStream.close();
				LogoSplash.packStream = null;
				// the first byte is stored shifted by 8
				data[0] -= 8;
				return data;
			}
		}
		return null;
	}
	/**
	 * Drops logo references so they can be collected; logoImages must hold at least logoCount
	 * entries.
	 */
	private void releaseLogos()
	{
		for (int i = 0; i < this.logoCount; ++i)
		{
			if (this.logoImages[i] != null)
			{
				this.logoImages[i] = null;
			}
		}
	}
	/**
	 * Returns image unchanged when it is non-null, otherwise tries "<s>.png"; a failed load gives
	 * null. A slot must be cleared first for a new image to be loaded into it.
	 */
	private static Image loadImageIfNull(final Image image, final String s)
	{
		Image result = image;
		if (image == null)
		{
			try
			{
				result = Image.createImage(new StringBuffer()
						.append(s)
						.append(".png")
						.toString());
			}
			catch (final Exception ex) {}
		}
		return result;
	}
	/**
	 * Drops the frame images, resets LoadProgress and clears the canvas's splashActive flag.
	 */
	private void endSplash()
	{
		this.frameImages = null;
		LoadProgress.reset();
		GameCanvas.instance.splashActive = false;
	}
	protected final void paint(final Graphics graphics)
	{
		// The whole 320x240 area is cleared to black before any state draws.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		paintState:
		switch (this.state)
		{
			case -2:
			{
				graphics.setColor(LogoSplash.bgColors[this.frameIndex]);
				graphics.fillRect(0, 0, 320, 240);
				// Minus binds tighter than shift, so this is (320 - width) >> 1; a 200-pixel-wide
				// logo lands at x 60.
				graphics.drawImage(this.logoImages[this.frameIndex],
						320 - this.logoImages[this.frameIndex].getWidth() >> 1,
						240 - this.logoImages[this.frameIndex].getHeight() >> 1, 0);
				// The two-second timer starts at the first draw of the first logo, not at
				// construction.
				if (this.introStart == 0L)
				{
					this.introStart = System.currentTimeMillis();
					break paintState;
				}
				break;
			}
			case -1:
			{
				graphics.setColor(0);
				// This state clears a 240x320 area and centres the prompt at x 120, a portrait
				// layout unlike the other states.
				graphics.fillRect(0, 0, 240, 320);
				if (GameScreen.imageCache[5].image != null)
				{
					graphics.drawImage(GameScreen.imageCache[5].image, 0, 0, 0);
				}
				graphics.setColor(-1);
				graphics.setFont(PurchaseScreen.font);
				// Anchor 17 is HCENTER|TOP.
				graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 280, 17);
				break;
			}
			case 0:
			{
				graphics.setColor(-1);
				graphics.drawString("\u662f\u5426\u89c2\u770b\u5f00\u573a\u52a8\u753b", 160, 120, 17);
				// Anchors 40 (RIGHT|BOTTOM) and 36 (LEFT|BOTTOM) put the two choices in the bottom
				// corners.
				graphics.drawString("\u5426", 320, 240, 40);
				graphics.drawString("\u662f", 0, 240, 36);
				break;
			}
			case 1:
			{
				graphics.drawImage(this.frameImages[0], 0, 240 - this.frameImages[0].getHeight() >> 1, 0);
				final int y = 240 - this.frameImages[0].getHeight() >> 1;
				final int width = this.frameImages[0].getWidth();
				final int height = this.frameImages[0].getHeight();
				// black overlay whose alpha drops each frame, fading the image in
				final int[] overlay = new int[width * height];
				// fadeTick 0 marks the start of a fade and restores full opacity.
				if (LogoSplash.fadeTick == 0)
				{
					LogoSplash.fadeAlpha = 255;
				}
				// A new array is all zero, so each pixel becomes black with alpha fadeAlpha.
				for (int i = 0; i < overlay.length; ++i)
				{
					overlay[i] = LogoSplash.fadeAlpha << 24 | (overlay[i] & 0xFFFFFF);
				}
				graphics.drawRGB(overlay, 0, width, 0, y, width, height, true);
				// fadeTick climbs by 100 per paint and reaches 3000 on the 30th paint, after 29
				// drops of 5 have taken alpha from 255 to 110; blinkOn then tells update that the
				// fade is done.
				if ((LogoSplash.fadeTick += 100) >= 3000)
				{
					LogoSplash.fadeTick = 0;
					this.blinkOn = true;
				}
				else
				{
					LogoSplash.fadeAlpha -= 5;
					this.blinkOn = false;
				}
				break;
			}
			case 2:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				// The sprite is centred at x 160 with its bottom edge bounceOffset above the
				// screen bottom.
				graphics.drawImage(this.frameImages[this.pose], 0, 240 - this.frameImages[0].getHeight() >> 1, 0);
				if (this.visible)
				{
					graphics.drawImage(this.frameImages[this.frameIndex],
							160,
							240 - this.bounceOffset - this.frameImages[this.frameIndex].getHeight(), 17);
				}
				break;
			}
			case 3:
			{
				// While hidden, layers 0 to frameIndex are stacked at the origin, so each higher
				// frameIndex adds one more layer.
				if (!this.visible)
				{
					graphics.setColor(1);
					graphics.fillRect(0, 0, 320, 240);
					switch (this.frameIndex)
					{
						case 0:
						{
							graphics.drawImage(this.frameImages[0], 0, 0, 20);
							break paintState;
						}
						case 1:
						{
							graphics.drawImage(this.frameImages[0], 0, 0, 20);
							graphics.drawImage(this.frameImages[1], 0, 0, 20);
							break paintState;
						}
						case 2:
						{
							graphics.drawImage(this.frameImages[0], 0, 0, 20);
							graphics.drawImage(this.frameImages[1], 0, 0, 20);
							graphics.drawImage(this.frameImages[2], 0, 0, 20);
							break paintState;
						}
						case 3:
						{
							graphics.drawImage(this.frameImages[0], 0, 0, 20);
							graphics.drawImage(this.frameImages[1], 0, 0, 20);
							graphics.drawImage(this.frameImages[2], 0, 0, 20);
							graphics.drawImage(this.frameImages[3], 0, 0, 20);
							break paintState;
						}
						case 4:
						{
							graphics.drawImage(this.frameImages[0], 0, 0, 20);
							graphics.drawImage(this.frameImages[1], 0, 0, 20);
							graphics.drawImage(this.frameImages[2], 0, 0, 20);
							graphics.drawImage(this.frameImages[3], 0, 0, 20);
							graphics.drawImage(this.frameImages[4], 0, 0, 20);
							break paintState;
						}
					}
				}
				else
				{
					graphics.setColor(8979121);
					graphics.fillRect(0, 0, 320, 240);
					this.renderVignette(graphics);
					graphics.setColor(1);
					// Bars of height bounceOffset cover the top and bottom edges.
					graphics.fillRect(0, 0, 320, this.bounceOffset);
					graphics.fillRect(0, 240 - this.bounceOffset, 320, this.bounceOffset);
					break;
				}
				break;
			}
			case 4:
			{
				graphics.drawImage(this.frameImages[this.frameIndex], 0, 0, 20);
				graphics.drawImage(this.frameImages[0], 160, (240 - this.frameImages[0].getHeight()) / 2, 17);
				if (this.blinkOn)
				{
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 220, 17);
					break;
				}
				break;
			}
			case 5:
			{
				graphics.drawImage(this.frameImages[this.frameIndex], 0, 0, 0);
				graphics.drawImage(this.frameImages[3], 320 - this.frameImages[3].getWidth() >> 1,
						240 - this.frameImages[3].getHeight() >> 1, 0);
				if (this.blinkOn)
				{
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 220, 17);
					break;
				}
				break;
			}
			case 9:
			{
				graphics.setColor(1);
				graphics.fillRect(0, 0, 320, 240);
				graphics.setColor(-1);
				if (GameScreen.imageCache[5].image != null)
				{
					graphics.drawImage(GameScreen.imageCache[5].image, 0, 0, 0);
				}
				graphics.setColor(-1);
				// Shift binds after minus, so this is (320 - width) / 2.
				final int iconX = 320 - LogoSplash.iconImage.getWidth() >> 1;
				graphics.drawImage(LogoSplash.iconImage, iconX, 120, 0);
				graphics.setColor(65280);
				// One bar per 10 progress counts. Bar i sits 9 px right of the one before and is
				// (i + 1) * 4 high, with its top at 160 - (i - 1) * 4, so all bars end at y 168: i
				// 0 spans 164 to 168, i 2 spans 156 to 168.
				for (int i = 0; i < LoadProgress.count / 10; ++i)
				{
					graphics.fillRect(iconX + 33 + i * 9, 160 - (i - 1 << 2), 6, i + 1 << 2);
				}
				graphics.setColor(-1);
				graphics.setClip(0, 0, 320, 240);
				if (GameScreen.imageCache[18].image != null)
				{
					graphics.drawImage(GameScreen.imageCache[18].image, 0, 240, 36);
				}
				graphics.drawString("\u786e\u5b9a", 0, 240, 36);
				break;
			}
		}
		// The sleep pads the time since update set frameStart up to 100 ms; for example, 30 ms
		// elapsed gives a 70 ms sleep.
		this.now = System.currentTimeMillis();
		if (this.now - this.frameStart < 100L)
		{
			try
			{
				Thread.sleep(100L - (this.now - this.frameStart));
			}
			catch (final InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Draws the slot 6 image once for each spriteFlags entry, with x at index 2i and y at 2i + 1.
	 */
	private void renderVignette(final Graphics g)
	{
		for (int i = 0; i < this.spriteFlags.length; ++i)
		{
			g.drawImage(this.frameImages[6], this.spritePositions[i << 1], this.spritePositions[(i << 1) + 1], 0);
		}
	}
	public final void update()
	{
		// frameStart must be set before paint runs, because paint measures its sleep from it.
		this.frameStart = System.currentTimeMillis();
		GameCanvas.requestRepaint();
		updateState:
		switch (this.state)
		{
			case -2:
			{
				// now comes from the previous paint, so a logo advances only once a paint has run
				// past the two-second mark.
				if (this.now - this.introStart > 2000L)
				{
					++this.frameIndex;
					this.introStart = this.now;
					// After the last logo the pack images are released and the loading wait
					// begins.
					if (this.frameIndex == this.logoImages.length)
					{
						this.state = -1;
						try
						{
							this.releaseLogos();
							break updateState;
						}
						catch (final Exception ex)
						{
							ex.printStackTrace();
							break updateState;
						}
					}
					break updateState;
				}
				else
				{
					break updateState;
				}
			}
			case -1:
			{
				// In low-memory mode 1 progress is pinned at 50; otherwise it is reset.
				if (GameCanvas.lowMemoryMode == 1)
				{
					LoadProgress.count = 0x32;
				}
				else
				{
					LoadProgress.reset();
				}
				if (LoadProgress.done)
				{
					GameCanvas.instance.splashActive = false;
					for (int i = 0; i < this.frameImages.length; ++i)
					{
						if (this.frameImages[i] != null)
						{
							this.frameImages[i] = null;
						}
					}
					this.releaseLogos();
					this.endSplash();
					break updateState;
				}
				break updateState;
			}
			case 0:
			{
				++this.state;
				this.endSplash();
				break updateState;
			}
			case 1:
			{
				// paint sets blinkOn once the fade finishes. bounceOffset then equals the
				// backdrop's top margin, so the state 2 sprite ends at the backdrop's bottom; a
				// 160-high image gives 40.
				if (this.blinkOn)
				{
					this.bounceOffset = (240 - this.frameImages[0].getHeight()) / 2;
					try
					{
						this.frameIndex = 1;
						++this.state;
						break updateState;
					}
					catch (final Exception ex)
					{
						ex.printStackTrace();
						break updateState;
					}
				}
				break updateState;
			}
			case 2:
			{
				++this.timer;
				// Once frameIndex passes 3, the slot 6 image and 300 position pairs are allocated;
				// the null check keeps this to a single time unless the load fails.
				if (this.frameIndex > 3 && this.frameImages[6] == null)
				{
					this.frameImages[6] = loadImageIfNull(this.frameImages[6], "cg_3_0");
					this.spritePositions = new short[300 << 1];
					this.spriteFlags = new byte[300];
				}
				// After the last frame, ticks 8 to 14 hide the sprite and flash the cg_0_2
				// backdrop at ticks 10 and 11. Tick 14 enters state 3 with slots 0 to 5 cleared,
				// so cg_1 to cg_5 load fresh while slot 6 stays for the vignette.
				if (this.frameIndex == 5 && this.timer >= 8 && this.finished)
				{
					this.visible = false;
					if (this.timer == 10)
					{
						this.frameImages[1] = loadImageIfNull(this.frameImages[1], "cg_0_2");
						this.pose = 1;
					}
					if (this.timer == 12)
					{
						this.pose = 0;
					}
					if (this.timer != 14)
					{
						break updateState;
					}
					this.visible = true;
					this.timer = 0;
					this.frameIndex = 0;
					++this.state;
					for (int j = 0; j < 6; ++j)
					{
						if (this.frameImages[j] != null)
						{
							this.frameImages[j] = null;
						}
					}
					this.frameImages[0] = loadImageIfNull(this.frameImages[0], "cg_1");
					this.frameImages[1] = loadImageIfNull(this.frameImages[1], "cg_2");
					this.frameImages[2] = loadImageIfNull(this.frameImages[2], "cg_3");
					this.frameImages[3] = loadImageIfNull(this.frameImages[3], "cg_4");
					this.frameImages[4] = loadImageIfNull(this.frameImages[4], "cg_5");
					break updateState;
				}
				else
				{
					// Each frame flickers on even ticks: hidden at 2, shown at 4, hidden at 6,
					// shown at 8, hidden with frameIndex advanced at 10, and shown with the timer
					// reset at 12. Frames 2 and 4 skip ahead at tick 8 instead, so frameIndex runs
					// 1, 2, 3, 4, 5.
					switch (this.timer)
					{
						case 2:
						{
							this.visible = false;
							break updateState;
						}
						case 4:
						{
							this.visible = true;
							break updateState;
						}
						case 6:
						{
							this.visible = false;
							break updateState;
						}
						case 8:
						{
							if (this.frameIndex == 2 || this.frameIndex == 4)
							{
								this.timer = 0;
								++this.frameIndex;
							}
							if (this.frameIndex == 5)
							{
								// Slot 1 is cleared so loadImageIfNull later loads cg_0_2 into it.
								this.frameImages[1] = null;
								this.finished = true;
							}
							this.visible = true;
							break updateState;
						}
						case 10:
						{
							this.visible = false;
							++this.frameIndex;
							break updateState;
						}
						case 12:
						{
							this.visible = true;
							this.timer = 0;
							break updateState;
						}
						default:
						{
							break updateState;
						}
					}
				}
			}
			case 3:
			{
				break updateState;
			}
			case 4:
			{
				// Cycles frameIndex 1, 2, 3, 1 and so on.
				++this.frameIndex;
				if (this.frameIndex > 3)
				{
					this.frameIndex = 1;
					break updateState;
				}
				break updateState;
			}
		}
	}
	static
	{
		LogoSplash.fadeTick = 0;
		LogoSplash.fadeAlpha = 0;
		// Backgrounds for state -2: white behind the first logo, black behind the second.
		LogoSplash.bgColors = new int[] { 16777215, 0 };
	}
}
