/*
 * Provides a Swing window that edits a local license file and, when started with "-a", runs
 * license-server utility programs. main reads the command line into static fields. The constructor
 * then sets defaults, builds the tabbed panels, and parses the license file into the input fields
 * and into fileBuffer. Paired fields on the NodeLocked and Floating tabs copy into each other on
 * focus loss, so both tabs show the same user, institution and serial values. A save that passes
 * validation rewrites the file from the filtered fileBuffer plus the field values, then ends the
 * process. The Advanced buttons build command lines from the path field and show the output in a
 * text dialog.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The static fields are shared by every instance. main writes localLicensePath and advancedPanel
 * before the constructor runs, and the constructor resets the other statics each time it runs.
 */
public class LicenseWizard extends JFrame {
  private JButton jBStatus;
  private JTextField jTFServerName;
  private JPanel jPFloat;
  private JButton jBDiagnostics;
  private JLabel jLServerIDLabel;
  private JButton jBSave2;
  private JButton jBSave1;
  private JTextField jTFSerialNumber2;
  private JTextField jTFSerialNumber1;
  private JTabbedPane jTPMain;
  private JButton jBStop;
  private JLabel jLComputerID;
  private JTextField jTFPath;
  private JLabel jLServerName;
  private JButton jBCancel3;
  private JButton jBBrowse;
  private JButton jBCancel2;
  private JLabel jLComputerIDLabel;
  private JLabel jLSerialNumber2;
  private JButton jBCancel1;
  private JLabel jLSerialNumber1;
  private JLabel jLUserName2;
  private JLabel jLUserName1;
  private JTextField jTFCompanyName2;
  private JTextField jTFCompanyName1;
  private JLabel jLServerID;
  private JPanel jPNode;
  private JPanel jPAdvanced;
  private JButton jBStart;
  private JLabel jLCompanyName2;
  private JTextField jTFUserName2;
  private JLabel jLCompanyName1;
  private JTextField jTFUserName1;
  private JLabel jLPath;

  /**
   * Holds every line read from the license file, in order, as raw strings. saveLocalLicense strips
   * recognized header and comment lines from it in place, then writes what remains between its own
   * header and the user fields.
   */
  private static ArrayList fileBuffer;
  /**
   * Path of the license file that is loaded at start and written on save. main fills it from the
   * command line or falls back to "local.lic".
   */
  private static String localLicensePath;
  /**
   * Executable names that are joined onto the path field text when command lines are built. The
   * license file name is joined the same way to form the -c argument.
   */
  private static String lmUtilName;
  private static String lmgrdName;
  private static String licenseName;

