package com.ixbenia.void_.histogram;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PageAttributes;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.RepaintManager;

/**
* Print a component.
*/
public class ComponentPrinter implements Printable
{

  private Component panelComponent;

  /**
   * Show the user a print dialog, and let them configure the printer.
   *
   * @param component panel to print
   */
  public static void printComponent(Component component)
  {
    new ComponentPrinter(component).showPrintDialog();
  }

  /**
   * Construct a new ComponentPrinter for a specific component
   *
   * @param panel panel to print
   */
  public ComponentPrinter(Component panel)
  {
    super();
    this.panelComponent = panel;
  }


  /**
   * Show the user a print dialog, and let them configure the printer.
   */
  public void showPrintDialog()
  {
    PrinterJob printerJob = PrinterJob.getPrinterJob();
    PageAttributes pa = new PageAttributes();
    PageFormat pf = printerJob.defaultPage();
    int w = (int) pf.getImageableWidth();
    int h = (int) pf.getImageableHeight();

    // Uniform scale that fits the component inside the printable area without distortion. It is
    // computed against the default page, not the format the user picks in the dialog.
    scale = Math.min(pf.getImageableWidth() / panelComponent.getWidth(),
                     pf.getImageableHeight() / panelComponent.getHeight());

    printerJob.setPrintable(this);
    if (printerJob.printDialog())
    {
      try
      {
        printerJob.print();
      } catch (PrinterException printerException)
      {
        System.out.println("Error printing: " + printerException);
      }
    }
  }

    public double scale;
    /**
     * Print the component on the supplied Graphics surface.
     *
     * @param g graphics context
     * @param pageFormat object describing the page characteristics
     * @param pageIndex index of the printed page
     * @return integer flag (1 or 0)
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
    {
        // The component always prints on a single page; any further page index ends the job.
        if (pageIndex > 0)
            return (NO_SUCH_PAGE);
        else
        {
            Graphics2D g2d = (Graphics2D) g;
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            g2d.scale(scale, scale);
            g2d.setBackground(Color.white);
            // Double buffering is turned off so the paint goes straight to the printer graphics
            // rather than an offscreen image. It is switched back on afterwards, which enables it
            // for that manager even if it had been off before.
            disableDoubleBuffering(panelComponent);
            panelComponent.paint(g2d);
            // The area below the component is cleared to white in scaled coordinates, so nothing
            // is left on the rest of the page.
            g2d.clearRect(0, panelComponent.getHeight(),panelComponent.getWidth() ,(int)pageFormat.getHeight() );
            enableDoubleBuffering(panelComponent);
            return (PAGE_EXISTS);
        }
    }

  /**
   * Turn off double buffering for a specific component.
   *
   * @param comp panel to remove double buffering
   */
  public static void disableDoubleBuffering(Component comp)
  {
    RepaintManager currentManager = RepaintManager.currentManager(comp);
    currentManager.setDoubleBufferingEnabled(false);
  }

  /**
   * Turn on double buffering for a specific component.
   *
   * @param comp panel to restore double buffering
   */
  public static void enableDoubleBuffering(Component comp)
  {
    RepaintManager currentManager = RepaintManager.currentManager(comp);
    currentManager.setDoubleBufferingEnabled(true);
  }

}
