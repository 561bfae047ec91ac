package com.ixbenia.imagene.spot;

import com.ixbenia.analysis.AnalysisException;
import com.ixbenia.core.CutoffException;
import com.ixbenia.exceptions.MeasureException;
import com.ixbenia.grid.Grid;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imaging.config.ImageConfig;

/**
 * Quantifies a session: segments and measures every spot of the session's grid on every image,
 * then computes the quality flags, and leaves the result in output (or the error in failure)
 * before calling finish. Subclasses report progress (onStep), decide cancellation (isCancelled)
 * and take the result (finish).
 */
public abstract class QuantificationTask implements Runnable {

    /**
     * Thrown inside the run when isCancelled turns true; left in failure.
     */
    public static class CancelledError extends Error {
        public CancelledError() {
            super("Quantification cancelled");
        }
    }

    protected DataSession source;
    protected Snapshot output;
    protected Throwable failure;

    private final FlagRule segmenter;
    private final Scorer scorer;
    private final int chunkSize;

    /**
     * The segmenter and the measures are chosen from the session's config: the composite
     * threshold segmenter when isAutoSegmentation, else the fixed ring with cutoffs.
     */
    public QuantificationTask(DataSession session) throws AnalysisException {
        this.source = session;
        ImageConfig config = session.getSource();
        Grid grid = session.getGrid();
        // Both checks run before anything else, so getImage(0) below has an image to read and
        // chunkSize is at least 1.
        if (session.getImageData().size() == 0) {
            throw new AnalysisException("No image to quantify");
        }
        if (grid.getSpotCount() == 0) {
            throw new AnalysisException("No grid to quantify");
        }
        try {
            if (config.isAutoSegmentation()) {
                segmenter = new ThresholdSegmenter(new RingMask(config.getBackgroundBuffer(), config.getBackgroundWidth()));
            } else {
                segmenter = new CutoffFilter((float)config.getBackgroundBuffer(), (float)config.getBackgroundWidth(),
                        (float)config.getSignalLow(), (float)config.getSignalHigh(),
                        (float)config.getBackgroundLow(), (float)config.getBackgroundHigh());
            }
        } catch (CutoffException e) {
            // The cutoff filter's failure is rewrapped with its message and cause, so callers see
            // only AnalysisException for a bad config.
            throw new AnalysisException(e.getMessage(), e);
        }
        // The basic signal/background measures, then the shape, position and saturation
        // features the quality flags read; the expected positions are fitted from the grid and a
        // pixel at the top of the first image's value table counts as saturated.
        double[] levels = session.getImageData().getImage(0).getValues();
        scorer = new CompositeScorer(new Scorer[] {
                new BasicMeasurements(config.isMeanEnabled(), config.isMedianEnabled(), config.isModeEnabled(),
                        config.isAreaEnabled(), config.isTotalEnabled(), config.isStdevEnabled(), true, 0),
                new SpotFeatureExtractor(config.isIgnoredAreaEnabled(), config.isSpotAreaEnabled(),
                        config.isIgnoredMedianEnabled(), config.isAreaToPerimeterEnabled(),
                        config.isOpenPerimeterEnabled(), true, config.isPositionOffsetEnabled(),
                        SpotFeatures.buildFitTable(session), (float) levels[levels.length - 1]) });
        // One step per spot per image. For example, 3 images and 400 spots give 1200 steps here
        // and 2400 for getBufferSize.
        chunkSize = session.getImageData().size() * grid.getSpotCount();
    }

    /**
     * Steps of the whole run: the spot measures, then as many quality steps.
     */
    public int getBufferSize() {
        return 2 * chunkSize;
    }

    /**
     * Steps of the first phase, the spot measures.
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * By default the run is never cancelled.
     */
    protected boolean isCancelled() {
        return false;
    }

    /**
     * Each call reports one step, so the total over a run reaches getBufferSize when nothing
     * fails.
     */
    protected void onStep(int nQuantified) {
    }

    protected void finish() {
    }

    public void run() {
        try {
            ImageSet images = source.getImageData();
            Grid grid = source.getGrid();
            ImageConfig config = source.getSource();

            Measurer measurer = new Measurer(images, grid, segmenter, scorer, config);
            float[][][] measures = measurer.getMeasures();
            // Feature indices are mapped from the measure names before the flags are built and
            // scored.
            SpotFeatures.mapFeatureIndices(measurer.getMeasureNames());

            // The spot names are the gene IDs, which the control types are matched against.
            SpotQualityFlags flags = new SpotQualityFlags(source, measures,
                    measurer.getMeasureNames(), measurer.objectNames);
            // The scorer fills the quality measurement slots the flags read, one step per spot
            // and image.
            SpotScorer.scoreAll(grid, flags, new Runnable() {
                public void run() {
                    // Cancellation is checked before progress is reported, so a cancelled run
                    // reports no further step. The CancelledError leaves scoreAll and lands in the
                    // catch below.
                    checkCancelled();
                    onStep(1);
                }
            });
            grid.setRenderer(flags);
            measurer.writeResults();

            output = new Snapshot(images, grid, flags, config, false);
        } catch (Throwable t) {
            failure = t;
        }
        // finish runs exactly once per run, on the thread that called run, with either output or
        // failure set.
        finish();
    }

    private void checkCancelled() {
        if (isCancelled()) {
            // CancelledError extends Error, so it passes through code that catches only Exception.
            throw new CancelledError();
        }
    }

    /**
     * Counts each measured spot as one step and stops the run when cancelled.
     */
    private class Measurer extends AbstractMeasurer {
        Measurer(ImageSet images, Grid grid, FlagRule segmenter, Scorer scorer, ImageConfig config) throws MeasureException {
            super(images, grid, segmenter, scorer, config);
        }

        @Override
        protected void onMeasured() {
            // Cancellation is checked once per measured spot, before the step is counted.
            checkCancelled();
            onStep(1);
        }
    }
}
