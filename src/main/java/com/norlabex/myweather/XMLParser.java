/*
 * Downloads text over HTTP and reads values from it as an XML DOM. Callers fetch the raw text with
 * getXmlFromUrl, parse it with getDomElement, then read an element's text through getValue or
 * getElementValue. The class keeps no state, and most failures show up as a null or empty-string
 * result rather than an exception.
 */
package com.norlabex.myweather;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLParser {

    // constructor
    public XMLParser() {
    }

    //change from url to xml
    public String getXmlFromUrl(String url) {

        // Stays null unless the server answers 200 or 201, so any other status, a bad URL or an
        // I/O error all return null.
        String xml = null;

        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-length", "0");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            // Both the connect and the read time out after 10 seconds, ending in the IOException
            // branch.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.connect();
            int status = connection.getResponseCode();
            switch (status) {
                case 200:
                case 201:
                    // Decodes with the platform default charset, since no charset is given.
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine strips line endings, so one newline is added back after every
                        // line, including the last.
                        sb.append(line+"\n");
                    }
                    br.close();
                    xml = sb.toString();
                    break;
                default:
                    break;
            }
        } catch (MalformedURLException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
        } catch (IOException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            // Runs on every path, including the error paths, so the connection is released even
            // when nothing was read.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
                }
            }
        }

        // return XML
        return xml;
    }

    // Getting XML DOM element
    public Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it
        try {
            // Not every parser knows this feature, so an unsupported one is ignored and parsing
            // goes on without it.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        dbf.setExpandEntityReferences(false);

        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            // The text is encoded as UTF-8 bytes before parsing; a null xml, as getXmlFromUrl
            // returns on failure, throws NullPointerException here, which none of the catches
            // below handle.
            doc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }

        return doc;
    }

    /**
     * Returns the first direct text child, so for <a><b/>hi</a> it gives "hi"; a null node, no
     * children or only child elements give "". A CDATA section has its own node type, so its text
     * is not returned.
     */
    public final String getElementValue(Node elem) {

        Node child;

        if (elem != null) {
            if (elem.hasChildNodes()) {

                for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {

                    if (child.getNodeType() == Node.TEXT_NODE) {

                        return child.getNodeValue();

                    }
                }
            }
        }
        return "";
    }

    //return value string
    public String getValue(Element item, String str) {
        // getElementsByTagName searches all depths in document order, so the first match may be
        // nested; when none exists, item(0) is null and the result is "".
        NodeList n = item.getElementsByTagName(str);
        return this.getElementValue(n.item(0));
    }
}
