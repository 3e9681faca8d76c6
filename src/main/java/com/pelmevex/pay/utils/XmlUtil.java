package com.pelmevex.pay.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtil {

    /**
     * Reads a flat WeChat Pay XML message, such as {@code <xml><a>1</a></xml>}, into a JSONObject of
     * element names to their text.
     */
    public static JSONObject parseXMLToMap(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getDocumentElement().getChildNodes();
            JSONObject result = new JSONObject();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    result.put(node.getNodeName(), node.getTextContent());
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("XML解析失败", e);
        }
    }

    /**
     * Writes the entries as a flat {@code <xml>} message, each value in CDATA; null values are left
     * out.
     */
    public static String toXml(Map<String, String> data) {
        StringBuilder sb = new StringBuilder("<xml>");
        data.forEach((key, value) -> {
            if (value != null) {
                sb.append('<').append(key).append("><![CDATA[").append(value).append("]]></").append(key).append('>');
            }
        });
        return sb.append("</xml>").toString();
    }
}
