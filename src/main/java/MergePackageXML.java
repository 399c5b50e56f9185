/*
 * Ant task that merges the types and members of a source package manifest into a destination
 * manifest and rewrites the destination file. execute reads the API version property and parses
 * each file into a map from type name to a set of member names. It then adds the source entries
 * into the destination map and writes that map back out as XML at the destination path.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MergePackageXML extends Task {

	String srcPackageXmlDir = null;
	String despackageXmlDir = null;
	String packageXmlName = null;
	/**
	 * Set only by execute and read by createPackageXml, so calling createPackageXml on its own
	 * writes the text "null" as the version.
	 */
	String packageXmlVersion;

	public void setSrcPackageXmlDir(String packageUrl) {
		this.srcPackageXmlDir = packageUrl;
	}

	public void setDespackageXmlDir(String durl) {
		this.despackageXmlDir = durl;
	}

	public void execute() throws BuildException {
		Project project = getProject();
		// When the property is unset or empty, the version falls back to 35.0.
		packageXmlVersion = project.getProperty("packagexml.version");
		if (packageXmlVersion == null || packageXmlVersion.isEmpty()) {
			packageXmlVersion = "35.0";
		}
		// A path with no file parses to an empty map. A missing source therefore adds nothing, and
		// a missing destination yields a file holding only the source types.
		Map<String, Set<String>> srcPackageXMLMap = parseXML(srcPackageXmlDir);
		Map<String, Set<String>> desPackageXMLMap = parseXML(despackageXmlDir);
		mergeXML(srcPackageXMLMap, desPackageXMLMap);
		createPackageXml(desPackageXMLMap, despackageXmlDir);
	}

	public Map<String, Set<String>> parseXML(String packageXmlPath) {
		Map<String, Set<String>> deployMapPackageXml = new HashMap<String, Set<String>>();
		try {
			File inputFile = new File(packageXmlPath);
			if (inputFile.exists()) {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Any DOCTYPE makes the parse fail, and so the build.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				dbFactory.setXIncludeAware(false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(inputFile);
				doc.getDocumentElement().normalize();
				NodeList nList = doc.getElementsByTagName("types");
				String name = "";
				// getElementsByTagName searches all descendants. Repeated types blocks with the
				// same name share one set, and repeated members collapse because sets keep no
				// duplicates.
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;
						// A types element with no name child makes item(0) null and throws. The
						// catch then fails the build, so the destination is not overwritten.
						name = eElement.getElementsByTagName("name").item(0).getTextContent();
						if (!deployMapPackageXml.containsKey(name)) {
							deployMapPackageXml.put(name, new HashSet<String>());
						}

						NodeList memberList = eElement.getElementsByTagName("members");
						for (int temp2 = 0; temp2 < memberList.getLength(); temp2++) {
							deployMapPackageXml.get(name).add(memberList.item(temp2).getTextContent());
						}
					}
				}
				return deployMapPackageXml;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping every parse or configuration error in BuildException stops the Ant build at
			// this point.
			throw new BuildException(e);
		}
		return deployMapPackageXml;

	}

	/**
	 * Mutates the destination map in place. For example, source {ApexClass: A, B} and destination
	 * {ApexClass: B, C} give {ApexClass: A, B, C}. A type missing from the destination receives
	 * the source's own set object, not a copy.
	 */
	public void mergeXML(Map<String, Set<String>> srcPackageXMLMap, Map<String, Set<String>> desPackageXMLMap) {
		for (String type : srcPackageXMLMap.keySet()) {
			if (desPackageXMLMap.containsKey(type)) {
				for (String member : srcPackageXMLMap.get(type)) {
					desPackageXMLMap.get(type).add(member);
				}
			} else {
				desPackageXMLMap.put(type, srcPackageXMLMap.get(type));
			}
		}
	}

	public void createPackageXml(Map<String, Set<String>> desPackageXMLMap, String packageXmlUrl) throws BuildException {
		String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n";
		BufferedWriter output = null;
		try {
			// HashMap and HashSet give no fixed order, so types and members may come out in a
			// different order from run to run.
			for (String type : desPackageXMLMap.keySet()) {
				String oneType = "\t<types>\n";
				for (String member : desPackageXMLMap.get(type)) {
					// The ampersand is escaped first so the entities added next are not escaped
					// again. "a<b" becomes "a&lt;b", whereas escaping & last would turn it into
					// "a&amp;lt;b".
					oneType = oneType + "\t\t<members>" + member.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</members>" + "\n";
				}
				oneType = oneType + "\t\t<name>" + type.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</name>" + "\n";
				oneType = oneType + "\t</types>\n";
				xmlString = xmlString + oneType;
			}
			xmlString = xmlString + "\t<version>" + packageXmlVersion + "</version>" + "\n";
			xmlString = xmlString + "</Package>";
			// creates the parent directories; the directory made at the file path itself is removed below
			Path to = Paths.get(packageXmlUrl);
			if (!Files.exists(to)) {
				Files.createDirectories(to);
			}
			File file = new File(packageXmlUrl);
			// This removes either the previous manifest or the empty directory that
			// createDirectories just made at this path, so FileWriter can create a plain file.
			if (file.exists()) {
				file.delete();
			}
			output = new BufferedWriter(new FileWriter(file));
			output.write(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
			throw new BuildException(e);
		} finally {
			// A close failure is also raised as BuildException. If the try block had already
			// thrown, this exception replaces that one.
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new BuildException(e);
			}
		}
	}
}
