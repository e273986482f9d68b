/*
 * Holds five public integer navigation settings and turns them into an XML string. toXml builds a
 * DOM document with a NavSetting root and one child element per field, each holding its number in
 * a "value" attribute. toXmlString then passes the root element to writeNode. writeNode walks the
 * tree depth-first and writes tags, attributes, text and children through an Android XmlSerializer
 * into a StringWriter. The constructor also fills three private lookup maps keyed by small
 * consecutive integers.
 */
package com.velronex.amjni;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public final class NavSettings {
   public int navEnable;
   public int emulation;
   public int pixelsPerLevel;
   public int delayBeforeRepeat;
   public int rotation;
   private HashMap emulationModes;
   private HashMap levelPixels;
   private HashMap delayValues;

   /**
    * Fills three fixed tables keyed from 0 upward. For example, levelPixels maps 0 to 12 and 6 to
    * 2, so the value shrinks as the key grows, and delayValues maps 1 to 1000 and 5 to 100.
    */
   public NavSettings() {
      this.emulationModes = new HashMap();
      this.emulationModes.put(Integer.valueOf(0), Integer.valueOf(-1));
      this.emulationModes.put(Integer.valueOf(1), Integer.valueOf(0));
      this.emulationModes.put(Integer.valueOf(2), Integer.valueOf(6));
      this.emulationModes.put(Integer.valueOf(3), Integer.valueOf(4));
      this.levelPixels = new HashMap();
      this.levelPixels.put(Integer.valueOf(0), Integer.valueOf(12));
      this.levelPixels.put(Integer.valueOf(1), Integer.valueOf(9));
      this.levelPixels.put(Integer.valueOf(2), Integer.valueOf(7));
      this.levelPixels.put(Integer.valueOf(3), Integer.valueOf(5));
      this.levelPixels.put(Integer.valueOf(4), Integer.valueOf(4));
      this.levelPixels.put(Integer.valueOf(5), Integer.valueOf(3));
      this.levelPixels.put(Integer.valueOf(6), Integer.valueOf(2));
      this.delayValues = new HashMap();
      this.delayValues.put(Integer.valueOf(0), Integer.valueOf(-2));
      this.delayValues.put(Integer.valueOf(1), Integer.valueOf(1000));
      this.delayValues.put(Integer.valueOf(2), Integer.valueOf(750));
      this.delayValues.put(Integer.valueOf(3), Integer.valueOf(500));
      this.delayValues.put(Integer.valueOf(4), Integer.valueOf(250));
      this.delayValues.put(Integer.valueOf(5), Integer.valueOf(100));
   }

   /**
    * Starts from the document element, so only the root and its subtree are written, after a UTF-8
    * declaration marked standalone. Any exception, checked or not, is rethrown wrapped in a
    * RuntimeException.
    */
   private String toXmlString(Document document) {
      XmlSerializer serializer = Xml.newSerializer();
      StringWriter writer = new StringWriter();

      try {
         serializer.setOutput(writer);
         serializer.startDocument("UTF-8", true);
         this.writeNode(document.getDocumentElement(), serializer);
         // endDocument closes open tags and flushes the serializer, so the writer holds the
         // complete text only after this call.
         serializer.endDocument();
         return writer.toString();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Recursive writer. A text node writes only its value. Any other node writes a start tag, then
    * its own value, its attributes, its children in order and the end tag. Serializer errors are
    * printed and the rest of that node is skipped, and the caller then carries on with the next
    * sibling.
    */
   private void writeNode(Node node, XmlSerializer serializer) {
      try {
         // text nodes are written as plain text
         if(node.getNodeType() == Node.TEXT_NODE) {
            serializer.text(node.getNodeValue());
            return;
         }

         serializer.startTag("", node.getNodeName());
         String nodeValue = node.getNodeValue();
         // DOM elements report a null node value, so for the elements built by toXml no text is
         // written here.
         if(nodeValue != null) {
            serializer.text(nodeValue);
         }

         // Attributes must be written while the start tag is still open, before any child content
         // is emitted.
         NamedNodeMap attributes = node.getAttributes();
         int count = attributes.getLength();

         int index;
         Node child;
         for(index = 0; index < count; ++index) {
            child = attributes.item(index);
            serializer.attribute("", child.getNodeName(), child.getNodeValue());
         }

         NodeList childNodes = node.getChildNodes();
         count = childNodes.getLength();

         // Children are visited in document order, so the output keeps the order in which toXml
         // appended them.
         for(index = 0; index < count; ++index) {
            child = childNodes.item(index);
            this.writeNode(child, serializer);
         }

         serializer.endTag("", node.getNodeName());
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
         return;
      } catch (IllegalStateException e) {
         e.printStackTrace();
         return;
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds a new DOM on each call. For example, navEnable = 1 and rotation = 90 give a NavEnable
    * child with value "1" and a Rotation child with value "90". The five children always appear in
    * this order: NavEnable, Emulation, PixelsPerLevel, DelayBeforeRepeat, Rotation.
    */
   public final String toXml() {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = null;

      try {
         builder = factory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
         e.printStackTrace();
      }

      Document document = builder.newDocument();
      Element root = document.createElement("NavSetting");
      // Appending the root makes it the document element that toXmlString later starts from.
      document.appendChild(root);
      Element navEnableElement = document.createElement("NavEnable");
      // Values are written as decimal strings without a range check, so a value such as -1 passes
      // through unchanged.
      navEnableElement.setAttribute("value", Integer.toString(this.navEnable));
      root.appendChild(navEnableElement);
      Element emulationElement = document.createElement("Emulation");
      emulationElement.setAttribute("value", Integer.toString(this.emulation));
      root.appendChild(emulationElement);
      Element pixelsElement = document.createElement("PixelsPerLevel");
      pixelsElement.setAttribute("value", Integer.toString(this.pixelsPerLevel));
      root.appendChild(pixelsElement);
      Element delayElement = document.createElement("DelayBeforeRepeat");
      delayElement.setAttribute("value", Integer.toString(this.delayBeforeRepeat));
      root.appendChild(delayElement);
      Element rotationElement = document.createElement("Rotation");
      rotationElement.setAttribute("value", Integer.toString(this.rotation));
      root.appendChild(rotationElement);
      return this.toXmlString(document);
   }
}
