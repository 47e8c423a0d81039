package org.draberel.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page laid out as a two-column grid: each labelled field shares its row with its label.
 * Subclasses fill the grid and say what is wrong with the page's state.
 */
public abstract class AbstractWizardPage extends WizardPage {

	private Composite composite;

	protected AbstractWizardPage(String title) {
		super(title, title, null);
	}

	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		fillComposite(composite);
		setControl(composite);
	}

	protected Combo createCombo(String label, int style) {
		new Label(composite, SWT.NONE).setText(label);
		Combo combo = new Combo(composite, style);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return combo;
	}

	/**
	 * Spans both columns, so it also ends a row that holds a single control.
	 */
	protected void createEmptyRow() {
		new Label(composite, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	/**
	 * @return the message of what is wrong with the page, or null when it is complete
	 */
	protected abstract String createErrorMessage();

	protected Text createText(String label) {
		new Label(composite, SWT.NONE).setText(label);
		Text text = new Text(composite, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.addModifyListener(e -> updateStatus());
		return text;
	}

	protected abstract void fillComposite(Composite composite);

	protected void updateStatus() {
		String message = createErrorMessage();
		setErrorMessage(message);
		setPageComplete(message == null);
	}
}
