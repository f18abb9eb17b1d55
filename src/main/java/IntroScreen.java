/*
 * Shows a loading splash with a progress bar and, once loading is complete, a blinking marker. A
 * loader calls setProgress with each new step count, which forces an immediate repaint. Repeated
 * calls to tick advance the blink no more than once per 100 ms. The images come from the sprite
 * sheet read in the constructor and from app.interfaceRes.
 */
import javax.microedition.lcdui.Graphics;

class IntroScreen extends SoftKeyCanvas
{
	private App app;

	protected short totalSteps;
	protected short progress;

	private byte blinkPhase;

	long lastTickMillis;

	protected SpriteSheet splash = null;

	protected IntroScreen(App app, short totalSteps)
	{
		super(app, false);

		this.app = app;

		this.totalSteps = totalSteps;
		progress = 0;

		// прочитаем спрайты
		splash = new SpriteSheet("c_intro.res");

		// blinkPhase cycles 2, 1, 0, then back to 2. It is the upward offset in pixels of the
		// completion marker.
		blinkPhase = 2;

		lastTickMillis = System.currentTimeMillis();
	}

	protected synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, 96, 65);

		// заполняем экран чёрным цветом
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);

		if (progress == 0)
		{
			splash.drawEntryDefault(g, 3, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			splash.drawEntryDefault(g, 4, 0, 0, Graphics.TOP | Graphics.LEFT);

			// рисуем полосу загрузки
			if (progress < totalSteps)
			{
				// Bar width scales the 96-pixel screen by the fraction done, so step 3 of 8 gives
				// 96 * 3 / 8 = 36 pixels. Clipping draws group 6 left of that width and group 5 to
				// its right.
				int w = 96 * progress / totalSteps;
				int h = splash.entryHeight(5);
				int y = 65 - h;
				g.setClip(0, y, w, h);

				splash.drawGroupDefault(g, 6, 0, y, Graphics.TOP | Graphics.LEFT);

				g.setClip(w, y, 96 - w, h);

				splash.drawGroupDefault(g, 5, 0, y, Graphics.TOP | Graphics.LEFT);
			}
			// загрузка завершена
			else
			{
				app.interfaceRes.drawEntryDefault(g, 6, 95, 65 - blinkPhase, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}

		super.paintContent(g);
	}

	protected void setProgress(short progress)
	{
		// перезапустим таймер
		app.mainTimer.restart(0L);

		// передадим управление
		Thread.yield();

		// обновляем состояние загрузки
		this.progress = progress;

		// перезапустим таймер
		app.mainTimer.restart(0L);

		// перерисуем экран загрузки
		repaint();
		serviceRepaints();

		// передадим управление
		Thread.yield();
	}

	protected void tick()
	{
		Thread.yield();

		long millis = System.currentTimeMillis();
		if (millis - lastTickMillis < 100)
			return;
		lastTickMillis = millis;

		// сдвигаем фазу мигания
		if (--blinkPhase < 0)
			blinkPhase = 2;

		// отрисуем загрузочный экран
		repaint();
		serviceRepaints();

		// передадим управление
		Thread.yield();
	}
}
