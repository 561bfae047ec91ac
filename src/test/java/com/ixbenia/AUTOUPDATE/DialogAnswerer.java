package com.ixbenia.AUTOUPDATE;

import static harness.SwingDriver.find;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers every option-pane dialog as a user would, with "Yes" or "OK", and keeps
 * (and prints) its message. main runs ProductUpdater.main with the dialogs answered, for a child JVM.
 */
public class DialogAnswerer {
	static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) {
		start();
		ProductUpdater.main(args);
	}

	private static Thread thread;

	static synchronized void start() {
		// Every test calls start, and only the first call creates the thread.
		if (thread != null) return;
		// Keyed by identity so each pane is answered once, even while it stays showing until the
		// click is handled.
		Set<JOptionPane> answered = Collections.newSetFromMap(new IdentityHashMap<>());
		thread = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
					if (pane != null && answered.add(pane)) {
						messages.add(String.valueOf(pane.getMessage()));
						System.out.println("dialog: " + pane.getMessage());
						JButton button = find(pane, JButton.class);
						// doClick runs on the event thread, as Swing components require.
						SwingUtilities.invokeLater(button::doClick);
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread, so it never keeps the JVM alive after ProductUpdater.main returns.
		thread.setDaemon(true);
		thread.start();
	}
}
