/*
 * Turns one spot's FlagContext into a row of feature values with matching names. The constructor
 * fixes an ordered list of feature ids from its flags, always ending with the five donut, circle
 * and saturation features. computeScores and getNames both walk that list, so the i-th score
 * belongs to the i-th name. For each spot, computeScores gathers shape and region stats from
 * RegionStats and position features from offsetFeatures once, then picks each requested value by
 * id. Expected centres come from the coordinates array, looked up by the spot's absolute grid
 * index.
 */
package com.ixbenia.imagene.spot;

import app.intlist.IntArrayList;

import java.awt.geom.Point2D;

public class SpotFeatureExtractor implements Scorer {

  /**
   * Each id is also the index of its label in FEATURE_NAMES, so the two must stay in the same
   * order.
   */
  private static final int IGNORED_AREA = 0;
  private static final int SPOT_AREA = 1;
  private static final int IGNORED_MEDIAN = 2;
  private static final int AREA_TO_PERIMETER = 3;
  private static final int OPEN_PERIMETER = 4;
  private static final int POSITION_OFFSET = 5;
  private static final int OFFSET_X = 6;
  private static final int OFFSET_Y = 7;
  private static final int EXPECTED_X = 8;
  private static final int EXPECTED_Y = 9;
  private static final int X_COORD = 10;
  private static final int Y_COORD = 11;
  private static final int DIAMETER = 12;
  private static final int IF_DONUT = 13;
  private static final int SHAPE_REGULARITY_DONUT = 14;
  private static final int AREA_TO_PERIMETER_DONUT = 15;
  private static final int IF_DEFAULT_CIRCLE = 16;
  private static final int SATURATION = 17;

  private static final String[] FEATURE_NAMES =
          { "Ignored Area", "Spot Area", "Ignored Median", "Area To Perimeter",
            "Open Perimeter", "Position offset", "Offset X", "Offset Y", "Expected X",
            "Expected Y", "XCoord", "YCoord", "Diameter", "If Donut",
            "Shape Regularity Donut", "Area To Perimeter Donut",
            "If Default Circle", "Saturation"};


  /**
   * Row 0 is read as x and row 1 as y; each row needs an entry at every absolute spot index that
   * computeScores or spotDistance receives.
   */
  final float[][] coordinates;
  /**
   * The order of ids here is the order of output values, and it need not be numeric, for example
   * X_COORD comes before POSITION_OFFSET.
   */
  IntArrayList selectedFeatures = new IntArrayList();
  private float saturationThreshold;


  /**
   * Build list of enabled features according to the given flags.
   */


  public SpotFeatureExtractor(boolean ignoredArea, boolean spotArea,
                              boolean ignoredMedian, boolean areaToPerimeter,
                              boolean openPerimeter,
                              boolean withCoordinates,
                              boolean withOffsets, float[][] coordinates, float saturationThreshold) {
    // make list of enabled features according to configuration
    this.saturationThreshold=saturationThreshold;
    if (ignoredArea) {
      selectedFeatures.add(IGNORED_AREA);
    }

    if (spotArea) {
      selectedFeatures.add(SPOT_AREA);
    }

    if (ignoredMedian) {
      selectedFeatures.add(IGNORED_MEDIAN);
    }

    if (areaToPerimeter) {
      selectedFeatures.add(AREA_TO_PERIMETER);
    }

    if (openPerimeter) {
      selectedFeatures.add(OPEN_PERIMETER);
    }


    // With both coordinates and offsets enabled, output order is XCoord, YCoord, Diameter, then
    // the five offset features.
    if (withCoordinates) {
      selectedFeatures.add(X_COORD);
      selectedFeatures.add(Y_COORD);
      selectedFeatures.add(DIAMETER);
    }

    if (withOffsets) {
      selectedFeatures.add(POSITION_OFFSET);
      selectedFeatures.add(OFFSET_X);
      selectedFeatures.add(OFFSET_Y);
      selectedFeatures.add(EXPECTED_X);
      selectedFeatures.add(EXPECTED_Y);
    }

    // expected spot centres, indexed [axis][spot]
    this.coordinates = coordinates;


    // additional features

    selectedFeatures.add(IF_DONUT);
    selectedFeatures.add(SHAPE_REGULARITY_DONUT);
    selectedFeatures.add(AREA_TO_PERIMETER_DONUT);
    selectedFeatures.add(IF_DEFAULT_CIRCLE);
    selectedFeatures.add(SATURATION);
  }


