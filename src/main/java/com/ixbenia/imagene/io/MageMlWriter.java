/*
 * Builds a MAGE-ML XML document with JDOM from a grid model and a snapshot of per-channel measures
 * and flags, then saves it with XmlFiles. The static write methods build a private instance: the
 * constructor reads gene IDs and computes feature ids, then createRoot builds the
 * quantitation-type, bio-assay and bio-assay-data packages in that order. The order matters
 * because the instance fields act as shared state. The first step fills quantTypeNames and
 * quantTypeIds, the second settles bioAssayName, and the third reads all of them. The DocType
 * points at MAGE-ML.dtd in the application's working directory.
 */
package com.ixbenia.imagene.io;

import com.syrevan.common.io.XmlFiles;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridException;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.util.ArrayOps;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

public class MageMlWriter {

	/**
	 * The grid model, not the Snapshot: it supplies gene IDs, the spot count, and the meta-grid
	 * and cell of each spot.
	 */
	private Grid snapshot;
	/**
	 * Per-channel data; images[j] and measures[j] are read with the same index j as one channel.
	 */
	private Snapshot imageData;
	private String identifier;
	private String[] labels;
	private String[] spotNames;
	private int[][] rawValues;
	/**
	 * One id per spot, in spot index order, filled by the constructor and listed in that order as
	 * the feature dimension.
	 */
	private String[] featureIds;
	/**
	 * May be null until createBioAssay fills it; it is then embedded in the PBA:, MBA: and
	 * BAD:MBA: identifiers, so those references match.
	 */
	private String bioAssayName;
	/**
	 * Parallel to quantTypeIds: entry n holds the element tag of the n-th quantitation type, later
	 * suffixed with "_ref".
	 */
	private String[] quantTypeNames;
	private String[] quantTypeIds;
	
	/**
	 * With a non-null name, createBioAssay writes no dialog.
	 */
	public static void write (File f, Grid gridModel, Snapshot imageData, String identifier, String bioAssayName) throws IOException,GridException {
		Document d = MageMlWriter.buildDocument(gridModel, imageData, identifier, bioAssayName);
		XmlFiles.save(d, f);
	}

	/**
	 * Passes a null name, so createBioAssay asks the user for one through a dialog.
	 */
	public static void write (File f, Grid gridModel, Snapshot imageData, String identifier) throws IOException,GridException {
		Document d = MageMlWriter.buildDocument(gridModel, imageData, identifier, null);
		XmlFiles.save(d, f);
	}
	
	private static Document buildDocument(Grid gridModel, Snapshot imageData, String identifier, String bioAssayName) throws IOException,GridException {
		MageMlWriter w = new MageMlWriter(gridModel, imageData, identifier);
		// Set before createRoot, since createBioAssay decides whether to prompt by testing this
		// field for null.
		w.bioAssayName = bioAssayName;
		Element e = w.createRoot();
		return new Document(e, new DocType("MAGE-ML", ImageneApp.userWorkingDir + File.separator + "MAGE-ML.dtd"));
	}
	
	private MageMlWriter (Grid gridModel, Snapshot imageData, String identifier) throws GridException {
                super();
		this.snapshot = gridModel;
		this.imageData = imageData;
		this.identifier = identifier;
		this.labels = snapshot.getGeneIDs();
		// Runs here because createBioAssayData reads featureIds and expects one per spot.
		computeFeatureIds();
	}


	/**
	 * createQuantitationTypes must run before createBioAssayData, which reads the name and id
	 * arrays it fills.
	 */
	private Element createRoot () throws IOException {
		Element root = new Element("MAGE-ML");
		root.setAttribute("identifier", getIdentifier());

		Element quantitationTypes = createQuantitationTypes();

		Element bioAssays = createBioAssay();

		Element bioAssayData = createBioAssayData();

		root.addContent(quantitationTypes);
		root.addContent(bioAssays);
		root.addContent(bioAssayData);

		return root;
	}

	private String getIdentifier () {
		return identifier;
	}

	private String getLabel () {
		return identifier;
	}

	private int getMeasureCount () {
		return snapshot.getSpotCount();
	}
	
