package com.dorsatec.node;

import com.dorsatec.NodeModel;
import com.dorsatec.Session;
import com.dorsatec.dao.MetaModelFieldDao;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.web.NodeDTO;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The XML that capture clients read: the folders a user may import into, and the index fields of
 * one folder.
 */
@Service
public class XmlNodeStructure {

    /**
     * &lt;structure&gt; holding one &lt;node name path selectable&gt; per folder, nested like the tree.
     */
    public String build(Session session, List<NodeDTO> importableNodes) {
        Document xml = DocumentHelper.createDocument();
        append(xml.addElement("structure"), "", importableNodes);
        return xml.asXML();
    }

    private void append(Element parent, String parentPath, List<NodeDTO> nodes) {
        if (nodes == null) {
            return;
        }
        for (NodeDTO node : nodes) {
            String path = parentPath.isEmpty() ? node.getText() : parentPath + "/" + node.getText();
            Element element = parent.addElement("node")
                    .addAttribute("name", node.getText())
                    .addAttribute("path", path)
                    .addAttribute("selectable", String.valueOf(node.isSelectable()));
            append(element, path, node.getChildren());
        }
    }

    /**
     * &lt;indexes node&gt; holding one &lt;index&gt; per field the session's user can read, in field order.
     */
    public String getIndexes(Session session, NodeDTO node) {
        Document xml = DocumentHelper.createDocument();
        Element indexes = xml.addElement("indexes").addAttribute("node", node.getText());
        NodeModel model = session.getNode(node.getId());
        for (IndexField field : MetaModelFieldDao.configure(new ArrayList<>(model.getFields()))) {
            Element index = indexes.addElement("index")
                    .addAttribute("name", field.name)
                    .addAttribute("label", field.label)
                    .addAttribute("type", field.type == null ? null : field.type.name())
                    .addAttribute("required", String.valueOf(field.mandatory || Boolean.TRUE.equals(field.required)))
                    .addAttribute("editable", String.valueOf(!Boolean.FALSE.equals(field.editable) && !Boolean.TRUE.equals(field.readOnly)));
            if (field.tooltip != null) {
                index.addAttribute("tooltip", field.tooltip);
            }
        }
        return xml.asXML();
    }
}
