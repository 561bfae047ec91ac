/*
 * Reports errors on standard error and in Swing message dialogs, sharing a static parent frame and
 * footer across all calls. Any dialog shown while no frame has been set stores JOptionPane's root
 * frame in parentFrame for later calls, though setParentFrame can still replace it. The
 * recoverable path prints the stack trace and shows a plain error dialog; showFatalError also
 * appends the footer and terminates the process once its dialog is closed.
 */
package com.ixbenia.util;

import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;

public class ErrorDialog {
    /**
     * Null until setParentFrame is called or the first dialog fills it in.
     */
    private static Frame parentFrame = null;
    private static String footer = "";

    public static void setParentFrame(Frame frame) {
        parentFrame = frame;
    }

    public static void setFooter(String set) {
        footer = set;
    }

    public static void reportError(Throwable t) {
        // The dialog text is the throwable's message; the throwable itself goes only to standard
        // error.
        ErrorDialog.logRecoverableError(t.getMessage(), t);
    }

    public static void logRecoverableError(String errorMsg, Throwable t) {
        System.err.println("recoverable error:");
        System.err.println(t);
        t.printStackTrace(System.err);
        System.err.println("end recoverable error");
        ErrorDialog.showErrorMessage(errorMsg);
    }

    public static void showErrorMessage(String msg) {
        if (parentFrame == null) {
            parentFrame = JOptionPane.getRootFrame();
        }
        JOptionPane.showMessageDialog(parentFrame, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(String msg) {
        if (parentFrame == null) {
            parentFrame = JOptionPane.getRootFrame();
        }
        JOptionPane.showMessageDialog(parentFrame, msg, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    public static void showFatalError(String errorMsg, Exception e) {
        System.err.println("fatal error:");
        System.err.println(e);
        e.printStackTrace(System.err);
        System.err.println("end recoverable error");
        System.err.flush();

        if (parentFrame == null) {
            parentFrame = JOptionPane.getRootFrame();
        }

        // The footer is concatenated directly after errorMsg with no separator, so any spacing
        // must be part of the footer text.
        JTextPane text = new JTextPane();
        text.setBackground(parentFrame.getBackground());
        text.setEditable(false);
        text.setText("A fatal error has occured.  " + errorMsg + footer);

        JOptionPane.showMessageDialog(parentFrame, text, "Fatal Error",
                JOptionPane.ERROR_MESSAGE);
        // showMessageDialog is modal, so the process exits with status 1 only after the user
        // dismisses the dialog.
        System.exit(1);
    }

} // end of class ErrorDialog