  /**
   * nodeLocked picks the starting tab and is cleared when the file names a server other than
   * THIS_HOST. advancedPanel, set by "-a" in main, decides whether the Advanced tab is added.
   * keyLock stops a second host-ID lookup while one is running.
   */
  private static boolean nodeLocked,advancedPanel, keyLock;
  /**
   * Set by any key other than Enter in the path field and cleared after a lookup. A focus loss
   * therefore reruns the lookup only when the text may have changed since the last one.
   */
  private static boolean keyChanged;

//------------------------------------------------------------------------------
// Public Constructor
//------------------------------------------------------------------------------
  public LicenseWizard() {
    // Technical
    String s;

    // Initailize Technical
    s = new String(System.getProperty("os.name"));

    // Defaults
    lmUtilName   = "lmutil";
    lmgrdName    = "lmgrd" ;
    licenseName  = "license.lic";
    nodeLocked   = true;
    keyLock      = false;
    keyChanged   = false;
    // These statics are reset before initComponents and the file load. fileBuffer must exist
    // before loadLocalLicense adds lines to it. nodeLocked must start true so that only a SERVER
    // line naming a real host switches to the Floating tab.
    fileBuffer   = new ArrayList();

    // Initialize the components
    this.initComponents();

    // Default FLEXlm path per platform
    if (s.startsWith("Windows")) {
      // Each recognized os.name prefix gets the current directory as the default tool path; for
      // any other name the field stays empty. Loading runs after this, so a LOCAL_PATH line in the
      // file overrides the default.
      jTFPath.setText(".");
    } else if (s.startsWith("Mac")) {
      jTFPath.setText(".");
    } else if (s.startsWith("Linux")) {
      jTFPath.setText(".");
    } else if (s.startsWith("Solaris")) {
      jTFPath.setText(".");
    }
    // Load local license file
    this.loadLocalLicense(localLicensePath);

    // Finish
    if ( nodeLocked ) {
      // Tab index 0 is NodeLocked and index 1 is Floating, matching the order of the addTab calls
      // in initComponents.
      jTPMain.setSelectedIndex(0);
    } else {
      jTPMain.setSelectedIndex(1);
    }
  }

//------------------------------------------------------------------------------
// Initialize all the components
//------------------------------------------------------------------------------
  private void initComponents() {
    // AWT Abstracts
    GridBagConstraints gridBagConstraints;

    // Main
    jTPMain = new JTabbedPane();
    // The tab pane and all three panels share the same 350 by 200 preferred size.
    jTPMain.setPreferredSize(new Dimension(350, 200));

      // NodeLocked Tab
      jPNode = new JPanel();
      jPNode.setPreferredSize(new Dimension(350, 200));
      jLComputerIDLabel = new JLabel();
      jLComputerID = new JLabel();
      jLUserName1 = new JLabel();
      jTFUserName1 = new JTextField();
      jLCompanyName1 = new JLabel();
      jTFCompanyName1 = new JTextField();
      jLSerialNumber1 = new JLabel();
      jTFSerialNumber1 = new JTextField();
      jBSave1 = new JButton();
      jBCancel1 = new JButton();

      // Floating Tab
      jPFloat = new JPanel();
      jPFloat.setPreferredSize(new Dimension(350, 200));
      jLServerName = new JLabel();
      jTFServerName = new JTextField();
      jLUserName2 = new JLabel();
      jTFUserName2 = new JTextField();
      jLCompanyName2 = new JLabel();
      jTFCompanyName2 = new JTextField();
      jLSerialNumber2 = new JLabel();
      jTFSerialNumber2 = new JTextField();
      jBSave2 = new JButton();
      jBCancel2 = new JButton();

    // Advanced
    jPAdvanced = new JPanel();
    jPAdvanced.setPreferredSize(new Dimension(350, 200));
    jLServerIDLabel = new JLabel();
    jLServerID = new JLabel();
    jLPath = new JLabel();
    jTFPath = new JTextField();
    jBBrowse = new JButton();
    jBStart = new JButton();
    jBStatus = new JButton();
    jBStop = new JButton();
    jBDiagnostics = new JButton();
    jBCancel3 = new JButton();

    setTitle("IxbeNia License Management Wizard");
    // With DISPOSE_ON_CLOSE, the window listener below asks for confirmation, and a Yes answer
    // ends the whole process through System.exit.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // Key presses that reach the frame itself go to KeyPressed, which reacts only to Escape.
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        KeyPressed(evt);
      }
    });
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        exitForm(evt);
      }
    });
      // ==========================================================================
      // NodeLocked Panel
      // ==========================================================================
      jPNode.setLayout(new GridBagLayout());
      // Each row of the NodeLocked grid puts a right-aligned label in column 0 and a left-aligned
      // control in column 1. Rows 0 to 3 hold the computer name and the three input fields; row 5
      // holds the buttons.
      jLComputerIDLabel.setText("Computer Name:");
      jLComputerIDLabel.setFont(new Font("Dialog", 0, 12));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      jPNode.add(jLComputerIDLabel, gridBagConstraints);
      jLComputerID.setText("Localhost / 127.0.0.1");
      jLComputerID.setToolTipText("This computer\'s ID");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      // The 10-pixel left inset leaves a gap between the label column and the fixed computer text.
      gridBagConstraints.insets = new Insets(0,10,0,0);
      jPNode.add(jLComputerID, gridBagConstraints);
      jLUserName1.setText("User Name:");
      jLUserName1.setFont(new Font("Dialog", 0, 12));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      // Only the user-name row gets a 10-pixel top inset, which opens a gap below the
      // computer-name row.
      gridBagConstraints.insets = new Insets(10,0,0,0);
      jPNode.add(jLUserName1, gridBagConstraints);
      jTFUserName1.setToolTipText("Name of the user that will use this software");
      // Preferred, minimum and maximum sizes are all 200 by 21, so GridBagLayout keeps this width
      // even when space is short or the field is empty.
      jTFUserName1.setPreferredSize(new Dimension(200, 21));
      jTFUserName1.setMaximumSize(new Dimension(200, 21));
      jTFUserName1.setMinimumSize(new Dimension(200, 21));
      // On focus loss the value is copied into the matching Floating-tab field. Each Floating
      // field copies back the same way, keeping both tabs in step.
      jTFUserName1.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent evt) {
          jTFUserName1FocusLost(evt);
        }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.insets = new Insets(10,0,0,0);
      jPNode.add(jTFUserName1, gridBagConstraints);
      jLCompanyName1.setText("Institution Name:");
      jLCompanyName1.setFont(new Font("Dialog", 0, 12));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      jPNode.add(jLCompanyName1, gridBagConstraints);
      jTFCompanyName1.setToolTipText("Name of the company that purchased this software");
      jTFCompanyName1.setPreferredSize(new Dimension(200, 21));
      jTFCompanyName1.setMaximumSize(new Dimension(200, 21));
      jTFCompanyName1.setMinimumSize(new Dimension(200, 21));
      jTFCompanyName1.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent evt) {
          jTFCompanyName1FocusLost(evt);
        }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      jPNode.add(jTFCompanyName1, gridBagConstraints);
      jLSerialNumber1.setText("Serial Number:");
      jLSerialNumber1.setFont(new Font("Dialog", 0, 12));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      jPNode.add(jLSerialNumber1, gridBagConstraints);
      jTFSerialNumber1.setToolTipText("Software serial number provided by IxbeNia");
      jTFSerialNumber1.setPreferredSize(new Dimension(200, 21));
      jTFSerialNumber1.setMaximumSize(new Dimension(200, 21));
      jTFSerialNumber1.setMinimumSize(new Dimension(200, 21));
      jTFSerialNumber1.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent evt) {
          jTFSerialNumber1FocusLost(evt);
        }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      jPNode.add(jTFSerialNumber1, gridBagConstraints);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      jBSave1.setToolTipText("Exit and save this information as a node-locked license");
      jBSave1.setText("Save NodeLocked");
      jBSave1.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          jBSave1ActionPerformed(evt);
        }
      });
      // Save sits at the left of column 0 in row 5, and Cancel is anchored south-east in column 1
      // of the same row.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 5;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      jPNode.add(jBSave1, gridBagConstraints);
      jBCancel1.setToolTipText("Exit without saving changes");
      jBCancel1.setText("Cancel");
      jBCancel1.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          jBCancel1ActionPerformed(evt);
        }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 5;
      gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
      jPNode.add(jBCancel1, gridBagConstraints);
      // Added first, so NodeLocked is tab index 0.
      jTPMain.addTab("NodeLocked", null, jPNode, "");

    // ============================================================================
    // Floating Panel
    // ============================================================================
    jPFloat.setLayout(new GridBagLayout());
    // The Floating grid follows the NodeLocked layout, except that row 0 holds a server name field
    // with no focus listener and the buttons sit in row 4.
    jLServerName.setText("Server Name:");
    jLServerName.setFont(new Font("Dialog", 0, 12));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    jPFloat.add(jLServerName, gridBagConstraints);
    jTFServerName.setToolTipText("Name or IP address of computer hosting the License Server");
    jTFServerName.setPreferredSize(new Dimension(200, 21));
    jTFServerName.setMaximumSize(new Dimension(200, 21));
    jTFServerName.setMinimumSize(new Dimension(200, 21));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    jPFloat.add(jTFServerName, gridBagConstraints);
    jLUserName2.setText("User Name:");
    jLUserName2.setFont(new Font("Dialog", 0, 12));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    jPFloat.add(jLUserName2, gridBagConstraints);
    jTFUserName2.setToolTipText("Name of the user that will use this software");
    jTFUserName2.setPreferredSize(new Dimension(200, 21));
    jTFUserName2.setMaximumSize(new Dimension(200, 21));
    jTFUserName2.setMinimumSize(new Dimension(200, 21));
    jTFUserName2.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        jTFUserName2FocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    jPFloat.add(jTFUserName2, gridBagConstraints);
    jLCompanyName2.setText("Institution Name:");
    jLCompanyName2.setFont(new Font("Dialog", 0, 12));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    jPFloat.add(jLCompanyName2, gridBagConstraints);
    jTFCompanyName2.setToolTipText("Name of the company that purchased this software");
    jTFCompanyName2.setPreferredSize(new Dimension(200, 21));
    jTFCompanyName2.setMaximumSize(new Dimension(200, 21));
    jTFCompanyName2.setMinimumSize(new Dimension(200, 21));
    jTFCompanyName2.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        jTFCompanyName2FocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    jPFloat.add(jTFCompanyName2, gridBagConstraints);
    jLSerialNumber2.setText("Serial Number:");
    jLSerialNumber2.setFont(new Font("Dialog", 0, 12));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    jPFloat.add(jLSerialNumber2, gridBagConstraints);
    jTFSerialNumber2.setToolTipText("Software serial number provided by IxbeNia");
    jTFSerialNumber2.setPreferredSize(new Dimension(200, 21));
    jTFSerialNumber2.setMaximumSize(new Dimension(200, 21));
    jTFSerialNumber2.setMinimumSize(new Dimension(200, 21));
    jTFSerialNumber2.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        jTFSerialNumber2FocusLost(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    jPFloat.add(jTFSerialNumber2, gridBagConstraints);
    jBSave2.setToolTipText("Exit and save this information as a Floating License");
    jBSave2.setText("Save Floating");
    jBSave2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jBSave2ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    // ipadx adds 28 pixels to the Save button's width beyond what its text needs.
    gridBagConstraints.ipadx = 28;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    jPFloat.add(jBSave2, gridBagConstraints);
    jBCancel2.setToolTipText("Exit without saving changes");
    jBCancel2.setText("Cancel");
    jBCancel2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jBCancel2ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    jPFloat.add(jBCancel2, gridBagConstraints);

    // ============================================================================
    // Advanced Panel
    // ============================================================================
    jTPMain.addTab("Floating", null, jPFloat, "");
    // Floating was added just above as tab index 1. The Advanced panel built below becomes index
    // 2, but only when advancedPanel is true.
    jPAdvanced.setLayout(new GridBagLayout());
    jLServerIDLabel.setText("Server ID:");
    jLServerIDLabel.setFont(new Font("Dialog", 0, 12));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    jPAdvanced.add(jLServerIDLabel, gridBagConstraints);
    // Starts with placeholder text, which is replaced by the formatted lmhostid output after a
    // browse or a path edit.
    jLServerID.setText("Localhost / 127.0.0.1");
    jLServerID.setToolTipText("Remote server\'s unique ID");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    jPAdvanced.add(jLServerID, gridBagConstraints);
    jLPath.setText("FLEXlm Path:");
    jLPath.setFont(new Font("Dialog", 0, 12));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    jPAdvanced.add(jLPath, gridBagConstraints);
    jTFPath.setToolTipText("Directory path to FLEXlm server and biod.exe");
    // The path field is 178 pixels wide; with the 23-pixel browse button placed in the same cell,
    // the pair spans 201 pixels.
    jTFPath.setPreferredSize(new Dimension(178, 21));
    jTFPath.setMaximumSize(new Dimension(178, 21));
    jTFPath.setMinimumSize(new Dimension(178, 21));
    // Both a focus loss and Enter can trigger a host-ID lookup. The keyChanged flag keeps a focus
    // loss that follows Enter from running the lookup a second time.
    jTFPath.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        jTFPathFocusLost(evt);
      }
    });
    jTFPath.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        jTFPathKeyPressed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    jPAdvanced.add(jTFPath, gridBagConstraints);
    jBBrowse.setToolTipText("Browse for biod.exe");
    jBBrowse.setText("...");
    jBBrowse.setPreferredSize(new Dimension(23, 21));
    jBBrowse.setMaximumSize(new Dimension(23, 21));
    jBBrowse.setMinimumSize(new Dimension(23, 21));
    jBBrowse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jBBrowseActionPerformed(evt);
      }
    });
      // The browse button shares grid cell (1,1) with the path field and is anchored east, so it
      // sits at the right end of that cell.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      jPAdvanced.add(jBBrowse, gridBagConstraints);
      jBStart.setToolTipText("Start the FLEXlm license server");
      jBStart.setText("Start Server");
      jBStart.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          jBStartActionPerformed(evt);
        }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      // ipadx widens Start by 10 pixels, and Stop and Diagnostics by 12 each.
      gridBagConstraints.ipadx = 10;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      jPAdvanced.add(jBStart, gridBagConstraints);
      jBStatus.setToolTipText("Show the status of the license server and licenses");
      jBStatus.setText("Server Status");
      jBStatus.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          jBStatusActionPerformed(evt);
        }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      jPAdvanced.add(jBStatus, gridBagConstraints);
      jBStop.setToolTipText("Stop the FLEXlm license server");
      jBStop.setText("Stop Server");
      jBStop.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          jBStopActionPerformed(evt);
        }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.ipadx = 12;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      jPAdvanced.add(jBStop, gridBagConstraints);
      jBDiagnostics.setToolTipText("Perform diagnostics on the license file");
      jBDiagnostics.setText("Diagnostics");
      jBDiagnostics.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          jBDiagnosticsActionPerformed(evt);
        }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.ipadx = 12;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      jPAdvanced.add(jBDiagnostics, gridBagConstraints);
      jBCancel3.setToolTipText("Exit without saving changes");
      jBCancel3.setText("Cancel");
      jBCancel3.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          jBCancel3ActionPerformed(evt);
        }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      jPAdvanced.add(jBCancel3, gridBagConstraints);
      // advancedPanel is read here, so main must set it before the constructor runs. Without "-a"
      // the panel is built but never added to the tab pane.
      if ( advancedPanel ) {
        jTPMain.addTab("Advanced", null, jPAdvanced, "");
      }
      // The tab pane is placed in the NORTH region, and the pack call that follows sizes the frame
      // to the pane's preferred size.
      getContentPane().add(jTPMain, BorderLayout.NORTH);

    // 
    // Finish any configuration safely
    // 
    this.pack();
  }

