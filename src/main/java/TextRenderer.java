import javax.microedition.lcdui.Graphics;

/**
 * Растровый шрифт игры: набор спрайтов, кадры которого - буквы.
 * Первая запись набора - картинка с буквами, за ней кадры символов
 * от ' ' до '_', затем от 'А' до 'Я', затем 'Ё' и 'м' (широкая М).
 */
class TextRenderer extends SpriteSheet {

	/**
	 * Расстояние между буквами и между строками.
	 */
	private static final int SPACING = 1;

	/**
	 * Конструктор.
	 * @param app Основной класс игры.
	 * @param name Название ресурса со шрифтом.
	 */
	protected TextRenderer(App app, String name) {
		super(name);
	}

	/**
	 * Возвращает номер записи с буквой или -1, если буквы в шрифте нет.
	 */
	private int glyphEntry(final char c) {
		if ((c >= ' ') && (c <= '_')) {
			return 1 + c - ' ';
		}
		if ((c >= 'А') && (c <= 'Я')) {
			return 65 + c - 'А';
		}
		if (c == 'Ё') {
			return 97;
		}
		if (c == 'м') {
			return 98;
		}
		return -1;
	}

	/**
	 * Возвращает ширину символа вместе с промежутком после него.
	 */
	private int charWidth(final char c) {
		int entry = glyphEntry(c);
		return entryWidth((entry == -1) ? glyphEntry(' ') : entry) + SPACING;
	}

	/**
	 * Рисует строку текста.
	 * @param g Графический контекст.
	 * @param text Строка.
	 * @param x Горизонтальная точка привязки.
	 * @param y Верх строки.
	 * @param anchor Graphics.HCENTER - по центру от x, Graphics.RIGHT -
	 * слева от x, иначе справа от x.
	 */
	protected void drawText(Graphics g, String text, int x, int y, int anchor) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(text.charAt(i));
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}

		for (int i = 0; i < text.length(); i++) {
			int entry = glyphEntry(text.charAt(i));
			if (entry != -1) {
				drawEntryDefault(g, entry, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(text.charAt(i));
		}
	}

	/**
	 * Возвращает высоту строки текста вместе с промежутком между строками.
	 */
	protected int lineHeight() {
		return entryHeight(glyphEntry(' ')) + SPACING;
	}
}
