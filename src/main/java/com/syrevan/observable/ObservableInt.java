package com.syrevan.observable;

import java.util.ArrayList;
import java.util.List;

/**
 * An int value that tells its listeners when it changes.
 */
public abstract class ObservableInt {

	public interface IntListener {
		void onValueChanged(ObservableInt value);
	}

	/**
	 * A value that never changes.
	 */
	public static class IntConstant extends ObservableInt {
		/**
		 * Never fires; listeners added to it are kept but never called.
		 */
		private final int value;

		public IntConstant(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * An int value set by its owner, such as the run state of a session.
	 */
	public static class SettableInt extends ObservableInt {
		private int value;

		public SettableInt(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public void setState(int value) {
			// Listeners hear only actual changes.
			if(value==this.value) return;
			this.value = value;
			fireValueChanged();
		}
	}

	private final List listeners = new ArrayList();

	public abstract int getValue();

	public void addListener(IntListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IntListener listener) {
		listeners.remove(listener);
	}

	protected void fireValueChanged() {
		// Iterates a copy so that a listener can add or remove listeners during the callback
		// without a ConcurrentModificationException.
		Object[] copy = listeners.toArray();
		for(int i=0; i<copy.length; i++) {
			((IntListener)copy[i]).onValueChanged(this);
		}
	}

	public static IntConstant of(int value) {
		return new IntConstant(value);
	}

	public static SettableInt settable(int value) {
		return new SettableInt(value);
	}

	/**
	 * True while the value equals the given number; follows the value.
	 */
	public static ObservableBoolean equalsValue(final ObservableInt value, final int number) {
		// Only flips of the comparison reach result's listeners. With number 2, going from 1 to 3
		// fires nothing, while going from 1 to 2 fires once.
		final ObservableBoolean.SettableBoolean result = ObservableBoolean.settable(value.getValue() == number);
		value.addListener(new IntListener() {
			public void onValueChanged(ObservableInt source) {
				result.set(source.getValue() == number);
			}
		});
		return result;
	}
}
