/*
 * Manages license checkouts against a license file using the flexlm classes. readLicenseFile must
 * succeed before checkOut will try anything; checkOut then acquires one base feature for a
 * product, checkOutModule adds module licenses on top of it, and checkIn releases the modules
 * before the base license. The status field holds both the state and the checked-out product id,
 * and getProductId returns it, so later calls branch on that one value. Feature and module names
 * come from fixed tables chosen by product id and mode. When a base checkout fails, or the
 * heartbeat gives up, the optional backup license file is restored.
 */
package com.ixbenia.license;

import com.ixbenia.download.LicenseFileBackup;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;
import com.macrovision.flexlm.VendorInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

public class LicenseClient {

	/**
	 * Negative status values. Any non-negative status is the id of the product whose base license
	 * is checked out.
	 */
	public final int STATUS_PENDING      = -3;
	public final int STATUS_FAILED       = -2;
	public final int STATUS_NONE         = -1;


	/**
	 * Product ids, spaced by ten. Each is a final int with a constant initializer, so it counts as
	 * a constant variable and can serve as a case label in the switches of buildFeatureNames and
	 * buildModuleNames.
	 */
	public final int CLONETRACKER_ID  = 0;
	public final int GENEDIRECTOR_ID  = 10;
	public final int GENESIGHT_ID     = 20;
	public final int IMAGENE_ID       = 30;
	public final int QCINSPECTOR_ID   = 40;
	public final int XGENE_ID         = 50;
	public final int ARM_ID           = 60;


	/**
	 * Short codes that productIdFor accepts in place of the full product name, ignoring case.
	 */
	public static final String CLONETRACKER_CODE = "CT";
	public static final String GENEDIRECTOR_CODE = "GD";
	public static final String GENESIGHT_CODE    = "GS";
	public static final String IMAGENE_CODE      = "IG";
	public static final String QCINSPECTOR_CODE  = "QC";
	public static final String XGENE_CODE        = "XG";
	public static final String ARM_CODE          = "AR";


	/**
	 * When true, buildFeatureNames offers the "GD_"-prefixed features for products that have them,
	 * instead of the plain ones.
	 */
	private boolean genedirectorMode;


	private boolean debug;


	/**
	 * Set only by a successful readLicenseFile and never cleared; checkOut refuses to contact the
	 * license source until it is true.
	 */
	private boolean parsed;
	private boolean checkedOut;
	/**
	 * Shared loop bound, overwritten by both checkOut and checkOutModule on each call.
	 */
	private int     featureCount;
	/**
	 * The product id most recently requested by checkOut. status takes this value only after a
	 * feature checkout succeeds.
	 */
	private int     productId;
	private int     status;


	/**
	 * Source handed to LicenseSource.createLicenseSource. It is separate from the path passed to
	 * readLicenseFile; the default is relative to the working directory.
	 */
	private String licenseFilePath;


	private String statusMessage;


	private String userName;
	private String companyName;
	private String serialNumber;
	private String serverName;

	private VendorInfo    vendorInfo;
	private FeatureSpecifier featureSpecifier;


	private License         license;
	private LicenseSource   licenseSource;

	private static boolean  enabled=true;


	/**
	 * Both lists are cleared and refilled on every build call, so they only reflect the latest
	 * request.
	 */
	private Vector moduleNames;
	private Vector featureNames;


	/**
	 * Module licenses in checkout order. checkIn releases them from last to first.
	 */
	private Vector checkedOutLicenses;


	private Timer                  heartbeatTimer;


	/**
	 * Backup license file restored by resetState and by the heartbeat shutdown; null skips the
	 * restore.
	 */
	private String  backupPath = null;


	public LicenseClient() {

		parsed 	= false;
		genedirectorMode=false;
		debug       	= false;
		productId   	= -1;
		status		= STATUS_NONE;

		moduleNames      	= new Vector();
		featureNames     	= new Vector();
		checkedOutLicenses  = new Vector();

		licenseFilePath  	= new String( "local.lic" );
		statusMessage    	= new String( "" );
		userName         	= new String( "Unregistered User" );
		companyName      	= new String( "Unregistered Company" );
		serialNumber     	= new String( "Unknown Serial Number" );
		serverName	 	= new String( "" );
		checkedOut	 	= false;
		featureCount	 	= 0;

	}

