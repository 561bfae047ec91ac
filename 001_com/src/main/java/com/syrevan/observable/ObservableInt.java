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
		private final int value;

		public IntConstant(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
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
		Object[] copy = listeners.toArray();
		for(int i=0; i<copy.length; i++) {
			((IntListener)copy[i]).onValueChanged(this);
		}
	}

	public static IntConstant of(int value) {
		return new IntConstant(value);
	}

	/**
	 * True while the value equals the given number; follows the value.
	 */
	public static ObservableBoolean equalsValue(final ObservableInt value, final int number) {
		final ObservableBoolean.SettableBoolean result = ObservableBoolean.settable(value.getValue() == number);
		value.addListener(new IntListener() {
			public void onValueChanged(ObservableInt source) {
				result.set(source.getValue() == number);
			}
		});
		return result;
	}
}
