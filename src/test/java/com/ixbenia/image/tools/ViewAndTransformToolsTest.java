/*
 * Builds an AffineViewPort with a ToolManager as its mouse tool, installs view and transform
 * tools, and drives them with mouse events dispatched to the viewport. It checks the resulting
 * view transform, the status text and the images' transforms. Each tool is switched on by calling
 * the Action that addTool returns. The first test resets the view transform between tools. The
 * second checks that a translation and a rotation each leave one undo step in the shared
 * UndoRedoManager, and that undo and redo restore the image transform.
 */
package com.ixbenia.image.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ViewportController;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.event.FlagEvent;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.util.ResourceLoader;
import com.ixbenia.void_.tool.RulerTool;
import com.ixbenia.void_.tool.ScrollTool;
import com.ixbenia.void_.tool.ToolManager;
import com.ixbenia.void_.tool.ZoomTool;

import ij.io.FileInfo;
import ij.io.TiffEncoder;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: the view tools (zoom, zoom rectangle, scroll, ruler, intensity) and the transform tools
 * (translate, rotate) installed in a ToolManager on an AffineViewPort, as ImageActions and
 * ViewportController install them, driven by mouse events dispatched to the viewport.
 */
class ViewAndTransformToolsTest {

	/**
	 * Shared by both tests; each one writes a.tif into it again.
	 */
	@TempDir
	static Path tmp;

	@BeforeAll
	static void icons() {
		// Tools and their actions are created only after this loader is in place.
		ResourceLoader.instance = new ResourceLoader("icons");
	}

