/*
 * Returns the direct element children of a DOM element in document order, skipping text, comment
 * and other nodes.
 */
package meridian.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers.
 */
public class Xml {
    /**
     * Never null; an element with no element children gives an empty list.
     */
    public static List<Element> children(Element element) {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) nodes.item(i));
            }
        }
        return children;
    }
}
