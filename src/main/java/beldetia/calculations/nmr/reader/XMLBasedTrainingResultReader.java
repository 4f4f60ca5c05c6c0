package beldetia.calculations.nmr.reader;

import beldetia.calculations.nmr.clustering.AbstractCluster;
import beldetia.calculations.nmr.clustering.ClusterFactory;
import beldetia.calculations.nmr.clustering.TreeNode;
import beldetia.calculations.training.TrainingModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Read the training data from a XML file.
 */
public class XMLBasedTrainingResultReader<T> {

	/**
	 * Cluster-TreeNode pairs.
	 */
	private Map<AbstractCluster<T>, TreeNode<T, double[]>> coefficientMap;


	/**
	 * SAX handler class for the XML file, which contains the training data.
	 */
	private class SAXHandler extends DefaultHandler {

		final TrainingModel<T> model;

		AbstractCluster<T> cluster;

		/**
		 * The root node of the tree.
		 */
		TreeNode<T, double[]> rootNode;

		/**
		 * The recently used node in the recursive tree creation.
		 */
		TreeNode<T, double[]> treeNode;


		public SAXHandler(final TrainingModel<T> model) {
			super();

			this.model = model;
		}


		/**
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {

			// Any element whose name contains "Cluster" sets the cluster used by the next "entry"
			// end, and ClusterFactory picks the type by that name.
			if (qName != null && qName.indexOf("Cluster") > -1) {
				cluster = ClusterFactory.createCluster(qName);
				cluster.setCentrum(Double.parseDouble(attributes.getValue("centrum")));
				cluster.setSize(Integer.parseInt(attributes.getValue("size")));
			}
			else if ("TreeNode".equalsIgnoreCase(qName)) {
				// A TreeNode element starts a new tree and resets the cursor to the root.
				rootNode = readNode(attributes);
				treeNode = rootNode;
			}
			else if ("LeftNode".equalsIgnoreCase(qName)) {
				final TreeNode<T, double[]> node = readNode(attributes);
				// Each child node is attached to the current cursor, and the cursor then goes down
				// to it; endElement moves it back up through getParentNode.
				treeNode.setLeftNode(node);
				treeNode = node;
			}
			else if ("RightNode".equalsIgnoreCase(qName)) {
				final TreeNode<T, double[]> node = readNode(attributes);
				treeNode.setRightNode(node);
				treeNode = node;
			}

		}// for startElement()


		/**
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(final String uri, final String localName, final String qName)
			throws SAXException {

			if ("entry".equalsIgnoreCase(qName)) {
				// Each entry maps the last cluster read to the last tree read, so both must appear
				// inside the entry before it ends.
				coefficientMap.put(cluster, rootNode);
			}

			if ("LeftNode".equalsIgnoreCase(qName) || "RightNode".equalsIgnoreCase(qName)) {
				treeNode = treeNode.getParentNode();
			}

		}// for end element()

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
		 */
		@Override
		public void startDocument() throws SAXException {
			// A fresh map is made for every parse, so a reused reader never returns entries from
			// an earlier input.
			coefficientMap = new Hashtable<AbstractCluster<T>, TreeNode<T, double[]>>();
		}


		/**
		 * Generate a node representation from the XML attributes.
		 */
		private TreeNode<T, double[]> readNode(final Attributes attributes) {
			int index = attributes.getIndex("cutIndex");
			// A missing cutIndex or cutValue becomes -1.
			final int cutIndex = index < 0 ? -1 : Integer.parseInt(attributes.getValue(index));

			index = attributes.getIndex("cutValue");
			final double cutValue = index < 0 ? -1 : Double.parseDouble(attributes.getValue(index));

			final TreeNode<T, double[]> treeNode = new TreeNode<T, double[]>(model, cutIndex, cutValue);

			// A node without a cut value is a leaf carrying the regression data.
			if (index < 0) {
				index = attributes.getIndex("constant");
				final double constant = index < 0 ? -1 : Double.parseDouble(attributes.getValue(index));

				index = attributes.getIndex("coefficient");
				final double[] coefficient = stringToArray(attributes.getValue(index));

				treeNode.setConstant(constant);
				treeNode.setCoefficient(coefficient);
			}

			return treeNode;
		}


	}// for SAXHandler()


	/**
	 * Read the training data from an XML file.
	 */
	public Map<AbstractCluster<T>, TreeNode<T, double[]>> read(final InputStream inputStream,
		final TrainingModel<T> model) {

		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// These features stop the parser from loading external entities and DTDs while it
			// parses.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final SAXParser parser = factory.newSAXParser();
			parser.parse(inputStream, new SAXHandler(model));

		}
		catch (SAXException e) {
			// Any parse or I/O failure makes read return null, not a partial map.
			coefficientMap = null;
		}
		catch (ParserConfigurationException e) {
			coefficientMap = null;
		}
		catch (IOException e) {
			coefficientMap = null;
		}

		return coefficientMap;
	}// read()


	/**
	 * Parse a string used to represent an array, e.g. "[1.5;(3);2.0]", where "(n)"
	 * stands for n zeros.
	 * If the string is not enclosed in brackets, null will be returned.
	 */
	private static double[] stringToArray(final String arrayString) {
		// The string must be non-empty, or charAt(0) throws.
		if (arrayString.charAt(0) == '[' && arrayString.endsWith("]")) {
			final String[] strings = arrayString.substring(1, arrayString.length() - 1).split(";");

			final List<Double> doubles = new ArrayList<Double>();
			for (int i = 0; i < strings.length; i++) {
				if (strings[i].startsWith("(") && strings[i].endsWith(")")) {
					strings[i] = strings[i].substring(1, strings[i].length() - 1);
					// "(n)" adds n zeros, e.g. "[1.5;(3);2.0]" gives 1.5, 0, 0, 0, 2.0. A count of
					// zero or less adds nothing.
					final int countOf0 = Integer.valueOf(strings[i]);
					for (int j = 0; j < countOf0; j++) {
						doubles.add(Double.valueOf(0));
					}
				}
				else {
					doubles.add(Double.valueOf(Double.parseDouble(strings[i])));
				}
			}

			final double[] array = new double[doubles.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = doubles.remove(0).doubleValue();
			}

			return array;
		}

		return null;
	}// stringToArray()

}
