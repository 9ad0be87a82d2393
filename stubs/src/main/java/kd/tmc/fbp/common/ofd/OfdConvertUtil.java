// Replacement of the maker's shared library: a small OFD to PDF converter of its own (PDFBox and the JDK).
package kd.tmc.fbp.common.ofd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * OFD (GB/T 33190), first document: one PDF page per page (physical box) with its pictures and its text in
 * Helvetica (characters it cannot encode left out); paths, templates, page resources, colours, CTMs not drawn.
 */
public class OfdConvertUtil {

    private static final float MM = 72f / 25.4f;

    public static byte[] convertToPdfNew(byte[] ofd) throws Exception {
        Map<String, byte[]> zip = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ofd))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.put(resolve("", e.getName()), in.readAllBytes());
            }
        }
        String docLoc = resolve("", text(xml(zip, "OFD.xml"), "DocRoot"));
        Element doc = xml(zip, docLoc);
        Map<String, String> media = new HashMap<>();
        for (Element r : list(doc, "PublicRes", "DocumentRes")) {
            String resLoc = resolve(docLoc, r.getTextContent().trim());
            Element res = xml(zip, resLoc);
            String base = res.getAttribute("BaseLoc").isEmpty() ? resLoc : resolve(resLoc, res.getAttribute("BaseLoc") + "/");
            for (Element m : list(res, "MultiMedia")) {
                media.put(m.getAttribute("ID"), resolve(base, text(m, "MediaFile")));
            }
        }
        PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument pdf = new PDDocument()) {
            for (Element p : list(doc, "Page")) {
                Element page = xml(zip, resolve(docLoc, p.getAttribute("BaseLoc")));
                float[] box = nums(text(list(page, "PhysicalBox").isEmpty() ? doc : page, "PhysicalBox"));
                PDPage pdPage = new PDPage(new PDRectangle(box[2] * MM, box[3] * MM));
                pdf.addPage(pdPage);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, pdPage)) {
                    for (Element o : list(page, "ImageObject")) {
                        float[] b = nums(o.getAttribute("Boundary"));
                        cs.drawImage(PDImageXObject.createFromByteArray(pdf, zip.get(media.get(o.getAttribute("ResourceID"))), null),
                                b[0] * MM, (box[3] - b[1] - b[3]) * MM, b[2] * MM, b[3] * MM);
                    }
                    for (Element t : list(page, "TextCode")) {
                        Element o = (Element) t.getParentNode();
                        float[] b = nums(o.getAttribute("Boundary"));
                        StringBuilder s = new StringBuilder();
                        for (char c : t.getTextContent().toCharArray()) {
                            try {
                                font.encode(String.valueOf(c));
                                s.append(c);
                            } catch (Exception notInFont) {
                            }
                        }
                        cs.beginText();
                        cs.setFont(font, Float.parseFloat(o.getAttribute("Size")) * MM);
                        cs.newLineAtOffset((b[0] + num(t, "X")) * MM, (box[3] - b[1] - num(t, "Y")) * MM);
                        cs.showText(s.toString());
                        cs.endText();
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        }
    }

    /** Absolute from the package root, else relative to the folder of {@code from}. */
    private static String resolve(String from, String loc) {
        return loc.startsWith("/") ? loc.substring(1) : from.substring(0, from.lastIndexOf('/') + 1) + loc;
    }

    private static Element xml(Map<String, byte[]> zip, String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(zip.get(path))).getDocumentElement();
    }

    private static List<Element> list(Element parent, String... tags) {
        List<Element> elements = new ArrayList<>();
        for (String tag : tags) {
            NodeList nodes = parent.getElementsByTagNameNS("*", tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private static String text(Element parent, String tag) {
        return list(parent, tag).get(0).getTextContent().trim();
    }

    private static float num(Element e, String attribute) {
        return e.hasAttribute(attribute) ? Float.parseFloat(e.getAttribute(attribute)) : 0;
    }

    private static float[] nums(String s) {
        String[] p = s.trim().split("\\s+");
        return new float[]{Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])};
    }
}
