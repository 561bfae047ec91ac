package com.ixbenia.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

/**
 * Non-modal dialog showing a progress bar, an optional message and a cancel button.
 */
public class ProgressDialog {
	/** If non-null, we are a child progress pane. */
	private ProgressDialog parent; 
	private JDialog dialog;
	private JOptionPane optionPane;
	private JProgressBar progressBar;
	private JLabel messageLabel;
	private Component owner;
	private java.lang.String message;
	private Object[] cancelOptions = null;
	private Object messageObject;
	private long startTime;
	private int showDelay = 500;
	private int hideDelay = 2000;
	private int minimum;
	private int maximum;
	private int value;
	private int lastReportedValue;
	private int step;

	
	/**
	 * Constructs a new progress dialog and shows it.
	 * <p>
	 * @param owner The parent component
	 * @param messageObject An object shown above the message and the progress bar.
	 * @param message A short message describing the operation for which progress 
	 * is being indicated. This can be null.
	 * @param minimum The minimum value of the progress value. This will most likely be zero.
	 * @param maximum The maximum value of the progress value. This will most likely be the 
	 * size of the thing being iterated over.
	 */
	public ProgressDialog (Component owner, Object messageObject, java.lang.String message, int minimum, int maximum) {
		this(owner, messageObject, message, minimum, maximum, null);
	}
	
	/**
	 * Constructs a new progress dialog and shows it.
	 * <p>
	 * @param owner The parent component
	 * @param messageObject An object shown above the message and the progress bar.
	 * @param message A short message describing the operation for which progress 
	 * is being indicated. This can be null.
	 * @param minimum The minimum value of the progress value. This will most likely be zero.
	 * @param maximum The maximum value of the progress value. This will most likely be the 
	 * size of the thing being iterated over.
	 * @param parent The parent progress dialog, or null.
	 */
	private ProgressDialog (Component owner, Object messageObject, java.lang.String message, int minimum, int maximum, ProgressDialog parent) {
		this.minimum = minimum;
		this.maximum = maximum;
		this.owner = owner;
		this.cancelOptions = new Object[] { UIManager.getString("OptionPane.cancelButtonText") };
		// One bar update per hundredth of the range; a range of 250 gives a step of 2, and
		// anything under 100 is clamped to 1 so every change can report.
		this.step = (maximum - minimum) / 100; // State that we will do 100 reports.
		if (step < 1)
			step = 1;
		this.value = minimum;
		this.messageObject = messageObject;
		this.message = message;
		if (parent != null) {
			// Children always attach to the top-level dialog, so nesting never goes deeper than
			// one level and all share its start time.
			this.parent = parent.parent != null ? parent.parent : parent;
			startTime = this.parent.startTime;
			dialog = this.parent.dialog;
		} else {
			startTime = System.currentTimeMillis();
		}
        
        progressBar = new JProgressBar();
        progressBar.setMinimum(minimum);
        progressBar.setMaximum(maximum);
        progressBar.setValue(minimum);
        
        if (message != null) {
	        messageLabel = new JLabel(message);
        } 

        // A null message leaves messageLabel null, so the option pane gets a null entry in its
        // message list.
        optionPane = new ProgressOptionPane(new Object[] { messageObject, messageLabel, progressBar });
		
		// This replaces any dialog taken from the parent, so a child still opens its own window.
		dialog = optionPane.createDialog(owner, "Progress...");
		dialog.show();

	}

	/**
	 * Updates the progress bar, closing the dialog once the maximum is reached.
	 * <p>
	 * @param progress The new progress value.
	 */
	public void setProgress(int progress) {
		value = progress;
		// Reaching the maximum closes the dialog at once, without waiting for the next step.
		if (progress >= maximum) {
			close();
		} else if (progressBar != null && progress >= lastReportedValue + step) {
			lastReportedValue = progress;
			progressBar.setValue(progress);
		}
	}
	
	/**
	 * Closes the dialog, if it is still showing. 
	 */
	public void close () {
		// Guarded so repeated calls, or a call after the maximum was reached, are harmless.
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
			progressBar = null;
		}
	}

	public int getMinimum() {
		return minimum;
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}
	
	public int getMaximum() {
		return maximum;
	}
		
	/**
	 * The bar keeps the range given at construction; the new maximum only changes when setProgress
	 * closes the dialog.
	 */
	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

	public boolean isCancelled() {
	    if (optionPane == null) {
	        return false;
	    }
		
		Object value = optionPane.getValue();
		
		if (value == null) {
			return false;
		}
		// Cancel is the only option button, so any value equal to its text means the user pressed
		// it.
		if (cancelOptions.length == 1) {
			return value.equals(cancelOptions[0]);
		}
		else {
			return false;
		}
	}
	
	public void setShowDelay (int ms) {
		showDelay = ms;		
	}
	
	public int getShowDelay () {
		return showDelay;
	}
	
	public void setHideDelay (int ms) {
		hideDelay = ms;
	}

	public int getHideDelay () {
		return hideDelay;
	}

	/**
	 * Sets the message string displayed to the user.
	 * <p>
	 * @param message The new message string.
	 */
	public void setMessage (java.lang.String message) {
		this.message = message;
		if (messageLabel != null) {
			messageLabel.setText(message);
		}
	}

	
	public java.lang.String getMessage () {
		return message;
	}

	private class ProgressOptionPane
		extends JOptionPane {
		/**
		 * The message list is shown as stacked rows, and the single cancel option replaces the
		 * default buttons.
		 */
		ProgressOptionPane (Object messageList) {
			super( messageList,
				JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.DEFAULT_OPTION,
				( Icon )null,
				cancelOptions,
				null );
		}

		public int getMaxCharactersPerLineCount () {
			return 60;
		}

		/**
		 * Creates and returns a new non-modal <code>JDialog</code> wrapping
		 * <code>this</code>, centered on the <code>parentComponent</code>.
		 * <code>title</code> is the title of the returned dialog.
		 * The dialog hides and disposes itself once a value is set on this pane.
		 */
		public JDialog createDialog( Component parentComponent, java.lang.String title ) {
			Frame owner = JOptionPane.getFrameForComponent( parentComponent );
			// Non-modal, so the worker that reports progress keeps running while the dialog is
			// open.
			final JDialog dialog = new JDialog( owner, title, false );
			Container contentPane = dialog.getContentPane();
			contentPane.setLayout( new java.awt.BorderLayout() );
			contentPane.add( this, java.awt.BorderLayout.CENTER );
			dialog.pack();
			dialog.setLocationRelativeTo( parentComponent );
			dialog.addWindowListener( new WindowAdapter() {
				boolean initialized = false;

				public void windowClosing (WindowEvent we) {
					// Closing the window sets a null value, which isCancelled reports as not
					// cancelled.
					setValue( null );
				}
	
	
							public void windowActivated (WindowEvent we) {
								// Once window gets focus, set initial focus
								if (!initialized) {
									selectInitialValue();
									initialized = true;
								}
							}

				
			} );
			addPropertyChangeListener( new PropertyChangeListener() {
				public void propertyChange (PropertyChangeEvent event) {
					// Only the first value change while visible hides and disposes the dialog;
					// later events find it hidden.
					if( dialog.isVisible()
						&& event.getSource() == ProgressOptionPane.this
							&& ( event.getPropertyName().equals( JOptionPane.VALUE_PROPERTY )
								|| event.getPropertyName().equals( JOptionPane.INPUT_VALUE_PROPERTY ) ) ) {
						dialog.setVisible( false );
						dialog.dispose();
					}
				}
			} );
			return dialog;
		}
	}

}
