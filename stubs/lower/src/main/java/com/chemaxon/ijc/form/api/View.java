/* Stand-in for the absent forms module's model (com.chemaxon.ijc.form.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
 * The stored model of a form view: its widgets and its script hooks, kept as the view's configuration text in the
 * form {@code <gridView><widget id=".." type=".." title=".."><field entity=".." field=".."/>
 * <format field="..">conditional formatting expression</format><cellHandler field="..">class name</cellHandler></widget>
 * <hook scriptable="..">script</hook><defaultHook>script</defaultHook></gridView>}.
 */
public class View implements WidgetContainer {

    private static final String ROOT = "gridView";

    private String id;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final Map<String, String> scriptHooks = new LinkedHashMap<>();
    private String defaultScriptHooks;

    /** Reads a view from its configuration text. */
    public static View load(String configuration) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(configuration))).getDocumentElement();
            if (!ROOT.equals(root.getTagName())) {
                throw new IOException("Not a view configuration: <" + root.getTagName() + ">");
            }
            View view = new View();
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
                        StoredWidget w = new StoredWidget(e.getAttribute("id"), e.getAttribute("type"), fields,
                                e.hasAttribute("title") ? e.getAttribute("title") : null);
                        NodeList cf = e.getElementsByTagName("format");
                        for (int j = 0; j < cf.getLength(); j++) {
                            Element f = (Element) cf.item(j);
                            w.getFormatting().computeIfAbsent(f.getAttribute("field"), k -> new ArrayList<>()).add(f.getTextContent());
                        }
                        NodeList ch = e.getElementsByTagName("cellHandler");
                        for (int j = 0; j < ch.getLength(); j++) {
                            w.getCellHandlers().put(((Element) ch.item(j)).getAttribute("field"), ch.item(j).getTextContent());
                        }
                        view.getWidgets().add(w);
                        break;
                    case "hook":
                        view.getScriptHooks().put(e.getAttribute("scriptable"), e.getTextContent());
                        break;
                    case "defaultHook":
                        view.setDefaultScriptHooks(e.getTextContent());
                        break;
                    default:
                        break;
                }
            }
            return view;
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException("Cannot read the view configuration", ex);
        }
    }

    /** Writes the view as configuration text. */
    public String save() throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT);
            doc.appendChild(root);
            for (AbstractWidget w : getWidgets()) {
                Element we = doc.createElement("widget");
                we.setAttribute("id", w.getId());
                we.setAttribute("type", w.getTypeId());
                if (w instanceof StoredWidget && ((StoredWidget) w).getTitle() != null) {
                    we.setAttribute("title", ((StoredWidget) w).getTitle());
                }
                for (FieldReference f : w.getFields()) {
                    Element fe = doc.createElement("field");
                    fe.setAttribute("entity", f.getEntityId());
                    fe.setAttribute("field", f.getFieldId());
                    we.appendChild(fe);
                }
                if (w instanceof StoredWidget) {
                    ((StoredWidget) w).getFormatting().forEach((field, expressions) -> expressions.forEach(
                            x -> we.appendChild(fieldText(doc, "format", field, x))));
                    ((StoredWidget) w).getCellHandlers().forEach((field, handler) -> we.appendChild(fieldText(doc, "cellHandler", field, handler)));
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

    private static Element fieldText(Document doc, String tag, String field, String text) {
        Element e = doc.createElement(tag);
        e.setAttribute("field", field);
        e.setTextContent(text);
        return e;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public List<AbstractWidget> getWidgets() {
        return widgets;
    }

    /** Scripts keyed by the id of the scriptable they hook. */
    public Map<String, String> getScriptHooks() {
        return scriptHooks;
    }

    /** The script of the default hook, or null. */
    public String getDefaultScriptHooks() {
        return defaultScriptHooks;
    }

    public void setDefaultScriptHooks(String script) {
        this.defaultScriptHooks = script;
    }

    /**
     * A widget as stored: its id, its factory id, its fields (a live list), its title (its settings: a canvas
     * widget's handler), its conditional formatting (expressions by field id, a live map) and the canvas cell
     * handlers of its columns (class names by field id, a live map).
     */
    public static final class StoredWidget extends AbstractWidget {

        private final String id;
        private final String typeId;
        private final List<FieldReference> fields = new ArrayList<>();
        private final String title;
        private final Map<String, List<String>> formatting = new LinkedHashMap<>();
        private final Map<String, String> cellHandlers = new LinkedHashMap<>();

        public StoredWidget(String id, String typeId, List<FieldReference> fields, String title) {
            this.id = id;
            this.typeId = typeId;
            this.fields.addAll(fields);
            this.title = title;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getTypeId() {
            return typeId;
        }

        @Override
        public List<FieldReference> getFields() {
            return fields;
        }

        public String getTitle() {
            return title;
        }

        public Map<String, List<String>> getFormatting() {
            return formatting;
        }

        public Map<String, String> getCellHandlers() {
            return cellHandlers;
        }
    }
}
