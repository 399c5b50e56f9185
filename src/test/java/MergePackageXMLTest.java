/*
 * JUnit tests that run the Ant build in example/build.xml to merge one Salesforce package manifest
 * into another. Each test writes XML files into a temporary folder with write and type, then calls
 * merge. merge runs the build's default target and reads back the destination file. The tests
 * check the merged types, the version written out, and what happens when the destination is
 * missing or malformed or the source is missing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MergePackageXMLTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mergesIntoExistingDestination() throws Exception {
		File src = write("src.xml", type("ApexClass", "B") + type("ApexPage", "Home"));
		File des = write("des.xml", type("ApexClass", "A") + type("CustomObject", "Account"));
		assertEquals("{ApexClass=[A, B], ApexPage=[Home], CustomObject=[Account]} 50.0", merge(src, des, "50.0"));
	}

	@Test
	public void unreadableDestinationFailsAndIsKept() throws Exception {
		File src = write("src.xml", type("ApexClass", "B"));
		// The second types element has no name, so the build must fail and must leave the
		// destination byte-for-byte unchanged.
		File des = write("des.xml", type("ApexClass", "A") + "<types><members>X</members></types>");
		byte[] before = Files.readAllBytes(des.toPath());
		try {
			merge(src, des, null);
			fail();
		} catch (BuildException e) {
			assertEquals(new String(before, "UTF-8"), new String(Files.readAllBytes(des.toPath()), "UTF-8"));
		}
	}

	@Test
	public void createsMissingDestination() throws Exception {
		File src = write("src.xml", type("ApexClass", "A"));
		assertEquals("{ApexClass=[A]} 35.0", merge(src, new File(folder.getRoot(), "new/dir/package.xml"), null));
	}

	@Test
	public void repeatedTypesAreJoinedAndEmptyVersionGivesDefault() throws Exception {
		File src = write("src.xml", type("ApexClass", "A") + type("ApexClass", "B"));
		// With version "" the property is set but empty, and the build must still fall back to
		// 35.0, as it does when version is null.
		assertEquals("{ApexClass=[A, B]} 35.0", merge(src, new File(folder.getRoot(), "des.xml"), ""));
	}

	@Test
	public void missingSourceLeavesDestination() throws Exception {
		File des = write("des.xml", type("ApexClass", "A"));
		assertEquals("{ApexClass=[A]} 35.0", merge(new File(folder.getRoot(), "none.xml"), des, null));
	}

	// runs example/build.xml and returns the written types, sorted, and the version
	String merge(File src, File des, String version) throws Exception {
		Project project = new Project();
		project.init();
		project.setUserProperty("src", src.getPath());
		project.setUserProperty("dest", des.getPath());
		// A null version leaves the property unset, so the build chooses the version itself.
		if (version != null) {
			project.setUserProperty("packagexml.version", version);
		}
		// The build file is resolved against the working directory, so the tests must run from the
		// project root.
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		project.executeTarget(project.getDefaultTarget());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(des);
		// Sorted maps and sets make the returned string independent of element order, so expected
		// strings can be written in alphabetical order.
		Map<String, Set<String>> types = new TreeMap<String, Set<String>>();
		NodeList nList = doc.getElementsByTagName("types");
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Element eElement = (Element) nList.item(temp);
			NodeList memberList = eElement.getElementsByTagName("members");
			Set<String> members = new TreeSet<String>();
			for (int temp2 = 0; temp2 < memberList.getLength(); temp2++) {
				members.add(memberList.item(temp2).getTextContent());
			}
			// put replaces any earlier entry with the same name, so [A, B] from two ApexClass
			// inputs shows the build wrote them as one types element.
			types.put(eElement.getElementsByTagName("name").item(0).getTextContent(), members);
		}
		return types + " " + doc.getElementsByTagName("version").item(0).getTextContent();
	}

	File write(String name, String types) throws Exception {
		File file = new File(folder.getRoot(), name);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">" + types + "<version>30.0</version></Package>";
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		return file;
	}

	String type(String name, String... members) {
		String oneType = "<types>";
		for (String member : members) {
			oneType = oneType + "<members>" + member + "</members>";
		}
		return oneType + "<name>" + name + "</name></types>";
	}
}
