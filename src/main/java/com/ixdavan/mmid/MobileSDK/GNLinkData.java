/*
 * Holds a source name and an id read from XID elements; parseLinkData turns each XID child of a
 * node into one instance, using its DATASOURCE attribute and its text.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class GNLinkData {
    private String source;
    private String uid;

    /**
     * Both values must be non-empty, so an XID with empty text or an empty DATASOURCE fails an
     * assertion during parsing.
     */
    GNLinkData(String inSource, String inId) {
        GNAssert.Assert(inSource != null, "source is null");
        GNAssert.Assert(inSource.length() > 0, "source is empty");
        source = inSource;

        GNAssert.Assert(inId != null, "id is null");
        GNAssert.Assert(inId.length() > 0, "id is empty");
        uid = inId;
    }
    public String getSource() {
        return source;
    }

    public String getId() {
        return uid;
    }

    static GNLinkData[] parseLinkData(Node parentNode) {
        GNLinkData retval[];
        ArrayList<Node> linkDataNodes = GNDOM.childNodesNamed(parentNode, "XID");
        // No XID children give null rather than an empty array, so callers must check for null.
        if (linkDataNodes.size() != 0) {
            retval = new GNLinkData[linkDataNodes.size()];

            int i = 0;
            for (Node node : linkDataNodes) {
                String source=GNDOM.attributeValue(node, "DATASOURCE");
                String uid=GNDOM.getNodeValue(node);
                GNLinkData linkData=new GNLinkData(source,uid);
                retval[i++]=linkData;
            }
        } else {
            retval = null;
        }
        return retval;
    }
}
