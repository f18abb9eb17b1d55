import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Основной экран игры: стрельбище с мишенями и прицел снайпера.
 * Задания берутся из GameData.tasks.
 */
class GameScreen extends SoftKeyCanvas {

	/**
	 * Длительность одного шага игры в мс.
	 */
	private static final int TICK = 50;

	/**
	 * Сколько шагов показывается итог задания.
	 */
	private static final int RESULT_TICKS = 30;

	/**
	 * Сколько мишеней может быть на поле одновременно.
	 */
	private static final int TARGETS = 3;

	/**
	 * Очки за мишень каждого вида.
	 */
	private static final int[] VALUES = { 10, 30, 100, 300, 500 };

	/**
	 * Радиус мишени каждого вида.
	 */
	private static final int[] RADII = { 7, 6, 5, 4, 3 };

	/**
	 * Емкость магазина.
	 */
	private static final int MAGAZINE = 5;

	/**
	 * Шаг прицела при нажатии клавиши.
	 */
	private static final int STEP = 3;

	/**
	 * Верхняя и нижняя границы поля (над и под ними - строки счета).
	 */
	private static final int TOP = 12, BOTTOM = 52;

	private App app;

	/**
	 * Номер текущего задания (7 - последние сообщения).
	 */
	protected int level;

	/**
	 * Очки игрока.
	 */
	protected long score;

	/**
	 * Идет ли игра.
	 */
	protected boolean levelRunning;

	/**
	 * Задание выполнено, показывается итог.
	 */
	protected boolean levelCompleted;

	/**
	 * Задание провалено, показывается итог.
	 */
	protected boolean levelFailed;

	/**
	 * Картинки сообщений уровней (0) и картинки по умолчанию для
	 * сохраненных мест (1).
	 */
	protected SpriteSheet[] spriteSheets;

	/**
	 * Поражено мишеней в задании.
	 */
	protected int hits;

	/**
	 * Патронов в магазине и в запасе.
	 */
	protected int magazine, reserve;

	/**
	 * Шагов, прошедших с начала задания.
	 */
	protected int ticks;

	/**
	 * Шагов до конца показа итога задания.
	 */
	private int resultTicks;

	/**
	 * Положение прицела.
	 */
	protected int sightX, sightY;

	/**
	 * Мишени: положение, вид (-1 - мишени нет) и направление движения.
	 */
	protected int[] targetX = new int[TARGETS], targetY = new int[TARGETS],
			targetKind = new int[TARGETS], targetDir = new int[TARGETS];

	private long lastTickMillis;

	private Random random = new Random();

	protected GameScreen(App app) {
		super(app, true);

		this.app = app;

		spriteSheets = new SpriteSheet[] {
				new SpriteSheet("c_game.res"), new SpriteSheet("c_pics.res") };

		// сохраненная игра продолжается с начала достигнутого задания
		if (app.settings.savedLevel >= 1) {
			// savedLevel holds the level plus one, so zero or less means no saved game; stop and a
			// failed task both write -1.
			level = app.settings.savedLevel - 1;
			prepareTask();
			levelRunning = true;
		}
	}

	/**
	 * Начинает новую игру с сообщений первого задания.
	 */
	protected void startNewGame() {
		score = 0;
		level = 0;
		app.lineIndex = 0;
		prepareTask();
		app.showNextLine();
	}

	/**
	 * Останавливает игру: ничто больше не движется и не приносит очков,
	 * сохраненной игры больше нет.
	 */
	protected void stop() {
		levelRunning = false;
		app.settings.savedLevel = -1;
	}

	/**
	 * Готовит текущее задание и сохраняет игру, чтобы "Продолжить" вернуло
	 * к его началу.
	 */
	protected void prepareTask() {
		hits = 0;
		magazine = MAGAZINE;
		// task[1] is the task's total rounds, five of them loaded at the start; a total of 15
		// leaves 10 in reserve.
		reserve = GameData.tasks[level][1] - MAGAZINE;
		ticks = 0;
		sightX = 48;
		sightY = (TOP + BOTTOM) / 2;
		for (int i = 0; i < TARGETS; i++) {
			targetKind[i] = -1;
		}

		app.settings.savedLevel = level + 1;
		app.settings.saveGame();
	}

	/**
	 * Продвигает игру на один шаг, если пришло его время, и перерисовывает
	 * экран.
	 */
	protected void update() {
		long millis = System.currentTimeMillis();
		// When called more often than TICK this returns early, so the game advances at most one
		// step per 50 ms whatever the call rate; the first call always steps.
		if (millis - lastTickMillis < TICK) {
			Thread.yield();
			return;
		}
		lastTickMillis = millis;

		// While paused the screen is still redrawn, but nothing moves and ticks stays where it is.
		if (levelRunning && !paused) {
			step();
		}

		repaint();
		serviceRepaints();
		Thread.yield();
	}

