/*
 * Turns a grid of spots into a MAGE-ML array-design document, built as a JDOM tree and saved
 * through XmlFiles. The constructor reads one gene ID per spot and groups equal IDs into
 * reporters, filling parallel arrays that the later build steps read. createRootElement then
 * assembles the reporter groups and the physical array design (features, zone groups and
 * description), plus the reporter list and the feature-to-reporter maps. Identifiers such as R:,
 * FRM:, RG:1, F: and ARZ: are built as strings in several methods and tie the elements together,
 * so each pair must be formatted alike. Feature identifiers are stored as a side effect of
 * building the feature groups, so that step has to run before the maps are built.
 */
package com.ixbenia.imagene.io;

import com.syrevan.common.io.XmlFiles;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.GridException;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.grid.Grid;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.util.ArrayOps;

import java.io.File;
import java.io.IOException;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

public class MageMlWriter2 {

    private Grid grid;
    private String designName;

    /**
     * Gene ID of each spot, indexed by feature number as the grid returns it; the same name can
     * appear on several features.
     */
    private String[] reporterNames;		// per feature
    /**
     * One entry per distinct name, in order of first appearance; entry r is the name shared by the
     * features listed in reporterFeatureIndices[r].
     */
    private String[] uniqueReporterNames;	// per reporter
    private int[][] reporterFeatureIndices;	// per reporter, per feature
    /**
     * Filled by buildFeatureGroups with the F: identifier of each spot and null until then, so
     * buildFeatureReporterMaps depends on that method having run first.
     */
    private String[] featureIds;		// per feature

    /**
     * Builds the whole tree in memory, then hands it to XmlFiles to save to the given file.
     */
    public static void writeDocument(File file, Grid grid, String designName) throws IOException, GridException {
        XmlFiles.save(buildDocument(grid, designName), file);
    }

    private static Document buildDocument(Grid grid, String designName) throws IOException, GridException {
        MageMlWriter2 writer = new MageMlWriter2(grid, designName);
        Element root = writer.createRootElement();
        // The DOCTYPE points at a MAGE-ML.dtd in the application's working directory, joined with
        // the platform file separator.
        return new Document(root,
                new DocType("MAGE-ML", ImageneApp.userWorkingDir + File.separator + "MAGE-ML.dtd"));
    }

    private MageMlWriter2(Grid grid, String designName) throws GridException {
        this.grid = grid;
        // groupReporters reads these names, so they must be set before it runs.
        this.reporterNames = this.grid.getGeneIDs();		// per feature
        this.designName = designName;
        groupReporters();
    }

    /**
     * Groups features by equal name. Example: names {a, b, a} give rows [0,2] and [1], so
     * uniqueReporterNames is {a, b}; feature 2 is skipped in the loop because the first pass
     * already marked it assigned.
     */
    private void groupReporters() {
        int uniqueReporterCount = 0;
        int[][] mapReporterFeatureIndices = new int[reporterNames.length][];    // can't be more than one per feature
        boolean[] assigned = new boolean[reporterNames.length];
        for (int f = 0; f < reporterNames.length; f++) {
            if (!assigned[f]) {
                // Collects every feature index whose name matches this one, including f itself.
                mapReporterFeatureIndices[uniqueReporterCount] = ArrayOps.trueIndices(ArrayOps.equalObjectScalar(reporterNames, reporterNames[f]));
                // Marking all matches keeps later features with the same name from opening a
                // second group.
                for (int i = 0; i < mapReporterFeatureIndices[uniqueReporterCount].length; i++) assigned[mapReporterFeatureIndices[uniqueReporterCount][i]] = true;
                uniqueReporterCount++;
            }
        }
        reporterFeatureIndices = new int[uniqueReporterCount][];
        // Trims the oversized working array to the number of groups actually found.
        System.arraycopy(mapReporterFeatureIndices, 0, reporterFeatureIndices, 0, uniqueReporterCount);
        uniqueReporterNames = new String[uniqueReporterCount];
        // Takes the name from the first feature index in each row; every feature in that row
        // shares the name.
        for (int r = 0; r < uniqueReporterCount; r++) uniqueReporterNames[r] = reporterNames[reporterFeatureIndices[r][0]];
    }

