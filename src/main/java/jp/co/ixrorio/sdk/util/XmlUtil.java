/*
 * Parses XML bytes or streams into DOM documents, asking the parser to skip external entities and
 * external DTDs. It then reads values by a path of node names. A path starts with the name of the
 * node it is given, and each later name must match a child one level down. find returns the first
 * match depth-first; findList collects every match. getString and getInt build on find and fall
 * back to a default when the node, its value or the number is missing.
 */
package jp.co.ixrorio.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtil {

	/**
	 * DocumentBuilder is not thread-safe, so one XmlUtil should not parse on several threads at
	 * once.
	 */
	private final DocumentBuilder builder;

	public XmlUtil() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 外部エンティティ・外部DTDを読み込まない
		trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		this.builder = factory.newDocumentBuilder();
	}

	/**
	 * An unsupported feature leaves the parser's default in place instead of failing construction.
	 */
	private static void trySetFeature(DocumentBuilderFactory factory, String name, boolean value) {
		try {
			factory.setFeature(name, value);
		} catch (ParserConfigurationException e) {
			// 未対応のパーサではそのまま使う
		}
	}

	public Document getDocument(byte[] xml) throws SAXException, IOException {
		return getDocument(xml, 0, xml.length);
	}

	public Document getDocument(byte[] xml, int offset, int length) throws SAXException, IOException {
		return getDocument(new ByteArrayInputStream(xml, offset, length));
	}

	public Document getDocument(InputStream inputStream) throws SAXException, IOException {
		return builder.parse(inputStream);
	}

	public static String getString(String defaultValue, Document xml, String... path) {
		if (xml == null) return defaultValue;

		return getString(defaultValue, xml.getDocumentElement(), path);
	}

	public static String getString(String defaultValue, Node node, String... path) {
		if (node == null) return defaultValue;

		// getNodeValue() is null for element nodes, so a path usually ends at a text node, e.g.
		// {"root", "name", "#text"}.
		Node currentNode = find(node, path);
		if (currentNode != null) {
			String text = currentNode.getNodeValue();
			if (text != null) {
				return text;
			}
		}

		return defaultValue;
	}

	public static int getInt(int defaultValue, Document xml, String... path) {
		if (xml == null) return defaultValue;

		return getInt(defaultValue, xml.getDocumentElement(), path);
	}

	public static int getInt(int defaultValue, Node node, String... path) {
		// A missing node or non-numeric text both fall back; " 12" with a leading space fails
		// parseInt and returns defaultValue.
		String text = getString(null, node, path);
		if (text == null) return defaultValue;

		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Node find(Document xml, String... path) {
		if (xml == null) {
			throw new IllegalArgumentException("xml");
		}

		return find(xml.getDocumentElement(), path);
	}

	public static Node find(Node parent, String... path) {
		if (parent == null) {
			throw new IllegalArgumentException("node");
		}

		if (path == null || path.length == 0) {
			throw new IllegalArgumentException("path");
		}

		return find(parent, 0, path);
	}

	private static Node find(Node parent, int depth, String[] path) {
		// path[depth] names this node itself, so find(doc, "root", "item") returns root's first
		// child named item.
		if (!parent.getNodeName().equals(path[depth])) {
			return null;
		}

		int next = depth + 1;
		if (next == path.length) {
			return parent;
		}

		// Children are tried in order, and the first subtree holding a full match wins; later
		// siblings are not searched.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			Node currentNode = find(node, next, path);
			if (currentNode != null) {
				return currentNode;
			}
		}

		return null;
	}

	public static List<Node> findList(Document xml, String... path) {
		if (xml == null) {
			throw new IllegalArgumentException("xml");
		}

		return findList(xml.getDocumentElement(), path);
	}

	public static List<Node> findList(Node parent, String... path) {
		if (parent == null) {
			throw new IllegalArgumentException("node");
		}

		if (path == null) {
			throw new IllegalArgumentException("path");
		}


		return findList(parent, 0, path, new ArrayList<Node>());
	}

	private static List<Node> findList(Node parent, int depth, String[] path, List<Node> list) {
		if (!parent.getNodeName().equals(path[depth])) {
			return list;
		}

		int next = depth + 1;
		// Every node matching the full path is added, across all sibling branches, in document
		// order.
		if (next == path.length) {
			list.add(parent);
			return list;
		}

		try {
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {

				findList(node, next, path, list);
			}
		} catch (IndexOutOfBoundsException e) {
			// それまでに集めた結果を返す
		}

		return list;
	}

}
