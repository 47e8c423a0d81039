package org.topbraid.grddl.graphstore;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.topbraid.javax.util.PreferencesUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

/**
 * Stand-in for the host application's GRDDL graph store: builds the graph that GRDDL gives for
 * the properties of a .grddl file. JTidy turns HTML into XHTML, the JDK runs the XSLTs and Jena
 * reads their RDF/XML output.
 */
public class GRDDLGraphStore {

	private static final String DATA_VIEW = "http://www.w3.org/2003/g/data-view";

	/**
	 * With Localized GRDDL on and XSLTs listed, those are applied (after tidying if asked), and the
	 * document's own transformations only when parseLocal is set; otherwise only its own ones.
	 */
	public static Graph load(Properties properties) throws Exception {
		URL url = new URL(properties.getProperty("grddlURL"));
		byte[] bytes;
		try (InputStream in = url.openStream()) {
			bytes = in.readAllBytes();
		}
		List<String> xslts = PreferencesUtil.getValues(properties, "xslt");
		boolean local = "true".equals(properties.getProperty("enableLocal")) && !xslts.isEmpty();
		if (local && "true".equals(properties.getProperty("tidy"))) {
			bytes = tidy(bytes);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes), url.toString());
		Model model = ModelFactory.createDefaultModel();
		if (local) {
			for (String xslt : xslts) {
				transform(new URL(xslt), document, url, model);
			}
		}
		if (!local || "true".equals(properties.getProperty("parseLocal"))) {
			for (String href : getTransformations(document)) {
				transform(new URL(url, href), document, url, model);
			}
		}
		return model.getGraph();
	}

	/**
	 * GRDDL's own transformations of the document: in XHTML with the data-view profile, the links
	 * with rel "transformation"; in other XML, the root's grddl:transformation list.
	 */
	private static List<String> getTransformations(Document document) {
		Element root = document.getDocumentElement();
		if (!"html".equals(root.getLocalName())) {
			return tokens(root.getAttributeNS(DATA_VIEW + "#", "transformation"));
		}
		List<String> hrefs = new ArrayList<String>();
		Element head = (Element) root.getElementsByTagNameNS("*", "head").item(0);
		if (head != null && tokens(head.getAttribute("profile")).contains(DATA_VIEW)) {
			NodeList links = head.getElementsByTagNameNS("*", "link");
			for (int i = 0; i < links.getLength(); i++) {
				Element link = (Element) links.item(i);
				if (tokens(link.getAttribute("rel")).contains("transformation")) {
					hrefs.add(link.getAttribute("href"));
				}
			}
		}
		return hrefs;
	}

	/**
	 * The words of a space-separated list.
	 */
	private static List<String> tokens(String list) {
		String trimmed = list.trim();
		return trimmed.isEmpty() ? List.of() : Arrays.asList(trimmed.split("\\s+"));
	}

	private static byte[] tidy(byte[] html) {
		Tidy tidy = new Tidy();
		tidy.setXHTML(true);
		tidy.setDocType("omit");
		tidy.setNumEntities(true);
		tidy.setInputEncoding("UTF-8");
		tidy.setOutputEncoding("UTF-8");
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tidy.parse(new ByteArrayInputStream(html), out);
		return out.toByteArray();
	}

	/**
	 * Applies the XSLT at xslt to the document and adds the RDF/XML it gives to the model.
	 */
	private static void transform(URL xslt, Document document, URL url, Model model) throws Exception {
		ByteArrayOutputStream rdf = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer(new StreamSource(xslt.toString()))
			.transform(new DOMSource(document, url.toString()), new StreamResult(rdf));
		model.read(new ByteArrayInputStream(rdf.toByteArray()), url.toString());
	}
}
