/*
 * Замена класса DirectUtils из Nokia UI API (его не раздаёт ни один репозиторий),
 * написанная по тому, как его вызывает игра.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's DirectUtils also offers createImage; here only getDirectGraphics exists.
 */
public class DirectUtils {

	/** Возвращает рисование с поворотами и отражениями поверх обычного Graphics. */
	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new DirectGraphics(graphics);
	}
}
