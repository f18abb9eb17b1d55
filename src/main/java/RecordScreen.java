/*
 * Runs the high-score table and the flow around it: a menu after a new record, an upload prompt, a
 * wait popup and a result popup. The byte state selects what paint draws and how keyPressed
 * reacts. State 0 is the table, 1 the new-record menu, 2 the upload prompt and 3 the wait popup,
 * during which keys are ignored. State 4 shows a result chosen by app.settings.sendStatus. Scores,
 * names and unsent flags live in parallel arrays in app.settings, which this class shifts, saves
 * and hands to startUpload.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class RecordScreen extends SoftKeyCanvas
{
	private App app;

	/**
	 * Row highlighted in the table and insertion point for a new record. -1 means no row is
	 * highlighted.
	 */
	protected int selectedIndex;
	protected long score;

	protected byte gameOverAction;

	protected byte state;
	protected byte menuIndex;

	public RecordScreen(App app)
	{
		super(app, true);

		this.app = app;

		selectedIndex = -1;
		gameOverAction = 0;
		state = 0;
	}

	protected void drawRecords(Graphics g)
	{
		// Rows are drawn from last to first. Row i sits at y = 4 + (i + 1) * lineHeight, so with
		// lineHeight 10 row 0 starts at y = 14, one line below the top.
		for (int i = app.settings.recordNames.length - 1; i >= 0; --i)
		{
			g.setClip(0, 0, 96, 65);

			g.setColor(13263907);
			g.drawRect(0, 2, 95, 62);

			int y = 1 + 3 + (i + 1) * app.lineHeight;

			int color;
			int backgroundColor;
			if (selectedIndex == i)
			{
				color = 0;
				backgroundColor = 16646016;
			}
			else
			{
				color = 16646016;
				// Unselected rows alternate between the two backgrounds in AppConstants.codes by
				// the parity of the index.
				backgroundColor = AppConstants.codes[i & 1];
			}

			g.setColor(backgroundColor);
			g.fillRect(1, y - 1, 94, app.lineHeight + 1);

			g.setColor(color);
			g.drawString(app.settings.scores[i] + "", 94, y, Graphics.RIGHT | Graphics.TOP);

			int x = 2;
			String record;
			// The name gets the width left after the right-aligned score and is cut with "..."
			// when it does not fit.
			int pos = fitText(app.settings.recordNames[i], g.getFont(), 94 - g.getFont().stringWidth(app.settings.scores[i] + ""));
			if (pos != -1)
				record = app.settings.recordNames[i].substring(0, pos) + "...";
			else
				record = app.settings.recordNames[i];
			g.drawString(record, x, y, Graphics.LEFT | Graphics.TOP);

			app.interfaceRes.drawEntryDefault(g, 5, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(0, 0, 96, 65);
	}

	protected void drawAddress(Graphics g)
	{
		// нарисуем окно
		g.setColor(67107);
		g.fillRect(0, 0, 95, 64);

		// нарисуем границу
		g.setColor(13263907);
		g.drawRect(0, 0, 95, 64);

		// нарисуем текст в окне
		app.sprites.drawText(g, "ТВОИ МЕСТА В WAP-", 48, 2, Graphics.HCENTER);
		app.sprites.drawText(g, "ТАБЛИЦЕ РЕКОРДОВ:", 48, 2 + app.sprites.lineHeight(), Graphics.HCENTER);

		// нарисуем места игрока в таблице
		int y = 3 + app.sprites.lineHeight() * (4 + (5 - app.settings.wapPlaces.length)) / 2;

		for (int i = 0; i < app.settings.wapPlaces.length; ++i)
			app.sprites.drawText(g, app.settings.wapPlaces[i] + "", 48, y + i * app.sprites.lineHeight(), Graphics.HCENTER);

		// нарисуем адрес таблицы рекордов
		app.sprites.drawText(g, "АДРЕС ТАБЛИЦЫ: WAP.SCORE-", 48, 58 - app.sprites.lineHeight() * 2, Graphics.HCENTER);
		app.sprites.drawText(g, "BOARD.EXAMPLE/HI-SNIPER.PHP", 48, 58 - app.sprites.lineHeight(), Graphics.HCENTER);

		// нарисуем soft-кнопки
		super.paintContent(g);

		g.setClip(0, 0, 96, 65);
	}

	protected void drawNewRecord(Graphics g)
	{
		// определим размеры и расположение рамки выделения
		int y = 0;
		final int w = 74;
		// The menu highlight is 74 pixels wide and centred, so x = 11.
		final int x = (96 - w) / 2;

		// отрисуем заголовок
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);

		g.setColor(16646016);
		g.drawString("НОВЫЙ РЕКОРД!", 48, y, Graphics.HCENTER | Graphics.TOP);
		y += app.lineHeight;

		// отрисуем результат
		g.drawString("Счёт: " + score, 48, y, Graphics.HCENTER | Graphics.TOP);
		y += app.lineHeight;

		// отрисуем позицию
		g.drawString((selectedIndex + 1) + " " + "место" + ((selectedIndex == 0) ? "!" : "."), 48, y, Graphics.HCENTER | Graphics.TOP);
		y += app.lineHeight;

		// отрисуем имя
		String name = "Имя: " + app.settings.playerName;
		int pos = fitText(name, g.getFont(), 94);
		if (pos != -1)
			name = name.substring(0, pos) + "...";

		g.drawString(name, 48, y, Graphics.HCENTER | Graphics.TOP);
		y += app.lineHeight + 2;

		// нарисуем окно
		g.setColor(AppConstants.codes[0]);
		g.fillRect(1, y, 93, 65 - y - 2);

		// нарисуем границу
		g.setColor(16646016);
		g.drawRect(1, y, 93, 65 - y - 2);

		// закрасим выделенный пункт меню
		g.setColor(AppConstants.codes[1]);
		g.fillRect(x, y + menuIndex * (app.sprites.lineHeight() + 1) + 2, w - 1, app.sprites.lineHeight() + 2);

		// нарисуем границу
		g.setColor(16646016);
		g.drawRect(x, y + menuIndex * (app.sprites.lineHeight() + 1) + 2, w - 1, app.sprites.lineHeight() + 2);

		// выведем пункты меню
		g.setColor((menuIndex == 0) ? 16777215 : 0);
		y += 4;
		app.sprites.drawText(g, "ЗАПИСАТЬ РЕКОРД", 48, y, Graphics.HCENTER | Graphics.TOP);
		y += app.sprites.lineHeight() + 1;

		g.setColor((menuIndex == 1) ? 16777215 : 0);
		app.sprites.drawText(g, "НЕ ЗАПИСЫВАТЬ", 48, y, Graphics.HCENTER | Graphics.TOP);
		y += app.sprites.lineHeight() + 1;

		g.setColor((menuIndex == 2) ? 16777215 : 0);
		app.sprites.drawText(g, "ИЗМЕНИТЬ ИМЯ", 48, y, Graphics.HCENTER | Graphics.TOP);

		// нарисуем soft-кнопки
		app.interfaceRes.drawEntryDefault(g, 6, 3, 62, Graphics.LEFT | Graphics.BOTTOM);
	}

	protected void drawPopup(Graphics g, String msgLine1, String msgLine2, String msgLine3)
	{
		// нарисуем окно
		g.setColor(67107);
		g.fillRect(3, 3, 90, 59);

		// нарисуем границу
		g.setColor(13263907);
		g.drawRect(3, 3, 90, 59);

		g.setColor(16646016);
		// The three lines are centred vertically as a block. A null line is skipped but keeps its
		// slot, so the other lines do not move.
		int yOffset = (65 - app.lineHeight * 3) / 2;
		if (msgLine1 != null)
			g.drawString(msgLine1, 48, yOffset, Graphics.HCENTER | Graphics.TOP);
		yOffset += app.lineHeight;
		if (msgLine2 != null)
			g.drawString(msgLine2, 48, yOffset, Graphics.HCENTER | Graphics.TOP);
		yOffset += app.lineHeight;
		if (msgLine3 != null)
			g.drawString(msgLine3, 48, yOffset, Graphics.HCENTER | Graphics.TOP);
	}

	protected synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, 96, 65);
		g.setFont(App.font);

		g.setColor(0);
		g.fillRect(0, 0, 96, 65);

		switch (state)
		{
		case 0:
			drawRecords(g);
			super.paintContent(g);
			app.sprites.drawText(g, "ОТПРАВИТЬ", 96, 65 - app.sprites.lineHeight(), Graphics.RIGHT);
			break;

		case 1:
			drawNewRecord(g);
			break;

		case 2:
			drawRecords(g);
			drawPopup(g, "Отправить", "рекорды на сайт", "scoreboard.example?");
			app.sprites.drawText(g, "ОТПРАВИТЬ", 5, 65 - app.sprites.lineHeight() - 3, Graphics.LEFT);
			app.sprites.drawText(g, "ОТМЕНА", 91, 65 - app.sprites.lineHeight() - 3, Graphics.RIGHT);
			break;

		case 3:
			drawRecords(g);
			drawPopup(g,
				"Таблица рекордов",
				"отправляется на",
				"сайт scoreboard.example..."
			);

			app.sprites.drawText(g, "ЖДИТЕ", 48, 65 - app.sprites.lineHeight() - 3, Graphics.HCENTER);
			break;

		case 4:
			drawRecords(g);
			// sendStatus 1 shows the player's places, 2 a lost connection and 3 nothing to send.
			// Any other value leaves only the table.
			switch (app.settings.sendStatus)
			{
			case 1:
				drawAddress(g);
				break;

			case 2:
				drawPopup(g, "Связь потеряна.", "Попробуй", "еще раз.");
				app.sprites.drawText(g, "OK", 5, 65 - app.sprites.lineHeight() - 3, Graphics.LEFT);
				break;

			case 3:
				drawPopup(g, "Пока нет новых", "рекордов для от-", "правки на сервер.");
				app.sprites.drawText(g, "OK", 5, 65 - app.sprites.lineHeight() - 3, Graphics.LEFT);
				break;
			}
			break;
		}
	}

	protected void showNewRecord(long score, int index)
	{
		selectedIndex = index;
		this.score = score;
		menuIndex = 0;
		state = 1;

		// The game screen is stopped before this screen is shown in state 1, the menu for saving
		// the new record.
		app.gameScreen.stop();

		app.display.setCurrent(this);
	}

	protected void showResult()
	{
		state = 4;
		repaint();
		serviceRepaints();
	}

	public void keyPressed(int keyCode)
	{
		if (showingLogo)
			return;

		if (!isShown())
			return;

		// Within this class, only showResult moves state away from 3.
		if (state == 3)
			return;

		int gameAction = getGameAction(keyCode);

		switch (keyCode)
		{
		// правая soft-кнопка
		case KEY_SOFT_RIGHT:
			switch (state)
			{
			case 0:
				state = 2;
				repaint();
				serviceRepaints();
				break;

			case 2:
				selectedIndex = -1;
				state = 0;
				repaint();
				serviceRepaints();
				break;

			default:
				super.keyPressed(keyCode);
				break;
			}
			break;

		// левая soft-кнопка
		case KEY_SOFT_LEFT:
			switch (state)
			{
			case 1:
				// записываем рекорд под именем игрока
				switch (menuIndex)
				{
				case 0:
					if (app.settings.playerName.length() > 0)
					{
						// Shifts each entry below the insertion point down one place, dropping the
						// last. It then writes the score, the player name and an unsent flag into
						// the freed slot before saving. Nothing is stored when the player name is
						// empty.
						for (int k = app.settings.scores.length - 1; k > selectedIndex; --k)
						{
							app.settings.scores[k] = app.settings.scores[k - 1];
							app.settings.recordNames[k] = app.settings.recordNames[k - 1];
							app.settings.unsent[k] = app.settings.unsent[k - 1];
						}

						app.settings.scores[selectedIndex] = score;
						app.settings.recordNames[selectedIndex] = app.settings.playerName;
						app.settings.unsent[selectedIndex] = true;

						// сохраним рекорды
						app.settings.saveGame();
					}

					// Falls through into case 1. After saving, selectedIndex stays set so the new
					// row is highlighted in the table, while choosing not to save clears it.
					app.playSound(6);

				// не записываем рекорд
				case 1:
					if (menuIndex == 1)
						selectedIndex = -1;

					state = 0;
					repaint();
					serviceRepaints();
					break;

				// изменение имени игрока
				case 2:
					// Opens the name editor with the current name. NameScreen's left soft key
					// returns here with state still 1, so this menu then shows the new name.
					app.nameScreen.setName(app.settings.playerName);
					reset();
					app.display.setCurrent(app.nameScreen);
					break;
				}
				break;

			// отправить результат
			case 2:
				int k;
				// Looks for any record still flagged unsent. If there is none, the result popup
				// reports that there is nothing to send.
				for (k = 0; k < app.settings.recordNames.length; ++k)
					if (app.settings.unsent[k])
						break;

				if (k == app.settings.recordNames.length)
				{
					app.settings.sendStatus = 3;
					showResult();
					break;
				}

				// The wait popup is painted synchronously so it is on screen before startUpload
				// runs.
				state = 3;
				repaint();
				serviceRepaints();

				app.settings.startUpload();
				break;

			// назад в таблицу рекордов
			case 4:
				selectedIndex = -1;
				state = 0;
				repaint();
				serviceRepaints();
				break;

			default:
				super.keyPressed(keyCode);
				return;
			}
			break;

		// Digit keys 2 and 4 move up and 6 and 8 move down. For other keys, the game action from
		// getGameAction decides.
		case '2':
		case '4':
			gameAction = UP;
			break;

		case '6':
		case '8':
			gameAction = DOWN;
			break;
		}

		switch (gameAction)
		{
		// menuIndex wraps within 0 to 2, one value per new-record menu item.
		case UP:
			if (--menuIndex < 0)
				menuIndex = 2;
			repaint();
			serviceRepaints();
			break;

		case DOWN:
			if (++menuIndex > 2)
				menuIndex = 0;
			repaint();
			serviceRepaints();
			break;
		}

		// передадим управление
		Thread.yield();
	}

	/**
	 * Returns -1 if the text fits. Otherwise it returns the longest prefix length that fits
	 * followed by "...", or 0 when none does, which leaves only "...".
	 */
	int fitText(String text, Font font, int maxWidth)
	{
		if (font.stringWidth(text) <= maxWidth)
			return -1;

		int pos;
		for (pos = text.length() - 1; pos > 0; --pos)
			if (font.stringWidth(text.substring(0, pos) + "...") <= maxWidth)
				break;

		return pos;
	}
}
