/*
 * Замена DirectGraphics из Nokia UI API (его не раздаёт ни один репозиторий),
 * написанная по тому, как его вызывает игра. Рисует по-настоящему, через
 * Graphics.drawRegion из MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nokia's DirectGraphics is an interface with many more methods; this class has only drawImage.
 */
public class DirectGraphics {

	/** Преобразования MIDP 2.0 для поворота по часовой стрелке на 0, 90, 180 и 270 градусов. */
	private static final int[] TURNS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };

	/** То же после зеркального отражения слева направо. */
	private static final int[] MIRRORED_TURNS = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Рисует картинку, отражённую и повёрнутую.
	 * @param manipulation поворот против часовой стрелки в градусах (0, 90, 180, 270)
	 * плюс 8192 - отражение слева направо, 16384 - отражение сверху вниз.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		boolean flipX = (manipulation & 8192) != 0;
		boolean flipY = (manipulation & 16384) != 0;
		// отражение сверху вниз - это отражение слева направо и поворот на 180 градусов
		int turn = (720 - (manipulation & 511) + (flipY ? 180 : 0)) % 360 / 90;
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				(flipX != flipY) ? MIRRORED_TURNS[turn] : TURNS[turn], x, y, anchor);
	}
}
