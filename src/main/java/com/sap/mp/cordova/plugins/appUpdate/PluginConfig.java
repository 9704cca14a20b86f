package com.sap.mp.cordova.plugins.appUpdate;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The parts of a web app's config.xml that the update needs.
 */
class PluginConfig {

  private final String contentFileName;

  private PluginConfig(String contentFileName) {
    this.contentFileName = contentFileName;
  }

  static PluginConfig parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    NodeList content = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "content");
    String src = content.getLength() > 0 ? ((Element) content.item(0)).getAttribute("src") : "";
    return new PluginConfig(src.isEmpty() ? null : src);
  }

  /**
   * The start page: the src of the content element, or null.
   */
  String getContentFileName() {
    return contentFileName;
  }
}
