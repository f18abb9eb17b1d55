/*
 * Замена SoundListener из Nokia UI API, написанная по тому, как его использует игра.
 */
package com.nokia.mid.sound;

public interface SoundListener {

	/** Вызывается при изменении состояния звука. */
	void soundStateChanged(Sound sound, int eventType);
}