	/**
	 * Same defaults as the no-argument constructor, plus a backup path that lets failures restore
	 * the license file.
	 */
	public LicenseClient( String inBackupPath) {

		this();

		backupPath 	= inBackupPath;
	}

	/**
	 * Returns true only when a base feature for the product is held. The guards run in order:
	 * unknown name, the same product already held, another product already held, no feature table,
	 * and an empty license path. Each guard sets a message and STATUS_FAILED without touching the
	 * license source.
	 */
	public boolean checkOut( String inProductName, double inVersion ) {

		boolean retVal 	= false;
		int i           = 0;
		String thisName = new String();
		String thisVer  = new String();

		thisVer = String.valueOf( inVersion );


		productId = productIdFor( inProductName );

		if ( productId < 0 ) {
			statusMessage = "Cannot check out " + inProductName + ". Unknown product name.";
			status	= STATUS_FAILED;
		} else if ( productId == getProductId()) {
			statusMessage = "Cannot check out " + inProductName + " multiple times.";
			status = STATUS_FAILED;
		} else if ( getProductId() >= 0 ) {
			statusMessage = "Cannot check out " + inProductName + ". License already being used by product #" +
					getProductId() + ".";
			status = STATUS_FAILED;
		} else if ( !buildFeatureNames( productId )) {
			statusMessage = "Cannot check out product #" + productId + ". Unknown product ID.";
			status = STATUS_FAILED;
		} else if ( "".equals( licenseFilePath )) {
			statusMessage = "Can not find license file. License location has not been defined.";
			status = STATUS_FAILED;
		} else {


			// Example: checkOut("ig", 3.0) gets id 30 and tries "IG", "CI", "IS" and "AP" as
			// version "3.0". If "IG" throws and "CI" succeeds, status becomes 30, and the loop
			// stops with license holding "CI".
			if ( parsed ) {
				featureCount    = featureNames.size();
				status      	= STATUS_PENDING;
				checkedOut  	= false;

				// The loop runs while status is still STATUS_PENDING, so the first successful
				// feature ends it. A failed feature leaves the status pending and moves on to the
				// next one.
				for ( i = 0; ( i < featureCount ) && ( getProductId() == STATUS_PENDING ); ++i ) {

					thisName = featureNames.elementAt( i ).toString();

					if ( debug ) System.out.println( "Checking out feature: " + thisName + " v" + thisVer );

					featureSpecifier    = null;
					licenseSource   = null;
					license			= null;

					try {
						featureSpecifier	= new FeatureSpecifier( thisName, thisVer );
						vendorInfo      	= createVendorInfo();
						licenseSource   	= LicenseSource.createLicenseSource( licenseFilePath, vendorInfo, null );

						System.setSecurityManager( null );

						license = new License( featureSpecifier, licenseSource );
						// Requests a count of one.
						license.checkout( getConstantOne( 0 ));

						status = productId;

					} catch ( FlexlmException ex ) {
						System.out.println( ex.getMessage());
						// Each failed feature appends its message, so after several failures the
						// message lists all of them.
						statusMessage = statusMessage + "\n" + ex.getMessage();
					}
				}

				retVal = ( getProductId() >= 0 ) || ( retVal );

				// If every feature failed, status is still negative, and hasValidLicense calls
				// resetState. That sets status to STATUS_FAILED and restores the backup file
				// before false is returned.
				retVal = hasValidLicense() && ( retVal);
			} else {
				statusMessage = "Could not parse local license file.\n" +
						"Please be sure to run the LicenseWizard before starting this program.";
				status = STATUS_FAILED;
			}
		}
		return( retVal );
	}

