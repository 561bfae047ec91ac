package com.ixbenia.imagene.spot;

import com.ixbenia.imagene.DataSession;

/** Runs the quantification on a session as MeasureAction's worker does and returns its snapshot. */
class SampleRun {
	static Snapshot quantify(DataSession session) throws Exception {
		QuantificationTask task = new QuantificationTask(session) { };
		task.run();
		if (task.failure != null)
			throw new Exception(task.failure);
		return task.output;
	}
}
