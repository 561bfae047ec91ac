/*
 * Turns a MAGE-ML array design file into a GridSignature that holds spot positions, sizes and
 * reporter names. read loads the XML and hands it to a private reader instance, whose parseLayout
 * walks the ZoneGroup elements into ZoneGroup and Zone objects. It converts every spacing and
 * bound to pixels through getUnitScale and sizes flat per-feature arrays from the total feature
 * count. loadFeatures then fills each Zone from the FeatureGroup elements, falls back to
 * computeCoordinates when positions are missing, copies the zones into the flat arrays and
 * attaches reporter names. buildDesign slices those arrays group by group into sub-grids, so it
 * only works after parseLayout has filled the shared fields. validate is a separate quick check
 * that needs no reader instance.
 */
package com.ixbenia.imagene.io;

import com.syrevan.common.io.XmlFiles;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.grid.GridException;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSignature;
import com.ixbenia.grid.SubgridLayout;
import com.ixbenia.grid.ui.CreateGridDialog;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.ui.ImageneGui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Holds the parse state for one file; instances are only created inside read, and the shared
 * fields below are filled by parseLayout and loadFeatures before buildDesign reads them.
 */
public class MagePatternReader {


    Document document;
    /**
     * Multiplier passed to getUnitScale; a physical length in microns times this value gives
     * pixels.
     */
    double scaleFactor;
    /**
     * Passed to ResourceRef in buildDesign so the resulting GridDataSet refers back to the source
     * file.
     */
    File file;
    /**
     * One reporter name per feature, in the flat group/zone/feature order built in loadFeatures;
     * features that no reporter maps to stay null, and reporters with an empty or missing name are
     * stored as a single space.
     */
    private String[] reporterNames;
    private String[] featureIdentifiers;
    /**
     * Maps a Feature identifier to its Integer position in the flat arrays; filled while the zones
     * are copied, then used to place reporter names.
     */
    private HashMap featureIndexById;
    /**
     * Maps a FeatureReporterMap identifier to the list of Feature identifiers it references.
     */
    private HashMap reporterFeatures;
    private ArrayList zoneIndex;
    /**
     * Every Zone of every group, appended group by group in document order; findZone searches it
     * and the flat copy in loadFeatures depends on this grouping.
     */
    private ArrayList zones;
    /**
     * ZoneGroup objects in document order; buildDesign slices the flat arrays in this same order.
     */
    private ArrayList zoneGroups;
    /**
     * Row 0 holds each feature's 1-based row and row 1 its 1-based column inside its zone, in flat
     * order.
     */
    private int[][] gridIndices;
    /**
     * Row 0 is x, row 1 is y and row 2 is spot size, all already converted to pixels, in flat
     * order.
     */
    private double[][] featureCoordinates;


    /**
     * Any failure while loading the XML is rethrown as an IOException with a fixed message, so the
     * original cause is lost; a structurally invalid layout makes parseLayout return null, which
     * read passes on unchanged.
     */
    public static GridSignature read(File f, double scaleFactor) throws IOException, GridException, JDOMException {

        Document doc = null;

        try {
            //read the file
            doc = XmlFiles.load(f);
        } catch (Exception e) {
            throw new IOException("Unable to parse file, please make sure that MAGE file points to a valid DTD file.");
        }

        return (new MagePatternReader(f, doc, scaleFactor)).parseLayout();
    }


    /**
     * Only checks that a root element exists and has DesignElement_package and ArrayDesign_package
     * children; it prints the first missing part to standard output and returns false, without
     * looking at zones or features.
     */
    public static boolean validate(File f) {


        // Never changed below, so reaching the end means every presence check passed.
        boolean valid = true;

        Document doc = null;

        try {
            //read the file
            doc = XmlFiles.load(f);
        } catch (Exception e) {
            System.out.println("Could not load MAGE-ML");
            return false;
        }

        Element root = doc.getRootElement();
        if (root == null) {
            System.out.println("No root element in MAGE-ML");
            return false;
        }

        Element designElementPackage = null;
        designElementPackage = root.getChild("DesignElement_package");
        if (designElementPackage == null) {
            System.out.println("No DesignElement_package in MAGE-ML");
            return false;
        }

        Element arrayDesignPackage = null;
        arrayDesignPackage = root.getChild("ArrayDesign_package");
        if (arrayDesignPackage == null) {
            System.out.println("No ArrayDesign_package in MAGE-ML");
            return false;
        }


        return valid;
    }


    /**
     * Private so the document is always loaded and checked by read before a reader exists.
     */
    private MagePatternReader(File f, Document doc, double scaleFactor) {

        this.document = doc;
        this.scaleFactor = scaleFactor;
        this.file = f;
    }


