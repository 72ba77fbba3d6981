/**
 * Static helpers for a small message menu: showMenu picks option strings from localizedStrings by
 * menuIndex and the label's first character, and drawLabel flushes the screen, counts draws and
 * draws the label characters up to menuIndex.
 */
public final class MessageBox
{
	private static int drawCount;
	private static char[] label;
	private static int menuIndex;
	static
	{
		MessageBox.label = new char[7];
	}
	public static void showMenu()
	{
		// At index 0 with a leading '-', only string 5 is drawn, with a null first option;
		// otherwise string 20 is paired with string 5 at index 0, or with string 21 elsewhere.
		if (MessageBox.menuIndex == 0 && MessageBox.label[MessageBox.menuIndex] == '-')
		{
			Painter.drawOption(null, GameController.localizedStrings[5]);
		}
		else
		{
			final String s = GameController.localizedStrings[20];
			if (MessageBox.menuIndex == 0)
			{
				Painter.drawOption(s, GameController.localizedStrings[5]);
			}
			else
			{
				Painter.drawOption(s, GameController.localizedStrings[21]);
			}
		}
	}
	public static void drawLabel()
	{
		Platform.flushScreen();
		++MessageBox.drawCount;
		FontRenderer.drawString(2, null, GameController.screenWidth / 2, 2, 17);
		FontRenderer.drawChars(2, MessageBox.label, 0 - FontRenderer.charsWidth(2, MessageBox.label, 0, MessageBox.menuIndex + 1) / 2, 0, 36);
	}
}