    // <MAGE-ML>
    private Element createRootElement() throws IOException {
        Element root = new Element("MAGE-ML");
        root.setAttribute("identifier", getIdentifier());
        Element arrayDesignPackage = new Element("ArrayDesign_package");
        Element deElementPackage = new Element("DesignElement_package");

        arrayDesignPackage.addContent(buildReporterGroups());
        // buildArrayDesign fills featureIds, which buildFeatureReporterMaps reads, so this call
        // must stay ahead of that one.
        arrayDesignPackage.addContent(buildArrayDesign());
        deElementPackage.addContent(buildReporters());
        deElementPackage.addContent(buildFeatureReporterMaps());

        // The design-element package is added first even though it was built second, so it comes
        // before the array-design package in the output.
        root.addContent(deElementPackage);
        root.addContent(arrayDesignPackage);
        return root;
    }

    private String getIdentifier() {
        return designName;
    }

    private String getDesignName() {
        return designName;
    }

    /**
     * One feature per grid spot; the same count sizes featureIds.
     */
    private int getFeatureCount() {
        return grid.getSpotCount();
    }

    // <XXX_AssnRefList>
    private Element buildAssnRefList(String parentTagRoot, String tagRoot, String idRoot, String[] ids, String[] names) {
        // Emits one <tagRoot>_ref per id, with identifier idRoot:id and the name at the same
        // index, so names must be at least as long as ids. Example: idRoot R and id x give
        // identifier R:x.
        Element refList = new Element(parentTagRoot + "_assnreflist");
        Element ref = null;
        for (int i = 0; i < ids.length; i++) {
	        ref = new Element(tagRoot + "_ref");
    	    ref.setAttribute("identifier", idRoot + ":" + ids[i]);
            ref.setAttribute("name", names[i]);
            refList.addContent(ref);
    	}
        return refList;
    }

    // <XXX_AssnList>
    private Element buildAssnList(String parentTagRoot, String[] tag, String[][] attrName, String[][] attrValue) {
        // Each child gets the tag tag[i] and the attribute pairs attrName[i][j] and
        // attrValue[i][j]; attrValue[i] must be at least as long as attrName[i].
        Element list = new Element(parentTagRoot + "_assnlist");
        Element element = null;
        for (int i = 0; i < tag.length; i++) {
            element = new Element(tag[i]);
            for (int j = 0; j < attrName[i].length; j++) {
                element.setAttribute(attrName[i][j], attrValue[i][j]);
        	}
            list.addContent(element);
        }
        return list;
    }