	private void step() {
		// итог задания показывается, затем игра идет дальше
		if (levelCompleted || levelFailed) {
			// The guard stops resultTicks going below zero, so the end of the result runs once, 30
			// steps (1.5 s) after it began.
			if ((resultTicks > 0) && (--resultTicks == 0)) {
				if (levelCompleted) {
					// Past the last task, level equals tasks.length and indexes no task, so
					// prepareTask is skipped and only the final messages follow.
					if (++level < GameData.tasks.length) {
						prepareTask();
					}
					app.showNextLine();
				} else {
					app.playSound(2);
					app.settings.savedLevel = -1;
					app.settings.saveGame();
					app.finishLevel(score, (byte) 0);
				}
			}
			return;
		}

		int[] task = GameData.tasks[level];
		ticks++;

		// прицел сам опускается
		if ((ticks % 4 == 0) && (sightY < BOTTOM)) {
			// One pixel every fourth step, about 5 px per second, and never below BOTTOM.
			sightY++;
		}

		for (int i = 0; i < TARGETS; i++) {
			int r;
			if (targetKind[i] == -1) {
				// новая мишень появляется в среднем раз в секунду
				if (random(20) == 0) {
					// The kind lies from task[4] to task[5] inclusive; both must index RADII and
					// VALUES.
					targetKind[i] = task[4] + random(task[5] - task[4] + 1);
					r = RADII[targetKind[i]];
					// random(96 - 2r) gives 0 to 95 - 2r, so the whole target stays on the
					// 96-pixel field; for r = 7 the centre is 7 to 88.
					targetX[i] = r + random(96 - 2 * r);
					// For r = 7 the centre lies from 19 to 44, inside TOP..BOTTOM.
					targetY[i] = TOP + r + random(BOTTOM - TOP - 2 * r);
					targetDir[i] = (random(2) == 0) ? -1 : 1;
				}
			} else if ((task[3] > 0) && (ticks % 4 == 0)) {
				// движущаяся мишень отражается от краев поля
				r = RADII[targetKind[i]];
				// task[3] is the distance moved every fourth step. The position is not clamped: a
				// target that crosses the edge turns and comes back on its next move.
				targetX[i] += targetDir[i] * task[3];
				if ((targetX[i] < r) || (targetX[i] > 95 - r)) {
					targetDir[i] = -targetDir[i];
				}
			}
		}

		// задание провалено, когда вышло время или патронов уже не хватит
		if ((ticks * TICK >= task[2] * 1000)
				|| (magazine + reserve < task[0] - hits)) {
			// task[2] is in seconds, so 60 fails at step 1200. Each shot hits at most one target,
			// so with fewer rounds than targets still needed the task can no longer pass.
			levelFailed = true;
			resultTicks = RESULT_TICKS;
			app.playSound(5);
		}
	}

	private int random(final int n) {
		// The unsigned shift clears the sign bit, so the result lies in 0..n-1; n must be
		// positive.
		return (random.nextInt() >>> 1) % n;
	}

	/**
	 * Выстрел: тратит патрон и поражает мишень под центром прицела.
	 */
	private void fire() {
		// There is no shot with an empty magazine; the left soft key reloads.
		if (magazine == 0) {
			return;
		}
		magazine--;

		if (app.settings.getVibrationEnabled()) {
			try {
				// Any failure of the vibration is ignored, so the shot still counts.
				DeviceControl.startVibra(30, 30L);
			} catch (Exception e) {
			}
		}

		for (int i = 0; i < TARGETS; i++) {
			int kind = targetKind[i];
			if (kind == -1) {
				continue;
			}
			int dx = sightX - targetX[i];
			int dy = sightY - targetY[i];
			// The sight centre must lie within the radius, edge included: r = 3, dx = 2, dy = 2
			// gives 8 <= 9, a hit.
			if (dx * dx + dy * dy <= RADII[kind] * RADII[kind]) {
				score += VALUES[kind];
				hits++;
				targetKind[i] = -1;
				app.playSound(8 + kind);
				// One shot hits one target; where targets overlap, the lowest slot takes it.
				break;
			}
		}

		// This is checked after misses too, so the result starts on the very shot that reaches the
		// count.
		if (hits >= GameData.tasks[level][0]) {
			levelCompleted = true;
			resultTicks = RESULT_TICKS;
			app.playSound(4);
		}
	}

	private void moveSight(final int dx, final int dy) {
		// Keeps the sight on the 96-pixel width and between the score strips.
		sightX = Math.max(0, Math.min(95, sightX + dx));
		sightY = Math.max(TOP, Math.min(BOTTOM, sightY + dy));
	}

