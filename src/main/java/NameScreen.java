/*
 * Lets the player type a name of up to 16 characters by moving a cursor over a grid of letters and
 * symbols. The constructor computes every key's screen position once. keyPressed moves row and
 * column and appends or erases characters in nameChars, and paint draws the name, highlight and
 * grid from that shared state. setName loads a starting name. The left soft key stores the typed
 * name in app.settings.playerName and returns to app.recordScreen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class NameScreen extends SoftKeyCanvas
{
	private App app;

	// текущая позиция клавиатуры
	protected byte column;
	protected byte row;

	/**
	 * Indexed as [row][column][0 for x, 1 for y]. Each row has as many keys as its keyRows string
	 * has characters.
	 */
	protected short[][][] keyPositions;
	protected boolean playerNameMode;

	protected static final String[] keyRows =
	{
		"АБВГДЕЖЗИЙКЛмНОП",
		"РСТУФХЦЧШЩЪЫЬЭЮЯ",
		"ABCDEFGHIJKLMNOP",
		"QRSTUVWXYZ_()./:",
		"-+*$#@0123456789"
	};

	/**
	 * setName and deletion fill unused slots with '_', so new String(nameChars) is 16 characters
	 * long and shows the free places.
	 */
	protected char[] nameChars;
	protected byte nameLength;

	public NameScreen(App app)
	{
		super(app, true);

		this.app = app;

		keyPositions = new short[keyRows.length][][];

		short y = 25;
		// Rows start at y = 25 and are 6 pixels apart. Keys within a row start at x = 1, also 6
		// apart, so row 2, column 3 sits at (19, 37).
		for (byte i = 0; i < keyRows.length; ++i, y += 6)
		{
			keyPositions[i] = new short[keyRows[i].length()][2];
			keyPositions[i][0][0] = 1;
			keyPositions[i][0][1] = y;

			// рассчитаем координаты остальных клавиш ряда
			for (short j = 1; j < keyPositions[i].length; ++j)
			{
				keyPositions[i][j][0] = (short)(keyPositions[i][j - 1][0] + 6);
				keyPositions[i][j][1] = y;
			}
		}

		// зададим начальную позицию курсора
		row = 0;
		column = 0;

		nameChars = new char[16];
	}

	protected synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, 96, 65);
		g.setFont(App.font);

		g.setColor(0);
		g.fillRect(0, 0, 96, 65);

		final int color = 16777215;
		final int selectedColor = 255;

		// выводим имя игрока
		g.setColor(16777088);

		String name = new String(nameChars);
		int pos = fitText(name, App.font, 94);
		if (pos == -1)
		{
			g.drawString(name, 1, 1, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			// The name wraps onto a second line. A hyphen marks the break only when it falls
			// inside the typed part, not inside the '_' padding.
			g.drawString(name.substring(0, pos) + ((pos < nameLength) ? "-" : ""), 1, 1, Graphics.LEFT | Graphics.TOP);
			g.drawString(name.substring(pos, name.length()), 1, 11, Graphics.LEFT | Graphics.TOP);
		}

		// рисуем выделение текущей ячейки
		g.setColor(selectedColor);
		g.fillRect(keyPositions[row][column][0] - 1, keyPositions[row][column][1], 7, 7);

		// рисуем таблицу с символами
		for (int j = 0, i; j < keyPositions.length; ++j)
			for (i = 0; i < keyPositions[j].length; ++i)
			app.sprites.drawText(g, keyRows[j].substring(i, i + 1), keyPositions[j][i][0] + 1, keyPositions[j][i][1] + 1, Graphics.LEFT | Graphics.TOP);

		app.sprites.drawText(g, "DEL", 95, 65 - app.sprites.lineHeight(), Graphics.RIGHT);

		super.paintContent(g);
	}

	public void keyPressed(int keyCode)
	{
		if (showingLogo)
			return;

		if (!isShown())
			return;

		int gameAction = getGameAction(keyCode);

		switch (keyCode)
		{
		// стереть последний символ
		case KEY_SOFT_RIGHT:
			if (nameLength > 0)
			{
				// While the name is still the placeholder, delete clears it entirely instead of
				// removing one letter.
				if (playerNameMode)
				{
					setName("");
					break;
				}
				nameChars[--nameLength] = '_';
			}
			break;

		// сохранить имя и выйти
		case KEY_SOFT_LEFT:
			app.settings.playerName = new String(nameChars, 0, nameLength);

			// сообщим виртуальной машине, что можно освободить немного памяти
			System.gc();

			reset();
			app.display.setCurrent(app.recordScreen);
			return;

		// на клавишу вверх
		case KEY_NUM2:
			if (--row < 0)
				row = (byte)(keyPositions.length - 1);
			if (column >= keyPositions[row].length)
				column = (byte)(keyPositions[row].length - 1);
			break;

		// на клавишу влево
		case KEY_NUM4:
			if (--column < 0)
				column = (byte)(keyPositions[row].length - 1);
			break;

		// ввод выбранного символа
		case KEY_NUM5:
			// Falls through into the default branch so that key 5 acts as fire.
			gameAction = FIRE;

		default:
			switch (gameAction)
			{
			// The up and down game actions step through the keys in reading order. They wrap to
			// the previous or next row, and from the last row back to the first.
			case UP:
				if (--column < 0)
				{
					if (--row < 0)
						row = (byte)(keyPositions.length - 1);
					column = (byte)(keyPositions[row].length - 1);
				}
				break;

			case DOWN:
				if (++column >= keyPositions[row].length)
				{
					if (++row >= keyPositions.length)
						row = 0;
					column = 0;
				}
				break;

			case FIRE:
				// The first character typed over the placeholder name starts a fresh, empty name.
				if (playerNameMode)
					setName("");

				if (nameLength < nameChars.length)
				{
					char c = keyRows[row].charAt(column);
					switch (c)
					{
					case '_':
						c = ' ';
						break;

					case 'м':
						c = 'М';
						break;
					}

					nameChars[nameLength++] = c;
				}
				break;
			}
			break;

		// на клавишу вправо
		case KEY_NUM6:
			if (++column >= keyPositions[row].length)
				column = 0;
			break;

		// на клавишу вниз
		case KEY_NUM8:
			if (++row >= keyPositions.length)
				row = 0;
			if (column >= keyPositions[row].length)
				column = (byte)(keyPositions[row].length - 1);
			break;
		}

		repaint();
		serviceRepaints();

		// передадим управление
		Thread.yield();
	}

	protected void setName(String name)
	{
		// Only an exact match with the placeholder string sets playerNameMode, which makes the
		// next edit replace the whole name.
		playerNameMode = (name.compareTo("Игрок") == 0);

		byte i;
		nameLength = (byte)name.length();
		for (i = 0; i < nameLength && i < nameChars.length; ++i)
			nameChars[i] = name.charAt(i);
		for (; i < nameChars.length; ++i)
			nameChars[i] = '_' ;
	}

	/**
	 * Returns -1 when the text fits. Otherwise it scans down from length - 1 and returns the
	 * longest prefix length whose text plus a hyphen fits, or 0 if none does.
	 */
	int fitText(String text, Font font, int maxWidth)
	{
		if (font.stringWidth(text) <= maxWidth)
			return -1;

		int pos;
		for (pos = text.length() - 1; pos > 0; --pos)
			if (font.stringWidth(text.substring(0, pos) + "-") <= maxWidth)
				break;

		return pos;
	}
}
