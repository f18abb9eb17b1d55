/*
 * Замена класса FullCanvas из Nokia UI API (его не раздаёт ни один репозиторий),
 * написанная по тому, как его вызывает игра: холст во весь экран, чтобы
 * программные кнопки приходили в keyPressed своими кодами.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/** Код левой программной кнопки. */
	public static final int KEY_SOFT_LEFT = -6;

	/** Код правой программной кнопки. */
	public static final int KEY_SOFT_RIGHT = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
