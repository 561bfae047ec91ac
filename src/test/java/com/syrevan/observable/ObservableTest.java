/*
 * Checks ObservableBoolean and ObservableInt. The or of two settable booleans must follow its
 * inputs and notify listeners only when its own result changes. A settable value must stay silent
 * when set to its current value, and a removed listener must hear nothing. A boolean made by
 * equalsValue must give the new answer after its int fires a change.
 */
package com.syrevan.observable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObservableTest {

	@Test
	void orFollowsItsInputsAndNotifiesOnlyOnChange() {
		ObservableBoolean.SettableBoolean a = ObservableBoolean.settable(false);
		ObservableBoolean.SettableBoolean b = ObservableBoolean.settable(false);
		ObservableBoolean either = ObservableBoolean.or(a, b);
		final List<Boolean> heard = new ArrayList<Boolean>();
		either.addListener(new ObservableBoolean.BooleanListener() {
			public void valueChanged(ObservableBoolean source) {
				heard.add(source.getValue());
			}
		});
		a.set(true);
		b.set(true);   // still true: no notice
		a.set(false);  // still true through b
		b.set(false);
		// Of the four sets, only a's first and b's last change the or, so the listener hears true
		// and then false.
		assertEquals(List.of(true, false), heard);
		assertFalse(either.getValue());
	}

	@Test
	void settableIsSilentOnSameValueAndRemovedListenerHearsNothing() {
		ObservableBoolean.SettableBoolean flag = ObservableBoolean.settable(true);
		final int[] count = {0};
		ObservableBoolean.BooleanListener l = new ObservableBoolean.BooleanListener() {
			public void valueChanged(ObservableBoolean source) {
				count[0]++;
			}
		};
		flag.addListener(l);
		flag.set(true);
		flag.set(false);
		flag.removeListener(l);
		flag.set(true);
		// set(true) on a flag that is already true is silent, set(false) notifies once, and the
		// last set comes after removal.
		assertEquals(1, count[0]);
		assertTrue(ObservableBoolean.of(true).getValue());
	}

	@Test
	void equalsValueTracksTheInt() {
		final int[] value = {0};
		ObservableInt count = new ObservableInt() {
			public int getValue() {
				return value[0];
			}
		};
		ObservableBoolean none = ObservableInt.equalsValue(count, 0);
		assertTrue(none.getValue());
		// The anonymous ObservableInt reads the array on every call. Changing the array is
		// therefore signalled only by the explicit fireValueChanged that follows.
		value[0] = 3;
		count.fireValueChanged();
		assertFalse(none.getValue());
		assertEquals(7, ObservableInt.of(7).getValue());
	}
}
