/**
 * Сигнал, которого ждут потоки игры: пока он снят, ожидающие потоки стоят.
 */
class SignalLatch {

	/**
	 * Установлен ли сигнал.
	 */
	private boolean signaled;

	/**
	 * Ждет, пока сигнал не будет установлен; если он уже установлен,
	 * возвращается сразу.
	 * @param timeout Наибольшее время ожидания в мс, 0 - без ограничения.
	 */
	protected synchronized void await(final long timeout) {
		while (!signaled) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
				return;
			}
			if (timeout > 0) {
				return;
			}
		}
	}

	/**
	 * Устанавливает или снимает сигнал и будит ожидающие потоки.
	 * @param signaled Новое состояние сигнала.
	 */
	protected synchronized void setSignaled(final boolean signaled) {
		this.signaled = signaled;
		notifyAll();
	}

	/**
	 * Будит ожидающие потоки, чтобы они заново проверили сигнал; сам сигнал
	 * не меняется.
	 * @param timeout Не используется.
	 */
	protected synchronized void restart(final long timeout) {
		notifyAll();
	}
}