  public float[] computeScores(FlagContext context) {
    // One slot per selected feature, filled in list order.
    float[] returnedValues = new float[selectedFeatures.getSize()];

    // compute stats related to shape of the spot
    RegionStats imageLevels = new RegionStats(context);
    // Slots 0 to 4 of the shape stats map one to one onto the first five feature ids.
    float[] objectData = imageLevels.computeShapeStats();

    // compute position offset and expected location for selected target spot
    float[] deviation = offsetFeatures(context);
    // Region stats may come back null; then If Donut reads 0 and the two donut shape features read
    // NaN.
    float[] axes = imageLevels.computeRegionStats();

    for (int i = 0; i < selectedFeatures.getSize(); i++) {
      switch (selectedFeatures.get(i)) {
        case IGNORED_AREA:
          returnedValues[i] = objectData[0];
          break;
        case SPOT_AREA:
          returnedValues[i] = objectData[1];
          break;
        case IGNORED_MEDIAN:
          returnedValues[i] = objectData[2];
          break;
        case AREA_TO_PERIMETER:
          returnedValues[i] = objectData[3];
          break;
        case OPEN_PERIMETER:
          returnedValues[i] = objectData[4];
          break;
        // The deviation array is not in id order: slot 0 is the distance, 1 and 2 the expected
        // point, 3 and 4 the offsets, 5 and 6 the actual point.
        case POSITION_OFFSET:
          returnedValues[i] = deviation[0];
          break;
        case OFFSET_X:
          returnedValues[i] = deviation[3];
          break;
        case OFFSET_Y:
          returnedValues[i] = deviation[4];
          break;
        case EXPECTED_X:
          returnedValues[i] = deviation[1];
          break;
        case EXPECTED_Y:
          returnedValues[i] = deviation[2];
          break;
        case X_COORD:
          returnedValues[i] = deviation[5];
          break;
        case Y_COORD:
          returnedValues[i] = deviation[6];
          break;
        case DIAMETER:
          // Doubles the location's size, for example a size of 4.5 gives 9.
          returnedValues[i] = (float) (2.0 * context.getLocation().getSize());
          break;
        case IF_DONUT:
          if (axes != null) {
            returnedValues[i] = axes[0];
          }
          else returnedValues[i] = 0;
          break;
        case SHAPE_REGULARITY_DONUT:
          if (axes != null) {
            returnedValues[i] = axes[1];
          }
          else {
            returnedValues[i] = Float.NaN;
          }
          break;
        case AREA_TO_PERIMETER_DONUT:
          if (axes != null) {
            returnedValues[i] = axes[2];
          }
          else {
            returnedValues[i] = Float.NaN;
          }
          break;
        case IF_DEFAULT_CIRCLE:
          // Encoded as 1 or 0 so the flag fits the float row.
          if (context.isFlagsValid()) {
            returnedValues[i] = 1;
          }
          else {
            returnedValues[i] = 0;
          }
          break;
        case SATURATION:
          // Passes the constructor's threshold to fractionEqualTo on the same region stats used
          // above.
          returnedValues[i] = imageLevels.fractionEqualTo(saturationThreshold);
          break;
      }

    }

    return returnedValues;
  }

  /**
   * Built from the same id list as computeScores, so each name lines up with its value.
   */
  public String[] getNames() {
    String[] names = new String[selectedFeatures.getSize()];
    for (int i = 0; i < names.length; i++) {
      names[i] = FEATURE_NAMES[selectedFeatures.get(i)];
    }

    return names;
  }

  private double featureNaN1(FlagContext calculator) {
    return Double.NaN;
  }

  public void prepare() {
  }

  private double featureNaN2(FlagContext calculator) {
    
    return Double.NaN;
  }

  private double featureNaN3(FlagContext calculator) {
    return Double.NaN;
  }


  private double featureNaN4(FlagContext calculator) {
    return Double.NaN;
  }



  /**
   * Returns the distance between the position of a spot's centre in the expected coordinates and
   * its actual centre.
   *
   * @param context the spot context.
   * @return the distance.
   */


  public double spotDistance(FlagContext context) {
    // Uses the untransformed expected centre, so the result equals slot 0 of offsetFeatures rather
    // than the transformed offsets.
    int i = context.getLocation().getAbsoluteIndex();

    return distance(coordinates[0][i], coordinates[1][i], (float) context.getLocation().getX(), (float) context.getLocation().getY());
  }

  /**
   * Compute distance of spot centre from expected location and offset coordinates using coordinates
   * of a spot.
   */
  private float[] offsetFeatures(FlagContext context) {
    // index of spot as laid out on grid
    int i = context.getLocation().getAbsoluteIndex();

    float[] values = new float[7];
    // Untransformed distance; it can differ from the length of the offset vector when the
    // transform scales or skews.
    values[0] = distance(coordinates[0][i], coordinates[1][i], (float) context.getLocation().getX(), (float) context.getLocation().getY());


    //// position offset ////

    // expected centre, according to the context's transform
    Point2D.Double p = new Point2D.Double(coordinates[0][i], coordinates[1][i]);
    Point2D transformedP = context.getTransform().transform(p, null);

    // actual centre of spot, transformed
    Point2D.Double t = new Point2D.Double(context.getLocation().getX(), context.getLocation().getY());
    Point2D transformedT = context.getTransform().transform(t, null);

    // (EXPECTED_X, EXPECTED_Y) = point in expected grid coords.
    values[1] = (float) transformedP.getX();
    values[2] = (float) transformedP.getY();

    // (X_COORD, Y_COORD) = transformed actual centre
    values[5] = (float) transformedT.getX();
    values[6] = (float) transformedT.getY();

    // Offsets are actual minus expected in transformed space, for example expected (10, 20) and
    // actual (12, 17) give (2, -3).
    values[3] = values[5] - values[1];
    values[4] = values[6] - values[2];
    return values;
  }

  /**
   * Tiny static function to compute Euclidean distance between points (x1, y1) and (x2, y2).
   */
  private static final float distance(float x1, float y1, float x2, float y2) {
    // Computed in float, for example (0, 0) to (3, 4) gives 5.
    return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
  }


}
