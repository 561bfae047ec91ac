package com.syrevan.observable;

import java.util.ArrayList;
import java.util.List;

/**
 * A boolean value that tells its listeners when it changes.
 */
public abstract class ObservableBoolean {

	public interface BooleanListener {
		void valueChanged(ObservableBoolean source);
	}

	/**
	 * An observable boolean whose value is set by its owner.
	 */
	public static class SettableBoolean extends ObservableBoolean {
		private boolean value;

		public SettableBoolean(boolean value) {
			this.value = value;
		}

		public boolean getValue() {
			return value;
		}

		public void set(boolean value) {
			// Listeners hear only actual changes.
			if(value==this.value) return;
			this.value = value;
			fireValueChanged();
		}
	}

	private final List listeners = new ArrayList();

	public abstract boolean getValue();

	public void addListener(BooleanListener listener) {
		listeners.add(listener);
	}

	public void removeListener(BooleanListener listener) {
		listeners.remove(listener);
	}

	protected void fireValueChanged() {
		// Iterates a copy so that a listener can add or remove listeners during the callback
		// without a ConcurrentModificationException.
		Object[] copy = listeners.toArray();
		for(int i=0; i<copy.length; i++) {
			((BooleanListener)copy[i]).valueChanged(this);
		}
	}

	public static SettableBoolean settable(boolean value) {
		return new SettableBoolean(value);
	}

	/**
	 * A value that never changes.
	 */
	public static ObservableBoolean of(final boolean value) {
		// Has no setter and never fires, so listeners added to it are kept but never called.
		return new ObservableBoolean() {
			public boolean getValue() {
				return value;
			}
		};
	}

	/**
	 * True while either a or b is true; follows both.
	 */
	public static ObservableBoolean or(final ObservableBoolean a, final ObservableBoolean b) {
		// Starts from the current inputs. Each change in a or b recomputes the result, and set()
		// drops any result that is unchanged. a and b hold the listener, so result lives as long
		// as they do.
		final SettableBoolean result = new SettableBoolean(a.getValue() || b.getValue());
		BooleanListener update = new BooleanListener() {
			public void valueChanged(ObservableBoolean source) {
				result.set(a.getValue() || b.getValue());
			}
		};
		a.addListener(update);
		b.addListener(update);
		return result;
	}
}
