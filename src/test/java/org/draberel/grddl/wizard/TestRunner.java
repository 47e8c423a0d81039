package org.draberel.grddl.wizard;

import org.eclipse.ui.IStartup;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs the tests once the workbench has started, then ends the process with their outcome.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		JUnitCore core = new JUnitCore();
		core.addListener(new TextListener(System.out));
		Result result = core.run(GRDDLWizardTest.class);
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