    /**
     * Throws IOException only for a missing root or a missing package; every other failure inside
     * the zone loop or loadFeatures is caught, and the method then returns null instead of a
     * GridSignature.
     */
    private GridSignature parseLayout() throws IOException, GridException {

        Element root = document.getRootElement();

        if (root == null) {
            throw new IOException("Invalid fomat");
        }

        Element designElementPackage = null;
        designElementPackage = root.getChild("DesignElement_package");
        Element arrayDesignPackage = null;
        arrayDesignPackage = root.getChild("ArrayDesign_package");

        boolean invalidFormat = false;

        if (designElementPackage == null || arrayDesignPackage == null) {
            new JOptionPane("", JOptionPane.ERROR_MESSAGE, JOptionPane.OK_OPTION);
            // Shows the error to the user in a modal dialog parented on the application window
            // before throwing, so the caller receives both a dialog and the exception.
            JOptionPane.showMessageDialog(ImageneGui.getInstance(), "Invalid format - file needs to contain:\n" +
                    "ArrayDesign_package and DesignElement_package.");
            throw new IOException("Invalid format - file needs to contain:\n" +
                    "ArrayDesign_package and DesignElement_package.");
        }

        // ZoneGroups may be wrapped either as a list association or as a single association; the
        // list form is tried first and the single form below.
        Element zoneGroupsAssn = arrayDesignPackage.getChild("ArrayDesign_assnlist").getChild("PhysicalArrayDesign").getChild("ZoneGroups_assnlist");

        if (zoneGroupsAssn == null) {
            zoneGroupsAssn = arrayDesignPackage.getChild("ArrayDesign_assnlist").getChild("PhysicalArrayDesign").getChild("ZoneGroups_assn");
        }

        // With neither wrapper present the format is marked invalid, which makes the method return
        // null at the end.
        if (zoneGroupsAssn == null) {
            invalidFormat = true;
        }

        int totalZoneGroups = 0,
                featureGroupsPerCol = 0,
                featureGroupsPerRow = 0,
                featuresPerCol = 0,
                featuresPerRow = 0;

        double zoneGroupSpacingX = 0,
                zoneGroupSpacingY = 0,
                zoneSpacingX = 1,
                zoneSpacingY = 1;

        try {

            // Each ZoneGroup child is processed in document order; that order fixes where its
            // features land in the flat arrays.
            List zoneGroups = zoneGroupsAssn.getChildren("ZoneGroup");

            ZoneGroup zoneGroup;

            // Both lists are rebuilt from scratch, so the zone and group order matches the current
            // document only.
            this.zoneGroups = new ArrayList();

            this.zones = new ArrayList();

            String velUnit;

            String a, b;

            // Running total of features over all groups, used to size the flat arrays; a group
            // with 2 zone rows, 3 zone columns and 4 by 5 features per zone adds 2*3*4*5 = 120.
            int tot = 0;

            for (int i = 0; i < zoneGroups.size(); i++) {

                // for each zone group

                Element zoneGrp = (Element) zoneGroups.get(i);

                // Unit taken from the group's own DistanceUnit association; it converts the
                // between-zone spacings read below.
                String groupDistUnits = getDistanceUnit(zoneGrp);

                //find zone layout and create zonegroup object

                this.zoneGroups.add(new ZoneGroup(zoneGrp.getAttributeValue("identifier"),
                        Integer.parseInt(zoneGrp.getAttributeValue("zonesPerY")),
                        Integer.parseInt(zoneGrp.getAttributeValue("zonesPerX")),
                        Integer.parseInt(getAssnChild("ZoneLayout", "ZoneLayout", zoneGrp).getAttributeValue("numFeaturesPerCol")),
                        Integer.parseInt(getAssnChild("ZoneLayout", "ZoneLayout", zoneGrp).getAttributeValue("numFeaturesPerRow"))));


                // Spacings between neighbouring zones; when absent they stay -1 below.
                a = zoneGrp.getAttributeValue("spacingsBetweenZonesX");

                b = zoneGrp.getAttributeValue("spacingsBetweenZonesY");

                // Spacing between feature columns inside a zone, read from the ZoneLayout element;
                // the next line reads the spacing between feature rows.
                velUnit = getAssnChild("ZoneLayout", "ZoneLayout", zoneGrp).getAttributeValue("spacingsBetweenColumns");

                String velFeatureUnit = getAssnChild("ZoneLayout", "ZoneLayout", zoneGrp).getAttributeValue("spacingsBetweenRows");

                // -1 marks a spacing that the file did not give; computeCoordinates treats any
                // negative value as unknown.
                double colSpacing = -1.0, rowSpacing = -1.0;

                double spacingX = -1.0, spacingY = -1.0;


                zoneGroup = (ZoneGroup) this.zoneGroups.get(i);

                if (a != null) {
                    spacingX = Double.parseDouble(a) * getUnitScale(scaleFactor, groupDistUnits);
                }
                if (b != null) {
                    spacingY = Double.parseDouble(b) * getUnitScale(scaleFactor, groupDistUnits);
                }

                // A DistanceUnit on the ZoneLayout overrides the group unit, but only for the
                // feature spacings; the zone spacings above were already converted with the group
                // unit.
                if (getDistanceUnit((getAssnChild("ZoneLayout", "ZoneLayout", zoneGrp))) != null) {

                    groupDistUnits = getDistanceUnit((getAssnChild("ZoneLayout", "ZoneLayout", zoneGrp)));

                }

                if (velUnit != null) {
                    colSpacing = Double.parseDouble(velUnit) * getUnitScale(scaleFactor, groupDistUnits);
                }

                if (velFeatureUnit != null) {
                    rowSpacing = Double.parseDouble(velFeatureUnit) * getUnitScale(scaleFactor, groupDistUnits);
                }

                zoneGroup.setSpacings(spacingX, spacingY, colSpacing, rowSpacing);

                // One Zone element per zone location; each becomes a Zone tied to the current
                // group.
                List zoneLayouts = getAssnChildren("ZoneLocations", "Zone", zoneGrp);

                // Local list for this group only; each Zone is added both here and to the field
                // list of all zones.
                ArrayList zones = new ArrayList();

                for (int j = 0; j < zoneLayouts.size(); j++) {

                    Element zoneLayout2 = (Element) zoneLayouts.get(j);

                    zones.add(new Zone(zoneLayout2.getAttributeValue("identifier"),
                            Integer.parseInt(zoneLayout2.getAttributeValue("row")),
                            Integer.parseInt(zoneLayout2.getAttributeValue("column")),
                            (ZoneGroup) this.zoneGroups.get(i)));

                    // Corner coordinates of the zone; any that are absent stay -1 so
                    // computeCoordinates can tell which bounds are known.
                    String fa = zoneLayout2.getAttributeValue("upperLeftX"),
                            fb = zoneLayout2.getAttributeValue("upperLeftY"),
                            fc = zoneLayout2.getAttributeValue("lowerRightX"),
                            fd = zoneLayout2.getAttributeValue("lowerRightY");

                    double ax = -1.0, ay = -1.0, ar = -1.0, as = -1.0;

                    // Zone corners use the zone's own DistanceUnit, not the group's.
                    String unit = getDistanceUnit(zoneLayout2);

                    if (fa != null) {
                        ax = Double.parseDouble(fa) * getUnitScale(scaleFactor, unit);
                    }
                    if (fb != null) {
                        ay = Double.parseDouble(fb) * getUnitScale(scaleFactor, unit);
                    }
                    if (fc != null) {
                        ar = Double.parseDouble(fc) * getUnitScale(scaleFactor, unit);
                    }
                    if (fd != null) {
                        as = Double.parseDouble(fd) * getUnitScale(scaleFactor, unit);
                    }


                    ((Zone) zones.get(j)).setBounds(ax, ay, ar, as);

                    this.zones.add(zones.get(j));

                }

                // Gives the group its zones so computeCoordinates can walk them group by group.
                zoneGroup.setZones(zones);

                tot += zoneGroup.zonesPerY * zoneGroup.zonesPerX * zoneGroup.featuresPerCol * zoneGroup.featuresPerRow;
            }

            // The flat arrays are sized here, before loadFeatures fills them, so tot must already
            // cover every group.
            reporterNames = new String[tot];

            gridIndices = new int[2][tot];

            featureCoordinates = new double[3][tot];

            featureIndexById = new HashMap(tot);

            reporterFeatures = new HashMap(tot);

            // Fills the zones and flat arrays; it throws on a cancelled spot-size prompt or on
            // coordinates that cannot be rebuilt, which the catch below converts into a null
            // result.
            loadFeatures(arrayDesignPackage, designElementPackage);

        } catch (Exception e) {
            // The stack trace goes to standard error and the flag makes the method return null
            // rather than a partial design.
            e.printStackTrace();
            invalidFormat = true;
        }

        if (invalidFormat) {
            return null;
        }

        // Only reached after every zone and feature was loaded without an exception.
        return buildDesign();

    }