//------------------------------------------------------------------------------
// Diagnostic button
//------------------------------------------------------------------------------
  private void jBDiagnosticsActionPerformed(ActionEvent evt) {
    // Execute Test
    String b = executeProgram(new String(jTFPath.getText().trim() + System.getProperty("file.separator") +
      lmUtilName + " lmdiag -c " + jTFPath.getText().trim() + 
      System.getProperty("file.separator") + licenseName + " -n"), "Wrong Server Path?");
    // Print or mesage result
    if (!b.equals("")) {
      // The command is path/lmutil lmdiag -c path/license.lic -n; with path "." on Linux it
      // becomes "./lmutil lmdiag -c ./license.lic -n". Empty output, which is also what a failed
      // launch returns, shows no dialog.
      textMessage("License Diagnostics", b);
    }
  }

//------------------------------------------------------------------------------
// Status button
//------------------------------------------------------------------------------
  private void jBStatusActionPerformed(ActionEvent evt) {
    // Execute Test
    String b = executeProgram(new String(jTFPath.getText().trim() + System.getProperty("file.separator") +
      lmUtilName + " lmstat -a"), "Wrong Server Path?");
    // Runs path/lmutil lmstat -a without naming the license file. The output is shown only when
    // the program printed something to standard output.
    if (!b.equals("")) {
      textMessage("Server Status", b);
    }
  }