	/**
	 * Returns true only when the base license was checked in. Module licenses are released first,
	 * in reverse order of checkout, and each one is removed from the list as it goes. A flexlm
	 * error stops the sequence partway, leaves the remaining state as it was, and returns false.
	 */
	public boolean checkIn() {

		int retVal  = 0;
		int size    = checkedOutLicenses.size();

		try {

			if ( license.getCount() <= 0 ) {
				if ( debug ) System.out.println( "No license checked out. Cannot check license in." );
			} else {
				if ( debug ) System.out.println( "Checking in licenses..." );


				for ( int i = size - 1; i >= 0; --i ) {

					if ( debug ) System.out.println( "> Checking in module " +
							(( License )checkedOutLicenses.elementAt( i )).getFeature().getName() + " v" +
							(( License )checkedOutLicenses.elementAt( i )).getFeature().getVersion() + "." );

					(( License )checkedOutLicenses.elementAt( i )).checkin();
					checkedOutLicenses.removeElementAt( i );
				}


				if ( debug ) System.out.println( "> Checking in license for " + license.getFeature().getName() +
						" v" + license.getFeature().getVersion() + "." );

				license.checkin();

				// Clearing status to STATUS_NONE lets checkOut accept a new product, and makes
				// checkOutModule refuse to run until it does.
				productId   = STATUS_NONE;
				status      = STATUS_NONE;
				statusMessage= "";

				retVal++;
			}

			if ( retVal > 0 ) {
				return( true );
			} else {
				return( false );
			}

		} catch ( FlexlmException ex ) {
			System.out.println( ex.getMessage());
			statusMessage = statusMessage + "\n" + ex.getMessage();
		}

		return( false );
	}

	/**
	 * Returns true if the module is already held at an equal or higher version, or if a new
	 * checkout of it succeeds. The module keyword is looked up in the table of the product
	 * currently held in status.
	 */
	public boolean checkOutModule( String inModuleName, double inVersion ) {

		int idx         	= 0;
		int featureIdx   	= 0;
		int licCount    	= checkedOutLicenses.size();

		String thisVer = new String();
		boolean hasIt  = false;

		thisVer = String.valueOf( inVersion );

		statusMessage = "";

		// A negative status means no base product is held, so there is no table in which to look
		// up the module.
		if ( status < 0 ) {
			if ( debug ) System.out.println( "No software checked out. Cannot determine package." );
			statusMessage = "No software checked out. Cannot determine package.";
		} else if ( !buildModuleNames( inModuleName )) {
			if ( debug ) System.out.println( "Unknown individualFeature. Cannot determine package." );
			statusMessage = "Unknown individualFeature. Cannot determine package.";
		} else {


			// buildModuleNames adds exactly one name whenever it returns true, so this is 1 here.
			featureCount = moduleNames.size();

			if ( debug ) System.out.println( "Searching for module: " + inModuleName.toUpperCase() + " v" + inVersion + " ..." );


			for ( idx = 0; ( idx < featureCount ) && ( !hasIt ); ++idx ) {

				// the license index carries over from one module to the next
				for ( ; ( featureIdx < licCount ) && ( !hasIt ); ++featureIdx ) {

					String thisName   = moduleNames.elementAt( idx ).toString();
					// Versions held by flexlm features are compared as doubles. Example: a held
					// "2.5" satisfies a request for 2.0 but not one for 3.0.
					String curVerTxt  = ((License)checkedOutLicenses.elementAt( featureIdx )).getFeature().getVersion();
					Double curVerNum  = new Double( curVerTxt );


					if ( thisName.equals( ((License)checkedOutLicenses.elementAt( featureIdx )).getFeature().getName())) {


						if ( inVersion <= curVerNum ) {
							if ( debug ) System.out.println( "> Module " + thisName + " found in memory." );
							statusMessage = "";
							hasIt = true;
						}
					}

				}

			}

			// The search found nothing usable, so a new license for the module is checked out and
			// appended to checkedOutLicenses.
			if ( !hasIt ) {
				if ( debug ) System.out.println( "> Module not found in memory." );

				featureSpecifier	= null;
				licenseSource   = null;

				try {
					licCount = checkedOutLicenses.size();
					checkedOut = false;


					// The update clause sets hasIt, so the body runs at most once, and hasIt
					// becomes true only if checkout returned without throwing.
					for ( idx = 0; ( idx < featureCount ) && ( !hasIt ); ++idx, hasIt = true ) {

						String thisName = moduleNames.elementAt( idx ).toString();

						featureSpecifier	= new FeatureSpecifier( thisName, thisVer );
						licenseSource   	= LicenseSource.createLicenseSource( licenseFilePath, createVendorInfo(), null );

						// The license is added before checkout, so it is already the last element
						// when a failed checkout lands in the handler below.
						checkedOutLicenses.add( new License( featureSpecifier, licenseSource ));
						(( License )checkedOutLicenses.lastElement()).checkout( getConstantOne( 0 ));

						System.out.println( "> License for module " +thisName + " CheckOut succeeded!" );
					}

				} catch ( FlexlmException ex ) {
					System.out.println( ex.getMessage());
					statusMessage = statusMessage + "\n" + ex.getMessage();


					// Drops the last entry so that a module whose checkout failed is not later
					// checked in.
					licCount = checkedOutLicenses.size();
					checkedOutLicenses.removeElementAt( licCount - 1 );
				}


			}

		}

		return( hasIt );
	}

