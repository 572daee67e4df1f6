package com.dorsatec.capture;

import com.dorsatec.data.node.Node;

/**
 * The index fields of a folder, as capture clients read them.
 */
public interface IndexStructure {

	String getXml(Node node);
}