	/**
	 * Goes through dispatchEvent, so the event reaches the ToolManager installed as the view's
	 * mouse tool; only a click carries a click count of 1.
	 */
	static void mouse(AffineViewPort view, int id, int x, int y) {
		view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y,
				id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, MouseEvent.BUTTON1));
	}

	/**
	 * A single point gives a press and release at the same spot, which the zoom and intensity
	 * checks use as a click.
	 */
	static void drag(AffineViewPort view, int[]... points) {
		mouse(view, MouseEvent.MOUSE_PRESSED, points[0][0], points[0][1]);
		for (int i = 1; i < points.length; i++)
			mouse(view, MouseEvent.MOUSE_DRAGGED, points[i][0], points[i][1]);
		int[] last = points[points.length - 1];
		mouse(view, MouseEvent.MOUSE_RELEASED, last[0], last[1]);
	}

	/**
	 * Maps a chart point to screen pixels through the view's current transform.
	 */
	static Point2D onScreen(AffineViewPort view, double x, double y) {
		return view.getTransform().transform(new Point2D.Double(x, y), null);
	}

	static ImageSet twoByTwoImage() throws Exception {
		FileInfo fi = new FileInfo();
		fi.fileType = FileInfo.GRAY8;
		fi.width = 2;
		fi.height = 2;
		fi.nImages = 1;
		fi.pixels = new byte[] {1, 2, 3, 4};
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp.resolve("a.tif").toFile()))) {
			new TiffEncoder(fi).write(out);
		}
		// Selects the only image, since the translate and rotate tools move the selected images.
		ImageSet set = new ImageSet(BaseRasterWarp.openAll(tmp.toString() + File.separator, "a.tif", null)[0]);
		set.getSelectionModel().setSelectionInterval(0, 0);
		return set;
	}

	@Test
	void viewToolsZoomScrollAndMeasure() throws Exception {
		AffineViewPort view = new AffineViewPort();
		view.setSize(400, 300);
		ToolManager tools = new ToolManager(view);
		view.setMouseTool(tools);
		StringBuilder status = new StringBuilder();
		ImageSet images = twoByTwoImage();
		Action zoom = tools.addTool(new ZoomTool(view), "Zoom");
		Action scroll = tools.addTool(new ScrollTool(view), "Scroll");
		Action ruler = tools.addTool(new RulerTool(view, s -> status.replace(0, status.length(), s)), "Ruler");
		Action intensity = tools.addTool(new IntensityTool(images, s -> status.replace(0, status.length(), s)), "Intensity");

		// a click with the zoom tool doubles the scale and keeps the clicked point under the mouse
		zoom.actionPerformed(null);
		drag(view, new int[] {100, 50});
		assertEquals(2, view.getTransform().getScaleX(), 1e-9);
		// Scale 2 about (100, 50) leaves that chart point at the same screen pixel.
		assertEquals(new Point2D.Double(100, 50), onScreen(view, 100, 50));

		// scrolling drags the content with the mouse
		view.applyTransform(new AffineTransform());
		scroll.actionPerformed(null);
		drag(view, new int[] {50, 50}, new int[] {60, 45}, new int[] {70, 40});
		// The drag moves 20 right and 10 up, taking chart point (50, 50) to screen (70, 40).
		assertEquals(new Point2D.Double(70, 40), onScreen(view, 50, 50));

		view.applyTransform(new AffineTransform());
		ruler.actionPerformed(null);
		drag(view, new int[] {10, 10}, new int[] {40, 50});
		// A 30 by 40 drag, so the distance is 50.
		assertTrue(status.toString().matches("dx:\\s+30\\.0\\s+dy:\\s+40\\.0\\s+distance:\\s+50\\.0\\s*"), status.toString());

		intensity.actionPerformed(null);
		drag(view, new int[] {1, 0});
		// Pixel (1, 0) of a.tif holds 2, the second of the bytes 1, 2, 3, 4.
		assertTrue(status.toString().matches("a\\.tif:\\s+2\\.0\\s*"), status.toString());

		// the overview's zoom rectangle fits the main view to the dragged rectangle
		AffineViewPort overview = new AffineViewPort();
		overview.setSize(200, 150);
		ViewportController.registerController(overview, view);
		mouse(overview, MouseEvent.MOUSE_PRESSED, 10, 20);
		Thread.sleep(300);
		mouse(overview, MouseEvent.MOUSE_DRAGGED, 110, 70);
		mouse(overview, MouseEvent.MOUSE_RELEASED, 110, 70);
		// The dragged 100 x 50 rectangle is fitted into the 400 x 300 view at the smaller factor,
		// 400 / 100 = 4 rather than 300 / 50 = 6. Its 200-pixel height is then centred with (300 -
		// 200) / 2 = 50 above it, as the next two checks show.
		assertEquals(4, view.getTransform().getScaleX(), 1e-9);
		assertEquals(new Point2D.Double(0, 50), onScreen(view, 10, 20));
		assertEquals(new Point2D.Double(400, 250), onScreen(view, 110, 70));
	}

	@Test
	void translateAndRotateMoveTheSelectedImagesAndUndoInOneStepEach() throws Exception {
		AffineViewPort view = new AffineViewPort();
		view.setSize(400, 300);
		ToolManager tools = new ToolManager(view);
		view.setMouseTool(tools);
		ImageSet images = twoByTwoImage();
		BaseRasterWarp image = images.getImage(0);
		UndoRedoManager history = UndoRedoManager.getInstance();
		List<FlagEvent> events = new ArrayList<>();
		// Collects every FlagEvent the image set sends, so the undo below can be shown to notify
		// observers.
		images.addObserver(events::add);

		// a drag and an arrow-key nudge make one undo step
		tools.addTool(new TranslateTool(images, view), "Translate Images").actionPerformed(null);
		drag(view, new int[] {10, 10}, new int[] {12, 9}, new int[] {15, 7});
		// AWT delivers keys only to a showing focus owner; the ToolManager's key listener is called as AWT would
		for (KeyListener l : view.getKeyListeners())
			l.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
		// The drag moves by (15 - 10, 7 - 10) = (5, -3) and the right arrow adds 1 in x.
		assertEquals(AffineTransform.getTranslateInstance(6, -3), image.getTransform());
		assertEquals("Undo Image Translation", history.getUndoAction().getValue(Action.NAME));
		events.clear();
		history.getUndoAction().actionPerformed(null);
		assertEquals(new AffineTransform(), image.getTransform());
		// the view hears of the undone transform
		assertTrue(events.stream().anyMatch(FlagEvent::isFlagOne));
		history.getRedoAction().actionPerformed(null);
		assertEquals(AffineTransform.getTranslateInstance(6, -3), image.getTransform());
		// Resets the image before rotating, so the rotation's undo can be checked against
		// identity.
		images.applyTransform(0, new AffineTransform());

		// a click sets the pivot; a press east of it released south of it turns the images a quarter
		tools.addTool(new RotateTool(images, view), "Rotate Images").actionPerformed(null);
		mouse(view, MouseEvent.MOUSE_CLICKED, 100, 100);
		drag(view, new int[] {200, 100}, new int[] {170, 170}, new int[] {100, 200});
		Point2D turned = image.getTransform().transform(new Point2D.Double(200, 100), null);
		assertEquals(100, turned.getX(), 1e-9);
		// Screen y grows downward, so turning east (200, 100) onto south about (100, 100) is a
		// quarter turn that sends (200, 100) to (100, 200).
		assertEquals(200, turned.getY(), 1e-9);
		assertEquals("Undo Image Rotation", history.getUndoAction().getValue(Action.NAME));
		history.getUndoAction().actionPerformed(null);
		assertEquals(new AffineTransform(), image.getTransform());
	}
}