//------------------------------------------------------------------------------
// Stop button
//------------------------------------------------------------------------------
  private void jBStopActionPerformed(ActionEvent evt) {
    // Execute Process
    String b = executeProgram(new String(jTFPath.getText().trim() + System.getProperty("file.separator") + lmUtilName +
      " lmdown -c " + jTFPath.getText().trim() + System.getProperty("file.separator") + licenseName + " -q"),
      "Wrong Server Path?");
    // Runs path/lmutil lmdown -c path/license.lic -q and shows whatever it prints.
    if (!b.equals("")) {
      textMessage("Stop License Server", b);
    }

  }

//------------------------------------------------------------------------------
// Start button
//------------------------------------------------------------------------------
  private void jBStartActionPerformed(ActionEvent evt) {
    // Execute
    String b = executeProgram(new String(jTFPath.getText().trim() + System.getProperty("file.separator") + lmgrdName +
      " -c " + jTFPath.getText().trim() + System.getProperty("file.separator") + licenseName),
      "Wrong Server Path?");
    // Starts path/lmgrd -c path/license.lic. executeProgram reads the program's standard output
    // until the stream ends, so this handler waits under the wait cursor for as long as lmgrd
    // keeps that stream open.
    if (!b.equals("")) {
      textMessage("Start License Server", b);
    }
  }

//------------------------------------------------------------------------------
// Browse button
//------------------------------------------------------------------------------
  private void jBBrowseActionPerformed(ActionEvent evt) {
    // The chooser opens in the directory typed in the path field and accepts a single file; only
    // that file's folder is kept.
    JFileChooser fd = new JFileChooser(jTFPath.getText());
    fd.setDialogTitle("Find and select biod.exe file");
    fd.setMultiSelectionEnabled(false);
    fd.setFileSelectionMode(JFileChooser.FILES_ONLY);

    if (fd.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      String s;
      String d;

      s = new String();
      s    = fd.getSelectedFile().getAbsolutePath();
      // Everything before the last separator is kept as the folder; for example,
      // "/opt/tools/biod.exe" gives "/opt/tools".
      d    = s.substring(0, s.lastIndexOf(File.separatorChar));

      // The new path is used at once to rerun lmutil lmhostid -ether -n and to show its
      // reformatted output as the server ID.
      jTFPath.setText(d);
      // Re-ID Server
      jLServerID.setText(formatEthernet(executeProgram(new String(jTFPath.getText().trim() + System.getProperty("file.separator") + lmUtilName + " lmhostid -ether -n"), "Wrong Server Path?").trim()));
    }
  }

//------------------------------------------------------------------------------
// Save button (Float)
//------------------------------------------------------------------------------
  private void jBSave2ActionPerformed(ActionEvent evt) {

    // Validation reads only the Floating-tab fields. After the write attempt the process ends; a
    // failed write has already shown its error dialog by then.
    if ( validateData("Float") ) {
      this.saveLocalLicense("Float", localLicensePath);
      System.exit(0);
    }
  }

//------------------------------------------------------------------------------
// Cancel button (Advanced)
//------------------------------------------------------------------------------
  private void jBCancel3ActionPerformed(ActionEvent evt) {
    // All three Cancel buttons, Escape and the window close button share exitDialog, and only a
    // Yes answer ends the process.
    if ( exitDialog() ) {
      System.exit(0);
    }
  }

//------------------------------------------------------------------------------
// Cancel button (Float)
//------------------------------------------------------------------------------
  private void jBCancel2ActionPerformed(ActionEvent evt) {
    if ( exitDialog() ) {
      System.exit(0);
    }
  }

//------------------------------------------------------------------------------
// Cancel button (Node Locked)
//------------------------------------------------------------------------------
  private void jBCancel1ActionPerformed(ActionEvent evt) {
    if ( exitDialog() ) {
      System.exit(0);
    }
  }

//------------------------------------------------------------------------------
// Save button (Node Locked)
//------------------------------------------------------------------------------
  private void jBSave1ActionPerformed(ActionEvent evt) {
    String b;

    // Installation command line (built only, never run)
    b = new String(jTFPath.getText().trim() + System.getProperty("file.separator") +
     "installs " + "-c " + jTFPath.getText().trim() + System.getProperty("file.separator") 
     + licenseName + " -e " + jTFPath.getText().trim() + System.getProperty("file.separator") 
     + lmgrdName + ".exe");

    // Node validation also requires the path field to name an existing directory, and it
    // normalizes the separators in that field before LOCAL_PATH is written.
    if ( validateData("Node") ) {
      this.saveLocalLicense("Node", localLicensePath);
      System.exit(0);
    }
  }

//------------------------------------------------------------------------------
// Server Path field event
//------------------------------------------------------------------------------
  final void jTFPathKeyPressed(java.awt.event.KeyEvent evt) {
    String s;

    // For Enter the field text is already complete, since Enter inserts no character; for other
    // keys the command is built but not run.
    s = new String(jTFPath.getText().trim() + System.getProperty("file.separator") + lmUtilName + " lmhostid -ether -n");

    // Enter runs the host-ID lookup at once and clears keyChanged. Any other key only marks the
    // text as changed, so the lookup waits for the next focus loss.
    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      if ( ! keyLock ) {
        keyLock = true;
        jLServerID.setText(formatEthernet(executeProgram(s, "Wrong Server Path?").trim()));
        keyChanged = false;
      }
      // keyLock is held only while the lookup above runs.
      keyLock = false;
    } else {
      keyChanged = true;
    }
  }

