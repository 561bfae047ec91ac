/*
 * Progress-bar dialog that implements ProgressListener. Callers push values through setValue or
 * increment, and the bar is redrawn only when the value has moved more than 1/sensitivity of the
 * range since the last shown value. The constructors store the range, message and cancel choice;
 * initialize then builds the bar and optional Cancel button, fixes the height, centers and shows
 * the dialog. When threaded is true at initialize time, a worker thread runs the run loop and the
 * setters interrupt it instead of painting, so min, max and value become shared state that it
 * reads. Cancelling only clears running, so work loops must poll isRunning, as main does.
 */
package com.syrevan.common.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * JProgressDialog shows a progress bar in a dialog.
 * <p>
 * The progress is updated by repeated invocations to setValue.
 * 
 */
public class JProgressDialog extends JDialog
				implements ProgressListener, Runnable, WindowListener {
    JProgressBar progressBar = null;
    /**
     * A change is painted only when its size times sensitivity exceeds max - min. For the range
     * 0..100, (delta * 40 > 100) needs a move of at least 3, so setValue(1) and setValue(2) after
     * 0 are not shown but setValue(3) is.
     */
    int sensitivity = 40;
    int min;
    int max;
    /**
     * Last value actually pushed to the bar, which the sensitivity threshold compares against.
     * value below holds the latest requested value.
     */
    int shownValue;
    boolean running = true;
    String label = null;
    static String defaultText = "Percent complete";  
    String message = null;
    int value = 0;
    /**
     * Repaint thread; it is created only in initialize when threaded is true.
     */
    Thread worker = null;
    boolean hasCancel = false;
    Frame ownerFrame = null;
    Dialog ownerDialog = null;
    boolean threaded = false;

    public void windowClosing(WindowEvent event) {
        // Closing the window is turned into a cancel request. This listener is registered only in
        // addCancelButton, and DO_NOTHING_ON_CLOSE keeps the dialog open.
        cancel();
    }
    public void windowOpened(WindowEvent event) {}
    public void windowClosed(WindowEvent event) {}
    public void windowIconified(WindowEvent event) {}
    public void windowDeiconified(WindowEvent event) {}
    public void windowActivated(WindowEvent event) {}
    public void windowDeactivated(WindowEvent event) {}

    public JProgressDialog(Frame f) {       // 0-100
        this(f, 0, 100, defaultText, false, true);
    }
    public JProgressDialog(Frame f, int i, int j) {
        this(f, i, j, defaultText, false, true);
    }
    public JProgressDialog(Frame f, int i, int j, String message) {
        this(f, i, j, message, false, true);
    }
    public JProgressDialog(Frame f, int i, int j, String message, boolean hasCancel) {
        this(f, i, j, message, hasCancel, true);
    }
    public JProgressDialog(Frame f, int i, int j, String message, boolean hasCancel, boolean visible) {
        super(f);
        ownerFrame = f;
    	min = i;
    	max = j;
        this.message = message;
        this.hasCancel = hasCancel;
        initialize(visible);
    }

    public JProgressDialog(Dialog d) {       // 0-100
        // The one- and three-argument Dialog-owned forms pass hasCancel true through the
        // five-argument constructor, unlike the matching Frame-owned forms.
        this(d, 0, 100, defaultText, true);
    }
    public JProgressDialog(Dialog d, int i, int j) {
        this(d, i, j, defaultText, true);
    }
    public JProgressDialog(Dialog d, int i, int j, String message) {
        this(d, i, j, message, false, true);
    }
    public JProgressDialog(Dialog d, int i, int j, String message, boolean hasCancel) {
        this(d, i, j, message, hasCancel, true);
    }
    public JProgressDialog(Dialog d, int i, int j, String message, boolean hasCancel, boolean visible){
        super(d);
        ownerDialog = d;
    	min = i;
    	max = j;
        this.message = message;
        this.hasCancel = hasCancel;
        initialize(visible);
    }
    
    public Frame getOwnerFrame() {
    	return ownerFrame;
    }
    public Dialog getOwnerDialog() {
    	return ownerDialog;
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        // With a worker thread the new bounds are applied by run when it catches the interrupt.
        // Otherwise they are pushed to the bar at once.
        if (worker != null)
            worker.interrupt();
        else {
            progressBar.setMinimum(min);
            progressBar.setMaximum(max);
        }
    }
    
    public void setValue(int newVal) {
        value = newVal;
        // Threshold check in both directions (see sensitivity). Small moves update value but leave
        // the bar unchanged.
        if ( ((newVal - shownValue) * sensitivity > (max - min)) 
             || ( (shownValue - newVal ) * sensitivity > (max - min))) {
            if (!threaded) {
                progressBar.setValue(newVal);
                shownValue = newVal;
                repaint();

                // Paints the bar synchronously, so the update appears even while the calling
                // thread is busy and the event queue is not being served.
                Rectangle r = new Rectangle(getSize());
                progressBar.paintImmediately(r);
                progressBar.repaint();
            } else if (worker != null)
                worker.interrupt();
        }
    }

    /**
     * Records the value. Only when the threshold is crossed and a worker exists does it interrupt
     * the worker, sleeping 100 ms before and after to give it time to repaint. Without a worker
     * the bar is not updated here.
     */
    public void setValueAndWait(int newVal) {
        value = newVal;
        if ( ((newVal - shownValue) * sensitivity > (max - min)) 
             || ( (shownValue - newVal ) * sensitivity > (max - min))) {
            if (worker != null) {
                try { Thread.sleep(100); } 
                catch (InterruptedException ie) {}
                worker.interrupt();
                try { Thread.sleep(100); } 
                catch (InterruptedException ie) {}
            }
        }
    }

    public void increment() {
        // Pre-increments value and only logs a line when it passes max; the value is kept anyway.
        if (++value > max)  printLine("JProgressDialog:  val=" + value + " max=" + max);
        if (worker != null) worker.interrupt();
        else setValue(value);
    }

    /**
     * Worker-side version of the threshold update. It sets the bar value without the immediate
     * repaint that setValue does.
     */
    void syncBar(int newVal) {
        if (progressBar == null) return;
        if ( ((newVal - shownValue) * sensitivity > (max - min))
             || ( (shownValue - newVal) * sensitivity > (max - min))) {
            progressBar.setValue(newVal);
            shownValue = newVal;
        }
    }

    static void printLine(String message) { System.out.println(message); }
    static void printMessage(String message) { System.out.print(message); System.out.flush(); }

	public void setMessage(String message) {
	    if (progressBar != null)
            progressBar.setString(message);
        this.message = message;
	}

	public void setPosition(int position) {
		// Not implemented in this class
	}

    /**
     * Ignores any icon image, so the dialog keeps its default window icon.
     */
    @Override
    public void setIconImage(Image image) {}	

	/**
	 * Forces an immediate paint of every JComponent in the content pane, using the dialog's full
	 * size as the clip.
	 */
	void paintChildren() {
        Rectangle r = new Rectangle(getSize());
        Component[] c = getContentPane().getComponents();
        int i = 0;
        for (i = 0; c != null && i < c.length; i ++) {
            if (c[i] instanceof JComponent) {
                ((JComponent)c[i]).paintImmediately(r);
            }
        }
	}

    JLabel createLabel(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(Color.black);
        l.setAlignmentX(0.5f);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        return l;
    }

    /**
     * Only clears the flag; the work itself stops when its loop next checks isRunning.
     */
    void cancel() { running = false; }
    public boolean isRunning() { return running; }

    private void addCancelButton() {

        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    cancel();
                }
            }
        );

        getContentPane().add(btnCancel);
        validate();
        // Resets running so a cancellable dialog starts out running, and registers the window
        // listener so a window close also cancels.
        running = true;
        addWindowListener(this);
    }

												
    void initialize(boolean visible) {
        // Window-close requests are ignored here; for cancellable dialogs windowClosing turns them
        // into cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.min = min;
        this.max = max;
        // A JProgressBar needs min < max for the given bounds, so otherwise the default 0..100 bar
        // is used.
        if (min < max)
            progressBar = new JProgressBar(min, max);
        else
            progressBar = new JProgressBar();
        this.min = min;
        this.max = max;
        progressBar.setString(message);
        progressBar.setStringPainted(true);
		int w = 300;
		int h = 30;
		int offsetX = (int)(w*1.4);
		int offsetY = (int)(h*2.5);
        progressBar.setPreferredSize(new Dimension(w, h));

        //Layout the progress bar.
		getContentPane().setLayout(new FlowLayout());
		getContentPane().add(progressBar);
        shownValue = min;
        // shownValue equals min here, so this call crosses no threshold and paints nothing. The
        // bar already starts at its minimum.
        setValue(min);

    	// Add Cancel Button
		if (hasCancel) addCancelButton();

		// Reset the size for the cancel button
		pack();
		// Keeps pack's width but fixes the height at offsetY (30 * 2.5 = 75 pixels).
		this.setSize(getWidth(), offsetY);

        ImageIcon icon = AppUtils.loadIcon("gs.gif");
		if (icon != null)
			setIconImage(icon.getImage());
		
		// Set Location
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize  = this.getSize();
		// Centers using the size fixed just above, so this must follow setSize.
		this.setLocation(new Point((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2));

        if (visible) {
            progressBar.setVisible(true);
            setVisible(true);
        }
        // The worker is started last, after the bar and layout exist, because run reads
        // progressBar.
        if (threaded) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Worker loop: it sleeps in 100 ms steps and does work only when interrupted. It then
     * reapplies min and max, syncs the bar to the latest value and repaints the children. It keeps
     * looping while progressBar is non-null.
     */
    public void run() {

        while (progressBar != null) {
            try { Thread.sleep(100); }
			catch (InterruptedException inte) {
			    if (progressBar != null) {
			        progressBar.setMinimum(min);
			        progressBar.setMaximum(max);
			    }
			    syncBar(this.value);
                paintChildren();
            }
		}
    }
    
    @Override
    public void dispose() {
		System.out.println("In dispose of JProgrssDialog");
    	// Wakes the worker and sleeps 10 ms to give it a chance to run before the dialog is hidden
    	// and released.
    	if (worker != null)
            worker.interrupt();
        try { Thread.sleep(10); } 
        catch (InterruptedException ie) {}
    	setVisible(false);
		super.dispose();  
    }
    
    /**
     * Opens a connection to a remote resource and reads it in 32 KiB chunks until the stream ends,
     * discarding the bytes. Any exception is printed and otherwise ignored.
     */
    static void fetchRemote() {
        try {
            int bytes;
            byte[] b = new byte[32*1024];
            URL url = new URL("http://www.datavendor.example");
            URLConnection conn = url.openConnection();
            InputStream is = conn.getInputStream();

            while ((bytes=is.read(b)) > 0) {
            }
            is.close();
        }
        catch (Exception e) { e.printStackTrace(); 
        }
    }
    
	public static void main(String[] args) {
		int total = 100;

        // The five-argument Frame constructor shows a cancellable dialog for the range 0..total.
        JProgressDialog progress = new JProgressDialog(JOptionPane.getRootFrame(), 0, total, "Downloading from DataVendor", true);

    	int last = 0;

        // Stops after total fetches, or earlier once Cancel or a window close clears running.
        for (int i = 0; i < total && progress.isRunning(); i ++) {
            fetchRemote();
            printLine("did it");
            progress.setValue(i);
        }
        progress.dispose();
        System.exit(0);
    }
}