	/**
	 * Identifiers take the form QT:CH<channel>:<n>, with n restarting at 1 for each channel. With
	 * two shown measures and one flag name, channel 1 yields QT:CH1:1 and QT:CH1:2, then the Flag
	 * as QT:CH1:3 and the flag name as QT:CH1:4.
	 */
	private Element createQuantitationTypes () {
		Element e = new Element("QuantitationType_package");
		Element qtEntry; 
		Element assnList = new Element("QuantitationType_assnlist");
        // Sized for every channel from channel 0's counts: each channel takes its shown measure
        // names, one "Flag" entry and its flag names. With 4 measures and 2 flag names over 2 images
        // that is (4+2+1)*2 = 14 slots, so channels with other counts would not fit.
        quantTypeNames = new String[(imageData.measures[0].namesShown.length + imageData.measures[0].flagNames.length + 1)*imageData.images.length];
		quantTypeIds = new String[(imageData.measures[0].namesShown.length + imageData.measures[0].flagNames.length + 1)*imageData.images.length];
		int qTCount = 0;

		// per channel: one quantitation type for each measure, one for the flag, one for each flag name
        for (int i=0; i<imageData.measures.length; i++) {
            Snapshot.MeasureSet set = imageData.measures[i];
            String[] measureNames = set.names;
            String[] flagNames = set.flagNames;
            int focus = 1;
            for (int j=0; j<measureNames.length; j++) {
                // Only the shown measures are written into DataInternal, so only they are listed.
                if (!imageData.measures[0].getShown()[j]) continue;
                qtEntry = createQuantitationType(measureNames[j], i+1, focus);
                assnList.addContent(qtEntry);
                quantTypeNames[qTCount] = this.getQuantitationTypeName(measureNames[j]);
                quantTypeIds[qTCount] = qtEntry.getAttributeValue("identifier");
                qTCount++;
                focus++;
            }
            // The Flag type is written even when there are no flag names. Its column in
            // DataInternal is the getCellCount(i)%10 digit written after the measures.
            qtEntry = createQuantitationType("Flag", i+1, focus);
            assnList.addContent(qtEntry);
            quantTypeNames[qTCount] = this.getQuantitationTypeName("Flag");
            quantTypeIds[qTCount] = qtEntry.getAttributeValue("identifier");
            qTCount++;
            focus++;
            for (int j=0; j<flagNames.length; j++) {
                qtEntry = createQuantitationType(flagNames[j], i+1, focus);
                assnList.addContent(qtEntry);
                quantTypeNames[qTCount] = this.getQuantitationTypeName(flagNames[j]);
                quantTypeIds[qTCount] = qtEntry.getAttributeValue("identifier");
                qTCount++;
                focus++;
            }
        }

		e.addContent(assnList);

		return e;
	}


	/**
	 * Example: "Mean Background" becomes a MeasuredSignal element with isBackground="true", linked
	 * to Channel_ref CH:<n>, with a linear scale and data type float.
	 */
	private Element createQuantitationType (String identifierSuffix, int channelNumber, int quantityTypeNumber) {
		
		Element qt;
		Element e;
		Element oe;

		String tag = getQuantitationTypeName(identifierSuffix);
		qt = new Element(tag);
		qt.setAttribute("identifier", "QT:CH" + channelNumber + ":" + quantityTypeNumber);
		qt.setAttribute("name", identifierSuffix);
        qt.setAttribute("isBackground", "" + isBackground(identifierSuffix));

        e = new Element("Channel_assnref");
		Element channelRef = new Element("Channel_ref");
		channelRef.setAttribute("identifier", "CH:" +channelNumber);
		e.addContent(channelRef);
		qt.addContent(e);

		e = new Element("Scale_assn");
		oe = new Element("OntologyEntry");
		oe.setAttribute("category", "MGED:Scale");
		oe.setAttribute("value", "linear");
		e.addContent(oe);
		qt.addContent(e);
        Element scanningSettingsReflist = null;
		
        String valueType = getValueType(identifierSuffix);
		e = new Element("DataType_assn");
		oe = new Element("OntologyEntry");
		oe.setAttribute("category", "MGED:DataType");
		oe.setAttribute("value", valueType);
		e.addContent(oe);
		qt.addContent(e);

		return qt;
	}