    /**
     * Returns the unitNameCV of the element's DistanceUnit association, or null when there is
     * none; getUnitScale treats null as pixels, with factor 1.
     */
    private String getDistanceUnit(Element e) {

        String distanceUnits = null;

        Element distUnits = getAssnChild("DistanceUnit", "DistanceUnit", e);

        if (distUnits != null)
            distanceUnits = distUnits.getAttributeValue("unitNameCV");

        return distanceUnits;
    }


    /**
     * Works in three phases: fill each Zone's per-feature arrays from the FeatureGroups, copy all
     * zones into the flat arrays at their group and zone offsets, then name features through the
     * reporter maps. The zone lists must already exist, so parseLayout has to run first.
     */
    private void loadFeatures(Element arrayDesignPackage, Element designElementPackage) throws Exception {
        //create a map of features


        List featureGrps = getAssnChildren("FeatureGroups", "FeatureGroup",
                arrayDesignPackage.getChild("ArrayDesign_assnlist").getChild("PhysicalArrayDesign"));

        List features;

        Element feat;

        String groupDistUnits;

        Element coord;

        double scaleFactor = this.scaleFactor;

        boolean validTotalZonesState = true;

        for (int i = 0; i < featureGrps.size(); i++) {

            features = null;

            // Feature size units come from the FeatureGroup's DistanceUnit; Position elements
            // carry their own units below.
            groupDistUnits = getDistanceUnit((Element) featureGrps.get(i));

            features = getAssnChildren("Features", "Feature", (Element) featureGrps.get(i));

            coord = null;

            // The spot size for the whole group is taken from featureWidth, falling back to
            // featureLength and then featureHeight.
            String value = ((Element)featureGrps.get(i)).getAttributeValue("featureWidth");
            if (value == null) value = ((Element)featureGrps.get(i)).getAttributeValue("featureLength");
                if (value == null) value = ((Element)featureGrps.get(i)).getAttributeValue("featureHeight");
                    // With no size attribute the user is asked again until the answer parses to a
                    // positive number; for example "abc" or "0" asks again, while cancelling
                    // returns null and aborts loading.
                    if (value == null) {
                        double spotSize = -1;
                        do {
                            new JOptionPane("", JOptionPane.WARNING_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                            value = JOptionPane.showInputDialog(ImageneGui.getInstance(), "Spot size not found, please specify (in pixels)");
                            if (value == null) {
                                throw new Exception("Spot size not specified (MAGE-ML)!");
                            } else {
                                try {
                                    spotSize = Double.parseDouble(value);
                                } catch (NumberFormatException exc) {
                                    spotSize = -1;
                                }
                            }
                        } while (spotSize <= 0);
                        // A size typed by the user is already in pixels, so the unit is cleared
                        // and getUnitScale returns 1 for it.
                        groupDistUnits = null;
                    }

            for (int j = 0; j < features.size(); j++) {

                feat = (Element) features.get(j);

                // The zone is found through the feature's Zone reference, matched
                // case-insensitively by identifier.
                Zone currentZone = findZone(getReferencedElement("Zone", "Zone", feat).getAttributeValue("identifier"));

                Element featureLocation = getAssnChild("FeatureLocation", "FeatureLocation", feat);

                int row = Integer.parseInt(featureLocation.getAttributeValue("row")),
                        column = Integer.parseInt(featureLocation.getAttributeValue("column"));

                // Row-major slot inside the zone from 1-based row and column; with 5 features per
                // row, row 2 column 3 gives (2-1)*5 + (3-1) = 7.
                int idx = (row - 1) * (currentZone.getGroup()).featuresPerRow + (column - 1);

                currentZone.indices[0][idx] = row;
                currentZone.indices[1][idx] = column;

                // A feature without a Position leaves its x and y unset and flags the file, so
                // computeCoordinates later rebuilds x and y for every zone, not just the
                // incomplete ones.
                coord = getAssnChild("Position", "Position", feat);

                if (coord != null) {

                    String featureDistUnits = getDistanceUnit(coord);

                    double unitScale = getUnitScale(scaleFactor, featureDistUnits);

                    double xx = Double.parseDouble(coord.getAttributeValue("x"));
                    double yy = Double.parseDouble(coord.getAttributeValue("y"));

                    if (unitScale != 1) {
                        xx *= unitScale;
                        yy *= unitScale;
                        }


                    currentZone.coordinates[0][idx] = xx;
                    currentZone.coordinates[1][idx] = yy;

                } else {
                    // One missing position anywhere is enough to switch to computed coordinates.
                    validTotalZonesState = false;
                }

                //handle the size (part of feature...)

                currentZone.coordinates[2][idx] = Double.parseDouble(value) * getUnitScale(scaleFactor, groupDistUnits);

                // Identifiers are stored per slot so the flat copy can later map each identifier
                // to its flat index.
                currentZone.identifiers[idx] = feat.getAttributeValue("identifier");

            }

        }


        // computeCoordinates overwrites x and y for all zones from bounds and spacings but leaves
        // the spot sizes read above untouched; when it fails the user sees a dialog and loading
        // aborts.
        if (!validTotalZonesState) {
                //we can't read every feature so we assume it's a square grid at least
                validTotalZonesState=computeCoordinates();
                if (!validTotalZonesState) {
                    new JOptionPane("", JOptionPane.ERROR_MESSAGE, JOptionPane.OK_OPTION);
                    JOptionPane.showMessageDialog(ImageneGui.getInstance(), "Could not load ArrayDesign from MAGE-ML file, \n grid coordinates are not defined!");
                    throw new Exception("Could not load MAGE-ML file - coordinates not defined!");
                }
        }

        // Start of the current group's block in the flat arrays; it grows by the previous group's
        // total feature count whenever the group identifier changes, which relies on zones being
        // listed group by group.
        int offset = 0;
        String current = ((Zone)zones.get(0)).getGroup().identifier;
        for (int i=0;i<zones.size();i++) {
                                          Zone zone = (Zone)zones.get(i);
                                          if (!current.equalsIgnoreCase(zone.getGroup().identifier)) {
                                                current = zone.getGroup().identifier;
                                                //rollover the array offset
                                                ZoneGroup currentGroup = ((Zone)zones.get(i-1)).getGroup();
                                                offset += currentGroup.zonesPerY*currentGroup.zonesPerX*
                                                          currentGroup.featuresPerCol*currentGroup.featuresPerRow;
                                          }

                                          // Zones are placed row-major within their group and each
                                          // zone takes a block of featuresPerRow*featuresPerCol
                                          // slots; with 3 zones per row and 4 by 5 features, the
                                          // zone at row 2 column 1 starts at offset + (1*3 + 0)*20
                                          // = offset + 60.
                                          int start = offset+((zone.row-1)*(zone.getGroup().zonesPerX) + (zone.column-1))*
                                          zone.getGroup().featuresPerRow* zone.getGroup().featuresPerCol;
                                          // Each copy moves one whole zone, its length being the
                                          // zone's slot count, featuresPerCol*featuresPerRow.
                                          System.arraycopy(zone.indices[0],0,gridIndices[0],start,zone.identifiers.length);
                                          System.arraycopy(zone.indices[1],0,gridIndices[1],start,zone.identifiers.length);
                                          System.arraycopy(zone.coordinates[0],0,featureCoordinates[0],start,zone.identifiers.length);
                                          System.arraycopy(zone.coordinates[1],0,featureCoordinates[1],start,zone.identifiers.length);
                                          System.arraycopy(zone.coordinates[2],0,featureCoordinates[2],start,zone.identifiers.length);
                                                //load the feature index
                                                for (int j=0;j<zone.identifiers.length;j++)
                                                    featureIndexById.put(zone.identifiers[j],new Integer(j+start));
        }

        //build the name mapping

        List reporters = getAssnChildren("Reporter", "Reporter", designElementPackage);

        // FeatureReporterMap elements link a map identifier to the features it covers; reporters
        // point to these maps by identifier.
        List featureReporterMaps = getAssnChildren("FeatureReporterMap", "FeatureReporterMap", designElementPackage);

        Element featureReporterElement;
        // First pass builds reporterFeatures so the reporter loop can resolve map references
        // without searching the document again.
        for (int i=0;i<featureReporterMaps.size();i++) {
                                                       //feature reported group
                                                       featureReporterElement = (Element)featureReporterMaps.get(i);
                                                       List featureInfSources = getAssnChildren("FeatureInformationSources",
                                                                                                "FeatureInformation", featureReporterElement);
                                                       ArrayList featIds = new ArrayList();
                                                       for (int j=0;j<featureInfSources.size();j++)
                                                       featIds.
                                                               add(getReferencedElement("Feature",
                                                                                        "Feature", (Element)featureInfSources.get(j)).getAttributeValue("identifier"));
                                                       // A duplicate map identifier replaces the earlier
                                                       // feature list.
                                                       reporterFeatures.put(featureReporterElement.getAttributeValue("identifier"),featIds);
        }
                //name the features/reporters fields
                Element reporterElement;
                String reporterName;
                // Second pass gives every feature listed in a reporter's maps that reporter's
                // name; when several reporters reach the same feature, the one processed last
                // wins.
                for (int i=0;i<reporters.size();i++) {
                                                              reporterElement = (Element)reporters.get(i);
                                                              reporterName = reporterElement.getAttributeValue("name");
                                                              //feature reported group
                                                              List featureReporters = getReferencedChildren("FeatureReporterMaps", "FeatureReporterMap", reporterElement);
                                                              // Reporters that reference no FeatureReporterMap
                                                              // leave their features unnamed.
                                                              if (featureReporters == null) continue;
                                                              for (int k=0;k<featureReporters.size();k++) {
                                                                                                          String s = ((Element)featureReporters.get(k)).getAttributeValue("identifier");
                                                                                                          List featuresIds = (List)reporterFeatures.get(s);
                                                                                                          //now find each feature and name it accordingly
                                                                                                          for (int j=0;j<featuresIds.size();j++) {
                                                                                                                  String id = (String)featuresIds.get(j);
                                                                                                                  // Looks up the flat index assigned during the zone
                                                                                                                  // copy, so the reporter name lands in the same slot
                                                                                                                  // as the feature's coordinates.
                                                                                                                  Integer featureNo = (Integer)featureIndexById.get(id);
                                                                                                                  //name the feature
                                                                                                                  if (reporterName==null || reporterName.equalsIgnoreCase(""))
                                                                                                                      reporterNames[featureNo.intValue()]=" ";
                                                                                                                  else {
                                                                                                                        reporterNames[featureNo.intValue()]=reporterName;
                                                                                                                  }
                                                                                                          }
                                                              }
                }
    }

    /**
     * Linear, case-insensitive search over all zones; returns the first match or null when no
     * identifier matches.
     */
    private Zone findZone(String name) {
        Zone result = null;
        for (int zoneIterator = 0; zoneIterator<zones.size(); zoneIterator++) {
                    if (((Zone)zones.get(zoneIterator)).identifier.equalsIgnoreCase(name))
                    return ((Zone)zones.get(zoneIterator));
        }
        return result;
    }


    /**
     * Rebuilds x and y for every zone when Positions are missing. A bound or spacing counts as
     * known only if it is non-negative in every group and zone. Both bounds known means
     * interpolating inside each zone, only minimum bounds means stepping forward by the feature
     * spacings, only maximum bounds means stepping back from them, and neither means laying zones
     * out from a fixed origin. Returns false when the chosen strategy needs feature spacings that
     * are unknown.
     */
    private boolean computeCoordinates() {
                boolean minBound = true;
                boolean maxBound = true;
                boolean featureSpacing = true;
                boolean zoneSpacing = true;
                for (int i=0;i<zoneGroups.size();i++) {
                                                       ZoneGroup group = (ZoneGroup)zoneGroups.get(i);
                                                       if (group.zoneSpacingX<0 || group.zoneSpacingY<0)
                                                                   zoneSpacing = false;
                                                       if (group.columnSpacing<0 || group.rowSpacing<0)
                                                                    featureSpacing = false;
                                                       List zones = group.zones;
                                                       for (int j=0;j<zones.size();j++) {
                                                               Zone zone = (Zone)zones.get(j);
                                                               if (zone.minX<0 || zone.minY<0)
                                                                       minBound=false;
                                                               if (zone.maxX<0 || zone.maxY<0)
                                                                       maxBound=false;
                                                       }
                }
                if (minBound) {
                                                                if (maxBound) {
                                                                //both bounds known, interpolate within the zone
                                                                for (int i=0;i<zoneGroups.size();i++) {
                                                                        ZoneGroup group = (ZoneGroup)zoneGroups.get(i);
                                                                        List zones = group.zones;
                                                                        for (int j=0;j<zones.size();j++) {
                                                                                Zone zone = (Zone)zones.get(j);
                                                                                // Zone width divided evenly among the feature
                                                                                // columns; minX 100, maxX 200 and 5 features per row
                                                                                // give a step of 20, so x runs 100, 120, 140, 160,
                                                                                // 180.
                                                                                double spotSizeX = (zone.maxX-zone.minX)/group.featuresPerRow;
                                                                                double spotSizeY = (zone.maxY-zone.minY)/group.featuresPerCol;
                                                                                for (int t=0;t<group.featuresPerCol;t++)
                                                                                      for (int o=0;o<group.featuresPerRow;o++) {
                                                                                           zone.coordinates[0][t*group.featuresPerRow+o] = zone.minX + spotSizeX*o;
                                                                                           zone.coordinates[1][t*group.featuresPerRow+o] = zone.minY + spotSizeY*t;
                                                                                      }
                                                                        }
                                                                }
                                                                } else {
                                                                //only the min bound, step by the feature spacings
                                                                if (!featureSpacing) return false;
                                                                for (int i=0;i<zoneGroups.size();i++) {
                                                                        ZoneGroup group = (ZoneGroup)zoneGroups.get(i);
                                                                        List zones = group.zones;
                                                                        for (int j=0;j<zones.size();j++) {
                                                                                Zone zone = (Zone)zones.get(j);
                                                                                double spotSepX = group.columnSpacing;
                                                                                double spotSepY = group.rowSpacing;
                                                                                for (int t=0;t<group.featuresPerCol;t++)
                                                                                      for (int o=0;o<group.featuresPerRow;o++) {
                                                                                           // Forward from the top-left corner; minX 100 with
                                                                                           // column spacing 20 places column o at 100 + 20*o.
                                                                                           zone.coordinates[0][t*group.featuresPerRow+o] = zone.minX + spotSepX*o;
                                                                                           zone.coordinates[1][t*group.featuresPerRow+o] = zone.minY + spotSepY*t;
                                                                                      }
                                                                        }
                                                                }
                                                                }

                                                                return true;
                                                        }

                                                        if (maxBound) {
                                                                //read max bound if there
                                                                if (!featureSpacing) return false;
                                                                for (int i=0;i<zoneGroups.size();i++) {
                                                                        ZoneGroup group = (ZoneGroup)zoneGroups.get(i);
                                                                        List zones = group.zones;
                                                                        for (int j=0;j<zones.size();j++) {
                                                                                Zone zone = (Zone)zones.get(j);
                                                                                double spotSepX = group.columnSpacing;
                                                                                double spotSepY = group.rowSpacing;
                                                                                for (int t=0;t<group.featuresPerCol;t++)
                                                                                         for (int o=0;o<group.featuresPerRow;o++) {
                                                                                               // Backward from the bottom-right corner; maxX 200,
                                                                                               // spacing 20 and 5 features per row put o = 0 at 200
                                                                                               // - 20*5 = 100 and o = 4 at 180.
                                                                                               zone.coordinates[0][t*group.featuresPerRow+o] =
                                                                                                       zone.maxX - spotSepX*((group.featuresPerRow - o));
                                                                                               zone.coordinates[1][t*group.featuresPerRow+o] =
                                                                                                       zone.maxY - spotSepY*((group.featuresPerCol - t));
                                                                                         }
                                                                        }
                                                                }

                                                                return true;
                                                      }

                                                      //check spacing
                                                      if (!featureSpacing) {
                                                              return false;
                                                      }
                                                      //compute zone sizes
                                                      //all missing, treat values as pixels
                                                      //we use the spacings or minimal spacing
                                                      double minX=10.0,minY=10.0;
                                                      for (int i=0;i<zoneGroups.size();i++) {
                                                              ZoneGroup group = (ZoneGroup)zoneGroups.get(i);
                                                              List zones = group.zones;
                                                              double spotSepX = group.columnSpacing,
                                                              spotSepY = group.rowSpacing;
                                                              double spotZoneSepX, spotZoneSepY;
                                                              // Known zone spacings are used directly; otherwise
                                                              // one zone step is taken as the feature spacing
                                                              // times the feature count, for example 20 * 5 = 100
                                                              // pixels.
                                                              if (zoneSpacing) {
                                                                  spotZoneSepX = group.zoneSpacingX;
                                                                  spotZoneSepY = group.zoneSpacingY;
                                                              } else {
                                                                    spotZoneSepX = group.columnSpacing*group.featuresPerRow;
                                                                spotZoneSepY = group.rowSpacing*group.featuresPerCol;
                                                              }

                                                              for (int j=0;j<zones.size();j++) {
                                                                      Zone zone = (Zone)zones.get(j);
                                                                      for (int t=0;t<group.featuresPerCol;t++)
                                                                               for (int o=0;o<group.featuresPerRow;o++) {
                                                                                     // x is origin plus whole zone steps plus feature
                                                                                     // steps; origin 10, zone step 120, zone column 2 and
                                                                                     // feature column 3 with spacing 20 give 10 + 120 +
                                                                                     // 60 = 190.
                                                                                     zone.coordinates[0][t*group.featuresPerRow+o] =
                                                                                             minX+spotZoneSepX*(zone.column-1) + spotSepX*o;
                                                                                     zone.coordinates[1][t*group.featuresPerRow+o] =
                                                                                             minY+spotZoneSepY*(zone.row-1) + spotSepY*t;
                                                                              }
                                                              }
                                                              // The next group starts to the right of this one by
                                                              // all its zone columns plus one feature spacing,
                                                              // while minY stays the same, so groups are placed
                                                              // side by side horizontally.
                                                              minX += spotZoneSepX*group.zonesPerX + spotSepX;
                                                      }
                                                      return true;
    }


    /**
     * Resolves a reference association: tries the single _assnref wrapper and then _assnreflist,
     * and returns only the first refName_ref child, or null when neither wrapper exists.
     */
    private Element getReferencedElement(String attributeName, String refName, Element parent) {

        Element ret = parent.getChild(attributeName + "_assnref");

        if (ret == null) {
            ret = parent.getChild(attributeName + "_assnreflist");
        }

        if (ret == null) {
            return null;
        }

        return ret.getChild(refName + "_ref");

    }


    /**
     * Resolves a containment association: tries the single _assn wrapper and then _assnlist, and
     * returns only the first refName child, or null when neither wrapper exists.
     */
    private Element getAssnChild(String attributeName, String refName, Element parent) {

        Element ret = parent.getChild(attributeName + "_assn");

        if (ret == null) {
            ret = parent.getChild(attributeName + "_assnlist");
        }

        if (ret == null) {
            return null;
        }

        return ret.getChild(refName);

    }


    /**
     * Returns every refName_ref child of an _assnreflist, or a one-element list for a single
     * _assnref, or null when neither wrapper exists, so callers must check for null.
     */
    private List getReferencedChildren(String attributeName, String refName, Element parent) {

        Element ret = parent.getChild(attributeName + "_assnreflist");

        if (ret == null) {

            Element r = parent.getChild(attributeName + "_assnref");

            ArrayList idList = new ArrayList();

            if (r == null) {
                return null;
            }

            idList.add(r.getChild(refName + "_ref"));

            return idList;

        }

        return ret.getChildren(refName + "_ref");

    }


    /**
     * Returns every refName child of an _assnlist, or a one-element list for a single _assn, or
     * null when neither wrapper exists.
     */
    private List getAssnChildren(String attributeName, String refName, Element parent) {

        Element ret = parent.getChild(attributeName + "_assnlist");

        if (ret == null) {

            Element r = parent.getChild(attributeName + "_assn");

            if (r == null) {
                return null;
            }

            ArrayList idList = new ArrayList();

            idList.add(r.getChild(refName));

            return idList;

        }

        return ret.getChildren(refName);
    }


    /**
     * Needs the fields filled by parseLayout. Each group becomes a GridSettings with zones as meta
     * rows and columns and features as rows and columns, and its x and y slice becomes a sub-grid
     * of one shared Grid. The full reporter name array is then loaded against that grid's spot
     * index.
     */
    public GridSignature buildDesign() throws IOException, GridException {

        Grid grid = new Grid();

        SubgridLayout bc;

        GridSettings layout;

        int startingIndex = 0;

        ZoneGroup group;

        for (int i = 0; i < zoneGroups.size(); i++) {

            group = (ZoneGroup) zoneGroups.get(i);

            layout = new GridSettings();

            layout.setMetaRows(group.zonesPerY);

            layout.setMetaCols(group.zonesPerX);

            layout.setRows(group.featuresPerCol);

            layout.setCols(group.featuresPerRow);

            // min/max size are taken from the first feature's size

            layout.setMinDiameter(0.9 * featureCoordinates[2][0]);

            // With the line above, a first spot of 10 pixels gives a diameter range of 9 to 11;
            // every group uses the very first feature's size, not its own.
            layout.setMaxDiameter(1.1 * featureCoordinates[2][0]);

            layout.setName(group.identifier);

            layout.setType(GridSettings.TYPE_FIRST);

            // Same block size that loadFeatures used to advance its offset, so each slice lines up
            // with that group's features.
            int sizeOfZonePerGroup = group.zonesPerY * group.zonesPerX *

                    group.featuresPerCol * group.featuresPerRow;

            String[] subreporterNames = new String[sizeOfZonePerGroup];

            double[] subfeatureCoordinates_1 = new double[sizeOfZonePerGroup];

            double[] subfeatureCoordinates_2 = new double[sizeOfZonePerGroup];

            System.arraycopy(reporterNames, startingIndex, subreporterNames, 0, sizeOfZonePerGroup);

            System.arraycopy(featureCoordinates[0], startingIndex,

                    subfeatureCoordinates_1, 0, sizeOfZonePerGroup);

            System.arraycopy(featureCoordinates[1], startingIndex,

                    subfeatureCoordinates_2, 0, sizeOfZonePerGroup);

            bc = new SubgridLayout(layout);

            // The x and y slices for this group are turned into grid points and added to the
            // combined grid in group order.
            grid.addGrid(bc.createPointsFrom(subfeatureCoordinates_1,

                    subfeatureCoordinates_2));

            // Moves past this group's block; groups are consecutive in the flat arrays because
            // loadFeatures filled them in the same order.
            startingIndex += sizeOfZonePerGroup;

        }

        Grid.SpotIndex gridIndex = new Grid.SpotIndex(grid);

        GridDataSet info = null;

        // The data set is built over all groups at once, using the complete reporter name array
        // and a reference to the source file.
        info = GridDataSet.load(gridIndex, reporterNames, new ResourceRef(file));

        grid.setInfo(info);

        return new GridSignature(grid, info);

    }


    /**
     * Converts a length unit to a pixel factor, matching names case-insensitively, with scale
     * taken as pixels per micron; with scale 0.5, 2 mm becomes 2 * 0.5 * 1000 = 1000 pixels. Null,
     * empty, pixel units and any unknown unit all return 1, so those values pass through
     * unchanged.
     */
    public double getUnitScale(double scale, String unit) {

        // returns scalefactor for conversion to pixels

        if (unit == null || unit.equalsIgnoreCase("pixels") || unit.equalsIgnoreCase("pixel") ||
                unit.equalsIgnoreCase("")) {
            return 1.0;
        } else if (unit.equalsIgnoreCase("mcm") || unit.equalsIgnoreCase("mc") || unit.equalsIgnoreCase("microns") ||
                unit.equalsIgnoreCase("micron")) {
            return scale;
        } else if (unit.equalsIgnoreCase("cm")) {
            return scale * 10000;
        } else if (unit.equalsIgnoreCase("mm")) {
            return scale * 1000;
        } else if (unit.equalsIgnoreCase("inch") || unit.equalsIgnoreCase("in")) {
            return scale * 25400;
        } else {
            return 1.0;
        }

    }


    /**
     * One zone at a 1-based row and column of its group's zone grid. It owns per-feature arrays of
     * featuresPerCol*featuresPerRow slots, indexed row-major as in loadFeatures, plus corner
     * bounds that stay -1 when the file omits them.
     */
    private class Zone {

        int row;
        int column;
        String identifier;
        ZoneGroup group;
        /**
         * Row 0 holds 1-based feature rows and row 1 1-based feature columns, per slot.
         */
        int[][] indices;
        /**
         * Rows for x, y and spot size in pixels, per slot.
         */
        double[][] coordinates;
        String[] identifiers, names;
        /**
         * Corner bounds in pixels; negative means not given, which steers the strategy chosen in
         * computeCoordinates.
         */
        double minX, minY, maxX, maxY;

        private Zone(String identifier, int row, int column, ZoneGroup groupId) {

            this.identifier = identifier;
            this.row = row;
            this.column = column;
            this.group = groupId;

            // The array lengths come from the group's feature counts, so the group must already
            // hold them when a zone is created.
            indices = new int[2][groupId.featuresPerCol * groupId.featuresPerRow];

            coordinates = new double[3][groupId.featuresPerCol * groupId.featuresPerRow];

            identifiers = new String[groupId.featuresPerCol * groupId.featuresPerRow];

            names = new String[groupId.featuresPerCol * groupId.featuresPerRow];
        }

        private void setIndices(int[][] indices) {
            this.indices = indices;
        }

        private void setCoordinates(double[][] coordinates) {
            this.coordinates = coordinates;
        }

        private void setIdentifiers(String[] identifiers) {
            this.identifiers = identifiers;
        }

        private void setNames(String[] names) {
            this.names = names;
        }

        private int[][] getIndices() {
            return indices;
        }

        private double[][] getCoordinates() {
            return coordinates;
        }

        private String[] getIdentifiers() {
            return identifiers;
        }

        private String[] getNames() {
            return names;
        }

        private boolean hasIdentifier(String id) {
            for (int i=0;i<identifiers.length;i++)
                    if (identifiers[i].equalsIgnoreCase(id))
                            return true;
            return false;
        }

        private ZoneGroup getGroup() {
            return group;
        }

        private void setBounds(double minX, double minY, double maxX, double maxY) {

            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

    }


    /**
     * Shared layout of a set of zones: zone grid size, features per zone, spacings in pixels with
     * -1 for unknown, and the zones themselves in document order.
     */
    private class ZoneGroup {

        int zonesPerY;
        int zonesPerX;
        int featuresPerCol;
        int featuresPerRow;
        double zoneSpacingX;
        double zoneSpacingY;
        double columnSpacing;
        double rowSpacing;
        String identifier;
        ArrayList zones;

        private ZoneGroup(String identifier, int zonesPerY,
                          int zonesPerX, int featuresPerCol,
                          int featuresPerRow, ArrayList zones) {

            this.identifier = identifier;

            this.zonesPerY = zonesPerY;
            this.zonesPerX = zonesPerX;
            this.featuresPerCol = featuresPerCol;
            this.featuresPerRow = featuresPerRow;

            this.zones = zones;
        }

        /**
         * A group without an identifier gets the default "ZG:1"; loadFeatures compares these
         * identifiers to detect where one group's block ends.
         */
        private ZoneGroup(String id, int zpy, int zpx,
                          int fpy, int fpx) {

            this.identifier = id;

            if (identifier == null) identifier = "ZG:1";

            zonesPerY = zpy;
            zonesPerX = zpx;
            featuresPerCol = fpy;
            featuresPerRow = fpx;
        }

        private void setZones(ArrayList zones) {
            this.zones = zones;
        }

        /**
         * Values are already in pixels; -1 marks a spacing missing from the file.
         */
        private void setSpacings(double zoneSpacingX, double zoneSpacingY,
                        double columnSpacing, double rowSpacing) {
                this.zoneSpacingX = zoneSpacingX;
                this.zoneSpacingY = zoneSpacingY;
                this.columnSpacing = columnSpacing;
                this.rowSpacing = rowSpacing;
        }
    }

        /**
         * Subclass of CreateGridDialog that enlarges itself, centres on the given frame and uses
         * its own title.
         */
        private class LocalCreateGridDialog extends CreateGridDialog {

                LocalCreateGridDialog(Frame frame, GridSettings layout, boolean modal) {

                        super(frame, layout, modal);

                        // Both sides are at least 150 before the 1.4 factor, so a 100 by 300
                        // dialog becomes 210 by 420.
                        setSize((int) (Math.max(150, getWidth()) * 1.4), (int) (Math.max(150, getHeight()) * 1.4));

                        setLocationRelativeTo(frame);

                        setTitle("Some parameters need your attention:");

                }

                @Override
                protected void closeDialog(boolean status) { }

                private void hideDialog(ActionEvent event) {

                        this.setVisible(false);

                        this.dispose();

                }

                /**
                 * Returns the parameters field inherited from CreateGridDialog.
                 */
                public GridSettings getGrid() {

                        return parameters;

                }

        }
}