//------------------------------------------------------------------------------
// Server Path when focus is lost event
//------------------------------------------------------------------------------
  final void jTFPathFocusLost(FocusEvent event) {
    String s;

    s = new String(jTFPath.getText().trim() + System.getProperty("file.separator") + lmUtilName + " lmhostid -ether -n");

    // Runs only when a non-Enter key has changed the text since the last lookup and no lookup is
    // running. For example, typing then pressing Tab triggers a lookup, while Enter then Tab does
    // not trigger a second one.
    if ( ! keyLock && keyChanged ) {
      keyLock = true;
      jLServerID.setText(formatEthernet(executeProgram(s, "Wrong Server Path?").trim()));
      keyChanged = false;
    }
    keyLock = false;
  }

//------------------------------------------------------------------------------
// Serial number 2 when focus is lost event
//------------------------------------------------------------------------------
  final void jTFSerialNumber2FocusLost(FocusEvent event) {
    jTFSerialNumber1.setText(jTFSerialNumber2.getText());
  }

//----------------------------------------------------------------------------
// Serial number 1 when focus is lost event
//----------------------------------------------------------------------------
  final void jTFSerialNumber1FocusLost(FocusEvent event) {
    jTFSerialNumber2.setText(jTFSerialNumber1.getText());
  }

//----------------------------------------------------------------------------
// Company name 1 when focus is lost event
//----------------------------------------------------------------------------
  final void jTFCompanyName1FocusLost(FocusEvent event) {
    jTFCompanyName2.setText(jTFCompanyName1.getText());
  }

//----------------------------------------------------------------------------
// Company name 2 when focus is lost event
//----------------------------------------------------------------------------
  final void jTFCompanyName2FocusLost(FocusEvent event) {
    jTFCompanyName1.setText(jTFCompanyName2.getText());
  }

//----------------------------------------------------------------------------
// User name 2 when focus is lost event
//----------------------------------------------------------------------------
  final void jTFUserName2FocusLost(FocusEvent event) {
    jTFUserName1.setText(jTFUserName2.getText());
  }

//----------------------------------------------------------------------------
// User name 1 when focus is lost event
//----------------------------------------------------------------------------
  final void jTFUserName1FocusLost(FocusEvent event) {
    jTFUserName2.setText(jTFUserName1.getText());
  }

//----------------------------------------------------------------------------
// Key event
//----------------------------------------------------------------------------
  final void KeyPressed(KeyEvent event) {
    // Only Escape reacts here, and the frame receives key events only while the frame itself, not
    // a child component, holds focus.
    if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
      if ( exitDialog() ) {
        System.exit(0);
      }
    }
  }

//------------------------------------------------------------------------------
// Exit the Application
//------------------------------------------------------------------------------
  final void exitForm(WindowEvent evt) {
    // Called from windowClosing; a Yes answer ends the process.
    if ( exitDialog() ) {
      System.exit(0);
    }
  }

//----------------------------------------------------------------------------
// Main entry point
//----------------------------------------------------------------------------
  public static void main(String args[])
  {
    // Starts empty so the catch below can tell whether a file name was already taken from the
    // arguments.
    localLicensePath="";

    try {
      // args[0] is read before any length check. With no arguments this throws at once, and the
      // catch supplies "local.lic".
      if ( "-?".equalsIgnoreCase(args[0]) ||
           "-help".equalsIgnoreCase(args[0]) ||
           "--help".equalsIgnoreCase(args[0])) {

        System.out.println(" Optional command line arguments:");
        System.out.println("   <filename> Name of local license file");
        System.out.println("   -a         Advanced mode");

        System.exit(0);

      }
      
      // Two argument orders are accepted: "-a file" and "file -a". With "-a" alone, args[1] throws
      // before a path is set, so the default file is used. With just "file", args[1] throws after
      // the path is set, and that path is kept.
      if ( "-a".equalsIgnoreCase(args[0]) ) {
        advancedPanel = true;
        localLicensePath = args[1];
      } else {
        localLicensePath = args[0];
        if ( "-a".equalsIgnoreCase(args[1]) ) {
          advancedPanel = true;
        }
      }
      
    } catch (ArrayIndexOutOfBoundsException e) {
      // For fewer than two arguments this catch is the normal end of parsing, not only an error
      // path.
      if ( localLicensePath.equalsIgnoreCase("") ) {
        localLicensePath = "local.lic";
      }
    }

    // Construction reads advancedPanel and localLicensePath, so both are set above before this
    // line runs.
    new LicenseWizard().show();
  }

//----------------------------------------------------------------------------
// Format the raw MAC address into a human readable format
//----------------------------------------------------------------------------
  private String formatEthernet(String id) {
    // Turns a 12-character host ID into six hyphen-separated upper-case pairs; for example,
    // "0123456789ab" becomes "01-23-45-67-89-AB". Any other length, including an empty result from
    // a failed run, is returned unchanged.
    String s = new String();
    int i = 0;

    if ( id.length() == 12 ) {
      for ( i=0; i<12; i = i + 2 ) {
        s = s + id.substring(i,i+2);
        // No hyphen is added after the last pair, which starts at i = 10.
        if (i < 10) {
          s = s + "-";
        }
      }
      id = s.toUpperCase();
    }
    return id;
  }

