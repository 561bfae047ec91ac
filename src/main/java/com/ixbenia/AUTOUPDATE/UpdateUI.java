/*
 * Builds and shows a non-modal dialog where the user picks how often to check for software updates
 * and can start a check at once. The constructor lays out the labels, a group of radio buttons and
 * two push buttons, then packs, centres and shows the dialog itself, so the caller gets back a
 * window that is already visible. Radio button listeners write the chosen code into frequency,
 * which the caller reads through getFrequency. The check-now button passes the stored product,
 * version, dataset, database name and owner to ProductUpdater.checkAndUpdate. Done hides and
 * disposes the dialog, which is what fires windowClosed for listeners such as the one in main.
 */
package com.ixbenia.AUTOUPDATE;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.GregorianCalendar;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class UpdateUI extends JDialog
{
  /**
   * When true, the constructor adds a combo box whose choice replaces selectedDataset; it is read
   * once, during construction, after field initialisers have run.
   */
  boolean showSampleList = false;

  // 0 = every start-up, 1 = when prompted only, 2 = daily, 3 = weekly, 4 = monthly
  private int frequency = 0;

  private String productName = null;

  private String version = null;

  private java.lang.String selectedDataset = null;

  private String databaseName = null;

  private Frame owner = null;

  /**
   * Shows the dialog with the current time as the last update date and frequency 0, then ends the
   * process once the dialog is disposed. The listener is added after the constructor has already
   * shown the dialog, and it still runs because windowClosed only comes later, on dispose.
   */
  public static void main(String[] args)
  {
    UpdateUI dlg = new UpdateUI(new GregorianCalendar(), 0, "GeneSight", "3.0.3", null, "BDISample2");
    dlg.addWindowListener(new WindowAdapter()
    {
      public void windowClosed(WindowEvent event)
      {
        System.exit(0);
      }
    });
  }

  /**
   * The button is selected before the listener is attached, so the initial selection fires no
   * event and leaves frequency as passed in.
   */
  private static JRadioButton createRadioButton(java.lang.String title,
                                                boolean selected,
                                                ButtonGroup buttonGroup,
                                                ItemListener list)
  {
    JRadioButton result = new JRadioButton(title);
    result.setSelected(selected);
    buttonGroup.add(result);
    result.addItemListener(list);
    return result;
  }

  /**
   * The flag and owner are passed on unchanged, and the dataset is the last combo box choice or
   * else the constructor's value.
   */
  private void checkForUpdates()
  {
    ProductUpdater.checkAndUpdate(productName, version, selectedDataset, databaseName, true, owner);
  }

  /**
   * An X alignment of 0.0 puts the label against the left edge in the vertical BoxLayout, and the
   * horizontal alignment left-aligns the text inside the label's own bounds.
   */
  private JLabel createLeftLabel(String text)
  {
    JLabel theLabel = new JLabel(text);
    theLabel.setForeground(Color.black);
    theLabel.setAlignmentX(0.0F);
    theLabel.setHorizontalAlignment(SwingConstants.LEFT);

    return theLabel;
  }

  /**
   * Like createLeftLabel but with 0.5, which centres the label in the column of the vertical
   * BoxLayout.
   */
  private JLabel createCenteredLabel(String text)
  {
    JLabel theLabel = new JLabel(text);
    theLabel.setForeground(Color.black);
    theLabel.setAlignmentX(0.5F);
    theLabel.setHorizontalAlignment(SwingConstants.CENTER);

    return theLabel;
  }

  /**
   * Holds the latest radio choice, so read it after the dialog closes. If the constructor got a
   * code outside 0 to 4, no button starts selected and that code is returned until the user clicks
   * one.
   */
  public int getFrequency()
  {
    return frequency;
  }

  private void setSelectedDataset(java.lang.String datasetName)
  {
    selectedDataset = datasetName;
  }

  public UpdateUI(GregorianCalendar calendar,
                  int frequency,
                  String productName,
                  String version,
                  java.lang.String selectedDataset,
                  String databaseName)
  {
    this(calendar, frequency, productName, version, selectedDataset, databaseName, null);
  }

  /**
   * This method will start the UI.
   *
   * @param calendar    The date-and-time which should be reported as the
   *                    last time an on-line update attempt was made, or null
   *                    if no such date should be shown.
   * @param frequency   The initially selected update check frequency.
   * @param productName The name of the program (for display in the title bar)
   * @param version     The program version (for display in the title bar)
   * @param selectedDataset The dataset passed to the update check
   * @param databaseName    The database name passed to the update check
   * @param owner       The owner frame, or null
   */
  public UpdateUI(GregorianCalendar calendar,
                  int frequency,
                  String productName,
                  String version,
                  java.lang.String selectedDataset,
                  String databaseName,
                  Frame owner)
  {
    // Non-modal, so showing the dialog at the end of this constructor does not block the caller.
    super(owner, productName + " " + version, false);

    this.frequency = frequency;
    this.productName = productName;
    this.version = version;
    this.databaseName = databaseName;
    this.selectedDataset = selectedDataset;
    this.owner = owner;

    JLabel theLabel;
    JButton button;

    Container top = getContentPane();
    top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

    // A null calendar leaves out both date lines, so the bordered panel is at the top.
    if (calendar != null)
    {
      theLabel = createCenteredLabel("Last on-line update session");
      top.add(theLabel);

      String theDate = ProductUpdater.formatDate(calendar);
      theLabel = createCenteredLabel("was on " + theDate + ".");
      top.add(theLabel);

    }

    // A null title gives the panel a plain frame with no caption.
    TitledBorder lowEtchedBorder = new TitledBorder((String) null);

    JPanel innerPanel = new JPanel();
    innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
    innerPanel.setBorder(lowEtchedBorder);
    innerPanel.setAlignmentX(0.5F);

    top.add(innerPanel);

    theLabel = createLeftLabel("Check for Sotware Updates:");
    innerPanel.add(theLabel);

    ButtonGroup buttonGroup = new ButtonGroup();

    // Each listener ignores the event's state, so it also runs when its button is deselected. The
    // result still matches the new choice because ButtonGroup deselects the old button before
    // selecting the new one: going from Daily to Weekly writes 2 and then 3.
    ItemListener list = new ItemListener()
    {
      public void itemStateChanged(ItemEvent event)
      {
        UpdateUI.this.frequency = 0;
      }
    };
    // The buttons appear in the order start-up, daily, weekly, monthly, prompted, which is not the
    // numeric order of the codes, so each button sets its own code explicitly.
    JRadioButton jRadioButton = createRadioButton("At Every Start-Up", this.frequency == 0, buttonGroup, list);
    innerPanel.add(jRadioButton);

    list = new ItemListener()
    {
      public void itemStateChanged(ItemEvent event)
      {
        UpdateUI.this.frequency = 2;
      }
    };
    jRadioButton = createRadioButton("Daily", this.frequency == 2, buttonGroup, list);
    innerPanel.add(jRadioButton);

    list = new ItemListener()
    {
      public void itemStateChanged(ItemEvent event)
      {
        UpdateUI.this.frequency = 3;
      }
    };
    jRadioButton = createRadioButton("Weekly", this.frequency == 3, buttonGroup, list);
    innerPanel.add(jRadioButton);

    list = new ItemListener()
    {
      public void itemStateChanged(ItemEvent event)
      {
        UpdateUI.this.frequency = 4;
      }
    };
    jRadioButton = createRadioButton("Monthly", this.frequency == 4, buttonGroup, list);
    innerPanel.add(jRadioButton);

    list = new ItemListener()
    {
      public void itemStateChanged(ItemEvent event)
      {
        UpdateUI.this.frequency = 1;
      }
    };
    jRadioButton = createRadioButton("When Prompted Only", this.frequency == 1, buttonGroup, list);
    innerPanel.add(jRadioButton);

    // Push button to check for updates immediately

    button = new JButton("Check for Updates Now");
    top.add(button);
    // The check runs on the event thread, so the dialog is blocked until checkAndUpdate returns.
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        checkForUpdates();
      }
    });
    button.setAlignmentX(0.5F);

    // Hiding and then disposing releases the window's resources, and the disposal raises
    // windowClosed.
    button = new JButton("Done");
    top.add(button);
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        UpdateUI.this.setVisible(false);
        UpdateUI.this.dispose();
      }
    });
    button.setAlignmentX(0.5F);

    if (showSampleList)
    {
      String[] tiers = {"BDISample1", "BDISample2", "BDISample6", "BDISample7", "BDISample8", "BDISample0"};

      JComboBox comboBox = new JComboBox(tiers);

      top.add(comboBox);
      comboBox.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          // The cast is valid because this listener is registered only on this combo box, whose
          // items are all strings.
          JComboBox cb = (JComboBox) event.getSource();
          String newSelection = (String) cb.getSelectedItem();
          UpdateUI.this.setSelectedDataset(newSelection);
        }
      });
    }

    // pack must run before getSize, or the size used for centring would not reflect the laid-out
    // contents.
    pack();

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension d = this.getSize();
    // Centres the dialog on screen: a 300x200 dialog on a 1920x1080 screen gets its corner at
    // (810, 440).
    setLocation(new Point((screenSize.width - d.width) / 2, (screenSize.height - d.height) / 2));
    setVisible(true);

    // Closing from the title bar then disposes the window just as Done does, so windowClosed fires
    // in that case too.
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }
}
