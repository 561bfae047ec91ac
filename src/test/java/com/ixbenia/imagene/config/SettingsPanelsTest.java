/*
 * Builds the statistics, segmentation and normalization settings panels on fresh ImageConfig
 * instances and drives their controls. Each test checks that an edit lands in the config and,
 * where shown, that a config change flows back to the control. Controls are reached by label text
 * through SwingDriver or by private field name through reflection, so renaming those fields breaks
 * these tests.
 */
package com.ixbenia.imagene.config;

import static org.junit.jupiter.api.Assertions.*;

import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.swing.ValueTextField;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

import harness.SwingDriver;

/** The settings tabs write into the ImageConfig they are built on, one test per kind of binding. */
class SettingsPanelsTest {

	/**
	 * getDeclaredField looks only at the panel's own class, not its superclasses, and throws
	 * NoSuchFieldException when the name does not match.
	 */
	private static Object field(Object panel, String name) throws Exception {
		Field f = panel.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(panel);
	}

	/**
	 * Looks a check box up through SwingDriver by its exact label text.
	 */
	private static JCheckBox checkBox(Container c, String text) {
		return SwingDriver.find(c, JCheckBox.class, box -> text.equals(box.getText()));
	}

	@Test
	void checkBoxEditsFlagAndDefaultRestoresIt() {
		ImageConfig config = new ImageConfig();
		StatisticsSelectionPanel panel = new StatisticsSelectionPanel(config);
		JCheckBox mean = checkBox(panel, "Mean");
		// Mean starts ticked, as the reset below shows, so one click clears the mean flag.
		mean.doClick();
		assertFalse(config.isMeanEnabled());
		// What the Default button does: copy a fresh config into the bound one.
		config.copyFrom(new ImageConfig());
		// The box follows the config without being clicked, so the binding also runs from model to
		// view.
		assertTrue(mean.isSelected());
	}

	@Test
	void sliderEditsFraction() throws Exception {
		ImageConfig config = new ImageConfig();
		SegmentationPanel panel = new SegmentationPanel(config);
		((JSlider) field(panel, "signalHighSlider")).setValue(80);
		assertEquals(0.8, config.getSignalHigh(), 1e-9);
		((JSlider) field(panel, "signalLowSlider")).setValue(29);
		// The label beside the low slider shows the slider value with a percent sign.
		assertEquals("29%", ((JLabel) field(panel, "signalLowValueLabel")).getText());
	}

	@Test
	void textFieldEditsValueAndRefusesText() throws Exception {
		ImageConfig config = new ImageConfig();
		SegmentationPanel panel = new SegmentationPanel(config);
		ValueTextField buffer = (ValueTextField) field(panel, "bufferField");
		buffer.setText("7.5");
		buffer.postActionEvent();
		assertEquals(7.5, config.getBackgroundBuffer());
		// Text that is not a number leaves the stored value at 7.5, and the field goes back to
		// showing it.
		buffer.setText("wide");
		buffer.postActionEvent();
		assertEquals(7.5, config.getBackgroundBuffer());
		assertEquals("7.5", buffer.getText());
		// Setting the model directly updates the field, which shows the double as Java prints it,
		// 3.0.
		config.getBackgroundBufferModel().setValue(3.);
		assertEquals("3.0", buffer.getText());
	}

	@Test
	void comboSelectsBackgroundCorrection() throws Exception {
		ImageConfig config = new ImageConfig();
		NormalizationOptionsPanel panel = new NormalizationOptionsPanel(config);
		((JComboBox) field(panel, "correctionMethodCombo")).setSelectedIndex(1);
		assertEquals("Local", config.getBackgroundScopeName());
		assertTrue(((Component) field(panel, "slidingWindowBox")).isVisible());
	}
}
