/*
 * Builds a GRDDL connection file from the settings gathered on a single GRDDLWizardPage. On finish
 * it checks the platform status, asks before overwriting an existing target file, and loads the
 * page's Properties through GRDDLGraphStore to confirm that they produce RDF. Only a non-empty
 * graph leads to the properties being written into the target container. Any exception during
 * loading or writing ends in an error dialog, and the wizard stays open.
 */
package org.draberel.grddl.wizard;

import com.hp.hpl.jena.graph.Graph;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.topbraid.core.TBPlugin;
import org.topbraid.grddl.graphstore.GRDDLGraphStore;
import org.draberel.core.CorePlugin;
import org.draberel.ui.dialogs.Dialogs;
import org.draberel.ui.wizards.AbstractImportWizard;

/**
 * A Wizard for creating a GRDDL configuration file.
 * 
 */
public class GRDDLWizard extends AbstractImportWizard {

	private GRDDLWizardPage page;

	protected void addPages(IContainer container) {
		page = new GRDDLWizardPage(container);
		addPage(page);
	}

	public boolean performFinish() {
		if (!TBPlugin.hasValidStatusAndNotify()) {
			return false;
		}
		
		String fileName = page.getFileName();
		IFile file = getTargetContainer().getFile(new Path(fileName));
		// Declining the overwrite prompt returns false, so the wizard stays open and the existing
		// file is untouched.
		if(file.exists() && !Dialogs.confirm(getShell(), "The file " + fileName + " already exists.\nWould you like to overwrite it?")) {
			return false;
		}
		
		Properties properties = page.getProperties();
		String url = properties.getProperty("grddlURL");
		try {
			String baseURI = properties.getProperty("BaseURI");
			Graph graph = GRDDLGraphStore.load(properties);
			// An empty graph means the source yielded no triples; nothing is written in that case.
			if (graph.isEmpty()) {
				CorePlugin.showUserError("The file at " + url + "\ndoes not seem to contain any GRDDL data or be transformed.");
				return false;
			}
		
			try (OutputStream os = new FileOutputStream(file.getRawLocation().toFile())) {
				properties.store(os, "GRDDL data source connection metadata for TopBraid Composer");
			}
			// The file was written through java.io rather than the workspace API, so this refresh
			// (depth 0, the file only) lets the workspace see it.
			file.refreshLocal(0, null);

			CorePlugin.showSuccess(getShell(),
				"Import successful",
				"The URL " + url + "\n" + 
				"has been verified to contain GRDDL data or be transformed\n" + 
				"using Localized GRDDL." + 
				"\n" + "The file " + fileName + " acts as a placeholder for the RDF\n" +
				"data in this URL.  You can import this virtual graph using\n" +
				baseURI);
			return true;
		}
		catch (Exception ex) {
			String error = null;
			// Every exception other than MalformedURLException, whether it came from loading or
			// from writing, gets the write message.
			if (ex instanceof MalformedURLException) {
				error = "Malformed URL of the data source " + url;
			}
			else {
				error = "Could not write to " + fileName;
			}
			CorePlugin.showUserError(error, ex);
			return false;
		}
	}
}