//---------------------------------------------------------------------------
// Validate Data types
//----------------------------------------------------------------------------
  private boolean validateData(String type) {
    boolean b;

    // The checks run in a fixed order, and each is guarded by b, so normally only the first
    // missing field is reported. The directory test is the one exception: it runs inside the same
    // guard as the empty-path test.
    b = true;

    // A server name is required for every type except "Node".
    if ( ! "Node".equalsIgnoreCase(type) ) {
      if ( b ) {
        if ("".equalsIgnoreCase(jTFServerName.getText()) ) {
          this.messageWindow(JOptionPane.WARNING_MESSAGE, "Invalid Data Fields", "You must enter a Server Name.");
          b = false;
        }
      }
    }

    // Validate Users
    if ( "Node".equalsIgnoreCase(type) ) {
      // Node checks the NodeLocked fields, and any other type checks the Floating ones;
      // saveLocalLicense later writes from the same set.
      if ( b ) {
        if (  "".equalsIgnoreCase(jTFUserName1.getText()) ) {
          this.messageWindow(JOptionPane.WARNING_MESSAGE, "Invalid Data Fields", "You must enter a User Name.");
          b = false;
        }
      }
    } else {
      if ( b ) {
        if (  "".equalsIgnoreCase(jTFUserName2.getText()) ) {
          this.messageWindow(JOptionPane.WARNING_MESSAGE, "Invalid Data Fields", "You must enter a User Name.");
          b = false;
        }
      }
    }

    // Validate Companies
    if ( "Node".equalsIgnoreCase(type) ) {
      if ( b ) {
        if (  "".equalsIgnoreCase(jTFCompanyName1.getText()) ) {
          this.messageWindow(JOptionPane.WARNING_MESSAGE, "Invalid Data Fields", "You must enter a Company Name.");
          b = false;
        }
      }
    } else {
      if ( b ) {
        if (  "".equalsIgnoreCase(jTFCompanyName2.getText()) ) {
          this.messageWindow(JOptionPane.WARNING_MESSAGE, "Invalid Data Fields", "You must enter a Company Name.");
          b = false;
        }
      }
    }

    if ( "Node".equalsIgnoreCase(type) ) {
      if ( b ) {
        if (  "".equalsIgnoreCase(jTFSerialNumber1.getText()) ) {
          this.messageWindow(JOptionPane.WARNING_MESSAGE, "Invalid Data Fields", "You must enter a Serial Number.");
          b = false;
        }
      }
    } else {
      if ( b ) {
        if (  "".equalsIgnoreCase(jTFSerialNumber2.getText()) ) {
          this.messageWindow(JOptionPane.WARNING_MESSAGE, "Invalid Data Fields", "You must enter a Serial Number.");
          b = false;
        }
      }
    }

    // Validate Paths
    if ( ! "Float".equalsIgnoreCase(type) ) {
      // The path rules apply to every type except "Float". new File("") is not a directory, so an
      // empty field also gets the second warning.
      if ( b ) {
        if (  "".equalsIgnoreCase(jTFPath.getText()) ) {
          this.messageWindow(JOptionPane.WARNING_MESSAGE, "Invalid Data Fields", "You must enter a License Path.");
          b = false;
        }
        File dir = new File(jTFPath.getText().trim());

        if ( ! dir.isDirectory() ) {
          this.messageWindow(JOptionPane.WARNING_MESSAGE, "Invalid Data Fields", "You must enter a valid directory as a License Path.");
          b = false;
        }
      }
    }

    // Reformat slash seperator
    if (b) {
      // Separators are normalized in the field itself, so LOCAL_PATH is saved in local form; for
      // example, on Windows "C:/tools/lic" becomes "C:\tools\lic".
      if (System.getProperty("file.separator").equalsIgnoreCase("/")) {
        jTFPath.setText(jTFPath.getText().replace('\\','/'));
      } else {
        jTFPath.setText(jTFPath.getText().replace('/','\\'));
      }
    }

    return b;
  }

//---------------------------------------------------------------------------
// Load a license file
//----------------------------------------------------------------------------
  private boolean loadLocalLicense(String licenseFile) {
    // AWT Abstracts
    boolean p;

    // I/O
    FileInputStream in;
    InputStreamReader rin;
    BufferedReader bin;

    // Technical
    String s,f;
    int x,i;

    // p reports success. It becomes false when the file is missing or reading fails, and the
    // fields then keep their defaults.
    p = true;
    x = -1;
    i = 1;
    s = new String();
    f = new String();
    // The wait cursor is set on entry and restored before the method returns.
    this.setCursor(new java.awt.Cursor(Cursor.WAIT_CURSOR));

    System.out.println("Loading license file: "+licenseFile);

    try {
      in = new FileInputStream(licenseFile);
      rin = new InputStreamReader(in);
      bin = new BufferedReader(rin);


      // Cleared so that a reload does not append to lines kept from an earlier read.
      fileBuffer.clear();

      // Process input
      while (bin.ready()) {
        // ready() ends the loop once no more characters can be read without blocking, which for a
        // local file stream is at end of file.
        s = bin.readLine();
        // Each line is stored before it is parsed, so unrecognized lines, comments and lines too
        // short to test are all kept for saveLocalLicense.
        fileBuffer.add(s);

        if (s != null) {
          try {
            // Keywords are matched case-insensitively by taking prefix substrings. A line shorter
            // than any prefix tested before its own match throws and is skipped. For example,
            // "NAME x" (6 characters) passes the SERVER test and matches NAME, but "NAME" alone
            // fails at the 6-character SERVER test.
            if ("SERVER".equalsIgnoreCase(s.substring(0,6))) {
              // The host is the text after "SERVER " up to the next space; for example, "SERVER
              // hostA ANY" yields "hostA". With no later space, indexOf returns -1, substring
              // throws, and the line is ignored.
              f = s.substring(7);
              f = f.substring(0,f.indexOf(' '));
              // THIS_HOST marks a node-locked file. Only another host name fills the server field
              // and switches the starting tab to Floating.
              if (!"THIS_HOST".equalsIgnoreCase(f)) {
                jTFServerName.setText(f);
                nodeLocked = false;
              }
            } else if ("NAME".equalsIgnoreCase(s.substring(0,4))) {
              // The value starts one character after the keyword, and both tabs' fields receive
              // it. The "#NAME", "#COMPANY" and "#SERIAL" forms below are read the same way.
              f = s.substring(5);
              jTFUserName1.setText(f);
              jTFUserName2.setText(f);
            } else if ("#NAME".equalsIgnoreCase(s.substring(0,5))) {
              f = s.substring(6);
              jTFUserName1.setText(f);
              jTFUserName2.setText(f);
            } else if ("COMPANY".equalsIgnoreCase(s.substring(0,7))) {
              f = s.substring(8);
              jTFCompanyName1.setText(f);
              jTFCompanyName2.setText(f);
            } else if ("#COMPANY".equalsIgnoreCase(s.substring(0,8))) {
              f = s.substring(9);
              jTFCompanyName1.setText(f);
              jTFCompanyName2.setText(f);
            } else if ("SERIAL".equalsIgnoreCase(s.substring(0,6))) {
              f = s.substring(7);
              jTFSerialNumber1.setText(f);
              jTFSerialNumber2.setText(f);
            } else if ("#SERIAL".equalsIgnoreCase(s.substring(0,7))) {
              f = s.substring(8);
              jTFSerialNumber1.setText(f);
              jTFSerialNumber2.setText(f);
            } else if ("LOCAL_PATH".equalsIgnoreCase(s.substring(0,10))) {
              // The value starts at the 12th character, so a bare "LOCAL_PATH" throws and is
              // ignored. Any value found replaces the platform default path.
              f = s.substring(11);
              jTFPath.setText(f);
            }
          } catch ( StringIndexOutOfBoundsException e ) {
            // INGORE
          }
        }
        i++;
      }
      in.close();

    } catch (FileNotFoundException e) {
      // A missing file is reported only on the console, with no dialog, so the fields keep their
      // defaults.
      System.out.println ("Input file: "+ licenseFile +" cannot be found!");
      p = false;
    } catch (IOException e) {
      System.out.println(e.toString());
      // Other read errors are printed and also shown in a dialog.
      this.messageWindow(JOptionPane.ERROR_MESSAGE, "Read Error", e.toString());
      p = false;
    }
    this.setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));

    return p;
  }

