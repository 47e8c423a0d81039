package org.draberel.ui.wizards;

import org.draberel.core.CorePlugin;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * An import wizard that writes into the container selected in the workbench: the selected
 * project or folder, or the folder that holds a selected file.
 */
public abstract class AbstractImportWizard extends Wizard implements IImportWizard {

	private IContainer targetContainer;

	protected abstract void addPages(IContainer container);

	public void addPages() {
		if (targetContainer == null) {
			CorePlugin.showUserError("Please select a project or folder first.");
		}
		else {
			addPages(targetContainer);
		}
	}

	public IContainer getTargetContainer() {
		return targetContainer;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		IResource resource = Adapters.adapt(selection.getFirstElement(), IResource.class);
		if (resource instanceof IFile) {
			resource = resource.getParent();
		}
		if (resource instanceof IContainer) {
			targetContainer = (IContainer) resource;
		}
	}
}
