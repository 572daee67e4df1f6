/*
 * Builds the XML a capture client reads for a folder's index fields. It copies the meta model's
 * fields, sorts them by order and writes one element per field. The mandatory and required flags
 * are merged into one attribute, and the editable and read-only flags into another.
 */
package com.dorsatec.capture;

import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.service.Service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * &lt;indexes node&gt; holding one &lt;index name label type required editable [tooltip]&gt; per field of
 * the folder's meta model, in field order.
 */
@Service
public class IndexStructureImpl implements IndexStructure {

	@Override
	public String getXml(Node node) {
		org.dom4j.Document xml = DocumentHelper.createDocument();
		Element indexes = xml.addElement("indexes").addAttribute("node", node.getName());
		// Sorted on a copy, so the meta model's own list keeps its order.
		List<MetaModelField> fields = new ArrayList<>(node.getMetaModel().getFields());
		// Fields without an order go last, and the stable sort keeps them in meta model order
		// among themselves.
		fields.sort(Comparator.comparing(MetaModelField::getOrder, Comparator.nullsLast(Comparator.naturalOrder())));
		for (MetaModelField field : fields) {
			Element index = indexes.addElement("index")
					.addAttribute("name", field.getName())
					.addAttribute("label", field.getDescription())
					.addAttribute("type", field.getIndexType() == null ? null : field.getIndexType().name())
					.addAttribute("required", String.valueOf(field.isMandatory() || field.isRequired()))
					.addAttribute("editable", String.valueOf(field.isEditable() && !field.isReadOnly()));
			if (field.getTooltip() != null) {
				index.addAttribute("tooltip", field.getTooltip());
			}
		}
		return xml.asXML();
	}
}
