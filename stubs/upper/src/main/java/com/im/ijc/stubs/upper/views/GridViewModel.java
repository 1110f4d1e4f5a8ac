/* Stand-in for the absent forms module: a view's stored configuration as the grid stand-in writes it, a small XML
   document (widgets with their fields and title, script hooks). */
package com.im.ijc.stubs.upper.views;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.View;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Format: {@code <gridView><widget id=".." type=".." title=".."><field entity=".." field=".."/></widget>
 * <hook scriptable="..">script</hook><defaultHook>script</defaultHook></gridView>}.
 */
public final class GridViewModel extends View {

    static final String ROOT = "gridView";

    /** True when the text is a configuration in this format. */
    public static boolean isGridViewXml(String configuration) {
        return configuration != null && configuration.contains("<" + ROOT);
    }

    public static GridViewModel parse(String configuration) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(configuration)));
            Element root = doc.getDocumentElement();
            if (!ROOT.equals(root.getTagName())) {
                throw new IOException("Not a grid view configuration: <" + root.getTagName() + ">");
            }
            GridViewModel model = new GridViewModel();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                if (!(n instanceof Element)) {
                    continue;
                }
                Element e = (Element) n;
                switch (e.getTagName()) {
                    case "widget":
                        List<FieldReference> fields = new ArrayList<>();
                        NodeList fl = e.getElementsByTagName("field");
                        for (int j = 0; j < fl.getLength(); j++) {
                            Element f = (Element) fl.item(j);
                            fields.add(new FieldReference(f.getAttribute("entity"), f.getAttribute("field")));
                        }
                        model.getWidgets().add(new GridWidgetModel(e.getAttribute("id"), e.getAttribute("type"), fields,
                                e.hasAttribute("title") ? e.getAttribute("title") : null));
                        break;
                    case "hook":
                        model.getScriptHooks().put(e.getAttribute("scriptable"), e.getTextContent());
                        break;
                    case "defaultHook":
                        model.setDefaultScriptHooks(e.getTextContent());
                        break;
                    default:
                        break;
                }
            }
            return model;
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException("Cannot read the view configuration", ex);
        }
    }

    @Override
    public String save() throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT);
            doc.appendChild(root);
            for (AbstractWidget w : getWidgets()) {
                Element we = doc.createElement("widget");
                we.setAttribute("id", w.getId());
                we.setAttribute("type", w.getTypeId());
                if (w instanceof GridWidgetModel && ((GridWidgetModel) w).getTitle() != null) {
                    we.setAttribute("title", ((GridWidgetModel) w).getTitle());
                }
                for (FieldReference f : w.getFields()) {
                    Element fe = doc.createElement("field");
                    fe.setAttribute("entity", f.getEntityId());
                    fe.setAttribute("field", f.getFieldId());
                    we.appendChild(fe);
                }
                root.appendChild(we);
            }
            for (Map.Entry<String, String> hook : getScriptHooks().entrySet()) {
                Element he = doc.createElement("hook");
                he.setAttribute("scriptable", hook.getKey());
                he.setTextContent(hook.getValue());
                root.appendChild(he);
            }
            if (getDefaultScriptHooks() != null) {
                Element de = doc.createElement("defaultHook");
                de.setTextContent(getDefaultScriptHooks());
                root.appendChild(de);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        } catch (ParserConfigurationException | TransformerException ex) {
            throw new IOException("Cannot write the view configuration", ex);
        }
    }
}