	/**
	 * Scans the file for user, serial, company and server lines and stores their values. It
	 * returns true, and sets parsed, only when name, serial and company were all found; a server
	 * line is optional. Keys match regardless of case and may start with '#', except SERVER, which
	 * has no '#' form.
	 */
	public boolean readLicenseFile( String inFilePath ) {
		int retVal 	    = 1;
		int nameFound   = 0;
		int serverFound = 0;
		int serialFound = 0;
		int companyFound= 0;


		String inputString  = new String();

		if ( debug ) System.out.println( "Reading license file: " + inFilePath );

		try {
			FileInputStream fin = new FileInputStream( inFilePath );
			InputStreamReader isr = new InputStreamReader( fin );
			BufferedReader in = new BufferedReader( isr );

			// The loop stops as soon as ready() reports no buffered or immediately available
			// input.
			while ( in.ready()) {

				inputString = in.readLine();

				if ( inputString != null ) {

					try {

						// A line shorter than a prefix being tested throws
						// StringIndexOutOfBoundsException, which is swallowed below, so that line
						// is skipped. A line holding only "NAME" matches but then fails at
						// substring(5) and is not counted.
						if ( "NAME".equalsIgnoreCase(inputString.substring(0,4)) ) {
							userName = inputString.substring( 5 ).trim();
							nameFound = 1;
						} else if ( "#NAME".equalsIgnoreCase( inputString.substring(0,5)) ) {
							userName = inputString.substring( 6 ).trim();
							nameFound = 1;
						} else if ( "SERVER".equalsIgnoreCase( inputString.substring(0,6)) ) {
							// Takes the token between the key and the next space. Example: "SERVER
							// myhost ANY" gives "myhost". With no space after the host, indexOf
							// returns -1, the substring throws, and the line is ignored.
							serverName = inputString.substring( 7, inputString.indexOf( (char)32, 7 )).trim();
							serverFound = 1;
						} else if ( "SERIAL".equalsIgnoreCase( inputString.substring(0,6)) ) {
							// Example: "#SERIAL X-1" fails the "SERIAL" test, because its first
							// six characters are "#SERIA", and matches the next branch, giving
							// "X-1".
							serialNumber = inputString.substring( 7 ).trim();
							serialFound = 1;
						} else if ( "#SERIAL".equalsIgnoreCase( inputString.substring(0,7))) {
							serialNumber = inputString.substring( 8 ).trim();
							serialFound = 1;
						} else if ( "COMPANY".equalsIgnoreCase( inputString.substring( 0,7 ))) {
							companyName = inputString.substring( 8 ).trim();
							companyFound = 1;
						} else if ( "#COMPANY".equalsIgnoreCase( inputString.substring( 0, 8 ))) {
							companyName = inputString.substring( 9 ).trim();
							companyFound = 1;
						}

					} catch ( StringIndexOutOfBoundsException ex ) {
					}
				}
			}

			fin.close();

			if ( debug ) {
				System.out.println( "> User Name    : " + userName );
				System.out.println( "> Company Name : " + companyName );
				System.out.println( "> Serial Number: " + serialNumber );
				System.out.println( "> Server Name  : " + serverName );
			}

			// A later match overwrites an earlier one, so when a key repeats, the last line wins.
			if (( nameFound == 0 ) || ( serialFound == 0 ) || ( companyFound == 0 )) {

				if ( debug ) System.out.println( "Input file: " + inFilePath + " cannot be completely parsed!" );

				retVal = 0;
				statusMessage = "Input file: " + inFilePath + " cannot be completely parsed!";
			} else {
				retVal = 1;
				parsed = true;
			}

		} catch ( FileNotFoundException fnf ) {
			// The status message for a missing file is set only when debug is on.
			if ( debug ) {
				statusMessage = "Input file: " + inFilePath + " cannot be found!";
				System.out.println( "Input file: " + inFilePath + " cannot be found!" );
			}

			retVal = 0;
		} catch ( IOException ex ) {
			if ( debug )
				System.out.println( ex.toString());

			retVal = 0;
		}

		if ( retVal > 0 ) {
			return( true );
		} else {
			return( false );
		}
	}

