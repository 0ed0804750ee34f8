/*
 * Parses XML text into a DOM and offers small lookups over a node's direct children: all children
 * with a tag, exactly one child with a tag, the joined text of a node, and an attribute value.
 * parseResponse applies these to a RESPONSES element and reduces it to a status string, an
 * optional error message and the single RESPONSE node. Parse failures yield null rather than an
 * exception, so callers must check the root before using it.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class GNDOM {
    // package-private
    static Node parseDOM(String xml) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs and entity expansion where the parser supports it
        try {
            // DOCTYPE declarations are refused when the parser supports this feature. A parser
            // without it throws ParserConfigurationException, which is ignored, and parsing still
            // goes ahead.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder;
        Document dom;
        Element root = null;
        // Any parse, IO or configuration error leaves root null, and null is returned.
        try {
            builder = factory.newDocumentBuilder();
            dom = builder.parse(new InputSource(new StringReader(xml)));
            root = dom.getDocumentElement();
        } catch (SAXException e) {
        } catch (IOException e) {
        } catch (ParserConfigurationException e) {
        }
        return root;
    }

    // package-private
    static ArrayList<Node> childNodesNamed(Node parentNode, String tagname) {
        GNAssert.Assert(parentNode != null, "parent node is null");
        GNAssert.Assert(tagname != null && tagname.length() > 0, "tagname is null");
        ArrayList<Node> nodes = new ArrayList<Node>();
        NodeList children = parentNode.getChildNodes();
        // Only direct children are examined, not deeper descendants; no match gives an empty list.
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            String nodeName = childNode.getNodeName();
            if (nodeName.equals(tagname)) {
                nodes.add(childNode);
            }
        }
        return nodes;
    }

    // package-private
    static Node singleChildNodeNamed(Node parentNode, String tagname) {
        GNAssert.Assert(parentNode != null, "parent node is null");
        GNAssert.Assert(tagname != null && tagname.length() > 0, "tagname is null");
        Node node = null;
        NodeList children = parentNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            String nodeName = childNode.getNodeName();
            if (nodeName.equals(tagname)) {
                // Exactly one child may match: a second match, or none at all, fails an assertion.
                GNAssert.Assert(node == null, "node with same tagname appears more than once");
                node = childNode;
            }
        }
        GNAssert.Assert(node != null, "node with tagname not found");
        return node;
    }

    // package-private
    static String getNodeValue(Node node) {
        String retval;
        NodeList children = node.getChildNodes();
        int numChildren = children.getLength();
        if (numChildren == 0) {
            retval = null;

        } else if (numChildren == 1) {
            retval = node.getFirstChild().getNodeValue();

        } else {
            // The node may include embedded tags, whose getNodeValue() is null.
            // This iterates over all the children, aggregating the string value of all the children
            StringBuilder builder = new StringBuilder(256);
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                // getNodeValue() returns null if there is no value
                String childValue = childNode.getNodeValue();
                // builder.append(null) stores the string "null", which is not what is desired.
                if (childValue != null) {
                    builder.append(childValue);
                }
            }
            // E.g. <A>x<B/>y</A> has three children; the B element's value is null and is skipped,
            // so the result is "xy".
            retval = builder.toString();
        }
        return retval;
    }

    // package-private
    static String singleChildNodeValue(Node parentNode, String tagname) {
        Node node = singleChildNodeNamed(parentNode, tagname);
        return getNodeValue(node);
    }

    static String optionalSingleChildNodeValue(Node parentNode, String tagname) {
        ArrayList<Node> nodes = childNodesNamed(parentNode, tagname);
        // Zero or several matches return null instead of failing the assertions in
        // singleChildNodeNamed.
        return nodes.size() != 1 ? null : singleChildNodeValue(parentNode, tagname);
    }

    // package-private
    static String attributeValue(Node node, String attrname) {
        GNAssert.Assert(node != null, "node is null");
        NamedNodeMap attributes = node.getAttributes();
        GNAssert.Assert(attributes != null, "node has no attributes");
        // getNamedItem returns null when the attribute is absent, so the attribute is expected to
        // exist.
        Node valueNode = attributes.getNamedItem(attrname);
        return valueNode.getNodeValue();
    }

    // package-private
    static Object[] parseResponse(Node responsesNode) {
        GNAssert.Assert(responsesNode != null, "responsesNode node is null");
        GNAssert.Assert(responsesNode.getNodeName().equals("RESPONSES"), "expected RESPONSES node");
        Node responseNode = null;
        String errorMsgStr = null;

        String status;
        ArrayList<Node> responseNodes = childNodesNamed(responsesNode, "RESPONSE");
        // Zero or several RESPONSE children are treated as ERROR; responseNode stays null and no
        // STATUS is read.
        if (responseNodes.size() == 0 || responseNodes.size() > 1) {
            status = "ERROR";
        } else {
            responseNode = singleChildNodeNamed(responsesNode, "RESPONSE");
            status = attributeValue(responseNode, "STATUS");
        }

        if (status.equals("OK")) {
        } else if (status.equals("ERROR")) {
            // The MESSAGE is looked up among the children of RESPONSES, and is used only when
            // exactly one exists.
            ArrayList<Node> messageNodes = childNodesNamed(responsesNode, "MESSAGE");
            if (messageNodes.size() == 1) {
                errorMsgStr = singleChildNodeValue(responsesNode, "MESSAGE");
            }
        } else if (status.equals("NO_MATCH")) {
        } else {
            // Any status other than OK, ERROR or NO_MATCH is reported as ERROR, with a message
            // naming the status.
            errorMsgStr = "unsupported <RESPONSE> status \"" + status + "\"";
            status = "ERROR";
        }

        // Element 0 is the status, element 1 the message (possibly null), and element 2 the
        // RESPONSE node, which is null unless there was exactly one.
        return new Object[]{status, errorMsgStr, responseNode};
    }

}
