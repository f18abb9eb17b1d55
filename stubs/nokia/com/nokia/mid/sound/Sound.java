/*
 * Замена Sound из Nokia UI API: динамик телефона здесь не воссоздаётся,
 * звук принимает мелодию и молчит.
 */
package com.nokia.mid.sound;

public class Sound {

	/** Формат мелодии: тоны Nokia (файлы .ott). */
	public static final int FORMAT_TONE = 1;

	/** Событие: звук остановлен. */
	public static final int SOUND_STOPPED = 1;

	public Sound(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
	}

	/** Проигрывает мелодию заданное число раз. */
	public void play(int loops) {
	}

	public void stop() {
	}
}
