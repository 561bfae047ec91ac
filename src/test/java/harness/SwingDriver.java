package harness;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper run in a child JVM: starts a program's main class as its users do, then works its
 * window with the steps given after "--" and prints what the user would see.
 * Steps: set:field=text, click:field, enter:field, print:field, tab:title, dialog, message, shot:file.png, exit:code.
 * set, click and enter reach only a field that is showing, as a user does; tab prints the tab titles and selects one.
 * "dialog" closes the first dialog that shows, "message" the first that shows a JOptionPane.
 */
public class SwingDriver {

	public static void main(String[] args) throws Exception {
		int split = Arrays.asList(args).indexOf("--");
		String[] programArgs = Arrays.copyOfRange(args, 1, split);
		Class<?> program = Class.forName(args[0]);
		new Thread(() -> {
			try {
				program.getMethod("main", String[].class).invoke(null, (Object) programArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		for (String step : Arrays.copyOfRange(args, split + 1, args.length)) {
			String verb = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
			String rest = step.substring(Math.min(step.length(), verb.length() + 1));
			String name = rest.contains("=") ? rest.substring(0, rest.indexOf('=')) : rest;
			String value = rest.contains("=") ? rest.substring(rest.indexOf('=') + 1) : "";
			switch (verb) {
			case "set":
				JTextComponent text = (JTextComponent) shown(name);
				SwingUtilities.invokeAndWait(() -> text.setText(value));
				break;
			case "click":
				AbstractButton button = (AbstractButton) shown(name);
				new Thread(button::doClick).start();
				Thread.sleep(1000);
				break;
			case "enter":
				Component target = shown(name);
				KeyEvent enter = new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
						KeyEvent.VK_ENTER, '\n');
				SwingUtilities.invokeAndWait(() -> {
					for (java.awt.event.KeyListener l : target.getKeyListeners()) l.keyPressed(enter);
				});
				break;
			case "print":
				Object component = field(name);
				System.out.println(name + "=" + component.getClass().getMethod("getText").invoke(component));
				break;
			case "tab":
				JTabbedPane tabs = await(JTabbedPane.class, t -> true);
				StringBuilder titles = new StringBuilder();
				for (int i = 0; i < tabs.getTabCount(); i++) titles.append(i == 0 ? "" : ",").append(tabs.getTitleAt(i));
				System.out.println("tabs=" + titles);
				SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab(rest)));
				break;
			case "dialog":
			case "message":
				Window dialog = waitFor(Dialog.class, verb.equals("message"));
				System.out.println("dialog=" + text(dialog).trim().replace('\n', ' '));
				AbstractButton ok = find(dialog, AbstractButton.class);
				SwingUtilities.invokeAndWait(() -> {
					if (ok != null && find(dialog, JOptionPane.class) != null) ok.doClick();
					else dialog.dispose();
				});
				Thread.sleep(500);
				break;
			case "shot":
				Thread.sleep(1000);
				javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(
						new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize())), "png", new java.io.File(rest));
				break;
			case "exit":
				System.exit(Integer.parseInt(rest));
			}
		}
		System.out.flush();
	}

	/** The program's main window, once it shows: a frame of the program's own classes, not one of the JDK's. */
	static Frame frame() throws InterruptedException {
		return (Frame) waitFor(Frame.class, false);
	}

	static Window waitFor(Class<? extends Window> kind, boolean message) throws InterruptedException {
		return await(kind, w -> (kind != Frame.class || w.getClass().getClassLoader() != null)
				&& (!message || find((Container) w, JOptionPane.class) != null));
	}

	/** A showing window that is, or holds, a component of the kind that passes test; null if none. */
	@SuppressWarnings("unchecked")
	public static <T> T showing(Class<T> kind, Predicate<T> test) {
		for (Window w : Window.getWindows()) {
			T t = !w.isShowing() ? null : kind.isInstance(w) && test.test((T) w) ? (T) w : find(w, kind, test);
			if (t != null) return t;
		}
		return null;
	}

	/** Waits up to a minute for showing(kind, test). */
	public static <T> T await(Class<T> kind, Predicate<T> test) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			T t = showing(kind, test);
			if (t != null) return t;
			Thread.sleep(100);
		}
		throw new IllegalStateException("no " + kind.getSimpleName() + " showed");
	}

	/** Waits up to a minute for the condition to hold. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		if (!condition.getAsBoolean()) throw new IllegalStateException("condition not met");
	}

	static Component shown(String name) throws Exception {
		Component component = (Component) field(name);
		if (!component.isShowing()) throw new IllegalStateException(name + " is not showing");
		return component;
	}

	static Object field(String name) throws Exception {
		Frame frame = frame();
		for (Class<?> c = frame.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(frame);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The first component of the given kind inside root, depth first, or null. */
	public static <T> T find(Container root, Class<T> kind) {
		return find(root, kind, c -> true);
	}

	/** The first component of the given kind inside root that passes test, depth first, or null. */
	public static <T> T find(Container root, Class<T> kind, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (kind.isInstance(c) && test.test(kind.cast(c))) return kind.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, kind, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	static String text(Container root) {
		StringBuilder text = new StringBuilder();
		for (Component c : root.getComponents()) {
			if (c instanceof JTextComponent) text.append(((JTextComponent) c).getText()).append(' ');
			else if (c instanceof javax.swing.JLabel) text.append(((javax.swing.JLabel) c).getText()).append(' ');
			if (c instanceof Container) text.append(text((Container) c));
		}
		return text.toString();
	}
}