//---------------------------------------------------------------------------
// Write a license file
//----------------------------------------------------------------------------
  private boolean saveLocalLicense(String type, String licenseFile) {
    // AWT Abstracts
    boolean p;

    // I/O
    FileOutputStream out;
    PrintWriter pout;

    // file buffer clean
    int i;
    String s;
    boolean sFlag;

    p = true;
    s = new String();
    sFlag = false;
    this.setCursor(new java.awt.Cursor(Cursor.WAIT_CURSOR));

    System.out.println("Saving license file: " + licenseFile);

    try {
      // Opening the stream truncates the existing file before anything is written.
      out = new FileOutputStream(licenseFile);
      pout = new PrintWriter(out);

      // File Buffer loop
      for (i = 0 ; i < fileBuffer.size(); i++) {
        // Lines are trimmed before testing, so indented keywords are matched too. The kept lines
        // are also written trimmed.
        s = fileBuffer.get(i).toString().trim();
        try {
          if (s.length() == 0) {
            // Removing an entry shifts the next line into index i, so i-- makes the loop test that
            // index again instead of skipping it. For example, two blank lines in a row are both
            // removed.
            fileBuffer.remove(i);
            i--;
          } else if ("#".equalsIgnoreCase(s.substring(0,1))) {
            fileBuffer.remove(i);
            i--;
          } else if ("NAME".equalsIgnoreCase(s.substring(0,4)) ||
              "SERVER".equalsIgnoreCase(s.substring(0,6)) ||
              "VENDOR".equalsIgnoreCase(s.substring(0,6)) ||
              "SERIAL".equalsIgnoreCase(s.substring(0,6))   ) {
            // These keywords are rewritten from the form below, so old copies are dropped. NAME is
            // tested first; a 5-character line such as "ABCDE" fails it, throws at the SERVER
            // test, and is kept.
            fileBuffer.remove(i);
            i--;
          } else if ("FEATURE".equalsIgnoreCase(s.substring(0,7))) {
            // A FEATURE line is kept and recorded, which later suppresses the USE_SERVER line.
            sFlag = true;
          } else if ("COMPANY".equalsIgnoreCase(s.substring(0,7)) ||
                     "LOCAL_PATH".equalsIgnoreCase(s.substring(0,10)) ||
                     "USE_SERVER".equalsIgnoreCase(s.substring(0,10)) ||
                     "RUN_SERVICE".equalsIgnoreCase(s.substring(0,11))   ) {
            // COMPANY and LOCAL_PATH are written again from the fields, USE_SERVER is written
            // again only when no FEATURE line was found, and RUN_SERVICE gets only a comment line.
            fileBuffer.remove(i);
            i--;
          }
        } catch (StringIndexOutOfBoundsException e) {
          // IGNORE
        }
      }
      // Print Header
      pout.println("# SERVER <server name> <port>");
      // Node writes THIS_HOST, which loadLocalLicense treats as node-locked, so reopening the file
      // starts on the NodeLocked tab. Float writes the trimmed server name instead.
      if ("Node".equalsIgnoreCase(type)) {
        pout.println("SERVER THIS_HOST ANY");
      } else {
        pout.println("SERVER "+jTFServerName.getText().trim()+" ANY");
      }
      pout.println("");
      pout.println("# VENDOR <vendor name>");
      pout.println("VENDOR biod");
      // USE_SERVER is written only when the buffer held no FEATURE line.
      if ( ! sFlag ) {
        pout.println("");
        pout.println("# Use the FLEXlm license server");
        pout.println("USE_SERVER");
      }
      pout.println("");
      pout.println("");
      pout.println("# custom lines");
      // Rest of the file
      for (i = 0 ; i < fileBuffer.size ( ); i++) {
        // These are the lines the filter kept, in their original order, placed between the header
        // and the user fields.
        s = fileBuffer.get(i).toString().trim();
        pout.println(s);
      }

      // Print user fields
      pout.println("");
      pout.println("");
      pout.println("# NAME <user-name>");
      // Node writes the NodeLocked fields and any other type writes the Floating ones, the same
      // split validateData uses.
      if ("Node".equalsIgnoreCase(type)) {
        pout.println("NAME "+jTFUserName1.getText().trim());
      } else {
        pout.println("NAME "+jTFUserName2.getText().trim());
      }
      pout.println("");
      pout.println("# COMPANY <company-name>");
      if ("Node".equalsIgnoreCase(type)) {
        pout.println("COMPANY "+jTFCompanyName1.getText().trim());
      } else {
        pout.println("COMPANY "+jTFCompanyName2.getText().trim());
      }
      pout.println("");
      pout.println("# SERIAL <serial-number>");
      if ("Node".equalsIgnoreCase(type)) {
        pout.println("SERIAL "+jTFSerialNumber1.getText().trim());
      } else {
        pout.println("SERIAL "+jTFSerialNumber2.getText().trim());
      }
      pout.println("");
      pout.println("");
      pout.println("# LOCAL_PATH <FLEXlm path>");
      // LOCAL_PATH is written for both types from the path field, after validateData has
      // normalized its separators on success.
      pout.println("LOCAL_PATH "+jTFPath.getText().trim());
      pout.println("");
      pout.println("# RUN_SERVICE <run-as-service?>");
      pout.close();
    } catch (FileNotFoundException e) {
      // Only a failure to open the file is caught here; the error is printed and shown in a
      // dialog.
      System.out.println ("Output file: "+ licenseFile + " cannot be edited!");
      this.messageWindow(JOptionPane.ERROR_MESSAGE, "Write Error", "Output file: "+licenseFile+" cannot be edited!");
      p = false;
    }

    this.setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
    return p;
  }