    // <FeatureGroups_assnlist>
    private Element buildFeatureGroups() {
        // Walks the spots in grid order, numbering each one by group (zoneCount), row and column,
        // and records the resulting identifier per spot.
        Element group = null;
        // With this start state, a first spot whose zone base offset and cell start index are both
        // 0 falls into the last branch, where the column moves from 0 to 1, giving F:1.1.1.
        int zoneCount = 1;
        int currentRowIdx = 1;
        int currentColIdx = 0;

        Element groups = new Element("FeatureGroups_assnlist");
        group = new Element("FeatureGroup");
        group.setAttribute("identifier", "FG:1");
        // Width, height and length all use the Z value at index 0 of cell (0,0) in the first
        // field, doubled, so every feature in the group shares one size.
        group.setAttribute("featureWidth", "" + grid.getMetaGrid(0).getCell(0, 0).getZAt(0) * 2.0);
        group.setAttribute("featureHeight", "" + grid.getMetaGrid(0).getCell(0, 0).getZAt(0) * 2.0);
        group.setAttribute("featureLength", "" + grid.getMetaGrid(0).getCell(0, 0).getZAt(0) * 2.0);

        Element unitAssn = new Element("DistanceUnit_assn");
        Element unit = new Element("DistanceUnit");
        unit.setAttribute("unitNameCV", "pixels");
        unitAssn.addContent(unit);
        group.addContent(unitAssn);

        // <Features_assnlist> - unique Feature's only. FeatureReporterMap builds relationship to Reporter's.
        Element featureAssnList = new Element("Features_assnlist");
        String tagName = "F:";
        Element feature = null;
        Element zone_assnref = null;
        Element element = null;
        Element posAssn = null;
        Element position = null;
        int lastZoneIndex = 0;
        int lastGroupIndex = 0;
        Element featureLocationAssn = null;
        Element featureLocation = null;
        // Indexed by spot number; buildFeatureReporterMaps looks up entries here with the feature
        // indices grouped in the constructor.
        this.featureIds = new String[grid.getSpotCount()];
        for (int spot = 0; spot < grid.getSpotCount(); spot ++) {
            StaggeredGrid zone = grid.getMetaGridForSpot(spot);
            SubGrid cell = grid.getSpotCell(spot);
            // new zone
            if (zone.getBaseOffset() != lastZoneIndex) {
                lastZoneIndex = zone.getBaseOffset();
                lastGroupIndex = cell.getStartIndex();
                zoneCount ++;
                currentRowIdx = 1;
                currentColIdx = 1;
            // new group within same zone
            } else if (cell.getStartIndex() != lastGroupIndex) {
                // A new cell start index within the same zone also counts as a new group, so
                // zoneCount advances per cell as well as per zone.
                lastGroupIndex = cell.getStartIndex();
                zoneCount ++;
                currentRowIdx = 1;
                currentColIdx = 1;
            // new column within group
            } else {
                // Columns advance within the cell and wrap after getColCount. Example: with 3
                // columns the spots get columns 1, 2 and 3, then column 1 of row 2.
                currentColIdx ++;
                if (currentColIdx > cell.getColCount()) {
                    currentColIdx = 1;
                    currentRowIdx ++;
                }
            }

            feature = new Element("Feature");
            // The identifier has the form F:<group>.<row>.<column>, e.g. F:2.1.3, and the same
            // string is kept in featureIds for the maps.
            feature.setAttribute("identifier", tagName + zoneCount + "." + currentRowIdx + "." + currentColIdx);
            this.featureIds[spot] = tagName + zoneCount + "." + currentRowIdx + "." + currentColIdx;

            // <Zone_assnref>
            zone_assnref = new Element("Zone_assnref");
            element = new Element("Zone_ref");
            // Zone references use the ARZ: prefix, which buildZoneGroups also uses for its Zone
            // identifiers.
            element.setAttribute("identifier", "ARZ:" + zoneCount);
            zone_assnref.addContent(element);

            // <FeatureLocation_assn>
            featureLocationAssn = new Element("FeatureLocation_assn");
            featureLocation = new Element("FeatureLocation");
            // Row and column are positions within the current group, starting at 1.
            featureLocation.setAttribute("row", "" + currentRowIdx);
            featureLocation.setAttribute("column", "" + currentColIdx);
            featureLocationAssn.addContent(featureLocation);

            // <Position_assn>
            posAssn = new Element("Position_assn");
            position = new Element("Position");
            // Position comes straight from the grid coordinates for the spot and is tagged with a
            // pixels unit.
            position.setAttribute("x", "" + grid.getX(spot));
            position.setAttribute("y", "" + grid.getY(spot));
            // A fresh unit element is needed for each feature, since a JDOM element can have only
            // one parent.
            unitAssn = new Element("DistanceUnit_assn");
            unit = new Element("DistanceUnit");
            unit.setAttribute("unitNameCV", "pixels");
            unitAssn.addContent(unit);
            position.addContent(unitAssn);
            posAssn.addContent(position);

            feature.addContent(zone_assnref);
            feature.addContent(featureLocationAssn);
            feature.addContent(posAssn);
            featureAssnList.addContent(feature);
        }


        // A single feature group, FG:1, holds every feature of the grid.
        group.addContent(featureAssnList);

        groups.addContent(group);
        return groups;
    }

    // <ReporterGroup_assnlist>
    private Element buildReporterGroups() {
        // A single reporter group, RG:1, lists every distinct reporter; buildReporterGroupRef
        // refers back to it by that identifier.
        Element groups = new Element("ReporterGroup_assnlist");
        Element group = null;
        Element descriptions = null;

        group = new Element("ReporterGroup");
        group.setAttribute("identifier", "RG:1");

        descriptions = new Element("Descriptions_assnlist");
        Element d = new Element("Description");
        d.setAttribute("text", "Main group");
        descriptions.addContent(d);

        group.addContent(descriptions);
        // Distinct names serve as both id suffix and display name, giving refs of the form
        // R:<name> that match the identifiers from buildReporters.
        group.addContent(buildAssnRefList("Reporters", "Reporter", "R", uniqueReporterNames, uniqueReporterNames));
        groups.addContent(group);
        return groups;
    }