	public void setGenedirectorMode( boolean inValue ) {
		genedirectorMode = inValue;
	}

	public boolean isGenedirectorMode() {
		return ( genedirectorMode );
	}

	public void setDebug( boolean inValue ) {
		debug = inValue;
	}

	/**
	 * Rewrites the path with the platform's separator. Example: on Windows, "C:/lic/a.lic" becomes
	 * "C:\lic\a.lic"; on Unix-like systems, backslashes become '/'.
	 */
	public void setLicenseFilePath( String path ) {

		String sep = System.getProperty( "file.separator" );
		if ( sep.equalsIgnoreCase( "/" )) {
			licenseFilePath = path.replace( '\\', '/' );
		} else {
			licenseFilePath = path.replace( '/', '\\' );
		}
	}

	/**
	 * Returns status, not productId: a product id once checked out, otherwise one of the negative
	 * status values.
	 */
	public int getProductId() { return( status ); }

	/**
	 * Reads the base license, so it needs a prior checkOut attempt that created one.
	 */
	public String getFeatureName() { return( license.getFeature().getName() ); }

	public String getStatusMessage() { return( statusMessage ); }

	public String getUserName() { return( userName ); }

	public String getCompanyName() { return( companyName ); }

	public String getSerialNumber() { return( serialNumber ); }

	/**
	 * Wraps the checked FlexlmException from the vendor constructor in a RuntimeException, so a
	 * vendor setup failure escapes checkOut's FlexlmException handlers.
	 */
	private static VendorInfo createVendorInfo() {

		VendorInfo key = null;

		try {
			key = new FlexlmVendor();

		} catch ( FlexlmException ex ) {
			throw new RuntimeException( ex.getMessage());
		}

		return( key );
	}

	public String getServerName() {
		return( serverName );
	}

	/**
	 * Accepts the full product name or its short code, ignoring case; one product also takes
	 * "QCI". Anything else yields STATUS_FAILED (-2), which checkOut rejects as negative.
	 */
	private int productIdFor( String inProductName ) {

		int retVal = -1;

		if ( "CLONETRACKER".equalsIgnoreCase( inProductName ) || CLONETRACKER_CODE.equalsIgnoreCase( inProductName )) {
			retVal = CLONETRACKER_ID;
		} else if ( "GENEDIRECTOR".equalsIgnoreCase( inProductName ) || GENEDIRECTOR_CODE.equalsIgnoreCase( inProductName )) {
			retVal = GENEDIRECTOR_ID;
		} else if ( "GENESIGHT".equalsIgnoreCase( inProductName ) || GENESIGHT_CODE.equalsIgnoreCase( inProductName )) {
			retVal = GENESIGHT_ID;
		} else if ( "IMAGENE".equalsIgnoreCase( inProductName ) || IMAGENE_CODE.equalsIgnoreCase( inProductName )) {
			retVal = IMAGENE_ID;
		} else if ( "QCINSPECTOR".equalsIgnoreCase( inProductName ) || QCINSPECTOR_CODE.equalsIgnoreCase( inProductName ) || "QCI".equalsIgnoreCase( inProductName )) {
			retVal = QCINSPECTOR_ID;
		} else if ( "XGENE".equalsIgnoreCase( inProductName ) || "XG".equalsIgnoreCase( inProductName )) {
			retVal = XGENE_ID;
		} else if ( "ARM".equalsIgnoreCase( inProductName ) || "AR".equalsIgnoreCase( inProductName )) {
			retVal = ARM_ID;
		} else {
			retVal = STATUS_FAILED;
		}

		return( retVal );
	}