	public void keyPressed(int keyCode) {
		if (showingLogo || !isShown()) {
			return;
		}

		// после звонка или сворачивания игра ждет нажатия любой клавиши
		if (paused) {
			// The key that ends the pause does nothing else.
			paused = false;
			repaint();
			return;
		}

		// задание идет: не показывается итог и игра не окончена
		boolean playing = levelRunning && !levelCompleted && !levelFailed;
		int gameAction = getGameAction(keyCode);
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
				// пауза и выход в меню
				super.keyPressed(keyCode);
				return;
			case KEY_STAR:
			case KEY_POUND:
				// звук или вибрация, как в меню настроек
				app.optionsMenu.selected = (keyCode == KEY_STAR) ? 1 : 2;
				// This works outside play too; the menu entry does the switching.
				app.handleMenuAction(app.optionsMenu);
				return;
			case KEY_SOFT_LEFT:
				// Set to zero so the left soft key triggers no game action below.
				gameAction = 0;
				if (playing) {
					// перезарядка из запаса
					int rounds = Math.min(MAGAZINE - magazine, reserve);
					magazine += rounds;
					reserve -= rounds;
				}
				break;
			case KEY_NUM1:
				gameAction = GAME_A;
				break;
			case KEY_NUM2:
				gameAction = UP;
				break;
			case KEY_NUM3:
				gameAction = GAME_B;
				break;
			case KEY_NUM4:
				gameAction = LEFT;
				break;
			case KEY_NUM5:
				gameAction = FIRE;
				break;
			case KEY_NUM6:
				gameAction = RIGHT;
				break;
		}

		// Outside play only the soft keys, star and pound act.
		if (!playing) {
			return;
		}

		switch (gameAction) {
			case GAME_A:
				moveSight(-STEP, -STEP);
				break;
			case UP:
				moveSight(0, -STEP);
				break;
			case GAME_B:
				moveSight(STEP, -STEP);
				break;
			case LEFT:
				moveSight(-STEP, 0);
				break;
			case RIGHT:
				moveSight(STEP, 0);
				break;
			case FIRE:
				fire();
				break;
		}

		repaint();
		serviceRepaints();
		Thread.yield();
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, 96, 65);

		// небо и земля стрельбища
		g.setColor(0x6FA8DC);
		g.fillRect(0, 0, 96, 65);
		g.setColor(0x4E7A27);
		g.fillRect(0, 36, 96, 29);

		// мишени: белый круг с красным центром
		for (int i = 0; i < TARGETS; i++) {
			if (targetKind[i] != -1) {
				int r = RADII[targetKind[i]];
				g.setColor(0xffffff);
				// A width of 2r + 1 centres the circle on the target's pixel; the red centre uses
				// r / 2 rounded down, which is 1 for r = 3.
				g.fillArc(targetX[i] - r, targetY[i] - r, 2 * r + 1, 2 * r + 1, 0, 360);
				g.setColor(0xCC0000);
				g.fillArc(targetX[i] - r / 2, targetY[i] - r / 2, r + 1, r + 1, 0, 360);
			}
		}

		// прицел
		g.setColor(0);
		g.drawArc(sightX - 5, sightY - 5, 10, 10, 0, 360);
		g.drawLine(sightX - 7, sightY, sightX + 7, sightY);
		g.drawLine(sightX, sightY - 7, sightX, sightY + 7);

		// счет, патроны, мишени и оставшееся время
		g.setFont(App.font);
		g.setColor(0);
		// The strips are painted over the sight, so at TOP or BOTTOM part of it is hidden. The
		// bottom strip is 64 - 52 = 12 rows.
		g.fillRect(0, 0, 96, TOP);
		g.fillRect(0, BOTTOM + 1, 96, 64 - BOTTOM);
		g.setColor(0xffffff);
		g.drawString("" + score, 1, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(magazine + "/" + reserve, 95, 0, Graphics.TOP | Graphics.RIGHT);
		// After the last task, level indexes no task, so these two are left out.
		if (level < GameData.tasks.length) {
			g.drawString(hits + "/" + GameData.tasks[level][0], 1, BOTTOM + 1, Graphics.TOP | Graphics.LEFT);
			// Seconds left, rounded down and never negative.
			g.drawString("" + Math.max(0, GameData.tasks[level][2] - ticks * TICK / 1000), 48, BOTTOM + 1, Graphics.TOP | Graphics.HCENTER);
		}

		String message = null;
		if (paused) {
			message = "ПАУЗА";
		} else if (levelCompleted) {
			message = "ВЫПОЛНЕНО!";
		} else if (levelFailed) {
			message = "ПРОВАЛ";
		}
		if (message != null) {
			g.setColor(0);
			g.fillRect(0, 26, 96, 14);
			g.setColor(0xffffff);
			g.drawString(message, 48, 27, Graphics.TOP | Graphics.HCENTER);
		}

		// The soft key labels go last, over everything else.
		super.paintContent(g);
	}
}
