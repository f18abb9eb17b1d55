/*
 * Замена DeviceControl из Nokia UI API: вибромотор телефона здесь не воссоздаётся,
 * вызов ничего не делает.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	/** Включает вибрацию с заданной частотой на заданное время (мс). */
	public static void startVibra(int frequency, long duration) {
	}
}