    // <ZoneGroups_assnlist>
    private Element buildZoneGroups() {
        // One ZoneGroup per field, each listing its zones, with ARZ numbers continuing from one
        // field to the next.
        Element groups = new Element("ZoneGroups_assnlist");
        Element group = null;
        Element layoutAssn = null;
        Element layout = null;
        String[] elementName = null;
        String[][] attrName = null;
        String[][] attrValue = null;
        // Running count of zones in earlier fields, so the numbering continues. Example: a first
        // field of 2x3 subgrids yields ARZ:1 to ARZ:6, and the next field starts at ARZ:7.
        int zoneCount = 0;

        for (int field = 0; field < grid.getMetaGrids().size(); field ++) {
            StaggeredGrid zone = grid.getMetaGrid(field);

            group = new Element("ZoneGroup");
            group.setAttribute("identifier", "ZG:" + (field + 1));
            // zonesPerX takes the meta-column count and zonesPerY the meta-row count.
            group.setAttribute("zonesPerX", "" + zone.getMetaCols());
            group.setAttribute("zonesPerY", "" + zone.getMetaRows());

            layoutAssn = new Element("ZoneLayout_assn");
            layout = new Element("ZoneLayout");
            // Per-zone size: numFeaturesPerCol comes from the field's rows, numFeaturesPerRow from
            // its columns.
            layout.setAttribute("numFeaturesPerCol", "" + zone.getRows());
            layout.setAttribute("numFeaturesPerRow", "" + zone.getCols());
            layoutAssn.addContent(layout);
	        // Three parallel arrays with one entry per zone feed buildAssnList; every zone carries
	        // identifier, row and column attributes.
	        elementName = new String[zone.getMetaRows() * zone.getMetaCols()];
    	    attrName = new String[zone.getMetaRows() * zone.getMetaCols()][3];
    	    attrValue = new String[zone.getMetaRows() * zone.getMetaCols()][3];
	        for (int zoneIdx = 0; zoneIdx < zone.getMetaRows() * zone.getMetaCols(); zoneIdx ++) {
	            elementName[zoneIdx] = "Zone";
                attrName[zoneIdx][0] = "identifier";
		        attrName[zoneIdx][1] = "row";
        		attrName[zoneIdx][2] = "column";
	            // Identifiers are offset by the zones already counted. Example: with 3
	            // meta-columns and no earlier zones, zoneIdx 4 becomes ARZ:5 at row 2, column 2.
	            attrValue[zoneIdx][0] = ("ARZ:" + (zoneCount + zoneIdx + 1));
		        // Attribute slot 1 (row) receives index divided by metaCols, and slot 2 (column)
		        // receives the column position (index modulo metaCols).
		        attrValue[zoneIdx][1] = "" + (zoneIdx / zone.getMetaCols() + 1);
		        attrValue[zoneIdx][2] = "" + (zoneIdx % zone.getMetaCols() + 1);
	        }
	        group.addContent(layoutAssn);
            group.addContent(buildAssnList("ZoneLocations", elementName, attrName, attrValue));

    	    // Added only after this field's identifiers are built, so they use the count of
    	    // earlier fields alone.
    	    zoneCount += (zone.getMetaRows() * zone.getMetaCols());
            groups.addContent(group);
        }

        return groups;
    }

    /**
     * Refers to RG:1, the only reporter group that buildReporterGroups creates.
     */
    private Element buildReporterGroupRef() {
        Element refList = new Element("ReporterGroup_assnreflist");
        Element reporterGroup = new Element("ReporterGroup_ref");
        reporterGroup.setAttribute("identifier", "RG:1");
        refList.addContent(reporterGroup);
        return refList;
    }

