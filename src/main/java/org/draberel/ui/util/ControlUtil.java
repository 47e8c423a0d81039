package org.draberel.ui.util;

import org.eclipse.swt.widgets.Combo;

/**
 * Helpers for SWT controls.
 */
public class ControlUtil {

	/**
	 * Runs the runnable whenever the text of the combo changes, typed or picked from its list.
	 */
	public static void addComboChangeListener(Combo combo, Runnable runnable) {
		combo.addModifyListener(e -> runnable.run());
	}
}