    /**
     * Flag-like substrings are tested first, so "Flag Mean" is specialized. Otherwise "Mean",
     * "Median", "Mode" or "Total" gives MeasuredSignal unless "Ignored" also appears, as in "Mean
     * Ignored". Matching is case-sensitive except for "Control", so "mean" falls through to
     * specialized.
     */
    private String getQuantitationTypeName(String name) {
        if (name.indexOf("Flag") > -1 || name.indexOf("flag") > -1 || name.indexOf("Failed") > -1 || name.indexOf("failed") > -1 || name.indexOf("present") > -1 || name.indexOf("Negative spot") > -1 || name.indexOf("Empty spot") > -1 || name.equalsIgnoreCase("Control")) {
            return "SpecializedQuantitationType";
        }
        else if (name.indexOf("Mean") > -1 || name.indexOf("Median") > -1 || name.indexOf("Mode") > -1 || name.indexOf("Total") > -1) {
        	if (name.indexOf("Ignored") < 0) return "MeasuredSignal";
        	else return "SpecializedQuantitationType";
        }
        else {
            return "SpecializedQuantitationType";
        }
    }

    /**
     * Names caught by the same flag-like test as getQuantitationTypeName get "int"; every other
     * name gets "float".
     */
    private String getValueType(String name) {
        if (name.indexOf("Flag") > -1 || name.indexOf("flag") > -1 || name.indexOf("Failed") > -1 || name.indexOf("failed") > -1 || name.indexOf("present") > -1 || name.indexOf("Negative spot") > -1 || name.indexOf("Empty spot") > -1 || name.equalsIgnoreCase("Control")) {
            return "int";
        }
        else if (name.indexOf("Mean") > -1 || name.indexOf("Median") > -1 || name.indexOf("Mode") > -1 || name.indexOf("Total") > -1) {
        	if (name.indexOf("Ignored") < 0) return "float";
        	else return "float";
        }
        else {
            return "float";
        }
    }

    /**
     * Only the exact substrings "Background" and "background" count, so "BACKGROUND" returns
     * false.
     */
    private boolean isBackground(String name) {
        if (name.indexOf("Background") > -1 || name.indexOf("background") > -1) {
            return true;
        }
        else {
            return false;
        }
    }
	