	/**
	 * Fills featureNames with the candidate base features, in the order checkOut tries them; the
	 * first entry is the product's own code. Returns false only for an id outside the table.
	 */
	private boolean buildFeatureNames( int productID ) {

		boolean recognizedId = true;
		featureNames.removeAllElements();

		switch( productID ) {
			case CLONETRACKER_ID :
				if ( !genedirectorMode ) {
					featureNames.addElement( "CT" );
					featureNames.addElement("CI");
					featureNames.addElement("CS");
					featureNames.addElement("AP");
				} else {
					featureNames.addElement( "GD_CT" );
					featureNames.addElement("GD_AP");
				}
				break;
			case GENEDIRECTOR_ID :
				featureNames.addElement( "GD" );
				break;
			case GENESIGHT_ID :
				if ( !genedirectorMode ) {
					featureNames.addElement( "GS" );
					featureNames.addElement("IS");
					featureNames.addElement("CS");
					featureNames.addElement("AP");
				} else {
					featureNames.addElement( "GD_GS" );
					featureNames.addElement("GD_IS");
					featureNames.addElement("GD_AP");
				}
				break;
			case IMAGENE_ID :
				if ( !genedirectorMode ) {
					featureNames.addElement( "IG" );
					featureNames.addElement("CI");
					featureNames.addElement("IS");
					featureNames.addElement("AP");
				} else {
					featureNames.addElement( "GD_IG" );
					featureNames.addElement("GD_IS");
					featureNames.addElement("GD_AP");
				}
				break;
			case QCINSPECTOR_ID :
				featureNames.addElement( "QC" );
				break;
			case XGENE_ID :
				featureNames.addElement( "XG" );
				break;
			case ARM_ID :
				if ( !genedirectorMode ) {
					featureNames.addElement( "AR" );
				} else {
					featureNames.addElement( "GD_AR" );
				}
				break;
			default:
				recognizedId = false;
				break;
		}

		return( recognizedId );
	}


