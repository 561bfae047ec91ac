package com.ixbenia.imagene;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Date;

public class LicenseClock {
    private static long trialStart=0;
    private static File licenseFile = new File(ImageneApp.getDotBdiDir() + File.separator + "igrll.dll");
    
    
    /**
     * The key file holds one millisecond timestamp. A saved time later than the current clock
     * means the clock has gone backwards, and the check fails.
     */
    public static boolean checkLicense () {
        // On first run the file is created with the current time, so the check below succeeds
        // straight away.
        if (!licenseFile.exists()) {
            // If keyfile doesn't exist, create one
            try {
                if (!licenseFile.createNewFile()) {
                    // We cannot create file at all!
                    return false;
                }
                PrintWriter out = new PrintWriter(new FileWriter(licenseFile, 
                false));
            
                // The stored value is one millisecond less than now, so reading it back
                // immediately never counts as a future date.
                out.print(new Date().getTime()-1); // set current date - 1msec
                out.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        try {
            // key file does exist
            // load date value and verify
            LineNumberReader in = new LineNumberReader(new FileReader(licenseFile));
            String keyValue = in.readLine();
            in.close();
        
            // Any content that is not a number, including the ADMINISTRATOR marker written by
            // finish(), an empty file or a null line, throws here and makes the check return
            // false.
            Date savedDate = new Date(Long.parseLong(keyValue));
        
            if (savedDate.after(new Date())) {
                System.out.println("WRONG DATE!");
                return false;
            }
        
            PrintWriter out = new PrintWriter(new FileWriter(licenseFile, false));
            out.print(new Date().getTime()-1); // set current date - 1msec            

            out.close();
        }
        catch (Exception ex) { 
            ex.printStackTrace();
            return false;
        }
        // trialStart is only set after a successful check; finish() compares against it, so
        // checkLicense() must run first.
        trialStart = new Date().getTime(); // set current date
        return true;
    }
    
    public static void finish () {
        try {
            // If the clock now reads no later than the start time, the marker is written instead
            // of a timestamp, and every later check fails.
            if ((new Date(trialStart)).before(new Date())) {
                // start date is before current date
                PrintWriter out = new PrintWriter(new FileWriter(licenseFile, false));
                out.print(new Date().getTime()-1); // set current date - 1msec

                out.close();
            }
            else { // start date is after current date
                PrintWriter out = new PrintWriter(new FileWriter(licenseFile,false));
                out.print("ADMINISTRATOR");

                out.close();
            }
        }
        catch (Exception ex) {
            // We cannot write keyvalue.
            ex.printStackTrace();
        }
    }
}