    // <ArrayDesign_assnlist>
    private Element buildArrayDesign() {
        // Holds one PhysicalArrayDesign whose identifier is ARDES: plus the design name, with the
        // version fixed at 1.0.
        Element arrayDesign = new Element("ArrayDesign_assnlist");
        Element physicalArrayDesign = new Element("PhysicalArrayDesign");
        physicalArrayDesign.setAttribute("identifier", "ARDES:" + getDesignName());
        physicalArrayDesign.setAttribute("name", getDesignName());
        physicalArrayDesign.setAttribute("numberOfFeatures", "" + getFeatureCount());
        physicalArrayDesign.setAttribute("version", "1.0");
        Element descriptions = new Element("Descriptions_assnlist");
        Element d = new Element("Description");
        d.setAttribute("text", getDescription());
        descriptions.addContent(d);
        physicalArrayDesign.addContent(descriptions);
        physicalArrayDesign.addContent(buildFeatureGroups());
        physicalArrayDesign.addContent(buildReporterGroupRef());
        physicalArrayDesign.addContent(buildZoneGroups());
        arrayDesign.addContent(physicalArrayDesign);
        return arrayDesign;
    }

    // <Reporter_assnlist>
    private Element buildReporters() {
        // One Reporter per distinct name, each pointing to its map FRM:<name>, the identifier that
        // buildFeatureReporterMaps gives that map.
        Element reporterList = new Element("Reporter_assnlist");
        Element reporter = null;
        Element refList = null;
        Element ref = null;
        for (int r = 0; r < uniqueReporterNames.length; r ++) {
            reporter = new Element("Reporter");
            reporter.setAttribute("identifier", "R:" + uniqueReporterNames[r]);
            reporter.setAttribute("name", uniqueReporterNames[r]);
            refList = new Element("FeatureReporterMaps_assnreflist");
            ref = new Element("FeatureReporterMap_ref");
            ref.setAttribute("identifier", "FRM:" + uniqueReporterNames[r]);
            refList.addContent(ref);
            reporter.addContent(refList);
            reporterList.addContent(reporter);
        }
        return reporterList;
   }

    // <FeatureReporterMap_assnlist>
    private Element buildFeatureReporterMaps() {
        // For each distinct name, links R:<name> to the F: identifiers of all features carrying
        // it, read from featureIds through reporterFeatureIndices.
        Element maps = new Element("FeatureReporterMap_assnlist");
        Element map = null;
        Element reporterAssn = null;
        Element reporter = null;
        Element featureInfoSrcsList = null;
        Element featureInfoSrc = null;
        Element featureAssn = null;
        Element feature = null;

        for (int r = 0; r < uniqueReporterNames.length; r ++) {
            map  = new Element("FeatureReporterMap");
            map.setAttribute("identifier", "FRM:" + uniqueReporterNames[r]);
            reporterAssn = new Element("Reporter_assnref");
            reporter = new Element("Reporter_ref");
            reporter.setAttribute("identifier", "R:" + uniqueReporterNames[r]);
            reporterAssn.addContent(reporter);
            featureInfoSrcsList = new Element("FeatureInformationSources_assnlist");
            for (int f = 0; f < reporterFeatureIndices[r].length; f ++) {
                featureInfoSrc = new Element("FeatureInformation");
                featureAssn = new Element("Feature_assnref");
                feature = new Element("Feature_ref");
                // Needs featureIds already filled; the indices here are spot numbers from the
                // constructor's grouping.
                feature.setAttribute("identifier", featureIds[reporterFeatureIndices[r][f]]);
                featureAssn.addContent(feature);
                featureInfoSrc.addContent(featureAssn);
                featureInfoSrcsList.addContent(featureInfoSrc);
            }
            map.addContent(reporterAssn);
            map.addContent(featureInfoSrcsList);
            maps.addContent(map);
        }
        return maps;
    }

    /**
     * With more than one field only the field count is reported; otherwise the first field's
     * subgrid layout and per-subgrid size. Example: 4x4 subgrids of 20x20 give "Contains 4x4
     * subgrids counted left right, top bottom, 20x20 each".
     */
    private String getDescription() {
        String description = "";
        if (grid.getMetaGrids().size() > 1) {
            description = "Contains " + grid.getMetaGrids().size() + " field(s)";
        } else {
            description = "Contains " + grid.getMetaGrid(0).getMetaRows() + "x" + grid.getMetaGrid(0).getMetaCols() +
                    " subgrids counted left right, top bottom, " + grid.getMetaGrid(0).getRows() + "x" +
                    grid.getMetaGrid(0).getCols() + " each";
        }
        return description;
    }

    /**
     * Returns the per-feature name at the index, or an empty string when that entry is null.
     */
    private String nameOrEmpty(int index) {
        if (reporterNames[index] != null) {
            return reporterNames[index];
        } else {
            return "";
        }
    }
}
