import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Основной класс игры.
 * Управляет множеством игровых экранов и звуком.
 */
public class App extends MIDlet implements Runnable, CommandListener,
		SoundListener {

	/**
	 * Дисплей приложения.
	 */
	protected Display display;

	/**
	 * Используемый игрой шрифт.
	 */
	protected static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Высота строки текста на экране.
	 */
	protected short lineHeight;

	/**
	 * Обрабатывает текст, отображаемый в виде сообщений справки и меню.
	 */
	protected TextRenderer sprites = null;

	/**
	 * Сохранение и восстановление рекордов и настроек.
	 */
	protected SaveDataManager settings = null;

	/**
	 * Сообщение об ошибке, возникшей при загрузке.
	 */
	protected String errorMessage = null;

	/**
	 * Признак того, что поток игры еще не создан после запуска MIDlet.
	 */
	protected boolean threadPending;

	/**
	 * Сигнал активности приложения (снимается на время паузы).
	 */
	protected SignalLatch mainTimer;

	/**
	 * Сигнал ожидания ответа на лицензионное соглашение.
	 */
	protected SignalLatch pauseTimer;

	private	PagedTextScreen errorAlert = null;

	//--------------------------------------------------------------------------

	/**
	 * Заставка, сообщающая состояние загрузки игры.
	 */
	private IntroScreen splashScreen = null;

	/**
	 * Диалоговое окно, содержащее условия пользовательского соглашения.
	 */
	private PagedTextScreen licenseAlert = null;

	/**
	 * Главное меню.
	 */
	protected LabelPicker mainMenu = null;

	/**
	 * Список настроек.
	 */
	protected LabelPicker optionsMenu = null;

	/**
	 * Справка, отображаемая в виде набора последовательных экранов.
	 */
	protected PagedTextScreen helpScreen = null;

	/**
	 * Таблица рекордов.
	 */
	protected RecordScreen recordScreen = null;

	/**
	 * Основной экран, отображающий игровой процесс.
	 */
	protected GameScreen gameScreen = null;

	/**
	 * Экран ввода имени.
	 */
	protected NameScreen nameScreen = null;

	/**
	 * Что показывает экран текста: 0 - об авторах, 1 - справка,
	 * 2 - сообщения уровня.
	 */
	protected byte textMode;

	/**
	 * Команда выхода из приложения.
	 */
	protected static final Command exitCommand = new Command("OK",
			Command.SCREEN, 1);

	/**
	 * Ответ согласия на лицензионное пользовательское соглашение.
	 */
	protected static final Command yesCommand = new Command("ДА",
			Command.SCREEN, 1);

	/**
	 * Отказ от лицензионного пользовательского соглашения.
	 */
	protected static final Command noCommand = new Command("НЕТ",
			Command.BACK, 1);

	/**
	 * Команда, отправляемая из главного меню.
	 */
	protected static final Command mainMenuCommand =
			new Command("_empty", Command.SCREEN, 1);

	/**
	 * Команда, отправляемая из меню настроек.
	 */
	protected static final Command optionsCommand =
			new Command("_empty", Command.SCREEN, 1);

	/**
	 * Служебная команда.
	 */
	protected static final Command skipCommand =
			new Command("_empty", Command.BACK, 1);

	/**
	 * Служебная команда.
	 */
	protected static final Command skipSplashCommand =
			new Command("_empty", Command.BACK, 1);

	/**
	 * Команда, отправляемая из сообщения справки.
	 */
	protected static final Command helpOkCommand =
			new Command("OK", Command.SCREEN, 1);

	/**
	 * Команда, отправляемая из таблицы рекордов.
	 */
	protected static final Command recordOkCommand =
			new Command("OK", Command.SCREEN, 1);

	/**
	 * Правая программная кнопка в игре.
	 */
	protected static final Command selectCommand =
			new Command("_selectW", Command.BACK, 1);

	/**
	 * Команда, отправляемая из экрана ввода имени.
	 */
	protected static final Command nameOkCommand =
			new Command("OK", Command.SCREEN, 1);

	/**
	 * Служебная команда.
	 */
	protected static final Command backCommand =
			new Command("OK", Command.OK, 1);

	/**
	 * Команда, отправляемая из заставки.
	 */
	protected static final Command splashCommand =
			new Command("_empty", Command.BACK, 1);

	//--------------------------------------------------------------------------

	/**
	 * Набор компонентов, используемых для рисования элементов пользовательского
	 * интерфейса в игре.
	 */
	protected SpriteSheet interfaceRes = null;

	/**
	 * Номер текущего сообщения уровня.
	 */
	protected int lineIndex;

	/**
	 * Картинка уровня.
	 */
	Image pictureImage = null;

	/**
	 * Названия ресурсов со звуком.
	 * @see #sounds
	 */
	protected static final String[] soundFiles = {
		"s_btn.ott", "intro.ott",
		"gover.ott", "start.ott", "pass.ott",
		"nopass.ott", "hi.ott", "end.ott",
		"10.ott", "30.ott", "100.ott",
		"300.ott", "500.ott"
	};
	
	/**
	 * Загруженные звуки.
	 * @see #loadSounds()
	 */
	protected static Sound[] sounds = new Sound[soundFiles.length];

	/**
	 * Текущий звук.
	 */
	protected static int playingSound = -1;

	/**
	 * Конструктор.
	 */
	public App() {
		display = Display.getDisplay(this);

		// чтобы в начале игры была видна заставка
		splashScreen = new IntroScreen( this, (short) 7 );

		// The splash only carries splashCommand, which ends it once loading is done.
		splashScreen.setCommands(splashCommand, null, this);

		mainTimer = new SignalLatch();
		pauseTimer = new SignalLatch();

		threadPending = true;

		lineHeight = (short) font.getHeight();
	}

	/**
	 * Загружает ресурсы приложения во время отображения заставки и
	 * запускает главное меню и игровой цикл.
	 * @see #splashScreen
	 * @see #showError(String)
	 * @see #loadStep
	 */
	public void run() {
		// показать заставку
		mainTimer.await(0);
		display.setCurrent(splashScreen);
		Thread.yield();

		// пошаговая загрузка, каждый шаг пробуется не более 10 раз
		for (short step = 0; step < 7; step++) {
			int loops;
			for (loops = 0; loops < 10; loops++) {
				// Every attempt waits on mainTimer. pauseApp clears it and startApp sets it, so
				// loading does not advance while the MIDlet is paused.
				mainTimer.await(0);
				if (loadStep(step)) {
					break;
				}
			}

			// The error is checked before the license and progress handling. A storage error
			// therefore replaces the agreement screen and ends loading.
			if (errorMessage != null) {
				mainTimer.await(0);
				showError(errorMessage);
				return;
			}

			if (licenseAlert != null) {
				mainTimer.await(0);

				// The latch is cleared before the agreement is shown. This way a quick "ДА" cannot
				// signal it before it is reset, which would leave run blocked forever.
				pauseTimer.setSignaled(false);

				splashScreen.reset();
				display.setCurrent(licenseAlert);
				
				Thread.yield();
				// ждать согласия с лицензией
				pauseTimer.await(0);
			}

			mainTimer.await(0);

			// Progress reports the step just completed. The final value 7 is set only after the
			// loop.
			splashScreen.setProgress(step);

			// loops reaches 10 only when all ten attempts returned false. A step that succeeds on
			// its last try leaves loops at 9.
			if (loops > 9) {
				mainTimer.await(0);
				showError("ОШИБКА ЗАГРУЗКИ ДАННЫХ.");
				return;
			}
		}

		// загрузка завершена, ждать, пока пользователь закроет заставку
		splashScreen.setProgress( (short) 7);
		playSound(1);
		// setProgress(7) just above makes progress equal totalSteps. The splash stays up until
		// splashCommand raises progress past totalSteps.
		while (splashScreen.progress == splashScreen.totalSteps) {
			mainTimer.await(0);

			splashScreen.tick();
		}

		display.setCurrent(mainMenu);
		mainMenu.repaint();
		mainMenu.serviceRepaints();
		Thread.yield();

		// заставка больше не нужна
		splashScreen = null;
		// The splash screen is no longer referenced, so memory is collected before the main loop
		// starts.
		System.gc();

		// Основной цикл

		while (true) {
			mainTimer.await(0);

			// The game only updates while its screen is visible. Otherwise the thread yields so
			// menus and other screens can run.
			if (gameScreen.isShown()) {
				gameScreen.update();
			} else {
				Thread.yield();
			}
		}
	}

	/**
	 * Вызывается при запуске приложения. Создает в первый раз поток для
	 * игрового цикла.
	 * @see #threadPending
	 * @see #pauseApp()
	 */
	public void startApp() {
		
		// The signal is set before the thread starts so the first await in run passes at once.
		mainTimer.setSignaled(true);

		// startApp is called again after every pause. The flag makes sure only one game thread is
		// ever started.
		if (threadPending) {
			threadPending = false;

			new Thread(this).start();
		}
	}


	/**
	 * Вызывается при приостановке приложения.
	 * @see #startApp()
	 */
	public void pauseApp() {
		mainTimer.setSignaled(false);
	}

	/**
	 * Вызывается, когда игра закрывается. Сохраняет настройки и рекорды.
	 * @see SaveDataManager#saveGame()
	 */
	public void destroyApp(boolean unconditional) {
		// destroyApp can run before step 0 has created settings. Clearing the field makes a
		// repeated call skip the save.
		if (settings != null) {
			settings.saveGame();
			settings = null;
		}

		notifyDestroyed();
	}

	/**
	 * Очищает экран, отображает сообщение об ошибке и предотвращает
	 * дальнейшее выполнение.
	 * @param message Сообщение об ошибке.
	 */
	protected void showError(final String message) {
		// Game activity stops. Anything waiting on mainTimer stalls until startApp signals it
		// again.
		mainTimer.setSignaled(false);

		errorAlert = new PagedTextScreen(this, "ОШИБКА!\n\n" +
				message, 1, 48, 2, -1,
				-1, -1, 0, true, 0xCA6423, false, null);
		errorAlert.setCommands(exitCommand, null, this);

		display.setCurrent(errorAlert);
	}

	/**
	 * Выполняет один шаг загрузки.
	 * @param step Номер шага загрузки.
	 * @return
	 *      <b>true</b> - шаг выполнен;<br>
	 *      <b>false</b> - шаг не удался.
	 */
	protected boolean loadStep(final int step) {
		switch (step) {
			case 0:
				if (interfaceRes == null) {
					interfaceRes = new SpriteSheet("c_iface.res");
					if (interfaceRes == null) {
						return false;
					}
				}

				sprites = new TextRenderer(this, "c_abc.res");

				// убедиться, что в хранилище достаточно места для сохранения
				// настроек
				if (!hasStorageSpace()) {
					errorMessage =
							"ТРЕБУЕТСЯ " + getAppProperty("MIDlet-Data-Size")
							+ " БАЙТ\n" + "СВОБОДНОГО мЕСТА ПОД\n"
							+ "СОХРАНЕНИЕ НАСТРОЕК.\n\nУДАЛИ ЧТО-ЛИБО\n"
							+ "ИЗ ИГР И ПРИЛОЖЕНИЙ\n"
							+ "И ПОПРОБУЙ ЕЩЕ РАЗ.";
					// The step reports success so the retry loop stops at once. run then sees
					// errorMessage and shows the storage error instead of retrying.
					return true;
				}

				if (settings == null) {
					settings = new SaveDataManager( this, "setsav");
					if (settings == null) {
						return false;
					}
				}

				// при первом запуске показать лицензионное соглашение
				if (settings.launchCount == 0) {
					licenseAlert = new PagedTextScreen(this,
						"ЛИЦЕНЗИОННОЕ СОГЛАШЕНИЕ"
								+ "\n\nВНИМАТЕЛЬНО ПРОЧТИТЕ\n"
								+ "ЭТОТ ТЕКСТ ДО КОНЦА"
								+ " И\nВЫБЕРИТЕ \"ДА\", ЕСЛИ ВЫ\n"
								+ "ПРИНИМАЕТЕ ДАННОЕ СО-\n"
								+ "ГЛАШЕНИЕ, ИЛИ \"НЕТ\", ЕСЛИ\n"
								+ "ВЫ С НИМ НЕ СОГЛАСНЫ.\n\n"
								+ "УСТАНАВЛИВАЯ ЭТУ ПРО-\n"
								+ "ГРАММУ НА ТЕЛЕФОН ИЛИ\n"
								+ "ИНОЕ УСТРОЙСТВО, ВЫ БЕРЕ-\n"
								+ "ТЕ НА СЕБЯ ВСЮ ОТВЕТ-\n"
								+ "СТВЕННОСТЬ ЗА ЛЮБЫЕ\n"
								+ "ПОСЛЕДСТВИЯ ЭКСПЛУАТА-\n"
								+ "ЦИИ ДАННОЙ ПРОГРАММЫ,\n"
								+ "ВКЛЮЧАЯ ПОТЕРЮ ДАННЫХ,\n" + "\n"
								+ "ПОРЧУ АППАРАТНОГО ОБЕСПЕ-\n"
								+ "ЧЕНИЯ, НАРУШЕНИЕ ФУНКЦИО-\n"
								+ "НИРОВАНИЯ ДРУГИХ ПРОГ-\n" + "РАММ И Т.П.\n"
								+ "\n" + "ТАКЖЕ ВЫ ПРИНИМАЕТЕ НА\n"
								+ "СЕБЯ ВСЮ ФИНАНСОВУЮ И\n"
								+ "ИНУЮ ОТВЕТСТВЕННОСТЬ ЗА\n" + "\n"
								+ "GPRS И ДРУГИЕ СОЕДИНЕ-\n"
								+ "НИЯ, ПРОИЗВОДИМЫЕ В ПРО-\n"
								+ "ЦЕССЕ ЭКСПЛУАТАЦИИ ЭТОЙ\n"
								+ "ПРОГРАММЫ.\n\n"
								+ "КОМПАНИЯ NOVAPLAY.EXAMPLE\n"
								+ "(ДАЛЕЕ - \"КОМПАНИЯ\") НЕ\n"
								+ "НЕСЕТ ОТВЕТСТВЕННОСТИ\n\n"
								+ "ЗА ЛЮБЫЕ ПОСЛЕДСТВИЯ\n"
								+ "ФУНКЦИОНИРОВАНИЯ ЭТОЙ\n"
								+ "ПРОГРАММЫ.\n\n"
								+ "КОМПАНИЯ НЕ ГАРАНТИРУЕТ\n"
								+ "ОТСУТСТВИЕ ОШИБОК В\n"
								+ "ДАННОЙ ПРОГРАММЕ.\n\n\n"
								+ "УСТАНАВЛИВАЯ ЭТУ ПРО-\n"
								+ "ГРАММУ, ВЫ ПРИНИМАЕТЕ\n"
								+ "УСЛОВИЯ ДАННОГО СОГЛАШЕ-\n"
								+ "НИЯ И НЕ МОЖЕТЕ ПРЕДЪЯ-\n"
								+ "ВИТЬ КОМПАНИИ НИКАКИХ\n"
								+ "ПРЕТЕНЗИЙ ПО КОМПЕНСАЦИИ\n"
								+ "МАТЕРИАЛЬНОГО, МОРАЛЬНОГО\n"
								+ "ИЛИ ИНОГО УЩЕРБА, ПРЯМО\n"
								+ "\n" + "ИЛИ КОСВЕННО НАНЕСЕННОГО\n"
								+ "ЭКСПЛУАТАЦИЕЙ ДАННОЙ\n"
								+ "ПРОГРАММЫ.\n\nС ПОЛНЫМ ТЕКСТОМ ЭТОГО\n"
								+ "СОГЛАШЕНИЯ ВЫ МОЖЕТЕ\n"
								+ "ОЗНАКОМИТЬСЯ НА САЙТЕ\n"
								+ "WAP.NOVAPLAY.EXAMPLE\n\n\n\n\n"
								+ "ВЫБЕРИТЕ \"ДА\", ЕСЛИ ВЫ\n"
								+ "ПРИНИМАЕТЕ ДАННОЕ СОГЛА-\n"
								+ "ШЕНИЕ, ИЛИ \"НЕТ\", ЕСЛИ ВЫ\n"
								+ "С НИМ НЕ СОГЛАСНЫ.",
								1, 48, 2,
								-1, -1, -1, 0, true, 0xCA6423, false, null);
					licenseAlert.setCommands(yesCommand, noCommand, this);
				}
				break;

			case 1:
				if (mainMenu == null) {
					mainMenu = new LabelPicker(this, GameData.menuItems);
					if (mainMenu == null) {
						return false;
					}
				}
				// Commands are attached even if the menu already exists, because a retried step
				// may reach this point more than once.
				mainMenu.setCommands(mainMenuCommand, null, this);

				// пункт "Продолжить" есть только при сохраненной игре
				if (settings.savedLevel < 1) {
					clearContinueLabel();
				} else {
					setContinueLabel();
				}
				break;

			case 2:
				if (optionsMenu == null) {
					optionsMenu = new LabelPicker(this,
							GameData.settingsItems);
					if (optionsMenu == null) {
						return false;
					}
				}
				optionsMenu.setCommands(optionsCommand, null, this);

				// The labels show the stored state at load time. Items 1 and 2 must exist in
				// GameData.settingsItems.
				optionsMenu.items[1] = "Звук"
						+ (settings.getSoundEnabled() ? " ВКЛ" : " ВЫКЛ");

				optionsMenu.items[2] = "Вибрация"
						+ (settings.getVibrationEnabled() ? " ВКЛ" : " ВЫКЛ");
				break;

			case 3:
				if (helpScreen == null) {
					helpScreen = new PagedTextScreen(this,
								"ПОРАЗИ мИШЕНИ, ЧТОБЫ\n"
								+ "ВЫПОЛНИТЬ ТЕСТОВЫЕ\n" + "ЗАДАНИЯ.\n\n"
								+ "ЕСЛИ СПРАВИВШЬСЯ СО ВСЕМИ\n"
								+ "ЗАДАНИЯМИ, ТЫ БУДЕШЬ\n"
								+ "ЗАЧИСЛЕН В ОДНО ИЗ\n"
								+ "ПОДРАЗДЕЛЕНИЙ ОСОБОГО\n"
								+ "НАЗНАЧЕНИЯ.\n"
								+ "УПРАВЛЕНИЕ ПРИЦЕЛОМ:\n"
								+ "<2> - ВВЕРХ\n"
								+ "<4>/<6> - ВЛЕВО/ВПРАВО\n"
								+ "<1>/<3> - ВВЕРХ И ВБОК\n\n"
								+ "ВЫСТРЕЛ: " + "<5>\n\n"
								+ "ПЕРЕЗАРЯДИТЬ ОРУЖИЕ:\n"
								+ "<ЛЕВАЯ КЛАВИША ВЫБОРА>\n"
								+ "ПРИОСТАНОВКА ИГРЫ И\n"
								+ "ВЫХОД В мЕНЮ - <ПРАВАЯ\n"
								+ "КЛАВИША ВЫБОРА>.\n\n" + "* - ВКЛ/ВЫКЛ ЗВУК.\n"
								+ "# - ВКЛ/ВЫКЛ ВИБРАЦИЮ.\n\n"
								+ "БОЛЕЕ ПОДРОБНО ОБ ИГРЕ:\n"
								+ "НА САЙТЕ WWW.NOVAPLAY.EXAMPLE",
								1, 48, 2,
								-1, -1, -1, 0, true, 0xCA6423, false, null);
					if (helpScreen == null) {
						return false;
					}
				}
				helpScreen.setCommands(helpOkCommand, null, this);
				break;

			case 4:
				loadSounds();
				break;
			
			case 5:
				if (recordScreen == null) {
					recordScreen = new RecordScreen(this);
					if (recordScreen == null) {
						return false;
					}
				}
				recordScreen.setCommands(recordOkCommand, null, this);

				if (nameScreen == null) {
					nameScreen = new NameScreen(this);
					if (nameScreen == null) {
						return false;
					}
				}
				nameScreen.setCommands(nameOkCommand, null, this);
				break;

			case 6:
				if (gameScreen == null) {
					gameScreen = new GameScreen(this);
					if (gameScreen == null) {
						return false;
					}
				}
				gameScreen.setCommands(null, selectCommand, this);
				break;
		}

		return true;
	}

	/**
	 * Завершает текущую игру. Если результат попадает в таблицу рекордов,
	 * показывает ее, иначе сразу выполняет заданное действие.
	 * @param score Число очков, заработанных пользователем
	 * @param gameOverAction
	 * Действие после завершения:
	 * 0 - главное меню, 1 - новая игра, 2 - выход.
	 * @see #mainMenu
	 * @see #gameScreen
	 */
	protected void finishLevel(final long score, final byte gameOverAction) {
			// The level is stopped and "Продолжить" removed before branching. This way both the
			// record path and the direct path leave no game to resume.
			gameScreen.levelRunning = false;

			clearContinueLabel();

			// найти место результата в таблице рекордов
			int index;
			// The index is the first slot whose score is strictly lower than the new score, so
			// equal scores keep older entries ahead. Example: scores {500, 300, 300, 100} and a
			// score of 300 give index 3. If every entry is at least the score, index equals the
			// length and no record is made.
			for (index = 0; (index < settings.scores.length)
					&& (settings.scores[index] >= score); index++) { }

			if (index < settings.scores.length) {
				// результат попадает в таблицу рекордов; действие выполнится
				// после ее закрытия
				recordScreen.gameOverAction = gameOverAction;
				recordScreen.showNewRecord(score, index);
			} else {
				switch (gameOverAction) {
					case 0:
						// вернуться в главное меню
						gameScreen.reset();
						display.setCurrent(mainMenu);
						break;
					case 1:
						// начать новую игру
						gameScreen.startNewGame();
						setContinueLabel();
						break;
					case 2:
						// выйти из приложения
						mainMenu.reset();
						destroyApp(true);
						break;
				}
			}
	}

	/**
	 * Обрабатывает команды всех экранов приложения.
	 * @param c Активируемая команда.
	 * @param d Экран, с которого пришла команда.
	 * @see #helpOkCommand
	 * @see #recordOkCommand
	 * @see #selectCommand
	 * @see #yesCommand
	 * @see #noCommand
	 * @see #mainMenuCommand
	 * @see #optionsCommand
	 * @see #splashCommand
	 * @see #exitCommand
	 */
	public void commandAction(final Command c, final Displayable d) {

		// playSound reads settings directly. Commands can arrive from the splash screen before
		// step 0 has created settings, hence this guard.
		if ((settings != null) && (settings.getSoundEnabled())) { 
			playSound(0);
		}
		if (c == yesCommand) {
			licenseAlert.reset();
			display.setCurrent(splashScreen);
			splashScreen.repaint();
			splashScreen.serviceRepaints();
			Thread.yield();

			// This must be null before pauseTimer is signalled. The run loop checks licenseAlert
			// after every load step and would show the agreement again otherwise.
			licenseAlert = null;
			// продолжить загрузку
			pauseTimer.setSignaled(true);
			System.gc();
			// Step 0 shows the agreement only while launchCount is 0. Storing 1 here keeps it from
			// appearing on later launches.
			settings.launchCount = 1;
			settings.saveGame();
		} else if (c == noCommand) {
			// launchCount is left at 0, so the agreement is shown again on the next launch.
			settings.saveGame();
			this.destroyApp(true);
		} else if (c == mainMenuCommand) {
			handleMenuAction( mainMenu );
		} else if (c == optionsCommand) {
			handleMenuAction( optionsMenu );
		} else if (c == helpOkCommand) {
			// showNextLine always returns false, so this loop body runs exactly once per press.
			if (textMode == 2) {
				// показываются сообщения уровня
				while (showNextLine()) {
				}
			} else {
				helpScreen.reset();
				// вернуть главное меню
				display.setCurrent(mainMenu);
				mainMenu.repaint();
				mainMenu.serviceRepaints();
				helpScreen.releaseContent();
			}
			Thread.yield();
		} else if (c == recordOkCommand) {
			recordScreen.reset();
			// выполнить действие, отложенное до закрытия таблицы рекордов
			switch (recordScreen.gameOverAction) {
				case 0:
					// вернуться в главное меню
					display.setCurrent(mainMenu);
					break;
				case 1:
					// начать новую игру
					recordScreen.gameOverAction = 0;
					gameScreen.startNewGame();
					setContinueLabel();
					break;
				case 2:
					// завершить приложение
					recordScreen.reset();
					destroyApp(true);
					// This returns before selectedIndex is reset, because the application is being
					// destroyed.
					return;
			}
			recordScreen.selectedIndex = -1;
			Thread.yield();
		} else if (c == selectCommand) {
			// пауза в игре и возврат в главное меню
			gameScreen.reset();
			display.setCurrent(mainMenu);
			Thread.yield();
		} else if (c == splashCommand ) {
			// Presses made before loading finishes are ignored. Only the first press after loading
			// ends the splash loop in run.
			if (splashScreen.progress == splashScreen.totalSteps) {
				// закрыть заставку после окончания загрузки
				++splashScreen.progress ;
			}
		} else if (c == exitCommand) {
			// This calls notifyDestroyed directly, skipping destroyApp, so nothing is saved here.
			notifyDestroyed();
		}
	}

	/** 
	 * Обрабатывает выбор пункта в меню.
	 * @param menu Меню, в котором выбран пункт.
	 * @see #mainMenu
	 * @see #optionsMenu
	 * @see #recordScreen
	 * @see #helpScreen
	 * @see #gameScreen
	 */
	protected void handleMenuAction( final LabelPicker menu ) {
		if (menu == mainMenu) {
			switch (menu.selected) {
				case 1: {
					// продолжить игру
					gameScreen.paused = false;
					menu.reset();
					display.setCurrent(gameScreen);
					break;
				}
				case 2: {
					// новая игра; незаконченная игра сначала завершается
					if (gameScreen.levelRunning) {
						// A running game is finished first so its score can enter the record
						// table. The new game is then started by finishLevel or after the table is
						// closed.
						finishLevel( gameScreen.score, (byte) 1);
						break;
					}

					menu.reset();
					menu.repaint();
					menu.serviceRepaints();

					gameScreen.startNewGame();
					setContinueLabel();
					break;
				}

				case 3:
				case 6: {
					// справка или сведения об авторах
					if (menu.selected == 3) {
						helpScreen.setContent(
								"ПОРАЗИ мИШЕНИ, ЧТОБЫ\n"
								+ "ВЫПОЛНИТЬ ТЕСТОВЫЕ\n" + "ЗАДАНИЯ.\n\n"
								+ "ЕСЛИ СПРАВИВШЬСЯ СО ВСЕМИ\n"
								+ "ЗАДАНИЯМИ, ТЫ БУДЕШЬ\n"
								+ "ЗАЧИСЛЕН В ОДНО ИЗ\n"
								+ "ПОДРАЗДЕЛЕНИЙ ОСОБОГО\n"
								+ "НАЗНАЧЕНИЯ.\n"
								+ "УПРАВЛЕНИЕ ПРИЦЕЛОМ:\n"
								+ "<2> - ВВЕРХ\n"
								+ "<4>/<6> - ВЛЕВО/ВПРАВО\n"
								+ "<1>/<3> - ВВЕРХ И ВБОК\n\n"
								+ "ВЫСТРЕЛ: " + "<5>\n\n"
								+ "ПЕРЕЗАРЯДИТЬ ОРУЖИЕ:\n"
								+ "<ЛЕВАЯ КЛАВИША ВЫБОРА>\n"
								+ "ПРИОСТАНОВКА ИГРЫ И\n"
								+ "ВЫХОД В мЕНЮ - <ПРАВАЯ\n"
								+ "КЛАВИША ВЫБОРА>.\n\n"
								+ "* - ВКЛ/ВЫКЛ ЗВУК.\n"
								+ "# - ВКЛ/ВЫКЛ ВИБРАЦИЮ.\n\n"
								+ "БОЛЕЕ ПОДРОБНО ОБ ИГРЕ:\n"
								+ "НА САЙТЕ WWW.NOVAPLAY.EXAMPLE",
								1, 48, 2,
								-1, -1, -1, 0, true, 0xCA6423, false, null);
						textMode = 1;
					} else {
						helpScreen.setContent(
								"\"СНАЙПЕР\"\nВЕРСИЯ 1.0.33\n"
								+ "ОБ АВТОРАХ\n\n" + "ГРАФИКА:\nИРИНА СОКОЛОВА\n\n"
								+ "ИДЕЯ:\nПЕТР ВОЛКОВ\n"
								+ "ПРОГРАммИРОВАНИЕ:\nПЕТР ВОЛКОВ\n\n"
								+ "мУЗЫКА И ЗВУКОВЫЕ\nЭФФЕКТЫ:\nОЛЕГ СЕДОВ\nWWW.SEDOV.EXAMPLE\n\n"
								+ "NOVAPLAY.EXAMPLE (C) 2003",
								1, 48, 2,
								-1, -1, -1, 0, true, 0xCA6423, false, null);
						textMode = 0;
					}

					helpScreen.firstLine = 0;
					menu.reset();
					display.setCurrent(helpScreen);
					Thread.yield();
					break;
				}

				case 4:
					// показать таблицу рекордов
					recordScreen.selectedIndex = -1;
					menu.reset();
					display.setCurrent(recordScreen);
					Thread.yield();
					break;

				case 5:
					// показать меню настроек
					optionsMenu.selected = 1;
					menu.reset();
					display.setCurrent(optionsMenu);
					optionsMenu.repaint();
					optionsMenu.serviceRepaints();
					Thread.yield();
					break;

				case 7:
					// выйти из игры; незаконченная игра сначала завершается
					if (gameScreen.levelRunning) {
						// As with a new game, a running game is finished first. The exit then
						// happens in finishLevel or when the record table is closed.
						finishLevel( gameScreen.score, (byte) 2);
						break;
					}

					settings.saveGame();
					menu.reset();
					destroyApp(true);
					break;
			}
		} else if (menu == optionsMenu) {
			switch (menu.selected) {
				case 1: {
					// включить / выключить звук; надпись показывает новое
					// состояние
					optionsMenu.items[optionsMenu.selected] = "Звук"
							+ (settings.getSoundEnabled() ? " ВЫКЛ" : " ВКЛ");
					optionsMenu.repaint();
					optionsMenu.serviceRepaints();
					Thread.yield();

					// Sound 12 is only a sample. playSound itself stays silent if sound ends up
					// disabled.
					if (settings.setSoundEnabled(!settings.getSoundEnabled())) {
						playSound(12);
					}
					settings.saveGame();

					System.gc();
					break;
				}
				case 2: {
					// включить / выключить вибрацию; надпись показывает новое
					// состояние
					optionsMenu.items[optionsMenu.selected] = "Вибрация"
							+ (settings.getVibrationEnabled() ? " ВЫКЛ" : " ВКЛ");
					optionsMenu.repaint();
					optionsMenu.serviceRepaints();
					Thread.yield();

					if (settings.setVibrationEnabled(!settings.getVibrationEnabled())) {
						// Any exception from the vibration call is ignored, so the toggle and save
						// below still happen.
						try {
							DeviceControl.startVibra( 30, 30L );
						} catch (Exception e) {
						}
					}
					settings.saveGame();

					System.gc();
					break;
				}
				case 3: {
					// вернуть главное меню
					menu.reset();
					display.setCurrent(mainMenu);
					Thread.yield();
					break;
				}
			}
		}
	}

	/**
	 * Убирает надпись "Продолжить" из главного меню игры и выделяет
	 * следующий пункт.
	 * @see #mainMenu
	 */
	protected void clearContinueLabel() {
		// An empty label hides "Продолжить", and the cursor moves to item 2 so it does not rest on
		// the blank entry.
		mainMenu.items[1] = "";
		mainMenu.selected = 2;

		System.gc();
	}

	/**
	 * Добавляет надпись "Продолжить" в главное меню игры и выделяет ее.
	 * @see #mainMenu
	 */
	protected void setContinueLabel() {
		mainMenu.items[1] = "Продолжить";
		mainMenu.selected = 1;

		System.gc();
	}

	/**
	 * Вызывается при изменении состояния воспроизведения звука.
	 * @param sound
	 * Звук, состояние которого изменилось.
	 * @param eventType
	 * Новое состояние звука.
	 * @see #sounds
	 * @see #playingSound
	*/
	public void soundStateChanged(Sound sound, int eventType) {
		// звук остановлен: текущего звука больше нет
		if (eventType == Sound.SOUND_STOPPED) {
			// Forgetting the stopped sound keeps playSound from calling stop on a sound that has
			// already ended.
			playingSound = -1;
		}
	}

	/**
	 * Загружает звуки из ресурсов.
	 * @see #sounds
	*/
	protected void loadSounds() {
		for (int i = 0; i < soundFiles.length; i++) {
			try {
				// прочитать ресурс целиком
				InputStream resource = this.getClass().getResourceAsStream(
						soundFiles[i]);
				ByteArrayOutputStream outByte = new ByteArrayOutputStream();

				int in;
				// The whole resource is read byte by byte into memory, because Sound is built from
				// a byte array. A missing resource makes getResourceAsStream return null, and the
				// catch leaves that sounds entry null.
				while ((in = resource.read()) != -1) {
						outByte.write(in);
				}
				resource.close();
				outByte.close();
				// The bytes are handed over as the Nokia tone format used by the .ott files.
				sounds[i] = new Sound(outByte.toByteArray(),
						Sound.FORMAT_TONE);
				sounds[i].setSoundListener(this);
			} catch (Exception e) {} 
		}
	}

	/**
	 * Воспроизводит звук по номеру, если звук включен.
	 * @param soundIndex Номер звука в soundFiles.
	 * @see #soundFiles
	 * @see #playingSound
	*/
	protected void playSound(final int soundIndex) {
		if (!settings.getSoundEnabled()) {
			return;
		}

		// Indexes outside soundFiles are ignored. An index whose load failed leaves a null entry,
		// and the exception is swallowed below.
		if ((soundIndex < 0) || (soundIndex >= soundFiles.length)) {
			return;
		}

		try {
			// остановить звук, который еще играет
			if ( playingSound != -1) {
				// Only one sound plays at a time. Whatever is still playing is stopped before the
				// next one starts.
				sounds[playingSound].stop();
			}

			playingSound = soundIndex;
			// воспроизвести один раз
			sounds[playingSound].play( 1 );
		} catch ( Exception e ) { }
	}

	/**
	 * Показывает следующее сообщение текущего уровня или запускает уровень,
	 * если сообщения закончились.
	 * @return всегда <b>false</b>
	 */
	protected boolean showNextLine() {
		textMode = 2;

		// Once every message of the level has been shown, the level itself starts.
		if (lineIndex >= GameData.messages[gameScreen.level].length) {
			// Если текущий уровень последний, завершить игру.
			if (gameScreen.level > (GameData.messages.length - 2)) {
				gameScreen.levelRunning = false;
				// -1 marks that there is no saved level, so "Продолжить" is not offered on the
				// next start.
				settings.savedLevel = -1;
				settings.saveGame();

				clearContinueLabel();
				finishLevel( gameScreen.score, (byte)0);

				return false;
			}

			gameScreen.levelCompleted = false;

			// Whichever screen is being left is reset before the game screen takes over.
			if (display.getCurrent() == mainMenu) {
				mainMenu.reset();
			} else if (display.getCurrent() == helpScreen) {
				helpScreen.reset();
			}

			display.setCurrent(gameScreen);
			helpScreen.releaseContent();

			pictureImage = null;
			System.gc();

			// The index is reset so the next level's messages start from the first one.
			lineIndex = 0;

			// запустить уровень
			gameScreen.levelRunning = true;
			gameScreen.paused = false;
			gameScreen.levelFailed = false;
			playSound(3);
			return false;
		}

		// сообщение, начинающееся с '|', означает картинку
		if (GameData.messages[gameScreen.level][lineIndex].charAt(0)
				== '|') {
			pictureImage = null;
			System.gc();

			showPicture();
			lineIndex++;
		} else {
			if ((gameScreen.level == 7) && (lineIndex == 1)) {
				playSound(7);
			}

			helpScreen.setContent(
					GameData.messages[gameScreen.level][lineIndex],
					GameData.levelParams[gameScreen.level][lineIndex][0],
					GameData.levelParams[gameScreen.level][lineIndex][1],
					GameData.levelParams
							[gameScreen.level][lineIndex][2],
					GameData.levelParams
							[gameScreen.level][lineIndex][3],
					0, GameData.levelParams
							[gameScreen.level][lineIndex][4],
					GameData.levelParams
							[gameScreen.level][lineIndex][5],
					true, 0xCA6423, true, null );

			lineIndex++;
		}

		// показать экран сообщений
		if (display.getCurrent() == mainMenu) {
			mainMenu.reset();
		} else if (display.getCurrent() == gameScreen) {
			gameScreen.reset();
		}

		display.setCurrent(helpScreen);
		helpScreen.repaint();
		helpScreen.serviceRepaints();
		Thread.yield();

		return false;
	}

	/**
	 * Загружает и показывает картинку с подписью из сохраненных данных.
	 */
	protected void showPicture() {
		settings.loadPicture( settings.currentPicture );
		// Without picture bytes the caption is still shown, just with no image.
		if (settings.pictureBytes == null) {
			pictureImage = null;
			System.gc();
		} else {
			try {
				pictureImage = Image.createImage(settings.pictureBytes,
						0, settings.pictureBytes.length);
			} catch (Exception e) {
			}
		}

		helpScreen.setContent(
				settings.pictureCaption,
				settings.pictureParams[0],
				settings.pictureParams[1],
				settings.pictureParams[2],
				settings.pictureParams[3],
				1,
				settings.pictureParams[4],
				settings.pictureParams[5],
				true, 0xCA6423,
				true, pictureImage);

		// This is cleared only after pictureBytes, pictureCaption and pictureParams have been read
		// above.
		settings.clearPicture();

		++settings.pictureViews[settings.currentPicture];

		settings.saveGame();
		// перейти к предыдущей записи, после первой - к последней
		if (--settings.currentPicture < 0) {
			settings.currentPicture = settings.pictureCount - 1;
		}
	}

	/**
	 * Проверяет, хватает ли места в хранилище записей.
	 * @return
	 *  <b>true</b> - места достаточно;<br>
	 *  <b>false</b> - места не хватает или проверка не удалась. 
	 */
	protected boolean hasStorageSpace() {
		boolean enough = false;

		RecordStore store = null;
		try {
			// The store is opened under the same "setsav" name that SaveDataManager is given in
			// step 0. It is created if it does not exist yet, so the check measures the store the
			// settings will actually use.
			store = RecordStore.openRecordStore("setsav", true);
			int sizeAvailable = store.getSizeAvailable();
			int size = store.getSize();
			store.closeRecordStore();
			// The store's current size is added to the free space because bytes already held by
			// the store also count toward the required amount. Example: 2000 free plus 1000 used
			// covers a MIDlet-Data-Size of 2500. If the property is missing or not a number,
			// parseInt throws, and the result stays false.
			enough = (sizeAvailable + size)
						>= Integer.parseInt(this.getAppProperty("MIDlet-Data-Size"));
		} catch (Exception e) {
		}

		return enough;
	}
}