	/**
	 * Maps a module keyword to one feature name, using the product currently held in status. It
	 * returns false for an unknown keyword, or when no product is held. Some keywords alias the
	 * same feature, and some keywords under one product map to features carrying another product's
	 * prefix.
	 */
	private boolean buildModuleNames( String inModuleName ) {
		boolean retVal = false;

		moduleNames.removeAllElements();


		switch ( getProductId()) {

			case CLONETRACKER_ID :

				if ( "DEMO".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "CT_DEMO" );
					retVal = true;
				} else if ( "NORMAL".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "CT_BIOD" );
					retVal = true;
				} else if ( "CARTESIAN".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "CT_CART" );
					retVal = true;
				} else if ( "GMS".equalsIgnoreCase( inModuleName ) || "AFFY".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "CT_GMS" );
					retVal = true;
				} else if ( "MD".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "CT_MD" );
					retVal = true;
				} else if ( "MYSQL".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "CT_MYSQL" );
					retVal = true;
				} else if ( "ORACLE".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "CT_ORACLE" );
					retVal = true;
				} else if ( "DB2".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "CT_DB2" );
					retVal = true;
				} else if ( "SYBASE".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "CT_SYBASE" );
					retVal = true;
				}

				break;

			case GENEDIRECTOR_ID :

				if ( "GD_AFFY".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GD_AFFY" );
					retVal = true;
				}

				break;

			case GENESIGHT_ID :

				if ( "DEMO".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_DEMO" );
					retVal = true;
				} else if ( "NORMAL".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_BIOD" );
					retVal = true;
				} else if ( "STAT".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_STAT" );
					retVal = true;
				} else if ( "LITE".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_LITE" );
					retVal = true;
				} else if ( "DEMOSTAT".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_STATDEMO" );
					retVal = true;
				} else if ( "DEMOLITE".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_LITEDEMO" );
					retVal = true;
				} else if ( "CLASSIFY".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_CLASSIFY" );
					retVal = true;
				}

				break;

			case IMAGENE_ID :

				if ( "DEMO".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_DEMO" );
					retVal = true;
				} else if ( "LITE".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_LITE" );
					retVal = true;
				} else if ( "NORMAL".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_BIOD" );
					retVal = true;
				} else if ( "PREMIUM".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_PREMIUM" );
					retVal = true;
				} else if ( "BATCH".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_BATCH" );
					retVal = true;
				} else if ( "BATCHDONGLE".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_BATCHDONGLE" );
					retVal = true;
				} else if ( "RREV".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_RREV" );
					retVal = true;
				} else if ( "BIORAD".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_BIORAD" );
					retVal = true;
				} else if ( "PAMGENE".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_PAMGENE" );
					retVal = true;
				} else if ( "FLAGGING".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_FLAGGING" );
					retVal = true;
				} else if ( "PLOTS".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_PLOTS" );
					retVal = true;
				} else if ( "NORMALIZATION".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_NORMALIZATION" );
					retVal = true;
				} else if ( "GRID".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_GRID" );
					retVal = true;
				} else if ( "GSL".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_GSL" );
					retVal = true;
				} else if ( "CGH".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_CGH" );
					retVal = true;
				} else if ( "EXPRESSION".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_EXPRESSION" );
					retVal = true;
				} else if ( "GSDEMOLITE".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_LITEDEMO" );
					retVal = true;
				} else if ( "GSLITE".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_LITE" );
					retVal = true;
				} else if ( "GSDEMOSTAT".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_STATDEMO" );
					retVal = true;
				} else if ( "GSSTAT".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "GS_STAT" );
					retVal = true;
				} else if ( "AGILENT".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_AGILENT" );
					retVal = true;
				} else if ( "CLONTECH".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_CLONTECH" );
					retVal = true;
				} else if ( "CORNING".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_CORNING" );
					retVal = true;
				} else if ( "GENSYS".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_GENSYS" );
					retVal = true;
				} else if ( "NEN".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_NEN" );
					retVal = true;
				} else if ( "RESGEN".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_RESGEN" );
					retVal = true;
				} else if ( "SIGGEN".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_SIGGEN" );
					retVal = true;
				} else if ( "IGADESIGN".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "IG_AD" );
					retVal = true;
				} else if ( "IG_SCOP".equalsIgnoreCase( inModuleName )) {
					moduleNames.add( "IG_SCOP" );
					retVal = true;
				}

				break;

			case ARM_ID :
				if ( "NORMAL".equalsIgnoreCase( inModuleName )) {
					moduleNames.addElement( "AR_BIOD" );
					retVal = true;
				}

				break;
			default:

				break;

		}

		return( retVal );
	}

	/**
	 * A negative status triggers resetState, which returns STATUS_NONE (-1), so that branch yields
	 * false. A base license reporting a positive count overrides everything to true. If no License
	 * object was ever created, the NullPointerException is caught and the result is false.
	 */
	private boolean hasValidLicense() {
		boolean retVal = false;
		boolean x      = ( getProductId() < 0 );

		if ( x == true ) {
			retVal = ( resetState() == 0 );
		} else if ( x == false && license.getFeature().getName() == "" ) {
			retVal = false;
		} else {
			retVal = true;
		}

		try {
			if ( license.getCount() > 0 ) {
				retVal = true;
			}
		} catch ( NullPointerException ex ) {
			retVal = false;
		}

		return ( retVal );
	}

	/**
	 * Ignores its argument and returns 1, so each checkout requests a single license.
	 */
	private int getConstantOne( int adjustment ) {
		return ( 1 );
	}

	// Clears the product id, marks the status as failed and restores the backed-up license file.
	private int resetState() {
		// Worked values: productId becomes -1, and status becomes -1 + -1 = -2, which equals
		// STATUS_FAILED.
		int retval = STATUS_NONE;

		productId = retval;
		status    = productId + retval;


		if ( backupPath != null ) {
			LicenseFileBackup.restore( backupPath );
		}

		return( retval );
	}

	// Fractional digits are read only until the first non-zero one.
	public static double parseVersion( String versionText ) {
		double retVal = 0.0;
		final int USE_WHOLES	= 0;
		final int USE_FRACTIONS = 1;
		int intHold			= 0;
		int fractionHold	= 0;
		int strIdx			= 0;
		int factionOfTen	= 0;
		int len				= versionText.length();
		int mode			= USE_WHOLES;
		char val			= 0;
		char numToNumber  	= '0';

		for ( strIdx = 0; strIdx < len; ++strIdx ) {

			val = versionText.charAt( strIdx );

			switch ( mode ) {
				case USE_WHOLES :
					if ( val == '.' ) {
						mode = USE_FRACTIONS;
					} else {
						intHold 	= 10*intHold + ( val - numToNumber );
					}
					break;

				case USE_FRACTIONS :
					// Further dots are skipped, so only the first one separates the whole part
					// from the fraction.
					if ( val == '.' ) {
						break;
					} else {
						// Once fractionHold is non-zero, the remaining digits are ignored. Leading
						// zeros still raise the power of ten, which keeps "2.05" distinct from
						// "2.5".
						if ( fractionHold == 0 ) {
							fractionHold = 10*fractionHold + ( val - numToNumber );
							++factionOfTen;
						}
					}
					break;
				default:
					strIdx 			= len;
					intHold 	= 2;
					fractionHold	= 0;
					factionOfTen 		= 1;
					break;
			}
		}


		// Divides the fraction by ten to the number of fractional digits read. Example: 5 with two
		// digits gives 0.05.
		retVal = 0.0 + intHold + ( fractionHold / Math.pow( 10.0, factionOfTen ));

		return ( retVal );
	}


	/**
	 * Timer task that acts on a reconnect count. With no product held it cancels its timer. At
	 * four it shows a warning, below six it only logs, and from six on it marks the license
	 * failed, shows an error, restores the backup and exits.
	 */
	class HeartbeatTask extends TimerTask {

		@Override
		public void run() {
			int retval = 0;
			Window window;
			Dimension screenSize;
			Dimension windowSize;
			Point windowLocation;

			boolean stopped 	= false;
			int failedCount = 0;
			int checkOutCount=0;

			// A negative status means nothing is checked out, so the heartbeat stops permanently.
			if ( getProductId() < 0 ) {
				if ( debug ) System.out.println( "No license to heartbeat." );
				heartbeatTimer.cancel();
			} else {

				if ( debug ) System.out.println( "Heartbeat for product #" + getProductId() + ":" + getFeatureName());


				failedCount = retval ;

				if ( failedCount == 0 ) {
				} else if ( failedCount == 4 ) {
					if ( debug ) System.out.println( "> Reconnects:" + failedCount );

					window = new Window( JOptionPane.getRootFrame());
					window.pack();


					screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					windowSize = window.getSize();

					// Centres the dialog's owner window on the screen. Example: a 1920x1080 screen
					// and a 200x100 window give (860, 490).
					windowLocation = new Point((screenSize.width - windowSize.width) / 2,
							(screenSize.height - windowSize.height) / 2);
					window.setLocation( windowLocation );

					JOptionPane.showMessageDialog( window, "Lost contact with license server! This software will be shut down soon. Please save all your work.",
							                       "License Server Warning", JOptionPane.ERROR_MESSAGE, null );
					window.show();

				} else if ( failedCount < 6 ) {
					if ( debug ) System.out.println( "> Reconnects:" + failedCount );
				} else {

					if ( debug ) System.out.println( "> Reconnects:" + failedCount + " Stopping program!" );

					// Clears the held product so that checkIn and checkOutModule treat the license
					// as gone, and sets status to STATUS_FAILED with the message.
					productId 	= STATUS_NONE;
					status 		= STATUS_FAILED;
					statusMessage = "Lost heartbeast to server.";
					checkedOut	= false;

					heartbeatTimer.cancel();


					window = new Window( JOptionPane.getRootFrame());
					window.pack();


					screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					windowSize = window.getSize();

					windowLocation = new Point((screenSize.width - windowSize.width) / 2,
							(screenSize.height - windowSize.height) / 2);
					window.setLocation( windowLocation );

					JOptionPane.showMessageDialog( window, "Lost contact with license server! This software will now be shut down.",
							                       "License Server Error", JOptionPane.ERROR_MESSAGE, null );
					window.show();

					if ( backupPath != null ) {
						LicenseFileBackup.restore( backupPath );
					}

					// Terminates the JVM with status -1 after the user dismisses the error dialog
					// and the backup is restored.
					System.exit( -1 );

					while ( !stopped ) {
						++checkOutCount;

						if ( checkOutCount > 100 ) {
							checkOutCount = -1;
						}
					}


					productId = resetState();
				}


			}



		}
	}
}
