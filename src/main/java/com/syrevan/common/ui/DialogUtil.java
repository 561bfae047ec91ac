/*
 * Static helpers that show modal Swing dialogs and work out screen-relative positions and sizes.
 * Simple confirm, option and message prompts go through JOptionPane. Two private JDialog
 * subclasses handle a radio-button choice list and a message with an optional embedded panel. Both
 * subclasses call pack before getCenteredLocation, because that method centers by the component's
 * current size. Every show method blocks the calling thread until the user dismisses the dialog,
 * because each dialog is modal.
 */
package com.syrevan.common.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Utilities for popping up dialogs.
 * 
 */
public abstract class DialogUtil {

	/**
	 * Returns the index of the radio button selected when OK is pressed. It returns -1 on Cancel,
	 * when no button is selected, or when the window is closed, since selectedIndex then keeps its
	 * initial -1. details must have at least as many entries as options.
	 */
	public static int showChoiceDialog(Frame parent, String title, String message, Object[] options, String[] details, int defaultIndex) {
		RadioButtonOptionPane dialog = new RadioButtonOptionPane(parent, title);
		return dialog.showDialog(message, options, details, defaultIndex);
	}

	public static int showOptionDialog(JFrame parent, String title, String message, Object[] options, int defaultIndex) {
		// options[defaultIndex] is evaluated before the call, so defaultIndex must be a valid
		// index. Because custom options are supplied, the result is the index of the pressed
		// button, or JOptionPane.CLOSED_OPTION (-1) if the dialog is closed.
		int selected = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
	            null,		    // no icon
	            options,  		// the titles of buttons
	            options[defaultIndex]); // default button title
		return selected;
	}
    
    public static boolean showConfirmDialog(JFrame parent, String title, String message) {
        // Only the Yes button gives true; No or closing the dialog gives false.
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION?true:false;
    }    

    
    /**
     * Returns the top-left point that centers c's current size on the screen. For example, a
     * 400x200 component on a 1920x1080 screen gives (760, 440). With a null component the screen
     * midpoint itself is returned, and an unsized component also lands with its corner at the
     * midpoint, so call this after pack.
     */
    public static Point getCenteredLocation(Component c) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        if (c == null) return new Point(screen.width/2, screen.height/2);
        Dimension size = c.getSize();
        return new Point(((screen.width-size.width)/2), (screen.height-size.height)/2);
    }
    
    
    public static Dimension getScaledScreenSize(double icon) {
    	// Applies the same fraction to width and height.
    	return getScaledScreenSizeXY(icon, icon);
    }

    
    /**
     * Each fraction outside 0..1 falls back to 1, meaning the full screen extent on that axis. For
     * example, on 1920x1080, (0.5, 1.5) gives 960x1080, and the int cast truncates any fractional
     * pixels.
     */
    public static Dimension getScaledScreenSizeXY(double iconX, double iconY) {
    	// Validate values
    	if ((iconX < 0) || (iconX > 1.0)) iconX = 1;
    	if ((iconY < 0) || (iconY > 1.0)) iconY = 1;
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	return new Dimension((int) (screenSize.width*iconX),(int) (screenSize.height*iconY));
    }

	/**
	 * Modal dialog showing a message, an optional caller-supplied panel and an OK button. It is
	 * built and shown entirely in its constructor.
	 */
	private static class MessageDialog extends JDialog {
	    String message;
	    JPanel panel;
	    boolean ready;
	
	    /**
	     * Modality is set before setVisible(true), so the constructor does not return until OK
	     * disposes the dialog. The location is computed after buildLayout has packed the dialog,
	     * so the real size is used.
	     */
	    public MessageDialog(Frame parent, String message, JPanel panel) {
	    	super(parent);
	    	this.message = message;
	    	this.panel = panel;
	    	buildLayout();
	    	
	        // Center on window
	    	setModal(true);
	    	setLocation(DialogUtil.getCenteredLocation(this));
			setVisible(true);
	    }
	
		/**
		 * Stacks rows in a vertical box: the message label, the panel when one is given, then the
		 * OK button. Glue at the top and bottom takes up spare height.
		 */
		private void buildLayout() {
			JPanel p = new JPanel();
			JLabel label = new JLabel(message);
			
			Box vbox = Box.createVerticalBox();
			Box hbox = Box.createHorizontalBox();
			vbox.add(Box.createVerticalGlue());
			hbox.add(label);
			vbox.add(hbox);
			
			if (panel != null) {
				Box hbox2 = Box.createHorizontalBox();
				hbox2.add(panel);
				vbox.add(hbox2);
			}
			
			hbox = Box.createHorizontalBox();
			// okAction is a field initializer, which runs before the constructor body calls
			// buildLayout, so it is already set here.
			JButton ok = new JButton(okAction);
			hbox.add(ok);
			vbox.add(hbox);
	
			vbox.add(Box.createVerticalGlue());
			
			getContentPane().add(vbox);
			pack();
		}
	    
	    /**
	     * Disposing closes the dialog and releases the modal setVisible call that is blocking in
	     * the constructor.
	     */
	    private Action okAction = new AbstractAction("OK") {
	        public void actionPerformed(ActionEvent e) {
	            dispose();
	        }
	    };
	}

    /**
     * Modal dialog that lists options as mutually exclusive radio buttons, each with an indented
     * detail line, plus OK and Cancel buttons that record selectedIndex.
     */
    private static class RadioButtonOptionPane extends JDialog {
        /**
         * Stays -1 unless OK is pressed while a button is selected; showDialog returns it after
         * the modal show ends.
         */
        private int selectedIndex = -1;
		private JRadioButton[] buttons = null;

        public RadioButtonOptionPane(Frame parent, String title) {
        	super(parent, title);
           	setModal(true);
        }
        
        // msg
        // options
        // descr
        // defaultIndex
        public int showDialog(String message, Object[] options, String[] details, int defaultIndex) {
           	// Builds the whole content pane from the arguments, then shows the dialog and returns
           	// the recorded choice.
           	getContentPane().setLayout(new BorderLayout());
            JPanel container = new JPanel(new BorderLayout());
            container.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
            container.add(Box.createHorizontalStrut(20), BorderLayout.WEST);
            container.add(Box.createHorizontalStrut(20), BorderLayout.EAST);

            Box buttonBox = Box.createVerticalBox();
            Box hbox = Box.createHorizontalBox();
            hbox.add(new JLabel(message));
            hbox.add(Box.createHorizontalGlue());
            buttonBox.add(hbox);
            buttonBox.add(Box.createVerticalStrut(10));
            
            // Add radio buttons...
            ButtonGroup group = new ButtonGroup();
            // One radio button per option, labeled with its toString. The ButtonGroup keeps at
            // most one selected, and details[i] is shown in the following row, indented by a
            // 20-pixel strut.
            buttons = new JRadioButton[options.length];
            for (int i = 0; i < buttons.length; i++) {
            	buttons[i] = new JRadioButton(options[i].toString());
            	group.add(buttons[i]);

                hbox = Box.createHorizontalBox();
            	hbox.add(buttons[i]);
                hbox.add(Box.createHorizontalGlue());
                buttonBox.add(hbox);
            	
           		hbox = Box.createHorizontalBox();
                hbox.add(Box.createHorizontalStrut(20));
                hbox.add(new JLabel(details[i]));
                hbox.add(Box.createHorizontalGlue());
                buttonBox.add(hbox);
            }
            // An out-of-range default leaves no button preselected, so OK returns -1 unless the
            // user picks one.
            if (defaultIndex >= 0 && defaultIndex < buttons.length) {
            	buttons[defaultIndex].setSelected(true);
            }
            
            buttonBox.add(Box.createVerticalStrut(10));
            container.add(buttonBox, BorderLayout.CENTER);
            Box southHBox = Box.createHorizontalBox();
            southHBox.add(Box.createHorizontalGlue());
            southHBox.add(new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) {
	                selectedIndex = getSelectedIndex();
	                // Hiding the dialog ends the modal show() call in showDialog, so the recorded
	                // index can be returned.
	                setVisible(false);
	            }
			}));
            southHBox.add(Box.createHorizontalStrut(10));
            southHBox.add(new JButton(new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
	                selectedIndex = -1;
	                setVisible(false);
	            }
			}));
            southHBox.add(Box.createHorizontalGlue());
            container.add(southHBox, BorderLayout.SOUTH);
            getContentPane().add(container, BorderLayout.CENTER);
	        pack();
	    	setLocation(DialogUtil.getCenteredLocation(this));
            // show() blocks because the dialog is modal. It returns when OK or Cancel hides the
            // dialog, or when the window is closed, which a JDialog hides by default.
            this.show();
            return selectedIndex;
        }

		/**
		 * Linear scan for the one selected button. It gives -1 when nothing is selected or before
		 * showDialog has created the buttons.
		 */
		private int getSelectedIndex() {
			if (buttons == null) return -1;
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].isSelected()) return i;
			}
			return -1;
		}
    }
    
    /**
     * Popup dialog that shows a simple message.
     */
    public static void showMessage(String message) {
    	// A null parent makes JOptionPane use its shared default frame and center the message on
    	// the screen.
    	JOptionPane.showMessageDialog(null, message);
    }

    public static void showPanelMessage(Frame parent, String message, JPanel panel) {
    	// The constructor itself shows the modal dialog, so this call returns only after OK is
    	// pressed.
    	new MessageDialog(parent, message, panel);
    }
}
