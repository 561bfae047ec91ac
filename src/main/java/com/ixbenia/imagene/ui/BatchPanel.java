/*
 * Shows a progress window for an image batch run and drives the run on a background thread. A
 * batch comes either as a ready BatchSet or from an XML file whose first element is loaded into a
 * new BatchSet. showBatchWindow sets up the shared RunLogger, builds and centres the frame, checks
 * the licence, then starts a BatchRunner thread. That thread reports through
 * BatchProgressListener, whose methods hand every Swing change to the event thread with
 * invokeLater. The close box, the Abort/OK button and a failed licence check all end the same way:
 * they release the licence and call System.exit.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.Edition;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.LicenseManager;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.io.RunLogger;
import com.ixbenia.imagene.spot.MeasurementListener;
import com.ixbenia.imagene.spot.BatchRunner;
import com.ixbenia.util.ResourceLoader;
import org.apache.crimson.tree.XmlDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BatchPanel extends JPanel
{
	/**
	 * Worker thread running the BatchRunner. It stays null until startWorker and is cleared again
	 * by abort.
	 */
	Thread batchThread;
	/**
	 * One painter shared by every log line that setFlag reports as not plain, drawing those lines
	 * in a light red.
	 */
	SelectionHighlightPainter highlightPainter = new SelectionHighlightPainter( Color.red.brighter().brighter() );
	
	/**
	 * Passed unchanged to the BatchRunner; the panel itself never reads it.
	 */
	private boolean stopOnError;
	
    /**
     * Initializes a new BatchPanel.
     **/
	int processedCount = 0;
    /**
     * Private, so a panel only comes from showBatchWindow, which gives it its frame and its
     * worker.
     */
    private BatchPanel( boolean stopOnError )
    {
		this.stopOnError = stopOnError;
    	initComponents();
    }

    /**
     * Runs a batch set on the UI
     **/
    public static void runBatch( BatchRunner.BatchSet set, ImageGridActions actions ) throws IOException
    {
        // Runs with stopOnError off.
        showBatchWindow( set, false, actions );
    }

    /**
     * Runs a batch from a given filename.
     * @param batchFilePath the given filename.
     * @throws IOException
     * @throws SAXException
     */
    public static void runBatchFromFile( String batchFilePath, ImageGridActions actions )
                                                                        throws IOException, SAXException
    {
    	// Same as the options variant with stopOnError off.
    	runBatchFromFileWithOptions( batchFilePath, false, actions );
    }


    public static void runBatchFromFileWithOptions( String batchFilePath, boolean stopOnError, ImageGridActions actions )
                                                                        throws IOException, SAXException
    {
        try
        {
            // The path becomes a file URL string, which Crimson then parses. IOException and
            // SAXException from parsing go to the caller.
            XmlDocument xmlDoc = XmlDocument.createXmlDocument(new java.io.File(batchFilePath).toURL().toString() );
            BatchRunner.BatchSet batchSet = new BatchRunner.BatchSet();

            NodeList nodes = xmlDoc.getChildNodes();
            // Only the first element child, the document element, is handed to loadFromXml; the
            // loop stops there.
            for( int i = 0 ; i < nodes.getLength(); i++ )
            {
                if( nodes.item(i).getNodeType() == Node.ELEMENT_NODE )
                {
                    batchSet.loadFromXml( nodes.item(i) );
                    break;
                }
            }

            // Set after loading, so a batch run from a file always has export enabled, whatever
            // loadFromXml set.
            batchSet.setExportEnabled( true );
            BatchPanel.showBatchWindow( batchSet, stopOnError, actions );
        }
        catch( MalformedURLException err )
        {
            err.printStackTrace();
        }

    }

    public static void showBatchWindow( BatchRunner.BatchSet set, boolean stopOnError, ImageGridActions actions ) throws IOException
    {
		RunLogger log;

		// The log location comes from the first entry, so the set needs at least one entry. A
		// String reference is used as a directory holding log.txt; a missing or non-String
		// reference falls back to batchlog.txt in the working directory.
		if( set.getEntry(0).destination == null || set.getEntry(0).destination.getReference() == null || !(set.getEntry(0).destination.getReference() instanceof String ))
		{
			log = new RunLogger(new File( "batchlog.txt" ));
		}
		else
		{
	        log = new RunLogger(new File( (( String )set.getEntry(0).destination.getReference()), "log.txt" ));
		}
		// Installed as the shared instance so code outside this panel logs to the same file.
		RunLogger.setInstance( log );
		
        final JFrame win = new JFrame( Terms.lookup( SettingsKeys.IMAGENE_BASE_KEY, "Processing_Batch" ) + "..." );
        win.setIconImage( ResourceLoader.instance.getImage( "imagene1.gif" ) );   
        final BatchPanel panel = new BatchPanel( stopOnError );

        // Closing the window does not just hide it: it aborts the worker, releases the licence and
        // ends the whole JVM.
        win.addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                panel.abort();
                LicenseManager.releaseLicense();
                System.exit(0);
            }
        });

        win.getContentPane().add( panel );
        win.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // centerWindow takes the point the window's centre should land on. Example: a 1920x1080
        // screen and a 400x300 frame give the top-left corner (960-200, 540-150) = (760, 390).
        centerWindow( win, screenSize.width / 2, screenSize.height / 2 );
        win.show();
        win.toFront();

		// The check runs after the frame is visible, so the dialog has a parent. On failure the
		// worker never starts, so abort sees a null batchThread and goes straight to exit.
		if( !Edition.isSerialValid() && !Edition.isRegistered() )
		{
			JOptionPane.showMessageDialog( win, Terms.lookup( SettingsKeys.IMAGENE_BASE_KEY, "BATCH_LICENSE_ERROR_MSG" ),
				Terms.lookup( SettingsKeys.IMAGENE_BASE_KEY, "BATCH_LICENSE_TITLE"), JOptionPane.INFORMATION_MESSAGE );
			panel.abort();
			LicenseManager.releaseLicense();
			System.exit(0);
		}
		else
		{
			panel.startWorker( set, log, actions );
		}
    }

    /**
     * Moves the window so that its centre, not its corner, sits at (x, y); it uses the size that
     * pack has already set.
     */
    private static void centerWindow(Window win, int x, int y)
    {
        Dimension d = win.getSize();
        win.setLocation( new Point( x - d.width/2, y - d.height/2 ) );
    }
	private void startWorker( BatchRunner.BatchSet batch, RunLogger log, ImageGridActions actions )
	{
		// BatchRunner gets the listener that feeds this panel, plus the logger and the stopOnError
		// flag.
		batchThread = new Thread( new BatchRunner( 
			batch, 
			new BatchProgressListener(),
			log,
			stopOnError,
			actions
		), "BR-Master" );
		// Priority 3 is below Thread.NORM_PRIORITY (5), so the event thread is preferred when both
		// are runnable.
		batchThread.setPriority( 3 );
		batchThread.start();
	}
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
		imageProgressBar = new JProgressBar();
		batchProgressBar = new JProgressBar();
		batchLabel = new JLabel();
		abortButton = new JButton();
		currentImageLabel = new JLabel();
		logScrollPane = new JScrollPane();
		logArea = new JTextArea();

		setLayout(new GridBagLayout());

		imageProgressBar.setPreferredSize(new java.awt.Dimension(200, 20));
		// An empty string makes the painted bar show no text, rather than a percentage, until
		// setLabel supplies one.
		imageProgressBar.setString("");
		imageProgressBar.setMinimumSize(new java.awt.Dimension(10, 20));
		imageProgressBar.setStringPainted(true);

		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();

		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 4;
		gridBagConstraints1.gridwidth = 2;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		add(imageProgressBar, gridBagConstraints1);

		batchProgressBar.setPreferredSize(new java.awt.Dimension(200, 20));
		batchProgressBar.setString("");
		batchProgressBar.setStringPainted(true);

		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 2;
		gridBagConstraints4.gridwidth = 2;
		gridBagConstraints4.fill = GridBagConstraints.BOTH;
		gridBagConstraints4.insets = new Insets(0, 0, 4, 0);
		add(batchProgressBar, gridBagConstraints4);

		batchLabel.setText( Terms.lookup( SettingsKeys.IMAGENE_BASE_KEY, "Batch" ) );

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();

		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.gridwidth = 2;
		gridBagConstraints2.insets = new Insets(0, 0, 0, 3);
		gridBagConstraints2.anchor = GridBagConstraints.WEST;
		add(batchLabel, gridBagConstraints2);

		abortButton.setText( Terms.lookup( SettingsKeys.IMAGENE_BASE_KEY, "Abort" ) );

		abortButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				onAbortClicked(evt);
			}
		});

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();

		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 5;
		gridBagConstraints3.insets = new Insets(4, 0, 0, 0);
		gridBagConstraints3.anchor = GridBagConstraints.EAST;
		add(abortButton, gridBagConstraints3);

		currentImageLabel.setText( Terms.lookup( SettingsKeys.IMAGENE_BASE_KEY, "Current_Image" ) );

		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();

		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 3;
		gridBagConstraints5.gridwidth = 2;
		gridBagConstraints5.insets = new Insets(0, 0, 0, 3);
		gridBagConstraints5.anchor = GridBagConstraints.WEST;
		add(currentImageLabel, gridBagConstraints5);

		logScrollPane.setPreferredSize(new Dimension(100, 50));
		logArea.setSelectedTextColor(Color.red);
		logArea.setSelectionColor(new Color(204, 204, 204));
		logArea.setBackground(new Color(204, 204, 204));
		logArea.setMinimumSize(new Dimension(100, 50));

		logScrollPane.setViewportView(logArea);

		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();

		gridBagConstraints6.gridwidth = 2;
		gridBagConstraints6.fill = GridBagConstraints.BOTH;
		gridBagConstraints6.weightx = 1.0;
		gridBagConstraints6.weighty = 1.0;
		add(logScrollPane, gridBagConstraints6);
	}//GEN-END:initComponents

	private void onAbortClicked(ActionEvent evt)//GEN-FIRST:event_onAbortClicked
	{
		abort();
	}//GEN-LAST:event_onAbortClicked

	/**
	 * Interrupting does not stop the worker at once: it is only seen when setCount calls
	 * Thread.interrupted and throws BatchAbortException. The JVM exits right afterwards in every
	 * case.
	 */
	private void abort()
	{
		// the worker is not started yet when the license check fails
		if( batchThread != null && batchThread.isAlive() )
		{
			batchThread.interrupt();
			batchThread = null;

		}
		LicenseManager.releaseLicense();
		System.exit(0);
	}

	/**
	 * BatchRunner calls these methods on the worker thread, so every component change is wrapped
	 * in invokeLater and never made directly.
	 */
	private class BatchProgressListener implements MeasurementListener
	{
		/**
		 * Resets the image bar for a new step running from 0 to max. The yield gives the event
		 * thread a chance to apply the change.
		 */
		public void setLabel( final String label, final int max )
		{
		 	SwingUtilities.invokeLater(new Runnable()
		 	{
				public void run()
				{
					imageProgressBar.setString( label );
					imageProgressBar.setMinimum( 0 );
					imageProgressBar.setValue( 0 );
					imageProgressBar.setMaximum( max );
				}
			});
			Thread.yield();
		}

		public void setCount( final int i )
		{
			// The maximum is read here on the worker thread, outside invokeLater.
			final int maxPBarVal = imageProgressBar.getMaximum();

			// Throttles repaints to about 50 per step. Example: a maximum of 1000 gives a stride
			// of 20, so counts 0, 20, 40 … 1000 get through. A maximum under 50 lets every count
			// through and also avoids the modulo by zero that maxPBarVal/50 would give.
			if( maxPBarVal < 50 || i % (maxPBarVal/50) == 0 || i == maxPBarVal )
			{
				// Checked only on counts that pass the throttle. Thread.interrupted also clears
				// the flag, so the abort exception is thrown once.
				if( Thread.interrupted() )
				{
					throw new BatchRunner.BatchAbortException();
				}

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						imageProgressBar.setValue( i );
					}
				});

				Thread.yield();
			}
		}

		public void setName( final String s )
		{
		 	SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					currentImageLabel.setText( s );
				}
			});
		}
		
		/**
		 * Called once per finished image: moves the batch bar on by one and appends s as a new log
		 * line.
		 */
		public void setFlag( final boolean plain, final String s )
		{
		 	SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					batchProgressBar.setValue( batchProgressBar.getValue()+1 );
					batchProgressBar.setString( progressText( batchProgressBar.getValue()) );
					
					// The offset is taken before the append, so the highlight covers exactly s and
					// leaves out the newline that follows it.
					int start = logArea.getText().length();
					logArea.append( s + "\n" );
					if( !plain )
					{
						try
						{
							logArea.getHighlighter().addHighlight( 
								start, 
								start + s.length(),
								highlightPainter
							);
						}
						catch (BadLocationException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			});
		}
	
		/**
		 * i is the total image count. The text is reset at once to "0 of i", before any setFlag
		 * moves the bar.
		 */
		public void setLevel( final int i )
		{
		 	SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					batchProgressBar.setMinimum( 0 );
					batchProgressBar.setMaximum( i );
					batchProgressBar.setString( progressText( 0 ) );
				}
			});
		}
		
		/**
		 * The button turns into "OK", but its listener is unchanged, so pressing it still goes
		 * through abort and exits.
		 */
		public void finish()
		{
		 	SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					batchProgressBar.setString( Terms.lookup( SettingsKeys.IMAGENE_BASE_KEY, "Batch_Completed") );
					imageProgressBar.setString(" ");
					imageProgressBar.setValue( 0 );
					currentImageLabel.setText(" ");
					abortButton.setText( "OK" );
				}
			});
		}

		/**
		 * Example: processed 3 with a maximum of 10 gives the looked-up "Completed", then "3 of
		 * 10", then the looked-up "Images". The word "of" is fixed and not looked up.
		 */
		private String progressText( int processed )
		{
			return Terms.lookup( SettingsKeys.IMAGENE_BASE_KEY, "Completed" ) + " " + processed + " of " + batchProgressBar.getMaximum() + " " + Terms.lookup( SettingsKeys.IMAGENE_BASE_KEY, "Images" );
		}
	}

	private JProgressBar imageProgressBar;
	private JProgressBar batchProgressBar;
	private JLabel batchLabel;
	private JButton abortButton;
	private JLabel currentImageLabel;
	private JScrollPane logScrollPane;
	private JTextArea logArea;
	
	private class CaretWrapper extends DefaultCaret
	{
		private DefaultCaret caret;
		
		CaretWrapper( DefaultCaret caret )
		{
			this.caret = caret;
		}

		public Highlighter.HighlightPainter getSelectionPainter()
		{
			return super.getSelectionPainter();
		}
	}

	private static class SelectionHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter
	{
		private Color color;

		public SelectionHighlightPainter( final Color c )
		{
			super( c );
			this.color = c;
		}

		/**
		 * Fills one rectangle from the screen position of p0 to that of p1, using only p0's row
		 * and height, one pixel narrower and shorter than the span. The whole view bounds are
		 * returned as the area painted.
		 */
		public Shape paintLayer( final Graphics g, final int p0, final int p1, final Shape viewBounds, final JTextComponent editor, final View view )
		{
			final Rectangle alloc = viewBounds.getBounds();
			try
			{
				g.setColor( getPaintColor(editor) );
				Rectangle p0R = editor.modelToView( p0 ),
						p1R = editor.modelToView( p1 );

				g.fillRect( p0R.x, p0R.y, p1R.x-p0R.x-1, p0R.height-1 );
			}
			catch( final BadLocationException e )
			{
				e.printStackTrace();
			}
			return alloc;
		}

		private Color getPaintColor( final JTextComponent c )
		{
			// A null colour falls back to the component's own selection colour. The only
			// construction shown here always passes a colour.
			return color != null ? color : c.getSelectionColor();
		}
	}
}