	/**
	 * Builds the channel list, a PhysicalBioAssay grouping channels by image file, and a
	 * MeasuredBioAssay whose feature extraction points back to the PhysicalBioAssay.
	 */
	private Element createBioAssay () {
		Element root;
		Element channels;
		
		root = new Element("BioAssay_package");
		channels = new Element("Channel_assnlist");
        // Marks channels already placed under an Image element, so a file shared by several
        // channels yields one Image.
        boolean[] channelUsed = new boolean[imageData.images.length];
		String[] imageNames = new String[imageData.images.length];
        for (int i=0; i<imageData.images.length; i++) {
            Element ch = new Element("Channel");
            ch.setAttribute("identifier", "CH:"+(i+1));
            if (imageData.images[i].channelName != null) {
                ch.setAttribute("name", "Channel"+(i+1)+": "+imageData.images[i].channelName);
            }
            else ch.setAttribute("name", "Channel" + (i+1));
            channels.addContent(ch);
			// path and fileName are joined with no separator added; files are grouped by comparing
			// these strings ignoring case.
			imageNames[i] = imageData.images[i].path+imageData.images[i].fileName;
        }

		Element bioAssays = new Element("BioAssay_assnlist");
		
        // Cancel or a blank answer falls back to "BioAssay1". The result is stored in the field,
        // so createBioAssayData uses the same name.
        if (this.bioAssayName == null) {
			JOptionPane pane = new JOptionPane("", JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			bioAssayName = pane.showInputDialog(ImageneGui.getInstance(), "Please input BioAssay name for this experiment\nif you do not want to specify the name, click CANCEL and\nImaGene will use \"BioAssay1\"");
			if (bioAssayName == null || bioAssayName.trim().equalsIgnoreCase("")) {
				bioAssayName = "BioAssay1";
			}
        }
        Element bioAssay;
        
		bioAssay = new Element("PhysicalBioAssay");
		bioAssay.setAttribute("identifier", "PBA:" + this.bioAssayName);
		bioAssay.setAttribute("name", this.bioAssayName);
		
		Element channelAssnReferenceList = new Element("Channel_assnreflist");
		for (int i=0; i<imageData.images.length; i++) {
			Element channelReference = new Element("Channel_ref");
			channelReference.setAttribute("identifier", "CH:"+(i+1));
			channelAssnReferenceList.addContent(channelReference);
		}
		bioAssay.addContent(channelAssnReferenceList);
        
		int imageCount = 1;
		Element bioAssayDataList = new Element("PhysicalBioAssayData_assnlist");
		// one Image per distinct image file, referencing every channel read from it
		for (int i=0; i<imageData.images.length; i++) {
            if (!channelUsed[i]) {
				Element image = new Element("Image");
				image.setAttribute("identifier", "Image:"+imageCount);
				image.setAttribute("URI", imageNames[i]);
				// Example: with imageNames {a.tif, b.tif, A.TIF}, i=0 gives indices [0,2], an
				// Image:1 with CH:1 and CH:3. i=1 gives Image:2 with CH:2, and i=2 is skipped as
				// already used.
				int[] imageIndices = ArrayOps.trueIndices(ArrayOps.equalIgnoreCaseScalar(imageNames, imageNames[i]));
				Element imageChannels = new Element("Channels_assnreflist");
				for (int j=0; j<imageIndices.length; j++) {
					Element ch = new Element("Channel_ref");
					ch.setAttribute("identifier", "CH:"+(imageIndices[j]+1));
					imageChannels.addContent(ch);
					channelUsed[imageIndices[j]] = true;
				}
				image.addContent(imageChannels);
				Element formatAssociation = new Element("Format_assn");
				Element oe = new Element("OntologyEntry");
				oe.setAttribute("category", "image:format");
				oe.setAttribute("value", "TIFF or GEL");
				formatAssociation.addContent(oe);
				image.addContent(formatAssociation);
				bioAssayDataList.addContent(image);
                imageCount++;
            }
		}
		bioAssay.addContent(bioAssayDataList);
			
		Element ba = new Element("MeasuredBioAssay");		
		ba.setAttribute("identifier", "MBA:" + this.bioAssayName);
		ba.setAttribute("name", "Feature extracted data, "+this.bioAssayName);				

		Element fExtAssn = new Element("FeatureExtraction_assn");
		Element fExt = new Element("FeatureExtraction");
		fExt.setAttribute("identifier", "FEXT:1");

		Element protAppsList = new Element("ProtocolApplications_assnlist");
		Element protApp = new Element("ProtocolApplication");
		// The time of writing, formatted in the default time zone.
		protApp.setAttribute("activityDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		protAppsList.addContent(protApp);

		Element physicalBioAssaySourceAssnref = new Element("PhysicalBioAssaySource_assnref");
		Element physicalBioAssayref = new Element("PhysicalBioAssay_ref");
		// Must equal the PhysicalBioAssay identifier built above, or the reference would not
		// resolve.
		physicalBioAssayref.setAttribute("identifier", "PBA:" + this.bioAssayName);
		physicalBioAssaySourceAssnref.addContent(physicalBioAssayref);

		fExt.addContent(protAppsList);
		fExt.addContent(physicalBioAssaySourceAssnref);

		fExtAssn.addContent(fExt);

		ba.addContent(fExtAssn);

		bioAssays.addContent(bioAssay);
		bioAssays.addContent(ba);

		root.addContent(channels);
		root.addContent(bioAssays);

		return root;
	}


	/**
	 * The data cube refers by identifier to the three dimensions built here: BAD:MBA:<name>, QTD:1
	 * and DED:1.
	 */
	private Element createBioAssayData () {
		Element root = new Element("BioAssayData_package");

		Element baDim = new Element("BioAssayDimension_assnlist");
		Element baDimension = new Element("BioAssayDimension");
		baDimension.setAttribute("identifier", "BAD:MBA:" + this.bioAssayName);
		Element baAssnRef = new Element("BioAssays_assnreflist");
		Element mbAssayRef = new Element("MeasuredBioAssay_ref");
		mbAssayRef.setAttribute("identifier", "MBA:" + this.bioAssayName);
		baAssnRef.addContent(mbAssayRef);
		baDimension.addContent(baAssnRef);
		baDim.addContent(baDimension);


		Element customDim = new Element("DesignElementDimension_assnlist");
		Element fDim = new Element ("FeatureDimension");
		fDim.setAttribute("identifier", "DED:1");
		Element cFeaturesAssnRefList = new Element ("ContainedFeatures_assnreflist");
        for (int i=0; i<featureIds.length; i++) {
			Element referencedFeature = new Element ("Feature_ref");
			referencedFeature.setAttribute("identifier", featureIds[i]);
			cFeaturesAssnRefList.addContent(referencedFeature);
        }
		fDim.addContent(cFeaturesAssnRefList);
		customDim.addContent(fDim);


		Element qtdAssnlist = new Element("QuantitationTypeDimension_assnlist");
		Element qtDim = new Element("QuantitationTypeDimension");
		qtDim.setAttribute("identifier", "QTD:1");
		Element qtRef = new Element ("QuantitationTypes_assnreflist");
		Element oe;
        // Keeps the creation order of the quantitation types, which is the column order that
        // DataInternal values must follow, e.g. "MeasuredSignal_ref".
        for (int i=0; i<quantTypeNames.length; i++) {
			oe = new Element (quantTypeNames[i]+"_ref");
			oe.setAttribute("identifier", quantTypeIds[i]);
			qtRef.addContent(oe);
        }

		qtDim.addContent(qtRef);
		qtdAssnlist.addContent(qtDim);

		Element bioDataVals = new Element("BioAssayData_assnlist");

		Element bmAssay = new Element("MeasuredBioAssayData");
		bmAssay.setAttribute("identifier", "MeasuredBioAssayData:1");
		
		Element bioDataValsAssn = new Element("BioDataValues_assn");

		Element bioDCube = new Element("BioDataCube");
		
		Element baDimRef = new Element("BioAssayDimension_assnref");
		Element baDimRef2 = new Element("BioAssayDimension_ref");
		baDimRef2.setAttribute("identifier", "BAD:MBA:" + this.bioAssayName);
		baDimRef.addContent(baDimRef2);
		bioDCube.addContent(baDimRef);
		
		Element qtDimRef = new Element("QuantitationTypeDimension_assnref");
		Element qtDimRef2 = new Element("QuantitationTypeDimension_ref");
		qtDimRef2.setAttribute("identifier", "QTD:1");
		qtDimRef.addContent(qtDimRef2);
		bioDCube.addContent(qtDimRef);

		Element dDElDimAssnref = new Element("DesignElementDimension_assnref");
		Element designElDimension = new Element("DesignElementDimension_ref");
		designElDimension.setAttribute("identifier", "DED:1");
		dDElDimAssnref.addContent(designElDimension);
		bioDCube.addContent(dDElDimAssnref);
		
		Element dataInternalAssn = new Element("DataInternal_assn");
		Element dataInternal = new Element("DataInternal");

		StringBuffer usbAValue = new StringBuffer(1000);


        // Channel 0's names and flag names are used for every channel.
        String[] valueNames = imageData.measures[0].names;
        String[] flagNames = imageData.measures[0].flagNames;

            System.out.println("flagNames.length="+flagNames.length+" snapshot.measures[0].flags[0].length"+imageData.measures[0].flags[0].length);
		int spotValueCount = 0;
		// Maps each shown position to its measure index; only channel 0's visibility is used.
		boolean[] shown = imageData.measures[0].getShown();
		int counter = 0;
		// Sized for all measures, but only the first counter slots are filled. For example, shown
		// {true,false,true} gives indices[0]=0, indices[1]=2 and counter=2.
		int[] indices = new int[valueNames.length];
		for (int i=0; i<shown.length; i++) {
			if (shown[i]==true) {
				indices[counter] = i;
				counter++;
			}
		}
		// tab-separated values: per feature, per channel the shown measures, then a cell digit, then the flags
		for (int i=0; i<featureIds.length; i++ ) {
			for (int j=0; j<imageData.images.length; j++) {
				for (int k=0; k<counter; k++) {
					// The first value gets no leading tab; every later value is preceded by one.
					if (spotValueCount != 0) {
						usbAValue.append("	");
					}
					// values and flags are indexed [measure or flag][spot]. With two shown
					// measures and one flag over two channels, each feature adds eight values.
					usbAValue.append("" + imageData.measures[j].values[indices[k]][i]);
                    spotValueCount++;
				}
				if (spotValueCount != 0) {
					usbAValue.append("	");
				}
				// Keeps the last decimal digit of the cell count, e.g. 12 gives 2; this reads
				// imageData.grid, not the snapshot field.
				usbAValue.append("" + (imageData.grid.getCellCount(i))%10);
				spotValueCount++;
				for (int k=0; k<flagNames.length; k++) {
					// A tab is always needed here because the cell digit has just been written.
					usbAValue.append("	");
					usbAValue.append("" + imageData.measures[j].flags[k][i]);
					spotValueCount++;
				}
			}
		}

        dataInternal.addContent(usbAValue.toString());
		dataInternalAssn.addContent(dataInternal);
		bioDCube.addContent(dataInternalAssn);

		bioDataValsAssn.addContent(bioDCube);
		
		bmAssay.addContent(bioDataValsAssn);

		bioDataVals.addContent(bmAssay);

		root.addContent(baDim);
		root.addContent(customDim);
		root.addContent(qtdAssnlist);
		root.addContent(bioDataVals);

		return root;
	}

	
	/**
	 * Each ref gets identifier "<category>:<value>" and the name at the same index, so
	 * categoryNames must be at least as long as identifierValues.
	 */
	private Element createAssnRefList (String name, String ref, String identifierCategory, String[] identifierValues, String[] categoryNames) {
		Element e = new Element(name + "_assnreflist");
		Element ref2;
		Element oe;
		for (int i=0; i<identifierValues.length; i++) {
			ref2 = new Element(ref+"_ref");
			ref2.setAttribute("identifier", identifierCategory + ":" + identifierValues[i]);
			ref2.setAttribute("name", categoryNames[i]);
			e.addContent(ref2);
		}
		return e;
	}


	/**
	 * Element i gets one attribute per pair categories[i][j] and values[i][j], so each values[i]
	 * must be at least as long as categories[i].
	 */
	private Element createAssnList (String name, String[] osTypes, String[][] categories, String[][] values) {
		Element e = new Element(name + "_assnlist");
		Element ref;
		Element os;
		for (int i=0; i<osTypes.length; i++) {
			ref = new Element(osTypes[i]);
			for (int j=0; j<categories[i].length; j++) {
				ref.setAttribute(categories[i][j], values[i][j]);
			}
			e.addContent(ref);
		}
		return e;
	}


	/**
	 * Ids take the form F:<block>.<row>.<col>. A change of meta-grid base offset or of cell start
	 * index opens a new block at row 1, column 1; otherwise the column advances and wraps to the
	 * next row after getColCount columns, so a 3-column cell runs 1.1, 1.2, 1.3, 2.1. The first
	 * spot stays in block 1 only when its base offset and start index are both 0; otherwise it
	 * opens block 2. A cell's spots must be consecutive to share a block.
	 */
	private void computeFeatureIds () {
		int startIndex = 1;
		int row = 1;
		int col = 0;
		int lastBaseOffset = 0;
		int lastStartRow = 0;
		StaggeredGrid mSubGrid = null;
		SubGrid subGrid = null;
		featureIds = new String[snapshot.getSpotCount()];
		for (int i=0; i<snapshot.getSpotCount(); i++) {
		
			mSubGrid = snapshot.getMetaGridForSpot(i);
			subGrid = snapshot.getSpotCell(i);

			if (mSubGrid.getBaseOffset() != lastBaseOffset) {
				lastBaseOffset = mSubGrid.getBaseOffset();
				lastStartRow = subGrid.getStartIndex();
				startIndex++;
				row = 1;
				col = 1;
			}
			else if (subGrid.getStartIndex() != lastStartRow) {
				lastStartRow = subGrid.getStartIndex();
				startIndex++;
				row = 1;
				col = 1;
			}
			else {
				col++;
				if (col > subGrid.getColCount()) {
					col = 1;
					row++;
				}
			}

			featureIds[i] = "F:" +startIndex + "." + row + "." + col;
		}
	}


	/**
	 * Returns "" for a spot with no gene ID.
	 */
	private String getFeatureLabel (int i) {
		 if (labels[i] != null) {
		 	return labels[i];
		 }
		 else {
		 	return "";
		 }
	}

}