//---------------------------------------------------------------------------
// Message window Method
//----------------------------------------------------------------------------
  private void messageWindow(int x, String a, Object s){
    Window w;
    Dimension dim,win;

    // Any number that is not one of JOptionPane's five message types falls back to PLAIN_MESSAGE.
    switch (x) {
      case JOptionPane.ERROR_MESSAGE:
      case JOptionPane.INFORMATION_MESSAGE:
      case JOptionPane.WARNING_MESSAGE:
      case JOptionPane.QUESTION_MESSAGE:
      case JOptionPane.PLAIN_MESSAGE:
        break;
      default:
        x = JOptionPane.PLAIN_MESSAGE;
    }

    // A helper window owned by JOptionPane's root frame is packed, centred, and used as the
    // dialog's parent, so the message appears mid-screen rather than over this frame.
    w = new Window(JOptionPane.getRootFrame());
    w.pack();
    dim = Toolkit.getDefaultToolkit().getScreenSize();
    win = w.getSize();
    // The location is half the spare screen space on each axis; for example, a 1920 by 1080 screen
    // and a 0 by 0 packed window give (960, 540).
    w.setLocation(new Point((int)((dim.width-win.width)/2), (int)((dim.height-win.height)/2)));

    // showMessageDialog is modal and returns only after the user dismisses it.
    JOptionPane.showMessageDialog(w, s, a, x, null);
    w.show();
  }

//---------------------------------------------------------------------------
// Text window Method
//----------------------------------------------------------------------------
  private void textMessage(String title, String text){
    Dialog win;
    JTextArea tfArea;
    JScrollPane sPane;
    Point p;
    Dimension dim;

    // The dialog is modal and owned by this frame, so the show call below blocks until the user
    // closes it.
    win = new Dialog(this, title, true);
    tfArea = new JTextArea(text);
    sPane = new JScrollPane(tfArea);
    
    win.add(sPane);
    
    win.pack();
    
    // The dialog is placed 20 pixels right of and below this frame's top-left corner.
    p = getLocation();
    p.x = p.x+20;
    p.y = p.y+20;
    win.setLocation(p);
    
    dim = Toolkit.getDefaultToolkit().getScreenSize();
    // setSize after pack replaces the packed size with half the screen, for example 960 by 540 on
    // a 1920 by 1080 screen; longer output scrolls inside it.
    win.setSize((int)dim.width/2, (int)dim.height/2);
    win.show();
  }

//---------------------------------------------------------------------------
// Execute Program Method
//----------------------------------------------------------------------------
  String executeProgram(String command, String errorMessage) {
    // Input/Output
    String s;

    // Technical
    String x;
    Process p;

    // I/O
    InputStream i;
    InputStreamReader rin;
    BufferedReader bin;

    x = new String();
    s = new String();
    // Runs on the calling thread, which for the button and field handlers is the Swing event
    // thread, so the window does not repaint until the program's output ends.
    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try {
      System.out.println ("Running: "+ command);
      // Runtime.exec(String) splits the command at whitespace without a shell, so a path
      // containing spaces is passed as separate arguments.
      p = Runtime.getRuntime().exec(command);
      // Only standard output is read; error output is not collected.
      i = p.getInputStream();
      rin = new InputStreamReader(i);
      bin = new BufferedReader(rin);

      // Process input
      s = bin.readLine();
      x = "";
      while (s != null) {
        // Each line gets a trailing newline, so output lines "a" and "b" give "a\nb\n". The
        // host-ID callers trim this text before formatting it.
        x = x+s+'\n';
        s = bin.readLine();
      }
      bin.close();
      // destroy is called once the output stream has ended, and the exit code is not checked.
      p.destroy();
    } catch (IOException e) {
      System.out.println(e.toString());
      // With an empty errorMessage only the exception text is shown; otherwise the message appears
      // on a line above it.
      if(errorMessage.equalsIgnoreCase("")) {
        this.messageWindow(JOptionPane.ERROR_MESSAGE, "Process Error", e.toString());
      } else {
        this.messageWindow(JOptionPane.ERROR_MESSAGE, "Process Error", errorMessage + "\n"+ e.toString());
      }
      // A failure returns an empty string, which every caller treats as nothing to show.
      x = "";
    }
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    return x;
  }

//---------------------------------------------------------------------------
// Exit Dialog Method
//----------------------------------------------------------------------------
  private boolean exitDialog() {
    JOptionPane o;
    int choice;

    o = new JOptionPane();

    // Closing the dialog by its title bar returns CLOSED_OPTION rather than either button's value.
    choice = o.showConfirmDialog(this, "Changed information will not be saved.\nAre you sure you want to exit?", "Confirm Exit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

    // Exit evaluator
    if (choice == JOptionPane.YES_OPTION) {
      // Only YES_OPTION returns true; No and a closed dialog both keep the wizard open.
      return true;
    } else {
      return false;
    }
  }

//---------------------------------------------------------------------------
// Dump All Method
//----------------------------------------------------------------------------
  private void dumpAll() {
    int i,s;
    // Prints selected system properties to standard output, followed by every fileBuffer line
    // prefixed with "> ".
    System.out.println(
      "file.separator:"+System.getProperty("file.separator"));
    System.out.println(
      "line.separator:"+System.getProperty("line.separator"));
    System.out.println(
      "path.separator:"+System.getProperty("path.separator"));
    System.out.println(
      "java.class.version:"+System.getProperty("java.class.version"));
    System.out.println(
      "java.vendor:"+System.getProperty("java.vendor"));
    System.out.println(
      "java.vendor.url:"+System.getProperty("java.vendor.url"));
    System.out.println(
      "java.version:"+System.getProperty("java.version"));
    System.out.println(
      "java.class.path:"+System.getProperty("java.class.path"));
    System.out.println(
      "java.home:"+System.getProperty("java.home"));
    System.out.println(
      "os.arch:"+System.getProperty("os.arch"));
    System.out.println(
      "os.name:"+System.getProperty("os.name"));
    System.out.println(
      "os.version:"+System.getProperty("os.version"));
    System.out.println(
      "user.dir:"+System.getProperty("user.dir"));
    System.out.println(
      "user.home:"+System.getProperty("user.home"));
    System.out.println(
      "user.name:"+System.getProperty("user.name"));
    
    // Dump the Data in the license data structure
    s = fileBuffer.size();
    // The size is read once before the loop, and the buffer is only read here, never changed.
    for (i = 0 ; i < s; i++) {
      System.out.println("> "+fileBuffer.get(i));
    }
  }
}
